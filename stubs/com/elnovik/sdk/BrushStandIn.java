// Stand-in for the toothbrush (a device, played through Robolectric's Bluetooth shadows); not part of the SDK.
package com.elnovik.sdk;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;

import org.robolectric.shadows.ShadowBluetoothGatt;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * Brush stand-in: plays one toothbrush through Robolectric's Bluetooth shadows. It advertises to
 * the adapter's LE scan callbacks and, on connectGatt, serves the SDK's GATT service. Every byte
 * it sends is laid out as the SDK's advert and characteristic parsers read it; the writes the SDK
 * makes (clock, handle id, record selection) change its state.
 */
public class BrushStandIn {

    /** The service GattCommand looks in first (its PRIMARY_SERVICE_UUID). */
    static final UUID SERVICE_UUID = new UUID(-6849694656418591405L, -9076917696285889214L);
    static final UUID CLIENT_CONFIG_UUID = new UUID(0x0000290200001000L, 0x800000805F9B34FBL);

    /** Sector numbers as the advert carries them: 0 none, 1 to 6, 7 the last one. */
    public static final int NO_SECTOR = 0;
    public static final int LAST_SECTOR = 7;

    public final String address;
    public final int protocol;
    public final int type;
    public int pairingStatus;
    /**
     * A real adapter measures RSSI for each received packet, so the value varies with distance and
     * interference; here every advert reports this one fixed value until a test changes the field.
     */
    public int rssi = -60;
    public int clock;
    /** False: out of reach, connection attempts and requests are never answered. */
    public boolean answers = true;
    private int state = 2;
    private int battery = 80;
    private int mode = 1;
    private int brushingSeconds;
    private int sector;
    private boolean highPressure;
    private int handleId;
    private final List<byte[]> records = new ArrayList<>();

    private final BluetoothDevice device;
    private final Map<UUID, BluetoothGattCharacteristic> characteristics = new HashMap<>();
    private final Set<UUID> subscribed = new HashSet<>();
    private BluetoothGatt gatt;
    private BluetoothGattCallback sdkCallback;
    private boolean connected;

    /** A brush of this protocol (1 to 3) and handle type (the advert's product byte). */
    public BrushStandIn(String address, int protocol, int type, int pairingStatus) {
        this.address = address;
        this.protocol = protocol;
        this.type = type;
        this.pairingStatus = pairingStatus;
        device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        shadowOf(device).setGattConnectionInterceptor(this::onConnectGatt);
    }

    /** Sends one advert to every scan callback the adapter holds; a connected brush is silent. */
    public void advertise() {
        if (connected) {
            return;
        }
        byte[] record = advert();
        for (BluetoothAdapter.LeScanCallback callback
                : new ArrayList<>(shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks())) {
            // Real Android delivers LE scan results asynchronously from the Bluetooth stack; here
            // each callback runs synchronously on the caller's thread before advertise() returns.
            callback.onLeScan(device, rssi, record);
        }
    }

    byte[] advert() {
        byte[] record = new byte[31];
        record[0] = 0x02;
        record[1] = 0x01;
        record[2] = 0x06;
        record[3] = (byte) (protocol == 1 ? 0x0C : 0x0E);
        record[4] = (byte) 0xFF;
        record[5] = (byte) 0xDC;
        record[6] = 0x00;
        record[7] = (byte) protocol;
        record[8] = (byte) type;
        record[9] = (byte) pairingStatus;
        record[10] = (byte) state;
        record[11] = (byte) ((highPressure ? 0x80 : 0) | 0x20);
        record[12] = (byte) (brushingSeconds / 60);
        record[13] = (byte) (brushingSeconds % 60);
        record[14] = (byte) mode;
        record[15] = (byte) ((sector & 0x07) | ((mode & 0x07) << 3));
        return record;
    }

    /** The link breaks from the brush's side (out of range). */
    public void dropLink() {
        if (connected) {
            shadowOf(gatt).notifyDisconnection(address);
        }
    }

    public boolean isConnected() {
        return connected;
    }

    public int getHandleId() {
        return handleId;
    }

    public void setHandleId(int handleId) {
        this.handleId = handleId;
        changed(SettingData.uuid);
    }

    public void setState(int state) {
        this.state = state;
        changed(DeviceState.CHARACTERISTIC_UUID);
    }

    public void setBattery(int battery) {
        this.battery = battery;
        changed(ModeData.characteristicUuid);
    }

    public void setMode(int mode) {
        this.mode = mode;
        changed(BrushMode.CHARACTERISTIC_UUID);
    }

    public void setBrushingTime(int seconds) {
        this.brushingSeconds = seconds;
        changed(BrushingTime.CHARACTERISTIC_UUID);
    }

    public void setSector(int sector) {
        this.sector = sector;
        changed(SectorCharacteristic.CHARACTERISTIC_UUID);
    }

    public void setHighPressure(boolean highPressure) {
        this.highPressure = highPressure;
        changed(StatusCharacteristic.CHARACTERISTIC_UUID);
    }

