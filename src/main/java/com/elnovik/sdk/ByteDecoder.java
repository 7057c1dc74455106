package com.elnovik.sdk;

/**
 * Base of every byte parser. The registries call {@link #decode(byte[])}; a parser overrides
 * either decode or {@link #parse(byte[])}, and the other one hands on to it.
 */
abstract class ByteDecoder<T> implements ByteMasks {

    /**
     * How a field is read. Every format keeps the bytes as they stand in the data; the name tells
     * the reader how the parser combines them.
     */
    enum DataFormat {
        BYTE, UINT8, SHORT, INT, UINT32, RAW
    }

    public T decode(byte[] data) {
        return parse(data);
    }

    public T parse(byte[] data) {
        return decode(data);
    }

    byte[] decode(byte[] data, int offset, int length, DataFormat format) {
        return ByteUtils.copyRange(data, offset, length);
    }

    byte[] readField(byte[] data, int offset, int length, DataFormat format) {
        return decode(data, offset, length, format);
    }

    byte[] extract(byte[] data, int offset, int length, byte[] mask) {
        return ByteUtils.and(ByteUtils.copyRange(data, offset, length), mask);
    }

    byte[] decodeRange(byte[] data, int offset, int length, byte[] mask) {
        return extract(data, offset, length, mask);
    }

    byte[] readRange(byte[] data, int offset, int length, byte[] mask) {
        return extract(data, offset, length, mask);
    }
}
