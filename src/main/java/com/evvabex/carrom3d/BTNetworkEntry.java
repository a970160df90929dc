/*
 * A plain holder with three package-visible fields and no behaviour; other classes fill and read
 * them.
 */
package com.evvabex.carrom3d;

import android.bluetooth.BluetoothDevice;

/**
 * A row of the network dialogs: the device's name and its address (an IP address on Wi-Fi, a
 * Bluetooth address otherwise, with the device itself).
 */
class BTNetworkEntry {
	String device;
	String ip;
	BluetoothDevice btDevice;
}
