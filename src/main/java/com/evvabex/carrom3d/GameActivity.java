/*
 * Runs the game screen. The activity sets up ads and Firebase Remote Config, uses a remote
 * experiment value to decide whether an interstitial ad is shown, and confirms or forwards back
 * presses. The nested PlaceholderFragment inflates the OpenGL surface, scoreboard and menu buttons
 * and drives the engine. On each onResume it opens its database adapters, loads config, creates
 * the engine and sound thread and, for network games, starts a background socket thread; onPause
 * stops and closes these again. The link is TCP or Bluetooth RFCOMM carrying serialized Strings of
 * the form "counter|payload": the client sends a token, the host checks it and answers with a
 * state dump, and each later message must carry the next counter value.
 */
package com.evvabex.carrom3d;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ConfigurationInfo;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;

import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.io.ObjectOutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Random;
import java.util.Set;
import java.util.UUID;

/**
 * Game activity.
 *
 */
public class GameActivity extends FragmentActivity  {

	/**
	 * Firebase remote configs.
	 */
	private FirebaseRemoteConfig mFirebaseRemoteConfig;

	
	/**
	 * Interstitial advertisement.
	 */
	private InterstitialAd mInterstitialAd;
	
	/**
	 * A placeholder fragment containing a simple view.
	 */
	PlaceholderFragment childFragment = null;
	
	/**
	 * Set by showAd just before an interstitial is shown. The ad listener's onAdClosed reads it to
	 * choose between finishing the activity and preloading the next ad, and clears it so only that
	 * one close finishes.
	 */
	boolean finishAfterAddClosed = false;
	
	/**
	 * Enable firebase or not.
	 */
	boolean firebaseEnabled = true;
	
	
	/**
	 * Handle Purchase.
	 */
	boolean purchased = false;
	
	/**
	 * Oncreate call.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Any exception from the layout, ad or Remote Config setup is swallowed, so the activity
		// keeps running.
		try{
			setContentView(R.layout.activity_game);
			MobileAds.initialize(this,getString(R.string.firebase_id));
			if(firebaseEnabled){
				// Get Remote Config instance.
				mFirebaseRemoteConfig = FirebaseRemoteConfig.getInstance();
				// Default Remote Config settings.
	            FirebaseRemoteConfigSettings configSettings = new FirebaseRemoteConfigSettings.Builder()
                    .build();
	            mFirebaseRemoteConfig.setConfigSettings(configSettings);
	            // Until a fetch has been activated, getLong for the experiment key returns the
	            // value from this XML defaults resource.
	            mFirebaseRemoteConfig.setDefaults(R.xml.remote_config_defaults);
	            // The fetch is asynchronous; its values only affect ad decisions made after
	            // activateFetched has run in the completion listener.
	            fetchFirebaseConfigs();
			}
		}catch(Exception e){}
		
	}
	
	/**
	 * Load ads at start and after closing some ads.
	 */
	void loadAds(){
		// With purchased set no ad object is created here, and showAd checks purchased again
		// before showing anything.
		if(purchased) return;
		// A fresh InterstitialAd is built on each call, and the fragment calls loadAds on every
		// onResume, so any earlier ad object is replaced.
		mInterstitialAd = new InterstitialAd(this);
        // set the ad unit ID
		 mInterstitialAd.setAdUnitId(getString(R.string.admobadd_id));
        // Captured so the anonymous listener can finish the activity.
        Activity activity=this;
        // Load ads into Interstitial Ads
		mInterstitialAd.loadAd(buildAdRequest());
        // The listener only acts once a shown ad has been closed, so attaching it after the load
        // request is enough.
        mInterstitialAd.setAdListener(new AdListener() {
        	public void onAdClosed() {
        		// After an exit-time ad the flag is consumed and the activity closes; after an
        		// in-game ad a new request starts, so the next showAd call can find a loaded ad.
        		if(finishAfterAddClosed){
        			finishAfterAddClosed=false;
        			try{
    			    	activity.finish();
    			    	}catch(Exception e){}
        		}else{
        			// Load the next interstitial.
        			mInterstitialAd.loadAd(buildAdRequest());
        		}
        	}
        });
	}
	
	/**
	 * Build ad request for both first ads as well as consecutive ads.
	 */
	private static AdRequest buildAdRequest() {
        // Every request registers the same two test devices, which receive test ads instead of
        // live ones.
        return new AdRequest.Builder()
        		.addTestDevice("B3EEABB8EE11C2BE770B684D95219ECB")
        		.addTestDevice("46AA90FAA502BA8A6AA2724FB42AE409")
        		.build();
    }
	
	/**
	 * Fetch firebase configs.
	 */
    private void fetchFirebaseConfigs() {
        // cacheExpiration is set to 24 hours, unless developer mode is enabled.
        boolean isDeveloping = mFirebaseRemoteConfig.getInfo().getConfigSettings().isDeveloperModeEnabled();
        // In developer mode a zero expiration sends every fetch to the server; otherwise cached
        // values up to 86400 seconds (one day) old are reused.
        long cacheExpiration = isDeveloping ? 0 : 86400;
        // Stored so the listener has the activity as Toast context.
        GameActivity activity = this;
        mFirebaseRemoteConfig.fetch(cacheExpiration)
                .addOnCompleteListener(this, new OnCompleteListener<Void>() {
            @Override
            public void onComplete( Task<Void> task) {
                // Only a successful fetch is activated; after a failure the previously activated
                // or default values stay in effect.
                if (task.isSuccessful()) {
                    if (isDeveloping) {
                        Toast.makeText(activity, "Fetch Succeeded",
                                Toast.LENGTH_SHORT).show();
                    }

                        // Once the config is successfully fetched it must be activated before newly fetched
                    // values are returned.
                    mFirebaseRemoteConfig.activateFetched();
                } else {
                    if(isDeveloping){
                        Toast.makeText(activity, "Fetch Failed",
                                Toast.LENGTH_SHORT).show();
                    }
                }
                // In developer mode the current experiment value is toasted after every fetch
                // attempt, successful or not, to show which guard showAdGuard will pick.
                if(isDeveloping){
                    int ab_experiment= (int) mFirebaseRemoteConfig.getLong(
                            activity.getString(R.string.interstitial_experiment_key));
                    Toast.makeText(activity, "Parameter value: "+ab_experiment,
                            Toast.LENGTH_SHORT).show();
                }
            }
        });
    }
    
	/**
	 * Show an interstitial ad if available and allowed.
	 */
	void showAd(boolean finishAfterAddClosed,int currentScoreAndMore){
		// With no ad object or a purchase no ad is shown, but an exit request still finishes the
		// activity directly.
		if(mInterstitialAd == null|| purchased){
			if(finishAfterAddClosed) finish();
			return;
		}
        // Both a loaded ad and a passing experiment guard are required. The flag is stored only
        // when an ad is really shown, so onAdClosed acts on the request that showed it.
        if (mInterstitialAd.isLoaded() && showAdGuard(finishAfterAddClosed,currentScoreAndMore)) {
			this.finishAfterAddClosed = finishAfterAddClosed;
            mInterstitialAd.show();
        } else {
            // When no ad is shown, an exit request finishes now instead of waiting for onAdClosed.
            if(finishAfterAddClosed){
            	try{
			    	finish();
			    	}catch(Exception e){}
            }
        }
    }
	
	/**
	 * Switch for firebase AB experiment.
	 */
	boolean showAdGuard(boolean finishAfterAddClosed,int currentScoreAndMore){
		// The value 2 (always show) is used when firebaseEnabled is false; otherwise the Remote
		// Config long is cast to int. A remote value of 3 picks showAdGuard3, and any value
		// outside 0 to 4, such as 7, falls to showAdGuard0.
		int ab_experiment=2;
		if(firebaseEnabled) ab_experiment = (int) mFirebaseRemoteConfig.getLong(
                getString(R.string.interstitial_experiment_key));
		switch (ab_experiment){
            case 0:
                return showAdGuard0(finishAfterAddClosed,currentScoreAndMore);
            case 1:
                return showAdGuard1(finishAfterAddClosed,currentScoreAndMore);
            case 2:
                return showAdGuard2(finishAfterAddClosed,currentScoreAndMore);
            case 3:
                return showAdGuard3(finishAfterAddClosed,currentScoreAndMore);
            case 4:
                return showAdGuard4(finishAfterAddClosed,currentScoreAndMore);
            default:
                return showAdGuard0(finishAfterAddClosed,currentScoreAndMore);
        }
	}
	
