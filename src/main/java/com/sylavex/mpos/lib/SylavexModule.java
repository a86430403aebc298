/*
 * Bridges Titanium JavaScript to a single MPosClient per module instance, turning each JS call
 * into a client call. JS must call init once to choose a standard or extended UI callback and
 * build the client; every other bridged method first checks that the client exists and then
 * forwards to it. Request methods take one JS object, wrap it in a KrollDict, convert it through
 * Marshalling into the matching request model and pass it to the client, returning nothing to JS.
 * The client and the callback are set together in init and nothing here clears them, not even
 * close, so init can succeed only once per instance.
 */
package com.sylavex.mpos.lib;

import com.sylavex.common.client.callback.ActionType;
import com.sylavex.common.client.callback.UIExtendedCallback;
import com.sylavex.common.client.model.ExtendedResult;
import com.sylavex.common.client.model.GetDataRequest;
import com.sylavex.common.client.model.GlobalStatus;
import com.sylavex.common.client.model.LoadBalancingAlgorithm;
import com.sylavex.common.client.model.LoginRequest;
import com.sylavex.common.client.model.MessageCode;
import com.sylavex.common.client.model.NotificationMode;
import com.sylavex.common.client.model.NotificationRequest;
import com.sylavex.common.client.model.TimePeriod;
import com.sylavex.common.client.model.TransactionRequest;
import com.sylavex.common.client.model.TransactionType;
import com.sylavex.common.client.model.ViewName;
import com.sylavex.mpos.controller.MPosClient;

import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

import org.appcelerator.kroll.KrollDict;
import org.appcelerator.kroll.KrollModule;
import org.appcelerator.kroll.annotations.Kroll;
import org.appcelerator.kroll.common.Log;
import org.appcelerator.titanium.TiApplication;

/**
 * Exposes MPosClient to Titanium JavaScript as the "Sylavex" module. Enum values cross the bridge
 * as plain ints, so every constant below is an ordinal that JS compares against numbers it
 * receives or passes back into calls.
 */
@Kroll.module(name = "Sylavex", id = "com.sylavex.mpos.lib")
public class SylavexModule extends KrollModule {
    // Standard Debugging variables
    private static final String TAG = "SylavexModule";

    /**
     * The int that JS passes to init is used as an index into values(), so declaration order is
     * the contract: 0 selects Standard and 1 selects Extended. Reordering or inserting constants
     * changes what existing JS callers get.
     */
    enum UICallbackType {
        Standard,
        Extended
    };
    public static final int UICALLBACKTYPE_STANDARD = UICallbackType.Standard.ordinal();
    public static final int UICALLBACKTYPE_EXTENDED = UICallbackType.Extended.ordinal();

	/**
	 * Each value is the ordinal of the library enum, so it follows that enum's declaration order;
	 * if the library reorders its constants, these numbers shift and JS code holding literal
	 * numbers will silently mismatch.
	 */
	public static final int ACTIONTYPE_MESSAGE = ActionType.MESSAGE.ordinal();
	public static final int ACTIONTYPE_KEYS_ENTRY = ActionType.KEYS_ENTRY.ordinal();
	public static final int ACTIONTYPE_MENU = ActionType.MENU.ordinal();
	public static final int ACTIONTYPE_QUESTION = ActionType.QUESTION.ordinal();

   

    /**
     * Ordinals, like the other constants here, so JS should compare against these fields rather
     * than hard-coded numbers.
     */
    public static final int LOADBALANCING_FIRST_ALIVE = LoadBalancingAlgorithm.FIRST_ALIVE.ordinal();
    public static final int LOADBALANCING_LAST_ALIVE = LoadBalancingAlgorithm.LAST_ALIVE.ordinal();
    public static final int LOADBALANCING_ROUND_ROBIN = LoadBalancingAlgorithm.ROUND_ROBIN.ordinal();


