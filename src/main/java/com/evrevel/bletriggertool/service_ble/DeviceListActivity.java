/*
 * Runs a BLE scan from onCreate until onDestroy, lists each device found once, and returns the
 * tapped device to the caller. mDevices and the adapter's rows grow in step, so a tapped position
 * indexes the device shown on that row. The result is set to canceled up front, so leaving without
 * a tap reports RESULT_CANCELED.
 */
package com.evrevel.bletriggertool.service_ble;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.Intent;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.evrevel.bletriggertool.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Scans for receivers and lists them by name and address; the one chosen goes back to the caller
 * under BluetoothDevice.EXTRA_DEVICE with RESULT_OK.
 */
public class DeviceListActivity extends Activity {
    /**
     * Row i of mAdapter shows mDevices.get(i); both only grow.
     */
    private final List<BluetoothDevice> mDevices = new ArrayList<>();
    private ArrayAdapter<String> mAdapter;
    private BluetoothLeScanner mScanner;

    private final ScanCallback mScanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            BluetoothDevice device = result.getDevice();
            // A scan reports the same device many times; only its first result adds a row.
            if (mDevices.contains(device)) return;
            mDevices.add(device);
            mAdapter.add(device.getName() + "\n" + device.getAddress());
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_device_list);
        // Stays in force unless a row is tapped.
        setResult(Activity.RESULT_CANCELED);

        mAdapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1);
        ListView list = findViewById(R.id.new_devices);
        list.setAdapter(mAdapter);
        list.setOnItemClickListener((parent, view, position, id) -> {
            Intent intent = new Intent();
            intent.putExtra(BluetoothDevice.EXTRA_DEVICE, mDevices.get(position));
            setResult(Activity.RESULT_OK, intent);
            finish();
        });

        mScanner = BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner();
        // With no scanner, for example when Bluetooth is off, no scan starts and the list stays
        // empty.
        if (mScanner != null) mScanner.startScan(mScanCallback);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // stopScan needs the same callback instance that startScan got.
        if (mScanner != null) mScanner.stopScan(mScanCallback);
    }
}
