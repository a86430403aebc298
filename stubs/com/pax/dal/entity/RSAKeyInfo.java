// Stand-in for the PAX device SDK: an RSA key written to the PED (lengths in bits).
package com.pax.dal.entity;

public class RSAKeyInfo {
    private byte[] exponent, modulus, keyInfo;
    private int exponentLen, modulusLen;

    public RSAKeyInfo() { }

    public void setExponent(byte[] exponent) { this.exponent = exponent; }
    public void setExponentLen(int exponentLen) { this.exponentLen = exponentLen; }
    public void setModulus(byte[] modulus) { this.modulus = modulus; }
    public void setModulusLen(int modulusLen) { this.modulusLen = modulusLen; }
    public void setKeyInfo(byte[] keyInfo) { this.keyInfo = keyInfo; }
    public byte[] getExponent() { return exponent; }
    public byte[] getModulus() { return modulus; }
    public byte[] getKeyInfo() { return keyInfo; }
}
