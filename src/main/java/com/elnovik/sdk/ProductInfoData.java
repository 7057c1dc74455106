/*
 * Describes a readable characteristic with code 11 whose reply holds a four-byte UINT32 at offset
 * 0. getReadCommands queues one read, the parser converts the bytes with ByteUtils.bytesToInt into
 * a new instance, and the static instance holds 0.
 */
package com.elnovik.sdk;

import android.support.annotation.NonNull;

import java.util.List;
import java.util.UUID;

class ProductInfoData implements IGattData.Readable {
    static final ProductInfoData instance = new ProductInfoData();
    static final UUID characteristicUuid = new UUID(-6849694652123624109L, -9076917696285889214L);

    private final int value;

    ProductInfoData() {
        this(0);
    }

    private ProductInfoData(int value) {
        this.value = value;
    }

    @Override
    public int getCode() {
        return 11;
    }

    @Override
    public void getReadCommands(@NonNull List<GattCommand> commandList) {
        // Only a read is queued; no notify command is added, so later changes do not arrive on
        // their own.
        commandList.add(GattCommand.createRead(characteristicUuid));
    }

    static class ProductInfoParser extends ByteDecoder {

        public ProductInfoData parseValue(byte[] data) {
            byte[] byteValue = this.readField(data, 0, 4, DataFormat.UINT32);
            return new ProductInfoData(ByteUtils.bytesToInt(byteValue));
        }

        @Override
        public Object decode(byte[] payload) {
            return parseValue(payload);
        }
    }
}
