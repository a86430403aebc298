// Stand-in for the PAX device SDK: the PayWave AID parameters.
package com.pax.jemv.clcommon;

public class Clss_VisaAidParam {
    public long ulTermFLmt;
    public byte ucCvmReqNum, ucDomesticOnly, ucEnDDAVerNo;
    public byte[] aucCvmReq = new byte[5];
}
