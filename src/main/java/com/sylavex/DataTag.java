package com.sylavex;

/**
 * Flags of the 20-byte extended TVR (app tag DFE302, carried both ways) held by ByteFlagSet: each
 * flag is bit bitNumber (1..8) of byte group (1..20). The protocol's own table of positions is not
 * in the code; the flags are laid out here in declaration order, eight per byte, which client and
 * stand-in server share.
 */
public enum DataTag {
    FORCED_ONLINE_MERCHANT,
    FOREIGN_CURRENCY,
    AMOUNT_ABOVE_FLOOR_LIMIT,
    CUMULATED_AMOUNT_ABOVE_FLOOR_LIMIT,
    BIN_UNKNOWN,
    BIN_WATCHED,
    BIN_REFUSED,
    BIN_FORBIDDEN,
    CARD_WATCHED,
    CARD_REFUSED,
    CARD_FORBIDDEN,
    CARD_EXPIRED,
    CARD_NOT_YET_VALID,
    TRANSACTION_NOT_ALLOWED,
    AMOUNT_TOO_HIGH,
    AMOUNT_TOO_LOW,
    UNKNOWN_CURRENCY,
    PAN_LENGTH_INVALID,
    LUHN_KEY_INVALID,
    UNKNOWN_SERVICE_CODE,
    TRANSACTION_NOT_FOUND,
    ALREADY_VOIDED,
    TEST_CARD,
    WRONG_ENTRY_MODE,
    DUPLICATE_TRS,
    CHIP_MUST_BE_USED,
    PIN_ONLINE_REQUIRED,
    AUTHORIZATION_REFERRAL,
    AUTHORIZATION_REFUSED,
    AUTHORIZATION_FORBIDDEN,
    AUTHORIZATION_INCIDENT,
    PARTIAL_AUTHORIZATION,
    PARTIAL_AUTHORIZATION_ACCEPTED,
    PARTIAL_AUTHORIZATION_REFUSED,
    REFERRAL_DONE,
    REFERRAL_REFUSED,
    MERCHANT_ABORT,
    CARD_REMOVED,
    FORCED_BEFORE_CALL,
    FORCED_AFTER_CALL;

    public final int group;
    public final int bitNumber;

    private DataTag() {
        this.group = ordinal() / 8 + 1;
        this.bitNumber = ordinal() % 8 + 1;
    }
}
