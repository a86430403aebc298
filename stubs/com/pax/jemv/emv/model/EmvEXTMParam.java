// Stand-in for the PAX device SDK: extended terminal parameters of the contact kernel.
package com.pax.jemv.emv.model;

public class EmvEXTMParam {
    public byte[] aucTermAIP = new byte[2];
    public byte ucUseTermAIPFlg, ucBypassAllFlg;
}
