/*
 * Holds four codes for ECB or CBC encryption and decryption and maps them both ways. fromValue
 * turns an int code into a constant, and getPaxEDUKPTDesMode finds the com.pax.dal.entity constant
 * whose code equals this one. Either lookup throws IllegalArgumentException when nothing matches.
 */
package jaldevan.pl.npf.pal.enums;

public enum EDUKPTDesMode {

    ECB_DECRYPTION(0x00),

    ECB_ENCRYPTION(0x01),

    CBC_DECRYPTION(0x02),

    CBC_ENCRYPTION(0x03);


    private int value;

    private EDUKPTDesMode(int value)
    {
        this.value = value;
    }

    public int value()
    {
        return value;
    }

    public static EDUKPTDesMode fromValue(int value)
    {
        for (EDUKPTDesMode c : EDUKPTDesMode.values())
        {
            if (c.value == value)
            {
                return c;
            }
        }
        throw new IllegalArgumentException();
    }

    public com.pax.dal.entity.EDUKPTDesMode getPaxEDUKPTDesMode() {
        // Codes 0 to 3 keep their value after the byte cast.
        byte desMode = (byte) this.value();
        for (com.pax.dal.entity.EDUKPTDesMode mode : com.pax.dal.entity.EDUKPTDesMode.values()) {
            if (mode.getDUKPTDesMode() == desMode) {
                return mode;
            }
        }
        throw new IllegalArgumentException();
    }

}
