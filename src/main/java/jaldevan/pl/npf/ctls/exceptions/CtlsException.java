/*
 * Defines a checked exception that stores an integer error code and builds its message as "Error
 * during <methodName>: <text>". Each nested static subclass fixes the text to one of the shared
 * constants, so callers pick the failure kind by class and pass only the code and method name. Six
 * subclasses also accept a caller's text in place of the default. Because it extends Exception,
 * every throwing method must declare or catch it, and since every subclass extends the base
 * directly, catching CtlsException handles all of them.
 */
package jaldevan.pl.npf.ctls.exceptions;

public class CtlsException extends Exception {

    /**
     * Message texts placed after the "Error during <method>: " prefix; changing one alters the
     * message of the subclass that uses it, never its error code.
     */
    public static final String ERR_MSG_CTLS_NO_APP = "There is no application supported by the terminal.";
    public static final String ERR_MSG_CTLS_CMD_ERR = "IC card command failed.";
    public static final String ERR_MSG_CTLS_BLOCK = "IC card is blocked.";
    public static final String ERR_MSG_CTLS_RSP_ERR = "Command response code is not 9000.";
    public static final String ERR_MSG_CTLS_APP_BLOCK = "The application is blocked.";
    public static final String ERR_MSG_CTLS_NO_APP_CND_LIST = "There is no application in candidate list.";
    public static final String ERR_MSG_CTLS_TIME_OUT = "Receive DET Data timeout.There are still some PDOL data elements missing.";
    public static final String ERR_MSG_CTLS_DATA_ERR = "Data error.";
    public static final String ERR_MSG_CTLS_TRANSACTION_FAILED = "Transaction failed.";
    public static final String ERR_MSG_CTLS_DECLINE = "Decline the transaction.";
    public static final String ERR_MSG_CTLS_PARAM_ERR = "Parameter error.";
    public static final String ERR_MSG_CTLS_USE_CONTACT = "Transaction must be completed by using another interface.";
    public static final String ERR_MSG_CTLS_PATH_NOT_SUPP = "Path not supported";
    public static final String ERR_MSG_CTLS_NO_DATA = "Cannot find the tag or no data.";
    public static final String ERR_MSG_CTLS_TERMINATE = "Terminate transaction.";
    public static final String ERR_MSG_CTLS_OVERFLOW = "punActualDataOutLen is bigger than unExpectDataLen.";
    public static final String ERR_MSG_CTLS_NOT_FOUND = "The tag cannot be found in kernel. (Unknown Tag)";
    public static final String ERR_MSG_CTLS_UNKNOWN_KENREL = "Uknown kernel type.";
    public static final String ERR_MSG_CTLS_API_ORDER_ERR = "The order of API called is error.";
    public static final String ERR_MSG_CTLS_TRY_ANOTHER_INTERFACE = "Try another intgerface.";
    public static final String ERR_MSG_CTLS_RESELECT_APP = "Reselect application.";
    public static final String ERR_MSG_CTLS_NO_APP_PPSE_ERR = "Select PPSE error and there is no application supported.";
    public static final String ERR_MSG_CTLS_REMOVE_CARD_SIGNAL_ERR = "Can't play card removing signal.";
    public static final String ERR_MSG_CTLS_DISPLAY_LED_ERR = "Can't display led.";
    public static final String ERR_MSG_CTLS_CLEAR_LED_ERR = "Can't clear leds.";
    public static final String ERR_MSG_CTLS_PLAY_SIGNAL_ERR = "Can't play errorsignal.";
    public static final String ERR_MSG_CTLS_REFER_DEVICE = "Refer device";
    public static final String ERR_MSG_CTLS_TAG_IS_NOT_PRESENT = "The tag is not present.";

    protected String methodName;
    /**
     * Zero unless set by the three-argument constructor; zero is also the value of
     * EErrorCode.CTLS_OK.
     */
    protected int errorCode;

    /**
     * Keeps the message exactly as given with no prefix, and leaves errorCode at its default of 0.
     */
    public CtlsException(String message) {
        super(message);
    }

