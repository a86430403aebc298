// Stand-in for the PAX device SDK: a byte buffer the kernels fill (data, length).
package com.pax.jemv.clcommon;

public class ByteArray {
    public byte[] data;
    public int length;

    public ByteArray() {
        this(1024);
    }

    public ByteArray(int size) {
        data = new byte[size];
    }
}
