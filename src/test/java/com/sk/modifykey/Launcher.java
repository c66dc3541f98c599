/*
 * Starts MainActivity under Robolectric with one paired pad and prints the title, the connection
 * state and every key row, marking the highlighted row with "> ". It runs as a JUnit test but
 * asserts nothing.
 */
package com.sk.modifykey;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start, not a test: runs MainActivity as Android does, on a phone whose Bluetooth is on with
 * one paired gamepad, and prints what the window shows. README's start command runs it alone.
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {

    @Test
    public void start() throws Exception {
        Pad pad = new Pad("00:11:22:33:44:55", "GamePad");
        System.out.println(pad.activity.getTitle() + " | " + pad.state());
        ListView list = pad.list();
        int highlighted = pad.highlighted();
        // The adapter is asked for every row, not just the ListView's children, so rows below the
        // screen print too.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Each row as the list draws it when scrolled into view.
            View row = list.getAdapter().getView(i, null, list);
            System.out.println((i == highlighted ? "> " : "  ") + text(row, R.id.tv_keyname) + " = " + text(row, R.id.tv_keyvalue));
        }
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }
}
