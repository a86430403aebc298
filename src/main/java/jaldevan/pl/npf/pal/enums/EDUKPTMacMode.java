/*
 * Wraps nine MAC mode codes in three groups of three (0x00 to 0x02, 0x20 to 0x22, 0x40 to 0x42).
 * fromValue scans the constants for an exact int match, and getPaxEDUKPTMacMode does the same
 * against the com.pax.dal.entity enum. Both throw IllegalArgumentException on an unknown code, for
 * example fromValue(0x03).
 */
package jaldevan.pl.npf.pal.enums;

public enum EDUKPTMacMode {

    MODE_00(0x00),
    MODE_01(0x01),
    MODE_02(0x02),
    MODE_20(0x20),
    MODE_21(0x21),
    MODE_22(0x22),
    MODE_40(0x40),
    MODE_41(0x41),
    MODE_42(0x42);


    private int value;

    private EDUKPTMacMode(int value)
    {
        this.value = value;
    }

    public int value()
    {
        return value;
    }

    public static EDUKPTMacMode fromValue(int value)
    {
        for (EDUKPTMacMode c : EDUKPTMacMode.values())
        {
            if (c.value == value)
            {
                return c;
            }
        }
        throw new IllegalArgumentException();
    }

    public com.pax.dal.entity.EDUKPTMacMode getPaxEDUKPTMacMode() {
        // The largest code, 0x42 (66), is below 128, so the byte cast never turns a code negative
        // before it is compared.
        byte macMode = (byte) this.value();
        for (com.pax.dal.entity.EDUKPTMacMode mode : com.pax.dal.entity.EDUKPTMacMode.values()) {
            if (mode.getDUKPTMacMode() == macMode) {
                return mode;
            }
        }
        throw new IllegalArgumentException();
    }

}
