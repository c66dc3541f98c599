/*
 * Checks MainActivity's first screen under Robolectric in three cases: Bluetooth on with nothing
 * paired, Bluetooth unsupported, and Bluetooth off and then enabled or refused. Each case expects
 * either the key list or a toast followed by finish().
 */
package com.sk.modifykey;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.os.Looper;
import android.widget.Button;
import android.widget.ListView;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowToast;

/** Opening the app, with Bluetooth on, missing or off. */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void opensOnTheUnmappedKeyList() throws Exception {
        // No pairs are given, so Bluetooth is on, but nothing is connected.
        Pad pad = new Pad();
        MainActivity activity = pad.activity;

        assertEquals(activity.getString(R.string.unconnected), pad.state());
        ListView list = pad.list();
        // There are 42 rows; the last row's name is read from the adapter's map item under the key
        // "tv_keyname", since that row need not be drawn.
        assertEquals(42, list.getCount());
        assertEquals("跳跃", pad.row(0, R.id.tv_keyname));
        assertEquals("开关拾取列表", ((Map<?, ?>) list.getAdapter().getItem(41)).get("tv_keyname"));
        // Only the rows drawn on screen are checked; each should show the undefined text.
        for (int i = 0; i < list.getChildCount(); i++) {
            assertEquals("未定义", pad.row(i, R.id.tv_keyvalue));
        }
        // Row 0 starts highlighted.
        assertEquals(0, pad.highlighted());
        assertEquals("连接", ((Button) activity.findViewById(R.id.button_connect)).getText().toString());
        assertEquals("保存", ((Button) activity.findViewById(R.id.button_save)).getText().toString());
        assertEquals("默认", ((Button) activity.findViewById(R.id.button_default)).getText().toString());
    }

    @Test
    public void leavesWhenThePhoneHasNoBluetooth() {
        // With Bluetooth reported as unsupported, onCreate is expected to toast not_connected and
        // finish.
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        // create() alone: Robolectric's setup() would call onStart even after finish().
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).create().get();

        assertEquals(activity.getString(R.string.not_connected), ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void asksToEnableBluetoothAndLeavesWhenRefused() {
        // No Pad here, so the adapter is never set enabled, and setup() is expected to start an
        // ACTION_REQUEST_ENABLE request.
        MainActivity accepted = Robolectric.buildActivity(MainActivity.class).setup().get();
        Intent request = shadowOf(accepted).getNextStartedActivityForResult().intent;
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, request.getAction());
        shadowOf(accepted).receiveResult(request, Activity.RESULT_OK, null);
        // Runs work posted after the result, before the rows are counted.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(42, ((ListView) accepted.findViewById(R.id.keylistview)).getCount());
        assertFalse(accepted.isFinishing());

        MainActivity refused = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Declining the request should toast bt_not_enabled_leaving and finish the activity.
        shadowOf(refused).receiveResult(shadowOf(refused).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        assertEquals(refused.getString(R.string.bt_not_enabled_leaving), ShadowToast.getTextOfLatestToast());
        assertTrue(refused.isFinishing());
    }
}
