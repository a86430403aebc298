// Stand-in for the PAX device SDK: Visa dynamic reader limits for one program id.
package com.pax.jemv.clcommon;

public class Clss_ProgramID_II {
    public byte ucRdCVMLmtFlg, ucRdClssFLmtFlg, ucRdClssTxnLmtFlg, ucTermFLmtFlg, ucPrgramIdLen, ucStatusCheckFlg, ucAmtZeroNoAllowed;
    public byte[] aucRdCVMLmt = new byte[6];
    public byte[] aucRdClssFLmt = new byte[6];
    public byte[] aucRdClssTxnLmt = new byte[6];
    public byte[] aucTermFLmt = new byte[6];
    public byte[] aucProgramId = new byte[16];
}
