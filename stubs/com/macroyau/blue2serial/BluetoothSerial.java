/*
 * Replacement for the Bluetooth serial library (com.macroyau.blue2serial), which no registry here
 * serves: one RFCOMM serial-port link through Android's Bluetooth API, reported to a
 * BluetoothSerialListener on the main thread. Only the members that the app calls.
 */
package com.macroyau.blue2serial;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;

public class BluetoothSerial {
    /** The Serial Port Profile, which OBD adapters offer. */
    private static final UUID SERIAL_PORT = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    private final BluetoothSerialListener listener;
    private BluetoothAdapter adapter;
    private BluetoothServerSocket server;
    private BluetoothSocket socket;
    private OutputStream output;

    public BluetoothSerial(Context context, BluetoothSerialListener listener) {
        this.listener = listener;
    }

    /** Finds the phone's adapter, and tells the listener when there is none or it is off. */
    public void setup() {
        adapter = BluetoothAdapter.getDefaultAdapter();
        if (!checkBluetooth()) {
            listener.onBluetoothNotSupported();
        } else if (!isBluetoothEnabled()) {
            listener.onBluetoothDisabled();
        }
    }

    public boolean checkBluetooth() {
        return adapter != null;
    }

    public boolean isBluetoothEnabled() {
        return adapter != null && adapter.isEnabled();
    }

    public synchronized boolean isConnected() {
        return output != null;
    }

    /** Listens for a device that opens the link from its side. */
    public void start() {
        background(new Runnable() {
            @Override
            public void run() {
                try {
                    BluetoothServerSocket listening = adapter.listenUsingRfcommWithServiceRecord("BluetoothSerial", SERIAL_PORT);
                    synchronized (BluetoothSerial.this) {
                        server = listening;
                    }
                    BluetoothSocket incoming = listening.accept();
                    close(listening);
                    synchronized (BluetoothSerial.this) {
                        if (socket != null) {
                            close(incoming);
                            return;
                        }
                        socket = incoming;
                    }
                    serve(incoming, incoming.getRemoteDevice());
                } catch (IOException e) {
                    // Listening ended: stop() closed it, or Bluetooth went off.
                }
            }
        });
    }

    /** Opens the link to the device with this MAC address. */
    public void connect(final String address) {
        listener.onConnectingBluetoothDevice();
        background(new Runnable() {
            @Override
            public void run() {
                BluetoothSocket opening = null;
                try {
                    BluetoothDevice device = adapter.getRemoteDevice(address);
                    opening = device.createRfcommSocketToServiceRecord(SERIAL_PORT);
                    synchronized (BluetoothSerial.this) {
                        socket = opening;
                    }
                    opening.connect();
                    serve(opening, device);
                } catch (IOException | IllegalArgumentException e) {
                    lost(opening);
                }
            }
        });
    }

    /** Sends the text over the link; nothing is sent while no link is up. */
    public void write(String data) {
        OutputStream out;
        BluetoothSocket link;
        synchronized (this) {
            out = output;
            link = socket;
        }
        if (out == null) {
            return;
        }
        try {
            out.write(data.getBytes());
            out.flush();
            listener.onBluetoothSerialWrite(data);
        } catch (IOException e) {
            lost(link);
        }
    }

    /** Closes the link, and stops listening. */
    public void stop() {
        BluetoothSocket link;
        synchronized (this) {
            link = socket;
            close(server);
            server = null;
        }
        lost(link);
    }

    /** Reports the link as up, then hands each chunk of text received to the listener until it drops. */
    private void serve(BluetoothSocket link, final BluetoothDevice device) throws IOException {
        InputStream in = link.getInputStream();
        synchronized (this) {
            if (socket != link) {
                return;
            }
            output = link.getOutputStream();
        }
        main(new Runnable() {
            @Override
            public void run() {
                listener.onBluetoothDeviceConnected(device.getName(), device.getAddress());
            }
        });
        byte[] buffer = new byte[1024];
        int count;
        try {
            while ((count = in.read(buffer)) > 0) {
                final String message = new String(buffer, 0, count);
                main(new Runnable() {
                    @Override
                    public void run() {
                        listener.onBluetoothSerialRead(message);
                    }
                });
            }
        } catch (IOException e) {
            // The link dropped.
        }
        lost(link);
    }

    /** Closes the link, then forgets it and reports it down, once, if it is still the current one. */
    private void lost(BluetoothSocket link) {
        close(link);
        synchronized (this) {
            if (link == null || link != socket) {
                return;
            }
            socket = null;
            output = null;
        }
        main(new Runnable() {
            @Override
            public void run() {
                listener.onBluetoothDeviceDisconnected();
            }
        });
    }

    private static void close(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException e) {
                // Already closed.
            }
        }
    }

    private static void background(Runnable runnable) {
        Thread thread = new Thread(runnable);
        thread.setDaemon(true);
        thread.start();
    }

    private static void main(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }
}
