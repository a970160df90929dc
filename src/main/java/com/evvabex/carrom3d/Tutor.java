/*
 * Runs on its own thread, and run picks the routine for tuteEngine.step. Each routine chains
 * glide, press, tap and pause, which advance one frame per tuteEngine.sleepMe(1) and return false
 * once done is set, stopping the chain early. The finger's state is kept in tipX, tipY and height
 * and passed on through positionFinger; carried effects write straight into the renderer's and
 * engine's fields.
 */
package com.evvabex.carrom3d;

/**
 * Plays the tutorial's current tip on the running board with the tutorial's finger, the way a user
 * does it: step 0 places the striker, step 1 aims and shoots (GameController fires the shot), step
 * 2 turns, zooms and resets the view, and step 3, the quick tips, shows all of it briefly. It
 * writes what the finger does as the quick message and, once done, asks what to do next when the
 * fragment's showAlert is set.
 */
class Tutor extends Thread {
	/**
	 * What glide moves along with the finger: nothing, the striker on the baseline, the aim
	 * vector, the view's angles, or its zoom.
	 */
	final static int CARRY_NOTHING = 0, CARRY_DISK = 1, CARRY_AIM = 2, CARRY_VIEW = 3, CARRY_ZOOM = 4;

	TuteEngine tuteEngine;
	TuteRenderer renderer;
	GameEngine engine;
	TuteActivity.PlaceholderFragment fragment;
	volatile boolean done = false;
	/** Where the fingertip is on the board, and its height above the board. */
	float tipX, tipY, height;

	Tutor(TuteEngine tuteEngine) {
		this.tuteEngine = tuteEngine;
		this.renderer = tuteEngine.renderer;
		this.engine = tuteEngine.gameEngine;
		this.fragment = tuteEngine.fragment;
		// The tip is FINGER_TOUCH_DIST to the left of the renderer's finger position, and glide
		// adds that offset back when it positions the finger.
		tipX = renderer.fingerX - TuteEngine.FINGER_TOUCH_DIST;
		tipY = renderer.fingerY;
		height = renderer.fingerZ - GameRenderer.BOARD_TOP;
	}

	void done() {
		done = true;
	}

	@Override
	public void run() {
		boolean finished;
		if (tuteEngine.step == 0) finished = placing();
		else if (tuteEngine.step == 1) finished = shooting(true);
		else if (tuteEngine.step == 2) finished = changingView();
		else finished = quickTips();
		// A routine stopped by done returns false, and done is checked again here, so a stopped
		// tutor never shows the finish alert.
		if (finished && !done && fragment.showAlert) fragment.showFinishAlert();
	}

	boolean placing() {
		float diskX = renderer.xposPieces[0];
		float y = renderer.yposPieces[0];
		say("Touch the striker and drag it along your baseline.");
		// The first step that returns false short-circuits the line, and the routine returns false
		// at once.
		if (!glide(diskX, y, TuteEngine.FINGER_REST_HEIGHT, 30, CARRY_NOTHING) || !press(true)) return false;
		if (!glide(0.45f, y, height, 40, CARRY_DISK) || !glide(-0.3f, y, height, 60, CARRY_DISK)) return false;
		if (!glide(0.1f, y, height, 30, CARRY_DISK) || !press(false)) return false;
		say("Or tap a spot on your baseline to move it there.");
		if (!glide(-0.35f, y, TuteEngine.FINGER_REST_HEIGHT, 30, CARRY_NOTHING) || !tap() || !pause(5)) return false;
		// The drawn tap does not move the striker, so the striker's new position is written
		// directly.
		renderer.xposPieces[0] = -0.35f;
		if (!pause(25)) return false;
		say("Double tap the striker to start aiming.");
		if (!tap() || !tap()) return false;
		// The double tap is only drawn, so aiming mode is switched on directly.
		renderer.shootingMode = true;
		return pause(40);
	}

	/** Aims at the centre of the board and shoots; with waitForPieces, lets the shot finish. */
	boolean shooting(boolean waitForPieces) {
		float diskX = renderer.xposPieces[0], diskY = renderer.yposPieces[0];
		say("Double tap the striker to aim.");
		if (!glide(diskX, diskY, TuteEngine.FINGER_REST_HEIGHT, 30, CARRY_NOTHING) || !tap() || !tap()) return false;
		renderer.shootingMode = true;
		say("Touch the striker and pull back, away from where you want to shoot.");
		if (!press(true)) return false;
		// diskMoving stays true while the finger pulls back and is cleared just before release;
		// after the release, GameController fires the shot.
		engine.diskMoving = true;
		renderer.readyToShoot = true;
		float length = (float) Math.sqrt(diskX * diskX + diskY * diskY);
		// The pull goes 0.3 further out along the line from the board's centre through the
		// striker, so the shot aims at the centre. For example, a striker at (0, -0.6) has length
		// 0.6, and the tip moves to (0, -0.9).
		if (!glide(diskX + diskX / length * 0.3f, diskY + diskY / length * 0.3f, height, 50, CARRY_AIM)) return false;
		say("Release to shoot. The further you pull, the harder the shot.");
		if (!pause(20)) return false;
		engine.diskMoving = false;
		if (!press(false)) return false;
		if (!waitForPieces) return true;
		// Polls once per frame while the shot or the pieces are still moving, for at most 500
		// frames.
		for (int frame = 0; frame < 500 && (engine.shootingProgress || engine.piecesMoving || renderer.shootingMode); frame++) {
			if (!pause(1)) return false;
		}
		say("Pocket your own pieces to keep your turn.");
		return pause(60);
	}

