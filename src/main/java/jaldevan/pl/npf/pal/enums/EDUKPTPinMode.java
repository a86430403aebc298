/*
 * Maps PIN block mode codes in two ranges, 0x00 to 0x03 with the _INC suffix and 0x14 to 0x17
 * repeating the same four names without it, so each plain name sits 0x14 above its _INC partner.
 * Lookups in both directions scan linearly and throw IllegalArgumentException on no match.
 */
package jaldevan.pl.npf.pal.enums;

public enum EDUKPTPinMode {
    
    ISO9564_0_INC(0x00),

    ISO9564_1_INC(0x01),

    ISO9564_2_INC(0x02),

    HKEPS_INC(0x03),

    ISO9564_0(0x14),

    ISO9564_1(0x15),

    ISO9564_2(0x16),

    HKEPS(0x17);


    private int value;

    private EDUKPTPinMode(int value)
    {
        this.value = value;
    }

    public int value()
    {
        return value;
    }

    public static EDUKPTPinMode fromValue(int value)
    {
        for (EDUKPTPinMode c : EDUKPTPinMode.values())
        {
            if (c.value == value)
            {
                return c;
            }
        }
        throw new IllegalArgumentException();
    }

    public com.pax.dal.entity.EDUKPTPinMode getPaxEDUKPTPinMode() {
        // The highest code, 0x17 (23), fits in a byte without changing sign.
        byte pinMode = (byte) this.value();
        for (com.pax.dal.entity.EDUKPTPinMode mode : com.pax.dal.entity.EDUKPTPinMode.values()) {
            if (mode.getDUKPTPinMode() == pinMode) {
                return mode;
            }
        }
        throw new IllegalArgumentException();
    }
}