    /** Stores a brushing record: start in seconds since 1.1.2000, durations in seconds. */
    public void addRecord(int start, int duration, int mode, int pressureSeconds, int pressureCount) {
        byte[] record = new byte[16];
        System.arraycopy(ByteUtils.intToBytes(start), 0, record, 0, 4);
        System.arraycopy(ByteUtils.shortToBytes((short) duration), 0, record, 4, 2);
        record[7] = (byte) mode;
        System.arraycopy(ByteUtils.shortToBytes((short) pressureSeconds), 0, record, 8, 2);
        record[10] = (byte) pressureCount;
        if (protocol == 1) {
            System.arraycopy(ByteUtils.intToBytes(start + duration), 0, record, 12, 4);
        } else {
            // Bytes 14-15 carry the brush's session number in their low 13 bits.
            System.arraycopy(ByteUtils.shortToBytes((short) (records.size() + 1)), 0, record, 14, 2);
        }
        records.add(record);
    }

    private byte[] value(UUID uuid) {
        if (uuid.equals(DeviceState.CHARACTERISTIC_UUID)) {
            return new byte[] {(byte) state, 0};
        } else if (uuid.equals(ModeData.characteristicUuid)) {
            return new byte[] {(byte) battery};
        } else if (uuid.equals(BrushMode.CHARACTERISTIC_UUID)) {
            return new byte[] {(byte) mode};
        } else if (uuid.equals(BrushingTime.CHARACTERISTIC_UUID)) {
            return new byte[] {(byte) (brushingSeconds / 60), (byte) (brushingSeconds % 60)};
        } else if (uuid.equals(StatusCharacteristic.CHARACTERISTIC_UUID)) {
            return new byte[] {(byte) (highPressure ? 0x80 : 0)};
        } else if (uuid.equals(SectorCharacteristic.CHARACTERISTIC_UUID)) {
            // The GATT value counts from 0, 0xFF is the last sector and 8 none.
            return new byte[] {(byte) (sector == NO_SECTOR ? 8 : sector == LAST_SECTOR ? 0xFF : sector - 1)};
        } else if (uuid.equals(SettingData.uuid)) {
            return new byte[] {(byte) handleId};
        } else if (uuid.equals(ClockCharacteristic.CHARACTERISTIC_UUID)) {
            return ByteUtils.intToBytes(clock);
        }
        return new byte[] {0, 0};
    }

    private void changed(UUID uuid) {
        BluetoothGattCharacteristic characteristic = characteristics.get(uuid);
        if (!connected || characteristic == null) {
            return;
        }
        characteristic.setValue(value(uuid));
        if (subscribed.contains(uuid)) {
            sdkCallback.onCharacteristicChanged(gatt, characteristic);
        }
    }

    private void onConnectGatt(BluetoothGatt newGatt) {
        if (!answers) {
            return;
        }
        gatt = newGatt;
        ShadowBluetoothGatt shadow = shadowOf(newGatt);
        BluetoothGattService service = new BluetoothGattService(SERVICE_UUID, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        characteristics.clear();
        subscribed.clear();
        for (UUID uuid : new UUID[] {ClockCharacteristic.CHARACTERISTIC_UUID, ControlData.CHARACTERISTIC_UUID,
                SettingData.uuid, BrushMode.CHARACTERISTIC_UUID, BrushingTime.CHARACTERISTIC_UUID,
                DeviceState.CHARACTERISTIC_UUID, StatusCharacteristic.CHARACTERISTIC_UUID,
                ModeData.characteristicUuid, SectorCharacteristic.CHARACTERISTIC_UUID, CycleData.CHARACTERISTIC_UUID}) {
            BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(uuid,
                    BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_WRITE
                            | BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                    BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
            characteristic.addDescriptor(new BluetoothGattDescriptor(CLIENT_CONFIG_UUID,
                    BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
            characteristic.setValue(value(uuid));
            service.addCharacteristic(characteristic);
            shadow.allowCharacteristicNotification(characteristic);
            characteristics.put(uuid, characteristic);
        }
        shadow.addDiscoverableService(service);
        sdkCallback = shadow.getGattCallback();
        shadow.setGattCallback(new BrushSide());
        connected = true;
        shadow.notifyConnection(address);
    }

    /** Sees the SDK's writes and the link state before handing them to the SDK's callback. */
    private class BrushSide extends BluetoothGattCallback {
        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            connected = newState == BluetoothGatt.STATE_CONNECTED;
            sdkCallback.onConnectionStateChange(g, status, newState);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            sdkCallback.onServicesDiscovered(g, status);
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
            if (!answers) {
                return;
            }
            sdkCallback.onCharacteristicRead(g, c, status);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
            if (!answers) {
                return;
            }
            byte[] written = c.getValue();
            UUID uuid = c.getUuid();
            if (uuid.equals(ClockCharacteristic.CHARACTERISTIC_UUID)) {
                clock = ByteUtils.bytesToInt(written);
            } else if (uuid.equals(SettingData.uuid)) {
                handleId = written[0] & 0xFF;
            } else if (uuid.equals(ControlData.CHARACTERISTIC_UUID) && written.length == 2 && written[0] == 2) {
                int index = written[1] & 0xFF;
                characteristics.get(CycleData.CHARACTERISTIC_UUID)
                        .setValue(index < records.size() ? records.get(index) : new byte[16]);
            }
            sdkCallback.onCharacteristicWrite(g, c, status);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
            if (!answers) {
                return;
            }
            if (Arrays.equals(d.getValue(), BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)) {
                subscribed.add(d.getCharacteristic().getUuid());
            }
            sdkCallback.onDescriptorWrite(g, d, status);
        }
    }
}
