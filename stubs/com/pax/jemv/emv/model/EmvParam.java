// Stand-in for the PAX device SDK: the terminal parameters of the contact kernel.
package com.pax.jemv.emv.model;

public class EmvParam {
    public byte[] merchName, merchCateCode, merchId, termId;
    public byte terminalType;
    public byte[] capability, exCapability;
    public byte transCurrExp, referCurrExp;
    public byte[] referCurrCode, countryCode, transCurrCode;
    public long referCurrCon;
    public byte transType, forceOnline, getDataPIN, surportPSESel;

    public EmvParam() {
    }

    public EmvParam(byte[] merchName, byte[] merchCateCode, byte[] merchId, byte[] termId, byte terminalType,
                    byte[] capability, byte[] exCapability, byte transCurrExp, byte referCurrExp, byte[] referCurrCode,
                    byte[] countryCode, byte[] transCurrCode, long referCurrCon, byte transType, byte forceOnline,
                    byte getDataPIN, byte surportPSESel) {
        this.merchName = merchName;
        this.merchCateCode = merchCateCode;
        this.merchId = merchId;
        this.termId = termId;
        this.terminalType = terminalType;
        this.capability = capability;
        this.exCapability = exCapability;
        this.transCurrExp = transCurrExp;
        this.referCurrExp = referCurrExp;
        this.referCurrCode = referCurrCode;
        this.countryCode = countryCode;
        this.transCurrCode = transCurrCode;
        this.referCurrCon = referCurrCon;
        this.transType = transType;
        this.forceOnline = forceOnline;
        this.getDataPIN = getDataPIN;
        this.surportPSESel = surportPSESel;
    }
}
