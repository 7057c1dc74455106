/*
 * Carries a device clock as a 32-bit count of whole seconds after a fixed reference instant in the
 * default time zone. The long constructor converts epoch milliseconds to that count. Reads and
 * writes each queue a ControlData write ahead of the characteristic command. The nested parser
 * turns four bytes back into the seconds count.
 */
package com.elnovik.sdk;

import android.support.annotation.NonNull;

import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

class ClockCharacteristic implements IGattData.Readable, IGattData.Writable {
    static final ClockCharacteristic INSTANCE = new ClockCharacteristic();
    static final UUID CHARACTERISTIC_UUID = new UUID(-6849694510389703341L, -9076917696285889214L);
    private final int seconds;

    ClockCharacteristic() {
        this.seconds = 0;
    }

    /**
     * Clearing the milliseconds is needed because set() leaves the current millisecond in place.
     * Division truncates toward zero: 1500 ms after the reference gives 1, and earlier times give
     * negative counts. The int cast wraps for offsets beyond the int range of seconds.
     */
    ClockCharacteristic(long clock) {
        Calendar calendar = Calendar.getInstance(Locale.getDefault());
        calendar.set(2000, 0, 1, 0, 0, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        long after2000 = clock - calendar.getTimeInMillis();
        this.seconds = (int) (after2000 / 1000L);
    }

    ClockCharacteristic(int timeSecondsAfter2000) {
        this.seconds = timeSecondsAfter2000;
    }

    @Override
    public int getCode() {
        return 25;
    }

    @Override
    public void getReadCommands(@NonNull List<GattCommand> operations) {
        (new ControlData((byte) 1, (byte) 0)).getWriteCommands(operations);
        operations.add(GattCommand.createRead(CHARACTERISTIC_UUID));
    }

    @Override
    public void getWriteCommands(@NonNull List<GattCommand> operations) {
        (new ControlData((byte) 55, (byte) 38)).getWriteCommands(operations);
        byte[] bytes = ByteUtils.intToBytes(this.seconds);
        operations.add(GattCommand.createWrite(CHARACTERISTIC_UUID, bytes));
    }

    static class ClockParser extends ByteDecoder {
        ClockParser() {
        }

        public ClockCharacteristic parseClock(byte[] bytes) {
            // The first four bytes of the buffer form the seconds count directly; no conversion to
            // epoch milliseconds happens on this path.
            byte[] ticks = this.extract(bytes, 0, 4, ByteMasks.INT_MASK);
            return new ClockCharacteristic(ByteUtils.bytesToInt(ticks));
        }

        @Override
        public Object parse(byte[] buffer) {
            return parseClock(buffer);
        }
    }
}
