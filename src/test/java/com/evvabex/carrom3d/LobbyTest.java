package com.evvabex.carrom3d;

import static com.evvabex.carrom3d.Fixtures.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * The Wi-Fi lobby, with the test as the other device at 127.0.0.2 (its lobby port is this
 * device's, so while it listens this device's lobby server is stopped).
 */
@RunWith(RobolectricTestRunner.class)
public class LobbyTest {
    static final String PEER = "127.0.0.2";
    static final int LOBBY = 4447;
    ActivityController<GameSelectorActivity> screen;
    GameSelectorActivity menu;
    GameSelectorActivity.PlaceholderFragment fragment;

    /** Leaving the menu stops its lobby threads and frees their ports for the next test. */
    @After
    public void leaveTheMenu() throws Exception {
        // The 1200 ms sleep gives the stopped lobby threads time to close their sockets before the
        // next test binds the same ports.
        screen.pause();
        Thread.sleep(1200);
    }

    void openMenu(int player0, int player1) {
        // Ann is stored before players sets the slots, so index 0 names her.
        config(c -> c.addPlayer("Ann", 0));
        players(player0, player1);
        es2();
        screen = Robolectric.buildActivity(GameSelectorActivity.class).setup();
        menu = screen.get();
        idle();
        fragment = (GameSelectorActivity.PlaceholderFragment) menu.getSupportFragmentManager().findFragmentByTag("main");
    }

    /** The other device sends one lobby message to this one. */
    static void peerSends(String text) throws Exception {
        try (Socket socket = new Socket()) {
            socket.bind(new InetSocketAddress(PEER, 0));
            socket.connect(new InetSocketAddress("127.0.0.1", LOBBY));
            ObjectOutputStream out = new ObjectOutputStream(socket.getOutputStream());
            out.writeObject(text);
            out.flush();
        }
    }

    /** The other device listens while this one does the action, and gets the message it sends. */
    String peerReceives(Runnable action, boolean giveBack) throws Exception {
        UnicastServer lobby = fragment.unicastServer;
        // closeMe and join make sure the lobby thread has exited before the peer binds the port.
        lobby.closeMe();
        lobby.join();
        try (ServerSocket peer = new ServerSocket(LOBBY, 5, InetAddress.getByName(PEER))) {
            // The action runs only once the peer listens, so this device's message has somewhere
            // to go. accept waits up to 10 seconds, then throws and fails the test.
            peer.setSoTimeout(10000);
            action.run();
            try (Socket socket = peer.accept()) {
                return (String) new ObjectInputStream(socket.getInputStream()).readObject();
            }
        } finally {
            // A new UnicastServer with the old listener and config takes the port back, and the
            // 200 ms sleep lets it bind. Tests that need no more incoming messages pass false.
            if (giveBack) {
                fragment.unicastServer = new UnicastServer(LOBBY, lobby.listener, true, fragment.gameConfig);
                fragment.unicastServer.start();
                Thread.sleep(200);
            }
        }
    }

    /** Chooses Network for black, confirming when white is a machine. */
    void chooseNetworkForBlack() {
        ((Spinner) menu.findViewById(R.id.player2_spinner)).setSelection(5);
        idle();
    }

    String inviteThePeer(boolean giveBack) throws Exception {
        chooseNetworkForBlack();
        // Announcing the peer lists it in the network dialog. The invite button is then clicked
        // while the peer listens, and the invitation text is returned.
        peerSends("1,PeerPhone");
        waitFor("the peer listed", () -> fragment.networkDialog.networkLines.size() == 1);
        return peerReceives(() -> fragment.networkDialog.dialog.findViewById(R.id.button_invite).performClick(), giveBack);
    }

