/*
 * Runs the chooser opened by the Connect button, with two paired pads. It feeds the chooser's
 * result back into MainActivity and checks two outcomes: a tap connects the chosen pad and shows
 * its toast, while Back connects nothing and shows no toast.
 */
package com.sk.modifykey;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Choosing the pad among the paired devices. */
@RunWith(RobolectricTestRunner.class)
public class DeviceListActivityTest {

    @Test
    public void tappedDeviceIsConnectedAndBackConnectsNothing() throws Exception {
        Pad pad = new Pad("00:11:22:33:44:55", "PadOne", "66:77:88:99:AA:BB", "PadTwo");

        DeviceListActivity chooser = choose(pad);
        ListView list = chooser.findViewById(R.id.paired_devices);
        assertEquals(2, list.getCount());
        // Pad keeps bonded devices in a HashSet, so row order is not fixed; the test finds
        // PadTwo's row by its address suffix.
        int second = String.valueOf(list.getItemAtPosition(0)).endsWith("66:77:88:99:AA:BB") ? 0 : 1;
        assertEquals("PadTwo\n66:77:88:99:AA:BB", list.getItemAtPosition(second));
        shadowOf(list).performItemClick(second);
        assertTrue(chooser.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(chooser).getResultCode());
        // The result carries PadTwo's address, so MainActivity is expected to connect it and toast
        // its name.
        returnTo(pad, chooser);
        Pad.waitFor(() -> "连接 PadTwo".equals(ShadowToast.getTextOfLatestToast()));

        Pad idle = new Pad("00:11:22:33:44:55", "PadOne");
        // The count is taken before the chooser opens, so any toast from a cancelled pick would
        // raise it.
        int toasts = ShadowToast.shownToastCount();
        DeviceListActivity cancelled = choose(idle);
        cancelled.onBackPressed();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(cancelled).getResultCode());
        returnTo(idle, cancelled);
        // Lets any posted work run before checking that nothing changed.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(idle.activity.getString(R.string.unconnected), idle.state());
        assertEquals(toasts, ShadowToast.shownToastCount());
    }

    private static DeviceListActivity choose(Pad pad) {
        pad.activity.findViewById(R.id.button_connect).performClick();
        // Peek leaves the request queued, so returnTo can take it again.
        Intent started = shadowOf(pad.activity).peekNextStartedActivityForResult().intent;
        assertEquals(DeviceListActivity.class.getName(), started.getComponent().getClassName());
        return Robolectric.buildActivity(DeviceListActivity.class, started).setup().get();
    }

    private static void returnTo(Pad pad, DeviceListActivity chooser) {
        // Replays the chooser's own result code and intent, null after Back, as Android would
        // deliver them.
        shadowOf(pad.activity).receiveResult(shadowOf(pad.activity).getNextStartedActivityForResult().intent,
                shadowOf(chooser).getResultCode(), shadowOf(chooser).getResultIntent());
    }
}
