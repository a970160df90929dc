/*
 * Hosts the carrom tutorial: a fragment with an OpenGL ES 2.0 surface, a TuteRenderer, a
 * TuteEngine and a SoundThread, plus title, tip text and navigation buttons. On resume the
 * fragment opens the database, loads GameConfig, and builds a new SoundThread and TuteEngine. On
 * pause it closes the database, stops the engine, ends the sound loop and dismisses any dialog.
 * The engine's step field (0 to 2) selects which tip is shown; Next and Prev change it, update the
 * text, and rerun the engine with a camera move. Methods that the engine may call from other
 * threads post their UI work with runOnUiThread.
 */
package com.evvabex.carrom3d;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ConfigurationInfo;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

/**
 * Only inflates the layout; the tutorial logic lives in PlaceholderFragment.
 */
public class TuteActivity extends FragmentActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tute);
    }

    /**
     * A placeholder fragment containing a simple view.
     */
    public static class PlaceholderFragment extends Fragment implements View.OnClickListener{
        GameSurfaceView mGLSurfaceView;
        TuteRenderer renderer;
        SoundThread soundThread;
        /**
         * Holds the last Next/Prev sequence so the following click can join it first; reset to
         * null on each resume.
         */
        Thread cameraThread;
        GameConfig gameConfig;
        TextView titleText, contentText, quickText;
        Button moreText;
        /**
         * True while the long tip text is shown instead of the quick message.
         */
        boolean showText = false;
        TuteEngine tuteEngine;
        /**
         * Kept so onPause can dismiss a finish dialog left open.
         */
        AlertDialog alertDialog = null;
        /**
         * Opened in secondaryOnResume and closed and nulled in onPause.
         */
        CarromDbAdapter dbAdapter;

        /**
         * showAlert starts true.
         */
        public PlaceholderFragment() {
            this.showAlert = true;
            this.dbAdapter = null;
        }

        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                 Bundle savedInstanceState) {
            View rootView = inflater.inflate(R.layout.fragment_tute, container, false);
            this.mGLSurfaceView = (GameSurfaceView)rootView.findViewById(R.id.gl_surface_view);
            this.titleText = (TextView)rootView.findViewById(R.id.title_text);
            this.contentText = (TextView)rootView.findViewById(R.id.content_text);
            this.quickText = (TextView)rootView.findViewById(R.id.quick_text);
            this.moreText = (Button)rootView.findViewById(R.id.button_more_text);
            ActivityManager activityManager = (ActivityManager)getActivity().getSystemService(Context.ACTIVITY_SERVICE);
            ConfigurationInfo configurationInfo = activityManager.getDeviceConfigurationInfo();
            // reqGlEsVersion keeps the major version in its upper 16 bits, so 0x20000 means ES
            // 2.0; without it no renderer or button listeners are set up.
            final boolean supportsEs2 = configurationInfo.reqGlEsVersion >= 0x20000;
            if (supportsEs2) {
                mGLSurfaceView.setEGLContextClientVersion(2);
                // Asks for 8-bit red, green, blue and alpha, a 16-bit depth buffer and no stencil;
                // with the translucent format this lets views behind the surface show through.
                mGLSurfaceView.setEGLConfigChooser(8, 8, 8, 8, 16, 0);
                mGLSurfaceView.getHolder().setFormat(PixelFormat.TRANSLUCENT);
                renderer = new TuteRenderer(this.getActivity());
                mGLSurfaceView.setRenderer(renderer);
                contentText.setMovementMethod(new ScrollingMovementMethod());
                rootView.findViewById(R.id.button_prev).setOnClickListener(this);
                rootView.findViewById(R.id.button_skip).setOnClickListener(this);
                rootView.findViewById(R.id.button_restart).setOnClickListener(this);
                rootView.findViewById(R.id.button_next).setOnClickListener(this);
                rootView.findViewById(R.id.button_more_text).setOnClickListener(this);
            }
            return rootView;
        }

        public void onClick(View v) {
            // Routes by view id; any exception from a handler is swallowed so a click never
            // crashes the screen.
            try{
                if(v.getId() == R.id.button_prev) onClickPrev(v);
                else if(v.getId() == R.id.button_skip) onClickSkip(v);
                else if(v.getId() == R.id.button_restart) onClickReplay(v);
                else if(v.getId() == R.id.button_next) onClickNext(v);
                else if(v.getId() == R.id.button_more_text) onClickText(v);
            }catch(Exception e) {}
        }

        @Override
        public void onResume() {
            // The activity must call the GL surface view's onResume() on activity onResume().
            secondaryOnResume();
            // Without OpenGL ES 2.0, secondaryOnResume shows the error and creates no engine.
            if(tuteEngine != null) tuteEngine.start();
        }

        @Override
        public void onPause() {
            // The activity must call the GL surface view's onPause() on activity onPause().
            super.onPause();
            // tuteEngine is non-null only after secondaryOnResume passed the ES 2.0 check, so the
            // surface is paused only if it was resumed.
            if(tuteEngine != null) mGLSurfaceView.onPause();
            if(dbAdapter != null) dbAdapter.close();
            dbAdapter = null;
            getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            if(tuteEngine != null) tuteEngine.stop();
            // Ends the SoundThread loop and frees its pool; a fresh one is created on the next resume.
            if(soundThread != null) { soundThread.done = true; soundThread.release(); }
            // Dismissal may throw if the window is already gone; the field is cleared either way.
            if(alertDialog != null) {
                try{
                    alertDialog.dismiss();
                }catch(Exception e){}
                alertDialog=null;
            }
        }

        /**
         * Does the fragment's resume work; super.onResume is called here because onResume calls no
         * super itself and the framework requires it.
         */
        void secondaryOnResume() {
            super.onResume();
            dbAdapter = new CarromDbAdapter(getActivity());
            dbAdapter.open();
            // The config is loaded before the SoundThread is built because every play method reads
            // its muted flag.
            gameConfig = new GameConfig(dbAdapter);
            gameConfig.loadConfigs();
            ActivityManager activityManager = (ActivityManager)getActivity().getSystemService(Context.ACTIVITY_SERVICE);
            ConfigurationInfo configurationInfo = activityManager.getDeviceConfigurationInfo();
            final boolean supportsEs2 = configurationInfo.reqGlEsVersion >= 0x20000;
            if (!supportsEs2) {
                showGraphicsError();
                return;
            }
            // Must precede creating the engine so the GL surface is running when the engine
            // starts.
            mGLSurfaceView.onResume();
            showText = false;
            contentText.setVisibility(View.INVISIBLE);
            // A new SoundThread every resume, since onPause released the previous pool.
            soundThread = new SoundThread(getActivity(), gameConfig);
            getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN |
                    WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            cameraThread = null;
            // The engine takes this fragment and the sound thread; updateContent and updateButtons
            // below read its step, so they must follow.
            tuteEngine = new TuteEngine(this, soundThread);
            updateContent();
            updateButtons();
            DisplayMetrics metrics = new DisplayMetrics();
            getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
            int heightPixels = metrics.heightPixels;
            try{
                // Bottom margin of half the screen height, e.g. 960 px on a 1920 px display, keeps
                // the quick message in the upper half.
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)quickText.getLayoutParams();
                params.setMargins(0, 0, 0, heightPixels/2);
            }catch(Exception e) {}

            // Resets dialog state so a fresh finish alert can be shown after the resume.
            alertDialog=null;
            this.showAlert = true;
        }

        /**
         * Shown when the device lacks ES 2.0; the Close button only dismisses the dialog.
         */
        void showGraphicsError() {
            AlertDialog.Builder builder1 = new AlertDialog.Builder(getActivity());
            builder1.setMessage("Unable to load the graphics in the game. Please retry restartintg the app. We apologize for the inconvenience!");
            builder1.setPositiveButton(R.string.close,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                        }
                    });

            AlertDialog alert = builder1.create();
            alert.show();
            Button b = alert.getButton(DialogInterface.BUTTON_POSITIVE);
            if(b != null) b.setBackgroundResource(R.drawable.dialog_button);
        }


        /**
         * At the last step (2) it finishes the activity instead of advancing; otherwise it bumps
         * the step, updates the text, hides the quick message and reruns the engine with a
         * backward camera move.
         */
        public void onClickNext(View v) {
            try{
                if(tuteEngine.step == 2) {
                    showToast("There are no more tutorials. Continuing to the game");
                    getActivity().finish();
                    return;
                }
                tuteEngine.step++;

                // Waits for the previous sequence before starting a new one.
                if(cameraThread != null)
                    try {cameraThread.join();}
                    catch(InterruptedException ie){}

                updateContent();
                quickText.setVisibility(View.INVISIBLE);
                // Order matters: stop the running shot, move the camera, prepare the next step's
                // layout, reset the camera, then play; the quick message reappears only after play
                // returns.
                cameraThread = new Thread() {
                    public void run() {
                        try{
                            tuteEngine.stop();
                            tuteEngine.moveCameraBackward();
                            tuteEngine.prepare();
                            tuteEngine.resetCameraBackward();
                            tuteEngine.play();

                            tuteEngine.fragment.getActivity().runOnUiThread(new Runnable() {
                                public void run() {
                                    quickText.setVisibility(View.VISIBLE);
                                }
                            });
                        }catch(Exception e) {}
                    }
                };
                // run(), not start(), so the body executes on the calling UI thread before
                // onClickNext returns; the join above therefore returns at once.
                cameraThread.run();
            }catch(Exception e){}

        }

        /**
         * Mirror of onClickNext: refuses at step 0, otherwise decrements and uses the forward
         * camera move.
         */
        public void onClickPrev(View v) {
            try{
                if(tuteEngine.step == 0) {
                    showToast("There are no previous tutorial.");
                    return;
                }
                tuteEngine.step--;

                if(cameraThread != null)
                    try {cameraThread.join();}
                    catch(InterruptedException ie){}

                updateContent();
                quickText.setVisibility(View.INVISIBLE);
                cameraThread = new Thread() {
                    public void run(){
                        try{
                            tuteEngine.stop();
                            tuteEngine.moveCameraForward();
                            tuteEngine.prepare();
                            tuteEngine.resetCameraForward();
                            tuteEngine.play();

                            tuteEngine.fragment.getActivity().runOnUiThread(new Runnable() {
                                public void run() {
                                    quickText.setVisibility(View.VISIBLE);
                                }
                            });
                        }catch(Exception e) {}
                    }
                };
                cameraThread.run();

            }catch(Exception e){}
        }

        public void onClickSkip(View v) {
            try{
                getActivity().finish();
            }catch(Exception e){}
        }

        /**
         * Restarts the current step; showAlert is false only while stop and prepare run and true
         * again before play.
         */
        public void onClickReplay(View v) {
            try{
                this.showAlert = false;
                tuteEngine.stop();
                tuteEngine.prepare();
                this.showAlert = true;
                tuteEngine.play();
            }catch(Exception e){}
        }

        /**
         * Toggles between long and quick text.
         */
        public void onClickText(View v) {
            try{
                this.showText = !this.showText;
                updateButtons();
            }catch(Exception e) {}
        }

        /**
         * Swaps which text is visible, relabels the button, and moves it below the long text or
         * the title so it does not cover the visible text.
         */
        void updateButtons() {
            if(showText){
                contentText.setVisibility(View.VISIBLE);
                quickText.setVisibility(View.INVISIBLE);
                moreText.setText("Less Text");
                try{
                    RelativeLayout.LayoutParams params2 = (RelativeLayout.LayoutParams)moreText.getLayoutParams();
                    params2.addRule(RelativeLayout.BELOW, R.id.content_text);
                }catch(Exception e){}
            }else{
                contentText.setVisibility(View.INVISIBLE);
                quickText.setVisibility(View.VISIBLE);
                moreText.setText("More Text");
                try{
                    RelativeLayout.LayoutParams params2 = (RelativeLayout.LayoutParams)moreText.getLayoutParams();
                    params2.addRule(RelativeLayout.BELOW, R.id.title_text);
                }catch(Exception e){}
            }
        }

        /**
         * Posts to the UI thread, so the engine may call it from any thread; failures are ignored.
         */
        void setQuickMessage(final String message) {
            try {
                getActivity().runOnUiThread(new Runnable() {
                    public void run() {
                        try {
                            quickText.setText(message);
                        }catch(Exception e){}
                    }
                });
            }catch(Exception e){}
        }

        void showToast(String c) {
            Toast.makeText(getActivity(), c, Toast.LENGTH_SHORT).show();
        }


        /**
         * Steps 0 to 2 each set a title and tip string; any other step leaves the title unchanged
         * and clears the content.
         */
        void updateContent() {
            String content = "";
            if(this.tuteEngine.step == 0) {
                this.titleText.setText("Tip (1/3) - Preparation");
                content = getResources().getString(R.string.tip1);
            }else if(this.tuteEngine.step == 1) {
                this.titleText.setText("Tip (2/3) - Shooting");
                content = getResources().getString(R.string.tip2);
            }else if(this.tuteEngine.step == 2) {
                this.titleText.setText("Tip (3/3) - Change View");
                content = getResources().getString(R.string.tip3);
            }
            this.contentText.setText(content);
        }

        /**
         * Flag read around onClickReplay's stop and prepare calls and reset to true on every
         * resume.
         */
        boolean showAlert;
        /**
         * Builds the finish dialog on the UI thread; To Game finishes the activity and Replay
         * reruns the current step.
         */
        void showFinishAlert() {
            getActivity().runOnUiThread(new Runnable() {
                public void run() {
                    try{
                        AlertDialog.Builder builder1 = new AlertDialog.Builder(tuteEngine.fragment.getActivity());
                        builder1.setMessage("Great!. Now Take me to the Game...");
                        builder1.setPositiveButton(R.string.togame,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        try{
                                            getActivity().finish();
                                        }catch(Exception e) {}
                                    }
                                });
                        builder1.setNegativeButton(R.string.replay,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        // The view argument is unused by onClickReplay, so null is
                                        // passed.
                                        onClickReplay(null);
                                    }
                                });

                        // Stored in the field so onPause can dismiss it.
                        alertDialog = builder1.create();
                        alertDialog.show();
                        Button b = alertDialog.getButton(DialogInterface.BUTTON_POSITIVE);
                        if(b != null) b.setBackgroundResource(R.drawable.dialog_button);
                        b = alertDialog.getButton(DialogInterface.BUTTON_NEGATIVE);
                        if(b != null) b.setBackgroundResource(R.drawable.dialog_button);
                    }catch(Exception e) {}
                }
            });
        }

    }
}
