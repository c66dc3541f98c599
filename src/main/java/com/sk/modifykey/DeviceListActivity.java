/*
 * Shows each bonded device as its name and address on two rows of text and returns the tapped
 * device's address to the caller as the result extra.
 */
package com.sk.modifykey;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;

/**
 * Lists the paired devices; the one tapped is returned to MainActivity by its address.
 */
public class DeviceListActivity extends Activity {
    /**
     * Shares MainActivity's key, so the sender and the reader use one extra name.
     */
    public static String EXTRA_DEVICE_ADDRESS = MainActivity.EXTRA_DEVICE_ADDRESS;

    /**
     * Parallel to the adapter rows: index i holds row i's address, so a tapped position maps
     * straight to its device.
     */
    private final ArrayList<String> mAddresses = new ArrayList<String>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.device_list);
        // Back leaves this result, so MainActivity connects to nothing.
        setResult(Activity.RESULT_CANCELED);

        ArrayAdapter<String> pairedDevices = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1);
        // Both lists fill in the same order, keeping the two indexes aligned.
        for (BluetoothDevice device : BluetoothAdapter.getDefaultAdapter().getBondedDevices()) {
            pairedDevices.add(device.getName() + "\n" + device.getAddress());
            mAddresses.add(device.getAddress());
        }

        ListView list = findViewById(R.id.paired_devices);
        list.setAdapter(pairedDevices);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent();
                intent.putExtra(EXTRA_DEVICE_ADDRESS, mAddresses.get(position));
                // RESULT_OK replaces the RESULT_CANCELED set in onCreate, only once a row is
                // tapped.
                setResult(Activity.RESULT_OK, intent);
                finish();
            }
        });
    }
}
