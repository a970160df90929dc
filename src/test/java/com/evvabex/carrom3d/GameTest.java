/*
 * Tests the game screen under Robolectric. Some tests drive the live board with touches,
 * converting board coordinates into screen pixels; others stop the controller thread and step
 * frames by hand. These frame-stepped tests check turns, pocketing, covering the red, dues, break
 * tries, win results, the menu, resuming a board and machine play. startGame or twoHumans must run
 * first, since touch, heard and endShot read the game, engine and renderer fields it sets. endShot
 * fakes a shot's outcome by editing presents and the per-turn counts, so the rule checks do not
 * depend on the physics.
 */
package com.evvabex.carrom3d;

import static com.evvabex.carrom3d.Fixtures.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Paint;
import android.media.AudioManager;
import android.media.SoundPool;
import android.opengl.Matrix;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
public class GameTest {
    GameActivity game;
    GameEngine engine;
    GameRenderer renderer;

    /**
     * engine and renderer are read from the fragment once. When the fragment builds a new engine
     * (next game, resume), the test must read them again, as the next-game test does.
     */
    void startGame() {
        game = start(GameActivity.class);
        engine = game.childFragment.engine;
        renderer = engine.renderer;
    }

    /** A game of two humans, Ann (white) and Human (black), run frame by frame. */
    GameController twoHumans() throws Exception {
        // Ann is stored first, so players can put her index 0 in white's slot; pause then stops
        // the thread so only the test runs frames.
        config(c -> c.addPlayer("Ann", 0));
        players(0, -1);
        startGame();
        return pause(engine);
    }

    void touch(int action, float boardX, float boardY) {
        // Needs the renderer's matrices and screen size, so onSurfaceChanged must have run. The
        // board point (x, height 0.11, -y) goes through projection times view. Dividing by w gives
        // device coordinates in -1..1, which are scaled to pixels with y flipped, because screen y
        // grows downward. Example: a point landing at device (0, 0) on 720×1280 becomes pixel
        // (360, 640).
        float[] clip = new float[4];
        float[] viewProjection = new float[16];
        Matrix.multiplyMM(viewProjection, 0, renderer.mProjectionMatrix, 0, renderer.mViewMatrix, 0);
        Matrix.multiplyMV(clip, 0, viewProjection, 0, new float[] {boardX, 0.11f, -boardY, 1}, 0);
        float x = (clip[0] / clip[3] + 1) / 2 * renderer.screenWidth;
        float y = renderer.screenHeight - (clip[1] / clip[3] + 1) / 2 * renderer.screenHeight;
        long now = SystemClock.uptimeMillis();
        // The event goes to frameLayout, the same view a finger would reach; both event times are
        // the current uptime.
        game.findViewById(R.id.frameLayout).dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
    }

    void tap(float x, float y) {
        touch(MotionEvent.ACTION_DOWN, x, y);
        touch(MotionEvent.ACTION_UP, x, y);
    }

    boolean near(float a, float b) {
        // The 0.002 tolerance absorbs the float error of positions rebuilt from pixel coordinates.
        return Math.abs(a - b) < 0.002f;
    }

    /** Whether the board played the sound loudly enough to hear. */
    boolean heard(int sound) throws Exception {
        // soundPool is private in SoundThread, so it is read through reflection. Robolectric's
        // shadow records every playback with its volumes; a playback at zero left volume counts as
        // not heard, the same as no playback.
        Field field = SoundThread.class.getDeclaredField("soundPool");
        field.setAccessible(true);
        SoundPool pool = (SoundPool) field.get(engine.soundThread);
        return shadowOf(pool).getResourcePlaybacks(sound).stream().anyMatch(p -> p.leftVolume > 0);
    }

