/*
 * Holds a four-byte integer read from a characteristic that is both read and subscribed for
 * notifications, under the fixed code 18. Its parser converts the first four bytes with
 * ByteUtils.bytesToInt.
 */
package com.elnovik.sdk;

import android.support.annotation.NonNull;

import java.util.List;
import java.util.UUID;

class IntData implements IGattData.Readable {

    final static IntData INSTANCE = new IntData();
    final static UUID CHARACTERISTIC_UUID =
            new UUID(-6849694630648787629l, -9076917696285889214l);

    private final int value;

    IntData() {
        // The default instance holds 0.
        this(0);
    }

    private IntData(int value) {
        this.value = value;
    }

    @Override
    public void getReadCommands(@NonNull List<GattCommand> operations) {
        operations.add(GattCommand.createRead(CHARACTERISTIC_UUID));
        operations.add(GattCommand.createNotify(CHARACTERISTIC_UUID));
    }

    @Override
    public int getCode() {
        return 18;
    }

    static class IntDataParser extends ByteDecoder {

        @Override
        public IntData parse(byte[] data) {
            // The value spans offsets 0 to 3, and the byte order is the one ByteUtils.bytesToInt
            // uses.
            byte[] value = decode(data, 0, 4, DataFormat.INT);
            return new IntData(ByteUtils.bytesToInt(value));
        }
    }
}
