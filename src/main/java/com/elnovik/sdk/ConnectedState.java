package com.elnovik.sdk;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;

@TargetApi(18)
class ConnectedState extends AbstractBrushState {

    private BluetoothGatt gatt2;

    /**
     * Runs when service discovery does not finish in time: resets the GATT, drops the brush link
     * and restarts this state.
     */
    private Runnable timeoutTask = new Runnable() {
        @Override
        public void run() {
            gatt.onBluetoothFailure();
            if (brush != null) {
                brush.disconnect();
            }
            start();
        }
    };

    @TargetApi(18)
    ConnectedState(ConnectionController brushContext, GattConnection brush,
                   BluetoothGatt gatt) {
        super(brushContext, brush);

        this.gatt2 = gatt;
        // If services are already known, the GATT goes to the brush at once. Otherwise they are
        // discovered under a 15000 ms timeout, which onGattClosed or onMessage cancels.
        if (gatt.getServices().size() > 0) {
            if (brush != null) {
                brush.setGatt(gatt);
            }
        } else {
            brushContext.postDelayed(timeoutTask, 15000);
            gatt.discoverServices();
        }

    }

    @Override
    public int getTimeout() {
        return 1;
    }

    @Override
    public void onCharacteristicRead(BluetoothGattCharacteristic characteristic) {
        super.onCharacteristicRead(characteristic);

        brush.handleCharacteristic(characteristic);

        // A value of 3 after a read ends the connection.
        if (brush.getHandler16().getState() == 0x3) {
            brush.disconnect();
        }
    }

    @Override
    public void onCharacteristicWrite(BluetoothGattCharacteristic characteristic) {
        super.onCharacteristicWrite(characteristic);
        brush.handleCharacteristic(characteristic);
    }

    @Override
    public void onCharacteristicChanged(BluetoothGattCharacteristic characteristic) {
        super.onCharacteristicChanged(characteristic);
        brush.handleCharacteristic(characteristic);
    }

    @Override
    public void onDescriptorWrite(BluetoothGattDescriptor descriptor) {
        super.onDescriptorWrite(descriptor);
        brush.handleDescriptor(descriptor);
    }

    @Override
    public void onTimeout() {
        // Timeout and error take the same path: with a brush, disconnect and move to
        // ConnectTimeoutOperation; without one, fall back to ConnectionState.
        super.onTimeout();
        if (brush != null) {
            brush.disconnect();
            brushContext.attachSession(new ConnectTimeoutOperation(brushContext, brush));
        } else {
            brushContext.attachSession(new ConnectionState(brushContext));
        }
    }

    @Override
    public void onError(int status, String err) {
        super.onError(status, err);

        if (brush != null) {
            brush.disconnect();
            brushContext.attachSession(new ConnectTimeoutOperation(brushContext, brush));
        } else {
            brushContext.attachSession(new ConnectionState(brushContext));
        }
    }

    @Override
    public void onGattReady(BluetoothGatt gatt2) {
        super.onGattReady(gatt2);
        gatt2.discoverServices();
    }

    @Override
    public void onGattClosed(BluetoothGatt gatt2) {
        super.onGattClosed(gatt2);

        // Cancel first so the pending timeout cannot reset the GATT after it has been handed to
        // the brush.
        brushContext.cancel(timeoutTask);
        if (brush != null) {
            brush.setGatt(gatt2);
        }
    }

    @Override
    public void onMessage(DeviceEvent device) {
        super.onMessage(device);


        // With no GATT or brush there is nothing to resume, so any message returns to
        // ConnectionState. With both set, messages from other devices are ignored.
        if (gatt2 != null && brush != null) {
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
