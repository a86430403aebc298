/*
 * Holds the two DES directions, ENCRYPT with code 1 and DECRYPT with code 0, declared in that
 * order, so ordinal() differs from the code. Use value() or fromValue rather than the ordinal.
 * getPaxEPedDesMode finds the com.pax.dal.entity constant with the same code, and both lookups
 * throw IllegalArgumentException on no match.
 */
package jaldevan.pl.npf.pal.enums;

/**
 * des mode of ped.
 */
public enum EPedDesMode {
    /**
     * encrypt mode
     */
    ENCRYPT(0x01),
    /**
     * decrypt mode
     */
    DECRYPT(0x00);

    private int value;

    private EPedDesMode(int value)
    {
        this.value = value;
    }

    public int value()
    {
        return value;
    }

    public static EPedDesMode fromValue(int value)
    {
        for (EPedDesMode c : EPedDesMode.values())
        {
            if (c.value == value)
            {
                return c;
            }
        }
        throw new IllegalArgumentException();
    }

    public com.pax.dal.entity.EPedDesMode getPaxEPedDesMode() {
        // Codes 0 and 1 are unchanged by the byte cast.
        byte pedDesMode = (byte) this.value();
        for (com.pax.dal.entity.EPedDesMode mode : com.pax.dal.entity.EPedDesMode.values()) {
            if (mode.getPedDesMode() == pedDesMode) {
                return mode;
            }
        }
        throw new IllegalArgumentException();
    }

}