    /**
     * Java ordinals start at 0, so -1 can never equal a real GlobalStatus ordinal and is free to
     * mean "no status".
     */
    public static final int GLOBALSTATUS_UNKNOWN = -1;
    public static final int GLOBALSTATUS_SUCCESS = GlobalStatus.SUCCESS.ordinal();
    public static final int GLOBALSTATUS_REFUSED = GlobalStatus.REFUSED.ordinal();
    public static final int GLOBALSTATUS_ERROR = GlobalStatus.ERROR.ordinal();
    public static final int GLOBALSTATUS_INTERMEDIATE = GlobalStatus.INTERMEDIATE.ordinal();


    public static final int TRANSACTIONTYPE_CREDIT = TransactionType.CREDIT.ordinal();
    public static final int TRANSACTIONTYPE_DEBIT = TransactionType.DEBIT.ordinal();
    public static final int TRANSACTIONTYPE_VOID = TransactionType.VOID.ordinal();
    public static final int TRANSACTIONTYPE_DUPLICATE = TransactionType.DUPLICATE.ordinal();
    public static final int TRANSACTIONTYPE_HARDWARE_REPORT = TransactionType.HARDWARE_REPORT.ordinal();

    // MessageCode
    public static final int MESSAGECODE_UNKNONW = -1;
    /**
     * Each MESSAGECODE value depends on MessageCode's order in the library; the unknown code above
     * uses -1 for the same reason as GLOBALSTATUS_UNKNOWN.
     */
    public static final int MESSAGECODE_POSMATE_CONNECTION =MessageCode.POSMATE_CONNECTION.ordinal();
    public static final int MESSAGECODE_EMV_SETTINGS_CHECK =MessageCode.EMV_SETTINGS_CHECK.ordinal();
    public static final int MESSAGECODE_SYLAVEX_SERVER_AUTHENTICATION =MessageCode.SYLAVEX_SERVER_AUTHENTICATION.ordinal();
    public static final int MESSAGECODE_AID_FILE_LOADING =MessageCode.AID_FILE_LOADING.ordinal();
    public static final int MESSAGECODE_KEY_FILE_LOADING =MessageCode.KEY_FILE_LOADING.ordinal();
    public static final int MESSAGECODE_CURRENCY_LOADING =MessageCode.CURRENCY_LOADING.ordinal();
    public static final int MESSAGECODE_TERMINAL_UPDATE_QUESTION =MessageCode.TERMINAL_UPDATE_QUESTION.ordinal();
    public static final int MESSAGECODE_POSMATE_FIRMWARE_UPDATE =MessageCode.POSMATE_FIRMWARE_UPDATE.ordinal();
    public static final int MESSAGECODE_EMV_SETTINGS_PERSISTENCE =MessageCode.EMV_SETTINGS_PERSISTENCE.ordinal();
    public static final int MESSAGECODE_POSMATE_RESTART =MessageCode.POSMATE_RESTART.ordinal();
    public static final int MESSAGECODE_MAC_ERROR =MessageCode.MAC_ERROR.ordinal();
    public static final int MESSAGECODE_TERMINAL_UPDATE_REQUIRED =MessageCode.TERMINAL_UPDATE_REQUIRED.ordinal();
    public static final int MESSAGECODE_REPRINT_CALL =MessageCode.REPRINT_CALL.ordinal();
    public static final int MESSAGECODE_HARDWARE_REPORT_CALL =MessageCode.HARDWARE_REPORT_CALL.ordinal();
    public static final int MESSAGECODE_LEVEL_2_INITIALIZATION =MessageCode.LEVEL_2_INITIALIZATION.ordinal();

