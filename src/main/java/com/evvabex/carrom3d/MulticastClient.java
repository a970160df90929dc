/*
 * Runs a receive loop on the lobby's multicast port until done is set. For each valid discovery
 * datagram from another device, it sends this device's model through UnicastClient to that
 * device's lobby server, one port above. The one-second receive timeout lets the loop check done
 * again, so setting done stops the thread within about a second.
 */
package com.evvabex.carrom3d;

import android.os.Build;

import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.net.SocketTimeoutException;

/**
 * While the menu shows, answers the other devices' discovery datagrams (MulticastServer): joins
 * the lobby's group and sends "1,&lt;model&gt;" to each asking device's lobby server.
 */
class MulticastClient extends Thread {
	final static int TIMEOUT_MS = 1000;
	GameConfig gameConfig;
	volatile boolean done = false;

	MulticastClient(GameConfig gameConfig) {
		this.gameConfig = gameConfig;
	}

	@Override
	public void run() {
		int port = gameConfig.startingPort;
		try (MulticastSocket socket = new MulticastSocket(port)) {
			InetAddress group = InetAddress.getByName(MulticastServer.GROUP);
			socket.joinGroup(group);
			socket.setSoTimeout(TIMEOUT_MS);
			byte[] buffer = new byte[256];
			while (!done) {
				DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
				try {
					socket.receive(packet);
				} catch (SocketTimeoutException e) {
					continue;
				}
				String[] fields = new String(packet.getData(), 0, packet.getLength(), "UTF-8").split(",");
				// A datagram is dropped if it has the wrong field count or tag, or if it carries
				// this process's own ID, which keeps the device from answering its own
				// MulticastServer.
				if (fields.length != 2 || !MulticastServer.DISCOVERY.equals(fields[0])
						|| fields[1].equals("" + MulticastServer.ID)) continue;
				// Commas in the model name become dashes because the reply is split on commas, so
				// "1,<model>" must stay exactly two fields.
				String model = Build.MODEL.replaceAll(",", "-");
				new UnicastClient(packet.getAddress().getHostAddress(), port + 1).sendMessage("1," + model);
			}
			socket.leaveGroup(group);
		} catch (Exception e) {
		}
	}
}
