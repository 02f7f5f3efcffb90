/*
 * Computes MD5 digests of a string's default-charset bytes, returned as raw bytes or lowercase
 * hex. Also cuts a six-character key segment from a longer string.
 */
package com.jalsafen.utils.json.parser;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class Md5Util {
	public static String md5Hex(String datas){

		byte[] md5 = md5Bytes(datas);
        
        StringBuffer hexValue = new StringBuffer("");
         
        for (int i = 0; i < md5.length; i++) {
             
            int val = (md5[i]) & 0xFF;        
            // Bytes below 16 get a leading zero so every byte yields exactly two hex digits.
            if (val < 16) {
                hexValue.append("0");
            }
            hexValue.append(Integer.toHexString(val));
        }
        return hexValue.toString();
         
    }
    
    public static byte[] md5Bytes(String datas){
        MessageDigest digest = null;
        byte[] array = null;

		try {
			digest = MessageDigest.getInstance("MD5");
			digest.update(datas.getBytes());
			array = digest.digest();

		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}

        return array;
    }
    
	/**
	 * Takes indices 6 to 8 and 10 to 12, skipping 9, so 'ABCDEFGHIJKLMN' gives 'GHIKLM'. Input
	 * shorter than 13 characters throws StringIndexOutOfBoundsException.
	 */
	public static String extractSegment(String orgCn) {
		return new StringBuilder(orgCn.substring(6,9)) 
		.append(orgCn.substring(10,13))
		.toString();
	}
}
