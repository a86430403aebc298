package jaldevan.pl.npf.pal.enums;

public enum ECheckMode {

    /**
     * no validation
     */
    KCV_NONE(0x00),
    /**
     * validation, VV-VV-VV encrypt 0
     */
    KCV_ENCRYPT_0(0x01),
    /**
     * validation, VV-VV-VV encrypt about  random data or fixed  data ,only for
     * TDES
     */
    KCV_ENCRYPT_FIX_DATA(0x02),
    /**
     * validation input data, only for de2/ddi
     */
    KCV_MAC_INPUT_DATA(0x03),
    /**
     * validation, VV-VV-VV encrypt 0
     */
    KCV_SM4_ENCRYPT_0(0x04);

    private int value;

    private ECheckMode(int value)
    {
        this.value = value;
    }

    public int value()
    {
        return value;
    }

    /**
     * Reverse lookup by code; only 0x00-0x04 are accepted and anything else throws
     * IllegalArgumentException.
     */
    public static ECheckMode fromValue(int value)
    {
        for (ECheckMode c : ECheckMode.values())
        {
            if (c.value == value)
            {
                return c;
            }
        }
        throw new IllegalArgumentException();
    }

    /**
     * Converts to the PAX check mode with the same byte code. If the PAX enum lacks that code,
     * this throws rather than returning null.
     */
    public com.pax.dal.entity.ECheckMode getPaxECheckMode() {
        byte checkMode = (byte) this.value();
        for (com.pax.dal.entity.ECheckMode mode : com.pax.dal.entity.ECheckMode.values()) {
            if (mode.getCheckMode() == checkMode) {
                return mode;
            }
        }
        throw new IllegalArgumentException();
    }
}
