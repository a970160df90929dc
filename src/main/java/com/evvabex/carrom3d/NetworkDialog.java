/*
 * The constructor builds the lobby dialog and show() wires it up. show() also restarts the
 * fragment's MulticastServer, so discovery runs only while the dialog is open, and close() stops
 * it again. Answers reach addDevice through NetworkMgtListener on the UI thread. invite() records
 * the token and address in the shared GameConfig, sends the invitation one port above the starting
 * port, and hands over to the fragment's waiting dialog.
 */
package com.evvabex.carrom3d;

import android.app.AlertDialog;
import android.os.Build;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * The Wi-Fi lobby: lists the devices that answer this device's discovery (MulticastServer) and
 * invites the chosen one, as BTNetworkDialog does over Bluetooth.
 */
class NetworkDialog {
	List<BTNetworkEntry> networkLines = new ArrayList<BTNetworkEntry>();
	BTNetworkAdapter listAdapter;
	ListView networkList;
	TextView emptyList;
	/**
	 * Index of the last tapped row; it stays 0 until a row is tapped, so the first device is
	 * invited by default.
	 */
	int selectedId = 0;
	GameSelectorActivity.PlaceholderFragment fragment;
	GameConfig gameConfig;
	AlertDialog dialog;
	View customView;
	/**
	 * The turn value sent in the invitation; invite() takes this device's player name from the
	 * other index, turn == 0 ? 1 : 0.
	 */
	int turn;

	NetworkDialog(GameSelectorActivity.PlaceholderFragment fragment, GameConfig gameConfig, int turn) {
		this.fragment = fragment;
		this.gameConfig = gameConfig;
		this.turn = turn;
		AlertDialog.Builder builder = new AlertDialog.Builder(fragment.getActivity());
		customView = fragment.getActivity().getLayoutInflater().inflate(R.layout.dialog_bt_network, null);
		builder.setView(customView);
		dialog = builder.create();
	}

	void show() {
		dialog.show();
		// The views are looked up only after dialog.show(). Because updateList returns early while
		// networkList is null, devices added before show() appear when show() calls updateList
		// below.
		networkList = (ListView) customView.findViewById(R.id.filled_list);
		emptyList = (TextView) customView.findViewById(R.id.empty_list);
		listAdapter = new BTNetworkAdapter(fragment.getActivity(), R.layout.row_bt_network, networkLines);
		networkList.setAdapter(listAdapter);
		networkList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				selectedId = position;
			}
		});
		updateList();
		customView.findViewById(R.id.button_cancel).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				close();
				fragment.resetNetworkPlayers();
				fragment.loadSpinners();
			}
		});
		((Button) customView.findViewById(R.id.button_invite)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				invite();
			}
		});
		// Any earlier discovery thread is told to stop before a new one starts, so at most one
		// keeps sending once the old one wakes from its sleep.
		if (fragment.multicastServer != null) fragment.multicastServer.done = true;
		fragment.multicastServer = new MulticastServer(gameConfig);
		fragment.multicastServer.start();
	}

	void close() {
		if (fragment.multicastServer != null) fragment.multicastServer.done = true;
		try {
			dialog.dismiss();
		} catch (Exception e) {
		}
	}

	/** A device answered the discovery; each address is listed once. */
	void addDevice(String model, String ip) {
		for (BTNetworkEntry entry : networkLines) {
			// An address that is already listed is ignored, so repeated answers to the periodic
			// discovery do not add duplicate rows.
			if (entry.ip.equals(ip)) return;
		}
		BTNetworkEntry entry = new BTNetworkEntry();
		entry.device = model;
		entry.ip = ip;
		networkLines.add(entry);
		updateList();
	}

	void updateList() {
		if (listAdapter != null) listAdapter.notifyDataSetChanged();
		if (networkList == null) return;
		networkList.setVisibility(networkLines.isEmpty() ? View.INVISIBLE : View.VISIBLE);
		emptyList.setVisibility(networkLines.isEmpty() ? View.VISIBLE : View.INVISIBLE);
	}

	/** Sends "2,me,&lt;name&gt;,&lt;turn&gt;,&lt;model&gt;,&lt;token&gt;" and waits for the answer. */
	void invite() {
		if (networkLines.isEmpty()) {
			Toast.makeText(fragment.getActivity(), "No network players detected.", Toast.LENGTH_SHORT).show();
			return;
		}
		fragment.loadSpinners();
		// An index past the end of the list falls back to the first device.
		BTNetworkEntry entry = networkLines.get(selectedId < networkLines.size() ? selectedId : 0);
		String name = gameConfig.getPlayerName(turn == 0 ? 1 : 0);
		// The token is the version, a bar and a random int, for example "v1.15|12345". The
		// receiver checks the part before the bar, and an acceptance must echo the whole token,
		// which NetworkMgtListener compares with networkToken.
		String token = NetworkMgtListener.VERSION + "|" + new Random().nextInt();
		gameConfig.networkToken = token;
		gameConfig.remoteIp = entry.ip;
		// These two fields let NetworkMgtListener act on an acceptance or rejection only while
		// this invitation is pending.
		fragment.networkWaitingOppositionTurn = turn;
		fragment.networkWaitingState = true;
		new UnicastClient(entry.ip, gameConfig.startingPort + 1).sendMessage(
				"2,me," + name + "," + turn + "," + Build.MODEL.replaceAll(",", "-") + "," + token);
		close();
		fragment.showWaitingForDialog("network player", entry.ip, entry.device);
	}
}
