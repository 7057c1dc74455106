package com.elnovik.sdk;

import android.bluetooth.BluetoothDevice;

/**
 * One advert seen while scanning: the device, its signal strength and the raw scan record.
 */
class DeviceEvent {
    private final BluetoothDevice device;
    private final int rssi;
    private final byte[] scanRecord;

    DeviceEvent(BluetoothDevice device, int rssi, byte[] scanRecord) {
        this.device = device;
        this.rssi = rssi;
        this.scanRecord = scanRecord;
    }

    BluetoothDevice getDevice() {
        return device;
    }

    int getRssi() {
        return rssi;
    }

    byte[] getScanRecord() {
        return scanRecord;
    }
}
