// Stand-in for the PAX device SDK: the result of a raw RSA operation with a PED key.
package com.pax.dal.entity;

public class RSARecoverInfo {
    private final byte[] data, keyInfo;

    public RSARecoverInfo(byte[] data, byte[] keyInfo) {
        this.data = data;
        this.keyInfo = keyInfo;
    }

    public byte[] getData() { return data; }
    public byte[] getKeyInfo() { return keyInfo; }
}
