/*
 * Scanning-and-connecting state of the brush state machine. While idle, it turns scan results into
 * found and lost events for each device address. On connect, it starts a 10-second timeout and
 * either opens GATT directly or hands off to ConnectingState. Each GATT start, stop or timeout
 * replaces this state with a new ConnectedState or ConnectionState through attachSession. The busy
 * flag keeps a second connect from starting while one is under way.
 */
package com.elnovik.sdk;

import android.bluetooth.BluetoothGatt;

import java.util.HashMap;

class ConnectionState extends AbstractBrushState {

    /**
     * Set by connect and cleared by start and onConnectionReset. While it is set, connect returns
     * false and scan results are ignored.
     */
    private boolean busy = false;

    /**
     * Maps each device address to the runnable that reports it lost, so repeated sightings
     * reschedule the same runnable.
     */
    private final HashMap<String, Runnable> pendingRetries;

    ConnectionState(ConnectionController brushContext) {
        super(brushContext, null);
        pendingRetries = new HashMap<>();
    }

    @Override
    public boolean connect(GattConnection device) {
        if (busy) {
            return false;
        }
        // The timeout is posted before any connect attempt. Every path that leaves this state
        // cancels it first, so timeoutTask fires only if no GATT event arrives within 10 s.
        brushContext.postDelayed(timeoutTask, 10000L);
        busy = true;
        pendingRetries.clear();
        brush = device;
        // Only a device whose state is 2, which DeviceState.toString names IDLE, is connected
        // here. Any other state cancels the timeout and moves straight to ConnectingState.
        if (device.getDeviceState().getState() == 2) {
            brush.connect();
        } else {
            brushContext.cancel(timeoutTask);
            brushContext.attachSession(new ConnectingState(brushContext, device));
        }
        return true;
    }

    @Override
    public void start() {
        // Clears busy so a new connect is accepted once this state is attached.
        busy = false;
    }

    @Override
    public void onConnectionReset() {
        brushContext.cancel(timeoutTask);
        pendingRetries.clear();
        busy = false;
        if (brush != null) {
            brush.disconnect();
        }
    }

    @Override
    public int getStep() {
        return 4;
    }

    @Override
    public void onAdapterOn() {
        super.onAdapterOn();
        pendingRetries.clear();
    }

    @Override
    public void onAdapterTurningOff() {
        super.onAdapterTurningOff();
        pendingRetries.clear();
    }

    @Override
    public void onGattConnectionStarted(BluetoothGatt gatt) {
        super.onGattConnectionStarted(gatt);
        brushContext.cancel(timeoutTask);
        brushContext.attachSession(new ConnectedState(brushContext, brush, gatt));
    }

    @Override
    public void onGattConnectionStopped() {
        super.onGattConnectionStopped();
        brushContext.cancel(timeoutTask);
        brushContext.attachSession(new ConnectionState(brushContext));
    }

    @Override
    public void onGattError(int code, String message) {
        super.onGattError(code, message);
        // A GATT error resets the attempt: it cancels the timeout, forgets scanned devices and
        // disconnects, but keeps this state attached.
        onConnectionReset();
    }

    /**
     * Created as a field initializer. listener is inherited from the superclass.
     */
    private Runnable timeoutTask = new Runnable() {
        @Override
        public void run() {
            // On timeout, the failure is reported, the device is dropped and a new ConnectionState
            // replaces this one.
            listener.onBluetoothFailure();
            if (brush != null) {
                brush.disconnect();
            }
            brushContext.attachSession(new ConnectionState(brushContext));
        }
    };

    @Override
    public void onLeScan(DeviceEvent event) {
        super.onLeScan(event);

        final String address = event.getDevice().getAddress();
        // The scan is still passed to the superclass before this check, but no found or lost
        // events come out while a connection is under way.
        if (busy) {
            return;
        }

        final Runnable retry;
        // The first sighting of an address reports it found. Each later sighting cancels the
        // pending runnable and posts it again, so onBrushLost fires one second after the last
        // sighting. For example, sightings at 0, 0.6 and 1.2 s report the loss at 2.2 s.
        if (!pendingRetries.containsKey(address)) {
            listener.onBrushFound(new GattConnection(event));
            retry = new Runnable() {
                @Override
                public void run() {
                    pendingRetries.remove(address);
                    listener.onBrushLost(address);
                }
            };
            pendingRetries.put(address, retry);
        } else {
            retry = pendingRetries.get(address);
            brushContext.cancel(retry);
        }

        brushContext.postDelayed(retry, 1000L);
    }
}
