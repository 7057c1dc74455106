/*
 * Wraps one status byte taken from offset 9 of a record through ByteMasks.defaultMask; the parser
 * names that byte battery. The shared instance starts at 0. No read commands exist here, so values
 * come only from StatusParser.
 */
package com.elnovik.sdk;

class StatusData implements CodeProviderMarker {

    final static StatusData instance = new StatusData((byte) 0);

    private byte value;

    StatusData(byte value) {
        this.value = value;
    }

    @Override
    public int getCode() {
        return 13;
    }

    byte getValue() {
        return value;
    }

    static class StatusParser extends ByteDecoder {
        @Override
        public StatusData parse(byte[] bytes) {

            byte[] batteryStatusBytes = decodeRange(bytes, 9, 1, ByteMasks.defaultMask);
            byte battery = ByteUtils.firstByte(batteryStatusBytes);
            return new StatusData(battery);
        }
    }
}
