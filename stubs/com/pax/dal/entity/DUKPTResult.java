// Stand-in for the PAX device SDK: a DUKPT operation's result and the KSN it was made under.
package com.pax.dal.entity;

public class DUKPTResult {
    private final byte[] ksn, result;

    public DUKPTResult(byte[] ksn, byte[] result) {
        this.ksn = ksn;
        this.result = result;
    }

    public byte[] getKsn() { return ksn; }
    public byte[] getResult() { return result; }
}