    public static final int MESSAGECODE_LOADING_DATA = MessageCode.LOADING_DATA.ordinal();
    public static final int MESSAGECODE_SENDING_NOTIFICATION = MessageCode.SENDING_NOTIFICATION.ordinal();
    public static final int MESSAGECODE_CARD_ENTRY_PROMPTED = MessageCode.CARD_ENTRY_PROMPTED.ordinal();
    public static final int MESSAGECODE_PLEASE_WAIT = MessageCode.PLEASE_WAIT.ordinal();
    public static final int MESSAGECODE_PIN_ENTRY_PROMPTED = MessageCode.PIN_ENTRY_PROMPTED.ordinal();
    public static final int MESSAGECODE_AUTOR_IN_PROGRESS = MessageCode.AUTOR_IN_PROGRESS.ordinal();
    public static final int MESSAGECODE_PAYMENT_ACCEPTED_WITH_SIGNATURE = MessageCode.PAYMENT_ACCEPTED_WITH_SIGNATURE.ordinal();
    public static final int MESSAGECODE_PAYMENT_ACCEPTED = MessageCode.PAYMENT_ACCEPTED.ordinal();
    public static final int MESSAGECODE_CREDIT_DECLINED = MessageCode.CREDIT_DECLINED.ordinal();
    public static final int MESSAGECODE_REVERSAL_DECLINED = MessageCode.REVERSAL_DECLINED.ordinal();
    public static final int MESSAGECODE_PAYMENT_DECLINED = MessageCode.PAYMENT_DECLINED.ordinal();
    public static final int MESSAGECODE_REMOVE_CARD_PROMPTED = MessageCode.REMOVE_CARD_PROMPTED.ordinal();
    public static final int MESSAGECODE_CARD_REMOVED = MessageCode.CARD_REMOVED.ordinal();
    public static final int MESSAGECODE_USER_ABORT = MessageCode.USER_ABORT.ordinal();
    public static final int MESSAGECODE_BLOCKED_CARD = MessageCode.BLOCKED_CARD.ordinal();
    public static final int MESSAGECODE_CARD_NOT_YET_VALID = MessageCode.CARD_NOT_YET_VALID.ordinal();
    public static final int MESSAGECODE_AUTOR_ERROR = MessageCode.AUTOR_ERROR.ordinal();
    public static final int MESSAGECODE_AMOUNT_CONFIRMATION_PROMPTED = MessageCode.AMOUNT_CONFIRMATION_PROMPTED.ordinal();
    public static final int MESSAGECODE_ACQUIRER_CUSTOM_MESSAGE = MessageCode.ACQUIRER_CUSTOM_MESSAGE.ordinal();
    public static final int MESSAGECODE_INVALID_CARD = MessageCode.INVALID_CARD.ordinal();
    public static final int MESSAGECODE_TRANSACTION_TYPE_DECLINED = MessageCode.TRANSACTION_TYPE_DECLINED.ordinal();
    public static final int MESSAGECODE_CURRENCY_DECLINED = MessageCode.CURRENCY_DECLINED.ordinal();
    public static final int MESSAGECODE_TEST_CARD = MessageCode.TEST_CARD.ordinal();
    public static final int MESSAGECODE_FORBIDDEN_CARD = MessageCode.FORBIDDEN_CARD.ordinal();
    public static final int MESSAGECODE_REFUSED_CARD = MessageCode.REFUSED_CARD.ordinal();
    public static final int MESSAGECODE_EXPIRED_CARD = MessageCode.EXPIRED_CARD.ordinal();
    public static final int MESSAGECODE_SMARTCARD_READER = MessageCode.SMARTCARD_READER.ordinal();
    public static final int MESSAGECODE_DIFERRED_DEBIT = MessageCode.DIFERRED_DEBIT.ordinal();
    public static final int MESSAGECODE_FORBIDDEN_CARD_WITH_CATCH_CARD = MessageCode.FORBIDDEN_CARD_WITH_CATCH_CARD.ordinal();
    public static final int MESSAGECODE_MENU_FORCED_TRANSACTION = MessageCode.MENU_FORCED_TRANSACTION.ordinal();
    public static final int MESSAGECODE_CREDIT_QUESTION = MessageCode.CREDIT_QUESTION.ordinal();
    public static final int MESSAGECODE_REVERSAL_QUESTION = MessageCode.REVERSAL_QUESTION.ordinal();
    public static final int MESSAGECODE_FORCED_TRANSACTION_QUESTION = MessageCode.FORCED_TRANSACTION_QUESTION.ordinal();
    public static final int MESSAGECODE_DUPLICATE_TRANSACTION = MessageCode.DUPLICATE_TRANSACTION.ordinal();
    public static final int MESSAGECODE_STAN_KEY_ENTRY = MessageCode.STAN_KEY_ENTRY.ordinal();


