package jaldevan.pl.npf.pal.enums;

/**
 * ISO9564_3 has code 0x02, so a constant's name suffix is not its code; always convert with
 * value().
 */
public enum EPinBlockMode {
    /**
     * Using ISO9564-0 padding rules
     */
    ISO9564_0(0x00),

    /**
     * Using ISO9564-1 padding rules
     */
    ISO9564_1(0x01),

    /**
     * Using ISO9564-3 padding rules.only for the situation of SM PIN encrypted
     * by SM2 public key.
     */
    ISO9564_3(0x02),

    /**
     * Using HK EPS rules
     */
    HKEPS(0x03);

    private int value;

    private EPinBlockMode(int value)
    {
        this.value = value;
    }

    public int value()
    {
        return value;
    }

    /**
     * Any code beyond 0x00-0x03 throws IllegalArgumentException.
     */
    public static EPinBlockMode fromValue(int value)
    {
        for (EPinBlockMode c : EPinBlockMode.values())
        {
            if (c.value == value)
            {
                return c;
            }
        }
        throw new IllegalArgumentException();
    }

    public com.pax.dal.entity.EPinBlockMode getPaxEPinBlockMode() {
        // The match is on the byte code, so ISO9564_3 maps to the PAX mode reporting 0x02.
        byte pinBlockMode = (byte) this.value();
        for (com.pax.dal.entity.EPinBlockMode mode : com.pax.dal.entity.EPinBlockMode.values()) {
            if (mode.getPinBlockMode() == pinBlockMode) {
                return mode;
            }
        }
        throw new IllegalArgumentException();
    }
}
