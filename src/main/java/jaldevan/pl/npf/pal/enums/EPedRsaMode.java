package jaldevan.pl.npf.pal.enums;

/**
 * the mode of RSA algorithm
 */
public enum EPedRsaMode {
    /**
     * Decrypted with public key
     */
    DECRYPT_PUBLIC(0x00),

    /**
     * Encrypted with public key
     */
    ENCRYPT_PUBLIC(0x01),

    /**
     * Decrypted with private key
     */
    DECRYPT_PRIVATE(0x02),

    /**
     * Encrypted with private key
     */
    ENCRYPT_PRIVATE(0x03);

    /**
     * Unlike its sibling enums, this one has no PAX conversion; only the numeric code is exposed.
     */
    private int value;

    private EPedRsaMode(int value)
    {
        this.value = value;
    }

    public int value()
    {
        return value;
    }

    /**
     * Codes outside 0x00-0x03 throw IllegalArgumentException.
     */
    public static EPedRsaMode fromValue(int value)
    {
        for (EPedRsaMode c : EPedRsaMode.values())
        {
            if (c.value == value)
            {
                return c;
            }
        }
        throw new IllegalArgumentException();
    }
}