    /**
     * Example: errorCode -8, methodName "readTag" and ERR_MSG_CTLS_DATA_ERR give the message
     * "Error during readTag: Data error." with getErrorCode() returning -8. A null methodName or
     * text is concatenated as the word null rather than failing.
     */
    public CtlsException(int errorCode, String methodName, String errorMessage) {
        super("Error during " + methodName + ": " + errorMessage);
        this.errorCode = errorCode;
    }

    /**
     * Returns the code as stored; EErrorCode.fromValue turns it into a constant and throws
     * IllegalArgumentException for codes it does not list, while 0 maps to CTLS_OK.
     */
    public int getErrorCode() {
        return this.errorCode;
    }

    /**
     * The error code is whatever the caller passes; this class does not fix it to
     * CTLS_PATH_NOT_SUPP's -1001, so callers choose the code independently of the class.
     */
    public static class PathNotSupportedCtlsException extends CtlsException {
        public PathNotSupportedCtlsException(int errorCode, String methodName) {
            super(errorCode, methodName, ERR_MSG_CTLS_PATH_NOT_SUPP);
        }
    }

    /**
     * The two-argument form uses the DET-data timeout text; the three-argument form replaces that
     * text entirely, still behind the method-name prefix.
     */
    public static class TimeoutCtlsException extends CtlsException {
        public TimeoutCtlsException(int errorCode, String methodName) {
            super(errorCode, methodName, ERR_MSG_CTLS_TIME_OUT);
        }

        public TimeoutCtlsException(int errorCode, String methodName, String errorMsg) {
            super(errorCode, methodName, errorMsg);
        }
    }

    /**
     * Same pattern as the timeout exception: the default decline text, or a caller's text in its
     * place.
     */
    public static class DeclineCtlsException extends CtlsException {
        public DeclineCtlsException(int errorCode, String methodName) {
            super(errorCode, methodName, ERR_MSG_CTLS_DECLINE);
        }
        public DeclineCtlsException(int errorCode, String methodName, String errorMsg) {
            super(errorCode, methodName, errorMsg);
        }
    }

    /**
     * Has only the fixed text, so any further detail must come from the error code.
     */
    public static class ReferDeviceCtlsException extends CtlsException {
        public ReferDeviceCtlsException(int errorCode, String methodName) {
            super(errorCode, methodName, ERR_MSG_CTLS_REFER_DEVICE);
        }
    }

    /**
     * Either the default transaction-failed text or a caller-supplied one; the code argument is
     * kept in both forms.
     */
    public static class TransactionFailedCtlsException extends CtlsException {
        public TransactionFailedCtlsException(int errorCode, String methodName) {
            super(errorCode, methodName, ERR_MSG_CTLS_TRANSACTION_FAILED);
        }
        public TransactionFailedCtlsException(int errorCode, String methodName, String errorMsg) {
            super(errorCode, methodName, errorMsg);
        }
    }

    /**
     * Its default text speaks of a tag unknown to the kernel, unlike NoDataCtlsException whose
     * text covers a missing tag or empty data; catch both when a lookup may fail either way.
     */
    public static class NotFoundCtlsException extends CtlsException {
        public NotFoundCtlsException(int errorCode, String methodName) {
            super(errorCode, methodName, ERR_MSG_CTLS_NOT_FOUND);
        }

        public NotFoundCtlsException(int errorCode, String methodName, String errorMsg) {
            super(errorCode, methodName, errorMsg);
        }
    }

    public static class NoDataCtlsException extends CtlsException {
        public NoDataCtlsException(int errorCode, String methodName) {
            super(errorCode, methodName, ERR_MSG_CTLS_NO_DATA);
        }
        public NoDataCtlsException(int errorCode, String methodName, String errorMsg) {
            super(errorCode, methodName, errorMsg);
        }
    }

    public static class OverflowCtlsException extends CtlsException {
        public OverflowCtlsException(int errorCode, String methodName) {
            super(errorCode, methodName, ERR_MSG_CTLS_OVERFLOW);
        }
    }

    /**
     * Only the message is fixed here; the code argument is stored exactly as given.
     */
    public static class UnknownKernelCtlsException extends CtlsException {
        public UnknownKernelCtlsException(int errorCode, String methodName) {
            super(errorCode, methodName, ERR_MSG_CTLS_UNKNOWN_KENREL);
        }
    }

