/*
 * Holds a brushing time in seconds, built from a two-byte minutes-and-seconds value. Like the
 * other characteristics here, it is read and then subscribed for notifications. One parser takes
 * the bytes at offset 12, the other at offset 0.
 */
package com.elnovik.sdk;

import android.support.annotation.NonNull;

import java.util.List;
import java.util.UUID;

class BrushingTime implements IGattData.Readable, CodeProviderMarker {

    final static BrushingTime INSTANCE = new BrushingTime();
    final static UUID CHARACTERISTIC_UUID = new UUID(-6849694622058853037l, -9076917696285889214l);

    private final short time;

    BrushingTime() {
        // The no-argument form, used for INSTANCE, holds 0 seconds.
        this((short)0);
    }

    private BrushingTime(short time) {
        this.time = time;
    }

    short getTime() {
        return time;
    }

    @Override
    public void getReadCommands(@NonNull List<GattCommand> operations) {
        operations.add(GattCommand.createRead(CHARACTERISTIC_UUID));
        operations.add(GattCommand.createNotify(CHARACTERISTIC_UUID));
    }

    @Override
    public int getCode() {
        return 21;
    }

    @Override
    public String toString() {
        return "BrushingTime: " + time;
    }

    static class BrushingTimeParser extends ByteDecoder {
        @Override
        public BrushingTime parse(byte[] data) {
            byte[] timeMinutes = decode(data, 12, 2, DataFormat.SHORT);
            // The first byte is multiplied by 60 and the second is added. For example, bytes 2 and
            // 30 give 150 seconds.
            short timeSeconds = (short)((int)timeMinutes[0] * 60 + (int)timeMinutes[1]);
            return new BrushingTime(timeSeconds);
        }
    }

    static class BrushingTimeAltParser extends ByteDecoder {
        @Override
        public BrushingTime parse(byte[] data) {
            // first byte is minutes, second is seconds.
            byte[] minutesAndSeconds = decode(data, 0, 2, DataFormat.SHORT);
            // Java bytes are signed, so a byte above 127 adds a negative amount. For example, 3
            // and 5 give 185.
            short seconds = (short) (minutesAndSeconds[0] * 60 + minutesAndSeconds[1]);
            return new BrushingTime(seconds);
        }
    }

}