    @Test
    public void aHumanPlaysAMachineWithTouchesOnTheBoard() throws Exception {
        ((AudioManager) app().getSystemService(Context.AUDIO_SERVICE)).setStreamVolume(AudioManager.STREAM_MUSIC, 10, 0);
        players(-1, -4);
        startGame();
        // Gives the renderer a 720×1280 surface, which touch needs to turn board points into
        // pixels.
        renderer.onSurfaceChanged(null, 720, 1280);
        // Puts piece 10 on the striker's row at x 0.4, so a later tap there checks that the
        // striker is placed clear of it.
        renderer.xposPieces[10] = 0.4f;
        renderer.yposPieces[10] = -0.619f;

        // Drags from the striker: it follows the finger to x 0.3, but its y stays on the row at
        // -0.619, as the next assertion checks.
        touch(MotionEvent.ACTION_DOWN, 0, -0.619f);
        touch(MotionEvent.ACTION_MOVE, 0.3f, -0.5f);
        waitFor("the striker dragged", () -> near(renderer.xposPieces[0], 0.3f));
        assertEquals(-0.619f, renderer.yposPieces[0], 0);
        touch(MotionEvent.ACTION_UP, 0.3f, -0.5f);
        tap(-0.2f, -0.62f);
        waitFor("the striker placed by a tap", () -> near(renderer.xposPieces[0], -0.2f));
        tap(0.4f, -0.619f);
        waitFor("the striker placed beside a piece", () -> !near(renderer.xposPieces[0], -0.2f));
        // A tap on piece 10 puts the striker beside it: the centres end about 0.108 apart, within
        // 0.006.
        assertEquals(0.108f, Math.abs(renderer.xposPieces[0] - 0.4f), 0.006f);
        tap(0, -0.619f);
        waitFor("the striker placed again", () -> near(renderer.xposPieces[0], 0));

        // Tapping the striker twice switches into aiming mode.
        tap(0, -0.619f);
        tap(0, -0.619f);
        waitFor("aiming", () -> renderer.shootingMode);
        touch(MotionEvent.ACTION_DOWN, 0, -0.619f);
        touch(MotionEvent.ACTION_MOVE, 0, -1.2f);
        // A long pull is capped: the finger ends 0.581 below the striker, yet shootingY only
        // reaches -0.375.
        waitFor("the pull", () -> renderer.readyToShoot && renderer.arrowReady && near(renderer.shootingY, -0.375f));
        // Moving back near the striker arms cancelling; the release then leaves aiming with
        // notPlayed still true.
        touch(MotionEvent.ACTION_MOVE, 0, -0.63f);
        waitFor("the pull back in", () -> renderer.aboutToCancel);
        touch(MotionEvent.ACTION_UP, 0, -0.63f);
        waitFor("the cancelled aim", () -> !renderer.shootingMode);
        assertTrue(engine.notPlayed);

        tap(0, -0.619f);
        tap(0, -0.619f);
        waitFor("aiming again", () -> renderer.shootingMode);
        touch(MotionEvent.ACTION_DOWN, 0, -0.619f);
        // A pull of 0.15 (from -0.619 to -0.769) gives shootingY -0.15, so a short pull maps one
        // to one.
        touch(MotionEvent.ACTION_MOVE, 0, -0.769f);
        waitFor("the pull", () -> near(renderer.shootingY, -0.15f));
        touch(MotionEvent.ACTION_UP, 0, -0.769f);
        waitFor("the shot", () -> engine.piecesMoving);
        assertTrue(heard(R.raw.board3_0));
        waitFor("the machine's turn", () -> engine.currentPlayer == 1);
        assertTrue(engine.strokeHitSomewhere);
        // -0.15588458 is piece 14's starting y (the restart test asserts it), so this shows the
        // break moved that piece.
        assertNotEquals(-0.15588458f, renderer.yposPieces[14], 0.001f);
        assertTrue(heard(R.raw.board3_3));
        waitFor("the machine's shot", () -> engine.currentPlayer == 1 && engine.piecesMoving);
        // The machine playing black puts its striker on the opposite row, at y 0.619.
        assertEquals(0.619f, engine.lastPlayedDiskPosy[1], 0);
    }

