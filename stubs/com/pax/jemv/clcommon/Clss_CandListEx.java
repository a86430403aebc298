// Stand-in for the PAX device SDK: one entry of the entry point's candidate list.
package com.pax.jemv.clcommon;

public class Clss_CandListEx {
    public byte[] aucIccAID = new byte[17];
    public byte ucIccAidLen;
    public byte[] aucAppLabel = new byte[17];
    public byte ucAppLabelLen;
    public byte[] aucPreferName = new byte[17];
    public byte ucPreferNameLen;
    public byte ucPriority;
    public byte[] aucTmAID = new byte[17];
    public byte ucTmAidLen;
    public byte[] aucIssCountryCode = new byte[2];
    public byte[] aucIssIDNum = new byte[3];
    public byte[] aucRFU = new byte[4];
    public byte[] aucKernelID = new byte[8];
    public byte ucKernIDLen;
    public byte[] aucReqKernelID = new byte[8];
    public byte ucReqKernIDLen;
    public byte[] aucExtendedSel = new byte[16];
    public byte ucExtendedSelLen;
}
