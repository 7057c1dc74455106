/*
 * Holds one setting byte for the uuid characteristic. It is readable with a single read and
 * writable as a single write of that byte. SettingParser decodes the first byte of a reply with
 * the inherited mask and wraps it, and getValue exposes it. Unlike ConfigData, the write queues no
 * control commands ahead of the value.
 */
package com.elnovik.sdk;

import android.support.annotation.NonNull;

import java.util.List;
import java.util.UUID;

class SettingData implements IGattData.Readable, IGattData.Writable {

    final static SettingData instance = new SettingData();
    final static UUID uuid = new UUID(-6849694506094736045L, -9076917696285889214L);

    private final byte value;

    SettingData() {
        this((byte) 0x00);
    }

    SettingData(byte value) {
        this.value = value;
    }

    @Override
    public int getCode() {
        return 26;
    }

    @Override
    public void getReadCommands(@NonNull List<GattCommand> commands) {
        commands.add(GattCommand.createRead(uuid));
    }

    byte getValue() {
        return value;
    }

    @Override
    public void getWriteCommands(@NonNull List<GattCommand> commands) {
        commands.add(GattCommand.createWrite(uuid, new byte[]{this.value}));
    }

    static class SettingParser extends ByteDecoder {
        @Override
        public SettingData parse(byte[] bytes) {

            byte[] modeBytes = decodeRange(bytes, 0, 1, mask);
            byte value = ByteUtils.firstByte(modeBytes);
            return new SettingData(value);
        }
    }
}
