/*
 * Converts a flag byte into a BitSet indexed from 1 at the high bit. It also converts an int's
 * decimal digits into packed BCD of a fixed byte count, padded on the left with zero bytes.
 * MsgType and MessageBuilder rely on both.
 */
package com.jalsafen.utils.json.parser;

import java.util.BitSet;

public class BcdUtil {
	public static BitSet toBitSet(byte flag) {
		BitSet bs = new BitSet(1);
		int mask = 128;
		for (int b=0; b<8; b++) {
			// Bit b counts from the most significant bit and is stored at index b+1, so 0xF9
			// (11111001) sets indices 1 to 5 and 8. Index 0 is never set.
			if ((flag & (mask>>>b%8)) != 0) {
				bs.set(b + 1, true);
			}
		}
		return bs;
	}
	
	public static byte[] toBcd(int number, int size) { 
        String numStr = String.valueOf(number),
            s;
        int len = numStr.length(),
            i;
            
        // Each byte holds two digits, so 123 needs 2 bytes and toBcd(123,1) throws.
        if( size*2 < len ) {
            throw new ArithmeticException(size+" byte can't host int "+number);
        } 
        byte[] bcd = new byte[size];
        // With an even digit count, digit pairs follow the zero padding: toBcd(25,2) gives 0x00
        // 0x25. Subtracting '1' and adding 1 turns a digit character into its value.
        if( len%2 == 0 ) {
            len = size - len/2;
            for( i=0; i<len; i++ ) {
                bcd[i] = 0x00;
            } 
            for( i=0; i<numStr.length(); i+=2 ) {
                s = numStr;
                bcd[i/2+len] =(byte) ((((byte)s.charAt(i)-(byte)'1'+1)<<4) | ((byte)s.charAt(i+1) - (byte)'1'+1));
            } 
        } else {
            // With an odd digit count, the first digit sits alone in the low nibble: toBcd(123,2)
            // gives 0x01 0x23.
            len = size - (len/2+1);
            for( i=0; i<len; i++ ) {
                bcd[i] = 0x00;
            } 
            bcd[len] =(byte) (((byte)(numStr.charAt(0))) - (byte)'1'+1);
            for( i=1; i<numStr.length(); i+=2 ) {
                s = numStr;
                bcd[len+1+i/2] =(byte) ((((byte)s.charAt(i)-(byte)'1'+1)<<4) | ((byte)s.charAt(i+1) - (byte)'1'+1));
            } 
        }
        
		 
        return bcd; 
    }
}
