package jaldevan.pl.npf.ctls.enums;

public enum CVMType {
    RD_CVM_NO((byte) 0x00), /* No CVM Required    */
    RD_CVM_SIG((byte) 0x10), /* Signature */
    RD_CVM_ONLINE_PIN((byte) 0x11), /* Online PIN (PIN Encrypted is Required)   */
    RD_CVM_CONSUMER_DEVICE((byte) 0x1F); /* Consumer device CVM */

    private byte value;
    CVMType(byte v) { value = v; }
    public byte value() { return value; }
    /**
     * Maps a raw CVM byte back to its constant by linear scan. Any byte not listed throws
     * IllegalArgumentException with no message.
     */
    public static CVMType fromValue(byte v) {
        for (CVMType c: CVMType.values()) {
            if (c.value == v) {
                return c;
            }
        }
        throw new IllegalArgumentException();
    }
}
