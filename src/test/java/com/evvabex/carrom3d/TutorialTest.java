/*
 * Robolectric tests of the tutorial screens and how they hook into the first game. The first test
 * plays from the selector and checks the order of launches: the first game builds no engine and
 * starts QuickTuteActivity, and a later build from the same intent makes the engine and starts
 * nothing. The second test walks TuteActivity's three tips by their buttons, titles, texts and
 * boundary toasts. The third polls the renderer and engine while each tip's scripted finger plays,
 * and uses the FINISH dialog to tell when a tip has ended.
 */
package com.evvabex.carrom3d;

import static com.evvabex.carrom3d.Fixtures.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class TutorialTest {
    /**
     * Message of the dialog each tip shows when its gesture ends; the third test waits for it
     * before moving to the next tip.
     */
    static final String FINISH = "Great!. Now Take me to the Game...";

    /**
     * The id must name a TextView, or the cast throws.
     */
    String text(android.app.Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    @Test
    public void theFirstPlayOpensTheQuickTipsAndTheNextOneTheBoard() {
        config(c -> c.player[1] = -3);
        GameSelectorActivity menu = start(GameSelectorActivity.class);
        // The selector opens a dialog on start; it is closed before Play is pressed.
        dialog().dismiss();
        menu.findViewById(R.id.button_play).performClick();
        Intent play = shadowOf(menu).getNextStartedActivity();
        GameActivity game = Robolectric.buildActivity(GameActivity.class, play).setup().pause().get();
        assertNull(game.childFragment.engine);
        assertEquals(QuickTuteActivity.class.getName(), shadowOf(game).getNextStartedActivity().getComponent().getClassName());

        // Robolectric only records the intent QuickTuteActivity was started with, so the tips
        // screen is started here by hand.
        QuickTuteActivity tips = start(QuickTuteActivity.class);
        QuickTuteActivity.PlaceholderFragment fragment = (QuickTuteActivity.PlaceholderFragment) tips.getSupportFragmentManager().findFragmentByTag("main");
        assertEquals("Quick Tips for Beginners", text(tips, R.id.title_text));
        // Quick tips open at step 3 rather than at the first tip.
        assertEquals(3, fragment.tuteEngine.step);
        Tutor playing = fragment.tuteEngine.tutor;
        // Prev at step 3 keeps the step but builds a new Tutor, so the change shows only by
        // identity.
        tips.findViewById(R.id.button_prev).performClick();
        assertNotSame(playing, fragment.tuteEngine.tutor);
        assertEquals(3, fragment.tuteEngine.step);
        // Next from step 3 wraps round to step 0, the first tip.
        tips.findViewById(R.id.button_next).performClick();
        assertEquals(0, fragment.tuteEngine.step);
        assertEquals("Tip (1/3) - Preparation", text(tips, R.id.title_text));
        assertEquals("Next >", text(tips, R.id.button_next));
        tips.findViewById(R.id.button_skip).performClick();
        assertTrue(tips.isFinishing());

        // The same play intent, built again, now makes the engine and starts nothing, so the tips
        // come only on the first play.
        game = Robolectric.buildActivity(GameActivity.class, play).setup().get();
        assertNotNull(game.childFragment.engine);
        assertNull(shadowOf(game).getNextStartedActivity());
    }

    @Test
    public void theTutorialShowsThreeTipsInOrderWithTheirTexts() {
        // This first build, set up then paused, leaves the graphics error dialog checked next; the
        // tutorial is then started again for the real checks.
        Robolectric.buildActivity(TuteActivity.class).setup().pause();
        assertEquals("Unable to load the graphics in the game. Please retry restartintg the app. We apologize for the inconvenience!", message(dialog()));
        TuteActivity tutorial = start(TuteActivity.class);
        Button more = tutorial.findViewById(R.id.button_more_text);
        assertEquals("Tip (1/3) - Preparation", text(tutorial, R.id.title_text));
        assertEquals(app().getString(R.string.tip1), text(tutorial, R.id.content_text));
        // The content text starts hidden; More Text shows it and relabels the button, and a second
        // click sets the label back.
        assertEquals(View.INVISIBLE, tutorial.findViewById(R.id.content_text).getVisibility());
        more.performClick();
        assertEquals(View.VISIBLE, tutorial.findViewById(R.id.content_text).getVisibility());
        assertEquals("Less Text", more.getText());
        more.performClick();
        assertEquals("More Text", more.getText());

        // Prev on tip 1 only toasts and stays on tip 1.
        tutorial.findViewById(R.id.button_prev).performClick();
        assertEquals("There are no previous tutorial.", ShadowToast.getTextOfLatestToast());
        tutorial.findViewById(R.id.button_next).performClick();
        assertEquals("Tip (2/3) - Shooting", text(tutorial, R.id.title_text));
        assertEquals(app().getString(R.string.tip2), text(tutorial, R.id.content_text));
        tutorial.findViewById(R.id.button_next).performClick();
        assertEquals("Tip (3/3) - Change View", text(tutorial, R.id.title_text));
        assertEquals(app().getString(R.string.tip3), text(tutorial, R.id.content_text));
        tutorial.findViewById(R.id.button_prev).performClick();
        assertEquals("Tip (2/3) - Shooting", text(tutorial, R.id.title_text));
        tutorial.findViewById(R.id.button_skip).performClick();
        assertTrue(tutorial.isFinishing());

        // A fresh tutorial with Next pressed three times: the third press finishes it with a toast
        // instead of showing a fourth tip.
        tutorial = start(TuteActivity.class);
        tutorial.findViewById(R.id.button_next).performClick();
        tutorial.findViewById(R.id.button_next).performClick();
        tutorial.findViewById(R.id.button_next).performClick();
        assertEquals("There are no more tutorials. Continuing to the game", ShadowToast.getTextOfLatestToast());
        assertTrue(tutorial.isFinishing());
    }

    @Test
    public void eachTipsFingerPlaysItsGestureToTheEnd() {
        TuteActivity tutorial = start(TuteActivity.class);
        TuteActivity.PlaceholderFragment fragment = (TuteActivity.PlaceholderFragment) tutorial.getSupportFragmentManager().findFragmentByTag("main");
        TuteRenderer renderer = fragment.renderer;
        GameEngine engine = fragment.tuteEngine.gameEngine;

        assertNull(engine.controller);
        float restX = renderer.fingerX;
        // Keeps the striker's largest x seen while waiting: tip 1 must drag it right past 0.35
        // before it is tapped to -0.35.
        float[] right = {renderer.xposPieces[0]};
        waitFor("the striker tapped into place", () -> {
            right[0] = Math.max(right[0], renderer.xposPieces[0]);
            return renderer.xposPieces[0] == -0.35f;
        });
        assertTrue(right[0] > 0.35f);
        assertNotEquals(restX, renderer.fingerX, 0.1f);
        waitFor("the end of tip 1", () -> dialog() != null && FINISH.equals(message(dialog())));
        assertTrue(renderer.shootingMode);
        AlertDialog finished = dialog();
        // After the negative button on tip 1's dialog, the striker rests at x 0.2715.
        press(finished, DialogInterface.BUTTON_NEGATIVE);
        assertEquals(0.2715f, renderer.xposPieces[0], 0);

        tutorial.findViewById(R.id.button_next).performClick();
        // Sticky flag: a single poll that finds pieces moving proves tip 2 shot.
        boolean[] shot = {false};
        waitFor("the end of tip 2", () -> {
            shot[0] |= engine.piecesMoving;
            // Comparing dialog identity keeps tip 1's dialog, which carries the same FINISH
            // message, from ending this wait.
            return dialog() != finished && FINISH.equals(message(dialog()));
        });
        assertTrue(shot[0]);
        // Piece 14 must have moved off y -0.15588458 during the shot.
        assertNotEquals(-0.15588458f, renderer.yposPieces[14], 0.001f);
        assertEquals("Pocket your own pieces to keep your turn.", ((TextView) tutorial.findViewById(R.id.quick_text)).getText());

        AlertDialog second = dialog();
        tutorial.findViewById(R.id.button_next).performClick();
        // Largest zoom seen during tip 3; it must pass 1.5, and the view must end at xangle -30
        // and yangle 0.
        float[] scale = {1};
        waitFor("the end of tip 3", () -> {
            scale[0] = Math.max(scale[0], renderer.scale);
            return dialog() != second && FINISH.equals(message(dialog()));
        });
        assertTrue(scale[0] > 1.5f);
        assertEquals(-30, renderer.xangle, 0);
        assertEquals(0, renderer.yangle, 0);
        // The positive button on tip 3's dialog finishes the tutorial.
        press(dialog(), DialogInterface.BUTTON_POSITIVE);
        assertTrue(tutorial.isFinishing());
    }
}
