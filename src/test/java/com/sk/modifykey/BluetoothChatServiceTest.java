/*
 * Drives the service through MainActivity with Robolectric's socket shadow: a connect with its
 * greeting write, a link lost when the input ends, a failed reconnect, and closing on destroy. The
 * service's private state is read by reflection.
 */
package com.sk.modifykey;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.IOException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** The SPP link to the pad, as MainActivity joins BluetoothChatService. */
@RunWith(RobolectricTestRunner.class)
public class BluetoothChatServiceTest {

    @Test
    public void connectsAndGreetsThePad() throws Exception {
        Pad pad = new Pad("00:11:22:33:44:55", "GamePad");
        pad.connect();

        // The toast joins a fixed prefix and the device name; the first write is the MDY B3
        // packet.
        assertEquals("连接 GamePad", ShadowToast.getTextOfLatestToast());
        assertEquals(pad.activity.getString(R.string.connected), pad.state());
        assertArrayEquals(Pad.mdy(0xB3), pad.written());
    }

    @Test
    public void lostLinkAndFailedConnectAreReportedAndTheServiceWaitsAgain() throws Exception {
        Pad pad = new Pad("00:11:22:33:44:55", "GamePad");
        pad.connect();
        // Closing the feeder ends the input stream, so the still-current ConnectedThread reports
        // connection_lost.
        pad.shadowSocket().getInputStreamFeeder().close();

        // The loss is found on the read thread, so the test polls instead of checking once.
        Pad.waitFor(() -> pad.activity.getString(R.string.connection_lost).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(pad.activity.getString(R.string.unconnected), pad.state());
        assertEquals(BluetoothChatService.STATE_LISTEN, serviceState(pad));

        // The shadow socket stays closed now, and a closed one takes the connect failure.
        pad.shadowSocket().setConnectException(new IOException("refused"));
        // A fresh ConnectThread connects the same shadow socket, which throws; that thread is
        // still current, so connect_failed is toasted.
        pad.pick();
        Pad.waitFor(() -> pad.activity.getString(R.string.connect_failed).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(pad.activity.getString(R.string.unconnected), pad.state());
        assertEquals(BluetoothChatService.STATE_LISTEN, serviceState(pad));
    }

    @Test
    public void leavingTheAppClosesTheLink() throws Exception {
        Pad pad = new Pad("00:11:22:33:44:55", "GamePad");
        pad.connect();
        // The full teardown is expected to close the socket through the service.
        pad.controller.pause().stop().destroy();

        assertFalse(pad.socket.isConnected());
    }

    private static int serviceState(Pad pad) {
        // mChatService is MainActivity's private field, read by name.
        return ReflectionHelpers.<BluetoothChatService>getField(pad.activity, "mChatService").getState();
    }
}
