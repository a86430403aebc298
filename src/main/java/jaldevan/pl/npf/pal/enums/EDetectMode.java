package jaldevan.pl.npf.pal.enums;

/**
 * the way to detect contactless card
 */
public enum EDetectMode {

    /**
     * detect all cards defined in Iso14443
     */
    ISO14443_AB(0x00),

    /**
     * detect according to EMV contact less standards
     */
    EMV_AB(0x01),

    /**
     * detect only type A cards
     */
    ONLY_A(0x41),

    /**
     * detect only type B cards
     */
    ONLY_B(0x42),

    /**
     * detect only type M cards
     */
    ONLY_M(0x4D);

    /**
     * Codes are not consecutive: 0x00 and 0x01, then 0x41, 0x42 and 0x4D.
     */
    private int value;

    private EDetectMode(int value)
    {
        this.value = value;
    }

    public int value()
    {
        return value;
    }

    /**
     * Any code not listed, such as 0x02, throws IllegalArgumentException.
     */
    public static EDetectMode fromValue(int value)
    {
        for (EDetectMode c : EDetectMode.values())
        {
            if (c.value == value)
            {
                return c;
            }
        }
        throw new IllegalArgumentException();
    }

    public com.pax.dal.entity.EDetectMode getPaxEDetectMode() {
        // 0x4D is the largest code and is below 0x80, so the byte cast does not make it negative.
        byte detectMode = (byte) this.value();
        for (com.pax.dal.entity.EDetectMode mode : com.pax.dal.entity.EDetectMode.values()) {
            if (mode.getDetectMode() == detectMode) {
                return mode;
            }
        }
        throw new IllegalArgumentException();
    }
}
