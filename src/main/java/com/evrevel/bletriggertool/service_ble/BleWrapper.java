/*
 * Wraps one Android GATT connection to a receiver and turns its callbacks into calls on
 * Service_BLE. connect closes any earlier link, then opens a new one. Once the state is connected,
 * services are discovered, the RX characteristic is kept for write, and TX notifications are
 * turned on by writing the CCCD. The completion of that write is reported as onLinkReady. A drop
 * clears mGatt and mRxChar and reports onLinkLost, while a missing UART service reports
 * onLinkFailed. mGatt, mRxChar and mConnected are the state shared by these callbacks and by
 * write, readRssi and close.
 */
package com.evrevel.bletriggertool.service_ble;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;

import java.util.UUID;

/**
 * The GATT link to one receiver: connects, finds the UART service, turns on the notifications of
 * its TX characteristic and writes frames to its RX characteristic. Events go to Service_BLE.
 * A state change waits for connect to return, so it always finds the link it belongs to.
 */
public class BleWrapper extends BluetoothGattCallback {
    public static final UUID UART_SERVICE = UUID.fromString("6E400001-B5A3-F393-E0A9-E50E24DCCA9E");
    public static final UUID RX_CHAR = UUID.fromString("6E400002-B5A3-F393-E0A9-E50E24DCCA9E");
    public static final UUID TX_CHAR = UUID.fromString("6E400003-B5A3-F393-E0A9-E50E24DCCA9E");
    /**
     * The standard Client Characteristic Configuration descriptor; writing
     * ENABLE_NOTIFICATION_VALUE to it lets the receiver push TX notifications.
     */
    public static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805F9B34FB");

    /** True while the GATT connection is up. */
    public boolean mConnected = false;

    private final Service_BLE mService;
    private BluetoothGatt mGatt;
    /**
     * Set only after discovery finds both characteristics; while null, write returns false.
     */
    private BluetoothGattCharacteristic mRxChar;

    public BleWrapper(Service_BLE service) {
        mService = service;
    }

    public synchronized void connect(BluetoothDevice device) {
        // Closing first keeps a second connect from leaving the earlier GATT client open; close
        // also resets mConnected.
        close();
        // autoConnect false makes one direct attempt; TRANSPORT_LE keeps a dual-mode device on LE.
        mGatt = device.connectGatt(mService, false, this, BluetoothDevice.TRANSPORT_LE);
    }

    public boolean write(byte[] data) {
        if (mGatt == null || mRxChar == null) return false;
        mRxChar.setValue(data);
        // true only means the stack accepted the write; completion arrives later in
        // onCharacteristicWrite.
        return mGatt.writeCharacteristic(mRxChar);
    }

    public boolean readRssi() {
        return mGatt != null && mGatt.readRemoteRssi();
    }

    public synchronized void close() {
        if (mGatt == null) return;
        BluetoothGatt gatt = mGatt;
        // Fields are cleared before disconnect, so any state change from this gatt fails the
        // identity check below and no onLinkLost follows a requested close.
        mGatt = null;
        mRxChar = null;
        gatt.disconnect();
        gatt.close();
        mConnected = false;
    }

    @Override
    public synchronized void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
        // Drops events from a gatt that close or a newer connect has already replaced.
        if (gatt != mGatt) return;
        // A connected state with a failing status matches neither branch and changes nothing.
        if (status == BluetoothGatt.GATT_SUCCESS && newState == BluetoothProfile.STATE_CONNECTED) {
            mConnected = true;
            gatt.discoverServices();
        } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
            // Set on STATE_CONNECTED, so Service_BLE can tell a link that dropped after connecting
            // (onDisConnected) from a failed attempt (onConnectFail).
            boolean wasConnected = mConnected;
            mGatt = null;
            mRxChar = null;
            mConnected = false;
            gatt.close();
            mService.onLinkLost(wasConnected, "status " + status);
        }
    }

    @Override
    public void onServicesDiscovered(BluetoothGatt gatt, int status) {
        BluetoothGattService service = gatt.getService(UART_SERVICE);
        if (status != BluetoothGatt.GATT_SUCCESS || service == null
                || service.getCharacteristic(RX_CHAR) == null || service.getCharacteristic(TX_CHAR) == null) {
            mService.onLinkFailed("no UART service");
            // close clears mGatt first, so the disconnect that follows is ignored and the failure
            // is reported once.
            close();
            return;
        }
        mRxChar = service.getCharacteristic(RX_CHAR);
        BluetoothGattCharacteristic tx = service.getCharacteristic(TX_CHAR);
        gatt.setCharacteristicNotification(tx, true);
        BluetoothGattDescriptor cccd = tx.getDescriptor(CCCD);
        cccd.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
        // Notifications flow only after this write completes, which onDescriptorWrite then
        // reports.
        gatt.writeDescriptor(cccd);
    }

    @Override
    public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
        if (CCCD.equals(descriptor.getUuid())) mService.onLinkReady();
    }

    @Override
    public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        // Failed writes produce no callback at all.
        if (status == BluetoothGatt.GATT_SUCCESS) mService.onWriteSuccess(characteristic);
    }

    @Override
    public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        // The characteristic object is reused; Service_BLE copies its value before posting.
        mService.onNotify(characteristic);
    }

    @Override
    public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
        // Failed RSSI reads are dropped.
        if (status == BluetoothGatt.GATT_SUCCESS) mService.onNewRssi(rssi);
    }
}
