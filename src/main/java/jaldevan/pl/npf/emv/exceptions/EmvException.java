/*
 * Defines the checked exception for EMV card-processing failures, plus one nested subclass per
 * failure kind that fixes its message text from the shared ERR_MSG_ constants. A thrower passes a
 * numeric error code and the name of the failing operation. The multi-argument constructors format
 * these as "Error during <method>: <text>" and keep the code for getErrorCode. Callers can catch
 * EmvException to handle every case in one place, or catch a nested subclass to react to one
 * failure, such as a timed-out or canceled prompt. Because it is checked, it must be declared or
 * caught wherever it is thrown.
 */
package jaldevan.pl.npf.emv.exceptions;

public class EmvException extends Exception {

    /**
     * Message texts used by the constructors below; each nested subclass passes exactly one of
     * them as errorMessage, and they stay public so other code can reuse or compare the same
     * wording.
     */
    public static final String ERR_MSG_CARD_FORMAT_DATA_ERR = "Card data format error.";
    public static final String ERR_MSG_DATA_ERROR = "Data error.";
    public static final String ERR_MSG_EMV_AMOUNT_CANCEL = "Input amount was canceled by user.";
    public static final String ERR_MSG_EMV_AMOUNT_TIME_OUT = "Input amount timeout.";
    public static final String ERR_MSG_EMV_PIN_TIME_OUT = "Entering PIN timeout";
    public static final String ERR_MSG_EMV_PIN_USER_CANCEL = "Entering PIN cancelled by user";
    public static final String ERR_MSG_EMV_DATA_FORMAT_ERR = "IC Card data formaterror.";
    public static final String ERR_MSG_ICC_BLOCK = "IC card has been blocked.";
    public static final String ERR_MSG_ICC_CMD_ERR = "IC card command failed.";
    public static final String ERR_MSG_ICC_RESET_ERR = "IC card reset failed.";
    public static final String ERR_MSG_ICC_RSP_6985 = "IC card responses with 6985 when GPO.";
    public static final String ERR_MSG_EMV_NOT_ACCEPT = "Transaction is not accepted.";
    public static final String ERR_MSG_EMV_NO_DATA = "No data available.";
    public static final String ERR_MSG_EMV_OVERFLOW = "Memory overflows.";
    public static final String ERR_MSG_EMV_FILE_ERR = "File error.";
    public static final String ERR_MSG_EMV_PARAM_ERR = "Parameter error.";
    public static final String ERR_MSG_EMV_APP_NOT_FOUND = "Specified application not found.";
    public static final String ERR_MSG_EMV_NOT_FOUND = "The key does not exist.";
    public static final String ERR_MSG_EMV_SUM_ERR = "Checksum error.";
    public static final String ERR_MSG_EMV_KEY_EXP = "One key is expired.";
    public static final String ERR_MSG_EMV_NO_SEL_APP = "No selected application.";
    public static final String ERR_MSG_EMV_DENIAL = "Transaction denied.";
    public static final String ERR_MSG_EMV_NO_APP = "There is no IC card application supported by terminal.";
    public static final String ERR_MSG_EMV_APP_BLOCK = "The EMV application has been blocked.";
    public static final String ERR_MSG_DATA_ELEMENTS_NO_EXCEEDED_30 = "The number of data elements to add exceeded 30.";
    public static final String ERR_MSG_EMV_APP_SEL_TIME_OUT = "Application selection timeout.";
    public static final String ERR_MSG_EMV_APP_SEL_USER_CANCEL = "Application selection is canceled by user.";
    public static final String ERR_MSG_CARD_DATA_ERROR = "Card data error.";
    public static final String ERR_MSG_EMV_RSP_ERR = "IC card response code error.";


    protected String methodName;
    /**
     * Holds the code passed to the three- and four-argument constructors; the message-only
     * constructor leaves it at the int default 0, so a 0 from getErrorCode can also mean no code
     * was given.
     */
    protected int errorCode;

    /**
     * Uses the text as-is, with no "Error during" prefix and no error code.
     */
    public EmvException(String message) {
        super(message);
    }

    /**
     * Builds the message by string concatenation, e.g. methodName "selectApp" with
     * ERR_MSG_EMV_APP_NOT_FOUND gives "Error during selectApp: Specified application not found.";
     * a null methodName or text shows up as the word null instead of throwing.
     */
    public EmvException(int errorCode, String methodName, String errorMessage) {
        super("Error during " + methodName + ": " + errorMessage);
        this.errorCode = errorCode;
    }

