/*
 * Reduces one status byte to a connectable flag by testing a single bit, under the fixed code 38.
 */
package com.elnovik.sdk;

import android.util.Log;

class ConnectableState implements CodeProviderMarker {

    final static ConnectableState INSTANCE = new ConnectableState(false);

    private boolean connectable;

    private ConnectableState(boolean connectable) {
        this.connectable = connectable;
    }

    ConnectableState() {
        connectable = false;
    }

    @Override
    public int getCode() {
        return 38;
    }

    static class ConnectableStateParser extends ByteDecoder {

        @Override
        public ConnectableState parse(byte[] data) {
            // The flag lives in the byte at offset 11.
            byte[] rawData = decode(data, 11, 1, DataFormat.BYTE);
            byte firstByte = ByteUtils.firstByte(rawData);
            // The mask is 1 << 5 = 32, so only bit 5 matters. For example, byte 36 gives 36 & 32 =
            // 32, which is connectable, while byte 4 is not.
            byte mask = 1 << 5;
            boolean connectable = (firstByte & mask) > 0;
            Log.d("JANE", "Connectable : " + connectable + " byte " + firstByte);
            return new ConnectableState(connectable);
        }
    }
}
