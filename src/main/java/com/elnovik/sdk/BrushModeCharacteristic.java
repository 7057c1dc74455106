/*
 * Holds one brush mode value and maps it to a duration in seconds. The nested parser builds a new
 * instance from one byte taken at position 7 of a received buffer.
 */
package com.elnovik.sdk;

class BrushModeCharacteristic implements CodeProviderMarker {
    /**
     * Mode-0 placeholder; its duration falls through to the default of 20.
     */
    static final BrushModeCharacteristic INSTANCE = new BrushModeCharacteristic(0);
    private final int mode;

    BrushModeCharacteristic(int mode) {
        this.mode = mode;
    }

    @Override
    public int getCode() {
        return 12;
    }

    int getValue() {
        return this.mode;
    }

    /**
     * Modes 2 and 3 give 30 seconds. Mode 1 and every other value, including the 0 of INSTANCE,
     * give 20.
     */
    int getDurationSeconds() {
        switch (this.mode) {
            case 1:
                return 20;
            case 2:
            case 3:
                return 30;
            default:
                return 20;
        }
    }

    static class BrushModeParser extends ByteDecoder {
        BrushModeParser() {
        }

        public BrushModeCharacteristic parseBrushMode(byte[] bytes) {
            byte[] byt = this.extract(bytes, 7, 1, ByteMasks.SINGLE_BYTE_MASK);
            return new BrushModeCharacteristic(ByteUtils.firstByte(byt));
        }

        @Override
        public Object parse(byte[] buffer) {
            return parseBrushMode(buffer);
        }
    }
}
