/*
 * Lists eight ASCII font sizes under consecutive codes 0x00 to 0x07, each documented with its
 * width and height. fromValue turns a code into a constant; for example, fromValue(0x05) returns
 * FONT_32_24, width 32 and height 24. getPaxEFontTypeAscii finds the com.pax.dal.entity constant
 * with the same code, and both throw IllegalArgumentException when nothing matches.
 */
package jaldevan.pl.npf.pal.enums;

public enum  EFontTypeAscii {
    /**
     * Width 8, height 16
     */
    FONT_8_16(0x00),
    /**
     * Width 16, height 24
     */
    FONT_16_24(0x01),
    /**
     * Width 8, height 32
     */
    FONT_8_32(0x02),
    /**
     * Width 16, height 48
     */
    FONT_16_48(0x03),
    /**
     * Width 16, height 16
     */
    FONT_16_16(0x04),
    /**
     * Width 32, height 24
     */
    FONT_32_24(0x05),
    /**
     * Width 16, height 32
     */
    FONT_16_32(0x06),
    /**
     * Width 32, height 48
     */
    FONT_32_48(0x07);




    /**
     * Code fixed by the constructor; value() exposes it, and both lookups compare against it.
     */
    private int value;

    private EFontTypeAscii(int value)
    {
        this.value = value;
    }

    public int value()
    {
        return value;
    }

    public static EFontTypeAscii fromValue(int value)
    {
        for (EFontTypeAscii c : EFontTypeAscii.values())
        {
            if (c.value == value)
            {
                return c;
            }
        }
        throw new IllegalArgumentException();
    }

    public com.pax.dal.entity.EFontTypeAscii getPaxEFontTypeAscii() {
        // Codes 0 to 7 are unchanged by the byte cast.
        byte fontypeAscii = (byte) this.value();
        for (com.pax.dal.entity.EFontTypeAscii type : com.pax.dal.entity.EFontTypeAscii.values()) {
            if (type.getFontTypeAscii() == fontypeAscii) {
                return type;
            }
        }
        throw new IllegalArgumentException();
    }
}