    @Test
    public void dragsTurnTheRingAndTheViewZoomFromTheMiddleAndADoubleTapResetsTheView() {
        players(-1, -2);
        startGame();
        renderer.onSurfaceChanged(null, 720, 1280);
        // A drag across the middle turns the ring of pieces: piece 19 moves to about (0.078,
        // -0.135), while piece 1 keeps x 0.
        touch(MotionEvent.ACTION_DOWN, 0.3f, 0);
        touch(MotionEvent.ACTION_MOVE, 0, 0.3f);
        waitFor("the ring turned", () -> near(renderer.xposPieces[19], 0.07794229f));
        assertEquals(-0.135f, renderer.yposPieces[19], 0.002f);
        assertEquals(0, renderer.xposPieces[1], 0);
        touch(MotionEvent.ACTION_UP, 0, 0.3f);

        // Keeps the default view matrix to compare with after the double tap resets the view.
        float[] view = renderer.mViewMatrix.clone();
        // A drag away from the middle turns the view through yangle and leaves the pieces where
        // they are.
        touch(MotionEvent.ACTION_DOWN, 0.6f, 0.6f);
        touch(MotionEvent.ACTION_MOVE, 0.2f, 0.6f);
        waitFor("the view turned", () -> renderer.yangle != 0);
        touch(MotionEvent.ACTION_UP, 0.2f, 0.6f);
        assertEquals(0.07794229f, renderer.xposPieces[19], 0.002f);
        // A drag that starts at the centre zooms instead, raising scale above 1.
        touch(MotionEvent.ACTION_DOWN, 0, 0);
        touch(MotionEvent.ACTION_MOVE, 0, 0.15f);
        waitFor("the zoom", () -> renderer.scale > 1);
        touch(MotionEvent.ACTION_UP, 0, 0.15f);

        // A double tap brings back scale 1, yangle 0 and the saved view matrix, within 1e-6.
        tap(0.5f, -0.2f);
        tap(0.5f, -0.2f);
        waitFor("the default view", () -> renderer.scale == 1 && renderer.yangle == 0);
        assertArrayEquals(view, renderer.mViewMatrix, 1e-6f);
    }

    @Test
    public void theCameraFollowsTheTurnOfTwoHumansUnlessTheTableTopFixesIt() throws Exception {
        // Muted, so the later heard check must be false.
        config(c -> c.muted = true);
        GameController controller = twoHumans();
        // With breakAtempts at 0 a shot hands the turn over, as after the third try in
        // theBreakGivesThreeTries, so each shot here swaps players.
        engine.breakAtempts = 0;
        assertFalse(engine.fixCamera);
        // The camera tilts -30 for white and 30 for black.
        assertEquals(-30, renderer.xangle, 0);
        shoot(controller, 0.1f, 0);
        assertEquals(1, engine.currentPlayer);
        assertEquals(30, renderer.xangle, 0);
        // Turns the view by 40 while black plays. When white's turn comes back, yangle resets to 0
        // and black's 40 is kept in lastPlayedCameraAngley[1].
        renderer.updateEye(0, 40, 0, 0);
        shoot(controller, 0.1f, 0);
        assertEquals(0, engine.currentPlayer);
        assertEquals(-30, renderer.xangle, 0);
        assertEquals(0, renderer.yangle, 0);
        assertEquals(40, engine.lastPlayedCameraAngley[1], 0);
        assertFalse(heard(R.raw.board3_0));
        game.finish();

        // The table-top setting pins xangle at 0, so a change of turn leaves the view matrix as it
        // was.
        config(c -> c.tableTop = true);
        startGame();
        controller = pause(engine);
        engine.breakAtempts = 0;
        assertEquals(0, renderer.xangle, 0);
        float[] front = renderer.mViewMatrix.clone();
        shoot(controller, 0.1f, 0);
        assertEquals(1, engine.currentPlayer);
        assertArrayEquals(front, renderer.mViewMatrix, 0);
        // Sets the fields a drag leaves. One frame turns yangle, while xangle stays fixed at 0.
        engine.moving = true;
        engine.diffX = 60;
        engine.diffY = 90;
        controller.frame();
        assertEquals(0, renderer.xangle, 0);
        assertNotEquals(0, renderer.yangle, 0);
    }

