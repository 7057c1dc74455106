package com.elnovik.sdk;

/**
 * Masks that keep every bit of the bytes they are used with, one name per length.
 */
interface ByteMasks {
    byte[] SINGLE_BYTE_MASK = {(byte) 0xFF};
    byte[] SHORT_MASK = {(byte) 0xFF, (byte) 0xFF};
    byte[] INT_MASK = {(byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF};
    byte[] mask = SINGLE_BYTE_MASK;
    byte[] defaultMask = SINGLE_BYTE_MASK;
    byte[] DEFAULT = SINGLE_BYTE_MASK;
    byte[] pairMask = SHORT_MASK;
    byte[] fullMask = {(byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF,
            (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF,
            (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF,
            (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF};
}