	/**
	 * Default show every two games.
     * Show both if 0 experiment or default.
	 */
	boolean showAdGuard0(boolean finishAfterAddClosed,int currentScoreAndMore){
		// On exit an ad always passes. Otherwise currentScoreAndMore, which the fragment passes as
		// the sum of both scores, must be positive and even: 4 passes, while 3 and 0 do not.
		if(finishAfterAddClosed) return true;
		return (currentScoreAndMore>0 && currentScoreAndMore % 2 == 0);
	}
	
	/**
	 * No ad. 1 experiment.
	 */
	boolean showAdGuard1(boolean finishAfterAddClosed,int currentScoreAndMore){
		// Experiment 1 never passes, so exit requests go through the else branch of showAd and
		// finish at once.
		return false;
	}
	
	/**
	 * Always ad. 2 experiment.
	 */
	boolean showAdGuard2(boolean finishAfterAddClosed,int currentScoreAndMore){
		// Experiment 2 shows an ad whenever one is loaded, both on exit and between games.
		return true;
	}
	
	/**
	 * Less Ad. 3 experiments.
	 */
	boolean showAdGuard3(boolean finishAfterAddClosed,int currentScoreAndMore){
		// Same as showAdGuard0 but with multiples of 3: a sum of 6 passes, 4 does not, and exits
		// still always pass.
		if(finishAfterAddClosed) return true;
		return (currentScoreAndMore>0 && currentScoreAndMore % 3 == 0);
	}
	
	/**
	 * Every two games, never on finish. 4 experiments.
	 */
	boolean showAdGuard4(boolean finishAfterAddClosed,int currentScoreAndMore){
		// The exit flag is ignored here, so an exit passes only on a positive even sum: exiting at
		// a sum of 2 shows an ad and finishes after it closes, while at 1 it finishes directly.
		return (currentScoreAndMore>0 && currentScoreAndMore % 2 == 0);
	}

