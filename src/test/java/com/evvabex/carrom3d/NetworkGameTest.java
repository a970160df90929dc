/*
 * A Wi-Fi game runs on the loopback address, with the test acting as the other device over real
 * sockets that exchange Java-serialized strings of the form "sequence|payload". openGame saves a
 * network configuration and builds GameActivity. otherDevice builds a screenless GameEngine from a
 * board dump so the test can play the same shot locally and compare boards. In the first test the
 * app hosts and the test connects as client; in the second the app is the client and the test
 * accepts it. Pausing the screen stops its socket thread, and the @After method relies on this to
 * free the port for the next test.
 */
package com.evvabex.carrom3d;

import static com.evvabex.carrom3d.Fixtures.*;
import static org.junit.Assert.*;

import android.content.DialogInterface;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.ServerSocket;
import java.net.Socket;

/** A network game over Wi-Fi, with the test as the other device. */
@RunWith(RobolectricTestRunner.class)
public class NetworkGameTest {
    /**
     * The port the app is expected to listen on as host and connect to as client.
     */
    static final int GAME_PORT = 4448;
    /**
     * Expected as the first message, "token|" plus this value, whichever side connects.
     */
    static final String TOKEN = "v1.15|42";
    ActivityController<GameActivity> screen;
    GameActivity game;
    GameEngine host;

    @After
    public void leaveTheGame() {
        screen.pause();
    }

    void openGame(boolean isHost, int player0, int player1) {
        config(c -> {
            c.addPlayer("Ann", 0);
            c.isPlayingNetwok = true;
            c.isNetwokHost = isHost;
            c.remoteIp = "127.0.0.1";
            c.networkToken = TOKEN;
        });
        players(player0, player1);
        es2();
        screen = Robolectric.buildActivity(GameActivity.class).setup();
        game = screen.get();
        host = game.childFragment.engine;
    }

    /** The other device's board, as a GameEngine without a screen, from a host's board dump. */
    GameEngine otherDevice(String dump) {
        // The engine gets no views; it shares the app fragment's sound thread.
        GameEngine other = new GameEngine(null, new GameRenderer(app()), 1, null, null, game.childFragment.soundThread);
        other.initBeforeLoad(true);
        other.resetPieces();
        // The host's reply is cut after the first "0#", and the rest is restored as the board
        // state.
        if (dump != null) other.remoteRestoe(dump.substring(dump.indexOf("0#") + 2));
        // A controller is attached so shoot() can drive this engine the way a touch would.
        other.controller = new GameController(other);
        return other;
    }

