/*
 * Models a one-byte on/off flag stored in one GATT characteristic and reported under code 0x21.
 * Reading queues a single read of CHARACTERISTIC_UUID; writing queues ControlData's commands
 * followed by the flag byte. FlagParser turns a read value back into an instance.
 */
package com.elnovik.sdk;

import android.support.annotation.NonNull;

import java.util.List;
import java.util.UUID;

class FlagCharacteristic implements IGattData.Readable, IGattData.Writable {
    /**
     * Shared disabled instance.
     */
    static final FlagCharacteristic DEFAULT = new FlagCharacteristic();
    static final UUID CHARACTERISTIC_UUID =
            new UUID(-6849694476029964973L, -9076917696285889214L);
    private final boolean enabled;

    FlagCharacteristic() {
        this(false);
    }

    FlagCharacteristic(boolean enabled) {
        this.enabled = enabled;
    }

    @Override
    public int getCode() {
        return 0x21;
    }

    /**
     * {@inheritDoc}
     *
     * @param list The list to which cmd is added.
     */
    @Override
    public void getReadCommands(@NonNull List<GattCommand> list) {
        list.add(GattCommand.createRead(CHARACTERISTIC_UUID));
    }

    /**
     * {@inheritDoc}
     *
     * @param list The list to which the write commands are added.
     */
    @Override
    public void getWriteCommands(@NonNull List<GattCommand> list) {
        // The ControlData commands are appended first, so they come before the flag write in the
        // list.
        new ControlData((byte) 0x37, (byte) 0x2e).getWriteCommands(list);

        final int flag;
        if (enabled) {
            flag = 0x47;
        } else {
            flag = 0;
        }
        list.add(GattCommand.createWrite(CHARACTERISTIC_UUID, new byte[]{(byte) flag}));
    }

    static class FlagParser extends ByteDecoder {
        public FlagCharacteristic parseFlag(byte[] value) {
            final byte flag = ByteUtils.firstByte(readRange(value, 0, 1, DEFAULT));
            // Only the exact byte 0x47 reads as enabled; any other value, such as 0x01, yields a
            // disabled flag.
            return new FlagCharacteristic(flag == 0x47);
        }

        @Override
        public Object decode(byte[] value) {
            return parseFlag(value);
        }
    }
}
