/*
 * Listens on an RFCOMM service for incoming connections and passes the text each peer sends to a
 * UnicastListener, together with the sending device. The constructor registers the server socket,
 * using the same service UUID as BTUnicastClient, only when the adapter exists and is on;
 * otherwise run returns at once. run accepts one connection at a time, reads a single String from
 * it, closes it, and loops until done is set or accept fails. closeMe, called from another thread,
 * sets done and closes the server socket, which makes a blocked accept throw and ends the loop.
 */
package com.evvabex.carrom3d;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;

import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.util.UUID;

class BTUnicastServer extends Thread {
    UnicastListener         listener;
    BluetoothServerSocket   mmServerSocket = null;
    /**
     * Set by closeMe from another thread; run checks it before each accept.
     */
    boolean                 done = false;

    public BTUnicastServer(UnicastListener listener) {
        this.listener = listener;
        this.done = false;
        BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (mBluetoothAdapter == null || !mBluetoothAdapter.isEnabled()) {
            return;
        }
        BluetoothServerSocket tmp = null;
        try {
            UUID MY_UUID = UUID.fromString("DBA92C97-4107-4344-90A2-054AE7FE950C");
            tmp = mBluetoothAdapter.listenUsingRfcommWithServiceRecord("carromthreed", MY_UUID);
        } catch (IOException e) {
        }
        // If registration threw, this stays null and run exits without listening.
        mmServerSocket = tmp;
    }
    @Override
    public void run() {
        // A local copy, since closeMe may clear the field while this loop runs.
        BluetoothServerSocket mmServerSocket = this.mmServerSocket;
        if (mmServerSocket == null) {
            return;
        }
        BluetoothSocket socket = null;
        // Connections are handled one after another on this thread, so a slow peer delays the next
        // accept.
        while (!this.done) {
            try {
                socket = mmServerSocket.accept();
            } catch (IOException e) {
                if (socket != null) {
                    try {
                        socket.close();
                    } catch (IOException e1) {
                    }
                }
                // Any accept failure, including the one caused by closeMe closing the server
                // socket, ends the loop.
                break;
            }
            if (socket != null) {
                manageConnectedSocket(socket);
                try {
                    socket.close();
                } catch (IOException e) {
                }
            }
        }
        // Close the server socket
        try {
            if (mmServerSocket != null) {
                mmServerSocket.close();
            }
        } catch (Exception e) {
        }
    }
    public void closeMe() {
        // The field is cleared before the close. If the socket was never opened, the null
        // dereference is caught.
        BluetoothServerSocket mmServerSocket = this.mmServerSocket;
        this.mmServerSocket = null;
        this.done = true;
        try {
            mmServerSocket.close();
        } catch (Exception e) {
        }
    }
    void manageConnectedSocket(BluetoothSocket mmSocket) {
        try {
            BluetoothDevice device = mmSocket.getRemoteDevice();
            UnicastListener listener = this.listener;
            // With no listener, nothing is read and the connection is simply closed by run.
            if (listener != null) {
                ObjectInputStream in = new ObjectInputStream(mmSocket.getInputStream()) {
                    @Override
                    protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
                        // Only the String class may be resolved; any other class makes readObject
                        // throw, and the outer catch drops the message.
                        if (!String.class.getName().equals(desc.getName())) {
                            throw new InvalidClassException(desc.getName(), "Unexpected class in message stream");
                        }
                        return super.resolveClass(desc);
                    }
                    @Override
                    protected Class<?> resolveProxyClass(String[] interfaces) throws IOException, ClassNotFoundException {
                        // Proxy classes are always rejected, so a stream can only yield a plain
                        // String.
                        throw new InvalidClassException("Unexpected proxy class in message stream");
                    }
                };
                String inputText = (String)in.readObject();
                // The listener runs on this server thread, not the UI thread, and receives the raw
                // text plus the sending device.
                listener.listen(inputText, device);
                in.close();
            }
        } catch (Exception e) {
        }
    }
}
