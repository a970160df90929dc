/*
 * One instance is reused: setText overwrites the shared text and run reads it when it executes, so
 * a later setText before run replaces the earlier message. Exceptions from showing the toast are
 * ignored.
 */
package com.evvabex.carrom3d;

import android.widget.Toast;

/**
 * Shows the last text given to setText as a toast; GameEngine.showToast posts it to the UI thread.
 */
class ToastDisplay implements Runnable {
	GameEngine engine;
	String text;

	ToastDisplay(GameEngine engine) {
		this.engine = engine;
	}

	void setText(String text) {
		this.text = text;
	}

	@Override
	public void run() {
		try {
			Toast.makeText(engine.gameFragment.getActivity(), text, Toast.LENGTH_SHORT).show();
		} catch (Exception ignore) {
		}
	}
}