    public static class TerminateTransactionCtlsException extends CtlsException {
        public TerminateTransactionCtlsException(int errorCode, String methodName) {
            super(errorCode, methodName, ERR_MSG_CTLS_TERMINATE);
        }
    }

    public static class DataErrorCtlsException extends CtlsException {
        public DataErrorCtlsException(int errorCode, String methodName) {
            super(errorCode, methodName, ERR_MSG_CTLS_DATA_ERR);
        }
    }

    public static class CommandResponseErrorCtlsException extends CtlsException {
        public CommandResponseErrorCtlsException(int errorCode, String methodName) {
            super(errorCode, methodName, ERR_MSG_CTLS_RSP_ERR);
        }
    }

    public static class APIOrderErrorCtlsException extends CtlsException {
        public APIOrderErrorCtlsException(int errorCode, String methodName) {
            super(errorCode, methodName, ERR_MSG_CTLS_API_ORDER_ERR);
        }
    }

    /**
     * A separate class from UseContactCtlsException, though both texts point to another interface;
     * catch each one separately or through CtlsException.
     */
    public static class TryAnotherInterfaceCtlsException extends CtlsException {
        public TryAnotherInterfaceCtlsException(int errorCode, String methodName) {
            super(errorCode, methodName, ERR_MSG_CTLS_TRY_ANOTHER_INTERFACE);
        }
    }

    public static class UseContactCtlsException extends CtlsException {
        public UseContactCtlsException(int errorCode, String methodName) {
            super(errorCode, methodName, ERR_MSG_CTLS_USE_CONTACT);
        }
    }

    public static class ReselectAppCtlsException extends CtlsException {
        public ReselectAppCtlsException(int errorCode, String methodName) {
            super(errorCode, methodName, ERR_MSG_CTLS_RESELECT_APP);
        }
    }

    public static class NoAppPPSECtlsException extends CtlsException {
        public NoAppPPSECtlsException(int errorCode, String methodName) {
            super(errorCode, methodName, ERR_MSG_CTLS_NO_APP_PPSE_ERR);
        }
    }

    public static class AppBlockedCtlsException extends CtlsException {
        public AppBlockedCtlsException(int errorCode, String methodName) {
            super(errorCode, methodName, ERR_MSG_CTLS_APP_BLOCK);
        }
    }

    /**
     * Unlike its siblings, its name lacks the CtlsException suffix, so a search for class names
     * ending in CtlsException will miss it.
     */
    public static class NoAppInCandidateList extends CtlsException {
        public NoAppInCandidateList(int errorCode, String methodName) {
            super(errorCode, methodName, ERR_MSG_CTLS_NO_APP_CND_LIST);
        }
    }

    /**
     * Uses the plain no-application text, whereas NoAppPPSECtlsException adds the PPSE selection
     * error to it.
     */
    public static class NoAppSupportedCtlsException extends CtlsException {
        public NoAppSupportedCtlsException(int errorCode, String methodName) {
            super(errorCode, methodName, ERR_MSG_CTLS_NO_APP);
        }
    }

    /**
     * A card-level block, as opposed to AppBlockedCtlsException for a blocked application.
     */
    public static class ICCardBlockedCtlsException extends CtlsException {
        public ICCardBlockedCtlsException(int errorCode, String methodName) {
            super(errorCode, methodName, ERR_MSG_CTLS_BLOCK);
        }
    }

    public static class ICCardCommandFailedCtlsException extends CtlsException {
        public ICCardCommandFailedCtlsException(int errorCode, String methodName) {
            super(errorCode, methodName, ERR_MSG_CTLS_CMD_ERR);
        }
    }

    /**
     * The default parameter-error text, or a more specific caller text; both forms keep the
     * caller's code.
     */
    public static class ParameterErrorCtlsException extends CtlsException {
        public ParameterErrorCtlsException(int errorCode, String methodName) {
            super(errorCode, methodName, ERR_MSG_CTLS_PARAM_ERR);
        }
        public ParameterErrorCtlsException(int errorCode, String methodName, String errorMsg) {
            super(errorCode, methodName, errorMsg);
        }
    }
}