    //NotificationMode
	public static final int NOTIFICATIONMODE_SMS  = NotificationMode.SMS.ordinal();
    public static final int NOTIFICATIONMODE_EMAIL  = NotificationMode.EMAIL.ordinal();

    //ExtendedResult
    public static final int EXTENDEDRESULT_SYS_UNKNOWN  = ExtendedResult.SYS_UNKNOWN.ordinal();
    public static final int EXTENDEDRESULT_SYS_NOTHING  = ExtendedResult.SYS_NOTHING.ordinal();
    public static final int EXTENDEDRESULT_SYS_ACCEPTED  = ExtendedResult.SYS_ACCEPTED.ordinal();
    public static final int EXTENDEDRESULT_SYS_REFUSED  = ExtendedResult.SYS_REFUSED.ordinal();
    public static final int EXTENDEDRESULT_SYS_ERROR  = ExtendedResult.SYS_ERROR.ordinal();
    public static final int EXTENDEDRESULT_SYS_FATAL  = ExtendedResult.SYS_FATAL.ordinal();
    public static final int EXTENDEDRESULT_SYS_MANDATORY_PARAMETER_MISSING  = ExtendedResult.SYS_MANDATORY_PARAMETER_MISSING.ordinal();
    public static final int EXTENDEDRESULT_SYS_BAD_REQUEST  = ExtendedResult.SYS_BAD_REQUEST.ordinal();
    public static final int EXTENDEDRESULT_SYS_CHANGES_DONE  = ExtendedResult.SYS_CHANGES_DONE.ordinal();
    public static final int EXTENDEDRESULT_SYS_UPDATE_NEEDED  = ExtendedResult.SYS_UPDATE_NEEDED.ordinal();
    public static final int EXTENDEDRESULT_AcceptedOffline  = ExtendedResult.AcceptedOffline.ordinal();
    public static final int EXTENDEDRESULT_AcceptedOnline  = ExtendedResult.AcceptedOnline.ordinal();
    public static final int EXTENDEDRESULT_CurrencyNotManaged  = ExtendedResult.CurrencyNotManaged.ordinal();
    public static final int EXTENDEDRESULT_ContextError  = ExtendedResult.ContextError.ordinal();
    public static final int EXTENDEDRESULT_TransactionNotAllowed  = ExtendedResult.TransactionNotAllowed.ordinal();
    public static final int EXTENDEDRESULT_PanLengthIncorrect  = ExtendedResult.PanLengthIncorrect.ordinal();
    public static final int EXTENDEDRESULT_LuhnKeyIncorrect  = ExtendedResult.LuhnKeyIncorrect.ordinal();
    public static final int EXTENDEDRESULT_EndOfValidityError  = ExtendedResult.EndOfValidityError.ordinal();
    public static final int EXTENDEDRESULT_BinForbidden  = ExtendedResult.BinForbidden.ordinal();
    public static final int EXTENDEDRESULT_BinRefused  = ExtendedResult.BinRefused.ordinal();
    public static final int EXTENDEDRESULT_CardForbidden  = ExtendedResult.CardForbidden.ordinal();
    public static final int EXTENDEDRESULT_CardRefused  = ExtendedResult.CardRefused.ordinal();
    public static final int EXTENDEDRESULT_AuthorizationIncident  = ExtendedResult.AuthorizationIncident.ordinal();
    public static final int EXTENDEDRESULT_AuthorizationRefused  = ExtendedResult.AuthorizationRefused.ordinal();
    public static final int EXTENDEDRESULT_AuthorizationForbidden  = ExtendedResult.AuthorizationForbidden.ordinal();
    public static final int EXTENDEDRESULT_AMOUNT_TOO_HIGH  = ExtendedResult.AMOUNT_TOO_HIGH.ordinal();
    public static final int EXTENDEDRESULT_AMOUNT_TOO_LOW  = ExtendedResult.AMOUNT_TOO_LOW.ordinal();
    public static final int EXTENDEDRESULT_TrsToReverseNotFound  = ExtendedResult.TrsToReverseNotFound.ordinal();
    public static final int EXTENDEDRESULT_TrsAlreadyVoided  = ExtendedResult.TrsAlreadyVoided.ordinal();
    public static final int EXTENDEDRESULT_EffectiveDateNotReached  = ExtendedResult.EffectiveDateNotReached.ordinal();
    public static final int EXTENDEDRESULT_THREE_D_AUTHENTICATION_NEEDED  = ExtendedResult.THREE_D_AUTHENTICATION_NEEDED.ordinal();
    public static final int EXTENDEDRESULT_INCORRECT_PASSWORD  = ExtendedResult.INCORRECT_PASSWORD.ordinal();
    public static final int EXTENDEDRESULT_LOCKED_ACCOUNT  = ExtendedResult.LOCKED_ACCOUNT.ordinal();
    public static final int EXTENDEDRESULT_SESSION_TIMEOUT  = ExtendedResult.SESSION_TIMEOUT.ordinal();
    public static final int EXTENDEDRESULT_AUTHENTICATION_ERROR  = ExtendedResult.AUTHENTICATION_ERROR.ordinal();
    public static final int EXTENDEDRESULT_UNKNOWN_ACCOUNT  = ExtendedResult.UNKNOWN_ACCOUNT.ordinal();
    public static final int EXTENDEDRESULT_NO_ACCESS  = ExtendedResult.NO_ACCESS.ordinal();
    public static final int EXTENDEDRESULT_UNKNOWN_TERMINAL  = ExtendedResult.UNKNOWN_TERMINAL.ordinal();
    public static final int EXTENDEDRESULT_UNKNOWN_TERMINAL_MODEL  = ExtendedResult.UNKNOWN_TERMINAL_MODEL.ordinal();
    public static final int EXTENDEDRESULT_STORE_UNKNOWN  = ExtendedResult.STORE_UNKNOWN.ordinal();
    public static final int EXTENDEDRESULT_STORE_EMPTY  = ExtendedResult.STORE_EMPTY.ordinal();
	public static final int EXTENDEDRESULT_POSMATE_CONNECTION_ERROR  = ExtendedResult.POSMATE_CONNECTION_ERROR.ordinal();
	/**
	 * Holds -1 rather than an ordinal, so no ExtendedResult ordinal ever equals it.
	 */
	public static final int EXTENDEDRESULT_NEPSA_MAC_ERROR  = -1;
	public static final int EXTENDEDRESULT_NEPSA_CONNECTION_ERROR  = ExtendedResult.NEPSA_CONNECTION_ERROR.ordinal();
	public static final int EXTENDEDRESULT_NEPSA_TIMEOUT_ON_COMPLETION  = ExtendedResult.NEPSA_TIMEOUT_ON_COMPLETION.ordinal();


