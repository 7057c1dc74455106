/*
 * Holds one configuration byte for the uuid characteristic. The read side queues a single read,
 * and ConfigParser wraps the first decoded byte of the reply. The write side first appends the
 * commands of a ControlData built from two fixed bytes and only then the write of the value. This
 * ordering puts the control commands ahead of the config write in the list.
 */
package com.elnovik.sdk;

import android.support.annotation.NonNull;

import java.util.List;
import java.util.UUID;

class ConfigData implements IGattData.Readable, IGattData.Writable {

    final static ConfigData instance = new ConfigData();
    final static UUID uuid = new UUID(-6849694488914866861L, -9076917696285889214L);

    private final byte value;

    ConfigData() {
        this((byte) 0x00);
    }

    ConfigData(byte value) {
        this.value = value;
    }

    @Override
    public int getCode() {
        return 30;
    }

    @Override
    public void getReadCommands(@NonNull List<GattCommand> commands) {
        commands.add(GattCommand.createRead(uuid));
    }

    @Override
    public void getWriteCommands(@NonNull List<GattCommand> commands) {
        // 0x01 + 0x36 is 0x37. These commands must be in the list before the value write that
        // follows.
        new ControlData((byte) (0x01 + 0x36), (byte) 0x2B).getWriteCommands(commands);
        commands.add(GattCommand.createWrite(uuid, new byte[]{value}));
    }

    static class ConfigParser extends ByteDecoder {
        @Override
        public ConfigData parse(byte[] bytes) {

            byte[] modeBytes = decodeRange(bytes, 0, 1, mask);
            byte value = ByteUtils.firstByte(modeBytes);
            return new ConfigData(value);
        }
    }
}
