/*
 * Holds short values exchanged with a characteristic as a 16-byte payload, two bytes per value. A
 * write queues a ControlData write followed by the packed bytes, and sends nothing when the array
 * is empty. The nested parser always decodes eight values.
 */
package com.elnovik.sdk;

import android.support.annotation.NonNull;

import java.util.Arrays;
import java.util.List;
import java.util.UUID;

class SectionCharacteristic implements IGattData.Readable, IGattData.Writable {
    static final SectionCharacteristic INSTANCE = new SectionCharacteristic();
    static final UUID CHARACTERISTIC_UUID = new UUID(-6849694493209834157L, -9076917696285889214L);
    /**
     * The varargs constructor stores the caller's array as given, with no copy.
     */
    private final short[] sections;

    SectionCharacteristic() {
        this((short[]) (new short[0]));
    }

    SectionCharacteristic(short... sections) {
        this.sections = sections;
    }

    @Override
    public int getCode() {
        return 29;
    }

    @Override
    public void getReadCommands(@NonNull List<GattCommand> operations) {
        operations.add(GattCommand.createRead(CHARACTERISTIC_UUID));
    }

    @Override
    public void getWriteCommands(@NonNull List<GattCommand> operations) {
        int len = this.sections.length;
        // An empty array, as in INSTANCE, queues no commands at all, not even the ControlData
        // write.
        if (len >= 1) {
            (new ControlData((byte) 55, (byte) 42)).getWriteCommands(operations);
            // Unused slots stay zero: three values fill bytes 0 to 5 and leave bytes 6 to 15 at 0.
            // At most eight values fit; a ninth indexes past the array and throws
            // ArrayIndexOutOfBoundsException.
            byte[] bytes = new byte[16];
            Arrays.fill(bytes, (byte) 0);

            for (int i = 0; i < len; ++i) {
                byte[] data = ByteUtils.shortToBytes(this.sections[i]);
                // Element i goes to offsets 2i and 2i+1, in the byte order ByteUtils.shortToBytes
                // returns.
                bytes[i * 2] = data[0];
                bytes[i * 2 + 1] = data[1];
            }

            operations.add(GattCommand.createWrite(CHARACTERISTIC_UUID, bytes));
        }
    }

    static class SectionParser extends ByteDecoder {
        SectionParser() {
        }

        public SectionCharacteristic parseSection(byte[] bytes) {
            // Always reads eight entries, from offsets 0, 2 and so on up to 14.
            short[] sections = new short[8];

            for (int i = 0; i < sections.length; ++i) {
                byte[] bs = this.extract(bytes, i * 2, 2, SHORT_MASK);
                short s = ByteUtils.bytesToShort(bs);
                sections[i] = s;
            }

            return new SectionCharacteristic(sections);
        }

        @Override
        public Object parse(byte[] buffer) {
            return parseSection(buffer);
        }
    }
}