	//ViewName
	public static final int VIEWNAME_Transaction_View = ViewName.Transaction_View.ordinal();
    public static final int VIEWNAME_Reconciliation_View = ViewName.Reconciliation_View.ordinal();

    //TimePeriod
    public static final int TIMEPERIOD_HOUR = TimePeriod.HOUR.ordinal();
    public static final int TIMEPERIOD_DAY = TimePeriod.DAY.ordinal();
    public static final int TIMEPERIOD_MONTH = TimePeriod.MONTH.ordinal();



    /**
     * Every bridged method except init calls this first, so using the module before init raises an
     * Exception with a readable message instead of a NullPointerException on mMposClient.
     */
    private void checkMposClientInitialised() throws Exception {
        if(mMposClient == null) {
            throw new Exception("Module not initialised: call init first");
        }
    }

    // SDK
	MPosClient mMposClient = null;
	/**
	 * Holds either a SylavexUICallback or a SylavexExtendedUICallback, depending on init()'s
	 * callback type. postUIRequestResult forwards to whichever one was built.
	 */
	SylavexUICallback mUICallback;

    // Standard Constructor
    public SylavexModule()
    {
        super();
    }

    // Standard Application lifecycle events.
    // Nothing to do for now
    @Kroll.onAppCreate
    public static void onAppCreate(TiApplication app)
    {
        Log.d(TAG, "inside onAppCreate");
    }

