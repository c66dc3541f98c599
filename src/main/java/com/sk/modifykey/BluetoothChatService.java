/*
 * Keeps one RFCOMM link to a paired device and reports it to a Handler: connect() starts a
 * ConnectThread, which on success calls connected() to start a ConnectedThread that reads the
 * socket until it ends. Every state change, device name, read packet, written packet and failure
 * reaches the Handler as a MainActivity message. All fields are guarded by the service's monitor.
 * A worker thread reports a failure only while it is still the current thread, so cancelThreads()
 * can close sockets without raising a false toast.
 */
package com.sk.modifykey;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.UUID;

/**
 * Keeps the Bluetooth SPP link to the gamepad: connects on a thread of its own, reads the socket on
 * another, and reports everything to MainActivity's Handler.
 */
public class BluetoothChatService {
    private static final String TAG = "BluetoothChatService";

    /**
     * RFCOMM service record UUID for the socket; Pad opens its test socket with the same UUID.
     */
    static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    // States as MainActivity reads them
    public static final int STATE_NONE = 0;
    /**
     * LISTEN opens no server socket here; start() only cancels threads, so this state means idle
     * and ready for connect().
     */
    public static final int STATE_LISTEN = 1;
    public static final int STATE_CONNECTING = 2;
    public static final int STATE_CONNECTED = 3;

    /**
     * MainActivity labels the Connect button with R.string.connectsh when this is 1.
     */
    public static int sk_isp_connect = 0;

    private final Context mContext;
    private final Handler mHandler;
    private final BluetoothAdapter mAdapter;
    private ConnectThread mConnectThread;
    private ConnectedThread mConnectedThread;
    private int mState;

    public BluetoothChatService(Context context, Handler handler) {
        mContext = context;
        mHandler = handler;
        mAdapter = BluetoothAdapter.getDefaultAdapter();
        mState = STATE_NONE;
    }

    private synchronized void setState(int state) {
        Log.d(TAG, "setState() " + mState + " -> " + state);
        mState = state;
        // arg1 carries the new state; arg2 is unused.
        mHandler.obtainMessage(MainActivity.MESSAGE_STATE_CHANGE, state, -1).sendToTarget();
    }

    public synchronized int getState() {
        return mState;
    }

    /**
     * Ends any connection or attempt and waits, ready to connect.
     */
    public synchronized void start() {
        cancelThreads();
        setState(STATE_LISTEN);
    }

    public synchronized void connect(BluetoothDevice device) {
        Log.d(TAG, "connect to: " + device);
        // Closing the old sockets first makes their blocked connect() or read() fail; the old
        // threads are no longer current, so they report nothing.
        cancelThreads();
        mConnectThread = new ConnectThread(device);
        mConnectThread.start();
        // connect() holds the monitor, and the new thread needs it before calling connected(), so
        // CONNECTING is always posted before CONNECTED.
        setState(STATE_CONNECTING);
    }

    /**
     * Runs on the ConnectThread while it holds the monitor; the socket now belongs to the
     * ConnectedThread, so cancelThreads() closes it only once.
     */
    private synchronized void connected(BluetoothSocket socket, BluetoothDevice device) {
        mConnectThread = null;
        mConnectedThread = new ConnectedThread(socket);
        mConnectedThread.start();

        // Posted before the CONNECTED state message, so the Handler sees the device name first.
        Message msg = mHandler.obtainMessage(MainActivity.MESSAGE_DEVICE_NAME);
        Bundle bundle = new Bundle();
        bundle.putString(MainActivity.DEVICE_NAME, device.getName());
        msg.setData(bundle);
        mHandler.sendMessage(msg);

        setState(STATE_CONNECTED);
    }

    public synchronized void stop() {
        cancelThreads();
        setState(STATE_NONE);
    }

    /**
     * Writes to the gamepad when connected; otherwise does nothing.
     */
    public void write(byte[] buffer, int offset, int count) {
        // The reference is taken under the lock, but the write happens outside it, so a slow
        // socket write never blocks connect(), stop() or the read thread's reporting.
        ConnectedThread r;
        synchronized (this) {
            if (mState != STATE_CONNECTED) return;
            r = mConnectedThread;
        }
        // If the link is cancelled between the lock and this call, the closed stream throws, and
        // the write is only logged.
        r.write(buffer, offset, count);
    }

