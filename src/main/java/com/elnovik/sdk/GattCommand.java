package com.elnovik.sdk;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.os.Build;

import java.util.UUID;

/**
 * Represents a command to interoperate with Bluetooth Low Energy API.
 */
@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
abstract class GattCommand {
    /** Identifies the primary service for the brush connection. */
    private static final UUID PRIMARY_SERVICE_UUID = new UUID(-6849694656418591405L, -9076917696285889214L);

    /** Identifies the secondary service used as fallback */
    private static final UUID FALLBACK_SERVICE_UUID = new UUID(-6849694518979637933L, -9076917696285889214L);

    /** Descriptor for setup the client configuration. */
    private static final UUID CLIENT_CONFIG_UUID = new UUID(0x0000290200001000L, 0x800000805F9B34FBL);

    /**
     * Both fields are package-visible and not final. The anonymous subclasses read them only
     * inside execute, so changing them after creation changes what gets read or written.
     */
    UUID characteristicUuid;
    byte[] payload;

    GattCommand(UUID characteristicUuid, byte[] payload) {
        this.characteristicUuid = characteristicUuid;
        this.payload = payload;
    }


    /**
     * a command, which prepare the read action.
     *
     * @param characteristicToRead - the UUID of the necessary characteristic
     *
     * @return - new read command
     */
    static GattCommand createRead(UUID characteristicToRead) {
        // Read commands carry no payload. execute returns false when neither service exposes the
        // characteristic; otherwise it returns whether the read was started.
        return new GattCommand(characteristicToRead, null) {
            @Override
            public boolean execute(BluetoothGatt bluetoothGatt) {
                BluetoothGattCharacteristic characteristic = findCharacteristic(bluetoothGatt, characteristicUuid);
                if (characteristic == null) {
                    return false;
                }
                return bluetoothGatt.readCharacteristic(characteristic);
            }
        };
    }

    /**
     * a command, which prepare the subscribe to notify action.
     *
     * @param characteristicToNotify - the UUID of the necessary characteristic
     *
     * @return - new notify command
     */
    static GattCommand createNotify(UUID characteristicToNotify) {
        return new GattCommand(characteristicToNotify, null) {
            @Override
            public boolean execute(BluetoothGatt bluetoothGatt) {
                BluetoothGattCharacteristic characteristic = findCharacteristic(bluetoothGatt, characteristicUuid);
                // Notifications need the local registration and then the descriptor write.
                // Evaluation stops at the first false, so false may come after
                // setCharacteristicNotification already succeeded.
                if (characteristic == null || !bluetoothGatt.setCharacteristicNotification(characteristic, true)) {
                    return false;
                }
                BluetoothGattDescriptor config = characteristic.getDescriptor(CLIENT_CONFIG_UUID);
                // The value must be stored on the descriptor before writeDescriptor sends it. The
                // && chain keeps that order and skips the write if the descriptor is missing.
                return config != null && config.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE) && bluetoothGatt.writeDescriptor(config);
            }
        };
    }

    /**
     * a command, which prepare the associated byte array and identify the characteristic for writing.
     * @param characteristicToWrite - the UUID of the necessary characteristic
     * @param data - the payload (as byte array)
     * @return new defined write command
     */
    static GattCommand createWrite(UUID characteristicToWrite, byte[] data) {
        return new GattCommand(characteristicToWrite, data) {
            @Override
            public boolean execute(BluetoothGatt bluetoothGatt) {
                BluetoothGattCharacteristic characteristic = findCharacteristic(bluetoothGatt, characteristicUuid);
                // The payload is stored on the characteristic object before writeCharacteristic
                // sends it. A missing characteristic short-circuits to false.
                return characteristic != null && characteristic.setValue(payload) && bluetoothGatt.writeCharacteristic(characteristic);
            }
        };
    }

    /**
     * True only means the operation was started. Its outcome arrives later through the GATT
     * callback.
     */
    abstract boolean execute(BluetoothGatt bluetoothGatt);

    /**
     * The primary service is searched first. The fallback is used only when the primary is absent
     * or lacks the UUID, so a UUID present in both resolves to the primary's characteristic.
     */
    protected BluetoothGattCharacteristic findCharacteristic(BluetoothGatt gatt, UUID uuid) {
        BluetoothGattCharacteristic characteristic = findCharacteristicInService(gatt, PRIMARY_SERVICE_UUID, uuid);
        if (characteristic != null) {
            return characteristic;
        }
        return findCharacteristicInService(gatt, FALLBACK_SERVICE_UUID, uuid);
    }

    private BluetoothGattCharacteristic findCharacteristicInService(BluetoothGatt gatt, UUID service, UUID uuid) {
        // getService gives null before discovery or when the device lacks the service, and that
        // null is passed on.
        BluetoothGattService bleService = gatt.getService(service);
        if (bleService != null) {
            return bleService.getCharacteristic(uuid);
        }
        return null;
    }
}