    @Test
    public void pocketingAnOwnPieceKeepsTheTurnAndTheScorePanelShowsIt() throws Exception {
        GameController controller = twoHumans();
        // Puts the striker at x -0.5 and piece 2 near the corner at (-0.668, -0.728). The pull is
        // the aim direction (dx, dy), normalised, negated and scaled to 0.136.
        renderer.xposPieces[0] = -0.5f;
        renderer.xposPieces[2] = -0.668f;
        renderer.yposPieces[2] = -0.728f;
        float dx = -0.337f, dy = -0.218f, length = (float) Math.sqrt(dx * dx + dy * dy);
        shoot(controller, -dx / length * 0.136f, -dy / length * 0.136f);
        // Piece 2 ends pocketed (0) and the striker is back on the board (4). White keeps the turn
        // without a turn change and without using up a break try.
        assertEquals(0, renderer.presents[2]);
        assertEquals(4, renderer.presents[0]);
        assertEquals(0, engine.currentPlayer);
        assertFalse(engine.changeTurn);
        assertEquals(0, engine.breakAtempts);
        // Idles so the score panel updates posted to the UI are applied before they are read.
        idle();
        assertEquals("1", ((TextView) game.findViewById(R.id.player1Whites)).getText());
        assertEquals(View.VISIBLE, game.findViewById(R.id.imageLeftArrow).getVisibility());
        assertEquals(View.INVISIBLE, game.findViewById(R.id.imageRightArrow).getVisibility());
        // Every piece stays within 0.855 of the centre on both axes after the shot.
        for (int i = 1; i < 20; i++) {
            assertTrue(Math.abs(renderer.xposPieces[i]) <= 0.855f && Math.abs(renderer.yposPieces[i]) <= 0.855f);
        }
    }

    /** Ends a shot in which the given pieces (and the striker when diskIn) were pocketed. */
    void endShot(GameController controller, boolean hit, boolean diskIn, int... pocketed) {
        // Indices 2 to 10 count as whites and 11 to 19 as blacks; index 1 counts as neither. The
        // frame run with shootingProgress set applies the end-of-shot rules, and idle shows the
        // results on the panel.
        engine.strokeHitSomewhere = hit;
        engine.currentTurnWhites = 0;
        engine.currentTurnBlacks = 0;
        if (diskIn) renderer.presents[0] = 0;
        for (int i : pocketed) {
            renderer.presents[i] = 0;
            if (i > 1 && i < 11) engine.currentTurnWhites++;
            else if (i > 10) engine.currentTurnBlacks++;
        }
        engine.shootingProgress = true;
        controller.frame();
        idle();
    }

    @Test
    public void theStrikerInAHoleReturnsAPocketedPieceOrLeavesADue() throws Exception {
        GameController controller = twoHumans();
        // White pockets its own piece 3 together with black 12 and keeps the turn. Pocketing the
        // striker next passes the turn and puts 3 back on the board: within 0.3 of the centre and
        // at least 0.09 from every other piece.
        endShot(controller, true, false, 3, 12);
        assertEquals(0, engine.currentPlayer);
        endShot(controller, true, true);
        assertEquals(1, engine.currentPlayer);
        assertEquals(4, renderer.presents[3]);
        assertFalse(controller.dist(0, 0, renderer.xposPieces[3], renderer.yposPieces[3]) > 0.3f);
        for (int i = 1; i < 20; i++) {
            if (i == 3 || renderer.presents[i] != 4) continue;
            assertFalse(controller.dist(renderer.xposPieces[i], renderer.yposPieces[i], renderer.xposPieces[3], renderer.yposPieces[3]) < 0.09f);
        }
        assertEquals(0, engine.dueWhites);

        // Black pocketing the striker puts 12 back and passes the turn. White then pockets the
        // striker with nothing to return, so it owes a due, and the panel strikes through its
        // count.
        endShot(controller, true, true);
        assertEquals(0, engine.currentPlayer);
        assertEquals(4, renderer.presents[12]);
        endShot(controller, true, true);
        assertEquals(1, engine.dueWhites);
        TextView whites = game.findViewById(R.id.player1Whites);
        assertEquals("1", whites.getText());
        assertTrue((whites.getPaintFlags() & Paint.STRIKE_THRU_TEXT_FLAG) != 0);

        // White's next pocketed piece, 5, pays the due: it goes back on the board, the due drops
        // to 0 and white keeps the turn.
        engine.currentPlayer = 0;
        endShot(controller, true, false, 5);
        assertEquals(0, engine.dueWhites);
        assertEquals(4, renderer.presents[5]);
        assertEquals(0, engine.currentPlayer);
    }

