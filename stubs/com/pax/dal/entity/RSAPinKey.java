// Stand-in for the PAX device SDK: the ICC public key an enciphered offline PIN is encrypted under.
package com.pax.dal.entity;

public class RSAPinKey {
    private int modulusLen;
    private byte[] modulus, exponent, iccRandom;

    public RSAPinKey() { }

    public void setModulusLen(int modulusLen) { this.modulusLen = modulusLen; }
    public void setModulus(byte[] modulus) { this.modulus = modulus; }
    public void setExponent(byte[] exponent) { this.exponent = exponent; }
    public void setIccRandom(byte[] iccRandom) { this.iccRandom = iccRandom; }
    public byte[] getModulus() { return modulus; }
    public byte[] getExponent() { return exponent; }
}
