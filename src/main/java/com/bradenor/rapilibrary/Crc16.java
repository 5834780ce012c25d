/*
 * Computes the CRC described below bytewise, high bit first; crc16 covers the first length bytes.
 */
package com.bradenor.rapilibrary;

/**
 * CRC-16/CCITT-FALSE: polynomial 0x1021, initial value 0xFFFF, no reflection, no final XOR.
 */
public final class Crc16 {
    public static int crc16(byte[] data, int length) {
        return compute(data, 0, length);
    }

    public static int compute(byte[] data, int offset, int length) {
        int crc = 0xFFFF;
        for (int i = offset; i < offset + length; i++) {
            crc ^= (data[i] & 0xFF) << 8;
            for (int bit = 0; bit < 8; bit++) {
                crc = (crc & 0x8000) != 0 ? (crc << 1) ^ 0x1021 : crc << 1;
            }
            // Left shifts carry bits above bit 15; masking after each byte keeps crc in 16 bits.
            crc &= 0xFFFF;
        }
        return crc;
    }
}
