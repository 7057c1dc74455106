/*
 * Reads, subscribes to and writes one two-byte control characteristic. A write sends both bytes.
 * The parser keeps only the first byte and sets the second to 0. CycleData uses a write of this
 * type to pass the cycle index before reading.
 */
package com.elnovik.sdk;

import android.support.annotation.NonNull;

import java.util.List;
import java.util.UUID;

class ControlData implements IGattData.Readable, IGattData.Writable {

    final static UUID CHARACTERISTIC_UUID =
            new UUID(-6849694514684670637l, -9076917696285889214l);

    /**
     * Both bytes are 0. The no-argument constructor leaves the fields at the same zero values.
     */
    final static ControlData DEFAULT = new ControlData((byte)0, (byte)0);

    private byte firstByte;
    private byte secondByte;

    ControlData() {

    }

    ControlData(byte firstByte, byte secondByte) {
        this.firstByte = firstByte;
        this.secondByte = secondByte;
    }

    @Override
    public void getReadCommands(@NonNull List<GattCommand> operations) {
        operations.add(GattCommand.createRead(CHARACTERISTIC_UUID));
        operations.add(GattCommand.createNotify(CHARACTERISTIC_UUID));
    }

    @Override
    public void getWriteCommands(List<GattCommand> result) {
        // The bytes are written in the order firstByte, secondByte.
        result.add(GattCommand.createWrite(CHARACTERISTIC_UUID, new byte[]{firstByte, secondByte}));
    }

    @Override
    public int getCode() {
        return 2;
    }

    static class ControlDataParser extends ByteDecoder {

        @Override
        public ControlData parse(byte[] data) {
            byte[] command = decode(data, 0, 1, DataFormat.BYTE);
            // The second byte is not parsed and is always 0 in the result.
            return new ControlData(ByteUtils.firstByte(command), (byte)0);
        }
    }

}
