/*
 * Holds one byte, read from offset 1 of a payload, under the fixed code 7.
 */
package com.elnovik.sdk;

class ByteFlagData implements CodeProviderMarker {

    final static ByteFlagData INSTANCE = new ByteFlagData((byte)0);

    private final byte value;

    private ByteFlagData(byte value) {
        this.value = value;
    }

    @Override
    public int getCode() {
        return 7;
    }

    static class ByteFlagParser extends ByteDecoder {

        @Override
        public ByteFlagData parse(byte[] data) {
            // Only the second byte, at offset 1, is used.
            byte[] flag = decode(data, 1, 1,DataFormat.BYTE);
            return new ByteFlagData(ByteUtils.firstByte(flag));
        }
    }

}
