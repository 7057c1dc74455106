/*
 * Holds one byte, read from offset 2 of a payload, under the fixed code 8.
 */
package com.elnovik.sdk;

class ByteValueData implements CodeProviderMarker {

    final static ByteValueData INSTANCE = new ByteValueData((byte)0);

    private final byte value;

    private ByteValueData(byte value) {
        this.value = value;
    }

    @Override
    public int getCode() {
        return 8;
    }

    static class ByteValueParser extends ByteDecoder {
        @Override
        public ByteValueData parse(byte[] data) {
            // Only the third byte, at offset 2, is used; the rest of the payload is ignored.
            byte[] byteValueRaw = decode(data, 2, 1, DataFormat.BYTE);
            return new ByteValueData(ByteUtils.firstByte(byteValueRaw));
        }
    }

}
