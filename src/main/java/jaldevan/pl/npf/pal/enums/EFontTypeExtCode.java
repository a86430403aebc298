/*
 * Lists eight extended-code font sizes under consecutive codes 0x00 to 0x07, each documented with
 * its width and height. fromValue turns a code into a constant; for example, fromValue(3) returns
 * FONT_24_48, width 24 and height 48. getPaxEFontTypeExtCode finds the com.pax.dal.entity constant
 * with the same code, and both throw IllegalArgumentException when nothing matches.
 */
package jaldevan.pl.npf.pal.enums;

public enum  EFontTypeExtCode {
    /**
     * Width 16, height 16
     */
    FONT_16_16(0x00),
    /**
     * Width 24, height 24
     */
    FONT_24_24(0x01),
    /**
     * Width 16, height 32
     */
    FONT_16_32(0x02),
    /**
     * Width 24, height 48
     */
    FONT_24_48(0x03),
    /**
     * Width 32, height 16
     */
    FONT_32_16(0x04),
    /**
     * Width 48, height 24
     */
    FONT_48_24(0x05),
    /**
     * Width 32, height 32
     */
    FONT_32_32(0x06),
    /**
     * Width 48, height 48
     */
    FONT_48_48(0x07);




    /**
     * Code fixed by the constructor; value() exposes it, and both lookups compare against it.
     */
    private int value;

    private EFontTypeExtCode(int value)
    {
        this.value = value;
    }

    public int value()
    {
        return value;
    }

    public static EFontTypeExtCode fromValue(int value)
    {
        for (EFontTypeExtCode c : EFontTypeExtCode.values())
        {
            if (c.value == value)
            {
                return c;
            }
        }
        throw new IllegalArgumentException();
    }

    public com.pax.dal.entity.EFontTypeExtCode getPaxEFontTypeExtCode() {
        // Codes 0 to 7 keep their value after the byte cast.
        byte fontTypeExtCode = (byte) this.value();
        for (com.pax.dal.entity.EFontTypeExtCode code : com.pax.dal.entity.EFontTypeExtCode.values()) {
            if (code.getFontTypeExtCode() == fontTypeExtCode) {
                return code;
            }
        }
        throw new IllegalArgumentException();
    }
}
