/*
 * A connection state that drops the current GATT link on entry and then waits 3000 ms. A started
 * GATT connection leads to ConnectedState, a scan hit for the same device leads to
 * ConnectingState, and if neither comes in time the runnable calls start.
 */
package com.elnovik.sdk;

import android.bluetooth.BluetoothGatt;

class ConnectTimeoutOperation extends AbstractBrushState {

    private Runnable timeoutRunnable = new Runnable() {
        @Override
        public void run() {
            start();
        }
    };
    ConnectTimeoutOperation(ConnectionController brushContext, GattConnection connectedBrush) {
        super(brushContext, connectedBrush);
        connectedBrush.disconnect();
        brushContext.postDelayed(timeoutRunnable, 3000L);
    }

    @Override
    public void onGattConnectionStarted(BluetoothGatt gatt) {
        // Each exit path cancels the runnable before attaching the next state, so the delayed
        // start cannot fire after this state is left.
        brushContext.cancel(timeoutRunnable);
        brushContext.attachSession(new ConnectedState(brushContext, brush, gatt));
    }

    @Override
    public int getStep() {
        return 2;
    }

    @Override
    public void onLeScan(DeviceEvent message) {
        super.onLeScan(message);
        try {
            if (brush.getDevice().equals(message.getDevice())) {
                brushContext.cancel(timeoutRunnable);
                brushContext.attachSession(new ConnectingState(brushContext, brush));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
