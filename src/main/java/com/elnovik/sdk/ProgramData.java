/*
 * Holds one program byte read from its characteristic. Unlike most characteristics here, it is
 * only read and not subscribed for notifications. ProgramDataParser takes the byte at offset 8;
 * ProgramDataRawParser takes it at offset 0.
 */
package com.elnovik.sdk;

import android.support.annotation.NonNull;

import java.util.List;
import java.util.UUID;

class ProgramData implements IGattData.Readable, CodeProviderMarker {

    final static ProgramData INSTANCE = new ProgramData();
    final static UUID CHARACTERISTIC_UUID = new UUID(-6849694647828656813l, -9076917696285889214l);

    private final byte value;

    ProgramData() {
        // The default instance holds -103.
        this((byte)-103);
    }

    ProgramData(byte value) {
        this.value = value;
    }

    byte getValue() {
        return value;
    }

    @Override
    public void getReadCommands(@NonNull List<GattCommand> operations) {
        // Only a read is queued. No notify command is added for this characteristic.
        operations.add(GattCommand.createRead(CHARACTERISTIC_UUID));
    }

    @Override
    public int getCode() {
        return 14;
    }

    static class ProgramDataParser extends ByteDecoder {

        @Override
        public ProgramData parse(byte[] data) {
            // The program byte sits at offset 8 of this payload.
            byte[] value = decode(data, 8, 1, DataFormat.BYTE);
            return new ProgramData(ByteUtils.firstByte(value));
        }
    }

    static class ProgramDataRawParser extends ByteDecoder {

        @Override
        public ProgramData parse(byte[] data) {
            // Here the program byte is the first byte of the payload.
            byte[] recognizedProgramRaw = decode(data, 0, 1, DataFormat.BYTE);
            return new ProgramData(ByteUtils.firstByte(recognizedProgramRaw));
        }

    }
}
