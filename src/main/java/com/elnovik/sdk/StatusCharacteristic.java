/*
 * Read-and-notify characteristic carrying two flags from one status byte: highPressure in bit 7
 * and flagTwo in bit 6. StatusParser takes that byte from the start of a buffer, and
 * StatusAltParser takes it from position 11. Two instances compare equal when both flags match.
 */
package com.elnovik.sdk;

import android.support.annotation.NonNull;

import java.util.List;
import java.util.UUID;

class StatusCharacteristic implements IGattData.Readable, CodeProviderMarker {
    static final StatusCharacteristic INSTANCE = new StatusCharacteristic();
    static final UUID CHARACTERISTIC_UUID = new UUID(-6849694609173951149L, -9076917696285889214L);
    private final boolean highPressure;
    private final boolean flagTwo;

    StatusCharacteristic() {
        this(false, false);
    }

    private StatusCharacteristic(boolean highPressure, boolean flagTwo) {
        this.highPressure = highPressure;
        this.flagTwo = flagTwo;
    }

    @Override
    public int getCode() {
        return 19;
    }

    boolean isHighPressure() {
        return this.highPressure;
    }

    boolean isFlagTwo() {
        return this.flagTwo;
    }

    @Override
    public void getReadCommands(@NonNull List<GattCommand> operations) {
        operations.add(GattCommand.createRead(CHARACTERISTIC_UUID));
        operations.add(GattCommand.createNotify(CHARACTERISTIC_UUID));
    }

    @Override
    public boolean equals(Object obj) {
        if (obj != null && obj instanceof StatusCharacteristic) {
            StatusCharacteristic r = (StatusCharacteristic) obj;
            return r.isHighPressure() == this.isHighPressure() && r.isFlagTwo() == this.isFlagTwo();
        } else {
            return false;
        }
    }

    @Override
    public int hashCode() {
        int result = 101;
        // Each false flag adds 1. Two true flags hash to 3737, one false flag to 3738, and two
        // false flags to 3739, so equal objects always get equal hashes.
        result = 37 * result + (highPressure ? 0 : 1) + (flagTwo ? 0 : 1);
        return result;
    }

    static class StatusParser extends ByteDecoder {
        StatusParser() {
        }

        public StatusCharacteristic parseStatus(byte[] bytes) {
            byte[] bs = this.extract(bytes, 0, 1, SINGLE_BYTE_MASK);
            byte b = ByteUtils.firstByte(bs);
            // & widens the signed byte to int with sign extension, yet 0x80 still gives b & 128 ==
            // 128. For example, 0xC0 sets both flags and 0x40 sets only flagTwo.
            return new StatusCharacteristic((b & 128) == 128, (b & 64) == 64);
        }

        @Override
        public Object parse(byte[] buffer) {
            return parseStatus(buffer);
        }
    }

    static class StatusAltParser extends ByteDecoder {
        StatusAltParser() {
        }

        public StatusCharacteristic parseStatusAlt(byte[] bytes) {
            // Same bit layout as StatusParser; only the position in the buffer differs.
            byte[] bs = this.extract(bytes, 11, 1, SINGLE_BYTE_MASK);
            byte b = ByteUtils.firstByte(bs);
            return new StatusCharacteristic((b & 128) == 128, (b & 64) == 64);
        }

        @Override
        public Object parse(byte[] buffer) {
            return parseStatusAlt(buffer);
        }
    }
}
