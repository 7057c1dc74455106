/*
 * Holds a device's main state byte, plus an extra byte when it comes from the paired layout.
 * Reading it queues a read followed by notifications. DeviceStateParser takes the byte at offset
 * 10 and leaves extra at 0. PairedStateParser takes bytes 0 and 1. toString turns the state code
 * into a name.
 */
package com.elnovik.sdk;

import android.support.annotation.NonNull;

import java.util.List;
import java.util.UUID;

class DeviceState implements IGattData.Readable, CodeProviderMarker {

    final static DeviceState INSTANCE = new DeviceState();
    final static UUID CHARACTERISTIC_UUID =
            new UUID(-6849694639238722221l, -9076917696285889214l);

    private final byte state;
    private final byte extra;

    DeviceState() {
        // The no-argument form, used for INSTANCE, has state 0, which toString prints as UNKNOWN.
        this((byte)0, (byte)0);
    }

    private DeviceState(byte state, byte extra) {
        this.state = state;
        this.extra = extra;
    }

    @Override
    public int getCode() {
        return 16;
    }

    byte getState() {
        return state;
    }

    @Override
    public void getReadCommands(@NonNull List<GattCommand> operations) {
        operations.add(GattCommand.createRead(CHARACTERISTIC_UUID));
        operations.add(GattCommand.createNotify(CHARACTERISTIC_UUID));
    }

    @Override
    public String toString() {
        // Codes 1 to 6 and 113 to 116 have names. Every other value, including 0 and negative
        // bytes, returns "UNKNOWN". All of these codes fit in a signed byte.
        switch (state) {
            case 1:
                return "INIT";
            case 2:
                return "IDLE";
            case 3:
                return "RUN";
            case 4:
                return "CHARGE";
            case 5:
                return "SETUP";
            case 6:
                return "FLIGHTMENU";
            case 116:
                return "TRANSPORT";
            case 115:
                return "SLEEP";
            case 114:
                return "PCBTEST";
            case 113:
                return "FINALTEST";
            case 0:
            default:
                return "UNKNOWN";
        }
    }

    static class DeviceStateParser extends ByteDecoder {

        @Override
        public DeviceState parse(byte[] data) {
            // Only offset 10 is read, so extra stays 0 in this layout.
            byte[] state = decode(data, 10, 1, DataFormat.BYTE);
            return new DeviceState(ByteUtils.firstByte(state), (byte)0);
        }
    }

    static class PairedStateParser extends ByteDecoder {

        @Override
        public DeviceState parse(byte[] data) {
            // The main state is at offset 0 and the extra state at offset 1 of the paired payload.
            byte[] mainState = decode(data, 0, 1, DataFormat.BYTE);
            byte[] extraState = decode(data, 1, 1, DataFormat.BYTE);
            return new DeviceState(ByteUtils.firstByte(mainState), ByteUtils.firstByte(extraState));
        }
    }

}
