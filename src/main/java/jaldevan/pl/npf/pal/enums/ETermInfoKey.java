package jaldevan.pl.npf.pal.enums;

public enum ETermInfoKey {
    /**
     * serial number
     */
    SN,
    /**
     * model name
     */
    MODEL,
    /**
     * system program version
     */
    SP_VER,
    /**
     * application level version
     */
    AP_VER,
    /**
     * bios version
     */
    BIOS_VER,
    /**
     * the version of monitor chip
     */
    MON_VER,
    /**
     * main board version
     */
    MAINB_VER,
    /**
     * main board config
     */
    PORTB_CFG,
    /**
     * ext main board config
     */
    EXTB_CFG,
    /**
     * mag board config
     */
    MAGB_CFG,
    /**
     * rf card type
     */
    RF_TYPE,
    /**
     * rpc version
     */
    RPC_VER,
    /**
     * sn concatenated with chip id
     */
    CSN;

    /**
     * Maps the PAX key of the same name to this enum.
     */
    public static ETermInfoKey fromPaxETermInfoKey(com.pax.dal.entity.ETermInfoKey paxKey) {
        // Matches by constant name. A PAX key with no constant of the same name here throws
        // IllegalArgumentException, and a null argument throws NullPointerException.
        for (ETermInfoKey key : ETermInfoKey.values()) {
            // Renaming a constant on either side breaks its mapping.
            if (key.name().equals(paxKey.name())) {
                return key;
            }
        }
        throw new IllegalArgumentException();
    }
}
