/*
 * Turns platform Bluetooth callbacks into calls on a GattEventListener: adapter state broadcasts,
 * GATT connection, service, characteristic and descriptor results, and LE scan hits. Each GATT
 * result with a status has it mapped to text first, and a failing status is reported through
 * onGattError instead of the normal callback. Scan records must pass a fixed byte-layout check
 * before they are wrapped in a DeviceEvent. reset unregisters the broadcast receiver and swaps in
 * a listener that ignores everything, so later callbacks are dropped instead of reaching the old
 * listener.
 */
package com.elnovik.sdk;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;

@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
class GattEventHandler extends BluetoothGattCallback implements BluetoothAdapter.LeScanCallback {
    /**
     * Guards unregistering, because unregistering a receiver that is not registered throws
     * IllegalArgumentException.
     */
    private boolean receiverRegistered = false;
    /**
     * Empty-bodied listener installed by reset, so the callbacks below can call into it without a
     * null check.
     */
    private static final GattEventListener noOpListener =
            new GattEventListener() {
                @Override
                public void onAdapterOff() {

                }

                @Override
                public void onAdapterOn() {

                }

                @Override
                public void onAdapterTurningOff() {

                }

                @Override
                public void onAdapterTurningOn() {

                }

                @Override
                public void onAdapterUnexpectedBehavior() {

                }

                @Override
                public void onGattCharacteristicChanged(BluetoothGattCharacteristic characteristic) {

                }

                @Override
                public void onGattCharacteristicRead(BluetoothGattCharacteristic characteristic) {

                }

                @Override
                public void onGattCharacteristicWrite(BluetoothGattCharacteristic characteristic) {

                }

                @Override
                public void onGattConnectionStarted(BluetoothGatt gatt) {

                }

                @Override
                public void onGattConnectionStopped() {

                }

                @Override
                public void onGattDescriptorRead(BluetoothGattDescriptor descriptor) {

                }

                @Override
                public void onGattDescriptorWrite(BluetoothGattDescriptor descriptor) {

                }

                @Override
                public void onGattError(int statusCode, String errorDescription) {

                }

                @Override
                public void onGattServiceDiscovered(BluetoothGatt gatt) {

                }

                @Override
                public void onLeScan(DeviceEvent deviceEvent) {

                }

            };
    /**
     * Receives every forwarded event; it is set only by the constructor and by reset.
     */
    private GattEventListener listener;
    /**
     * Receiver that forwards Bluetooth adapter state changes to the listener.
     */
    private BroadcastReceiver stateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Only adapter state changes are handled. A missing state extra reads as 0, which
            // matches no adapter state and so ends up in onAdapterUnexpectedBehavior.
            if (action != null && action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
                final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, 0);
                onAdapterStateChanged(state);
            }
        }
    };

    GattEventHandler(GattEventListener listener) {
        this.listener = listener;
    }

    void registerStateReceiver(Context context) {
        IntentFilter stateFilter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
        context.registerReceiver(stateReceiver, stateFilter);
        // The flag tells unregisterStateReceiver that there is something to remove.
        receiverRegistered = true;
    }

    void unregisterStateReceiver(Context context) {

        try {
            if (receiverRegistered) {
                // The flag is cleared before unregistering, so even if the platform throws, a
                // later call will not try again.
                receiverRegistered = false;
                context.unregisterReceiver(stateReceiver);
            }

        } catch (IllegalArgumentException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Afterwards this instance still works as a callback but discards every event; in the code
     * shown, only a new instance gets a live listener again.
     */
    void reset(Context context) {
        unregisterStateReceiver(context);
        listener = noOpListener;
    }


    /**
     * Maps a GATT status code to a textual description.
     *
     * @param gattCode GATT protocol status code.
     * @return null on success, otherwise a textual description of that code.
     */
    private String gattStatusMessage(int gattCode) {
        // GATT_SUCCESS gives null, which every caller uses as its success test. Any unlisted code
        // still gives text and so counts as an error; a status of 1234 becomes
        // "UNEXPECTED_BEHAVIOR - ERROR CODE: 1234".
        switch (gattCode) {
            case BluetoothGatt.GATT_SUCCESS:
                return null;
            case BluetoothGatt.GATT_READ_NOT_PERMITTED:
                return "GATT_READ_NOT_PERMITTED";
            case BluetoothGatt.GATT_WRITE_NOT_PERMITTED:
                return "GATT_WRITE_NOT_PERMITTED";
            case BluetoothGatt.GATT_INSUFFICIENT_AUTHENTICATION:
                return "GATT_INSUFFICIENT_AUTHENTICATION";
            case BluetoothGatt.GATT_REQUEST_NOT_SUPPORTED:
                return "GATT_REQUEST_NOT_SUPPORTED";
            case BluetoothGatt.GATT_INVALID_OFFSET:
                return "GATT_INVALID_OFFSET";
            case BluetoothGatt.GATT_INVALID_ATTRIBUTE_LENGTH:
                return "GATT_INVALID_ATTRIBUTE_LENGTH";
            case BluetoothGatt.GATT_INSUFFICIENT_ENCRYPTION:
                return "GATT_INSUFFICIENT_ENCRYPTION";
            case BluetoothGatt.GATT_FAILURE:
                return "GATT_FAILURE";
            default:
                return "UNEXPECTED_BEHAVIOR - ERROR CODE: " + gattCode;
        }
    }

    void onAdapterStateChanged(int newState) {

        switch (newState) {
            case BluetoothAdapter.STATE_OFF:
                listener.onAdapterOff();
                break;

            case BluetoothAdapter.STATE_TURNING_ON:
                listener.onAdapterTurningOn();
                break;

            case BluetoothAdapter.STATE_ON:
                listener.onAdapterOn();
                break;

            case BluetoothAdapter.STATE_TURNING_OFF:
                listener.onAdapterTurningOff();
                break;

            default:
                listener.onAdapterUnexpectedBehavior();
                break;
        }
    }

    @Override
    public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        // Notifications carry no status, so they are forwarded with no error mapping.
        listener.onGattCharacteristicChanged(characteristic);
    }

    @Override
    public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        // A failed read reaches only onGattError, never onGattCharacteristicRead.
        final String errorMessage = gattStatusMessage(status);
        if (errorMessage != null) {
            listener.onGattError(status, errorMessage);
            return;
        }

        listener.onGattCharacteristicRead(characteristic);
    }

    @Override
    public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        // Writes follow the same rule, so a failed write is never reported as a completed write.
        final String errorMessage = gattStatusMessage(status);
        if (errorMessage != null) {
            listener.onGattError(status, errorMessage);
            return;
        }

        listener.onGattCharacteristicWrite(characteristic);
    }

    @Override
    public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
        // On a failing status only the error is reported, whatever newState is. On success, states
        // other than connected and disconnected produce no callback.
        final String message = gattStatusMessage(status);
        if (message != null) {
            listener.onGattError(status, message);
        } else if (newState == BluetoothGatt.STATE_CONNECTED) {
            listener.onGattConnectionStarted(gatt);
        } else if (newState == BluetoothGatt.STATE_DISCONNECTED) {
            listener.onGattConnectionStopped();
        }
    }

    @Override
    public void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
        // Descriptor reads, descriptor writes and service discovery use the same status rule.
        final String message = gattStatusMessage(status);
        if (message != null) {
            listener.onGattError(status, message);
        } else {
            listener.onGattDescriptorRead(descriptor);
        }
    }

    @Override
    public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
        final String message = gattStatusMessage(status);
        if (message != null) {
            listener.onGattError(status, message);
        } else {
            listener.onGattDescriptorWrite(descriptor);
        }
    }

    @Override
    public void onLeScan(final BluetoothDevice device, final int rssi, byte[] scanRecord) {
        // Records that fail the layout check are dropped silently; listener is null only if the
        // constructor was given null.
        if (isSupportedAdvertisement(scanRecord)) {
            if (listener != null) {
                listener.onLeScan(new DeviceEvent(device, rssi, scanRecord));
            }
        }
    }

    @Override
    public void onServicesDiscovered(BluetoothGatt gatt, int status) {
        final String message = gattStatusMessage(status);
        if (message != null) {
            listener.onGattError(status, message);
        } else {
            listener.onGattServiceDiscovered(gatt);
        }
    }

    private boolean isSupportedAdvertisement(final byte[] scanRecord) {
        // The length test comes first and the checks short-circuit, so the fixed indices up to 8
        // are read only when they are in range; a 10-byte record is rejected before any index is
        // read.
        if ((scanRecord.length < 16) || (scanRecord[0] != 0x02) || (scanRecord[3] != 0x0E && scanRecord[3] != 0x0C)) {
            return false;
        } else if ((scanRecord[5] != (byte) 0xDC) || (scanRecord[6] != (byte) 0x00)) {
            return false;
        } else {
            // Byte 8 must equal one of the ten listed values; a record that passed every earlier
            // check is still rejected for any other value.
            byte productId = scanRecord[8];
            return productId == 0x01
                    || productId == 0x02
                    || productId == 0x41
                    || productId == 0x42
                    || productId == 0x43
                    || productId == 0x44
                    || productId == 0x21
                    || productId == 0x45
                    || productId == 0x46
                    || productId == 0x22;
        }
    }

}
