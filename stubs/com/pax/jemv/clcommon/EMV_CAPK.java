// Stand-in for the PAX device SDK: a CA public key as the kernels keep it.
package com.pax.jemv.clcommon;

public class EMV_CAPK {
    public byte[] rID = new byte[5];
    public byte keyID, hashInd, arithInd;
    public byte[] modul = new byte[248];
    public short modulLen;
    public byte[] exponent = new byte[3];
    public byte exponentLen;
    public byte[] expDate = new byte[3];
    public byte[] checkSum = new byte[20];
}
