/*
 * Reads and writes a characteristic that packs two flags into one byte: bit 0 holds flagOne and
 * bit 1 holds flagTwo. A write queues a ControlData write before the flag byte. The nested parser
 * decodes the first byte of a read back into the two flags.
 */
package com.elnovik.sdk;

import android.support.annotation.NonNull;

import java.util.List;
import java.util.UUID;

class BrushStateCharacteristic implements IGattData.Readable, IGattData.Writable {
    static final BrushStateCharacteristic INSTANCE = new BrushStateCharacteristic();
    static final UUID CHARACTERISTIC_UUID = new UUID(-6849694484619899565L, -9076917696285889214L);
    private boolean flagOne;
    private boolean flagTwo;

    BrushStateCharacteristic() {
        this(false, false);
    }

    BrushStateCharacteristic(boolean flag0, boolean flag1) {
        this.flagOne = flag0;
        this.flagTwo = flag1;
    }

    @Override
    public int getCode() {
        return 31;
    }

    @Override
    public void getReadCommands(@NonNull List<GattCommand> operations) {
        operations.add(GattCommand.createRead(CHARACTERISTIC_UUID));
    }

    /**
     * Appends two commands in this order: the ControlData write, then the one-byte write to this
     * characteristic.
     */
    @Override
    public void getWriteCommands(@NonNull List<GattCommand> operations) {
        (new ControlData((byte) 55, (byte) 44)).getWriteCommands(operations);
        // Builds the flag byte from zero. For example, flagOne true with flagTwo false yields 1,
        // and both true yields 3.
        byte v = 0;
        if (this.flagOne) {
            v = (byte) (v | 1);
        }

        if (this.flagTwo) {
            v = (byte) (v | 2);
        }

        operations.add(GattCommand.createWrite(CHARACTERISTIC_UUID, new byte[]{v}));
    }

    static final class BrushStateParser extends ByteDecoder {
        BrushStateParser() {
        }

        public BrushStateCharacteristic parseBrushState(byte[] bytes) {
            byte[] byt = this.extract(bytes, 0, 1, SINGLE_BYTE_MASK);
            byte b = ByteUtils.firstByte(byt);
            // Each bit is tested on its own, so other bits in the byte are ignored. For example,
            // 0x03 sets both flags and 0x02 sets only flagTwo.
            return new BrushStateCharacteristic((b & 1) == 1, (b & 2) == 2);
        }

        @Override
        public Object parse(byte[] buffer) {
            return parseBrushState(buffer);
        }
    }
}
