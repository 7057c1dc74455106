/*
 * Callback surface for adapter power changes, GATT connection start and stop, and service
 * discovery. It also covers characteristic and descriptor reads, writes and changes, errors, and
 * low-energy scan results. GattSession extends it, so every session state receives these events.
 */
package com.elnovik.sdk;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;

interface GattEventListener {
    void onAdapterTurningOn();
    void onAdapterOn();
    void onAdapterTurningOff();
    void onAdapterOff();
    void onAdapterUnexpectedBehavior();
    void onGattCharacteristicChanged(BluetoothGattCharacteristic characteristic);
    void onGattCharacteristicRead(BluetoothGattCharacteristic characteristic);
    void onGattCharacteristicWrite(BluetoothGattCharacteristic characteristic);
    void onGattConnectionStarted(BluetoothGatt gatt);
    void onGattConnectionStopped();
    void onGattDescriptorRead(BluetoothGattDescriptor descriptor);
    void onGattDescriptorWrite(BluetoothGattDescriptor descriptor);
    void onGattError(int errorCode, String errorMessage);
    void onGattServiceDiscovered(BluetoothGatt gatt);
    void onLeScan(DeviceEvent event);
}
