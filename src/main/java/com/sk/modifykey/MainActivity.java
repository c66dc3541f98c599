/*
 * Lets the user assign key labels to a fixed list of named actions and exchanges that assignment
 * with a Bluetooth device in 32-byte frames. onCreate and onStart make sure Bluetooth is on, then
 * setupChat builds the list, the buttons and the BluetoothChatService, which reports back through
 * mHandler. Each accepted incoming frame is copied into the shared paramKeyArrayByte buffer and
 * read by keyModify, which moves the selected row, reloads the whole mapping, or assigns a pressed
 * key to the selected row. The Save button encodes itemKeyValueArrayList back into the same buffer
 * and writes it, while fg_save and fg_over control how later replies are handled.
 */
package com.sk.modifykey;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Main Activity that shows the key mapping list and exchanges it with the device over Bluetooth.
 */
public class MainActivity extends Activity {
    // Debugging
    private static final String TAG = "MainActivity";
    /**
     * Gates the lifecycle and Bluetooth debug logs; as a compile-time true constant, every guarded
     * Log call runs.
     */
    private static final boolean D = true;

    // Message types sent from the BluetoothChatService Handler
    public static final int MESSAGE_STATE_CHANGE = 1;
    /**
     * mHandler casts msg.obj to byte[] for MESSAGE_READ (received bytes) and MESSAGE_WRITE (bytes
     * just sent), so the service must attach arrays for these codes.
     */
    public static final int MESSAGE_READ = 2;
    public static final int MESSAGE_WRITE = 3;
    public static final int MESSAGE_DEVICE_NAME = 4;
    public static final int MESSAGE_TOAST = 5;

    // Intent request codes
    private static final int REQUEST_CONNECT_DEVICE = 1;
    /**
     * The result comes back in onActivityResult, where success calls setupChat and refusal
     * finishes the activity.
     */
    private static final int REQUEST_ENABLE_BT = 2;

    // Key names received from the BluetoothChatService Handler
    public static final String DEVICE_NAME = "device_name";
    /**
     * Bundle keys under which the service stores the device name and the toast text that mHandler
     * reads.
     */
    public static final String TOAST = "toast";
    public static String EXTRA_DEVICE_ADDRESS = "device_address";
    /**
     * Set once Save has written a frame; the next accepted frame whose byte 3 is 0xC1 shows the
     * save confirmation and clears it, and frames with other command bytes leave it set.
     */
    private boolean fg_save = false;
    /**
     * Starts true and becomes false for good when a frame arrives whose second byte is not 'E';
     * after that MESSAGE_READ frames are dropped and writeKeySpp sends nothing, though the Save
     * button does not check it.
     */
    private boolean fg_over = true;
    Thread downLoadThread;

    // Layout Views

    private TextView tv_filesize;
    private TextView tv_state;
    private Button button_test;
    private Button button_connect;
    private Button button_save;
    private Button button_default;
    public ListView keyListview;

    // Name of the connected device
    private String mConnectedDeviceName = null;
    // Array adapter for the conversation thread
    private ArrayAdapter<String> mConversationArrayAdapter;

