/*
 * Computes a 16-bit CRC over a byte array, feeding each byte in most significant bit first.
 */
package com.landicorp.bluetooth.comm.api;

/**
 * CRC16-CCITT（多项式 0x1021，初值 0）
 */
public class Crc16Calculator {
    public short calculate(byte[] data) {
        int crc = 0;
        for (byte b : data) {
            crc ^= (b & 0xff) << 8;
            for (int i = 0; i < 8; i++) {
                // Bits above 16 are not masked inside the loop; the final cast keeps only the low
                // 16 bits. Empty input yields 0.
                crc = (crc & 0x8000) != 0 ? (crc << 1) ^ 0x1021 : crc << 1;
            }
        }
        return (short) crc;
    }
}
