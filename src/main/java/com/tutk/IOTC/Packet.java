/*
 * Converts between an int and four bytes in little-endian order, least significant byte first.
 */
package com.tutk.IOTC;

public class Packet {

    /** Reads four bytes at offset as a little-endian int. */
    public static int byteArrayToInt_Little(byte[] b, int offset) {
        return (b[offset] & 0xFF) | (b[offset + 1] & 0xFF) << 8 | (b[offset + 2] & 0xFF) << 16 | (b[offset + 3] & 0xFF) << 24;
    }

    /**
     * Writes 0x12345678 as 78 56 34 12 starting at offset, so the array must hold offset + 4
     * bytes.
     */
    static void intToByteArray_Little(int value, byte[] b, int offset) {
        b[offset] = (byte) value;
        b[offset + 1] = (byte) (value >> 8);
        b[offset + 2] = (byte) (value >> 16);
        b[offset + 3] = (byte) (value >> 24);
    }
}
