package jaldevan.pl.npf.ctls.enums;

public enum CVMR {
    CVMR_ONLINE_PIN((byte) 0x42), /* Perform PIN Verification Online */
    CVMR_SIGNATURE((byte) 0x1E), /* Perform Signature */
    CVMR_NO_CVM((byte) 0x1F), /* No CVM Required */
    CVMR_PLAIN_PIN((byte) 0x01), /* Perform PIN Verification by ICC */
    CVMR_SUCCESS((byte) 0x02),
    CVMR_FAIL((byte) 0x01);

    private byte value;
    CVMR(byte v) { value = v; }
    public byte value() { return value; }
    /**
     * Returns the first match in declaration order, so 0x01 always yields CVMR_PLAIN_PIN, never
     * CVMR_FAIL. Unknown bytes throw.
     */
    public static CVMR fromValue(byte v) {
        for (CVMR c: CVMR.values()) {
            if (c.value == v) {
                return c;
            }
        }
        throw new IllegalArgumentException();
    }
}
