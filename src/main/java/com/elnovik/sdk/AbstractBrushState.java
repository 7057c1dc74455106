/*
 * Supplies default handlers for a state object that a ConnectionController holds and forwards
 * Bluetooth adapter, GATT and scan events to. Subclasses share the controller and the current
 * GattConnection through package-visible fields. A state moves the controller to another state by
 * calling attachSession, as start does when it installs a fresh ConnectionState. The GattClient
 * given to setCallback is stored here and also passed to the connection when one exists.
 */
package com.elnovik.sdk;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.os.Build;

/**
 * This is the base for connection states. Every callback only logs, except start and
 * onAdapterTurningOff, so a subclass must override each event it means to handle.
 */
@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
abstract class AbstractBrushState implements GattSession {

    /**
     * Controller that owns this state; start uses it to install the next state.
     */
    ConnectionController brushContext;

    /**
     * May be null; start and setCallback check for null before using it, while getBrush returns it
     * as is.
     */
    GattConnection brush;

    /**
     * Last callback passed to setCallback; stays null until that is called.
     */
    GattClient listener;

    AbstractBrushState(ConnectionController brushContext, GattConnection brush) {
        this.brushContext = brushContext;
        this.brush = brush;
    }

    @Override
    public boolean connect(GattConnection brush) {
        Logger.logDebug("ICM:BRUSH : connect " + getClass().getName());
        // The default reports false, so a state that can accept a connection must override this.
        return false;
    }

    @Override
    public void start() {
        // The null check covers a state created without a connection, where there is nothing to
        // disconnect.
        if (brush != null) {
            brush.disconnect();
        }

        Logger.logDebug("ICM:BRUSH : disconnect " + getClass().getName());
        // Replaces this state with a new ConnectionState built from the same controller only; the
        // current connection is not handed to it.
        brushContext.attachSession(new ConnectionState(brushContext));
    }

    public void onConnectionReset() { }

    @Override
    public void onAdapterOff() {
        Logger.logDebug("ICM:BRUSH : onAdapterOff");
    }

    @Override
    public void onAdapterOn() {
        Logger.logDebug("AbstractBrushState : onAdapterOn");
    }

    @Override
    public void onAdapterTurningOff() {
        Logger.logDebug("ICM:BRUSH : onAdapterTurningOff");
        // A state that does not override this falls through to start. The adapter turning off there
        // therefore disconnects and resets to ConnectionState.
        start();
    }

    @Override
    public void onAdapterTurningOn() {
        Logger.logDebug("ICM:BRUSH : onAdapterTurningOn");
    }

    @Override
    public void onAdapterUnexpectedBehavior() {
        Logger.logDebug("ICM:BRUSH : onAdapterUnexpectedBehavior");
    }

    @Override
    public void onGattCharacteristicChanged(BluetoothGattCharacteristic characteristic) {
        Logger.logDebug("ICM:BRUSH : onGattCharacteristicChanged -> "
                + characteristic.getUuid());
    }

    @Override
    public void onGattCharacteristicRead(BluetoothGattCharacteristic characteristic) {
        Logger.logDebug("ICM:BRUSH : onGattCharacteristicRead -> "
                + characteristic.getUuid());
    }

    @Override
    public void onGattCharacteristicWrite(BluetoothGattCharacteristic characteristic) {
        Logger.logDebug("ICM:BRUSH : onGattCharacteristicWrite -> "
                + characteristic.getUuid());
    }

    @Override
    public void onGattConnectionStarted(BluetoothGatt gatt) {
        Logger.logDebug("ICM:BRUSH : onGattConnectionStarted "
                + getClass().getName());
    }

    @Override
    public void onGattConnectionStopped() {
        Logger.logDebug("ICM:BRUSH : onGattConnectionStopped "
                + getClass().getName());
    }

    @Override
    public void onGattDescriptorRead(BluetoothGattDescriptor descriptor) {
        Logger.logDebug("ICM:BRUSH : onGattDescriptorRead");
    }

    @Override
    public void onGattDescriptorWrite(BluetoothGattDescriptor descriptor) {
        Logger.logDebug("ICM:BRUSH : onGattDescriptorWrite");
    }

    @Override
    public void onGattError(int errorCode, String message) {
        Logger.logDebug("ICM:BRUSH : onGattError -> " + message + " "
                + getClass().getName());
    }

    @Override
    public void onGattServiceDiscovered(BluetoothGatt gatt) {
        Logger.logDebug("ICM:BRUSH : onGattServiceDiscovered "
                + getClass().getName());
    }

    @Override
    public GattConnection getBrush() { return brush; }

    @Override
    public void setCallback(GattClient callback) {
        this.listener = callback;
        // The callback is forwarded only when a connection exists; with a null brush it is just
        // kept in listener.
        if (brush != null) {
            brush.setListener(callback);
        }
    }

    @Override
    public void onLeScan(DeviceEvent event) {
        Logger.logDebug("ICM:BRUSH : onLeScan " + getClass().getName());
    }

}
