/*
 * Holds three MAC modes with codes 0, 1 and 2 and maps them both ways. fromValue scans the
 * constants for an exact int match, and getPaxEPedMacMode finds the com.pax.dal.entity constant
 * with the same code. Both throw IllegalArgumentException for any other code, such as 3.
 */
package jaldevan.pl.npf.pal.enums;

public enum EPedMacMode {
    /**
     * mode 00
     */
    MODE_00(0x00),

    /**
     * mode 01
     */
    MODE_01(0x01),

    /**
     * mode 02
     */
    MODE_02(0x02);

    private int value;

    private EPedMacMode(int value)
    {
        this.value = value;
    }

    public int value()
    {
        return value;
    }

    public static EPedMacMode fromValue(int value)
    {
        for (EPedMacMode c : EPedMacMode.values())
        {
            if (c.value == value)
            {
                return c;
            }
        }
        throw new IllegalArgumentException();
    }

    public com.pax.dal.entity.EPedMacMode getPaxEPedMacMode() {
        // Codes 0 to 2 keep their value after the byte cast.
        byte macMode = (byte) this.value();
        for (com.pax.dal.entity.EPedMacMode mode : com.pax.dal.entity.EPedMacMode.values()) {
            if (mode.getPedMacMode() == macMode) {
                return mode;
            }
        }
        throw new IllegalArgumentException();
    }
}
