/*
 * Holds a two-byte value read from offsets 5 and 6 of a payload, under the fixed code 10.
 */
package com.elnovik.sdk;

class ShortValueData implements CodeProviderMarker {

    final static ShortValueData INSTANCE = new ShortValueData((short)0);

    private short value;

    private ShortValueData(short value) {
        this.value = value;
    }

    @Override
    public int getCode() {
        return 10;
    }

    static class ShortValueParser extends ByteDecoder {

        @Override
        public ShortValueData parse(byte[] data) {
            // The two bytes are combined in the order ByteUtils.bytesToShort uses.
            byte[] shortValue = decode(data, 5, 2, DataFormat.SHORT);
            return new ShortValueData(ByteUtils.bytesToShort(shortValue));
        }
    }
}
