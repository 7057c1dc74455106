/*
 * Describes a readable GATT characteristic with code 15: getReadCommands queues a single read of
 * its UUID, and the nested parser turns the reply into a new immutable instance. The static
 * instance holds value 0, so it can supply the code and the read command before any reply has
 * arrived.
 */
package com.elnovik.sdk;

import android.support.annotation.NonNull;

import java.util.List;
import java.util.UUID;

class BatteryLevelData implements IGattData.Readable {
    static final BatteryLevelData instance = new BatteryLevelData();

    static final UUID characteristicUuid = new UUID(-6849694643533689517L, -9076917696285889214L);
    private final byte value;

    BatteryLevelData() {
        this((byte) 0);
    }

    private BatteryLevelData(byte value) {
        this.value = value;
    }

    @Override
    public int getCode() {
        return 15;
    }

    @Override
    public void getReadCommands(@NonNull List<GattCommand> commandList) {
        commandList.add(GattCommand.createRead(characteristicUuid));
    }

    static class BatteryLevelParser extends ByteDecoder {

        public BatteryLevelData parseValue(byte[] data) {
            // Only one UINT8 byte at offset 0 is requested, so any later bytes in the reply do not
            // affect the value.
            byte[] byteValue = this.readField(data, 0, 1, DataFormat.UINT8);
            return new BatteryLevelData(ByteUtils.firstByte(byteValue));
        }

        @Override
        public Object decode(byte[] payload) {
            return parseValue(payload);
        }
    }
}
