// Stand-in for the PAX device SDK: a terminal application (AID and its parameters) as the contact kernel keeps it.
package com.pax.jemv.clcommon;

public class EMV_APPLIST {
    public byte[] appName = new byte[33];
    public byte[] aid = new byte[17];
    public byte aidLen, selFlag, priority, targetPer, maxTargetPer, floorLimitCheck, randTransSel, velocityCheck;
    public long floorLimit, threshold;
    public byte[] tacDenial = new byte[5];
    public byte[] tacOnline = new byte[5];
    public byte[] tacDefault = new byte[5];
    public byte[] acquierId = new byte[6];
    public byte[] dDOL = new byte[256];
    public byte[] tDOL = new byte[256];
    public byte[] version = new byte[3];
    public byte[] riskManData = new byte[10];
}
