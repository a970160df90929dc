/*
 * run binds the server socket, then serves one connection at a time on this thread. Each
 * connection gets a five-second read timeout and a stream that may deserialize only String before
 * the listener is called. closeMe sets done and closes the socket, which unblocks accept; the
 * exception that follows ends the loop because the socket is closed, while an error on one
 * connection only moves on to the next.
 */
package com.evvabex.carrom3d;

import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * The lobby's server on this device: accepts connections until closeMe(), reads one String from
 * each and hands it with the sender's IP address to the listener.
 */
class UnicastServer extends Thread {
	final static int READ_TIMEOUT_MS = 5000;
	int port;
	UnicastListener listener;
	boolean reuseAddress;
	volatile ServerSocket serverSocket;
	volatile boolean done = false;

	UnicastServer(int port, UnicastListener listener, boolean reuseAddress, GameConfig gameConfig) {
		this.port = port;
		this.listener = listener;
		this.reuseAddress = reuseAddress;
	}

	@Override
	public void run() {
		try {
			ServerSocket socket = new ServerSocket();
			socket.setReuseAddress(reuseAddress);
			socket.bind(new InetSocketAddress(port));
			serverSocket = socket;
			// If closeMe ran before the socket was published, it found serverSocket null, so the
			// socket is closed here instead and the loop below does not start.
			if (done) socket.close();
		} catch (IOException e) {
			return;
		}
		while (!done) {
			try (Socket socket = serverSocket.accept()) {
				socket.setSoTimeout(READ_TIMEOUT_MS);
				ObjectInputStream in = new ObjectInputStream(socket.getInputStream()) {
					@Override
					protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
						// Any class other than String in the stream is refused before it is
						// loaded, so readObject can only produce a String.
						if (!String.class.getName().equals(desc.getName())) {
							throw new InvalidClassException(desc.getName(), "Unexpected class in message stream");
						}
						return super.resolveClass(desc);
					}
				};
				listener.listen((String) in.readObject(), socket.getInetAddress().getHostAddress());
			} catch (Exception e) {
				if (serverSocket.isClosed()) break;
			}
		}
	}

	void closeMe() {
		done = true;
		try {
			if (serverSocket != null) serverSocket.close();
		} catch (IOException e) {
		}
	}
}
