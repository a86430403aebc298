/*
 * Chooses between clearing all entered digits (code -1) and clearing the last one (code 1).
 * fromValue maps an int code to a constant, and getPaxEFuncKeyMode maps a constant to the
 * com.pax.dal.entity constant with the same code. Any other code, such as 0, throws
 * IllegalArgumentException.
 */
package jaldevan.pl.npf.pal.enums;

public enum EFuncKeyMode {
    /**
     * clear all digits
     */
    CLEAR_ALL(-1),

    /**
     * clear last digit
     */
    CLEAR_LAST(1);

    private int value;

    private EFuncKeyMode(int value)
    {
        this.value = value;
    }

    public int value()
    {
        return value;
    }

    public static EFuncKeyMode fromValue(int value)
    {
        for (EFuncKeyMode c : EFuncKeyMode.values())
        {
            if (c.value == value)
            {
                return c;
            }
        }
        throw new IllegalArgumentException();
    }


    public com.pax.dal.entity.EFuncKeyMode getPaxEFuncKeyMode() {
        // Casting -1 to byte keeps -1 and 1 stays 1, so both codes compare with their own numbers.
        byte funcKeyMode = (byte) this.value();
        for (com.pax.dal.entity.EFuncKeyMode mode : com.pax.dal.entity.EFuncKeyMode.values()) {
            if (mode.getFuncKeyMode() == funcKeyMode) {
                return mode;
            }
        }
        throw new IllegalArgumentException();
    }
}