	/**
	 * Dialog to exit the match.
	 */
	boolean showExitDialog(PlaceholderFragment childFragment){
		// Returns false without a dialog when there is no fragment or config, or when no game is
		// running; a game counts as running if gameInProgress is set or gameId is not -1.
		// Returning false lets onBackPressed go on to the normal back handling.
		if(childFragment==null||childFragment.gameConfig==null|| !(childFragment.gameConfig.gameInProgress||childFragment.gameConfig.gameId!=-1)) return false;
		AlertDialog.Builder builder = new AlertDialog.Builder( this);
		builder.setMessage("Game is in progress. Are you sure you want to quit?");
		// Confirming marks the game ended, resets gameId to -1 and stores "0" under the engine's
		// pieces key, then tells a network peer and finishes.
		builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
	    	public void onClick(DialogInterface dialog, int which) {
	    		try{
    				childFragment.gameConfig.gameInProgress=false;
    				childFragment.gameConfig.gameId=-1;
    				childFragment.dbAdapter.addValue(GameEngine.DB_PIECES_KEY, "0");
    			}catch(Exception ee){}
	    		try{
    				// The quit message goes out on a new thread because Android does not allow
    				// socket writes on the main thread; if the send fails, the sockets are closed
    				// instead.
    				if(childFragment.engine.gameConfig.isPlayingNetwok){
    					Thread thread = new Thread(){
							public void run(){
    			    			try{
    			    				// A null stream means there is no open connection, so there is
    			    				// no peer to tell.
    			    				if (childFragment.outputStream == null) return;
    			    				try{
    			    					childFragment.engine.gameFragment.sendOutMessage("30#NULL");
    			    				}catch(Exception ee){
    			    					childFragment.engine.gameFragment.closeSockets();
    			    				}
    			    			}catch(Exception e){}
    			    		}
    					};thread.start();
    				}
    			}catch(Exception ee){}
	    		// Finishing runs the fragment's onPause, which saves config and closes the
	    		// database and sockets.
	    		finish();
	    	}
	    });
		builder.setNegativeButton(R.string.no,new DialogInterface.OnClickListener() {
	    	// Cancelling leaves the game untouched; the dialog just closes.
	    	public void onClick(DialogInterface dialog, int which) {	    		}
	    }); 
		
		AlertDialog dia = builder.create();
	    dia.show();
		// Theming comes after show(), because the dialog's buttons only exist once it has been
		// shown.
		GameSelectorActivity.PlaceholderFragment.applyDialogButtonTheme(dia);
		// true tells onBackPressed the back press is consumed by the dialog.
		return true;
	}
	
	@Override
	public void onBackPressed(){
		try{
			// The fragment gets the first chance to consume back (collapse the menu, leave aiming,
			// block while results show); after that a running game gets the confirmation dialog.
			if(childFragment!=null && childFragment.onBackPressed()) return;
			if(showExitDialog(childFragment)) return;
			try{
				// Reached only when no confirmation was needed, so any network peer is told the
				// board is closed before the default back handling.
				if(childFragment.engine.gameConfig.isPlayingNetwok){
					Thread thread = new Thread(){
						public void run(){
			    			try{
			    				if (childFragment.outputStream == null) return;
			    				try{
			    					childFragment.engine.gameFragment.sendOutMessage("30#NULL");
			    				}catch(Exception ee){
			    					childFragment.engine.gameFragment.closeSockets();
			    				}
			    			}catch(Exception e){}
			    		}
					};thread.start();
				}
			}catch(Exception e){}
			// The return skips the fallback below, which only runs if something in this block
			// threw.
			super.onBackPressed();
			return;
		}catch(Exception ee){}
		// Fallback after an exception above: a network peer is still notified where possible and
		// default back handling still runs.
		try{
			if(childFragment.engine.gameConfig.isPlayingNetwok){
				Thread thread = new Thread(){
					public void run(){
		    			try{
		    				if (childFragment.outputStream == null) return;
		    				try{
		    					childFragment.engine.gameFragment.sendOutMessage("30#NULL");
		    				}catch(Exception e){
		    					childFragment.engine.gameFragment.closeSockets();
		    				}
		    			}catch(Exception e){}
		    		}
				};thread.start();
			}
		}catch(Exception e){}
		super.onBackPressed();
	}

	/**
	 * A game scale guesture listener.
	 *
	 */
	static class GameScaleGuestureListener extends ScaleGestureDetector.SimpleOnScaleGestureListener{
		/**
		 * The fragment whose engine receives the callbacks. engine is read at each callback, and
		 * onResume builds a new listener for each new engine.
		 */
		PlaceholderFragment gameFragment;
		public GameScaleGuestureListener(PlaceholderFragment gameFragment){
			this.gameFragment = gameFragment;
		}
		/**
		 * Passes the ratio of the current to the previous finger span. Returning true marks the
		 * event as handled, so the next factor is measured from this event's span.
		 */
		public boolean onScale(ScaleGestureDetector detector) {
				gameFragment.engine.onScale(detector.getScaleFactor());
	            return true;
	        }
		
		/**
		 * Returning true lets the detector keep reporting this gesture; false would make it ignore
		 * the rest.
		 */
		public boolean onScaleBegin(ScaleGestureDetector detector){
			gameFragment.engine.startScale();
			 return true;
		}
		public void onScaleEnd (ScaleGestureDetector detector){
			gameFragment.engine.stopScale();
		}                                    
	}
	
	/**
	 * A game fragment.
	 *
	 */
	public static class PlaceholderFragment extends Fragment implements View.OnClickListener{

		/**
		 * GL surface drawn through gameRenderer; it is resumed and paused together with the
		 * fragment.
		 */
		private GameSurfaceView mGLSurfaceView;
		RelativeLayout buttonLayout;
		
		/**
		 * Restart/Replay board button.
		 */
		Button restartButton;
		
		/**
		 * Start a new game.
		 */
		Button newButton;
		
		/**
		 * Start quick tutorial.
		 */
		Button quickButton;
		
		/**
		 * Start complete tutorial.
		 */
		Button tuteButton;
		/**
		 * Sound settings (options) button.
		 */
		Button soundButton;
		
		/**
		 * View settings (options) button.
		 */
		Button viewButton;
		/**
		 * Hide/Show button button.
		 */
		Button hideShowButton;
		/**
		 * Full installation button.
		 */
		Button fullInstallButton;
		
////////////////////////////////////////////////	
		/**
		 * scoreboard.
		 */
		TextView whiteScoreView, blackScoreView;
		/**
		 * Scoreboard parts updated by updateScorePanel and initPlayerLabels: red-piece markers,
		 * whose-turn arrows, the two panels and the player names.
		 */
		ImageView redView1,redView2;
		RelativeLayout player1Score,player2Score;
		ImageView leftArrowView,rightArrowView;
		TextView player1Label ,player2Label;
////////////////////////////////////////////////	
		
		ScaleGestureDetector scaleGestureDetector;
		
		
		/**
		 * Engine for the current visit: created in onResume and set to null in onPause, so code
		 * that can run between visits has to allow for null.
		 */
		GameEngine engine;   
		GameRenderer gameRenderer;
		/**
		 * True only after onResume got past the OpenGL ES check and the first-run tutorial;
		 * onPause uses it to decide whether there is an engine, sound thread and GL view to shut
		 * down.
		 */
		boolean thingsLoaded;
		SoundThread soundThread;
		Random generator;
		/**
		 * Database adapters and config, opened in onResume; onPause closes both adapters and sets
		 * them to null.
		 */
		ScoreBoardDbAdapter scoreDbAdapter=null;
		CarromDbAdapter dbAdapter=null;
		GameConfig gameConfig=null;
		/**
		 * Waiting dialog shown while a network connection is set up; showProgressDialog replaces
		 * it and hideProgressDialog dismisses it.
		 */
		AlertDialog myProgressDialog;
		
		/**
		 * TCP sockets used when Bluetooth is off: the listening socket on the host and the
		 * connected peer socket on either side.
		 */
		ServerSocket serverSocket = null;
		Socket socket = null;
		
		/**
		 * RFCOMM counterparts, used when gameConfig.useBluetooth is set.
		 */
		BluetoothServerSocket btserverSocket = null;
		BluetoothSocket btsocket = null;
		
		/**
		 * Stop flag for the socket thread and its connect loops; onPause sets it, and onResume and
		 * startSockets clear it.
		 */
		boolean doneSockets=false;
		Thread socketThread=null;
		/**
		 * Object streams over the current socket that carry only Strings; null when there is no
		 * connection, which callers check before sending.
		 */
		ObjectInputStream inputStream=null;
		ObjectOutputStream outputStream=null;
		/**
		 * Cleared on the host while the state dump is being sent after a connection and set again
		 * afterwards; each resume resets it to true.
		 */
		boolean controllerReadyToGo=true;
		/**
		 * True while the menu buttons are shown; the back key then collapses the menu first.
		 */
		boolean hideShowStatus = false;
		/**
		 * One counter for both directions: sendOutMessage and recieveInMessage each increment it.
		 * After this side sends 2 messages and receives 1 it is 3, and the next incoming message
		 * must carry 4. It returns to 0 on each new connection.
		 */
		int msgCounter = 0;
		/**
		 * True while the results overlay is up; touches are then swallowed and back is consumed.
		 */
		boolean showResults = false;
		/**
		 * Added to gameConfig.startingPort to get the game's TCP port on both host and client; a
		 * starting port of 5000 gives 5002.
		 */
		static final int PORT_DIFF = 2;
		
		public PlaceholderFragment() {
		}
		
		/**
		 * Initialize views and other variables upon on creat of the activity.
		 */
		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container,
				Bundle savedInstanceState) {
			// Views are looked up once here, and the fragment keeps the references for the life of
			// this view.
			View rootView = inflater.inflate(R.layout.fragment_game,
					container, false);
			mGLSurfaceView = (GameSurfaceView)rootView.findViewById(R.id.gl_surface_view);
			
			////////////////////////////////////////////////
			whiteScoreView = (TextView)rootView.findViewById(R.id.player1Whites);
			blackScoreView = (TextView)rootView.findViewById(R.id.player2Blacks);
			redView1 = (ImageView)rootView.findViewById(R.id.image1Red);
			redView2 = (ImageView)rootView.findViewById(R.id.image2Red);
			leftArrowView = (ImageView)rootView.findViewById(R.id.imageLeftArrow);
			rightArrowView = (ImageView)rootView.findViewById(R.id.imageRightArrow);
			player1Label = (TextView)rootView.findViewById(R.id.player1Label);
			player2Label = (TextView)rootView.findViewById(R.id.player2Label);
			////////////////////////////////////////////////
			ActivityManager am = (ActivityManager)getActivity().getSystemService(Context.ACTIVITY_SERVICE);
			ConfigurationInfo info = am.getDeviceConfigurationInfo();
			// reqGlEsVersion holds the major version in its upper 16 bits, so 0x20000 is OpenGL ES
			// 2.0 and any higher version also passes.
			final boolean supportsEs2 = info.reqGlEsVersion >= 0x20000;
			// Without ES 2.0 nothing is wired: there is no renderer and there are no touch or
			// click listeners, and the activity's childFragment stays unset; onResume then shows
			// the graphics error instead.
			if(supportsEs2){
				// Tell the surface view we want to create an OpenGL ES 2.0-compatible
				// context, and set an OpenGL ES 2.0-compatible renderer.
				mGLSurfaceView.setEGLContextClientVersion(2);
				// Asks for 8 bits each of red, green, blue and alpha, a 16-bit depth buffer and no
				// stencil; with the translucent format the surface can blend with the views behind
				// it.
				mGLSurfaceView.setEGLConfigChooser(8, 8, 8, 8, 16, 0);
				mGLSurfaceView.getHolder().setFormat(PixelFormat.TRANSLUCENT);
				gameRenderer = new GameRenderer(getActivity());
				mGLSurfaceView.setRenderer(gameRenderer);
				FrameLayout frameLayout = (FrameLayout) rootView.findViewById(R.id.frameLayout);
				// All board touches go through the frame layout rather than the GL view and end up
				// in onFrameTouchEvent.
				frameLayout.setOnTouchListener(new View.OnTouchListener(){
					@Override
					public boolean onTouch(View view, MotionEvent event){
						return onFrameTouchEvent(event);
					}
				});
				// The fragment handles every button itself and dispatches by view id in onClick.
				rootView.findViewById(R.id.button_hide_show).setOnClickListener(this);
				rootView.findViewById(R.id.button_restart).setOnClickListener(this);	
				rootView.findViewById(R.id.button_new).setOnClickListener(this);
				rootView.findViewById(R.id.button_full_install).setOnClickListener(this);
				rootView.findViewById(R.id.button_view).setOnClickListener(this);
				rootView.findViewById(R.id.button_sound).setOnClickListener(this);
				rootView.findViewById(R.id.button_tutorial).setOnClickListener(this);
				rootView.findViewById(R.id.button_quick).setOnClickListener(this);
				rootView.findViewById(R.id.buttonNextGame).setOnClickListener(this);
				// After the buttons are wired, the fragment registers itself on the activity so
				// back presses can reach it.
				Button buttonNewBoard = (Button)rootView.findViewById(R.id.buttonNewBoard);
				buttonNewBoard.setOnClickListener(this);
				((GameActivity)getActivity()).childFragment = this;
			}
			return rootView;
		}
		
		/**
		 * Handles all the clicks.
		 */
		public void onClick(View v) {
			// Any exception from a handler is swallowed, so a failing button leaves the screen as
			// it was.
			try{
				if (v.getId() == R.id.button_hide_show){
					   onClickHideShow(v);
				}else if (v.getId() == R.id.button_full_install){
				   onClickFullInstall();
				}else if (v.getId() == R.id.button_restart){
					   onClickRestart(v);
				}else if (v.getId() == R.id.button_new){
					   onClickNew(v,false);
				}else if (v.getId() == R.id.button_view){
					   onClickView(v);
				}else if (v.getId() == R.id.button_sound){
					   onClickSound(v);
				}else if (v.getId() == R.id.button_tutorial){
					   onClickTutorial(v);
				}else if (v.getId() == R.id.button_quick){
					   onClickQuick(v);
				}else if (v.getId() == R.id.buttonNextGame){
					   onClickNextGame(v);
				}else if (v.getId() == R.id.buttonNewBoard){
					   onClickNewBoard(v);
				}
			}catch( Exception e){}
		}
		
		/**
		 * Call when app is resumed.
		 */
		@Override
		public void onResume() {
			// Order matters: the buttons and overlay are reset first, ads and purchase state
			// follow, and config is loaded before the OpenGL ES and first-run checks, either of
			// which may return early with thingsLoaded false.
			super.onResume();
			showResults=false;
			initPrimaryButtons();
			hideResultsBox();
			GameActivity home = ((GameActivity)getActivity());
			dbAdapter = new CarromDbAdapter(home);
			dbAdapter.open();
			// Purchase state is read again on every resume, so loadAds and later showAd calls use
			// the latest stored state.
			home.purchased = Billing.verifyPurchase(Billing.loadBuyState(home));
			home.loadAds();
			if(home.purchased){
				Billing.initVerifyPurchase(home, 2);
				}
			// gameConfig reads from and saves through this adapter; loadConfigs must run before
			// anything below reads it.
			gameConfig = new GameConfig(dbAdapter);
			gameConfig.loadConfigs();
			ActivityManager am = (ActivityManager)getActivity().getSystemService(Context.ACTIVITY_SERVICE);
			ConfigurationInfo info = am.getDeviceConfigurationInfo();
			
			final boolean supportsEs2 = info.reqGlEsVersion >= 0x20000;  
			// Returning here leaves engine, soundThread and scoreDbAdapter unset, and thingsLoaded
			// false tells onPause to close only the database.
			if(!supportsEs2){
				showGraphicsError();
				thingsLoaded=false;
				return;
			}
			// The first visit hands off to the quick tutorial without starting a game; the cleared
			// flag is in gameConfig when onPause calls saveConfigs.
			if(gameConfig.veryFirstTime){
				gameConfig.veryFirstTime=false;
				thingsLoaded = false;
				Intent intent = new Intent(getActivity(), QuickTuteActivity.class);
				startActivity(intent);
				return;
			}
			scoreDbAdapter = new ScoreBoardDbAdapter(getActivity());
			scoreDbAdapter.open();
			
			hideShowStatus=false;
			thingsLoaded = true;
			// The GL surface has to be resumed to go on rendering; onPause pauses it again.
			mGLSurfaceView.onResume();
			// Keeps the screen on and the window fullscreen while playing; onPause clears only the
			// keep-screen-on flag.
			getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON |
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);
			
			// A new detector for each resume, feeding pinch gestures to the engine through
			// GameScaleGuestureListener.
			scaleGestureDetector = new ScaleGestureDetector(getActivity(), new GameScaleGuestureListener(this));
			initPlayerLabels();
			initButtons();
			
			// Seeded with the current time; sleepRandomeTime draws its back-off from it.
			generator = new Random(System.currentTimeMillis());
			
			soundThread = new SoundThread(getActivity(), gameConfig);
			controllerReadyToGo=true;
			// The engine gets this fragment, the renderer, screen density, database, config and
			// sound thread. It has to exist before startSockets, which reads engine.networkPlayer.
			engine = new GameEngine(this, gameRenderer, getResources().getDisplayMetrics().density, dbAdapter,gameConfig,soundThread);
			engine.start();
			
			// Sockets start last, with a cleared stop flag and a fresh counter for this visit.
			doneSockets = false;
			msgCounter = 0;
			startSockets();
		}
		
		/**
		 * Called when app is paused.
		 */
		@Override
		public void onPause() {
			super.onPause();
			// Config is saved on every pause, including after an early return in onResume.
			gameConfig.saveConfigs();
			// Without a full resume there is no engine, sound thread or socket to stop, so only
			// the database is closed.
			if(!thingsLoaded){
				if(dbAdapter!=null) dbAdapter.close();
				dbAdapter=null;
				return;
			}
			mGLSurfaceView.onPause();
			
			// The stop flags are set before the sockets are closed, so when the socket thread's
			// blocking calls fail its loops exit instead of reconnecting.
			doneSockets = true;
			soundThread.done=true;
			
			getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			
			closeSockets();
			
			// The engine is stopped and dropped; the next resume builds a new one.
			engine.stop();
			engine=null;
			soundThread.release();
			if(dbAdapter!=null) dbAdapter.close();
			dbAdapter=null;
			if(scoreDbAdapter!=null)scoreDbAdapter.close();
			scoreDbAdapter=null;
		}
		
		
		/**
		 * Hides the results overlay and its scroll view and clears showResults, so board touches
		 * work again.
		 */
		void hideResultsBox(){
			showResults=false;
	    	RelativeLayout relLayout = (RelativeLayout)getView().findViewById(R.id.overlay_layout);
			relLayout.setVisibility(View.INVISIBLE);
			
			ScrollView scrLayout =(ScrollView)getView().findViewById(R.id.result_layout);
			scrLayout.setVisibility(View.INVISIBLE);
			
			try{
			relLayout.invalidate();
			scrLayout.invalidate();
			}catch(Exception e){}
	    }
	    
	    /**
	     * Shows the results overlay, blocks board touches and back through showResults, and
	     * collapses the menu.
	     */
	    void showResultsBox(){
	    	showResults=true;
	    	RelativeLayout relLayout = (RelativeLayout)getView().findViewById(R.id.overlay_layout);
			relLayout.setVisibility(View.VISIBLE);
			
			ScrollView scrLayout =(ScrollView)getView().findViewById(R.id.result_layout);
			scrLayout.setVisibility(View.VISIBLE);
			hideButtons();
			
			try{
			relLayout.invalidate();
			scrLayout.invalidate();
			}catch(Exception e){}
	    	
	    }
		/**
		 * Starts the next game on the same board: saved pieces are cleared, players swapped,
		 * labels refreshed and the engine started again.
		 */
		public void onClickNextGame(View v){
			try{
				engine.unsavePieces();
				engine.swapPlayers();
				// Seat index of the remote player after the swap: 0 if player 0 is of network
				// type, otherwise 1. The peer receives it as "20#<index>".
				int networkPlayer=1;
				if(engine.gameConfig.getPlayerType(0)==GameEngine.NETWORK_PLAYER_TYPE){
					networkPlayer=0;
				}
				engine.gameFragment.initPlayerLabels();
				engine.start();
				System.gc();
				// The peer is told only when a connection exists. A failed send closes the
				// sockets, so the socket thread's read fails and it connects again.
				if(engine.gameConfig.isPlayingNetwok && engine.gameFragment.outputStream!=null){
					final int finalNetworkPlayer = networkPlayer;
					Thread thread=new Thread(){public void run(){
		    				try{
		    					sendOutMessage("20#"+finalNetworkPlayer);
		    				}catch(Exception e){
		    					closeSockets();
		    				}
		    		}
					};thread.start();
				}
				hideResultsBox();
				// The sum of both scores feeds the ad guards: scores 1 and 3 give 4, which passes
				// showAdGuard0.
				int currentScoreAndMore = gameConfig.score1+gameConfig.score2; 
				((GameActivity)getActivity()).showAd(false,currentScoreAndMore);
			}catch(Exception e){}
		}
		
		/**
		 * Same as New Game, except that onClickNew asks for an exit ad before the activity
		 * finishes.
		 */
		public void onClickNewBoard(View v){
			try{
				engine.gameFragment.onClickNew(v,true);
			}catch(Exception e){}
		}
		
		/**
		 * Shown from onResume when OpenGL ES 2.0 is missing; the close button only dismisses the
		 * dialog.
		 */
		void showGraphicsError(){
			AlertDialog.Builder builder = new AlertDialog.Builder( getActivity());
			builder.setMessage("Unable to load the graphics in the game. Please retry restartintg the app. We apologize for the inconvenience!");
			builder.setPositiveButton(R.string.close, new DialogInterface.OnClickListener() {
		    	public void onClick(DialogInterface dialog, int which) {
		    	}
		    });
			AlertDialog dialog =  builder.create();
			dialog.show();
			// getButton is called after show(), when the button exists, and is still null-checked.
			Button b = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
			if(b!=null) b.setBackgroundResource(R.drawable.dialog_button);
		}
		
		/**
		 * Handle views touch.
		 */
		public boolean onFrameTouchEvent(MotionEvent event){
			// While results are shown every touch is swallowed. The method always returns true, so
			// the frame keeps getting the rest of each gesture.
			if(showResults) return true;
			try{
			//check if only one touch and its in touch mood
			if(event.getPointerCount() == 1 || gameRenderer.readyToShoot){
				if (event.getAction() == MotionEvent.ACTION_DOWN){
					engine.onDown(event.getX(), event.getY());
				}if (event.getAction() == MotionEvent.ACTION_UP){
					engine.onUp(event.getX(), event.getY(),0,true);
				}if(event.getPointerCount() <= 2){
				if (event.getAction() == MotionEvent.ACTION_MOVE){
					engine.onMove(event.getX(), event.getY(),0);
				}}
			}
			// With the orientation lock in config, the two-finger and pinch handling below is
			// skipped.
			boolean lockOrientation = (engine.gameConfig!=null && engine.gameConfig.lockOrientation);
			// Two fingers while ready to shoot and not in automatic play: the second pointer
			// (index 1) gets its own down, up and move calls tagged 1.
			if (gameRenderer.readyToShoot && event.getPointerCount() == 2 && !engine.automatic && !lockOrientation) {
				int action = event.getAction();
				int actionCode = action & MotionEvent.ACTION_MASK;
				// The down is handled only when the new pointer is at index 1, the second finger.
				if(actionCode == MotionEvent.ACTION_POINTER_DOWN && event.getActionIndex() == 1) {
					engine.onDown(event.getX(1), event.getY(1));
				}
				if(actionCode == MotionEvent.ACTION_POINTER_UP) {
					engine.onUp(event.getX(1), event.getY(1),1,true);
				}
					if (actionCode == MotionEvent.ACTION_MOVE){
						engine.onMove(event.getX(1), event.getY(1),1);
				}
			}else if ((gameRenderer.readyToShoot && !engine.automatic) || event.getPointerCount() <= 1){
				// Three or more fingers while ready to shoot: pointer 1's action is ended and the
				// event goes to the pinch detector.
				if(gameRenderer.readyToShoot && event.getPointerCount() > 2 && !lockOrientation){
					engine.onUp(event.getX(), event.getY(),1,false);
					scaleGestureDetector.onTouchEvent(event);
				}
			}else{
				// Remaining case of two or more fingers while not ready to shoot or during
				// automatic play: pointer 0's action is ended and the event goes to pinch zoom.
				engine.onUp(event.getX(), event.getY(),0,false);
				scaleGestureDetector.onTouchEvent(event);
			}
			}catch(Exception e){
				
			}
			return true;
		}
		
		/**
		 * Names longer than 7 characters are cut to 7, so "abcdefghij" shows as "abcdefg"; a null
		 * name shows as "Player1" or "Player2".
		 */
		void initPlayerLabels(){
			String text;
			text =  gameConfig.getPlayerName(0);
			if(text ==null) text = "Player1";
			else if(text.length() > 7) text = text.substring(0,7);
			player1Label.setText(text);
			
			text =  gameConfig.getPlayerName(1);
			if(text ==null) text = "Player2";
			else if(text.length() > 7) text = text.substring(0,7);
			player2Label.setText(text);
		}
		
		/**
		 * Buttons are looked up from the current view on each resume; the full-install button
		 * starts hidden and the menu starts collapsed.
		 */
		void initPrimaryButtons(){
			fullInstallButton = (Button)getView().findViewById(R.id.button_full_install); 
			hideShowButton = (Button)getView().findViewById(R.id.button_hide_show); 
			restartButton = (Button)getView().findViewById(R.id.button_restart); 
			newButton = (Button)getView().findViewById(R.id.button_new);
			quickButton = (Button)getView().findViewById(R.id.button_quick);
			tuteButton = (Button)getView().findViewById(R.id.button_tutorial);
			soundButton = (Button)getView().findViewById(R.id.button_sound);
			viewButton = (Button)getView().findViewById(R.id.button_view);
			buttonLayout = (RelativeLayout) getView().findViewById(R.id.button_layout);
			
			player1Score = (RelativeLayout)getView().findViewById(R.id.player1_score);
			player2Score = (RelativeLayout)getView().findViewById(R.id.player2_score);
			
			fullInstallButton.setVisibility(View.INVISIBLE); //full install button starts hidden
			hideButtons();
		}
		
		/**
		 * Applies the scoreboard and arrow visibility settings from gameConfig.
		 */
		void initButtons(){
			setScoreboardShowHide();
			setArrowShowHide();
		}
		
		/**
		 * Returns true when the fragment consumed back: first it collapses an open menu, then it
		 * leaves shooting mode when aiming by hand with no cancel pending and nothing moving, and
		 * finally it swallows back while results show.
		 */
		public boolean onBackPressed(){
			try{
				if(hideShowStatus){
					hideButtons();
					return true;
				}
				if (engine != null && engine.renderer!=null && engine.controller!=null && engine.renderer.shootingMode && !engine.automatic && !engine.renderer.aboutToCancel && !engine.piecesMoving){
					engine.renderer.shootingMode=false;
					return true;
				}
				if(showResults){
					return true;
				}
			}catch(Exception e){}
			return false;
		}
		
		/**
		 * Hides the six menu buttons but not the hide/show toggle or the full-install button, and
		 * sets the toggle label to the show text.
		 */
		void hideButtons(){
			restartButton.setVisibility(View.INVISIBLE);
			newButton.setVisibility(View.INVISIBLE);
			quickButton.setVisibility(View.INVISIBLE);
			tuteButton.setVisibility(View.INVISIBLE);
			soundButton.setVisibility(View.INVISIBLE);
			viewButton.setVisibility(View.INVISIBLE);
			try{
			hideShowButton.setText(getResources().getString(R.string.show_text));
			}catch(Exception e){}
			hideShowStatus=false;
		}
		
		/**
		 * Reverse of hideButtons: shows the six menu buttons and sets the toggle label to the hide
		 * text.
		 */
		void showButton(){
			restartButton.setVisibility(View.VISIBLE);
			newButton.setVisibility(View.VISIBLE);
			quickButton.setVisibility(View.VISIBLE);
			tuteButton.setVisibility(View.VISIBLE);
			soundButton.setVisibility(View.VISIBLE);
			viewButton.setVisibility(View.VISIBLE);
			try{
			hideShowButton.setText(getResources().getString(R.string.hide_text));
			}catch(Exception e){}
			hideShowStatus=true;	
		}
		public void onClickFullInstall(){
			try{
				MainActivity.fullInstallation(getActivity());
			}catch(Exception e){}
		}
		
		/**
		 * The menu cannot be opened while results cover the board.
		 */
		public void onClickHideShow(View v){
			try{
				if(showResults)return;
				if(hideShowStatus){
					hideButtons();
				}else{
					showButton();
				}
			}catch(Exception e){}
		}
		/**
		 * Network games cannot be restarted locally; otherwise the menu collapses and the engine
		 * gets unsaveStop followed by start.
		 */
		public void onClickRestart(View v){
			try{
				if(gameConfig.isPlayingNetwok){
					showToast("You can not restart a network game.");
					return;
				}
				hideButtons();
				
				engine.unsaveStop();
				engine.start();
				System.gc();
			}catch(Exception e){}
		}
		
		/**
		 * Clears saved pieces and gameId and sends "30#NULL" to a network peer; then it either
		 * asks for an exit ad (newBoard) or finishes at once.
		 */
		public void onClickNew(View v,boolean newBoard){
			try{
				engine.unsavePieces();
				
				gameConfig.gameId = -1;
				if(engine.gameConfig.isPlayingNetwok){
					Thread thread = new Thread(){
						public void run(){
			    			// This fragment's own members, since onPause may have dropped engine by now.
			    			if (outputStream == null) return;
			    				try{
			    					sendOutMessage("30#NULL");
			    				}catch(Exception e){
			    					closeSockets();
			    				}
			    		}
					};thread.start();
				}
				// Through showAd(true, ...), the activity finishes when the ad closes, or at once
				// if no ad is shown.
				if(newBoard){
					int currentScoreAndMore = gameConfig.score1+gameConfig.score2; 
					((GameActivity)getActivity()).showAd(true,currentScoreAndMore);
				}else{
					getActivity().finish();
				}
			}catch(Exception e){}
		}
		
		
		void setScoreboardShowHide(){
			//1 hide, 2 no labels, otherwise full
			try{
				if(gameConfig.hideScoreboard==1){
					player1Score.setVisibility(View.INVISIBLE);
					player2Score.setVisibility(View.INVISIBLE);
				}else if (gameConfig.hideScoreboard==2){
					// Compact mode, 38dp tall without name labels: a density of 2.0 gives 76
					// pixels.
					int scoreBoardHeight = (int)(getResources().getDisplayMetrics().density * 38.0F);
					player1Score.getLayoutParams().height = scoreBoardHeight;
					player2Score.getLayoutParams().height = scoreBoardHeight;
					
					player1Score.setVisibility(View.VISIBLE);
					player2Score.setVisibility(View.VISIBLE);
					
					TextView label1 = (TextView)getView().findViewById(R.id.player1Label);
					TextView label2 = (TextView)getView().findViewById(R.id.player2Label);
					
					label1.setVisibility(View.INVISIBLE);
					label2.setVisibility(View.INVISIBLE);
					
					// requestLayout is needed because editing the layout params alone does not
					// re-measure the panels.
					player1Score.requestLayout();
					player2Score.requestLayout();
					
					label1.invalidate();
					label2.invalidate();
				}
				else{
					// Full mode, 70dp tall with labels: 140 pixels at a density of 2.0.
					int scoreBoardHeight = (int)(getResources().getDisplayMetrics().density * 70.0F);
					player1Score.getLayoutParams().height = scoreBoardHeight;
					player2Score.getLayoutParams().height = scoreBoardHeight;
					
					player1Score.setVisibility(View.VISIBLE);
					player2Score.setVisibility(View.VISIBLE);
					
					TextView label1 = (TextView)getView().findViewById(R.id.player1Label);
					TextView label2 = (TextView)getView().findViewById(R.id.player2Label);
					
					label1.setVisibility(View.VISIBLE);
					label2.setVisibility(View.VISIBLE);
					
					player1Score.requestLayout();
					player2Score.requestLayout();
					label1.invalidate();
					label2.invalidate();
				}
			}catch(Exception e){}
		}
		
		/**
		 * Does nothing when there is no engine or renderer yet; otherwise arrows show unless
		 * hideArrow is set.
		 */
		void setArrowShowHide(){
			if(engine!=null && engine.renderer!=null){
				engine.renderer.showArrows = !gameConfig.hideArrow;
			}
		}
		
		/**
		 * Opens the sound options on the shared config and collapses the menu.
		 */
		public void onClickSound(View v){
			new SoundSettings(getActivity(),gameConfig).show();
			hideButtons();
		}
		
		/**
		 * View options get the engine and this fragment as well as the config; the menu then
		 * collapses.
		 */
		public void onClickView(View v){
			new ViewSettings(getActivity(),gameConfig,engine,this).show();
			hideButtons();
		}
		
		/**
		 * Tutorials run as separate activities, which pause this fragment and so stop the engine
		 * and sockets until it resumes.
		 */
		public void onClickTutorial(View v){
			Intent intent = new Intent(getActivity(), TuteActivity.class);
			startActivity(intent);
		}
		
		public void onClickQuick(View v){
			Intent intent = new Intent(getActivity(), QuickTuteActivity.class);
			startActivity(intent);
		}
		
		/**
		 * Posts updateScorePanel to the UI thread so it can be called from other threads; errors
		 * there are ignored.
		 */
		void updateScorePanelIndirect(){
			try{
				getActivity().runOnUiThread(new Runnable() {
		            public void run() {
		            	try{
		            		updateScorePanel();
		            	}catch(Exception e){
		            	}
		            }
				});
			}catch(Exception e){
			}
		}
		//call when status changes
		void updateScorePanel(){
			
			//check scores and red status
				if(engine.dueWhites>0){
					// A positive due count is shown struck through instead of the pocketed count,
					// so a dueWhites of 1 shows a crossed-out 1. The strike-through flag is
					// removed by ANDing with its complement.
					whiteScoreView.setText(""+engine.dueWhites);
					whiteScoreView.setPaintFlags(whiteScoreView.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
				}else{
					whiteScoreView.setText( ""+engine.pocketedWhites);
					whiteScoreView.setPaintFlags(whiteScoreView.getPaintFlags() & (~Paint.STRIKE_THRU_TEXT_FLAG));
				}
				if(engine.dueBlacks>0){
					blackScoreView.setText(""+engine.dueBlacks);
					blackScoreView.setPaintFlags(blackScoreView.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
				}else{
					blackScoreView.setText( ""+engine.pocketedBlacks);
					blackScoreView.setPaintFlags(blackScoreView.getPaintFlags() & (~Paint.STRIKE_THRU_TEXT_FLAG));
				}
				// A redPotState of 3 shows the first red marker, 13 shows the second, and any
				// other value hides both.
				if(engine.redPotState==3){
					redView1.setVisibility(View.VISIBLE);
					redView2.setVisibility(View.INVISIBLE);
				}else if(engine.redPotState==13){
					redView1.setVisibility(View.INVISIBLE);
					redView2.setVisibility(View.VISIBLE);
				}else{
					redView1.setVisibility(View.INVISIBLE);
					redView2.setVisibility(View.INVISIBLE);
				}
			//check arrow status
			if(engine.currentPlayer==1){
				// A currentPlayer of 1 shows the right arrow and puts the other pair of
				// backgrounds on the panels; any other value shows the left arrow.
				leftArrowView.setVisibility(View.INVISIBLE);
				rightArrowView.setVisibility(View.VISIBLE);
				player1Score.setBackgroundResource(R.drawable.white_scores);
				player2Score.setBackgroundResource(R.drawable.hblack_scores);
			}else{
				leftArrowView.setVisibility(View.VISIBLE);
				rightArrowView.setVisibility(View.INVISIBLE);
				player1Score.setBackgroundResource(R.drawable.hwhite_scores);
				player2Score.setBackgroundResource(R.drawable.black_scores);
			}
		}
		
		/**
		 * Only network games whose engine has a networkPlayer open a link; the host listens and
		 * the client connects, each on its own thread.
		 */
		void startSockets(){
			if(!gameConfig.isPlayingNetwok) return;
			if(engine.networkPlayer == null) return;
			// References from an earlier connection are cleared; closeSockets in onPause has
			// already closed them.
			serverSocket = null;
			socket = null;
			btserverSocket = null;
			btsocket = null;
			doneSockets=false;
			if(gameConfig.isNetwokHost){
				startServerLoop();
			}else{
				startClientLoop();
			}
		}
		
		/**
		 * Back-off between retries: 100 ms plus nextInt(1000), so between 100 and 1099 ms, which
		 * spreads out repeated attempts. An interrupt only ends the sleep early.
		 */
		void sleepRandomeTime(){
			long st=100;
			st = st + generator.nextInt(1000);
			try {
				Thread.sleep(st);
			} catch (InterruptedException e1) {
			}
		}
		
		/**
		 * Callable from socket threads, because the toast is posted to the UI thread;
		 * getActivity() must be non-null when this is called.
		 */
		void showToast(String str){
				final Activity activity = getActivity(); 
				getActivity().runOnUiThread(new Runnable() {
			            public void run() {
			            	try{
			            	Toast.makeText(activity, str, Toast.LENGTH_SHORT).show();
			            	}catch(Exception e){}
			}});
		}
		
		/**
		 * Built on the UI thread so socket code can call it. Its only button clears saved pieces
		 * and gameId and finishes the activity.
		 */
		void showNetworkClosedDialog(){
			final PlaceholderFragment gameFragment=this;
			getActivity().runOnUiThread(new Runnable() {
			            public void run() {
			            	try{
			            		AlertDialog.Builder builder = new AlertDialog.Builder( gameFragment.getActivity());
			    				builder.setMessage("The network player has left the board...");
			    				builder.setPositiveButton(R.string.new_board, new DialogInterface.OnClickListener() {
			    			    	public void onClick(DialogInterface dialog, int which) {
			    			    		try{
			    			    			gameFragment.engine.unsavePieces();
			    			    			gameConfig.gameId = -1;
			    			    		}catch(Exception e){}
			    			    		try{
			    			    			gameFragment.getActivity().finish();
			    			    		}catch(Exception e){}
			    				    }
			    				});
			    				AlertDialog dialog =  builder.create();
			    				dialog.show();
			    				Button b = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
			    				if(b!=null) b.setBackgroundResource(R.drawable.dialog_button);
			            	}catch(Exception e){}
			}});
		}
		
		/**
		 * Same as showToast but with the long duration.
		 */
		void showToastLong(String str){
				final Activity activity = getActivity(); 
				getActivity().runOnUiThread(new Runnable() {
			            public void run() {
			            	try{
			            		Toast.makeText(activity, str, Toast.LENGTH_LONG).show();
			            	}catch(Exception e){}
			}});
		}
		
		/**
		 * Blocks the socket thread until a peer connects or doneSockets is set. It binds a
		 * listener on startingPort+PORT_DIFF, accepts one connection and closes the listener so no
		 * further peer can join. On a bind or accept failure it closes everything and retries
		 * after a random pause.
		 */
		void getServerSocket(){
			serverSocket = null;
			socket = null;
			ServerSocket tempServerSocket;
			
			while(!doneSockets){
				try{
					// Each failed bind is reported by toast before the retry.
					tempServerSocket = new ServerSocket(gameConfig.startingPort+PORT_DIFF);
					serverSocket = tempServerSocket;
				}catch(Exception e){
					showToast("Failed in establishing the connection.");
					closeSockets();
					sleepRandomeTime();
					continue;
				}
				
				try{
					tempServerSocket = serverSocket;
					socket = tempServerSocket.accept();
					serverSocket.close(); // no more control sockets
					break;
				}catch(IOException ee){
					closeSockets();
					sleepRandomeTime();
					continue;
				}
			}
		}
		
		/**
		 * Bluetooth form of getServerSocket: listens under the same service UUID that
		 * getBTClientSocket connects to, accepts one peer and closes the listener. With no adapter
		 * or Bluetooth off it toasts and returns with btsocket null, which getStreamsFromSocket
		 * treats as a failure.
		 */
		void getBTServerSocket(){
			btserverSocket=null;
			btsocket=null;
			BluetoothAdapter bluetoothAdapter;
			BluetoothServerSocket tempBtServerSocket;
			while(!doneSockets){
				try{
					bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
					//first check if bluetooth is supported and enabled
					if(bluetoothAdapter==null || !bluetoothAdapter.isEnabled()){
						showToast("Make sure bluetooth is turned on while playing in bluetooth network.");
						return;
					}
					if(bluetoothAdapter!=null && bluetoothAdapter.isEnabled()){
						try {
							tempBtServerSocket = bluetoothAdapter.listenUsingRfcommWithServiceRecord("carromthreed", UUID.fromString("DBA92C97-4107-4344-90A2-054AE7FE950C"));
							btserverSocket = tempBtServerSocket;
						}catch (IOException e) {
							throw e; // shown and retried below
						}
					}
				}catch(Exception e){
					showToast("Failed in establishing the connection.");
					closeSockets();
					sleepRandomeTime();
					continue;
				}
				try{
					tempBtServerSocket = btserverSocket;
					btsocket = tempBtServerSocket.accept();
					btserverSocket.close(); // no more control sockets
					break;
				}catch(IOException ee){
					closeSockets();
					sleepRandomeTime();
					continue;
				}
			}
		}
		
		/**
		 * Retries the TCP connect to remoteIp on startingPort+PORT_DIFF, with random pauses, until
		 * it succeeds or doneSockets is set; the waiting dialog stays up during the attempts.
		 */
		void getClientSocket(){
			socket = null;
			showProgressDialog();
			while(!doneSockets){
				try{
					socket = new Socket(gameConfig.remoteIp,gameConfig.startingPort+PORT_DIFF);
					break;
				}catch (Exception e) {
					sleepRandomeTime();
					continue;
				}
			}
			hideProgressDialog();
		}
		
		/**
		 * Finds the bonded device whose address equals gameConfig.remoteIp and connects an RFCOMM
		 * socket to the shared service UUID, retrying after random pauses until connected or
		 * stopped.
		 */
		void getBTClientSocket(){
			btsocket = null;
			showProgressDialog();
			BluetoothAdapter bluetoothAdapter;
			BluetoothSocket tempBtSocket;
			BluetoothDevice bluetoothDevice;
			UUID serviceUUID = UUID.fromString("DBA92C97-4107-4344-90A2-054AE7FE950C");
			while(!doneSockets){
				try{
					bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
					//first check if bluetooth is supported
					if(bluetoothAdapter==null){
						// With no adapter the device has no Bluetooth, so the loop gives up at
						// once.
						return;
					}
					
					if(bluetoothAdapter!=null && !bluetoothAdapter.isEnabled()){
						showToast("Make sure bluetooth is turned on while playing in bluetooth network.");
						//user has to enable it
						return;
					}
					Set<BluetoothDevice> pairedDevices = bluetoothAdapter.getBondedDevices();
					bluetoothDevice=null;
					if (pairedDevices.size() > 0) {
						// Loop through paired devices
					    for (BluetoothDevice device : pairedDevices) {
					    	// In Bluetooth mode remoteIp holds the peer's device address and is
					    	// compared as an exact string.
					    	if(device.getAddress().equals(gameConfig.remoteIp)){
					    		bluetoothDevice = device;
					    		break;
					    		
					    	}
					    }
					}
					if (bluetoothDevice==null) {
						showToast("The remote bluetooth device is no longer paired to your device.");
						return;
					}
					
					try {
						tempBtSocket = bluetoothDevice.createRfcommSocketToServiceRecord(serviceUUID);
						btsocket=tempBtSocket;
					}catch(Exception se){
						try {
							// Fallback when the service-record socket cannot be created: the
							// non-public createRfcommSocket method is called by reflection on
							// channel 1.
							tempBtSocket = (BluetoothSocket)bluetoothDevice.getClass().getMethod("createRfcommSocket", new Class[]{int.class}).invoke(bluetoothDevice, 1);
							btsocket=tempBtSocket;
						}catch(Exception see){
							sleepRandomeTime();
							continue;
						}
					}
					// Discovery is cancelled before connecting because a running discovery slows
					// down Bluetooth connections.
					bluetoothAdapter.cancelDiscovery();
					try {
						btsocket.connect();
						break;
					} catch (IOException e) {
						try {
							btsocket.close();
						} catch (IOException e2) {
						}
						closeSockets();
						sleepRandomeTime();
						continue;
					}
					
				}catch(Exception e){
					sleepRandomeTime();
					continue;
				}
			}
			hideProgressDialog();
		}
		
		/**
		 * Deserialization here resolves only java.lang.String; any other class raises
		 * InvalidClassException, which the read loops handle like a broken connection.
		 */
		private static ObjectInputStream openMessageInputStream(InputStream in) throws IOException{
			return new ObjectInputStream(in){
				@Override
				protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException{
					if(!String.class.getName().equals(desc.getName())){
						throw new InvalidClassException(desc.getName(), "Unexpected class in message stream");
					}
					return super.resolveClass(desc);
				}
			};
		}
		
		/**
		 * Returns true on failure (no socket, or an I/O error) and false once both streams exist.
		 * The output side is created and flushed first because the ObjectInputStream constructor
		 * blocks until it reads the peer's stream header; if both sides built input first they
		 * would wait on each other.
		 */
		boolean getStreamsFromSocket(){
			
			if(gameConfig.useBluetooth){
				//bluetooth
				try{
					if (btsocket == null) return true;
					ObjectOutputStream tempOut = new ObjectOutputStream(btsocket.getOutputStream());
					outputStream = tempOut;
					// Flushing sends the stream header at once, so the peer's input stream
					// constructor can return.
					outputStream.flush();
					ObjectInputStream tempIn = openMessageInputStream(btsocket.getInputStream());
					inputStream = tempIn;
					return false;
				}catch(IOException e){
					return true;
				}
			}
			
			try{
				if (socket == null) return true;
				ObjectOutputStream tempOut = new ObjectOutputStream(socket.getOutputStream());
				outputStream = tempOut;
				outputStream.flush();
				ObjectInputStream tempIn = openMessageInputStream(socket.getInputStream());
				inputStream = tempIn;
				return false;
			}catch(IOException e){
				return true;
			}
		}
		
		/**
		 * Host thread. For each connection it waits for a peer, checks the first object is
		 * "token|<networkToken>", waits for the board to settle, sends the engine's state dump and
		 * then handles incoming commands until the link breaks, after which it accepts a new peer.
		 */
		void startServerLoop(){
			
			socketThread = new Thread(){
				public void run(){
					try{
						while(!doneSockets){
							// The waiting dialog goes up at the start of each attempt and is
							// hidden once the dump has been sent.
							showProgressDialog();
							if(gameConfig.useBluetooth){
								getBTServerSocket();
							}else{
								getServerSocket();
							}
							// A failed stream setup closes the sockets and starts over after a
							// random pause.
							if (getStreamsFromSocket()){
								closeSockets();
								sleepRandomeTime();
								continue;
							}
							try{
								// The token arrives without a counter prefix because the client
								// writes it directly. With networkToken "abc" only "token|abc"
								// passes; the split limit of 2 keeps any further '|' inside the
								// compared token.
								String token=(String)inputStream.readObject();
								String fields[] = token.split("\\|", 2);
								if(fields.length!=2 || !"token".equals(fields[0]) || !fields[1].equals(gameConfig.networkToken)){
									closeSockets();sleepRandomeTime();
									continue;//wrong connection
								}
							}catch(Exception e1){
								closeSockets();sleepRandomeTime();
								continue;
							}
							// The queue is reset both before and after the thread polls, with
							// random sleeps, for any shot in progress or moving pieces to finish,
							// so the dump is taken of a board at rest.
							engine.networkPlayer.resetQueue();
							while(engine.shootingProgress||(engine.controller!=null && engine.piecesMoving)){
								sleepRandomeTime();
							}
							// The counter restarts for this connection, so the dump goes out as
							// message 1, which is what the client's fresh counter of 0 expects.
							msgCounter = 0;
							engine.networkPlayer.resetQueue();
							controllerReadyToGo=false;
							String msg = engine.remoteDump();
							try{
								sendOutMessage(msg);
							}catch(Exception e1){
								closeSockets();sleepRandomeTime();
								continue;
							}
							controllerReadyToGo=true;
							hideProgressDialog();
							while(!doneSockets){
								try{
									String command = (String)inputStream.readObject();
									if("ignore".equals(command)) continue;
									// Any read or sequence error ends this connection: the sockets
									// are closed and the outer loop waits for a new peer.
									recieveInMessage(command);
								}catch(Exception e){
									closeSockets();sleepRandomeTime();
									break;
								}
							}
						}
					}catch(Exception e){}
				}
			};
			socketThread.start();
			
		}
		
		/**
		 * Prefixes the payload with the incremented counter: with the counter at 4, "20#1" is sent
		 * as "5|20#1". Being synchronized with recieveInMessage and closeSockets, it never runs at
		 * the same time as either on this fragment. A failed write goes to the caller, which
		 * closes the sockets.
		 */
		public synchronized void sendOutMessage(String str) throws Exception{
			try{
				msgCounter++;
				outputStream.writeObject(""+msgCounter+"|"+str);
				outputStream.flush(); return;
			}catch(Exception e){throw e;}
		}
		/**
		 * Accepts only the message numbered counter+1: with the counter at 3, "4|x" is passed on
		 * and the counter becomes 4, while "6|x" throws and ends the connection. Only the text
		 * between the first and second '|' reaches processInput.
		 */
		public synchronized void recieveInMessage(String str) throws Exception{
			try{
				String fields[] = str.split("\\|");
				int serialNumber=Integer.parseInt(fields[0]);
				if(serialNumber==0) engine.networkPlayer.resetQueue();
				if(serialNumber != msgCounter+1) throw new RuntimeException();
				engine.networkPlayer.processInput(fields[1]);
				msgCounter++; return;
			}catch(Exception e){throw e;}
		}
		
		/**
		 * Client thread: connects, writes "token|<networkToken>" directly without a counter,
		 * resets the counter and queue, then passes each incoming message to recieveInMessage.
		 * After any error it closes the sockets and connects again unless doneSockets is set.
		 */
		void startClientLoop(){
			socketThread = new Thread(){
				public void run(){
					try{
						while(!doneSockets){
							doneSockets=false;
							if(gameConfig.useBluetooth){
								getBTClientSocket();
							}else{
								getClientSocket();
							}
							if (getStreamsFromSocket()){
								closeSockets();
								sleepRandomeTime();
								continue;
							}
							// The token is the first object after the stream header; the host
							// drops the connection unless it equals its own networkToken.
							outputStream.writeObject("token|"+gameConfig.networkToken);
							msgCounter = 0;
							engine.networkPlayer.resetQueue();
							while(!doneSockets){
								try{
									String command = (String)inputStream.readObject();
									recieveInMessage(command);
								}catch(Exception e){
									closeSockets();sleepRandomeTime();
									break;
								}
							}
						}
					}catch(Exception e){}
				}
			};
			socketThread.start();
		}
		/**
		 * Clients only. Sends "ignore" through sendOutMessage, so it takes the next counter number
		 * like any other message; a missing stream or a failed send closes the sockets, which
		 * makes the client loop's blocking read fail and reconnect.
		 */
		public void pingServer(){
			if(!gameConfig.isPlayingNetwok || gameConfig.isNetwokHost) return;
			ObjectOutputStream gameOutputStream = engine.gameFragment.outputStream;
			if (gameOutputStream==null){
				engine.gameFragment.closeSockets(); //Network error
			}
			if(gameOutputStream==null) return;
			try{
				engine.gameFragment.sendOutMessage("ignore");
			}catch(Exception e1){
				engine.gameFragment.closeSockets();
			}
		}
		/**
		 * Closes streams first and then sockets, nulling each stream and peer socket it closes.
		 * Closing unblocks a thread waiting in accept, connect or readObject, which then gets an
		 * exception and retries or exits according to doneSockets.
		 */
		synchronized void closeSockets(){
			if(inputStream!=null){
				try {inputStream.close();inputStream=null;} catch (IOException e) {}
			}
			if(outputStream!=null){
				try {outputStream.close();outputStream=null;} catch (IOException e) {}
			}
			// In Bluetooth mode only the Bluetooth sockets are closed; the TCP fields are left as
			// they are.
			if(gameConfig.useBluetooth){
				// The listening socket is closed too, so a pending accept ends and frees the port.
				if(btserverSocket!=null){
					try{ btserverSocket.close(); }catch(IOException e){}
				}
				if(btsocket!=null){
					try{
						btsocket.close();
						btsocket=null;
						}catch(IOException e){}
				}
				
				return;
			}
			// serverSocket is closed but keeps its reference, so a later call closes it again.
			if(serverSocket!=null){
				try { serverSocket.close(); } catch (IOException e) {}
			}
			if(socket!=null){
				try {
					socket.close();
					socket=null;
				} catch (IOException e) {
				}
			}
			return;
		}
		/**
		 * Replaces any open waiting dialog with a new one whose text depends on the host or client
		 * role. Cancel clears saved pieces and finishes the activity, and through onPause that
		 * stops the connection loops.
		 */
		public void showProgressDialog(){
			final Activity activity = getActivity();
			getActivity().runOnUiThread(new Runnable() {
	            public void run() {
	            	try{
	            		if(myProgressDialog!=null){
	            			try{
	            				myProgressDialog.dismiss();
	            			}catch(Exception e){}
	            		}
	            		String text = "Connecting to the network game host...";
		        		if(gameConfig.isNetwokHost){
		        			text = "Waiting for network player to connect...";
		        		}
		        		AlertDialog.Builder builder = new AlertDialog.Builder( engine.gameFragment.getActivity());
		        		LayoutInflater inflater = activity.getLayoutInflater();
		        		View view = inflater.inflate(R.layout.dialog_waiting, null);
		        		builder.setView(view);
		        		TextView textWaiting = (TextView)view.findViewById(R.id.wating_message);
		        		textWaiting.setText(text);
		        		builder.setNegativeButton(R.string.cancel,new DialogInterface.OnClickListener() {
		        	    	public void onClick(DialogInterface dialog, int which) {
		        	    		engine.unsavePieces();
		        	    		engine.gameFragment.getActivity().finish();
		        	    	}
		        	    }); 
		        		myProgressDialog = builder.create();
		        		myProgressDialog.show();
		        		Button b = myProgressDialog.getButton(DialogInterface.BUTTON_POSITIVE);
		        		if(b!=null) b.setBackgroundResource(R.drawable.dialog_button);
		        		Button c = myProgressDialog.getButton(DialogInterface.BUTTON_NEGATIVE);
		        		if(c!=null) c.setBackgroundResource(R.drawable.dialog_button);
	            	}catch(Exception e){}
	        	}
			});
		}
		/**
		 * Dismisses and forgets the waiting dialog on the UI thread; it does nothing when no
		 * dialog is shown.
		 */
		public void hideProgressDialog(){
				getActivity().runOnUiThread(new Runnable() {
		            public void run() {
		            	try{
		            	if(myProgressDialog != null){
		            		myProgressDialog.dismiss();
		            		myProgressDialog = null;
		            	}
		            	}catch(Exception e){}
		        	}
				});
		}
	}	
}
