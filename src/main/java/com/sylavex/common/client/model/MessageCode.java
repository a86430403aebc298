package com.sylavex.common.client.model;

/**
 * <h1>Codes of the messages returned by the terminal.</h1>
 * <p>Message codes can be used in order to display text in the user language.</p>
 */
public enum MessageCode {

    /**
     * Constants are not declared in code order. The 200 range comes first and UNKNOWN(0) comes
     * last, so ordinal() and declaration order say nothing about the code.
     */
    POSMATE_CONNECTION(200),
    EMV_SETTINGS_CHECK(201),
    SYLAVEX_SERVER_AUTHENTICATION(202),
    AID_FILE_LOADING(203),
    KEY_FILE_LOADING(204),
    CURRENCY_LOADING(205),
    TERMINAL_UPDATE_QUESTION(206),
    POSMATE_FIRMWARE_UPDATE(207),
    EMV_SETTINGS_PERSISTENCE(208),
    POSMATE_RESTART(209),
    MAC_ERROR(210),
    TERMINAL_UPDATE_REQUIRED(211),
    REPRINT_CALL(212),
    HARDWARE_REPORT_CALL(213),
    LEVEL_2_INITIALIZATION(214),
    MULTIPLE_CARD_READERS(215),
    BT_DISCOVERY(216),
    BT_ERROR_DIALOG(217),
    BT_PAIRING(218),
    BT_PAIRING_ERROR_DIALOG(219),
    CTL_FILE_LOADING(220),
    DUPLICATE_TRANSACTION(221),
    TERMINAL_FILE_LOADING(222),
    BT_DISCOVERY_MODE(223),
    BT_DISCOVERY_QR_CODE_ENTRY(224),
    BT_PAIRING_QR_CODE_MODE(225),
    LOADING_DATA(226),
    SENDING_NOTIFICATION(227),
    MULTIPLE_STORE(228),
    CONFIRMATION_STORE(229),
    TERMINAL_MIGRATE_QUESTION(230),
    TERMINAL_FILE_LOADED(231),

    /**
     * <h2>Transaction messages</h2>
     */
    CARD_ENTRY_PROMPTED(1),
    PLEASE_WAIT(2),
    PIN_ENTRY_PROMPTED(3),
    AUTOR_IN_PROGRESS(4),
    PAYMENT_ACCEPTED_WITH_SIGNATURE(5),
    PAYMENT_ACCEPTED(6),
    CREDIT_DECLINED(7),
    REVERSAL_DECLINED(8),
    PAYMENT_DECLINED(9),
    REMOVE_CARD_PROMPTED(10),
    CARD_REMOVED(11),
    USER_ABORT(12),
    BLOCKED_CARD(13),
    CARD_NOT_YET_VALID(14),
    AUTOR_ERROR(15),
    AMOUNT_CONFIRMATION_PROMPTED(16),
    ACQUIRER_CUSTOM_MESSAGE(17),
    APPLICATION_SELECTION(18),
    LANGUAGE_SELECTION(19),

    /**
     * Card errors messages
     */
    INVALID_CARD(50),
    TRANSACTION_TYPE_DECLINED(51),
    CURRENCY_DECLINED(52),
    TEST_CARD(53),
    FORBIDDEN_CARD(54),
    REFUSED_CARD(55),
    EXPIRED_CARD(56),
    SMARTCARD_READER(57),
    DIFERRED_DEBIT(58),
    FORBIDDEN_CARD_WITH_CATCH_CARD(59),

    /**
     * <h2>Suggestion messages</h2>
     */
    MENU_FORCED_TRANSACTION(100),
    CREDIT_QUESTION(150),
    REVERSAL_QUESTION(151),
    FORCED_TRANSACTION_QUESTION(152),
    REFERRAL_QUESTION(153),
    REFERRAL_NUMBER(154),
    RESERVATION_REFERENCE(155),
    STAN_KEY_ENTRY(190),

    /**
     * Only code 0 maps to UNKNOWN. fromInt returns null, not UNKNOWN, for a code with no constant.
     */
    UNKNOWN(0);

    // ----------------------------------------------------------- ATTRIBUTES

    /**
     * Enum inner code.
     */
    private int code;


    /**
     * Private constructor for enum
     *
     * @param code the code value to set
     */
    private MessageCode(int code) {
        this.code = code;
    }


    /**
     * <p>Retrieves a copy of the array of the values of this enum.</p>
     *
     * @return An array containing all the values of this enum.
     */
    private static MessageCode[] copyValues() {
        // Each call returns a fresh array, so a caller can modify it without affecting the enum.
        return (MessageCode[]) MessageCode.values().clone();
    }

    /**
     * Retrieves an enum instance of this enum from an integer.
     *
     * @param code the code of the enum to retrieve
     * @return The enum found, null otherwise.
     */
    private static MessageCode fromInt(final Integer code) {

        // A null code, or one with no constant, gives null. Codes are unique, so the first match
        // is the only one.
        if (code != null) {
            for (MessageCode messageCode : MessageCode.copyValues()) {
                if (messageCode.code == code) {
                    return messageCode;
                }
            }
        }

        return null;
    }

    /**
     * Retrieves an enum instance of this enum from its name.
     *
     * @param name the name of the enum to retrieve
     * @return The enum found; throws if no constant has this name.
     */
    private static MessageCode fromName(final String name) {
        // Throws IllegalArgumentException for an unknown name and NullPointerException for null.
        return Enum.valueOf(MessageCode.class, name);
    }
}
