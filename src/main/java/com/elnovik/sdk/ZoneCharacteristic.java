/*
 * Zone value decoded by the nested parser from one byte at position 16 of a buffer, using the mask
 * 127.
 */
package com.elnovik.sdk;

class ZoneCharacteristic implements CodeProviderMarker {
    static final ZoneCharacteristic INSTANCE = new ZoneCharacteristic((byte) 0);
    private final byte zone;

    private ZoneCharacteristic(byte zone) {
        this.zone = zone;
    }

    @Override
    public int getCode() {
        return 34;
    }

    static class ZoneParser extends ByteDecoder {
        ZoneParser() {
        }

        public ZoneCharacteristic parseZone(byte[] bytes) {
            // The mask 127 keeps the low seven bits and drops bit 7; for example, 0x85 gives 5.
            byte[] bs = this.extract(bytes, 16, 1, new byte[]{127});
            return new ZoneCharacteristic(ByteUtils.firstByte(bs));
        }

        @Override
        public Object parse(byte[] buffer) {
            return parseZone(buffer);
        }
    }
}