    /**
     * Same prefix and text as above with additionalInfo appended after one space, e.g. method
     * "setParam" and extra "len=0" give "Error during setParam: Parameter error. len=0".
     */
    public EmvException(int errorCode, String methodName, String errorMessage, String additionalInfo) {
        super("Error during " + methodName + ": " + errorMessage + " " + additionalInfo);
        this.errorCode = errorCode;
    }

    // Getters
    public int getErrorCode() {
        return errorCode;
    }

    /**
     * Each nested subclass takes only the code and method name and supplies its own fixed text, so
     * subtype and message always match and catch blocks can branch on the type instead of parsing
     * getMessage.
     */
    public static class ApplicationBlockedEmvException extends EmvException {
        public ApplicationBlockedEmvException(int errorCode, String methodName) {
            super(errorCode, methodName, ERR_MSG_EMV_APP_BLOCK);
        }
    }

    public static class NoAppSupportedEmvException extends EmvException {
        public NoAppSupportedEmvException(int errorCode, String methodName) {
            super(errorCode, methodName, ERR_MSG_EMV_NO_APP);
        }
    }

    public static class NoSelectedAppEmvException extends EmvException {
        public NoSelectedAppEmvException(int errorCode, String methodName) {
            super(errorCode, methodName, ERR_MSG_EMV_NO_SEL_APP);
        }
    }

    public static class AppSelectionCanceledEmvException extends EmvException {
        public AppSelectionCanceledEmvException(int errorCode, String methodName) {
            super(errorCode, methodName, ERR_MSG_EMV_APP_SEL_USER_CANCEL);
        }
    }

    public static class AppSelectionTimeoutEmvException extends EmvException {
        public AppSelectionTimeoutEmvException(int errorCode, String methodName) {
            super(errorCode, methodName, ERR_MSG_EMV_APP_SEL_TIME_OUT);
        }
    }

    public static class DataFormatErrorEmvException extends EmvException {
        public DataFormatErrorEmvException(int errorCode, String methodName) {
            super(errorCode, methodName, ERR_MSG_EMV_DATA_FORMAT_ERR);
        }
    }

    public static class ICCardResponseEmvException extends EmvException {
        public ICCardResponseEmvException(int errorCode, String methodName) {
            super(errorCode, methodName, ERR_MSG_EMV_RSP_ERR);
        }
    }

    /**
     * A separate type from ICCardResponseEmvException, so a catch block can handle the 6985 reply
     * to GPO apart from other response-code errors.
     */
    public static class ICCardResponse6985EmvException extends EmvException {
        public ICCardResponse6985EmvException(int errorCode, String methodName) {
            super(errorCode, methodName, ERR_MSG_ICC_RSP_6985);
        }
    }

    /**
     * Carries the ERR_MSG_EMV_PIN_TIME_OUT text, so its message reads as a PIN-entry timeout.
     */
    public static class StartTransTimeoutEmvException extends EmvException {
        public StartTransTimeoutEmvException(int errorCode, String methodName) {
            super(errorCode, methodName, ERR_MSG_EMV_PIN_TIME_OUT);
        }
    }

    /**
     * Carries the ERR_MSG_EMV_PIN_USER_CANCEL text, so its message reads as a PIN entry cancelled
     * by the user.
     */
    public static class StartTransCanceledEmvException extends EmvException {
        public StartTransCanceledEmvException(int errorCode, String methodName) {
            super(errorCode, methodName, ERR_MSG_EMV_PIN_USER_CANCEL);
        }
    }

    public static class ICCardBlockedFailedEmvException extends EmvException {
        public ICCardBlockedFailedEmvException(int errorCode, String methodName) {
            super(errorCode, methodName, ERR_MSG_ICC_BLOCK);
        }
    }

    public static class ICCardCommandFailedEmvException extends EmvException {
        public ICCardCommandFailedEmvException(int errorCode, String methodName) {
            super(errorCode, methodName, ERR_MSG_ICC_CMD_ERR);
        }
    }

