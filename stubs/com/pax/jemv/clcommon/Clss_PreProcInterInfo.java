// Stand-in for the PAX device SDK: the pre-processing indicators of one combination.
package com.pax.jemv.clcommon;

public class Clss_PreProcInterInfo {
    public byte[] aucAID = new byte[17];
    public byte[] aucReaderTTQ = new byte[4];
    public byte ucRdCLFLmtExceed, ucRdCLTxnLmtExceed, ucCLAppNotAllowed, ucRdCVMLmtExceed;
}
