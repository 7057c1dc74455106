package com.elnovik.sdk;

class ByteUtils {
    /**
     * Applies the "and" operation on a byte array with another byte array.
     *
     * @param a One of the arrays to be "and"ed.
     * @param b The other array to be "and"ed.
     * @return A new byte array where each value is the result of "(a[n] & b[n])"
     */
    static byte[] and(byte[] a, byte[] b) {
        // The result takes its length from a. b must be at least as long as a, or the loop throws.
        // Extra bytes in b are ignored.
        byte[] result = new byte[a.length];
        for (int i = 0; i < a.length; i++) {
            result[i] = (byte) (a[i] & b[i]);
        }
        return result;
    }

    /**
     * Compares the contents of two one-dimensional byte arrays.
     *
     * @param a The one of the arrays to be tested for equality.
     * @param b The other from the arrays to be tested for equality.
     * @return true if: <br/>
     * 1. both arrays have the same length, <br/>
     * 2. corresponding elements of both arrays are equal.
     */
    static boolean equalBytes(byte[] a, byte[] b) {
        if (a.length != b.length) {
            return false;
        }

        for (int i = 0; i < a.length; i++) {
            if (a[i] != b[i]) {
                return false;
            }
        }

        return true;
    }

    /**
     * Converts a signed 32-bit integer into a 4-byte array with little endian format.
     *
     * @param value The value to be converted.
     * @return A byte array with 4 elements, little endian order: [0] LSB, ... [3] MSB.
     */
    static byte[] intToBytes(int value) {
        byte[] result = new byte[4];
        // The & 0xFF keeps one byte after the sign-extending shift. Example: -2 gives [0xFE, 0xFF,
        // 0xFF, 0xFF].
        result[3] = (byte) ((value >> 24) & 0xFF);
        result[2] = (byte) ((value >> 16) & 0xFF);
        result[1] = (byte) ((value >> 8) & 0xFF);
        result[0] = (byte) (value & 0xFF);
        return result;
    }

    /**
     * Converts a signed 16-bit integer into a 2-byte array with little endian format.
     *
     * @param value The value to be converted.
     * @return A byte array with 2 elements, little endian order: [0] LSB, [1] MSB.
     */
    static byte[] shortToBytes(short value) {
        byte[] result = new byte[2];
        // Example: 0x1234 gives [0x34, 0x12].
        result[1] = (byte) ((value >> 8) & 0xFF);
        result[0] = (byte) (value & 0xFF);
        return result;
    }

    /**
     * Copies a part of the given byte array to a new byte array,
     *
     * @param bytes  Source array.
     * @param offset Offset to the first element of the new array.
     * @param extent Extent of the new array..
     * @return A new byte array with the given extent and all elements [0...extent) ==
     * bytes[offset ... offset+extent).
     */
    static byte[] copyRange(byte[] bytes, int offset, int extent) {
        byte[] result = new byte[extent];
        // Throws if offset + extent exceeds bytes.length. An extent of 0 gives an empty array.
        System.arraycopy(bytes, offset, result, 0, extent);
        return result;
    }

    /**
     * Returns the first byte of the given byte array.
     *
     * @param bytes The source byte array.
     * @return Result.
     */
    static byte firstByte(byte[] bytes) {
        // Masking and casting back to byte leaves the value unchanged. An empty array throws.
        return (byte) (bytes[0] & 255);
    }

    /**
     * Converts a byte array (4 elements) to a 32-bit integer;
     *
     * @param bytes The byte array to be converted (little endian):
     *              [0] LSB, ... [3] MSB
     * @return The (signed 32-bit) integer the byte array represents according to little endian specification.
     */
    static int bytesToInt(byte[] bytes) {
        // Masking each byte stops sign extension, so [0xFF, 0, 0, 0] gives 255, not -1. Only the
        // first four bytes are read.
        return ((bytes[0] & 0xFF)) |
                ((bytes[1] & 0xFF) << 8) |
                ((bytes[2] & 0xFF) << 16) |
                ((bytes[3] & 0xFF) << 24);
    }

    /**
     * Converts a byte array (2 elements) to a 16-bit integer;
     *
     * @param bytes The byte array to be converted (little endian):
     *              [0] LSB, [1] MSB
     * @return The (signed 16-bit) integer the byte array represents according to little endian specification.
     */
    static short bytesToShort(byte[] bytes) {
        int result = ((bytes[0] & 0xFF)) |
                ((bytes[1] & 0xFF) << 8);
        // The cast restores the sign: [0x00, 0x80] gives -32768.
        return (short) result;
    }

    /**
     * Extracts a number of bits from the given value.
     *
     * @param input  The input value.
     * @param start  The index of the first bit to be extracted, counted from the least significant bit (index 0).
     * @param extent The number of bits to extract.
     * @return An integer with the specified number of bits right-aligned, starting at the given index.
     * Example:
     * Input 87 (binary: 01010111), start 2, extent 3, mask will be 00000111 -- input is shifted 2 to the right and
     * "and"ed with 00000111 to mask out other bits. The result is the binary value 101 which is in this case 5.
     */
    static int extractBits(int input, int start, int extent) {
        // The shift is arithmetic, so a negative input shifts in 1 bits; the mask clears them.
        // Extent 3 gives mask ~0xFFFFFFF8 = 0x7.
        int shifted = (input >> start);
        // Java uses only the low five bits of a shift count. Extent 32 therefore gives mask 0 and
        // always returns 0. Valid extents are 0 to 31.
        int mask = ~(0xFFFFFFFF << extent);
        return shifted & mask;
    }

    // Reads a little endian 16-bit value from the array and extracts bits from it.
    static int extractBytesBits(byte[] input, int start, int extent) {
        // The short is sign-extended to int, so bits above 15 read as copies of bit 15. Example:
        // [0x00, 0x80], start 15, extent 1 gives 1.
        return extractBits(bytesToShort(input), start, extent);
    }

}