    public static class ICCardResetFailedEmvException extends EmvException {
        public ICCardResetFailedEmvException(int errorCode, String methodName) {
            super(errorCode, methodName, ERR_MSG_ICC_RESET_ERR);
        }
    }

    public static class CardDataErrorEmvException extends EmvException {
        public CardDataErrorEmvException(int errorCode, String methodName) {
            super(errorCode, methodName, ERR_MSG_CARD_DATA_ERROR);
        }
    }

    public static class KeyExpiredEmvException extends EmvException {
        public KeyExpiredEmvException(int errorCode, String methodName) {
            super(errorCode, methodName, ERR_MSG_EMV_KEY_EXP);
        }
    }

    public static class ChecksumErrorEmvException extends EmvException {
        public ChecksumErrorEmvException(int errorCode, String methodName) {
            super(errorCode, methodName, ERR_MSG_EMV_SUM_ERR);
        }
    }

    public static class KeyNotFoundEmvException extends EmvException {
        public KeyNotFoundEmvException(int errorCode, String methodName) {
            super(errorCode, methodName, ERR_MSG_EMV_NOT_FOUND);
        }
    }

    public static class AppNotFoundEmvException extends EmvException {
        public AppNotFoundEmvException(int errorCode, String methodName) {
            super(errorCode, methodName, ERR_MSG_EMV_APP_NOT_FOUND);
        }
    }

    public static class NoDataAvailableEmvException extends EmvException {
        public NoDataAvailableEmvException(int errorCode, String methodName) {
            super(errorCode, methodName, ERR_MSG_EMV_NO_DATA);
        }
    }

    public static class MemoryOverflowEmvException extends EmvException {
        public MemoryOverflowEmvException(int errorCode, String methodName) {
            super(errorCode, methodName, ERR_MSG_EMV_OVERFLOW);
        }
    }

    /**
     * The only subclass with a four-argument form: the additionalInfo overload appends detail
     * after the fixed "Parameter error." text, while the two-argument one gives the bare text.
     */
    public static class ParameterErrorEmvException extends EmvException {
        public ParameterErrorEmvException(int errorCode, String methodName, String additionalInfo) {
            super(errorCode, methodName, ERR_MSG_EMV_PARAM_ERR, additionalInfo);
        }

        public ParameterErrorEmvException(int errorCode, String methodName) {
            super(errorCode, methodName, ERR_MSG_EMV_PARAM_ERR);
        }
    }

    public static class FileErrorEmvException extends EmvException {
        public FileErrorEmvException(int errorCode, String methodName) {
            super(errorCode, methodName, ERR_MSG_EMV_FILE_ERR);
        }
    }

    public static class TransactionNotAcceptedEmvException extends EmvException {
        public TransactionNotAcceptedEmvException(int errorCode, String methodName) {
            super(errorCode, methodName, ERR_MSG_EMV_NOT_ACCEPT);
        }
    }

    public static class TransactionDenialEmvException extends EmvException {
        public TransactionDenialEmvException(int errorCode, String methodName) {
            super(errorCode, methodName, ERR_MSG_EMV_DENIAL);
        }
    }

    /**
     * Amount-entry timeout and cancel are distinct types, so a caller can tell a user who gave up
     * from one who did not answer in time.
     */
    public static class AmountTimeOutEmvException extends EmvException {
        public AmountTimeOutEmvException(int errorCode, String methodName) {
            super(errorCode, methodName, ERR_MSG_EMV_AMOUNT_TIME_OUT);
        }
    }

    public static class AmountCanceledEmvException extends EmvException {
        public AmountCanceledEmvException(int errorCode, String methodName) {
            super(errorCode, methodName, ERR_MSG_EMV_AMOUNT_CANCEL);
        }
    }

    public static class DataErrorEmvException extends EmvException {
        public DataErrorEmvException(int errorCode, String methodName) {
            super(errorCode, methodName, ERR_MSG_DATA_ERROR);
        }
    }

    /**
     * Uses ERR_MSG_CARD_FORMAT_DATA_ERR, which differs from the IC card data-format text carried
     * by DataFormatErrorEmvException; both are caught by a plain EmvException handler.
     */
    public static class CardFormatDataErrorEmvException extends EmvException {
        public CardFormatDataErrorEmvException(int errorCode, String methodName) {
            super(errorCode, methodName, ERR_MSG_CARD_FORMAT_DATA_ERR);
        }
    }

}
