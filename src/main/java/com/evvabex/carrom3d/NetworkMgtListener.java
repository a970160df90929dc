/*
 * Both listen overloads funnel into handle, which posts the message to the UI thread of the
 * fragment's activity; a message that arrives while the fragment has no activity is dropped.
 * handleOnUiThread splits the text on commas and branches on the first field. It uses the
 * fragment's lobby dialog, its waiting state and the token that NetworkDialog.invite stored in
 * GameConfig.
 */
package com.evvabex.carrom3d;

import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.widget.Toast;

/**
 * Handles the lobby's messages on the menu's UI thread:
 * "1,&lt;model&gt;" a device answered discovery, "2,me,&lt;name&gt;,&lt;turn&gt;,&lt;model&gt;,&lt;token&gt;" an
 * invitation, "3,&lt;token&gt;" the invitation was accepted, "4" it was rejected.
 */
class NetworkMgtListener implements UnicastListener {
	final static String VERSION = "v1.15";
	GameSelectorActivity.PlaceholderFragment fragment;
	GameConfig gameConfig;

	NetworkMgtListener(GameSelectorActivity.PlaceholderFragment fragment, GameConfig gameConfig) {
		this.fragment = fragment;
		this.gameConfig = gameConfig;
	}

	@Override
	public void listen(String text, String ip) {
		handle(text, ip, null);
	}

	@Override
	public void listen(String text, BluetoothDevice device) {
		// For Bluetooth, the device's address takes the place of the IP address, so the handlers
		// get an address string either way.
		handle(text, device.getAddress(), device);
	}

	void handle(final String text, final String ip, final BluetoothDevice device) {
		Activity activity = fragment.getActivity();
		if (activity == null) return;
		activity.runOnUiThread(new Runnable() {
			public void run() {
				// Any exception, such as a message with too few fields, is swallowed here, so a
				// bad message never escapes the UI-thread runnable.
				try {
					handleOnUiThread(text.split(","), ip, device);
				} catch (Exception e) {
				}
			}
		});
	}

	void handleOnUiThread(String[] fields, String ip, BluetoothDevice device) {
		if ("1".equals(fields[0])) {
			if (fragment.networkDialog != null) fragment.networkDialog.addDevice(fields[1], ip);
		} else if ("2".equals(fields[0])) {
			String token = fields[5];
			// The part of the token before the bar must equal VERSION. For example, "v1.15|7"
			// passes, while any other prefix shows the incompatibility dialog instead of the
			// invitation.
			if (!VERSION.equals(token.split("\\|")[0])) {
				fragment.showVersionNotCompatibleDialog();
				return;
			}
			fragment.showInivitationDialog(fields[2], ip, Integer.parseInt(fields[3]), fields[4], device, token);
		} else if ("3".equals(fields[0])) {
			// An acceptance counts only while this device is waiting and only when it echoes the
			// exact token sent, so any other acceptance is ignored.
			if (!fragment.networkWaitingState || !fields[1].equals(gameConfig.networkToken)) return;
			// stopWaiting clears the waiting flag first, so a second acceptance or rejection
			// arriving later is ignored.
			stopWaiting();
			gameConfig.isNetwokHost = true;
			gameConfig.isPlayingNetwok = true;
			fragment.dbAdapter.addValue(GameEngine.DB_PIECES_KEY, "0");
			fragment.initFreshBoard();
			fragment.startActivity(new Intent(fragment.getActivity(), GameActivity.class));
		} else if ("4".equals(fields[0])) {
			if (!fragment.networkWaitingState) return;
			stopWaiting();
			Toast.makeText(fragment.getActivity(), "The network player rejected the invitation.", Toast.LENGTH_SHORT).show();
			fragment.resetNetworkPlayers();
			fragment.loadSpinners();
		}
	}

	void stopWaiting() {
		fragment.networkWaitingState = false;
		if (fragment.waitingThread != null) fragment.waitingThread.done = true;
		if (fragment.waitingDialog != null) fragment.waitingDialog.dismiss();
	}
}
