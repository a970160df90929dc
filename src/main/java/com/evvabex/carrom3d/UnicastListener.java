/*
 * NetworkMgtListener implements both forms and treats a Bluetooth device's address the same way as
 * a sender's IP address.
 */
package com.evvabex.carrom3d;

import android.bluetooth.BluetoothDevice;

/**
 * Takes the lobby's messages: one String per connection, from a Wi-Fi sender's IP address or from
 * a Bluetooth device.
 */
interface UnicastListener {
	void listen(String text, String ip);
	void listen(String text, BluetoothDevice device);
}
