/*
 * Holds one mode byte taken from a device characteristic. Reading it queues a read followed by a
 * notify subscription. Two parsers build an instance from raw bytes at different offsets: 14 for
 * the first and 0 for the alternative.
 */
package com.elnovik.sdk;

import android.support.annotation.NonNull;

import java.util.List;
import java.util.UUID;

class BrushMode implements IGattData.Readable, CodeProviderMarker {

    final static BrushMode INSTANCE = new BrushMode();
    final static UUID CHARACTERISTIC_UUID =
            new UUID(-6849694626353820333l, -9076917696285889214l);

    private final byte mode;

    BrushMode() {
        // The no-argument form, used for INSTANCE, starts with mode -1.
        this((byte) -1);
    }

    BrushMode(byte mode) {
        this.mode = mode;
    }

    byte getMode() {
        return mode;
    }

    @Override
    public void getReadCommands(@NonNull List<GattCommand> operations) {
        operations.add(GattCommand.createRead(CHARACTERISTIC_UUID));
        operations.add(GattCommand.createNotify(CHARACTERISTIC_UUID));
    }

    @Override
    public int getCode() {
        return 22;
    }

    static class BrushModeParser extends ByteDecoder {

        @Override
        public BrushMode parse(byte[] data) {
            // Takes the single byte at offset 14 of the payload.
            byte[] mode = decode(data, 14, 1, DataFormat.BYTE);
            return new BrushMode(ByteUtils.firstByte(mode));
        }
    }

    static class BrushModeAltParser extends ByteDecoder {

        @Override
        public BrushMode parse(byte[] data) {
            // Takes the byte at offset 0, so this parser expects a payload holding the mode alone.
            byte[] mode = decode(data, 0, 1, DataFormat.BYTE);
            return new BrushMode(ByteUtils.firstByte(mode));
        }
    }

    @Override
    public boolean equals(Object o) {
        // Equality and hashCode depend only on mode. For the default mode -1, the hash is 37 * 101
        // + (-1) = 3736.
        return o != null
                && (o instanceof BrushMode)
                && ((BrushMode) o).getMode() == getMode();
    }

    @Override
    public int hashCode() {
        int result = 101;
        result = 37 * result + (int)mode;
        return result;
    }
}
