/*
 * Maps PED key type codes 0x01 to 0x05, 0x07, and 0x30 to 0x35 to constants, and converts each
 * constant to the com.pax.dal.entity key type with the same code. The constants are not declared
 * in code order; SM2_PUB_KEY (0x31), for example, comes before SM2_PVT_KEY (0x30), so ordinal()
 * does not track the code. Code 0x06 is absent, so fromValue(6) throws IllegalArgumentException.
 */
package jaldevan.pl.npf.pal.enums;

public enum EPedKeyType {

    /**
     * token loaded key(origin loaded)
     */
    TLK(0x01),
    /**
     * transmit master key(encrypted key)
     */
    TMK(0x02),
    /**
     * TPK
     */
    TPK(0x03),
    /**
     * TAK
     */
    TAK(0x04),
    /**
     * TDK
     */
    TDK(0x05),
    /**
     * TIK
     */
    TIK(0x07),

    /**
     * SM2 pub key
     */
    SM2_PUB_KEY(0x31),

    /**
     * SM2 pvt key
     */
    SM2_PVT_KEY(0x30),

    /**
     * SM4 TAK
     */
    SM4_TAK(0x34),
    /**
     * SM4 TDK
     */
    SM4_TDK(0x35),
    /**
     * SM4 TMK
     */
    SM4_TMK(0x32),
    /**
     * SM4 TPK
     */
    SM4_TPK(0x33);

    private int value;

    private EPedKeyType(int value)
    {
        this.value = value;
    }

    public int value()
    {
        return value;
    }

    public static EPedKeyType fromValue(int value)
    {
        for (EPedKeyType c : EPedKeyType.values())
        {
            if (c.value == value)
            {
                return c;
            }
        }
        throw new IllegalArgumentException();
    }

    public com.pax.dal.entity.EPedKeyType getPaxEPedKeyType() {
        // The largest code, 0x35 (53), fits in a byte, so no code changes sign before the
        // comparison with getPedkeyType.
        byte keyType = (byte) this.value();
        for (com.pax.dal.entity.EPedKeyType type : com.pax.dal.entity.EPedKeyType.values()) {
            if (type.getPedkeyType() == keyType) {
                return type;
            }
        }
        throw new IllegalArgumentException();
    }
}
