/*
 * Plays the connected pad's packets into MainActivity: key presses, key tables, highlight moves
 * and the old-firmware header. It checks the rows, the highlight, the packets written back and the
 * dialogs shown. Each test starts from a fresh connection, with the greeting already drained.
 */
package com.sk.modifykey;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** The key list played from a connected pad. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityPadTest {
    private Pad pad;

    @Before
    public void connect() throws Exception {
        pad = new Pad("00:11:22:33:44:55", "GamePad");
        pad.connect();
        // Drains the greeting, so later written() calls return only what each test causes.
        pad.written(); // MDY B3
    }

    /** A key press: 'M','E',_,F0 and the key bits in bytes 4..7. */
    private void press(int bit) throws Exception {
        int code = 1 << bit;
        // For bit 4, code is 0x10, so bytes 4..6 are 0x10, 0x00, 0x00; bits 0..23 fit in those
        // three bytes.
        pad.send('M', 'E', 0, 0xF0, code & 0xFF, (code >> 8) & 0xFF, (code >> 16) & 0xFF, 0);
    }

    /** A table: 'M','E',_,command, then pairs of keyValueList position and the row holding it. */
    private void table(int command, int... keyAndRow) throws Exception {
        byte[] packet = new byte[32];
        // Positions left out stay 0xFF.
        Arrays.fill(packet, (byte) 0xFF);
        packet[0] = 'M';
        packet[1] = 'E';
        packet[3] = (byte) command;
        for (int i = 0; i < keyAndRow.length; i += 2) {
            // For table(0xC2, 0, 0, 1, 1, 4, 3), byte 5 gets key_index[0], byte 6 gets
            // key_index[1] and byte 9 gets key_index[3].
            packet[5 + keyAndRow[i]] = MainActivity.key_index[keyAndRow[i + 1]];
        }
        pad.sendRaw(packet);
    }

    private String value(int row) {
        return pad.row(row, R.id.tv_keyvalue);
    }

    private String dialog() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // null when no dialog has been shown yet.
        return dialog == null ? null : shadowOf(dialog).getMessage().toString();
    }

    @Test
    public void tappedRowTakesTheNextKeyPress() throws Exception {
        shadowOf(pad.list()).performItemClick(2);
        assertEquals(2, pad.highlighted());

        press(4);
        // Bit 4 lands on the tapped row as "A"; row 0 keeps its undefined text.
        assertEquals("A", value(2));
        assertEquals("未定义", value(0));
    }

    @Test
    public void tableShowsEachRowsKeyAndRedrawsTheRowsItLeavesOut() throws Exception {
        table(0xC2, 0, 0, 1, 1, 4, 3);
        assertEquals("向上", value(0));
        assertEquals("向右", value(1));
        assertEquals("A", value(3));

        // Position 4 is left out this time, so row 3 goes back to undefined.
        table(0xC4, 0, 0, 1, 1);
        assertEquals("向上", value(0));
        assertEquals("未定义", value(3));
    }

    @Test
    public void keyPressMovesTheKeyToTheSelectedRow() throws Exception {
        press(5);
        // Row 0 is highlighted at start, so the first press fills it.
        assertEquals("B", value(0));

        shadowOf(pad.list()).performItemClick(1);
        press(5);
        assertEquals("B", value(1));
        // Pressing the same key for row 1 moves it there, leaving row 0 showing the keydefault
        // text.
        assertEquals(pad.activity.getString(R.string.keydefault), value(0));
    }

    @Test
    public void padMovesTheHighlightWithinTheList() throws Exception {
        // Bits in byte 7 move the highlight; the expected rows show it stays within 0..41 at both
        // ends.
        pad.send('M', 'E', 0, 0, 0, 0, 0, 0x01);
        assertEquals(0, pad.highlighted());
        pad.send('M', 'E', 0, 0, 0, 0, 0, 0x02);
        pad.send('M', 'E', 0, 0, 0, 0, 0, 0x04);
        assertEquals(2, pad.highlighted());
        pad.send('M', 'E', 0, 0, 0, 0, 0, 0x08);
        assertEquals(1, pad.highlighted());

        shadowOf(pad.list()).performItemClick(41);
        pad.send('M', 'E', 0, 0, 0, 0, 0, 0x02);
        assertEquals(41, pad.highlighted());
    }

    @Test
    public void saveSendsTheTableAndShowsThePadsConfirmation() throws Exception {
        press(4);
        pad.activity.findViewById(R.id.button_save).performClick();

        // Expected save packet: MDY, B1, A3, then 0xFF filler; position 4 holds row 0's index from
        // the press, and byte 31 holds row 41's.
        byte[] expected = new byte[32];
        Arrays.fill(expected, (byte) 0xFF);
        expected[0] = 'M';
        expected[1] = 'D';
        expected[2] = 'Y';
        expected[3] = (byte) 0xB1;
        expected[4] = (byte) 0xA3;
        expected[5 + 4] = MainActivity.key_index[0];
        expected[31] = MainActivity.key_index[41];
        assertArrayEquals(expected, pad.written());
        // No dialog yet; only the pad's C1 reply shows saveok.
        assertNull(dialog());

        pad.send('M', 'E', 0, 0xC1);
        assertEquals(pad.activity.getString(R.string.saveok), dialog());
    }

    @Test
    public void defaultIsSentOnlyWhenConnected() throws Exception {
        pad.activity.findViewById(R.id.button_default).performClick();
        assertArrayEquals(Pad.mdy(0xB4), pad.written());
        assertEquals(pad.activity.getString(R.string.defaulediscript), dialog());

        Pad offline = new Pad();
        offline.activity.findViewById(R.id.button_default).performClick();
        // Pad() has no device, so its click writes nothing, and the connected pad must have
        // received nothing more.
        assertEquals(0, pad.written().length);
    }

    @Test
    public void oldFirmwareStopsTheExchange() throws Exception {
        // 'X' in place of 'E' in the header.
        pad.send('M', 'X', 0, 0xC2);
        assertEquals(pad.activity.getString(R.string.undatesoft), dialog());

        // After that header, tables are ignored and Default writes nothing.
        table(0xC2, 0, 0);
        assertEquals("未定义", value(0));
        pad.activity.findViewById(R.id.button_default).performClick();
        assertEquals(0, pad.written().length);
    }
}