    @Kroll.method
    public void init(int callbackType, boolean isDebugMode) throws Exception {
        // This guard makes init one-shot; since close does not reset mMposClient, a second init
        // after close also throws.
        if(mMposClient != null) {
            throw new Exception("module already initialised");
        }
        // Example: callbackType 1 gives values()[1], which is Extended. A negative value or one of
        // 2 or more throws ArrayIndexOutOfBoundsException here, before any field is set.
        UICallbackType cbType = UICallbackType.values()[callbackType];
        if (cbType == UICallbackType.Standard) {
            // The callback is built before the client because the MPosClient constructor takes it,
            // and it is stored in mUICallback so that postUIRequestResult can reach the same
            // object later.
            mUICallback = new SylavexUICallback(this);
            // Logger.getLogger("global") returns the java.util.logging global logger, so client
            // log output goes wherever that logger is configured to send it.
            mMposClient = new MPosClient(mUICallback, Logger.getLogger("global"), isDebugMode, TiApplication.getAppRootOrCurrentActivity(), false, true);
        }
        else if (cbType == UICallbackType.Extended) {
            mUICallback = new SylavexExtendedUICallback(this);
            // The cast gives the callback the UIExtendedCallback type. It succeeds at runtime only
            // because SylavexExtendedUICallback implements that interface; otherwise it throws
            // ClassCastException.
            mMposClient = new MPosClient((UIExtendedCallback) mUICallback, Logger.getLogger("global"), isDebugMode, TiApplication.getAppRootOrCurrentActivity(), false, true);
        }
        else {
            throw new Exception("invalid callback type passed to init()");
        }
    }

    @Kroll.method
    public void start() throws Exception {
        checkMposClientInitialised();
        // Requires a prior init; the client itself receives no arguments here.
        mMposClient.start();
    }

    /**
     * Kroll delivers a JS object as a Map in args[0]; any further arguments are ignored. An empty
     * args array, or a first argument that is not a Map (including null), throws
     * IllegalArgumentException before any client call.
     */
    private KrollDict checkDictionaryArg(Object[] args) {
        if( args.length < 1 || !(args[0] instanceof Map) ) {
            throw new IllegalArgumentException("method expects a JS object");
        }
        return new KrollDict((Map) args[0]);
    }

    @Kroll.method
    public void login(Object[] args) throws Exception {
        checkMposClientInitialised();
        KrollDict arg = checkDictionaryArg(args);
        // The steps run in order: the init check, then argument validation, then marshalling. A
        // bad argument therefore fails before the client is touched.
        LoginRequest loginRequest = Marshalling.loginRequestFromJSON(arg);
        mMposClient.login(loginRequest);
    }

    @Kroll.method
    public void postUIRequestResult(String resultJSON) throws Exception {
        checkMposClientInitialised();
        // The raw JSON string is handed unchanged to whichever callback init built; parsing it and
        // matching it to a pending request happen in that callback, not here.
        mUICallback.postUIRequestResult(resultJSON);
    }