    @Test
    public void theRedIsCoveredInTheSameOrNextShotOrReturns() throws Exception {
        GameController controller = twoHumans();
        // White pockets the red alone: state 1 and the turn is kept. Pocketing its own 4 in the
        // next shot brings state 3 and shows the red on white's side.
        endShot(controller, true, false, 1);
        assertEquals(1, engine.redPotState);
        assertEquals(0, engine.currentPlayer);
        endShot(controller, true, false, 4);
        assertEquals(3, engine.redPotState);
        assertEquals(View.VISIBLE, game.findViewById(R.id.image1Red).getVisibility());

        // Puts the red back and clears the state before the next case. Black pocketing the red
        // together with 13 goes straight to state 13.
        renderer.presents[1] = 4;
        engine.redPotState = 0;
        engine.currentPlayer = 1;
        endShot(controller, true, false, 1, 13);
        assertEquals(13, engine.redPotState);
        assertEquals(View.VISIBLE, game.findViewById(R.id.image2Red).getVisibility());

        renderer.presents[1] = 4;
        engine.redPotState = 0;
        // Black pockets the red alone (state 11) and then nothing: the red returns, the state goes
        // back to 0 and white gets the turn.
        endShot(controller, true, false, 1);
        assertEquals(11, engine.redPotState);
        endShot(controller, true, false);
        assertEquals(0, engine.redPotState);
        assertEquals(4, renderer.presents[1]);
        assertEquals(0, engine.currentPlayer);

        // The red followed by a shot that pockets the striker also returns the red and passes the
        // turn.
        endShot(controller, true, false, 1);
        endShot(controller, true, true, 6);
        assertEquals(0, engine.redPotState);
        assertEquals(4, renderer.presents[1]);
        assertEquals(1, engine.currentPlayer);
    }

    @Test
    public void theBreakGivesThreeTries() throws Exception {
        GameController controller = twoHumans();
        // The first two missed breaks keep white on turn, leaving breakAtempts at 1; the third
        // passes the turn and sets it to 0.
        endShot(controller, false, false);
        endShot(controller, false, false);
        assertEquals(0, engine.currentPlayer);
        assertEquals(1, engine.breakAtempts);
        endShot(controller, false, false);
        assertEquals(1, engine.currentPlayer);
        assertEquals(0, engine.breakAtempts);
        endShot(controller, false, false);
        assertEquals(0, engine.currentPlayer);
    }

