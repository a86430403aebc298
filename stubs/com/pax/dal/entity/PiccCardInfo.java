// Stand-in for the PAX device SDK: what the contactless reader reports on a detected card.
package com.pax.dal.entity;

public class PiccCardInfo {
    private final byte cardType;
    private final byte[] serialInfo;
    private final byte cid;
    private final byte[] other;

    public PiccCardInfo(byte cardType, byte[] serialInfo, byte cid, byte[] other) {
        this.cardType = cardType;
        this.serialInfo = serialInfo;
        this.cid = cid;
        this.other = other;
    }

    public byte getCardType() { return cardType; }
    public byte[] getSerialInfo() { return serialInfo; }
    public byte getCID() { return cid; }
    public byte[] getOther() { return other; }
}
