/*
 * Sends one text message to a paired Bluetooth device identified by its address. sendMessage looks
 * the address up among the adapter's bonded devices on the calling thread. It then starts a new
 * thread that opens an RFCOMM socket, waits a short random time, connects, writes the string as a
 * single serialized object and closes everything. Each call opens and closes its own connection,
 * and calls share only the address and activity given to the constructor. Failures after the
 * socket is created are reported through showFailure on the UI thread.
 */
package com.evvabex.carrom3d;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.widget.Toast;

import java.io.IOException;
import java.io.ObjectOutputStream;
import java.lang.reflect.Method;
import java.util.Random;
import java.util.Set;
import java.util.UUID;

class BTUnicastClient {
    String      deviceAddress;
    Activity    activity;
    public BTUnicastClient(String deviceAddress, Activity activity) {
        this.deviceAddress = deviceAddress;
        this.activity = activity;
    }

    /**
     * Sleeps between 100 and 1099 ms, because nextInt(1000) yields 0 to 999 and 100 is added; an
     * interrupt just ends the sleep early.
     */
    void sleepRandomeTime() {
        Random r = new Random();
        long randomeNumber = 100 + r.nextInt(1000);
        try {
            Thread.sleep(randomeNumber);
        } catch (InterruptedException e) {
        }
    }
    /**
     * Posted to the UI thread because it is called from the sending thread, where a toast cannot
     * be shown directly.
     */
    void showFailure() {
        activity.runOnUiThread(new Runnable() {
            public void run() {
                Toast.makeText(activity, "The message could not be sent to the remote bluetooth device.", Toast.LENGTH_SHORT).show();
            }
        });
    }
    public void sendMessage(String msg) {
        BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (mBluetoothAdapter == null) {
            return;
        }
        BluetoothDevice device = null;
        Set<BluetoothDevice> pairedDevices = mBluetoothAdapter.getBondedDevices();
        if (pairedDevices.size() > 0) {
            // A linear scan by address that stops at the first bonded device with a matching
            // address.
            for (BluetoothDevice pDevice : pairedDevices) {
                if (pDevice.getAddress().equals(deviceAddress)) {
                    device =  pDevice;
                    break;
                }
            }
        }
        // This check and its toast run on the caller's thread, before any sending thread is
        // started.
        if (device == null) {
            Toast.makeText(activity, "The remote bluetooth device is no longer paired to your device.", Toast.LENGTH_SHORT).show();
            return;
        }
        // A final copy is needed so the anonymous thread class can capture the device.
        final BluetoothDevice f_device = device;
        // connect() blocks, so the send runs on its own thread. A failure to connect or to write
        // is shown as a toast.
        Thread s = new Thread() {
            @Override
            public void run() {
                BluetoothSocket tmp = null;
                BluetoothSocket mmSocket = null;
                try {
                    UUID MY_UUID = UUID.fromString("DBA92C97-4107-4344-90A2-054AE7FE950C");
                    tmp = f_device.createRfcommSocketToServiceRecord(MY_UUID);
                } catch (Exception e) {
                    // Fall back to the hidden createRfcommSocket method on channel 1
                    try {
                        Method m = f_device.getClass().getMethod("createRfcommSocket", int.class);
                        tmp = (BluetoothSocket) m.invoke(f_device, 1);
                    } catch (Exception e2) {
                        // If the reflective call also fails, the thread ends with no toast and no
                        // socket to close.
                        return;
                    }
                }
                mmSocket = tmp;
                try {
                    // Discovery is cancelled before connecting, since a running discovery slows
                    // down connect.
                    mBluetoothAdapter.cancelDiscovery();
                    sleepRandomeTime();
                    try {
                        // On a connect failure the socket is closed and the thread ends, so
                        // nothing is written.
                        mmSocket.connect();
                    } catch (IOException connectException) {
                        showFailure();
                        try {
                            mmSocket.close();
                        } catch (IOException closeException) {
                        }
                        return;
                    }
                    ObjectOutputStream out = null;
                    try {
                        // ObjectOutputStream writes its stream header when it is constructed; the
                        // first flush sends that header ahead of the object, because the
                        // receiver's ObjectInputStream reads it on creation.
                        out = new ObjectOutputStream(mmSocket.getOutputStream());
                        out.flush();
                        // The whole message goes out as one String object, matching the single
                        // readObject in BTUnicastServer.
                        out.writeObject(msg);
                        out.flush();
                    } catch (Exception e) {
                        showFailure();
                    }
                    // The stream and then the socket are closed whether or not the write
                    // succeeded.
                    try {
                        if (out != null) {
                            out.close();
                        }
                    } catch (Exception e) {
                    }
                    try {
                        mmSocket.close();
                    } catch (IOException e) {
                    }
                } catch (Exception e) {

                }
            }
        };
        s.start();
    }
}
