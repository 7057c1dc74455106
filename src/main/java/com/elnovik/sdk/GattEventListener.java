package com.elnovik.sdk;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;

/**
 * Callbacks a connection state receives: adapter power changes, GATT read, write and notification
 * results, connection lifecycle, errors and device events.
 */
interface GattEventListener {
    void onCharacteristicsReady();
    void onDisconnected();
    void onServicesDiscovered();
    void onConnected();
    void onDescriptorsReady();
    void onCharacteristicRead(BluetoothGattCharacteristic characteristic);
    void onCharacteristicWrite(BluetoothGattCharacteristic characteristic);
    void onCharacteristicChanged(BluetoothGattCharacteristic characteristic);
    void onGattReady(BluetoothGatt gatt);
    void onTimeout();
    void onDescriptorRead(BluetoothGattDescriptor descriptor);
    void onDescriptorWrite(BluetoothGattDescriptor descriptor);
    void onError(int errorCode, String errorMessage);
    void onGattClosed(BluetoothGatt gatt);
    void onMessage(DeviceEvent event);
}