    /**
     * Not synchronized itself; every caller already holds the monitor.
     */
    private void cancelThreads() {
        if (mConnectThread != null) {
            mConnectThread.cancel();
            mConnectThread = null;
        }
        if (mConnectedThread != null) {
            mConnectedThread.cancel();
            mConnectedThread = null;
        }
    }

    /**
     * Tells MainActivity why the link ended, then waits to connect again.
     */
    private synchronized void linkEnded(int reason) {
        Message msg = mHandler.obtainMessage(MainActivity.MESSAGE_TOAST);
        Bundle bundle = new Bundle();
        // reason is a string resource id, such as R.string.connect_failed.
        bundle.putString(MainActivity.TOAST, mContext.getString(reason));
        msg.setData(bundle);
        mHandler.sendMessage(msg);
        // start() cancels whatever is left and posts STATE_LISTEN, so MainActivity sees the link
        // end after the toast.
        start();
    }

    private class ConnectThread extends Thread {
        private final BluetoothDevice mDevice;
        private BluetoothSocket mSocket;

        ConnectThread(BluetoothDevice device) {
            mDevice = device;
        }

        @Override
        public void run() {
            // Discovery slows a connection down.
            mAdapter.cancelDiscovery();
            try {
                mSocket = mDevice.createRfcommSocketToServiceRecord(SPP_UUID);
                // Blocks until connected or the socket is closed by cancel().
                mSocket.connect();
            } catch (IOException e) {
                Log.e(TAG, "connect failed", e);
                synchronized (BluetoothChatService.this) {
                    // A cancelled attempt has been replaced already.
                    if (mConnectThread == this) linkEnded(R.string.connect_failed);
                }
                return;
            }
            synchronized (BluetoothChatService.this) {
                // A replaced attempt hands nothing on.
                if (mConnectThread != this) return;
                connected(mSocket, mDevice);
            }
        }

        void cancel() {
            try {
                if (mSocket != null) mSocket.close();
            } catch (IOException e) {
                Log.e(TAG, "close failed", e);
            }
        }
    }

    /**
     * Owns the connected socket: run() forwards every read to the Handler, and write() sends
     * through the same socket.
     */
    private class ConnectedThread extends Thread {
        private final BluetoothSocket mSocket;
        private InputStream mInStream;
        private OutputStream mOutStream;

        ConnectedThread(BluetoothSocket socket) {
            mSocket = socket;
            try {
                mInStream = socket.getInputStream();
                mOutStream = socket.getOutputStream();
            } catch (IOException e) {
                Log.e(TAG, "socket streams not available", e);
            }
        }

        @Override
        public void run() {
            // A single 1024-byte buffer is reused for every read.
            byte[] buffer = new byte[1024];
            while (true) {
                int bytes;
                try {
                    // A read returns however many bytes have arrived; a 32-byte packet may come in
                    // one read or several.
                    bytes = mInStream.read(buffer);
                } catch (IOException e) {
                    // An exception is treated like end of stream: both mean the socket is gone,
                    // whether closed by cancel() or by the far end.
                    bytes = -1;
                }
                if (bytes < 0) {
                    synchronized (BluetoothChatService.this) {
                        // stop() or a new connection ended this link on purpose.
                        if (mConnectedThread == this) linkEnded(R.string.connection_lost);
                    }
                    return;
                }
                // The copy is needed because the next read overwrites buffer; for a 32-byte read,
                // arg1 is 32 and obj is a 32-byte array.
                mHandler.obtainMessage(MainActivity.MESSAGE_READ, bytes, -1,
                        Arrays.copyOf(buffer, bytes)).sendToTarget();
            }
        }

        void write(byte[] buffer, int offset, int count) {
            try {
                mOutStream.write(buffer, offset, count);
                // Echoes exactly the bytes sent, for example buffer[0..32) when offset is 0 and
                // count is 32.
                mHandler.obtainMessage(MainActivity.MESSAGE_WRITE, -1, -1,
                        Arrays.copyOfRange(buffer, offset, offset + count)).sendToTarget();
            } catch (IOException e) {
                Log.e(TAG, "write failed", e);
            }
        }

        void cancel() {
            try {
                // Closing makes the blocked read in run() fail, ending that thread.
                mSocket.close();
            } catch (IOException e) {
                Log.e(TAG, "close failed", e);
            }
        }
    }
}
