package jaldevan.pl.npf.ctls.enums;

public enum EErrorCode {
    /**
     * CTLS_OK is the only non-negative code. Every failure code is negative.
     */
    CTLS_OK(0),
    CTLS_RESET_ERR(-1),
    CTLS_CMD_ERR(-2),
    CTLS_BLOCK(-3),
    CTLS_RSP_ERR(-4),
    CTLS_APP_BLOCK(-5),
    CTLS_NO_APP(-6),
    CTLS_USER_CANCEL(-7),
    CTLS_TIME_OUT(-8),
    CTLS_DATA_ERR(-9),
    CTLS_NOT_ACCEPT(-10),
    CTLS_DENIAL(-11),
    CTLS_KEY_EXP(-12),
    CTLS_NO_PINPAD(-13),
    CTLS_NO_PASSWORD(-14),
    CTLS_SUM_ERR(-15),
    CTLS_NOT_FOUND(-16),         /* Cannot Find inputted item. */
    CTLS_NO_DATA(-17),
    CTLS_OVERFLOW(-18),          /* Input num overflow.*/
    CTLS_TRANS_LOG(-19),
    CTLS_RECORD_NOTEXIST(-20),
    CTLS_LOGITEM_NOTEXIST(-21),
    CTLS_RSP_6985(-22),
    CTLS_USE_CONTACT(-23),
    CTLS_FILE_ERR(-24),
    CTLS_TERMINATE(-25),
    CTLS_FAILED(-26),            /*<Transaction failed*/
    CTLS_DECLINE(-27), /*<Decline the transaction*/
    CTLS_PARAM_ERR(-30),
    CTLS_WAVE2_OVERSEA(-31),
    CTLS_WAVE2_TERMINATED(-32),
    CTLS_WAVE2_US_CARD(-33),
    CTLS_WAVE3_INS_CARD(-34),
    CTLS_RESELECT_APP(-35), /**< Re-select APP   */
    CTLS_CARD_EXPIRED(-36), /**< Card has expired*/
    CTLS_NO_APP_PPSE_ERR(-37), /**< Select PPSE error And no app supported  */
    CTLS_USE_VSDC(-38), /**< Need to start transaction by using VSDC Contact Chip card.  */
    CTLS_CVMDECLINE(-39), /**< CVM exception concluding transaction  */
    CTLS_REFER_CONSUMER_DEVICE(-40), /**< Display Refer Consumer Device   */
    CTLS_LAST_CMD_ERR(-41),         /**<Last response is not 0x9000 */
    CTLS_API_ORDER_ERR(-42),

    /**
     * This block starts at -1001, well clear of the -1..-42 values above.
     */
    CTLS_PATH_NOT_SUPP (-1001),
    CTLS_UNKNOWN_KENREL (-1002); ///< Uknown kernel type.


    private int value;
    EErrorCode(int v) { value = v; }
    public int value() { return value; }
    /**
     * Matches the exact code only. The codes are not contiguous: -28, -29 and everything between
     * -42 and -1001 have no constant and throw IllegalArgumentException, so callers passing a raw
     * return value must be ready for it.
     */
    public static EErrorCode fromValue(int v) {
        for (EErrorCode c: EErrorCode.values()) {
            if (c.value == v) {
                return c;
            }
        }
        throw new IllegalArgumentException();
    }
}