    @Test
    public void devicesAnsweringDiscoveryAreListedAndAnAcceptedInvitationStartsTheHost() throws Exception {
        // White is the expert machine, so choosing Network first asks for confirmation.
        openMenu(-4, 0);
        chooseNetworkForBlack();
        AlertDialog machine = dialog();
        assertEquals("Player playing in this device is an automatic machine. Do you want to continue?", message(machine));
        press(machine, DialogInterface.BUTTON_POSITIVE);
        AlertDialog lobby = fragment.networkDialog.dialog;
        assertEquals(View.VISIBLE, lobby.findViewById(R.id.empty_list).getVisibility());

        // Acting as a peer on port 4446 in the group, the test must receive this device's
        // discovery datagram within 10 seconds.
        try (MulticastSocket peer = new MulticastSocket(4446)) {
            peer.joinGroup(InetAddress.getByName(MulticastServer.GROUP));
            peer.setSoTimeout(10000);
            DatagramPacket discovery = new DatagramPacket(new byte[256], 256);
            peer.receive(discovery);
            assertEquals("carromthreed," + MulticastServer.ID, new String(discovery.getData(), 0, discovery.getLength(), "UTF-8"));
        }
        peerSends("1,PeerPhone");
        waitFor("the peer listed", () -> lobby.findViewById(R.id.filled_list).getVisibility() == View.VISIBLE);
        // After 1.5 seconds the peer is still listed once.
        Thread.sleep(1500);
        idle();
        assertEquals(1, fragment.networkDialog.networkLines.size());
        BTNetworkEntry peerEntry = fragment.networkDialog.networkLines.get(0);
        assertEquals("PeerPhone", peerEntry.device);
        assertEquals(PEER, peerEntry.ip);

        String invitation = peerReceives(() -> lobby.findViewById(R.id.button_invite).performClick(), true);
        String[] fields = invitation.split(",");
        // indexOf(",1,") + 2 ends just after that 1, so the prefix compared is exactly the first
        // four fields. Field 5 is the token, which equals the stored networkToken.
        assertEquals("2,me,Machine: Expert,1", invitation.substring(0, invitation.indexOf(",1,") + 2));
        assertEquals(fragment.gameConfig.networkToken, fields[5]);
        assertTrue(fields[5].startsWith("v1.15|"));
        // The waiting dialog counts down from 50-odd seconds and names the peer as @ip-device.
        waitFor("the countdown", () -> ((TextView) fragment.waitingDialog.findViewById(R.id.wating_message)).getText().toString()
                .matches("Waiting 5\\d more seconds for network player\\(@127.0.0.2-PeerPhone\\)"));

        // An accept with a different token starts nothing; the matching token starts GameActivity
        // as host, stores "0" for the pieces and closes the waiting dialog.
        peerSends("3,v1.15|0");
        Thread.sleep(300);
        idle();
        assertNull(shadowOf(menu).getNextStartedActivity());
        peerSends("3," + fields[5]);
        waitFor("the game as host", () -> shadowOf(menu).peekNextStartedActivity() != null);
        assertEquals(GameActivity.class.getName(), shadowOf(menu).getNextStartedActivity().getComponent().getClassName());
        assertTrue(fragment.gameConfig.isNetwokHost && fragment.gameConfig.isPlayingNetwok);
        assertEquals("0", fragment.dbAdapter.getValue("carromPieces"));
        assertFalse(fragment.waitingDialog.isShowing());
    }

