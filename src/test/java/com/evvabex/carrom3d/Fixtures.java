/*
 * Seeds the stored settings, fakes an OpenGL ES 2.0 device, starts screens and drives the main
 * looper, and runs the board's frames by hand for the Robolectric tests. Settings go in first,
 * through config or players, so a screen reads them when start builds it. After pause has stopped
 * the controller thread, the test owns every frame, and shoot and finishShot only step that
 * controller. waitFor polls in real time and idles the looper between checks, for work that
 * background threads post back to the main thread.
 */
package com.evvabex.carrom3d;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.pm.ConfigurationInfo;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

/** Shared steps of the tests: the stored settings, the device, screens and dialogs. */
final class Fixtures {
    static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    /** The device reports OpenGL ES 2.0, as the game and tutorial screens require. */
    static void es2() {
        ConfigurationInfo info = new ConfigurationInfo();
        // reqGlEsVersion keeps the major version in the upper 16 bits and the minor version in the
        // lower 16 bits.
        info.reqGlEsVersion = 0x20000;
        shadowOf((ActivityManager) app().getSystemService(Context.ACTIVITY_SERVICE)).setDeviceConfigurationInfo(info);
    }

    /** Changes the stored settings as earlier runs of the app would have left them. */
    static void config(Consumer<GameConfig> edit) {
        // Every call opens its own adapter and loads before it edits, so changes pile up across
        // calls: config followed by players keeps both edits.
        CarromDbAdapter db = new CarromDbAdapter(app()).open();
        GameConfig config = new GameConfig(db);
        config.loadConfigs();
        edit.accept(config);
        config.saveConfigs();
        db.close();
    }

    /**
     * Reads the settings back as saved and writes nothing.
     */
    static GameConfig storedConfig() {
        CarromDbAdapter db = new CarromDbAdapter(app()).open();
        GameConfig config = new GameConfig(db);
        config.loadConfigs();
        db.close();
        return config;
    }

    /** Settings of an install that has seen its first game: the given players, no quick tips. */
    static void players(int player0, int player1) {
        config(c -> {
            c.veryFirstTime = false;
            c.player[0] = player0;
            c.player[1] = player1;
        });
    }

    static <T extends Activity> T start(Class<T> screen) {
        // es2 runs before the build, so the device already reports ES 2.0 while the screen is
        // created; setup takes the screen through create, start and resume.
        es2();
        T activity = Robolectric.buildActivity(screen).setup().get();
        idle();
        return activity;
    }

    static void idle() {
        // Runs the tasks already queued on the main looper, such as view updates posted by the
        // screen.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void waitFor(String what, BooleanSupplier condition) {
        // Polls for at most 30 seconds of wall time and fails the test on timeout. Between checks
        // it idles the main looper, so results posted from background threads get applied.
        long end = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) fail("Timed out waiting for " + what);
            idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                // Turns the interrupt into an unchecked exception, so callers need no throws
                // clause.
                throw new RuntimeException(e);
            }
        }
        // One more idle applies whatever the work that satisfied the condition posted.
        idle();
    }

    static AlertDialog dialog() {
        // Returns the latest AlertDialog shown anywhere, which may be null; tests compare
        // instances to tell when a new dialog has opened.
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    static String message(AlertDialog dialog) {
        // String.valueOf yields the text "null" instead of throwing when the dialog has no
        // message.
        return String.valueOf(shadowOf(dialog).getMessage());
    }

    static void press(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        // Idles so that work posted by the button's handler runs before the test asserts.
        idle();
    }

    /** Stops the board's thread so a test can run its frames one by one. */
    static GameController pause(GameEngine engine) throws InterruptedException {
        // done comes before join, so join returns once the thread has ended and later frame calls
        // cannot race it.
        engine.controller.done();
        engine.controller.join();
        return engine.controller;
    }

    /** Runs frames until the shot under way and its rules are done. */
    static void finishShot(GameController controller) {
        // The 2000-frame bound ends the loop even if a shot never settles; the test's assertions
        // then fail instead of hanging.
        for (int i = 0; i < 2000 && (controller.engine.shootingProgress || controller.engine.piecesMoving); i++) {
            controller.frame();
        }
    }

    /** Shoots the striker from where it is, as a release of the given pull does. */
    static void shoot(GameController controller, float pullX, float pullY) {
        GameRenderer renderer = controller.renderer;
        // Sets the renderer fields that a release of the pull would leave. The pull points
        // opposite the shot, as in GameTest, where it is the negated aim direction scaled to
        // 0.136.
        renderer.shootingMode = true;
        renderer.readyToShoot = true;
        renderer.shootingX = pullX;
        renderer.shootingY = pullY;
        controller.engine.diskMoving = false;
        controller.frame();
        finishShot(controller);
    }
}
