// Stand-in for the PAX device SDK: the transaction data handed to the contactless kernels.
package com.pax.jemv.clcommon;

public class Clss_TransParam {
    public long ulAmntAuth, ulAmntOther, ulTransNo;
    public byte ucTransType;
    public byte[] aucTransDate = new byte[3];
    public byte[] aucTransTime = new byte[3];

    public Clss_TransParam() {
    }

    public Clss_TransParam(long ulAmntAuth, long ulAmntOther, long ulTransNo, byte ucTransType, byte[] aucTransDate, byte[] aucTransTime) {
        this.ulAmntAuth = ulAmntAuth;
        this.ulAmntOther = ulAmntOther;
        this.ulTransNo = ulTransNo;
        this.ucTransType = ucTransType;
        this.aucTransDate = aucTransDate;
        this.aucTransTime = aucTransTime;
    }
}
