/*
 * Counts down a wait of up to 60 seconds for a remote player, refreshing a text view once a second
 * on the UI thread, then dismisses the dialog. Another thread can set done to end the wait early;
 * the field is volatile so the loop sees that write. The dialog field must be assigned before run
 * reaches its end. Only when the wait ends without done are the network players reset and the
 * spinners reloaded.
 */
package com.evvabex.carrom3d;

import android.app.Activity;
import android.app.AlertDialog;
import android.widget.TextView;

class WaitingThread extends Thread {
	GameSelectorActivity.PlaceholderFragment fragment;
	String name, remoteIp, model;
	AlertDialog dialog;
	TextView textView;
	volatile boolean done;
	
	WaitingThread(GameSelectorActivity.PlaceholderFragment fragment, TextView textView, String name, String remoteIp, String model) {
		this.fragment = fragment;
		this.textView = textView;
		this.name = name;
		this.remoteIp = remoteIp;
		this.model = model;
		done = false;
	}
	
	@Override
	public void run() {
		long dialogShowTime = System.currentTimeMillis();
		long waitForRemoteTime = dialogShowTime + 60000;
		
		long remainingMillis = waitForRemoteTime - dialogShowTime;
		// Integer division ends the loop once under a second remains. The first pass shows about
		// 59 seconds, since a few milliseconds have already passed.
		while (remainingMillis / 1000 > 0 && !done) {
			remainingMillis = waitForRemoteTime - System.currentTimeMillis();
			final long remainingSeconds = remainingMillis / 1000;

			Activity activity = fragment.getActivity();
			// The fragment has no activity once the user has left the screen, and the wait ends.
			if (activity == null) break;
			activity.runOnUiThread(new Runnable() {
				public void run() {
					String model = fragment.getRemoteLocationString(remoteIp, WaitingThread.this.model);
					textView.setText("Waiting " + remainingSeconds + " more seconds for " + name + model);
				}
			});
			
			try {
				sleep(1000);
			} catch (InterruptedException e) {
			}
		}
		// Cleared on every exit: timeout, done, or the fragment losing its activity.
		fragment.networkWaitingState = false;
		try {
			if (!done) {
				fragment.resetNetworkPlayers();
				fragment.loadSpinners();
			}
		} catch (Exception e) {
		}
		dialog.dismiss();
	}
}
