/*
 * Runs the tutorial on the fragment's renderer with its own GameEngine. start() initialises that
 * engine, resets the eye, then calls prepare() and play() for the current step. prepare() lays out
 * a fresh board and the finger for the step. play() clears the renderer's shooting flags and
 * starts a Tutor thread, plus a GameController thread from the second step on. stop() tells both
 * threads to finish and joins them. The camera methods animate renderer.eyedisp frame by frame.
 */
package com.evvabex.carrom3d;

public class TuteEngine {
	TuteRenderer renderer;
	GameEngine gameEngine;
	GameController controller;
	TuteActivity.PlaceholderFragment fragment;
	Tutor tutor;
	/**
	 * Zero-based tip index: 0, 1 and 2 pick the first three setups, and any other value falls
	 * through to the fourth.
	 */
	int step=0;
	/**
	 * Total eyedisp swing of each camera animation; each of its 15 frames moves by CAMERA_DIST/15,
	 * about 0.133.
	 */
	float CAMERA_DIST=2.0f;
	
	final static float FINGER_REST_HEIGHT=0.2f;
	/**
	 * Added to a piece's x in resetFinger, so the finger starts 0.3 below that x.
	 */
	final static float FINGER_REST_DIST=-0.3f;
	final static float FINGER_TOUCH_DIST=-0.14f;
	final static float FINGER_TOUCH_HEIGHT=0.05f;

	
	TuteEngine(TuteActivity.PlaceholderFragment f, SoundThread st) {
		fragment=f;
		renderer=f.renderer;
		gameEngine=new GameEngine(null, renderer, 0, null, null, st);
		step=0; 
	}
	
	void start() {
		gameEngine.initBeforeLoad(true); // Initializing
		gameEngine.automatic=true;
		renderer.updateEye(0f, 0f, 0f, 0f);
		gameEngine.notPlayed=false;
		prepare();
		play();
	}
	
	void prepare() {
		gameEngine.initBeforeLoad(false); gameEngine.automatic=true; gameEngine.notPlayed=false; // a clean board for each tip
		// Step 0 maps to prepareStep1, so any step of 3 or more, or below 0, gets the fourth
		// layout.
		if (step==0) prepareStep1(); else 
			if (step==1) prepareStep2(); else
				if (step==2) prepareStep3(); else
					prepareStep4();
	}
	
	void play() {
		renderer.shootingMode=false;
		renderer.readyToShoot=false;
		gameEngine.diskMoving=true;
		renderer.aboutToCancel=false;
		renderer.arrowReady=false;
		renderer.finger2=false;		
		if (step==0) playStep1(); else 
		if (step==1) playStep2(); else
		if (step==2) playStep3(); else
			playStep4();
	}
	
	void prepareStep1() {
		gameEngine.resetPieces();
		renderer.xposPieces[0]=0.2715f;
		resetFinger(renderer.xposPieces[0]);
	}
	
	void playStep1() {
		// The first tip runs the Tutor alone, without a GameController.
		controller=null;
		tutor=new Tutor(this);
		tutor.start();
	}
	
	void prepareStep2() {
		gameEngine.resetPieces();
		renderer.xposPieces[0]=0.362f;
		resetFinger(renderer.xposPieces[0]);
	}
	
	void playStep2() {
		controller=new GameController(gameEngine);
		// The engine keeps its own reference, which stop() reads back to end this thread.
		gameEngine.controller=controller;
		controller.start();
		tutor=new Tutor(this);
		tutor.start();
	}

	void prepareStep3() {
		gameEngine.resetPieces();
		renderer.xposPieces[0]=0.362f;
		resetFinger(renderer.xposPieces[0]);
	}
	
	void playStep3() {
		controller=new GameController(gameEngine);
		gameEngine.controller=controller;
		controller.start();
		tutor=new Tutor(this);
		tutor.start();
	}

	void prepareStep4() {
		gameEngine.resetPieces();
		renderer.xposPieces[0]=-0.362f;
		resetFinger(renderer.xposPieces[0]);
	}
	
