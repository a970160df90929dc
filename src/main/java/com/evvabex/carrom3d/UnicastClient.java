/*
 * Each sendMessage starts a new thread that connects with a five-second timeout, writes the string
 * with Java serialization and closes the socket in finally. Errors are swallowed, so the caller
 * gets no sign of whether the message arrived.
 */
package com.evvabex.carrom3d;

import java.io.ObjectOutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * Sends one lobby message to a device's UnicastServer, as one serialized String, on its own thread.
 */
class UnicastClient {
	final static int CONNECT_TIMEOUT_MS = 5000;
	String ip;
	int port;

	UnicastClient(String ip, int port) {
		this.ip = ip;
		this.port = port;
	}

	void sendMessage(final String msg) {
		new Thread() {
			@Override
			public void run() {
				Socket socket = new Socket();
				try {
					socket.connect(new InetSocketAddress(ip, port), CONNECT_TIMEOUT_MS);
					ObjectOutputStream out = new ObjectOutputStream(socket.getOutputStream());
					out.writeObject(msg);
					out.flush();
					out.close();
				} catch (Exception e) {
				} finally {
					try {
						socket.close();
					} catch (Exception e) {
					}
				}
			}
		}.start();
	}
}
