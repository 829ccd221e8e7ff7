/*
 * A bound service that owns one BleWrapper and relays its link events to a single registered
 * Callback through a main-looper Handler. A link starts from connect with a chosen device, or from
 * ScanBindDevice, which scans until a result carries the wanted address. When the wrapper reports
 * notifications on, mConnected turns true and an RSSI read repeats every RSSI_PERIOD until the
 * link is lost or closed. Posted events check mCallback when they run, so events already queued
 * are dropped once the callback is set to null.
 */
package com.evrevel.bletriggertool.service_ble;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

/**
 * The app's link to the tire-pressure receiver over Bluetooth LE. Activities bind it, set their
 * Callback, and write frames to the receiver; its notifications come back through onNotify.
 * Callbacks run on the main thread.
 */
public class Service_BLE extends Service {
    /**
     * Milliseconds between RSSI reads, 2000 ms = 2 s; also the delay before the first read after
     * the link is ready.
     */
    private static final int RSSI_PERIOD = 2000;

    /**
     * onServicesDiscovered fires once TX notifications are on, not when discovery ends.
     * onConnectFail covers a missing UART service and a link that drops before reaching the
     * connected state; onDisConnected covers one that drops after it.
     */
    public interface Callback {
        void onConnecting();

        void onWriteSuccess(BluetoothGattCharacteristic characteristic);

        void onServicesDiscovered();

        void onNewRssi(int rssi);

        void onNotify(BluetoothGattCharacteristic characteristic);

        void onConnectFail(String fail);

        void onDisConnected();
    }

    public class LocalBinder extends Binder {
        public Service_BLE getService() {
            return Service_BLE.this;
        }
    }

    /** True once the receiver's notifications are on, until the link is lost. */
    public boolean mConnected = false;
    /**
     * Created in onCreate, so it is null before the service is created.
     */
    public BleWrapper mBleWrapper;
    public String mBluetoothDeviceAddress;
    public String mBluetoothDeviceName;

    private final IBinder mBinder = new LocalBinder();
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private Callback mCallback;
    /**
     * Non-null while a bind scan runs; StopScanBindDevice uses it as the running flag.
     */
    private String mScanAddress;

    private final ScanCallback mScanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            BluetoothDevice device = result.getDevice();
            // After StopScanBindDevice sets this to null, late results from the scan no longer
            // match.
            if (device.getAddress().equals(mScanAddress)) {
                // Stopping first keeps further results of the same scan from starting a second
                // connect.
                StopScanBindDevice();
                connect(device);
            }
        }
    };

    private final Runnable mRssiReader = new Runnable() {
        @Override
        public void run() {
            // The reader stops rescheduling itself once mConnected is false; closeConnect and
            // onLinkLost also remove it from the queue.
            if (!mConnected) return;
            mBleWrapper.readRssi();
            mHandler.postDelayed(this, RSSI_PERIOD);
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        mBleWrapper = new BleWrapper(this);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    @Override
    public void onDestroy() {
        StopScanBindDevice();
        closeConnect();
        super.onDestroy();
    }

    /**
     * Only one callback is held; a new one replaces the old, and null silences every posted event.
     */
    public void setScanCallback(Callback callback) {
        mCallback = callback;
    }

    private BluetoothAdapter getAdapter() {
        BluetoothManager manager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        return manager == null ? null : manager.getAdapter();
    }

    /** Scans for the receiver at address and connects when it shows; false when Bluetooth is off. */
    public boolean ScanBindDevice(String address) {
        BluetoothAdapter adapter = getAdapter();
        // Returns false when there is no adapter, Bluetooth is off, or there is no scanner;
        // mScanAddress is left unchanged in those cases.
        if (adapter == null || !adapter.isEnabled()) return false;
        BluetoothLeScanner scanner = adapter.getBluetoothLeScanner();
        if (scanner == null) return false;
        mScanAddress = address;
        scanner.startScan(mScanCallback);
        return true;
    }

    public void StopScanBindDevice() {
        BluetoothAdapter adapter = getAdapter();
        // With Bluetooth off it returns early, so mScanAddress stays set.
        if (mScanAddress == null || adapter == null || !adapter.isEnabled()) return;
        mScanAddress = null;
        BluetoothLeScanner scanner = adapter.getBluetoothLeScanner();
        if (scanner != null) scanner.stopScan(mScanCallback);
    }

    public void connect(BluetoothDevice device) {
        mBluetoothDeviceAddress = device.getAddress();
        mBluetoothDeviceName = device.getName();
        // Posted before the wrapper starts, so onConnecting reaches the screen before any result
        // of this attempt.
        post(() -> mCallback.onConnecting());
        mBleWrapper.connect(device);
    }

    public void closeConnect() {
        mHandler.removeCallbacks(mRssiReader);
        // The wrapper's close clears its gatt before disconnecting, so a requested close brings no
        // onDisConnected callback.
        mConnected = false;
        mBleWrapper.close();
    }

    /** Writes one frame to the receiver. */
    public void writeRxChar(byte[] data) {
        // The wrapper's result is not passed on; callers learn of success only through
        // onWriteSuccess.
        mBleWrapper.write(data);
    }

    void onLinkReady() {
        mConnected = true;
        mHandler.postDelayed(mRssiReader, RSSI_PERIOD);
        post(() -> mCallback.onServicesDiscovered());
    }

    void onLinkFailed(String reason) {
        post(() -> mCallback.onConnectFail(reason));
    }

    void onLinkLost(boolean wasConnected, String reason) {
        mConnected = false;
        mHandler.removeCallbacks(mRssiReader);
        // Chooses between the two callbacks by whether the GATT link had reached the connected
        // state.
        if (wasConnected) post(() -> mCallback.onDisConnected());
        else post(() -> mCallback.onConnectFail(reason));
    }

    void onWriteSuccess(BluetoothGattCharacteristic characteristic) {
        post(() -> mCallback.onWriteSuccess(characteristic));
    }

    void onNotify(BluetoothGattCharacteristic characteristic) {
        // The characteristic is reused for the next notification, so each callback gets its own.
        BluetoothGattCharacteristic frame = new BluetoothGattCharacteristic(
                characteristic.getUuid(), characteristic.getProperties(), characteristic.getPermissions());
        frame.setValue(characteristic.getValue().clone());
        post(() -> mCallback.onNotify(frame));
    }

    void onNewRssi(int rssi) {
        post(() -> mCallback.onNewRssi(rssi));
    }

    private void post(Runnable call) {
        mHandler.post(() -> {
            // Checked when the event runs, not when it is posted.
            if (mCallback != null) call.run();
        });
    }
}
