package com.elnovik.sdk;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.os.Build;

/**
 * This is the base for connection states. Every callback only logs, except start and
 * onServicesDiscovered, so a subclass must override each event it means to handle.
 */
@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
abstract class AbstractBrushState implements GattSession {

    ConnectionController brushContext;

    GattConnection brush;

    GattClient gatt;

    AbstractBrushState(ConnectionController brushContext, GattConnection brush) {
        this.brushContext = brushContext;
        this.brush = brush;
    }

    @Override
    public boolean handleResult(GattConnection brush) {
        Logger.logDebug("ICM:BRUSH : connect " + getClass().getName());
        // By default every result is declined with false. Subclasses that accept a result override
        // this.
        return false;
    }

    @Override
    public void start() {
        // Leaving a state disconnects its brush, if any, and hands the controller a fresh
        // ConnectionState. Subclasses that override start lose this fallback.
        if (brush != null) {
            brush.disconnect();
        }

        Logger.logDebug("ICM:BRUSH : disconnect " + getClass().getName());
        brushContext.attachSession(new ConnectionState(brushContext));
    }

    public void onConnectionReset() { }

    @Override
    public void onConnected() {
        Logger.logDebug("ICM:BRUSH : onAdapterOff");
    }

    @Override
    public void onDisconnected() {
        Logger.logDebug("AbstractBrushState : onAdapterOn");
    }

    @Override
    public void onServicesDiscovered() {
        Logger.logDebug("ICM:BRUSH : onAdapterTurningOff");
        // A state that does not override this falls through to start. Discovering services there
        // therefore disconnects and resets to ConnectionState.
        start();
    }

    @Override
    public void onCharacteristicsReady() {
        Logger.logDebug("ICM:BRUSH : onAdapterTurningOn");
    }

    @Override
    public void onDescriptorsReady() {
        Logger.logDebug("ICM:BRUSH : onAdapterUnexpectedBehavior");
    }

    @Override
    public void onCharacteristicRead(BluetoothGattCharacteristic characteristic) {
        Logger.logDebug("ICM:BRUSH : onGattCharacteristicChanged -> "
                + characteristic.getUuid());
    }

    @Override
    public void onCharacteristicWrite(BluetoothGattCharacteristic characteristic) {
        Logger.logDebug("ICM:BRUSH : onGattCharacteristicRead -> "
                + characteristic.getUuid());
    }

    @Override
    public void onCharacteristicChanged(BluetoothGattCharacteristic characteristic) {
        Logger.logDebug("ICM:BRUSH : onGattCharacteristicWrite -> "
                + characteristic.getUuid());
    }

    @Override
    public void onGattReady(BluetoothGatt gatt) {
        Logger.logDebug("ICM:BRUSH : onGattConnectionStarted "
                + getClass().getName());
    }

    @Override
    public void onTimeout() {
        Logger.logDebug("ICM:BRUSH : onGattConnectionStopped "
                + getClass().getName());
    }

    @Override
    public void onDescriptorRead(BluetoothGattDescriptor descriptor) {
        Logger.logDebug("ICM:BRUSH : onGattDescriptorRead");
    }

    @Override
    public void onDescriptorWrite(BluetoothGattDescriptor descriptor) {
        Logger.logDebug("ICM:BRUSH : onGattDescriptorWrite");
    }

    @Override
    public void onError(int errorCode, String message) {
        Logger.logDebug("ICM:BRUSH : onGattError -> " + message + " "
                + getClass().getName());
    }

    @Override
    public void onGattClosed(BluetoothGatt gatt) {
        Logger.logDebug("ICM:BRUSH : onGattServiceDiscovered "
                + getClass().getName());
    }

    @Override
    public GattConnection getState() { return brush; }

    @Override
    public void setCallback(GattClient callback) {
        // The callback is kept even without a brush, but it is passed to the brush only when one
        // is present at this call.
        this.gatt = callback;
        if (brush != null) {
            brush.setListener(callback);
        }
    }

    @Override
    public void onMessage(DeviceEvent event) {
        Logger.logDebug("ICM:BRUSH : onLeScan " + getClass().getName());
    }

}
