/*
 * Carries one flag byte taken from offset 11 of a record. FlagParser passes that byte through its
 * own one-byte mask 0x01, which hides any mask field inherited from ByteDecoder. No read commands
 * exist here, so values come only from FlagParser.
 */
package com.elnovik.sdk;

class FlagData implements CodeProviderMarker {

    final static FlagData instance = new FlagData();

    private final byte value;

    FlagData() {
        this((byte) 0x00);
    }

    private FlagData(byte value) {
        this.value = value;
    }

    @Override
    public int getCode() {
        return 20;
    }

    static class FlagParser extends ByteDecoder {

        private final static byte[] mask = new byte[]{0x01};

        public FlagData parse(byte[] bytes) {

            byte[] modeBytes = decodeRange(bytes, 11, 1, mask);
            byte value = ByteUtils.firstByte(modeBytes);
            return new FlagData(value);
        }
    }
}
