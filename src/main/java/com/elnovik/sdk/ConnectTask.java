/*
 * Connection-attempt state. The constructor starts a GATT connect and arms a 5000 ms timeout. A
 * GATT connection moves to ConnectedState, and a scan result for the same device with device state
 * 3 moves to ConnectingState. Adapter-on and GATT errors disconnect and move to
 * ConnectTimeoutOperation, or to ConnectionState without a brush. Each transition cancels the
 * pending timeout first, so it cannot fire once another state is active.
 */
package com.elnovik.sdk;

import android.bluetooth.BluetoothGatt;

class ConnectTask extends AbstractBrushState {
    /**
     * On timeout, disconnects and calls start() on this same state. The runnable stays posted
     * until one of the transitions cancels it.
     */
    private Runnable timeoutTask = new Runnable() {
        @Override
        public void run() {
            brush.disconnect();
            ConnectTask.this.start();
        }
    };

    ConnectTask(ConnectionController brushContext, GattConnection brush) {
        super(brushContext, brush);
        brush.connect();
        // The delay is in milliseconds and is scheduled through the controller, which the
        // transitions also use to cancel it.
        brushContext.postDelayed(timeoutTask, 5000);
    }

    @Override
    public int getStep() {
        return 5;
    }

    @Override
    public void onGattConnectionStarted(BluetoothGatt gatt) {
        super.onGattConnectionStarted(gatt);
        brushContext.cancel(timeoutTask);
        brushContext.attachSession(new ConnectedState(brushContext, brush, gatt));
    }

    @Override
    public void onAdapterOn() {
        super.onAdapterOn();
        brushContext.cancel(timeoutTask);
        if (brush != null) {
            brush.disconnect();
            brushContext.attachSession(new ConnectTimeoutOperation(brushContext, brush));
        } else {
            brushContext.attachSession(new ConnectionState(brushContext));
        }
    }

    @Override
    public void onGattError(int errorCode, String errorMessage) {
        super.onGattError(errorCode, errorMessage);
        brushContext.cancel(timeoutTask);
        if (brush != null) {
            brush.disconnect();
            brushContext.attachSession(new ConnectTimeoutOperation(brushContext, brush));
        } else {
            brushContext.attachSession(new ConnectionState(brushContext));
        }
    }

    @Override
    public void onLeScan(DeviceEvent event) {
        super.onLeScan(event);
        // Scan results for other devices are ignored; only events for the brush's own device
        // update it.
        if (brush.getDevice().equals(event.getDevice())) {
            brush.applyScanResult(event);
            if (brush.getDeviceState().getState() == 3) {
                brushContext.cancel(timeoutTask);
                brushContext.attachSession(new ConnectingState(brushContext, brush));
            }
        }

    }

}