    @Test
    public void aRejectedInvitationResetsThePlayers() throws Exception {
        openMenu(0, -1);
        inviteThePeer(true);
        // A rejection shows a toast, puts black back to Machine: Beginner and ends the waiting
        // state.
        peerSends("4");
        waitFor("the rejection", () -> "The network player rejected the invitation.".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("Machine: Beginner", ((Spinner) menu.findViewById(R.id.player2_spinner)).getSelectedItem());
        assertFalse(fragment.networkWaitingState);
    }

    @Test
    public void anUnansweredInvitationTimesOut() throws Exception {
        openMenu(0, -1);
        // No server is given back, since nothing more comes in. Black is type 4 while waiting.
        inviteThePeer(false);
        assertEquals(4, fragment.gameConfig.getPlayerType(1));
        // Polls for up to 65 seconds, longer than waitFor's 30-second limit, until black's type
        // changes; black is then set to -2.
        long end = System.currentTimeMillis() + 65000;
        while (fragment.gameConfig.getPlayerType(1) == 4 && System.currentTimeMillis() < end) {
            Thread.sleep(500);
            idle();
        }
        assertEquals(-2, fragment.gameConfig.player[1]);
        assertFalse(fragment.networkWaitingState);
    }

    @Test
    public void theInvitedDeviceAcceptsRejectsOrFindsAnotherVersion() throws Exception {
        openMenu(0, -1);
        // The fourth field 1 makes this device play black, and 0 (later) makes it play white.
        // Declining sends "4".
        peerSends("2,me,Bob,1,PeerPhone,v1.15|41");
        waitFor("the invitation", () -> dialog() != null && dialog().findViewById(R.id.text_message) != null);
        AlertDialog invitation = dialog();
        assertEquals("Bob(@127.0.0.2-PeerPhone) is inviting you to play Carrom 3D. You will be playing for black.",
                ((TextView) invitation.findViewById(R.id.text_message)).getText());
        assertEquals("4", peerReceives(() -> press(invitation, DialogInterface.BUTTON_NEGATIVE), true));

        // A token starting v1.14 brings up the incompatibility dialog instead of an invitation;
        // dialog() != invitation waits for a new dialog.
        peerSends("2,me,Bob,1,PeerPhone,v1.14|41");
        waitFor("the version answer", () -> dialog() != invitation && message(dialog()).startsWith("Carrom 3D apps running in the two devices are not compatible."));

        peerSends("2,me,Bob,0,PeerPhone,v1.15|42");
        waitFor("the second invitation", () -> dialog() != invitation && dialog().findViewById(R.id.text_message) != null);
        AlertDialog second = dialog();
        assertTrue(((TextView) second.findViewById(R.id.text_message)).getText().toString().endsWith("You will be playing for white."));
        // Accepting sends "3" with the invitation's token. It starts GameActivity as a guest with
        // the peer's ip and that token, the local player as type 0 on white and the remote one as
        // type 4.
        assertEquals("3,v1.15|42", peerReceives(() -> press(second, DialogInterface.BUTTON_POSITIVE), false));
        Intent game = shadowOf(menu).getNextStartedActivity();
        assertEquals(GameActivity.class.getName(), game.getComponent().getClassName());
        GameConfig config = fragment.gameConfig;
        assertTrue(config.isPlayingNetwok);
        assertFalse(config.isNetwokHost);
        assertEquals(PEER, config.remoteIp);
        assertEquals("v1.15|42", config.networkToken);
        assertEquals(0, config.getPlayerType(0));
        assertEquals(4, config.getPlayerType(1));
    }

    @Test
    public void theInvitationPreselectsTheStoredPlayerListedAfterANetworkPlayer() throws Exception {
        // Net is stored as type 4 and white is set to stored index 1; the invitation's player
        // spinner still preselects Ann.
        config(c -> c.addPlayer("Net", 4));
        openMenu(1, -1);
        peerSends("2,me,Bob,0,PeerPhone,v1.15|44");
        waitFor("the invitation", () -> dialog() != null && dialog().findViewById(R.id.text_message) != null);
        assertEquals("Ann", ((Spinner) dialog().findViewById(R.id.playerx_spinner)).getSelectedItem());
    }

    @Test
    public void aPlayerAddedOnTheFirstRunIsInvitedAgainstTheNetworkPlayer() throws Exception {
        // With no stored settings, the menu opens by asking for a name; Cy is entered and
        // confirmed before the invitation arrives.
        es2();
        screen = Robolectric.buildActivity(GameSelectorActivity.class).setup();
        menu = screen.get();
        fragment = (GameSelectorActivity.PlaceholderFragment) menu.getSupportFragmentManager().findFragmentByTag("main");
        AlertDialog ask = dialog();
        ((EditText) ask.findViewById(R.id.username)).setText("Cy");
        press(ask, DialogInterface.BUTTON_POSITIVE);
        peerSends("2,me,Bob,0,PeerPhone,v1.15|43");
        waitFor("the invitation", () -> dialog() != ask && dialog().findViewById(R.id.text_message) != null);
        AlertDialog invitation = dialog();
        // Accepting makes Cy player 0 and the network player black, type 4.
        assertEquals("3,v1.15|43", peerReceives(() -> press(invitation, DialogInterface.BUTTON_POSITIVE), false));
        assertEquals("Cy", fragment.gameConfig.getPlayerName(0));
        assertEquals(4, fragment.gameConfig.getPlayerType(1));
    }
}
