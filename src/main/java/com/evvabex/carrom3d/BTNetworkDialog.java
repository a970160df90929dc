/*
 * Shows a dialog listing the Bluetooth devices already paired with the phone and sends a game
 * invitation to the one the user picks. show fills networkLines from the adapter's bonded devices,
 * binds them to the list through BTNetworkAdapter and wires up the buttons. A row click only
 * records selectedId, which the invite button reads later. Inviting sets the fragment's waiting
 * state, stores a fresh token and the peer address in the shared GameConfig, sends one text
 * message through BTUnicastClient and hands over to the fragment's waiting dialog. The constructor
 * only builds the dialog, so the view fields stay null until show runs.
 */
package com.evvabex.carrom3d;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.os.Build;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Random;
import java.util.Set;

public class BTNetworkDialog {
    /**
     * Holds one entry per bonded device and is rebuilt on each show; it backs the list adapter, so
     * its positions match the list rows and selectedId.
     */
    List<BTNetworkEntry>    networkLines    = new ArrayList<BTNetworkEntry>();
    ListView                networkList;
    BTNetworkAdapter        listAdapter;
    TextView                emptyList;
    Button                  inviteButton;
    /**
     * Index into networkLines of the row last clicked; it stays 0 when no row is clicked, so the
     * first paired device is invited by default.
     */
    int                     selectedId      = 0;
    GameSelectorActivity.PlaceholderFragment    activity;
    AlertDialog             dialog;
    View                    customView;
    /**
     * The local player's seat: 0 or 1 picks which configured name is sent as the other player's
     * name, and any other value sends the default name.
     */
    int                     turn;
    GameConfig              gameConfig;

    public BTNetworkDialog(GameSelectorActivity.PlaceholderFragment activity, GameConfig gc, int turn) {
        this.activity = activity;
        this.turn = turn;
        gameConfig = gc;
        AlertDialog.Builder builder = new AlertDialog.Builder(this.activity.getActivity());
        // The inflated view is kept so that show can look up its child views once the dialog is
        // displayed.
        customView = activity.getActivity().getLayoutInflater().inflate(R.layout.dialog_bt_network, null);
        builder.setView(customView);
        dialog = builder.create();
        selectedId = 0;
    }
    /**
     * Any exception from dismiss is swallowed, so callers need not check the dialog's state first.
     */
    public void close() {
        try {
            dialog.dismiss();
        } catch (Exception e) {
        }
    }
    public void show() {
        dialog.show();
        GameSelectorActivity.PlaceholderFragment.applyDialogButtonTheme(dialog);
        networkList =(ListView) customView.findViewById(R.id.filled_list);
        emptyList =(TextView) customView.findViewById(R.id.empty_list);
        inviteButton =(Button) customView.findViewById(R.id.button_invite);
        Button cancelButton = (Button) customView.findViewById(R.id.button_cancel);

        // Cancel clears any network players set on the fragment and reloads its spinners before
        // anything Bluetooth-related is checked.
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                activity.resetNetworkPlayers();
                activity.loadSpinners();
            }
        });
        // Without a Bluetooth adapter the method stops here: cancel still works, but the list
        // stays unfilled and the invite button gets no listener.
        BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (mBluetoothAdapter == null) {
            return;
        }
        Set<BluetoothDevice> pairedDevices = mBluetoothAdapter.getBondedDevices();
        // Cleared first so that calling show again does not list devices twice.
        networkLines.clear();
        if (pairedDevices.size() > 0) {
            Iterator<BluetoothDevice>   iterator = pairedDevices.iterator();
            while (iterator.hasNext()) {
                BluetoothDevice device = iterator.next();
                BTNetworkEntry btne = new BTNetworkEntry();
                btne.device = device.getName();
                btne.ip = device.getAddress();
                btne.btDevice = device;
                networkLines.add(btne);
            }
        }
        // Exactly one of the list and the empty-list message is visible.
        if (networkLines.size() == 0) {
            networkList.setVisibility(View.INVISIBLE);
            emptyList.setVisibility(View.VISIBLE);
        } else {
            networkList.setVisibility(View.VISIBLE);
            emptyList.setVisibility(View.INVISIBLE);
        }
        inviteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (networkLines.size() == 0) {
                   Toast.makeText(activity.getActivity(), "No bluetooth devices detected.", Toast.LENGTH_SHORT).show();
                } else {
                    activity.loadSpinners();
                    if (selectedId < 0 && selectedId >= networkLines.size()) {
                        selectedId = 0;
                    }
                    // The list is non-empty in this branch, so the default index 0 is always valid
                    // here.
                    BTNetworkEntry entry = networkLines.get(selectedId);
                    String otherPlayerName = "Network Player";
                    // For example, turn 0 sends player 1's name, turn 1 sends player 0's name, and
                    // any other turn leaves "Network Player".
                    if (turn == 0) {
                        otherPlayerName = gameConfig.getPlayerName(1);
                    } else if (turn == 1) {
                        otherPlayerName = gameConfig.getPlayerName(0);
                    }
                    // The waiting flags are set before the send; the send itself runs on a
                    // background thread, so the dialog is dismissed without waiting for delivery.
                    activity.networkWaitingOppositionTurn = turn;
                    activity.networkWaitingState = true;
                    BTUnicastClient uc = new BTUnicastClient(entry.btDevice.getAddress(), activity.getActivity());
                    // Fields are separated by commas, so commas in the device model become
                    // hyphens; a model "A,B" is sent as "A-B" and the message keeps six fields.
                    String model = Build.MODEL.replaceAll(",", "-");
                    Random rnd = new Random();
                    String token = "v1.15|" + rnd.nextInt();
                    // The same token is both kept in gameConfig and sent in the message.
                    gameConfig.networkToken = token;
                    uc.sendMessage("2,me," + otherPlayerName + "," + turn + "," + model + "," + token);
                    dialog.dismiss();
                    // The device name is shown in the waiting dialog, while its address is saved
                    // as remoteIp.
                    String bdr = entry.device;
                    gameConfig.remoteIp = entry.ip;
                    activity.showWaitingForDialog("network player", null, bdr);
                }
            }
        });
        // The adapter is backed by networkLines itself, so the list rows follow the entries built
        // above.
        listAdapter = new BTNetworkAdapter(activity.getActivity(), R.layout.row_bt_network, networkLines);
        networkList.setAdapter(listAdapter);
        networkList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                selectedId = position;
            }
        });
    }
}
