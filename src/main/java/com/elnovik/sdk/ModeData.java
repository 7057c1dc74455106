/*
 * Describes a readable characteristic with code 17 that holds one byte. getReadCommands adds a
 * read followed by a notification subscription for the same UUID. The parser builds a new instance
 * from the UINT8 at offset 0, which getValue exposes, and the static instance holds value 0.
 */
package com.elnovik.sdk;

import android.support.annotation.NonNull;

import java.util.List;
import java.util.UUID;

/**
 * Battery level characteristic with code 17. It is read once and then subscribed to for
 * notifications, so later level changes also arrive.
 */
class ModeData implements IGattData.Readable {
    static final ModeData instance = new ModeData();

    static UUID characteristicUuid = new UUID(-6849694634943754925L, -9076917696285889214L);
    private final byte value;

    ModeData() {
        this((byte) 0);
    }

    private ModeData(byte value) {
        this.value = value;
    }

    byte getValue() {
        return value;
    }

    @Override
    public int getCode() {
        return 17;
    }

    @Override
    public void getReadCommands(@NonNull List<GattCommand> commandList) {
        commandList.add(GattCommand.createRead(characteristicUuid));
        // The notify command comes after the read in the list, so the initial value is requested
        // before change notifications are enabled.
        commandList.add(GattCommand.createNotify(characteristicUuid));
    }

    static class ModeDataParser extends ByteDecoder {

        public ModeData parseValue(byte[] data) {
            byte[] byteValue = this.readField(data, 0, 1, DataFormat.UINT8);
            return new ModeData(ByteUtils.firstByte(byteValue));
        }

        @Override
        public Object decode(byte[] payload) {
            return parseValue(payload);
        }
    }

}
