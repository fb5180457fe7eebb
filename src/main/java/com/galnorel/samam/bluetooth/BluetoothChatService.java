/*
 * start() launches a daemon thread that opens an RFCOMM server socket, waits for one incoming
 * link, then reads from it until the stream ends or fails. The server socket is closed as soon as
 * accept returns or throws, so each listen accepts a single device; calling start again opens a
 * fresh listen. Results reach the listener only through report, which posts to the main looper.
 */
package com.galnorel.samam.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.qualeno.mylib.customListeners.ConnectionListener;

import java.io.IOException;
import java.io.InputStream;
import java.util.UUID;

/**
 * Listens for one classic Bluetooth (RFCOMM) connection on a background thread. The listener
 * hears on the main thread: connected() when a device links, disconnected() when listening
 * fails or the link drops.
 */
public class BluetoothChatService {
    private static final String TAG = "BluetoothChatService";
    private static final String NAME = "BluetoothChat";
    /**
     * Service record UUID; a client must request this same UUID to reach the server socket.
     */
    private static final UUID MY_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    private final Context context;
    private final ConnectionListener listener;
    /**
     * Bound to the main looper, so listener callbacks run on the UI thread even though listen runs
     * on a background thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    public BluetoothChatService(Context context, ConnectionListener listener) {
        this.context = context;
        this.listener = listener;
    }

    public void start() {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                listen();
            }
        }, TAG);
        // A daemon thread does not keep the JVM alive while it is blocked in accept or read.
        thread.setDaemon(true);
        thread.start();
    }

    private void listen() {
        BluetoothSocket socket;
        try {
            BluetoothAdapter adapter = ((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
            // Any failure here, such as a null adapter (getAdapter returns null on a device
            // without Bluetooth) or an IOException when Bluetooth is off, is caught as Exception
            // and reported as disconnected.
            BluetoothServerSocket serverSocket = adapter.listenUsingRfcommWithServiceRecord(NAME, MY_UUID);
            try {
                socket = serverSocket.accept();
            } finally {
                // Closing in finally releases the listening channel whether accept returned a
                // socket or threw.
                serverSocket.close();
            }
        } catch (Exception e) {
            Log.e(TAG, "listen failed", e);
            report(false);
            return;
        }
        report(true);
        try {
            InputStream in = socket.getInputStream();
            byte[] buffer = new byte[1024];
            // The loop runs until read returns -1 at end of stream or throws; either one is how
            // the dropped link is noticed.
            while (in.read(buffer) != -1) {
            }
        } catch (IOException e) {
            Log.e(TAG, "link dropped", e);
        }
        try {
            socket.close();
        } catch (IOException e) {
            Log.e(TAG, "close failed", e);
        }
        // A clean end of stream and a read error both end here, so each accepted link reports
        // disconnected once.
        report(false);
    }

    private void report(final boolean connected) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (connected) {
                    listener.connected();
                } else {
                    listener.disconnected();
                }
            }
        });
    }
}
