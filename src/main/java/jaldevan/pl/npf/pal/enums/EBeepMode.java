/*
 * Maps integer beep codes to enum constants and back, and converts each constant to the
 * com.pax.dal.entity enum of the same name by matching codes. fromValue and getPaxEBeepMode both
 * scan every constant in order and throw IllegalArgumentException, with no message, when no code
 * matches.
 */
package jaldevan.pl.npf.pal.enums;

public enum EBeepMode {
    /**
     * Different beep sound with different frequence
     */
    FREQUENCE_LEVEL_0(0x00),
    FREQUENCE_LEVEL_1(0x01),
    FREQUENCE_LEVEL_2(0x02),
    FREQUENCE_LEVEL_3(0x03),
    FREQUENCE_LEVEL_4(0x04),
    FREQUENCE_LEVEL_5(0x05),
    FREQUENCE_LEVEL_6(0x06);


    private int value;

    private EBeepMode(int value)
    {
        this.value = value;
    }

    public int value()
    {
        return value;
    }

    public static EBeepMode fromValue(int value)
    {
        for (EBeepMode c : EBeepMode.values())
        {
            if (c.value == value)
            {
                return c;
            }
        }
        throw new IllegalArgumentException();
    }
    public com.pax.dal.entity.EBeepMode getPaxEBeepMode() {
        // Narrowing to byte leaves codes 0 to 6 unchanged, so the comparison with getBeepMode sees
        // the same number.
        byte beepMode = (byte) this.value();
        for (com.pax.dal.entity.EBeepMode mode : com.pax.dal.entity.EBeepMode.values()) {
            if (mode.getBeepMode() == beepMode) {
                return mode;
            }
        }
        throw new IllegalArgumentException();
    }

}
