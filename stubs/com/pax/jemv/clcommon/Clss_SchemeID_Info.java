// Stand-in for the PAX device SDK: a supported Visa scheme.
package com.pax.jemv.clcommon;

public class Clss_SchemeID_Info {
    public byte ucSchemeID, ucSupportFlg;
    public byte[] aucRFU;

    public Clss_SchemeID_Info(byte ucSchemeID, byte ucSupportFlg, byte[] aucRFU) {
        this.ucSchemeID = ucSchemeID;
        this.ucSupportFlg = ucSupportFlg;
        this.aucRFU = aucRFU;
    }
}
