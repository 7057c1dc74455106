/*
 * Level value decoded by the nested parser from one byte at position 17 of a buffer. Only the low
 * three bits are kept, giving a range of 0 to 7.
 */
package com.elnovik.sdk;

class LevelCharacteristic implements CodeProviderMarker {
    static final LevelCharacteristic INSTANCE = new LevelCharacteristic((byte) 0);
    private final byte level;

    private LevelCharacteristic(byte level) {
        this.level = level;
    }

    @Override
    public int getCode() {
        return 35;
    }

    static class LevelParser extends ByteDecoder {
        LevelParser() {
        }

        public LevelCharacteristic parseLevel(byte[] bytes) {
            byte[] bs = this.extract(bytes, 17, 1, SINGLE_BYTE_MASK);
            // Masking with 7 drops the upper bits; for example, 0x0D becomes 5.
            return new LevelCharacteristic((byte) (ByteUtils.firstByte(bs) & 7));
        }

        @Override
        public Object parse(byte[] buffer) {
            return parseLevel(buffer);
        }
    }
}
