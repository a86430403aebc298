// Stand-in for the PAX device SDK: an entry-point combination (AID, kernel, reader limits as n12 BCD).
package com.pax.jemv.clcommon;

public class Clss_Combination {
    public long ulTermFLmt;
    public byte[] aucRdClssTxnLmt = new byte[6];
    public byte[] aucRdCVMLmt = new byte[6];
    public byte[] aucRdClssFLmt = new byte[6];
    public byte[] aucAID = new byte[17];
    public byte[] aucReaderTTQ = new byte[4];
    public byte[] aucRFU = new byte[2];
    public byte[] aucKernelID = new byte[8];
    public byte ucTermFLmtFlg, ucRdClssTxnLmtFlg, ucRdCVMLmtFlg, ucRdClssFLmtFlg, ucAidLen, ucKernIDLen, ucZeroAmtNoAllowed, ucStatusCheckFlg, ucCrypto17Flg;
}