    // Local Bluetooth adapter
    private BluetoothAdapter mBluetoothAdapter = null;
    // Member object for the chat services
    private BluetoothChatService mChatService = null;
    /**
     * Forty-two rows of action name and stored value, in the same order as key_index. Column 1 is
     * what keyModify restores before applying a full mapping frame; rows cleared by a key press
     * are written back here, but a new assignment to the selected row goes only into
     * itemKeyValueArrayList.
     */
    private String[][] itemKeyValue = {{"跳跃", "未定义"}, {"下蹲", "未定义"}, {"匍匐", "未定义"}, {"疾跑", "未定义"}, {"开镜", "未定义"}, {"开火", "未定义"}, {"装填", "未定义"}, {"切换单发/连发", "未定义"}, {"开关地图", "未定义"}, {"打开系统设置", "未定义"},
            {"拿出/收起主武器 1", "未定义"}, {"拿出/收起主武器 2", "未定义"}, {"切换高低抛", "未定义"}, {"开门/关门", "未定义"}, {"自动奔跑", "未定义"}, {"切换当前投掷物", "未定义"}, {"使用当前药品", "未定义"}, {"游泳时上浮", "未定义"}, {"游泳时下沉", "未定义"}, {"车辆前进", "未定义"},
            {"刹车/倒车", "未定义"}, {"左转", "未定义"}, {"右转", "未定义"}, {"摩托抬头", "未定义"}, {"摩托压头", "未定义"}, {"下车", "未定义"}, {"换位", "未定义"}, {"喷射加速", "未定义"}, {"喇叭", "未定义"}, {"伸头/缩头", "未定义"},
            {"跳伞", "未定义"}, {"开伞", "未定义"}, {"手枪", "未定义"}, {"左探头", "未定义"}, {"右探头", "未定义"}, {"上下车", "未定义"}, {"小眼睛", "未定义"}, {"开关背包", "未定义"}, {"开关箱子", "未定义"}, {"拾取第一件物品", "未定义"}, {"开车", "未定义"}, {"开关拾取列表", "未定义"}
    };
    /**
     * Twenty-seven key labels: position k is payload byte 5+k of a frame and, for k below 24, bit
     * k of key_code. Positions 22 to 25 repeat the labels at 10 to 13, so a row holding one of
     * them matches both positions when saved; the last entry equals the default row value and
     * occupies byte 31.
     */
    private String[] keyValueList = {"向上", "向右", "向下", "向左", "A", "B", "X", "Y", "SELECT", "START", "LB", "RB", "LT", "RT", "L3", "R3", "C", "1+", "2+", "3+", "$", "i/M", "LB", "RB", "LT", "RT", "未定义"};
    /**
     * Adapter data with one map per row under the keys tv_keyname and tv_keyvalue; rows are
     * changed by replacing the whole map at an index.
     */
    private ArrayList<Map<String, String>> itemKeyValueArrayList;
    private Map<String, String> tmpkeyValueMap;
    private Map<String, String> keyValueMap;
    private Map<String, String> itemKeyValueMap;
    private MyBaseAdapter baseAdapter;
    private String undefindKey = "未定义";
    /**
     * Row that the next key press is assigned to; row taps set it and navigation bytes move it,
     * always kept between 0 and the list count minus 1.
     */
    private int SelectItem = 0; // 选中第一个
    /**
     * Shared 32-byte buffer: Save builds the outgoing frame here, and MESSAGE_READ overwrites it
     * with each incoming frame before keyModify reads it. An incoming frame shorter than 32 bytes
     * leaves the tail from the previous contents.
     */
    byte[] paramKeyArrayByte = new byte[32];
    /**
     * One action code per row of itemKeyValue, 42 entries in the same order. Saving writes
     * key_index[i] into the slot of row i's key, and reading looks a slot value up here to find
     * its row.
     */
    static byte[] key_index = {(byte) 0x06, (byte) 0x05, (byte) 0x04, (byte) 0x03, (byte) 0x01, (byte) 0x00, (byte) 0x0F, (byte) 0x0E, (byte) 0x0D, (byte) 0x0C,
            (byte) 0x0B, (byte) 0x0A, (byte) 0x09, (byte) 0x08, (byte) 0x17, (byte) 0x16, (byte) 0x15, (byte) 0x14, (byte) 0x13, (byte) 0x12,
            (byte) 0x11, (byte) 0x10, (byte) 0x1F, (byte) 0x1E, (byte) 0x1D, (byte) 0x1C, (byte) 0x1B, (byte) 0x1A, (byte) 0x19, (byte) 0x18,
            (byte) 0x27, (byte) 0x26, (byte) 0x25, (byte) 0x24, (byte) 0x23, (byte) 0x22, (byte) 0x21,
            (byte) 0x20, (byte) 0x2F, (byte) 0x2E, (byte) 0x2D, (byte) 0x2C};

    private int key_LB = 0;
    private int key_RB = 0;
    private int key_LT = 0;
    private int key_RT = 0;
    private AlertDialog alert;

    private int key_code;
    private String open_filename;
    private String mynamestr;
    private String mynamestr2;

