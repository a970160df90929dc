/*
 * Robolectric tests drive the menu screens the way a user would: the launcher hand-off to the game
 * selector, the first-player prompt, the seat spinners and swap, starting a local game, the
 * scoreboard and records screens, and the rating prompt. Each test builds activities through
 * Robolectric controllers and acts on their views and dialogs through the Fixtures helpers.
 * Results are checked against the latest toast, the latest dialog, the next started intent, and
 * the configuration read back from storage. Later steps in a test therefore see what earlier steps
 * saved.
 */
package com.evvabex.carrom3d;

import static com.evvabex.carrom3d.Fixtures.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.Date;

@RunWith(RobolectricTestRunner.class)
public class MenuTest {

    @Test
    public void launcherOpensTheMenuWhichAsksForAFirstPlayer() {
        // Starting from the package's launch intent exercises the same entry as the home screen;
        // MainActivity is expected to hand off to GameSelectorActivity at once rather than stay in
        // front.
        Intent launch = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
        MainActivity main = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(GameSelectorActivity.class.getName(), next.getComponent().getClassName());
        // The controller is kept, not just the activity, so the menu can be paused and resumed
        // later to make it ask again.
        ActivityController<GameSelectorActivity> menu = Robolectric.buildActivity(GameSelectorActivity.class, next).setup();

        // OK with the name field left blank must be refused with a toast and must store no player.
        press(dialog(), DialogInterface.BUTTON_POSITIVE);
        assertEquals("Name should be non-empty.", ShadowToast.getTextOfLatestToast());
        assertTrue(storedConfig().playerNames.isEmpty());

        // No player is stored yet, so pausing and resuming the menu is expected to show the name
        // prompt again.
        menu.pause().resume();
        AlertDialog ask = dialog();
        ((EditText) ask.findViewById(R.id.username)).setText(" Ann ");
        press(ask, DialogInterface.BUTTON_POSITIVE);
        assertEquals("Ann is added as a player.", ShadowToast.getTextOfLatestToast());
        assertEquals("Ann", ((Spinner) menu.get().findViewById(R.id.player1_spinner)).getSelectedItem());
        assertEquals("Ann", storedConfig().getPlayerName(0));
    }

    @Test
    public void spinnersOfferEveryPlayerAndSwapRefusesANetworkPlayer() {
        // One stored player, Ann, is saved with type 0 before the menu opens.
        config(c -> c.addPlayer("Ann", 0));
        players(0, -1);
        GameSelectorActivity menu = start(GameSelectorActivity.class);
        Spinner first = menu.findViewById(R.id.player1_spinner);
        Spinner second = menu.findViewById(R.id.player2_spinner);
        // Stored player names come first, then the built-in kinds; the selections below depend on
        // these positions.
        String[] offered = {"Ann", "Human", "Machine: Beginner", "Machine: Intermediate", "Machine: Expert", "Network"};
        assertEquals(offered.length, second.getCount());
        for (int i = 0; i < offered.length; i++) assertEquals(offered[i], second.getItemAtPosition(i));

        // Position 4 is "Machine: Expert" and is stored as type 3; idle() lets the selection
        // listener run before the stored value is read.
        second.setSelection(4);
        idle();
        assertEquals(3, storedConfig().getPlayerType(1));
        // Swap exchanges the two seats' selections, so Expert moves to seat one and Ann to seat
        // two.
        menu.findViewById(R.id.button_swap_players).performClick();
        assertEquals("Machine: Expert", first.getSelectedItem());
        assertEquals("Ann", second.getSelectedItem());

        // Position 5 is "Network"; because seat one now holds a machine, the menu first asks for
        // confirmation, and that dialog is dismissed without confirming.
        second.setSelection(5);
        idle();
        assertEquals("Player playing in this device is an automatic machine. Do you want to continue?", message(dialog()));
        dialog().dismiss();
        menu.findViewById(R.id.button_swap_players).performClick();
        assertEquals("Swapping players are not allowed with network players.", ShadowToast.getTextOfLatestToast());
        // Play is refused with no connection set up, so no activity starts and seat two reads
        // "Machine: Beginner" afterwards.
        menu.findViewById(R.id.button_play).performClick();
        idle();
        assertEquals("The network player is not connected. Reselect the network player to setup the connection.", message(dialog()));
        assertNull(shadowOf(menu).getNextStartedActivity());
        assertEquals("Machine: Beginner", second.getSelectedItem());
    }

    @Test
    public void playWithTwoLocalPlayersOpensAFreshBoard() {
        players(-1, -3);
        // A "carromPieces" value is stored before Play; the assertions below still find every
        // piece present and at its start position, which shows that Play opens a fresh board.
        config(c -> c.dbAdapter.addValue("carromPieces", "1,2,3"));
        GameSelectorActivity menu = start(GameSelectorActivity.class);
        menu.findViewById(R.id.button_play).performClick();
        Intent next = shadowOf(menu).getNextStartedActivity();
        assertEquals(GameActivity.class.getName(), next.getComponent().getClassName());
        menu.finish();

        GameActivity game = Robolectric.buildActivity(GameActivity.class, next).setup().get();
        GameEngine engine = game.childFragment.engine;
        assertEquals(0, engine.currentPlayer);
        // The selector values -1 and -3 reach the engine as types 0 and 2, and the machine in seat
        // 1 is given an AutoPlayer.
        assertArrayEquals(new int[] {0, 2}, new int[] {engine.playerTypes[0], engine.playerTypes[1]});
        assertTrue(engine.autoPlayers[1] instanceof AutoPlayer);
        assertTrue(engine.notPlayed);
        // All 20 pieces carry the same presence value, 4, on a fresh board.
        for (int i = 0; i < 20; i++) assertEquals(4, engine.renderer.presents[i]);
        assertEquals(0.09f, engine.renderer.xposPieces[2], 0);
        assertEquals(-0.619f, engine.renderer.yposPieces[0], 0);
    }

