/*
 * Sets up each test's world: Bluetooth on, the named devices bonded through Robolectric shadows,
 * and MainActivity started through its whole lifecycle. The tests act as the pad through the first
 * device's shadow socket. pick() and connect() start the link, send() and sendRaw() feed pad
 * packets and wait until MainActivity has handled them, and written() drains what the app sent.
 * waitFor() polls across the app's worker threads by idling the main looper.
 */
package com.sk.modifykey;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.HashSet;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothSocket;

/**
 * Test helper: MainActivity on a phone whose Bluetooth is on, and the gamepad played by
 * Robolectric's Bluetooth shadows.
 */
final class Pad {
    /**
     * Kept so tests can run the later lifecycle steps, such as destroy.
     */
    final ActivityController<MainActivity> controller;
    final MainActivity activity;
    final BluetoothDevice device;
    /**
     * Null when no pairs are given; otherwise treated as the socket that ConnectThread opens.
     */
    final BluetoothSocket socket;

    /** Starts MainActivity as Android does, with the named devices paired (address, name, ...). */
    Pad(String... pairs) throws IOException {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        HashSet<BluetoothDevice> bonded = new HashSet<>();
        // Arguments are read two at a time: ("00:11:22:33:44:55", "PadOne", "66:77:88:99:AA:BB",
        // "PadTwo") bonds two devices, and device is the first one.
        for (int i = 0; i < pairs.length; i += 2) {
            BluetoothDevice paired = adapter.getRemoteDevice(pairs[i]);
            shadowOf(paired).setName(pairs[i + 1]);
            bonded.add(paired);
        }
        shadowOf(adapter).setBondedDevices(bonded);
        device = pairs.length > 0 ? adapter.getRemoteDevice(pairs[0]) : null;
        socket = device != null ? device.createRfcommSocketToServiceRecord(BluetoothChatService.SPP_UUID) : null;
        // setup() runs create, start and resume, so MainActivity starts with Bluetooth already on.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
    }

    ShadowBluetoothSocket shadowSocket() {
        return Shadow.extract(socket);
    }

    String state() {
        return ((TextView) activity.findViewById(R.id.tv_state)).getText().toString();
    }

    ListView list() {
        return activity.findViewById(R.id.keylistview);
    }

    /** What a visible row's TextView shows (R.id.tv_keyname or R.id.tv_keyvalue). */
    String row(int row, int id) {
        ListView list = list();
        // Only drawn rows are children; the index is shifted by the first visible position.
        return ((TextView) list.getChildAt(row - list.getFirstVisiblePosition()).findViewById(id)).getText().toString();
    }

    /** The row the adapter draws yellow, or -1. */
    int highlighted() {
        ListView list = list();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // A fresh view per position, so rows off screen are checked too.
            View layout = list.getAdapter().getView(i, null, list).findViewById(R.id.layout);
            if (((ColorDrawable) layout.getBackground()).getColor() == Color.YELLOW) return i;
        }
        return -1;
    }

    /** Hands the first device's address to MainActivity as DeviceListActivity would. */
    void pick() {
        Intent data = new Intent().putExtra(DeviceListActivity.EXTRA_DEVICE_ADDRESS, device.getAddress());
        // Request code 1 is passed straight to MainActivity's handler, skipping the chooser.
        activity.onActivityResult(1, Activity.RESULT_OK, data);
    }

    void connect() {
        pick();
        // Both are needed: the socket connects on the worker thread, but the state text changes
        // only after the main looper runs the state message.
        waitFor(() -> socket.isConnected() && state().equals(activity.getString(R.string.connected)));
    }

    /** The pad sends a 32-byte packet starting with these bytes; returns once the app handled it. */
    void send(int... head) throws IOException {
        byte[] packet = new byte[32];
        // Bytes past head stay zero.
        for (int i = 0; i < head.length; i++) packet[i] = (byte) head[i];
        sendRaw(packet);
    }

    void sendRaw(byte[] packet) throws IOException {
        shadowSocket().getInputStreamFeeder().write(packet);
        shadowSocket().getInputStreamFeeder().flush();
        InputStream in = socket.getInputStream();
        // The read thread has taken the packet once the pipe is empty and its message is queued.
        for (int i = 0; i < 500 && (in.available() > 0 || shadowOf(Looper.getMainLooper()).isIdle()); i++) {
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        // Runs the queued MESSAGE_READ, so MainActivity has handled the packet before this
        // returns.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** What the app has written to the pad since the last call. */
    byte[] written() throws IOException {
        InputStream sink = shadowSocket().getOutputStreamSink();
        byte[] out = new byte[sink.available()];
        int n = sink.read(out);
        // read() may return -1 on an empty sink, which becomes an empty array.
        return Arrays.copyOf(out, Math.max(n, 0));
    }

    /** An MDY command as MainActivity.writeKeySpp sends it. */
    static byte[] mdy(int command) {
        // Bytes past the command stay zero.
        byte[] packet = new byte[32];
        packet[0] = 'M';
        packet[1] = 'D';
        packet[2] = 'Y';
        packet[3] = (byte) command;
        return packet;
    }

    /** Runs the main looper until the condition holds, for at most five seconds. */
    static void waitFor(BooleanSupplier condition) {
        for (int i = 0; i < 500; i++) {
            // Idling each round lets messages posted by the worker threads run before the check.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
        // One last idle and check after about five seconds; failing it ends the test with "timed
        // out".
        assertTrue("timed out", condition.getAsBoolean());
    }
}