    /**
     * Exposed to JS as a read property, so even reading the version before init throws.
     */
    @Kroll.getProperty
    public String getVersion() throws Exception {
        checkMposClientInitialised();
        return mMposClient.getVersion();
    };

    @Kroll.method
    public void close() throws Exception {
        checkMposClientInitialised();
        // Only forwards to the client; mMposClient stays set afterwards, so the other methods
        // still pass checkMposClientInitialised.
        mMposClient.close();
    }

    @Kroll.method
    public void getTerminalInformation() throws Exception {
        checkMposClientInitialised();
        // Takes no arguments and returns nothing to JS.
        mMposClient.getTerminalInformation();
    }

    @Kroll.method
    public void startTransaction(Object[] args) throws Exception {
        checkMposClientInitialised();
        KrollDict arg = checkDictionaryArg(args);
        // The transaction request is built entirely from the JS object by Marshalling; this method
        // adds no fields of its own.
        TransactionRequest transactionRequest = Marshalling.transactionRequestFromJSON(arg);
        mMposClient.startTransaction(transactionRequest);
    }

    @Kroll.method
    public void getTransactionList(Object[] args) throws Exception {
        checkMposClientInitialised();
        KrollDict arg = checkDictionaryArg(args);
        // The four list and detail methods below all share this pattern: the same
        // getDataRequestFromJSON conversion feeds a different client call, so one JS object shape
        // serves all four.
        GetDataRequest getDataRequest = Marshalling.getDataRequestFromJSON(arg);
        mMposClient.getTransactionList(getDataRequest);
    }

    @Kroll.method
    public void getTransaction(Object[] args) throws Exception {
        checkMposClientInitialised();
        KrollDict arg = checkDictionaryArg(args);
        GetDataRequest getDataRequest = Marshalling.getDataRequestFromJSON(arg);
        mMposClient.getTransaction(getDataRequest);
    }

    @Kroll.method
    public void getReconciliationList(Object[] args) throws Exception {
        checkMposClientInitialised();
        KrollDict arg = checkDictionaryArg(args);
        GetDataRequest getDataRequest = Marshalling.getDataRequestFromJSON(arg);
        mMposClient.getReconciliationList(getDataRequest);
    }

    @Kroll.method
    public void getReconciliation(Object[] args) throws Exception {
        checkMposClientInitialised();
        KrollDict arg = checkDictionaryArg(args);
        GetDataRequest getDataRequest = Marshalling.getDataRequestFromJSON(arg);
        mMposClient.getReconciliation(getDataRequest);
    }

    @Kroll.method
    public void sendNotification(Object[] args) throws Exception {
        checkMposClientInitialised();
        KrollDict arg = checkDictionaryArg(args);
        // The notification request, including its mode, is built by Marshalling from the JS
        // object.
        NotificationRequest notificationRequest = Marshalling.notificationRequestFromJSON(arg);
        mMposClient.sendNotification(notificationRequest);
    }

    @Kroll.method
    public String getPairedDevices() throws Exception {
        checkMposClientInitialised();
        List<String> deviceList = mMposClient.getPairedDevices();
        // Joins device names with a trailing separator. Example: ["A", "B"] gives "A;B;" and an
        // empty list gives "", so JS splitting on ";" should drop the last empty piece.
        String result = "";
        for(String device: deviceList) {
            result += device;
            result += ";";
        }
        return result;
    }

    @Kroll.method
    public boolean sendPrintCommand(Object[] args) throws Exception {
        checkMposClientInitialised();
        // Reads the second and third arguments and never reads args[0]. Fewer than three arguments
        // throws ArrayIndexOutOfBoundsException, and a non-String value throws ClassCastException.
        String address = (String)args[1];
        String ticket = (String)args[2];
        // The client's boolean result is returned straight to JS.
        return mMposClient.sendPrintCommand(address, ticket);
    }

}
