/*
 * Follows the launch chain. Each activity is built and set up, the main looper is drained, and if
 * the activity finished itself, the next intent it started is followed, so a launcher that only
 * forwards to another screen leads on to that screen. The last activity's decor view is drawn into
 * a bitmap, and the latest showing dialog is drawn over it before the PNG is written.
 */
package com.evvabex.carrom3d;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ConfigurationInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start command (see README): runs the app under Robolectric from the launcher its manifest
 * declares, on a device that reports OpenGL ES 2.0, follows it to the screen it opens and saves
 * that screen, with its dialog, as target/start.png. Not part of the test run.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppStart {
    @Test
    public void start() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        ConfigurationInfo es2 = new ConfigurationInfo();
        es2.reqGlEsVersion = 0x20000;
        // The GL version is set on the activity manager's shadow before the first activity is
        // built, so every screen in the chain sees it.
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setDeviceConfigurationInfo(es2);
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity activity = null;
        while (intent != null) {
            Class<? extends Activity> screen = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            activity = Robolectric.buildActivity(screen, intent).setup().get();
            // Draining the main looper runs work posted during setup, such as showing a dialog,
            // before the activity is checked and drawn.
            shadowOf(Looper.getMainLooper()).idle();
            // An activity that is not finishing ends the chain and becomes the screen that is
            // saved.
            intent = activity.isFinishing() ? shadowOf(activity).getNextStartedActivity() : null;
        }
        View screen = activity.getWindow().getDecorView();
        // The bitmap takes the decor view's size from the configured qualifiers, for example 360dp
        // at xhdpi gives 720 pixels wide.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        screen.draw(canvas);
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            View window = dialog.getWindow().getDecorView();
            // The dialog is centred by shifting half the size difference on each axis. For
            // example, a 600-pixel-wide dialog on a 720-pixel screen is drawn 60 pixels in.
            canvas.translate((screen.getWidth() - window.getWidth()) / 2f, (screen.getHeight() - window.getHeight()) / 2f);
            window.draw(canvas);
        }
        File file = new File("target/start.png").getAbsoluteFile();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen saved: " + file);
    }
}