    /**
     * Set to 1 by isp_handshank just before its command is written.
     */
    public int MCT_ISP_STATE = 0;
    public int MCT_ISP_LEN = 0;
    /**
     * These four bytes name the asset that checkIspFile tries to open.
     */
    public byte[] checkcode = {0, 0, 0, 0};
    /**
     * Set to 1 by checkIspFile when the asset opens.
     */
    public int FILE_CHECK_OK = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (D) Log.e(TAG, "+++ ON CREATE +++");

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        // setStatusBarColor exists only from API 21, so older systems get a translucent status bar
        // instead of a solid color.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setStatusBarColor(0xFF63D7A6);
        } else {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS, WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        }

        // Set up the window layout
        setContentView(R.layout.activity_main);

        // Get local Bluetooth adapter
        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

        // If the adapter is null, then Bluetooth is not supported
        if (mBluetoothAdapter == null) {
            // Without an adapter nothing below can work, so the activity shows a message, finishes
            // and returns before any setup.
            Toast.makeText(this, getString(R.string.not_connected),
                    Toast.LENGTH_LONG).show();
            finish();
            return;
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        if (D) Log.e(TAG, "++ ON START ++");

        // If BT is not on, request that it be enabled.
        // setupChat() will then be called during onActivityResult
        if (!mBluetoothAdapter.isEnabled()) {
            // setupChat is deferred to onActivityResult, so mChatService stays null until the user
            // accepts.
            Intent enableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            startActivityForResult(enableIntent, REQUEST_ENABLE_BT);
            // Otherwise, setup the session
        } else {
            // mChatService is assigned at the end of setupChat, so this check runs setup only once
            // per activity instance even though onStart repeats.
            if (mChatService == null) setupChat();
        }
    }

    @Override
    public synchronized void onResume() {
        super.onResume();
        if (D) Log.e(TAG, "+ ON RESUME +");

        // Performing this check in onResume() covers the case in which BT was
        // not enabled during onStart(), so we were paused to enable it...
        // onResume() will be called when ACTION_REQUEST_ENABLE activity returns.
        if (mChatService != null) {
            // Only if the state is STATE_NONE do we know that we haven't started already
            if (mChatService.getState() == BluetoothChatService.STATE_NONE) {
                // Start the Bluetooth chat services
                mChatService.start();
            }
        }
    }

    /**
     * Builds the row list and its adapter, wires the buttons and creates the service last; the
     * button handlers read mChatService only when clicked, so a tap before this finishes is not
     * expected.
     */
    private void setupChat() {
        Log.d(TAG, "setupChat()");
        // Initialize the array adapter for the conversation thread
        mConversationArrayAdapter = new ArrayAdapter<String>(this, R.layout.message);
        tv_state = findViewById(R.id.tv_state);
        tv_state.setText(getResources().getString(R.string.unconnected));

        keyListview = findViewById(R.id.keylistview);
        itemKeyValueArrayList = new ArrayList<Map<String, String>>();
        // A new map per row is built from itemKeyValue because keyModify later replaces entries
        // rather than editing them.
        for (int i = 0; i < itemKeyValue.length; i++) {
            itemKeyValueMap = new HashMap<String, String>();
            itemKeyValueMap.put("tv_keyname", itemKeyValue[i][0]);
            itemKeyValueMap.put("tv_keyvalue", itemKeyValue[i][1]);
            itemKeyValueArrayList.add(itemKeyValueMap);
        }

        baseAdapter = new MyBaseAdapter(itemKeyValueArrayList, this);
        keyListview.setAdapter(baseAdapter);
        // 设置选中第一个
        baseAdapter.setSelectedPosition(0);
        // Invalidating forces the list to redraw so the highlight on row 0 shows at once.
        baseAdapter.notifyDataSetInvalidated();

        keyListview.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position,
                                    long id) {
                Log.i("----0000----", "--" + itemKeyValue[position][1]);
                // The tapped row becomes the target of the next key-press frame handled in
                // keyModify.
                SelectItem = position;

                baseAdapter.setSelectedPosition(position);
                baseAdapter.notifyDataSetInvalidated();


            }
        });

        button_save = findViewById(R.id.button_save);
        button_save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.i("MainActivity", "fx-spp-save: ********0===");
                // Every byte starts as 0xff, so header gaps and slots that no row claims are sent
                // as 0xff.
                for (int k = 0; k < 32; k++) {
                    paramKeyArrayByte[k] = (byte) 0xff;
                }

                // "MDY" command header
                paramKeyArrayByte[0] = 'M';
                paramKeyArrayByte[1] = 'D';
                paramKeyArrayByte[2] = 'Y';
                // Bytes 3 and 4 are fixed command bytes; the key payload occupies bytes 5 to 31.
                paramKeyArrayByte[3] = (byte) 0xB1;
                paramKeyArrayByte[4] = (byte) 0xA3;


                // Example: row 4 has key_index 0x01; if it holds "A" (keyValueList index 4), byte
                // 5+4 = 9 becomes 0x01.
                for (int i = 0; i < itemKeyValue.length; i++) {

                    Log.i("MainActivity", "fx-spp-: ----" + itemKeyValue[i][1]);
                    for (int k = 0; k < keyValueList.length; k++) {

                        // Compares against the list value, not itemKeyValue[i][1] from the log
                        // line; when several rows hold the same label, the later row wins that
                        // slot.
                        if (keyValueList[k].equals(itemKeyValueArrayList.get(i).get("tv_keyvalue"))) {

                            paramKeyArrayByte[5 + k] = key_index[i];
                        }
                    }

                }
                // All 32 bytes are sent, including unclaimed 0xff slots.
                mChatService.write(paramKeyArrayByte, 0, paramKeyArrayByte.length);
                // Marks that the device's 0xC1 reply should trigger the save-confirmation dialog.
                fg_save = true;
            }
        });
        button_connect = findViewById(R.id.button_connect);
        // The button label depends on the static sk_isp_connect flag of BluetoothChatService being
        // 1.
        if (BluetoothChatService.sk_isp_connect == 1)
            button_connect.setText(getString(R.string.connectsh));
        button_connect.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // DeviceListActivity hands the chosen address back to onActivityResult under
                // REQUEST_CONNECT_DEVICE.
                Intent serverIntent = new Intent(MainActivity.this, DeviceListActivity.class);
                startActivityForResult(serverIntent, REQUEST_CONNECT_DEVICE);
            }
        });

        button_default = findViewById(R.id.button_default);
        button_default.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mChatService.getState() == BluetoothChatService.STATE_CONNECTED) {
                    // Sent only while the service is connected.
                    writeKeySpp((byte) 0xB4);
                    // The dialog appears right after the command is queued; it does not wait for a
                    // reply.
                    showDialogTip(getString(R.string.defaulediscript));

                }
            }
        });

        // Initialize the BluetoothChatService to perform bluetooth connections
        mChatService = new BluetoothChatService(this, mHandler);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Passes keys through unchanged; keys that change the mapping arrive in Bluetooth frames
        // handled by keyModify.
        return super.onKeyDown(keyCode, event);

    }


    @Override
    public boolean onGenericMotionEvent(MotionEvent event) {
        return super.onGenericMotionEvent(event);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        return super.dispatchKeyEvent(event);
    }

    @Override
    public synchronized void onPause() {
        super.onPause();
        if (D) Log.e(TAG, "- ON PAUSE -");
    }

    @Override
    public void onStop() {
        super.onStop();
        if (D) Log.e(TAG, "-- ON STOP --");
    }

    @Override
    public void onDestroy() {
        // The service is stopped only if setupChat ran; it stays null when Bluetooth was never
        // enabled.
        super.onDestroy();
        // Stop the Bluetooth chat services
        if (mChatService != null) mChatService.stop();
        if (D) Log.e(TAG, "--- ON DESTROY ---");
    }

    private void ensureDiscoverable() {
        if (D) Log.d(TAG, "ensure discoverable");
        // Requests 300 seconds of discoverability only when the adapter is not already connectable
        // and discoverable.
        if (mBluetoothAdapter.getScanMode() !=
                BluetoothAdapter.SCAN_MODE_CONNECTABLE_DISCOVERABLE) {
            Intent discoverableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE);
            discoverableIntent.putExtra(BluetoothAdapter.EXTRA_DISCOVERABLE_DURATION, 300);
            startActivity(discoverableIntent);
        }
    }

    /**
     * Builds an asset name from the first len bytes, two uppercase hex digits each; for example
     * {0x1A, 0x02, 0x00, 0xFF} with len 4 gives "MCT_1A0200FF.ISP".
     */
    public String bytesToHexName(byte[] src, int len) {
        StringBuilder stringBuilder = new StringBuilder("MCT_");
        // Null or empty input returns null; len must not exceed src.length or indexing throws
        // ArrayIndexOutOfBoundsException.
        if (src == null || src.length <= 0) {
            return null;
        }
        for (int i = 0; i < len; i++) {
            int v = src[i] & 0xFF;
            if (v == 0) {
                stringBuilder.append("00");
            } else {
                // Values 1 to 15 get a leading zero and zero is written as "00", so every byte
                // takes exactly two characters.
                if (v > 15) {
                    String hv = Integer.toHexString(v).toUpperCase();
                    stringBuilder.append(hv);
                } else {
                    String hv = "0" + Integer.toHexString(v).toUpperCase();
                    stringBuilder.append(hv);
                }
            }
        }
        stringBuilder.append(".ISP");
        return stringBuilder.toString();
    }

    /**
     * Writes each byte as uppercase hex plus a space, with no padding except for zero: {0x00,
     * 0x05, 0xAB} gives "00 5 AB ".
     */
    public String bytesToHexString(byte[] src, int len) {
        StringBuilder stringBuilder = new StringBuilder("");
        if (src == null || src.length <= 0) {
            return null;
        }

        for (int i = 0; i < len; i++) {
            int v = src[i] & 0xFF;
            if (v == 0) {
                stringBuilder.append("00 ");
            } else {
                String hv = Integer.toHexString(v).toUpperCase() + " ";
                stringBuilder.append(hv);
            }
        }
        return stringBuilder.toString();
    }

    /**
     * Produces the same output as bytesToHexString for the same input.
     */
    public String bytesToPerString(byte[] src, int len) {
        StringBuilder stringBuilder = new StringBuilder("");
        if (src == null || src.length <= 0) {
            return null;
        }

        for (int i = 0; i < len; i++) {
            int v = src[i] & 0xFF;
            if (v == 0) {
                stringBuilder.append("00 ");
            } else {
                String hv = Integer.toHexString(v).toUpperCase() + " ";
                stringBuilder.append(hv);
            }
        }
        return stringBuilder.toString();
    }

    /**
     * Fills a 32-byte array but sends only its first 10 bytes: three fixed bytes, the caller's
     * isp_head, then fixed values. MCT_ISP_STATE is set before the write.
     */
    private void isp_handshank(byte isp_head) {
        byte[] mctspp_cmd = new byte[32];
        mctspp_cmd[0] = 0x4D;
        mctspp_cmd[1] = 0x43;
        mctspp_cmd[2] = 0x54;
        mctspp_cmd[3] = isp_head;
        mctspp_cmd[4] = 0x0A;
        mctspp_cmd[5] = 0x00;
        mctspp_cmd[6] = 0x03;
        mctspp_cmd[7] = 0x09;
        mctspp_cmd[8] = 0x00;
        mctspp_cmd[9] = 0x00;
        MCT_ISP_STATE = 1;

        mChatService.write(mctspp_cmd, 0, 10);

    }

    void writeKeySpp(byte CMD) {


        // Sends a 32-byte frame of the three header bytes, then CMD at byte 3 and zeros after it;
        // once fg_over is false it sends nothing.
        if (fg_over) {

            byte[] writeKeyByte = new byte[32];

            // "MDY" command header
            writeKeyByte[0] = 'M';
            writeKeyByte[1] = 'D';
            writeKeyByte[2] = 'Y';
            writeKeyByte[3] = CMD;

            mChatService.write(writeKeyByte, 0, writeKeyByte.length);
        }
    }

    /**
     * Checks whether an asset named from checkcode exists and records the result in FILE_CHECK_OK.
     */
    private void checkIspFile() {
        InputStream is = null;

        try {

            // This local variable shadows the field of the same name, so the field is not updated.
            String open_filename = bytesToHexName(checkcode, 4);
            Log.i(TAG, "read-file-data-fx: " + open_filename);
            is = getAssets().open(open_filename);
            if (is != null) FILE_CHECK_OK = 1;
            else FILE_CHECK_OK = 0;

        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

    }

    /**
     * Shows a plain message with an OK button; its empty listener leaves only the dialog's default
     * dismissal.
     */
    private void showDialogTip(String str) {
        AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
        //设置提示
        builder.setMessage(str);
        //确定提示框
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });


        AlertDialog dialog = builder.create();

        dialog.show();
    }

    /**
     * Reads the frame in paramKeyArrayByte in two independent steps: byte 7 may move the
     * selection, then byte 3 picks a full mapping reload or a single key assignment. Any other
     * command byte changes nothing beyond the selection.
     */
    private void keyModify() {
        Log.i("MainActivity", "fx-spp-read: t===" + bytesToHexString(paramKeyArrayByte, 32));
        // Byte 7 of 0x01 or 0x08 moves the selection up and 0x02 or 0x04 moves it down, clamped at
        // the ends; for example SelectItem 0 stays 0 on 0x01.
        if ((paramKeyArrayByte[7] == 0x01) || (paramKeyArrayByte[7] == 0x08)) {

            if (SelectItem > 0) SelectItem--;
            baseAdapter.setSelectedPosition(SelectItem);
            baseAdapter.notifyDataSetInvalidated();
        } else if ((paramKeyArrayByte[7] == 0x02) || (paramKeyArrayByte[7] == 0x04)) {

            Log.i("MainActivity", "fx-spp-read: *******===" + keyListview.getCount());
            if (SelectItem < keyListview.getCount() - 1) SelectItem++;
            baseAdapter.setSelectedPosition(SelectItem);
            baseAdapter.notifyDataSetInvalidated();
        }

        // Command 0xC2, 0xC3 or 0xC4 carries a whole mapping in bytes 5 to 31; 0xF0 carries a key
        // press in bytes 4 to 7.
        if ((paramKeyArrayByte[3] == (byte) 0xC4) || (paramKeyArrayByte[3] == (byte) 0xC2) || (paramKeyArrayByte[3] == (byte) 0xC3)) {

            // Every row is first reset to its itemKeyValue value, so rows that the frame does not
            // name show their stored value.
            for (int i = 0; i < itemKeyValue.length; i++) {
                itemKeyValueMap = new HashMap<String, String>();
                itemKeyValueMap.put("tv_keyname", itemKeyValue[i][0]);
                itemKeyValueMap.put("tv_keyvalue", itemKeyValue[i][1]);
                itemKeyValueArrayList.set(i, itemKeyValueMap);
            }
            // Slot i stands for key keyValueList[i-5], and its value is searched in key_index to
            // find the row. Example: byte 9 = 0x01 matches key_index[4], so row 4 shows "A".
            for (int i = 5; i < 32; i++) {
                if (paramKeyArrayByte[i] < 254) {
                    for (int j = 0; j < key_index.length; j++) {
                        Log.i("MainActivity", "fx-spp-read: **001**" + paramKeyArrayByte[i] + "---" + key_index[j]);
                        if (paramKeyArrayByte[i] == key_index[j]) {

                            Log.i("MainActivity", "fx-spp-read002===" + i + "j=" + j);
                            itemKeyValueMap = new HashMap<String, String>();
                            itemKeyValueMap.put("tv_keyname", itemKeyValueArrayList.get(j).get("tv_keyname"));
                            itemKeyValueMap.put("tv_keyvalue", keyValueList[i - 5]);
                            itemKeyValueArrayList.set(j, itemKeyValueMap);
                            baseAdapter.updataView(j, keyListview, itemKeyValueMap);
                        }
                    }
                }
            }
            // Redraws the rows that the reset above changed but the packet left out.
            baseAdapter.notifyDataSetChanged();

        } else if ((Integer.toHexString(paramKeyArrayByte[3] & 0xff).equals("f0"))) {

            // Assembles bytes 4 to 7 into key_code with byte 4 as the lowest; byte 4 = 0x10 alone
            // sets bit 4, which selects keyValueList[4], "A".
            key_code = paramKeyArrayByte[4] | (paramKeyArrayByte[5] << 8) | (paramKeyArrayByte[6] << 16) | (paramKeyArrayByte[7] << 24);
            Log.i("MainActivity", "fx-spp-key_code: " + key_code);
            if (SelectItem != -1) {
                keyValueMap = new HashMap<String, String>();

                // Only bits 0 to 23 are examined, in keyValueList order, and the return below
                // means the lowest set bit alone is applied.
                for (int i = 0; i < 24; i++) {

                    if ((key_code & (0x01 << i)) != 0) {
                        key_LB = 0;
                        key_RB = 0;
                        key_LT = 0;
                        key_RT = 0;

                        for (int j = 0; j < itemKeyValue.length; j++) {

                            Log.i("MainActivity", "fx-spp-: " + keyValueList[i] + "----" + itemKeyValue[j][1]);
                            // Clear any other item already mapped to the pressed key
                            if (keyValueList[i].equals(itemKeyValueArrayList.get(j).get("tv_keyvalue"))) {
                                Log.i("MainActivity", "fx-spp-: " + "---==******jj*===--" + j);
                                tmpkeyValueMap = new HashMap<String, String>();
                                // Cleared rows are also written back to itemKeyValue, so a later
                                // full-mapping reset keeps them cleared.
                                itemKeyValue[j][1] = getString(R.string.keydefault);
                                tmpkeyValueMap.put("tv_keyname", itemKeyValue[j][0]);
                                tmpkeyValueMap.put("tv_keyvalue", itemKeyValue[j][1]);
                                itemKeyValueArrayList.set(j, tmpkeyValueMap);

                                baseAdapter.updataView(j, keyListview, tmpkeyValueMap);
                            }
                        }
                        Log.i("MainActivity", "fx-spp-******i: " + i);
                        // The new label goes only into the list, not itemKeyValue, so a later 0xC2
                        // to 0xC4 frame resets it unless that frame includes it.
                        keyValueMap.put("tv_keyname", itemKeyValueArrayList.get(SelectItem).get("tv_keyname"));
                        keyValueMap.put("tv_keyvalue", keyValueList[i]);
                        itemKeyValueArrayList.set(SelectItem, keyValueMap);

                        Log.i("MainActivity", "tv_keyvalue-: " + itemKeyValueArrayList.get(SelectItem).get("tv_keyvalue"));

                        baseAdapter.updataView(SelectItem, keyListview, keyValueMap);
                        // Stops after the first set bit, so one frame assigns at most one key.
                        return;
                    }
                }
            }
        }
    }


    /**
     * The Handler that gets information back from the BluetoothChatService
     */
    private final Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Handler() binds to the looper of the thread that builds the activity, so these cases
            // run on the UI thread and may touch views.
            switch (msg.what) {
                case MESSAGE_STATE_CHANGE:
                    if (D) Log.i(TAG, "MESSAGE_STATE_CHANGE: " + msg.arg1);
                    switch (msg.arg1) {
                        case BluetoothChatService.STATE_CONNECTED:
                            // The log list restarts with each connection.
                            mConversationArrayAdapter.clear();
                            break;
                    }
                    break;
                case MESSAGE_WRITE:
                    byte[] writeBuf = (byte[]) msg.obj;
                    // construct a string from the buffer
                    String writeMessage = new String(writeBuf);
                    // The bytes are decoded with the platform default charset only to build the
                    // log line, so binary bytes show as arbitrary characters.
                    mConversationArrayAdapter.add("Me:  " + writeMessage);
                    Log.i(TAG, "fx-spp-write*** " + writeMessage);
                    break;


                case MESSAGE_READ:
                    byte[] readBuf = (byte[]) msg.obj;

                    if (fg_over) {
                        // A frame is accepted only when its second byte is 'E'; any other frame
                        // shows the update prompt and switches frame handling off.
                        if (readBuf[1] == 'E') {
                            // Copies at most 32 bytes and stops at index 31, so longer frames are
                            // cut off.
                            for (int i = 0; i < readBuf.length; i++) {
                                paramKeyArrayByte[i] = readBuf[i];
                                if (i >= 31) {
                                    break;
                                }
                            }


                            // The confirmation needs both a pending save and command byte 0xC1;
                            // keyModify still runs on that frame below.
                            if (fg_save == true) {
                                if (paramKeyArrayByte[3] == (byte) 0xC1) {

                                    showDialogTip(getString(R.string.saveok));
                                    fg_save = false;
                                }
                            }

                            keyModify();
                        } else {
                            showDialogTip(getString(R.string.undatesoft));
                            fg_over = false;

                        }


                    }
                    break;
                case MESSAGE_DEVICE_NAME:
                    // save the connected device's name
                    mConnectedDeviceName = msg.getData().getString(DEVICE_NAME);
                    Toast.makeText(getApplicationContext(), "连接 " + mConnectedDeviceName, Toast.LENGTH_SHORT).show();
                    tv_state.setText(getResources().getString(R.string.connected));
                    // Right after connecting, the app sends command 0xB3 through writeKeySpp, and
                    // any reply arrives here as MESSAGE_READ.
                    writeKeySpp((byte) 0xB3);
                    break;
                case MESSAGE_TOAST:
                    // Besides showing the service's text, this case resets the state label to
                    // unconnected.
                    Toast.makeText(getApplicationContext(), msg.getData().getString(TOAST), Toast.LENGTH_SHORT).show();
                    tv_state.setText(getResources().getString(R.string.unconnected));
                    break;
            }
        }
    };

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (D) Log.d(TAG, "onActivityResult " + resultCode);
        switch (requestCode) {
            // On RESULT_OK the returned Intent is expected to carry the address extra, which is
            // passed to getRemoteDevice.
            case REQUEST_CONNECT_DEVICE:

                // When DeviceListActivity returns with a device to connect
                if (resultCode == Activity.RESULT_OK) {
                    // Get the device MAC address
                    String address = data.getExtras()
                            .getString(DeviceListActivity.EXTRA_DEVICE_ADDRESS);

                    // Get the BLuetoothDevice object
                    BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(address);
                    // Attempt to connect to the device
                    mChatService.connect(device);
                }
                break;
            case REQUEST_ENABLE_BT:
                // When the request to enable Bluetooth returns
                if (resultCode == Activity.RESULT_OK) {
                    // Bluetooth is now enabled, so set up a chat session
                    setupChat();
                } else {
                    // User did not enable Bluetooth or an error occurred
                    Log.d(TAG, "BT not enabled");
                    // The activity cannot work without Bluetooth, so it finishes after telling the
                    // user.
                    Toast.makeText(this, R.string.bt_not_enabled_leaving, Toast.LENGTH_SHORT).show();
                    finish();
                }
        }
    }

    /**
     * Cancels any running scan before starting a new one, so each call restarts discovery.
     */
    private void doDiscovery() {
        if (D) Log.d(TAG, "doDiscovery()");
        // If we're already discovering, stop it
        if (mBluetoothAdapter.isDiscovering()) {
            mBluetoothAdapter.cancelDiscovery();
        }
        // Request discover from BluetoothAdapter
        mBluetoothAdapter.startDiscovery();
    }


    // The action listener for the EditText widget, to listen for the return key
    private TextView.OnEditorActionListener mWriteListener
            = new TextView.OnEditorActionListener() {
        @Override
        public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
            // The && checks actionId first, so event is dereferenced only for IME_NULL actions.
            if (actionId == EditorInfo.IME_NULL && event.getAction() == KeyEvent.ACTION_UP) {
                view.getText().toString();
            }
            if (D) Log.i(TAG, "END onEditorAction");
            // Returns true for every action, so the editor's own handling never runs.
            return true;
        }
    };


}
