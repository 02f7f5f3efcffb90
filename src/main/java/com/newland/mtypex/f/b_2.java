/*
 * Declares overloads that map an Object to bytes and map a byte range back to an Object.
 */
package com.newland.mtypex.f;

public interface b_2 {
    public byte[] a(Object data) throws Exception;

    public Object a(byte[] data, int offset, int len) throws Exception;

}
