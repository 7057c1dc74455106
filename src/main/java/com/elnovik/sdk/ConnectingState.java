/*
 * Waits for a brush to connect or to advertise a ready state. Construction disconnects the brush
 * and arms a 3000 ms timer that calls the inherited start; a GATT connection switches to
 * ConnectedState.
 */
package com.elnovik.sdk;

import android.bluetooth.BluetoothGatt;

class ConnectingState extends AbstractBrushState {

    private Runnable timeoutTask = new Runnable() {
        @Override
        public void run() {
            start();
        }
    };

    ConnectingState(ConnectionController controller, GattConnection gcBrush) {
        super(controller, gcBrush);
        gcBrush.disconnect();
        controller.postDelayed(timeoutTask, 3000);
    }

    @Override
    public void onGattConnectionStarted(BluetoothGatt gatt) {
        brushContext.cancel(timeoutTask);
        brushContext.attachSession(new ConnectedState(brushContext, brush, gatt));
    }

    @Override
    public int getStep() {
        return 3;
    }

    @Override
    public void onLeScan(DeviceEvent device) {
        super.onLeScan(device);

        if (brush.getDevice().equals(device.getDevice())) {
            brushContext.cancel(timeoutTask);
            brush.applyScanResult(device);

            // A matching scan moves on to ConnectTask only when the device state is 2 and either
            // the brushing time is below 1 or the controller is already connected; for example,
            // state 2 with time 5 while disconnected re-arms the 3000 ms wait.
            if (brush.getDeviceState().getState() == 2 && (brush.getBrushingTime().getTime() < 1 || brushContext.isConnected())) {
                brushContext.attachSession(new ConnectTask(brushContext, brush));
            } else {
                brushContext.postDelayed(timeoutTask, 3000);
            }
        }


    }
}
