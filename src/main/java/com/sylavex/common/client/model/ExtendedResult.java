package com.sylavex.common.client.model;

/**
 * Result codes that SylavexResponse carries as plain integers. The codes are not contiguous.
 * Nothing uses 39 or 41 to 59, and the 1000 range sits apart from the rest. So a code can never be
 * used as an index into values(); look it up with fromInt.
 */
public enum ExtendedResult {
    SYS_UNKNOWN(0),
    SYS_NOTHING(1),
    SYS_ACCEPTED(2),
    SYS_REFUSED(3),
    SYS_ERROR(4),
    SYS_FATAL(5),
    SYS_MANDATORY_PARAMETER_MISSING(6),
    SYS_BAD_REQUEST(7),
    SYS_CHANGES_DONE(8),
    SYS_UPDATE_NEEDED(9),
    AcceptedOffline(10),
    AcceptedOnline(11),
    CurrencyNotManaged(12),
    ContextError(13),
    TransactionNotAllowed(14),
    PanLengthIncorrect(15),
    LuhnKeyIncorrect(16),
    EndOfValidityError(17),
    BinForbidden(18),
    BinRefused(19),
    CardForbidden(20),
    CardRefused(21),
    AuthorizationIncident(22),
    AuthorizationRefused(23),
    AuthorizationForbidden(24),
    AMOUNT_TOO_HIGH(25),
    AMOUNT_TOO_LOW(26),
    TrsToReverseNotFound(27),
    TrsAlreadyVoided(28),
    EffectiveDateNotReached(29),
    UserAbort(30),
    MerchantAbort(31),
    CvvInvalid(32),
    CardRemoved(33),
    OfflineTrs(34),
    ForeignCard(35),
    AidUnknown(36),
    DueDateAfterEndOfValidity(37),
    BinUnknown(38),
    THREE_D_AUTHENTICATION_NEEDED(40),
    INCORRECT_PASSWORD(60),
    LOCKED_ACCOUNT(61),
    SESSION_TIMEOUT(62),
    AUTHENTICATION_ERROR(63),
    UNKNOWN_ACCOUNT(64),
    NO_ACCESS(65),
    EXPIRED_PASSWORD(66),
    UNKNOWN_TERMINAL(70),
    UNKNOWN_TERMINAL_MODEL(71),
    INACTIVE_TERMINAL(72),
    STORE_UNKNOWN(80),
    STORE_EMPTY(81),
    UnknownKey(90),
    MAC_ERROR(91),
    SignError(92),
    ActionRequired(100),
    Sys_Already(101),
    Sys_Forbidden(102),
    Sys_Inactive(103),
    Sys_Timeout(104),
    Sys_ConnectionError(105),
    Sys_CommunicationError(106),
    Sys_Busy(107),
    Sys_NepsaConnectionError(108),
    Reference_NotFound(109),
    Reference_NotClosed(110),
    Sys_NepsaTimeoutCompletion(111),
    OfflineRequirementsNotMet(112),
    InvalidMerchantTransactionID(113),
    InvalidMerchantPrivateData(114),
    POSMATE_CONNECTION_ERROR(1000),
    NEPSA_CONNECTION_ERROR(1001),
    NEPSA_TIMEOUT_ON_COMPLETION(1002),
    BLUETOOTH_DISABLED(1003),
    SPM20_MIGRATION(1004);
    /**
     * Each code appears once in the list, so fromInt has at most one match. Keep codes unique when
     * adding constants.
     */
    private int code;

    private ExtendedResult(int code) {
        this.code = code;
    }

    /**
     * <p>Retrieves an enum instance of this enum from its name</p>
     *
     * @param name Name of the enum to retrieve.
     * @return The enum found; throws if no constant has this name.
     */
    private static ExtendedResult fromName(final String name) {
        // Enum.valueOf throws IllegalArgumentException for a name with no constant and
        // NullPointerException for null.
        return (ExtendedResult) Enum.valueOf(ExtendedResult.class, name);
    }

    /**
     * <p>Retrieves an enum instance of this enum from an integer.</p>
     *
     * <p>If the integer is null, then null is returned.</p>
     *
     * @param code Integer code for the enum to retrieve
     * @return The enum found, null otherwise.
     */
    public static ExtendedResult fromInt(final Integer code) {

        // A null argument and a code with no constant both give null, not SYS_UNKNOWN.
        if (code != null) {
            for (ExtendedResult extendedResultError : ExtendedResult.values()) {
                // The Integer is unboxed for each comparison. This is a linear scan over every
                // constant, in declaration order.
                if (extendedResultError.code == code) {
                    return extendedResultError;
                }
            }
        }

        return null;
    }

    /**
     * Retrieves the code of the selected enum.
     *
     * @return Integer code of the selected enum.
     * See {@link ExtendedResult}
     */
    public final int getCode() {
        return this.code;
    }
}