    @Test
    public void scoresListHeadToHeadWinsAndTheGameRecordsNewestFirst() {
        // Both databases are opened empty first, so the scoreboard and the records screen have
        // nothing to list.
        new ScoreBoardDbAdapter(app()).open().close();
        CarromDbAdapter values = new CarromDbAdapter(app()).open();
        // A key that was never stored reads as 0 and raises no error.
        assertEquals(0, values.getLongValue("never stored"));
        values.close();
        players(-1, -2);
        GameSelectorActivity menu = start(GameSelectorActivity.class);
        menu.findViewById(R.id.button_scorecard).performClick();
        AlertDialog scores = dialog();
        // With no records, the dialog shows the empty view and hides the list.
        assertEquals(View.VISIBLE, scores.findViewById(R.id.empty).getVisibility());
        assertEquals(View.INVISIBLE, scores.findViewById(R.id.list).getVisibility());
        // The positive button opens GameRecordsActivity through the menu, and that screen is empty
        // as well.
        press(scores, DialogInterface.BUTTON_POSITIVE);
        GameRecordsActivity records = Robolectric.buildActivity(GameRecordsActivity.class,
                shadowOf(menu).getNextStartedActivity()).setup().get();
        assertEquals(View.VISIBLE, records.findViewById(R.id.empty).getVisibility());

        // Ann (0) plays Human (-1) three times, and the flags true, false, true are expected to
        // give Ann 2 wins and Human 1.
        config(c -> {
            c.addPlayer("Ann", 0);
            c.addGame(0, -1, true, 0);
            c.addGame(0, -1, false, 1);
            c.addGame(0, -1, true, 2);
        });
        ScoreBoardDbAdapter boards = new ScoreBoardDbAdapter(app()).open();
        // Two finished games are stored; the second has later times, so the records screen lists
        // it first.
        boards.createEntry(new Date(1000), new Date(2000), "Ann", "Human", 1, 0);
        boards.createEntry(new Date(3000), new Date(4000), "Bea", "Ann", 2, 1);
        boards.close();

        // A new menu instance is started so it reads the data just written.
        menu = start(GameSelectorActivity.class);
        menu.findViewById(R.id.button_scorecard).performClick();
        scores = dialog();
        ListView list = scores.findViewById(R.id.list);
        assertEquals(View.VISIBLE, list.getVisibility());
        // Only one pairing, Ann against Human, was recorded, so the list has a single row.
        assertEquals(1, list.getAdapter().getCount());
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("Ann", ((TextView) row.findViewById(R.id.team1)).getText());
        assertEquals("Human", ((TextView) row.findViewById(R.id.team2)).getText());
        // The totals 2 and 1 appear before the bracket in each win column.
        assertEquals("2 (1)", ((TextView) row.findViewById(R.id.win1)).getText());
        assertEquals("1 (1)", ((TextView) row.findViewById(R.id.win2)).getText());

        press(scores, DialogInterface.BUTTON_POSITIVE);
        records = Robolectric.buildActivity(GameRecordsActivity.class, shadowOf(menu).getNextStartedActivity()).setup().get();
        ListView games = records.findViewById(R.id.list);
        assertEquals(2, games.getAdapter().getCount());
        View newest = games.getAdapter().getView(0, null, games);
        // The newest game shows as "Bea  2 - 1  Ann", using its team names and scores in stored
        // order.
        assertEquals("Bea  2 - 1  Ann", ((TextView) newest.findViewById(android.R.id.text1)).getText());
        // The times are a few seconds after the epoch, so the date text begins with 1970-01-01.
        assertTrue(((TextView) newest.findViewById(android.R.id.text2)).getText().toString().startsWith("1970-01-01"));
        assertEquals(View.INVISIBLE, records.findViewById(R.id.empty).getVisibility());
    }

    @Test
    public void ratingIsAskedOnceAfterTheLaunchesCounted() {
        config(c -> c.addPlayer("Ann", 0));
        // Launches 1 through LAUNCHES_UNTIL_PROMPT - 1 show no dialog. For example, if the
        // constant were 5, four launches stay silent and the fifth asks.
        for (int launch = 1; launch < AppRater.LAUNCHES_UNTIL_PROMPT; launch++) {
            start(GameSelectorActivity.class).finish();
            assertNull(dialog());
        }
        GameSelectorActivity menu = start(GameSelectorActivity.class);
        AlertDialog rate = dialog();
        assertEquals("If you enjoy the game, please take a moment to rate it. Rate it now?", message(rate));
        // Accepting opens a VIEW intent for this package's store page.
        press(rate, DialogInterface.BUTTON_POSITIVE);
        Intent store = shadowOf(menu).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=com.evvabex.carrom3d", store.getDataString());

        // Clearing the recorded dialogs means dialog() stays null unless something new is shown,
        // so a later launch must not ask again.
        org.robolectric.shadows.ShadowAlertDialog.reset();
        start(GameSelectorActivity.class);
        assertNull(dialog());
    }
}