    @Test
    public void aWinShowsTheResultsRecordsTheBoardAndNextGameSwapsSides() throws Exception {
        GameController controller = twoHumans();
        // State 3 with whites 2 to 9 already pocketed, so pocketing 10 ends the game with
        // gameFinished 1.
        engine.redPotState = 3;
        for (int i = 2; i < 10; i++) renderer.presents[i] = 0;
        endShot(controller, true, false, 10);
        assertEquals(1, engine.gameFinished);
        assertEquals(View.VISIBLE, game.findViewById(R.id.result_layout).getVisibility());
        assertEquals("Ann won the game. Congratulations!!!", ((TextView) game.findViewById(R.id.textMessage)).getText());
        assertEquals("Results of the board: (1 game)", ((TextView) game.findViewById(R.id.textResults)).getText());
        assertEquals("Ann (leads)", ((TextView) game.findViewById(R.id.playera)).getText());
        // The first stored score entry, Ann against Human, records the win in both wins1 and
        // rwins1. The scoreboard's first ordered row holds Ann in column 2 and 1 in column 4.
        ScoreboardEntry annAndHuman = game.childFragment.gameConfig.getScores().get(0);
        assertEquals(1, annAndHuman.wins1);
        assertEquals(1, annAndHuman.rwins1);
        ScoreBoardDbAdapter boards = new ScoreBoardDbAdapter(app()).open();
        android.database.Cursor rows = boards.fetchAllScoresOrdered();
        assertTrue(rows.moveToFirst());
        assertEquals("Ann", rows.getString(2));
        assertEquals(1, rows.getInt(4));
        rows.close();
        boards.close();

        assertTrue(game.showAdGuard(false, 2));
        assertFalse(game.showAdGuard(false, 1));
        // Next game swaps sides: Human (-1) takes white, Ann is shown for black, and the fragment
        // builds a new engine with piece 10 back on the board.
        game.findViewById(R.id.buttonNextGame).performClick();
        engine = game.childFragment.engine;
        assertEquals(-1, game.childFragment.gameConfig.player[0]);
        assertEquals("Ann", ((TextView) game.findViewById(R.id.player2Label)).getText());
        assertEquals(0, engine.gameFinished);
        assertEquals(4, engine.renderer.presents[10]);
        assertEquals(View.INVISIBLE, game.findViewById(R.id.result_layout).getVisibility());

        // New board closes the screen and sets gameId to -1.
        game.findViewById(R.id.buttonNewBoard).performClick();
        assertTrue(game.isFinishing());
        assertEquals(-1, game.childFragment.gameConfig.gameId);
    }

    @Test
    public void theGameMenuRestartsLeavesAndAsksBeforeLeaving() throws Exception {
        GameController controller = twoHumans();
        // A shot marks the board as played, so the refused restart can be told apart from a real
        // one.
        shoot(controller, 0, -0.3f);
        game.findViewById(R.id.button_hide_show).performClick();
        assertEquals(View.VISIBLE, game.findViewById(R.id.button_restart).getVisibility());
        // With the network flag set, restart only shows a toast. Without it, restart puts the
        // pieces back, marks the board unplayed and hides the menu.
        game.childFragment.gameConfig.isPlayingNetwok = true;
        game.findViewById(R.id.button_restart).performClick();
        idle();
        assertEquals("You can not restart a network game.", ShadowToast.getTextOfLatestToast());
        assertFalse(engine.notPlayed);
        game.childFragment.gameConfig.isPlayingNetwok = false;
        game.findViewById(R.id.button_restart).performClick();
        assertTrue(engine.notPlayed);
        assertEquals(-0.15588458f, renderer.yposPieces[14], 0);
        assertEquals(View.INVISIBLE, game.findViewById(R.id.button_restart).getVisibility());

        // Back during a game asks first; the negative button keeps the screen. The menu's new
        // button closes the screen and stores "0" under the pieces key.
        game.onBackPressed();
        assertEquals("Game is in progress. Are you sure you want to quit?", message(dialog()));
        press(dialog(), DialogInterface.BUTTON_NEGATIVE);
        assertFalse(game.isFinishing());
        game.findViewById(R.id.button_hide_show).performClick();
        game.findViewById(R.id.button_new).performClick();
        assertTrue(game.isFinishing());
        assertEquals("0", game.childFragment.dbAdapter.getValue(GameEngine.DB_PIECES_KEY));
    }

