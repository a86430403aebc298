/*
 * Maps a single byte to one of the four constants below and back; fromValue scans values() and
 * throws IllegalArgumentException for any byte not listed.
 */
package jaldevan.pl.npf.ctls.enums;

public enum TLV {
    OC_NO_CVM((byte) 0x00), /* No CVM Required */
    OC_OBTAIN_SIGNATURE((byte) 0x10), /* Obtain Signature */
    OC_ONLINE_PIN((byte) 0x20), /* Online PIN */
    OC_CONFIRM_CODE_VER((byte) 0x30); /* Confirmation Code Verified */

    private byte value;
    TLV(byte v) { value = v; }
    public byte value() { return value; }
    public static TLV fromValue(byte v) {
        for (TLV c: TLV.values()) {
            if (c.value == v) {
                return c;
            }
        }
        throw new IllegalArgumentException();
    }
}
