/*
 * Every test starts from the same setup: an enabled adapter, a named peer device, and a GameConfig
 * with player Ann, Bluetooth mode and a fixed token. The tests act on the menu and game screens
 * through their views. They play the peer by feeding serialized strings into the shadow sockets'
 * input streams and by reading what the app wrote from their output sinks. Polling helpers such as
 * waitFor cover work the app does on its own threads.
 */
package com.evvabex.carrom3d;

import static com.evvabex.carrom3d.Fixtures.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Collections;
import java.util.UUID;

/** Network games over Bluetooth, with Robolectric's Bluetooth shadows as the other device. */
@RunWith(RobolectricTestRunner.class)
public class BluetoothTest {
    /**
     * The tests look up the app's RFCOMM socket to the peer by this UUID, so it has to match the
     * one the app uses.
     */
    static final UUID SERVICE = UUID.fromString("DBA92C97-4107-4344-90A2-054AE7FE950C");
    BluetoothAdapter adapter;
    BluetoothDevice peer;

    @Before
    public void bluetoothOn() {
        adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        peer = adapter.getRemoteDevice("00:11:22:33:44:55");
        shadowOf(peer).setName("PeerPhone");
        config(c -> {
            c.addPlayer("Ann", 0);
            c.useBluetooth = true;
            c.networkToken = "v1.15|42";
        });
    }

    @Test
    public void theLobbyListsPairedDevicesAndInvitesAndIsInvitedOverRfcomm() throws Exception {
        players(0, -1);
        GameSelectorActivity menu = start(GameSelectorActivity.class);
        GameSelectorActivity.PlaceholderFragment fragment = (GameSelectorActivity.PlaceholderFragment) menu.getSupportFragmentManager().findFragmentByTag("main");
        Spinner black = menu.findViewById(R.id.player2_spinner);
        // With useBluetooth set, item 5 of the second player's spinner opens the Bluetooth lobby,
        // which the fragment keeps in btnetworkDialog.
        black.setSelection(5);
        idle();
        AlertDialog lobby = fragment.btnetworkDialog.dialog;
        // No devices are bonded yet, so the lobby shows its empty-list text.
        assertEquals(View.VISIBLE, lobby.findViewById(R.id.empty_list).getVisibility());
        lobby.findViewById(R.id.button_cancel).performClick();
        // Cancel resets the network player and reloads the spinners, so the machine entry is
        // selected again.
        assertEquals("Machine: Beginner", black.getSelectedItem());

        // Bonding the peer makes the next lobby list it by its shadow name.
        shadowOf(adapter).setBondedDevices(Collections.singleton(peer));
        black.setSelection(5);
        idle();
        lobby = fragment.btnetworkDialog.dialog;
        assertEquals(View.VISIBLE, lobby.findViewById(R.id.filled_list).getVisibility());
        assertEquals("PeerPhone", fragment.btnetworkDialog.networkLines.get(0).device);
        lobby.findViewById(R.id.button_invite).performClick();
        BluetoothSocket outgoing = peer.createRfcommSocketToServiceRecord(SERVICE);
        // The invitation is read from the output sink of the peer's RFCOMM socket, where the app
        // wrote it.
        String invitation = (String) new ObjectInputStream(shadowOf(outgoing).getOutputStreamSink()).readObject();
        // The invitation carries Ann's name and turn 1 and ends with whatever token the app just
        // stored, so the random part does not matter.
        assertTrue(invitation.startsWith("2,me,Ann,1,"));
        assertTrue(invitation.endsWith("," + fragment.gameConfig.networkToken));
        // The remote address recorded for the game is the peer's Bluetooth address.
        assertEquals("00:11:22:33:44:55", fragment.gameConfig.remoteIp);

        // The peer connects to the app's lobby server socket and sends Bob's invitation with turn
        // 0 and a token of the app's version, so the invitation dialog appears rather than the
        // version dialog.
        BluetoothSocket incoming = shadowOf(fragment.btunicastServer.mmServerSocket).deviceConnected(peer);
        ObjectOutputStream out = new ObjectOutputStream(shadowOf(incoming).getInputStreamFeeder());
        out.writeObject("2,me,Bob,0,PeerPhone,v1.15|7");
        out.flush();
        waitFor("the invitation", () -> dialog() != null && dialog().findViewById(R.id.text_message) != null);
        // Turn 0 in Bob's invitation means this device plays white.
        assertEquals("Bob(@00:11:22:33:44:55-PeerPhone) is inviting you to play Carrom 3D. You will be playing for white.",
                ((TextView) dialog().findViewById(R.id.text_message)).getText());
    }

    @Test
    public void anInvitationThatCannotReachThePeerSaysSo() throws Exception {
        players(0, -1);
        shadowOf(adapter).setBondedDevices(Collections.singleton(peer));
        BluetoothSocket outOfRange = peer.createRfcommSocketToServiceRecord(SERVICE);
        // The peer's socket is made to fail on connect, so inviting must end in the failure toast.
        shadowOf(outOfRange).setConnectException(new IOException("out of range"));
        outOfRange.close();
        GameSelectorActivity menu = start(GameSelectorActivity.class);
        GameSelectorActivity.PlaceholderFragment fragment = (GameSelectorActivity.PlaceholderFragment) menu.getSupportFragmentManager().findFragmentByTag("main");
        ((Spinner) menu.findViewById(R.id.player2_spinner)).setSelection(5);
        idle();
        fragment.btnetworkDialog.dialog.findViewById(R.id.button_invite).performClick();
        waitFor("the failure shown", () -> "The message could not be sent to the remote bluetooth device.".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void theGameRunsOverRfcommAndAsksForBluetoothWhenItIsOff() throws Exception {
        config(c -> {
            c.isPlayingNetwok = true;
            c.isNetwokHost = true;
        });
        // As Bluetooth host, the game screen opens an RFCOMM server socket, and the test connects
        // to it as the peer.
        players(-5, 0);
        es2();
        ActivityController<GameActivity> screen = Robolectric.buildActivity(GameActivity.class).setup();
        GameActivity.PlaceholderFragment fragment = screen.get().childFragment;
        waitFor("the RFCOMM server", () -> fragment.btserverSocket != null);
        BluetoothSocket socket = shadowOf(fragment.btserverSocket).deviceConnected(peer);
        ObjectOutputStream out = new ObjectOutputStream(shadowOf(socket).getInputStreamFeeder());
        // Flushing sends the stream header at once, which the app's reader needs before it can
        // read; the test's ObjectInputStream likewise waits for the header the app writes.
        out.flush();
        ObjectInputStream in = new ObjectInputStream(shadowOf(socket).getOutputStreamSink());
        out.writeObject("token|v1.15|42");
        out.flush();
        // After the peer sends a token message carrying the configured token, the host answers
        // with "1|" and its board dump.
        assertEquals("1|" + fragment.engine.remoteDump(), in.readObject());
        screen.pause();

        // With Bluetooth turned off, a freshly started game screen shows the toast asking to turn
        // it on.
        shadowOf(adapter).setEnabled(false);
        start(GameActivity.class);
        waitFor("the Bluetooth toast", () -> "Make sure bluetooth is turned on while playing in bluetooth network.".equals(ShadowToast.getTextOfLatestToast()));
    }
}