    @Test
    public void aBoardLeftHalfwayResumesExactlyOrIsCleared() throws Exception {
        config(c -> c.addPlayer("Ann", 0));
        players(0, -1);
        es2();
        // The ActivityController is kept so the test can pause and resume this same screen.
        ActivityController<GameActivity> screen = Robolectric.buildActivity(GameActivity.class).setup();
        game = screen.get();
        engine = game.childFragment.engine;
        renderer = engine.renderer;
        GameController controller = pause(engine);
        shoot(controller, -0.05f, -0.3f);
        // Sets the red state and a due after the shot, to check that both are saved along with the
        // pieces.
        engine.redPotState = 11;
        engine.dueWhites = 2;
        float[] x = renderer.xposPieces.clone(), y = renderer.yposPieces.clone();
        int[] presents = renderer.presents.clone();
        int player = engine.currentPlayer;

        // Pause and resume build a new engine that restores the positions, presents, player, red
        // state and due exactly.
        screen.pause().resume();
        GameEngine resumed = game.childFragment.engine;
        assertNotSame(engine, resumed);
        assertArrayEquals(x, resumed.renderer.xposPieces, 0);
        assertArrayEquals(y, resumed.renderer.yposPieces, 0);
        assertArrayEquals(presents, resumed.renderer.presents);
        assertEquals(player, resumed.currentPlayer);
        assertEquals(11, resumed.redPotState);
        assertEquals(2, resumed.dueWhites);
        assertFalse(resumed.notPlayed);
        screen.pause().stop();

        // The selector finds the saved board and offers to resume it; yes starts GameActivity. A
        // second selector answered with no stores "0" under the pieces key.
        GameSelectorActivity menu = start(GameSelectorActivity.class);
        assertEquals("Game is in progress. Do you want to resume it?", message(dialog()));
        press(dialog(), DialogInterface.BUTTON_POSITIVE);
        Intent resume = shadowOf(menu).getNextStartedActivity();
        assertEquals(GameActivity.class.getName(), resume.getComponent().getClassName());
        menu.finish();
        menu = start(GameSelectorActivity.class);
        press(dialog(), DialogInterface.BUTTON_NEGATIVE);
        assertEquals("0", new CarromDbAdapter(app()).open().getValue(GameEngine.DB_PIECES_KEY));

    }

    @Test
    public void theExpertPocketsItsLastPieceThroughOtherPiecesWhenNoDirectShotIsOpen() throws Exception {
        // White (-4) is the expert with only piece 2 left among the listed pieces; red state 3 is
        // set. Resetting the auto player makes it plan from this edited board. Frames run until
        // its shot starts (at most 3000), then the shot is finished.
        players(-4, -1);
        startGame();
        GameController controller = pause(engine);
        float[][] board = {{2, 0.38f, -0.28f}, {11, 0.65f, 0.33f}, {12, 0.28f, -0.14f}, {13, -0.73f, 0.16f},
                {14, 0.23f, -0.35f}, {15, -0.66f, -0.05f}, {16, 0.65f, -0.21f}, {17, 0.25f, 0.07f}};
        for (int i = 1; i < 20; i++) renderer.presents[i] = 0;
        for (float[] piece : board) {
            int i = (int) piece[0];
            renderer.xposPieces[i] = piece[1];
            renderer.yposPieces[i] = piece[2];
            renderer.presents[i] = 4;
        }
        engine.redPotState = 3;
        engine.currentPlayer = 0;
        engine.autoPlayers[0].reset();
        for (int frame = 0; frame < 3000 && !engine.shootingProgress && !engine.piecesMoving; frame++) controller.frame();
        finishShot(controller);
        assertEquals(0, renderer.presents[2]);
        assertEquals(1, engine.gameFinished);
    }

    @Test
    public void twoMachinesPlayABoardToItsEnd() throws Exception {
        // Expert white against Intermediate black, up to 200000 frames. Each frame checks that
        // every piece on the board stays within 0.9 of the centre.
        players(-4, -3);
        startGame();
        GameController controller = pause(engine);
        for (int frame = 0; frame < 200000 && engine.gameFinished == 0; frame++) {
            controller.frame();
            for (int i = 1; i < 20; i++) {
                if (renderer.presents[i] != 4) continue;
                assertTrue(Math.abs(renderer.xposPieces[i]) <= 0.9f && Math.abs(renderer.yposPieces[i]) <= 0.9f);
            }
        }
        idle();
        assertNotEquals(0, engine.gameFinished);
        String winner = engine.gameFinished == 1 ? "Machine: Expert" : "Machine: Intermediate";
        assertEquals(winner + " won the game.", ((TextView) game.findViewById(R.id.textMessage)).getText());
        // The red must end covered, either by white (3) or by black (13).
        assertTrue(engine.redPotState == 3 || engine.redPotState == 13);
    }
}