    @Test
    public void aShotOnTheClientReplaysOnTheHostAndBothBoardsEndTheSame() throws Exception {
        openGame(true, -5, 0);
        Thread listening = game.childFragment.socketThread;
        // Pausing must end the listening thread within 10 s. Resume then starts listening again,
        // and the engine is read again from the resumed screen.
        screen.pause();
        listening.join(10000);
        assertFalse(listening.isAlive());
        screen.resume();
        host = game.childFragment.engine;
        Socket socket = null;
        // The host socket opens asynchronously after resume, so connecting is retried about 100
        // times, 100 ms apart.
        for (int tries = 0; socket == null; tries++) {
            try {
                socket = new Socket("127.0.0.1", GAME_PORT);
            } catch (java.io.IOException e) {
                if (tries > 100) throw e;
                Thread.sleep(100);
            }
        }
        // The output header is flushed before the input stream is built, because
        // ObjectInputStream's constructor blocks until the peer's header arrives; if both sides
        // waited first, neither would proceed.
        ObjectOutputStream out = new ObjectOutputStream(socket.getOutputStream());
        out.flush();
        ObjectInputStream in = new ObjectInputStream(socket.getInputStream());
        out.writeObject("token|" + TOKEN);
        String dump = (String) in.readObject();
        // The host answers the token with sequence 1 and a dump of its whole board.
        assertEquals("1|" + host.remoteDump(), dump);

        GameEngine other = otherDevice(dump);
        other.renderer.xposPieces[0] = 0.25f;
        // Messages 2 to 4 are numbered in order and match the moves played on the local board:
        // striker at x 0.25, then the shot toward (0.05, -0.3), with the client's board at the
        // end.
        out.writeObject("2|2#0.25,-0.619");
        out.writeObject("3|3#0.05,-0.3");
        out.writeObject("4|10#0.25,-0.619,0.05,-0.3#" + other.remoteDump());
        out.flush();
        shoot(other.controller, 0.05f, -0.3f);
        assertFalse(other.notPlayed);
        // After the host has replayed and come to rest, positions must match exactly, as must
        // presence, turn and break attempts, or the two boards would drift apart.
        waitFor("the replayed shot", () -> !host.notPlayed && !host.shootingProgress && !host.piecesMoving);
        assertArrayEquals(other.renderer.xposPieces, host.renderer.xposPieces, 0);
        assertArrayEquals(other.renderer.yposPieces, host.renderer.yposPieces, 0);
        assertArrayEquals(other.renderer.presents, host.renderer.presents);
        assertEquals(other.currentPlayer, host.currentPlayer);
        assertEquals(other.breakAtempts, host.breakAtempts);

        // A "20#0" payload asks the host to start another game; the host resets its board and,
        // when the user agrees, answers with its own next number, 6, and the same payload.
        out.writeObject("5|20#0");
        out.flush();
        waitFor("the next game", () -> "The network player requested you to play another game.".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(host.notPlayed);
        assertEquals(0, game.childFragment.gameConfig.player[0]);
        assertEquals(4, game.childFragment.gameConfig.getPlayerType(1));
        game.childFragment.onClickNextGame(null);
        assertEquals("6|20#0", in.readObject());

        // A "30#NULL" payload reports that the other side left. Leaving with back and confirming
        // sends the same payload, numbered 8, and finishes the activity.
        out.writeObject("7|30#NULL");
        out.flush();
        waitFor("the other side leaving", () -> dialog() != null && "The network player has left the board...".equals(message(dialog())));
        dialog().dismiss();
        game.onBackPressed();
        press(dialog(), DialogInterface.BUTTON_POSITIVE);
        assertEquals("8|30#NULL", in.readObject());
        assertTrue(game.isFinishing());
        socket.close();
    }

    @Test
    public void theClientShowsTheHostsBoardKeepsTheLinkAliveAndReconnects() throws Exception {
        // Here the test is the host, and accept() gives up after 20 s.
        try (ServerSocket server = new ServerSocket(GAME_PORT)) {
            server.setSoTimeout(20000);
            openGame(false, 0, -5);
            Socket socket = server.accept();
            ObjectOutputStream out = new ObjectOutputStream(socket.getOutputStream());
            out.flush();
            ObjectInputStream in = new ObjectInputStream(socket.getInputStream());
            assertEquals("token|" + TOKEN, in.readObject());
            GameEngine board = otherDevice(null);
            // Piece 5 is removed and piece 2 is moved, so the client's adoption of the host's
            // board shows in its renderer.
            board.renderer.presents[5] = 0;
            board.renderer.xposPieces[2] = 0.5f;
            out.writeObject("1|" + board.remoteDump());
            out.flush();
            waitFor("the host's board", () -> host.renderer.presents[5] == 0 && host.renderer.xposPieces[2] == 0.5f);
            idle();

            // The next message, a numbered "ignore", is expected within 10 s while the link is
            // idle.
            socket.setSoTimeout(10000);
            assertEquals("2|ignore", in.readObject());
            // Closing the link must make the client connect again and send the token first.
            socket.close();
            Socket again = server.accept();
            new ObjectOutputStream(again.getOutputStream()).flush();
            assertEquals("token|" + TOKEN, new ObjectInputStream(again.getInputStream()).readObject());
            again.close();
        }
    }
}
