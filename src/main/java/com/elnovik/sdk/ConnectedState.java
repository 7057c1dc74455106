/*
 * Drives a brush through the connected phase once a GATT client exists. The constructor either
 * hands already known services to the brush or starts discovery under a timeout, and finished
 * discovery or a matching scan cancels that timer. Characteristic and descriptor callbacks are
 * forwarded to the brush, which holds the parsed device state. Errors, stops and scans replace
 * this state on the controller: with ConnectTimeoutOperation when a brush exists, with
 * ConnectionState when not.
 */
package com.elnovik.sdk;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.os.Build;

@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
class ConnectedState extends AbstractBrushState {

    private BluetoothGatt gatt;

    /**
     * Runs if discovery does not finish in time: it reports a Bluetooth failure to the inherited
     * listener, drops the brush link if there is one, then calls the inherited start.
     */
    private Runnable timeoutTask = new Runnable() {
        @Override
        public void run() {
            listener.onBluetoothFailure();
            if (brush != null) {
                brush.disconnect();
            }
            start();
        }
    };

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    ConnectedState(ConnectionController brushContext, GattConnection brush,
                   BluetoothGatt gatt) {
        super(brushContext, brush);

        this.gatt = gatt;
        // If services are already known, the GATT goes to the brush at once. Otherwise they are
        // discovered under a 15000 ms timeout, which onGattServiceDiscovered or onLeScan cancels.
        if (gatt.getServices().size() > 0) {
            if (brush != null) {
                brush.setGatt(gatt);
            }
        } else {
            brushContext.postDelayed(timeoutTask, 15000);
            gatt.discoverServices();
        }

    }

    /**
     * Step number for this state; ConnectingState reports 3.
     */
    @Override
    public int getStep() {
        return 1;
    }

    @Override
    public void onGattCharacteristicChanged(BluetoothGattCharacteristic characteristic) {
        super.onGattCharacteristicChanged(characteristic);

        brush.handleCharacteristic(characteristic);

        // Once the brush's handling of the change leaves its device state at 0x3, the link is
        // closed here.
        if (brush.getDeviceState().getState() == 0x3) {
            brush.disconnect();
        }
    }

    @Override
    public void onGattCharacteristicRead(BluetoothGattCharacteristic characteristic) {
        super.onGattCharacteristicRead(characteristic);
        brush.handleCharacteristic(characteristic);
    }

    @Override
    public void onGattCharacteristicWrite(BluetoothGattCharacteristic characteristic) {
        super.onGattCharacteristicWrite(characteristic);
        brush.handleCharacteristic(characteristic);
    }

    @Override
    public void onGattDescriptorWrite(BluetoothGattDescriptor descriptor) {
        super.onGattDescriptorWrite(descriptor);
        brush.handleDescriptor(descriptor);
    }

    @Override
    public void onGattConnectionStopped() {
        // A dropped link and an error take the same path: with a brush, disconnect and move to
        // ConnectTimeoutOperation; without one, fall back to ConnectionState.
        super.onGattConnectionStopped();
        if (brush != null) {
            brush.disconnect();
            brushContext.attachSession(new ConnectTimeoutOperation(brushContext, brush));
        } else {
            brushContext.attachSession(new ConnectionState(brushContext));
        }
    }

    @Override
    public void onGattError(int status, String err) {
        super.onGattError(status, err);

        if (brush != null) {
            brush.disconnect();
            brushContext.attachSession(new ConnectTimeoutOperation(brushContext, brush));
        } else {
            brushContext.attachSession(new ConnectionState(brushContext));
        }
    }

    @Override
    public void onGattConnectionStarted(BluetoothGatt gatt) {
        super.onGattConnectionStarted(gatt);
        // A repeated connection start triggers discovery again but does not re-arm the timeout.
        gatt.discoverServices();
    }

    @Override
    public void onGattServiceDiscovered(BluetoothGatt gatt) {
        super.onGattServiceDiscovered(gatt);

        // The timer is cancelled before the brush gets the GATT, so a late timeout cannot
        // disconnect a link that has just succeeded.
        brushContext.cancel(timeoutTask);
        if (brush != null) {
            brush.setGatt(gatt);
        }
    }

    @Override
    public void onLeScan(DeviceEvent device) {
        super.onLeScan(device);


        // With both a GATT and a brush, only a scan result from the brush's own device is acted
        // on: its data is applied and the controller moves on, while results for other devices are
        // ignored. Without either, any scan result cancels the timer and resets to
        // ConnectionState.
        if (gatt != null && brush != null) {
            if (brush.getDevice().equals(device.getDevice())) {
                brush.applyScanResult(device);
                brushContext.cancel(timeoutTask);
                brushContext.attachSession(new ConnectTimeoutOperation(brushContext, brush));
            }
        } else {
            brushContext.cancel(timeoutTask);
            brushContext.attachSession(new ConnectionState(brushContext));
        }

    }
}
