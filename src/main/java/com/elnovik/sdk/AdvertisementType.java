/*
 * Turns the byte at offset 4 of a raw packet into an advertisement type. The 0xFF value gives
 * GAP_ADTYPE_MANUFACTURER_SPECIFIC, any other result gives UNKNOWN, and both constants report code
 * 9.
 */
package com.elnovik.sdk;

enum AdvertisementType implements CodeProviderMarker {
    UNKNOWN((byte) 0),
    GAP_ADTYPE_MANUFACTURER_SPECIFIC((byte) 0xFF);
    final static AdvertisementType DEFAULT_TYPE = UNKNOWN;
    /**
     * Kept as a one-element array so parseAdType can compare it with readField's result through
     * ByteUtils.equalBytes.
     */
    final byte[] typeBytes;

    AdvertisementType(byte typeByte) {
        this.typeBytes = new byte[]{typeByte};
    }

    @Override
    public int getCode() {
        return 9;
    }


    static class AdvertisementTypeParser extends ByteDecoder {

        public AdvertisementType parseAdType(byte[] data) {
            byte[] typeBytes = readField(data, 4, 1, DataFormat.UINT8);
            if (ByteUtils.equalBytes(typeBytes, GAP_ADTYPE_MANUFACTURER_SPECIFIC.typeBytes)) {
                return GAP_ADTYPE_MANUFACTURER_SPECIFIC;
            } else {
                return UNKNOWN;
            }
        }

        @Override
        public Object decode(byte[] payload) {
            return parseAdType(payload);
        }
    }
}
