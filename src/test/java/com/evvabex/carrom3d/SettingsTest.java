/*
 * Robolectric tests cover the settings screen and the buying flow. They manage players without
 * breaking stored scores, keep port, sound and view options across a pause, and show that buying
 * is refused while unpaid. Player and view dialogs are driven through their widgets.
 * storedConfigAfter pauses the screen, which saves the settings, and then reads the stored
 * configuration. scores() turns the stored head-to-head records into one string so that a single
 * comparison shows they survived each change.
 */
package com.evvabex.carrom3d;

import static com.evvabex.carrom3d.Fixtures.*;
import static org.junit.Assert.*;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.SeekBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    /**
     * After a list item has been picked, the same button updates that player instead of adding
     * one.
     */
    void addOrUpdate(View players, String name) {
        ((EditText) players.findViewById(R.id.edit_name)).setText(name);
        players.findViewById(R.id.button_add).performClick();
    }

    /** The stored head-to-head records that have wins, as "A-B wins:wins". */
    String scores() {
        StringBuilder text = new StringBuilder();
        for (ScoreboardEntry se : storedConfig().getScores()) {
            // Every entry ends with ", ", so the expected strings end with one too.
            text.append(se.team1Str).append('-').append(se.team2Str).append(' ').append(se.wins1).append(':').append(se.wins2).append(", ");
        }
        return text.toString();
    }

    @Test
    public void managePlayersAddsUpdatesAndDeletesRefusingEmptyAndDuplicateNamesAndKeepsTheScores() {
        // Zed (0) and three built-in kinds play three games; the wins below must be unchanged
        // after renames and deletes.
        config(c -> {
            c.addPlayer("Zed", 0);
            c.addGame(0, -1, true, 0);
            c.addGame(-1, -2, false, 1);
            c.addGame(-2, -3, true, 0);
        });
        String records = "Zed-Human 1:0, Human-Machine: Beginner 0:1, Machine: Beginner-Machine: Intermediate 1:0, ";
        SettingsActivity settings = start(SettingsActivity.class);
        settings.findViewById(R.id.button_manage_players).performClick();
        // The list's root view is the dialog content, which holds the name field and the buttons
        // as well.
        View players = dialog().findViewById(R.id.list).getRootView();
        ListView list = players.findViewById(R.id.list);

        // A name of only spaces is refused, because the name is trimmed before the check.
        addOrUpdate(players, "  ");
        assertEquals("Name should be non-empty.", ShadowToast.getTextOfLatestToast());
        addOrUpdate(players, "Ann");
        assertEquals("Ann is added as a player.", ShadowToast.getTextOfLatestToast());
        addOrUpdate(players, "Bea");
        addOrUpdate(players, "Ann");
        assertEquals("Ann player already exists.", ShadowToast.getTextOfLatestToast());
        // Zed, Ann and Bea remain; the duplicate Ann was not added.
        assertEquals(3, list.getAdapter().getCount());
        assertEquals(View.INVISIBLE, players.findViewById(R.id.empty).getVisibility());
        assertEquals(records, scores());

        // Position 2 is Bea; clicking it loads her name, and the next press of add updates her.
        list.performItemClick(null, 2, 2);
        assertEquals("Bea", ((EditText) players.findViewById(R.id.edit_name)).getText().toString());
        addOrUpdate(players, "Ann");
        assertEquals("Ann player already exists.", ShadowToast.getTextOfLatestToast());
        ((android.widget.Spinner) players.findViewById(R.id.spinner_type)).setSelection(3);
        addOrUpdate(players, "Cid,Jr");
        // The toast repeats the typed name, while the stored name has the comma replaced by "-".
        assertEquals("Cid,Jr is updated.", ShadowToast.getTextOfLatestToast());
        assertEquals("Cid-Jr", storedConfig().playerNames.get(2));
        assertEquals(3, (int) storedConfig().playerTypes.get(2));

        players.findViewById(R.id.button_del).performClick();
        AlertDialog sure = dialog();
        // The confirmation uses the stored name, Cid-Jr.
        assertEquals("Are you sure you want to delete Cid-Jr", message(sure));
        press(sure, DialogInterface.BUTTON_POSITIVE);
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("[Zed, Ann]", storedConfig().playerNames.toString());
        assertEquals(records, scores());
    }

    @Test
    public void networkSoundAndViewSettingsAreKeptAndBackCloses() {
        ActivityController<SettingsActivity> screen = Robolectric.buildActivity(SettingsActivity.class).setup();
        SettingsActivity settings = screen.get();

        // Port 80 is below 1025, so it is refused and the stored value stays the default, 4446.
        settings.findViewById(R.id.button_port).performClick();
        AlertDialog ports = dialog();
        ((EditText) ports.findViewById(R.id.editPort)).setText("80");
        press(ports, DialogInterface.BUTTON_POSITIVE);
        assertEquals("Port number should be between 1025 and 65532.", ShadowToast.getTextOfLatestToast());
        settings.findViewById(R.id.button_port).performClick();
        ports = dialog();
        assertEquals("4446", ((EditText) ports.findViewById(R.id.editPort)).getText().toString());
        ((EditText) ports.findViewById(R.id.editPort)).setText("65532");
        ((RadioButton) ports.findViewById(R.id.radioButton2)).setChecked(true);
        press(ports, DialogInterface.BUTTON_POSITIVE);

        settings.findViewById(R.id.button_sound).performClick();
        CheckBox mute = dialog().findViewById(R.id.checkBox1);
        // An odd number of clicks leaves mute switched on.
        mute.performClick();
        mute.performClick();
        mute.performClick();
        dialog().dismiss();

        settings.findViewById(R.id.button_view).performClick();
        AlertDialog view = dialog();
        view.findViewById(R.id.toggleButton0).performClick();
        view.findViewById(R.id.toggleButton2).performClick();
        view.findViewById(R.id.toggleButton3).performClick();
        view.findViewById(R.id.toggleButton4).performClick();
        view.findViewById(R.id.toggleButton5).performClick();
        ((SeekBar) view.findViewById(R.id.seekBar1)).setProgress(8);
        GameConfig changed = storedConfigAfter(screen);
        assertEquals(1, changed.hideScoreboard);
        assertTrue(changed.hideArrow && changed.lockOrientation && changed.tableTop);
        assertFalse(changed.cameraFixability);
        assertEquals(23, changed.guidingWidth);

        settings = screen.get();
        settings.findViewById(R.id.button_view).performClick();
        view = dialog();
        // Default clears the view toggles and restores a guide width of 20 and camera fixability;
        // toggling button 2 again then sets only hideArrow. Port, Bluetooth and mute are left
        // unchanged.
        view.findViewById(R.id.buttonDefault).performClick();
        view.findViewById(R.id.toggleButton2).performClick();
        GameConfig kept = storedConfigAfter(screen);
        assertEquals(0, kept.hideScoreboard);
        assertTrue(kept.hideArrow);
        assertFalse(kept.lockOrientation || kept.tableTop);
        assertTrue(kept.cameraFixability);
        assertEquals(20, kept.guidingWidth);
        assertEquals(65532, kept.startingPort);
        assertTrue(kept.useBluetooth && kept.muted);

        screen.get().findViewById(R.id.button_back).performClick();
        // Back finishes the settings screen.
        assertTrue(screen.get().isFinishing());
    }

    /** Leaves the screen, which saves the settings, and comes back to it. */
    GameConfig storedConfigAfter(ActivityController<SettingsActivity> screen) {
        screen.pause().resume();
        return storedConfig();
    }

    @Test
    public void buyingAnswersUnpaidAndAnUnsignedRecordIsNotAPurchase() throws Exception {
        CarromDbAdapter db = new CarromDbAdapter(app()).open();
        // A stored record that says purchased, with the right payload and product, but whose
        // signature does not verify against originalJson must not count as bought.
        Billing.BuyState forged = new Billing.BuyState();
        forged.purchased = true;
        forged.devPayload = Billing.PRODUCT_PAYLOAD;
        forged.lastUpdate = System.currentTimeMillis();
        forged.originalJson = "{\"productId\":\"" + Billing.PRODUCT_ID + "\"}";
        forged.signature = "c2lnbmF0dXJl";
        Billing.saveBuyState(forged, db);
        db.close();
        assertFalse(Billing.isPurchased(app()));

        players(-1, -2);
        GameSelectorActivity menu = start(GameSelectorActivity.class);
        // Buying is refused with buy_error, and the buy button and ads stay visible.
        menu.findViewById(R.id.button_buy).performClick();
        assertEquals(app().getString(R.string.buy_error), ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, menu.findViewById(R.id.button_buy).getVisibility());
        AdFragment ads = (AdFragment) menu.getSupportFragmentManager().findFragmentById(R.id.adFragment);
        assertEquals(View.VISIBLE, ads.getView().getVisibility());

        SettingsActivity settings = start(SettingsActivity.class);
        // The toast is reset so the next check sees the toast from the settings screen.
        ShadowToast.reset();
        settings.findViewById(R.id.button_buy).performClick();
        assertEquals(app().getString(R.string.buy_error), ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, settings.findViewById(R.id.button_buy).getVisibility());
        // The replacer for the buy button stays hidden while the app is unpaid.
        assertEquals(View.GONE, settings.findViewById(R.id.button_buy_replacer).getVisibility());
        assertFalse(Billing.isPurchased(app()));
    }
}
