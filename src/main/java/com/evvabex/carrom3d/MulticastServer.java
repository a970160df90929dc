/*
 * Sends the same datagram, the discovery tag and this process's random ID, to the group on the
 * starting port once every PERIOD_MS until done is set. Setting done stops the thread after its
 * current sleep.
 */
package com.evvabex.carrom3d;

import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.util.Random;

/**
 * While the network dialog is open, asks the devices on the LAN to answer: sends a discovery
 * datagram to the lobby's multicast group about every second until done. Each carries this
 * device's id, so that its own MulticastClient does not answer it.
 */
class MulticastServer extends Thread {
	final static String GROUP = "239.255.44.46";
	final static String DISCOVERY = "carromthreed";
	/**
	 * Drawn once per process, so the MulticastServer and MulticastClient in this app see the same
	 * value, and the client can recognise and skip its own server's datagrams.
	 */
	final static long ID = new Random().nextLong();
	final static int PERIOD_MS = 1000;
	GameConfig gameConfig;
	volatile boolean done = false;

	MulticastServer(GameConfig gameConfig) {
		this.gameConfig = gameConfig;
	}

	@Override
	public void run() {
		try (MulticastSocket socket = new MulticastSocket()) {
			byte[] data = (DISCOVERY + "," + ID).getBytes("UTF-8");
			InetAddress group = InetAddress.getByName(GROUP);
			while (!done) {
				socket.send(new DatagramPacket(data, data.length, group, gameConfig.startingPort));
				Thread.sleep(PERIOD_MS);
			}
		} catch (Exception e) {
		}
	}
}
