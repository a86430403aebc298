/*
 * Holds card details fixed at construction: a type byte, serial bytes, a CID byte and extra bytes.
 * The arrays are stored and returned by reference without copying, so a change made through one
 * reference shows through every other.
 */
package jaldevan.pl.npf.pal.models;

public class PiccCardInfo {

    private final byte cardType;
    private final byte[] serialInfo;
    private final byte CID;
    private final byte[] other;

    public PiccCardInfo(byte cardType, byte[] serialInfo, byte CID, byte[] other) {
        this.cardType = cardType;
        this.serialInfo = serialInfo;
        this.CID = CID;
        this.other = other;
    }

    public byte getCardType() {
        return cardType;
    }

    public byte[] getSerialInfo() {
        return serialInfo;
    }

    public byte getCID() {
        return CID;
    }

    public byte[] getOther() {
        return other;
    }
}