	void playStep4() {
		controller=new GameController(gameEngine);
		gameEngine.controller=controller;
		controller.start();
		tutor=new Tutor(this);
		tutor.start();
	}
	
	void stop() {
		if (tutor!=null) {
			if (tutor != null) {
				// The Tutor is finished and joined before the controller is touched; exceptions
				// from join are ignored.
				tutor.done();
				try { tutor.join(); } catch (Exception ex) {}
			}
			tutor=null;
		}
		// Read from the engine rather than the field, so any controller a play step attached is
		// the one ended.
		controller=gameEngine.controller;
		if (controller!=null) {
			controller.done();
			try { controller.join(); } catch (Exception ex) {}
			controller=null;
		}
		gameEngine.controller=null;
	}
	
	void resetFinger(float x) {
		// Example: in step 1 the piece x is 0.2715, so the finger lands at x -0.0285, y -0.919,
		// height 0.05+0.11 = 0.16.
		positionFinger(x+FINGER_REST_DIST, -0.919f, FINGER_TOUCH_HEIGHT);
	}
	
	void positionFinger(float x, float y, float h) {
		renderer.fingerX=x;
		renderer.fingerY=y;
		// 0.11 is added to every requested height before it reaches the renderer.
		renderer.fingerZ=h+0.11f;
	}

	/**
	 * eyedisp climbs from 0 to CAMERA_DIST over 15 frames of 20 ms. It then jumps to
	 * -CAMERA_DIST+diff, about -1.867, which is where resetCameraForward begins.
	 */
	public void moveCameraForward() {
		float diff=CAMERA_DIST/15;
		renderer.eyedisp=0;
		for (int i=0; i<15; i++) {
    		renderer.eyedisp+=diff;
    		
    		renderer.updateEye(0f, 0f, 0f, 0f);
    		sleepMe(1);
    	}
    	renderer.eyedisp=-CAMERA_DIST+diff;
    	renderer.updateEye(0f, 0f, 0f, 0f);
	}

	/**
	 * Fourteen steps of diff take eyedisp from about -1.867 back to 0. The last assignment sets
	 * exactly 0 so float drift does not remain.
	 */
	public void resetCameraForward() {
		float diff=CAMERA_DIST/15;
		renderer.eyedisp=-CAMERA_DIST+diff;
		for (int i=0; i<14;i++) {
    		renderer.eyedisp+=diff;
    		
    		renderer.updateEye(0f, 0f, 0f, 0f);
    		sleepMe(1);
    	}
    	renderer.eyedisp=0;
    	renderer.updateEye(0f, 0f, 0f, 0f);
	}

	/**
	 * Mirror of moveCameraForward: eyedisp falls to -CAMERA_DIST, then wraps to about +1.867, the
	 * start value of resetCameraBackward.
	 */
	public void moveCameraBackward() {
		float diff=CAMERA_DIST/15;
		renderer.eyedisp=0;
		for (int i=0; i<15; i++) {
			renderer.eyedisp-=diff;
    		
    		renderer.updateEye(0f, 0f, 0f, 0f);
    		sleepMe(1);
    	}
    	renderer.eyedisp=CAMERA_DIST-diff;
    	renderer.updateEye(0f, 0f, 0f, 0f);
	}

	public void resetCameraBackward() {
		float diff=CAMERA_DIST/15;
		renderer.eyedisp=CAMERA_DIST-diff;
		for (int i=0; i<14;i++) {
    		renderer.eyedisp-=diff;
    		
    		renderer.updateEye(0f, 0f, 0f, 0f);
    		sleepMe(1);
    	}
    	renderer.eyedisp=0;
    	renderer.updateEye(0f, 0f, 0f, 0f);
	}
	
	/**
	 * Sleeps 20 ms per unit of t, so one camera frame lasts 20 ms; an interruption is swallowed
	 * and the animation carries on.
	 */
	void sleepMe(int t) { try { Thread.sleep(20*t); } catch (Exception ex) {}}
}