	boolean changingView() {
		say("Drag on the board to turn the view.");
		if (!glide(0.5f, -0.3f, TuteEngine.FINGER_REST_HEIGHT, 30, CARRY_NOTHING) || !press(true)) return false;
		if (!glide(-0.2f, -0.3f, height, 60, CARRY_VIEW) || !press(false)) return false;
		say("Drag up or down to tilt it.");
		if (!press(true) || !glide(-0.2f, 0.2f, height, 50, CARRY_VIEW) || !press(false)) return false;
		say("Pinch with two fingers to zoom.");
		// finger2 makes the renderer draw the mirrored finger, so the pinch shows two fingers.
		renderer.finger2 = true;
		if (!glide(0.15f, 0.15f, TuteEngine.FINGER_REST_HEIGHT, 30, CARRY_NOTHING) || !press(true)) return false;
		if (!glide(0.35f, 0.35f, height, 40, CARRY_ZOOM) || !press(false)) return false;
		renderer.finger2 = false;
		say("Double tap the board to go back to the default view.");
		if (!glide(0.5f, 0.3f, TuteEngine.FINGER_REST_HEIGHT, 30, CARRY_NOTHING) || !tap() || !tap()) return false;
		engine.boardDoubleTapState = 3;
		return pause(40);
	}

	boolean quickTips() {
		float y = renderer.yposPieces[0];
		say("Drag the striker along your baseline to place it.");
		if (!glide(renderer.xposPieces[0], y, TuteEngine.FINGER_REST_HEIGHT, 30, CARRY_NOTHING) || !press(true)) return false;
		if (!glide(-0.15f, y, height, 40, CARRY_DISK) || !press(false) || !pause(10)) return false;
		// shooting(false) returns right after the release, so the quick tips continue without
		// waiting for the pieces to stop.
		if (!shooting(false)) return false;
		say("Drag on the board to turn the view.");
		if (!glide(0.5f, 0.3f, TuteEngine.FINGER_REST_HEIGHT, 30, CARRY_NOTHING) || !press(true)) return false;
		return glide(-0.1f, 0.3f, height, 50, CARRY_VIEW) && press(false) && pause(40);
	}

	void say(String message) {
		fragment.setQuickMessage(message);
	}

	/** Lowers the finger onto the board, or lifts it. */
	boolean press(boolean down) {
		return glide(tipX, tipY, down ? TuteEngine.FINGER_TOUCH_HEIGHT : TuteEngine.FINGER_REST_HEIGHT, 8, CARRY_NOTHING);
	}

	boolean tap() {
		return press(true) && press(false);
	}

	/**
	 * Returns whether the tutor is still running, so callers can chain it with the other steps.
	 */
	boolean pause(int frames) {
		for (int i = 0; i < frames && !done; i++) {
			tuteEngine.sleepMe(1);
		}
		return !done;
	}

	/**
	 * Moves the fingertip in a straight line over the given frames, carrying the striker along the
	 * baseline, the aim, or the view with it. Returns false when stopped.
	 */
	boolean glide(float x, float y, float h, int frames, int carry) {
		// Each frame moves an equal share of the distance. For example, going from x 0.45 to -0.3
		// over 60 frames moves the tip by -0.0125 per frame.
		float stepX = (x - tipX) / frames, stepY = (y - tipY) / frames, stepH = (h - height) / frames;
		for (int i = 0; i < frames; i++) {
			if (done) return false;
			tipX += stepX;
			tipY += stepY;
			height += stepH;
			tuteEngine.positionFinger(tipX + TuteEngine.FINGER_TOUCH_DIST, tipY, height);
			if (carry == CARRY_DISK) {
				// The striker follows the tip's x, clamped to plus or minus BASELINE_END; its y is
				// left unchanged.
				renderer.xposPieces[0] = Math.max(-GameController.BASELINE_END, Math.min(GameController.BASELINE_END, tipX));
			} else if (carry == CARRY_AIM) {
				renderer.shootingX = tipX - renderer.xposPieces[0];
				renderer.shootingY = tipY - renderer.yposPieces[0];
			} else if (carry == CARRY_VIEW) {
				// Vertical motion tilts the view and horizontal motion turns it, each at 60 per
				// board unit per frame; the tilt's sign is flipped while xangle is positive.
				float tilt = stepY * 60;
				renderer.updateEye(renderer.xangle > 0 ? -tilt : tilt, stepX * 60, 0, 0);
			} else if (carry == CARRY_ZOOM) {
				// Zoom changes by twice the sum of the x and y steps, so moving the tip up and to
				// the right zooms one way and moving it down and to the left zooms the other.
				renderer.updateEye(0, 0, (stepX + stepY) * 2, 0);
			}
			tuteEngine.sleepMe(1);
		}
		return true;
	}
}
