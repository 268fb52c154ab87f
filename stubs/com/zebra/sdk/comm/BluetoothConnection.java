/*
 * Stand-in for the Zebra printer SDK (a printer device's library, not to be had here): a Bluetooth
 * serial link to the printer of the given address, through the device's Bluetooth adapter.
 */
package com.zebra.sdk.comm;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothSocket;

import java.io.IOException;
import java.util.UUID;

public class BluetoothConnection implements Connection {

    private static final UUID SERIAL_PORT = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    private final String address;
    private BluetoothSocket socket;

    public BluetoothConnection(String address) {
        this.address = address;
    }

    @Override
    public void open() throws ConnectionException {
        try {
            socket = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address)
                    .createRfcommSocketToServiceRecord(SERIAL_PORT);
            socket.connect();
        } catch (IOException | RuntimeException e) {
            throw new ConnectionException("Cannot open " + address, e);
        }
    }

    @Override
    public void write(byte[] data) throws ConnectionException {
        try {
            socket.getOutputStream().write(data);
            socket.getOutputStream().flush();
        } catch (IOException | RuntimeException e) {
            throw new ConnectionException("Cannot write to " + address, e);
        }
    }

    @Override
    public void close() throws ConnectionException {
        try {
            if (socket != null)
                socket.close();
        } catch (IOException e) {
            throw new ConnectionException("Cannot close " + address, e);
        }
    }
}
