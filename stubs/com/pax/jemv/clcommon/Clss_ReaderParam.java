// Stand-in for the PAX device SDK: the PayWave reader parameters.
package com.pax.jemv.clcommon;

public class Clss_ReaderParam {
    public byte[] aucTmTransCur = new byte[2];
    public byte ucTmTransCurExp;
    public byte[] aucTmID = new byte[8];
    public byte[] aucTmCntrCode = new byte[2];
    public byte[] aucTmCap = new byte[3];
    public byte[] aucTmCapAd = new byte[5];
    public byte ucTmType;
}
