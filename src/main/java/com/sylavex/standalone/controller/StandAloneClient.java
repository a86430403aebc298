/*
 * Runs payment-terminal work on a single worker thread. Calls to login, getTerminalInformation and
 * startTransaction only append a request to pendingRequests and notify, and run() takes the
 * requests in order and dispatches each one through processRequest3. A login builds the web client
 * and its AppContext, restores the stored merchant identifier and POS number from device
 * preferences, and authenticates. When the server refuses and lists islands, it logs in once per
 * island, then stores the serialized login response, the last URL and the EMV settings under
 * preference keys suffixed with the session key. A later transaction rebuilds the client from
 * those preferences when none is live, selects an island, then dispatches by type to the
 * duplicate, closure, report, manual or card flows. Results go back through the UI callback, and
 * the shared nepwebClient with its AppContext is the state each step reads and updates in turn.
 */
package com.sylavex.standalone.controller;

import android.content.Context;
import android.os.Looper;

import com.sylavex.ReconciliationRequest;
import com.sylavex.NepWebClient;
import com.sylavex.DeviceApi;
import com.sylavex.PaymentTransaction;
import com.sylavex.XpdeRequestFactory;
import com.sylavex.ByteFlagSet;
import com.sylavex.DefaultDeviceSupport;
import com.sylavex.TlvHeader;
import com.sylavex.TlvParser;
import com.sylavex.ThreadUtil;
import com.sylavex.DataTag;
import com.sylavex.OutputFormat;
import com.sylavex.common.client.callback.ActionType;
import com.sylavex.common.client.callback.UICallback;
import com.sylavex.common.client.callback.UIExtendedCallback;
import com.sylavex.common.client.callback.UIRequest;
import com.sylavex.common.client.controller.NepClientExtended;
import com.sylavex.common.client.model.Currency;
import com.sylavex.common.client.model.ExtendedResult;
import com.sylavex.common.client.model.GetDataRequest;
import com.sylavex.common.client.model.LoadBalancingAlgorithm;
import com.sylavex.common.client.model.LoginRequest;
import com.sylavex.common.client.model.LoginResponse;
import com.sylavex.common.client.model.MessageCode;
import com.sylavex.common.client.model.SylavexRequest;
import com.sylavex.common.client.model.NotificationRequest;
import com.sylavex.common.client.model.TerminalInformation;
import com.sylavex.common.client.model.TransactionRequest;
import com.sylavex.common.client.model.TransactionResponse;
import com.sylavex.common.client.model.TransactionType;
import com.sylavex.common.nepsa.utils.SylavexLogger;
import com.sylavex.common.nepsa.xml.simplexml.xpde.EntryModeEnumeration;
import com.sylavex.common.nepsa.xml.simplexml.xpde.HeaderParameterFile;
import com.sylavex.common.nepsa.xml.simplexml.xpde.ResponseBody;
import com.sylavex.common.nepsa.xml.simplexml.xpde.ResultEnumeration;
import com.sylavex.common.nepsa.xml.simplexml.xpde.Row;
import com.sylavex.common.nepsa.xml.simplexml.xpde.RowField;
import com.sylavex.common.nepsa.xml.simplexml.xpde.TransactionData;
import com.sylavex.common.nepsa.xml.simplexml.xpde.XPDERequest;
import com.sylavex.common.nepsa.xml.simplexml.xpde.XPDEResponse;
import com.sylavex.TicketPrinter;
import com.sylavex.EmvSettings;
import com.sylavex.ManualTransaction;
import com.sylavex.PaymentTransactionFlow;
import com.sylavex.UiMessages;
import com.sylavex.AppContext;
import com.sylavex.MessageConstants;

import java.math.BigDecimal;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

public class StandAloneClient extends NepClientExtended {
	/**
	 * Appended to version by getVersion and by the constructor's log line, giving
	 * "2.0.6-a-REV9269".
	 */
	private static final String revisionSuffix = "-REV9269";
	/**
	 * Used as a device preference key, not a file path. suffixedKey adds the session key, so
	 * island "A1" stores its settings under "EmvSettings.dat_A1" and the no-island case under the
	 * bare name.
	 */
	private static final String emvSettingsFileName = "EmvSettings.dat";
	private static final String version = "2.0.6-a";

	/**
	 * Cleared at the start of each processRequest3 call. transactionPending and closurePending are
	 * cleared in processTransactionRequest3 before a transaction is built.
	 */
	private boolean requestInProgress;
	private boolean closurePending;
	private boolean transactionPending, loginPending, reportPending;
	/**
	 * Device access built from the Android context in the constructor. It supplies the device id
	 * and model name sent at login, and it is handed to the transaction flows and to ticket
	 * printing.
	 */
	private DeviceApi storage;

	/**
	 * Initialize the StandAloneClient with the given parameters.
	 *
	 * @param callback is the {@link UICallback callback} used to handle
	 * {@link UIRequest}.
	 * @param debug is the debug flag. When activated Sylavex SDK writes debug
	 * information into the logger.
	 * @param logger is the {@link Logger} where Sylavex SDK writes debug
	 * information.
	 * @param context is the android context needed by Android API to work with
	 * system resources.
	 */
	public StandAloneClient(UICallback callback, Logger logger, boolean debug, Context context) {
		if (debug) { //disable logger if param debug==false
			SylavexLogger.setLogger(logger);
			SylavexLogger.enable();
		} else SylavexLogger.setLogger(null);

		this.callback = callback;
		// callback2 keeps the extended interface only when the caller supplied one; a plain
		// UICallback leaves it null.
		if (callback instanceof UIExtendedCallback) {
			callback2 = (UIExtendedCallback) callback;
		} else {
			callback2 = null;
		}

		//Save pointer to context
		this.context = context;
		// Created once per client; the device id and model name lookups below all go through this
		// instance.
		storage = new DefaultDeviceSupport(context);
		if (SylavexLogger.sylavexLogger.isLoggable(java.util.logging.Level.INFO))
			SylavexLogger.sylavexLogger.info("Sylavex StandAlone library: " + version + revisionSuffix);
	}

	/**
	 * Prepares the AppContext of the given client for a login or a transaction and returns 1 when
	 * it is ready, or -1 when it cannot be read or no merchant was confirmed. A request whose
	 * non-empty merchant id differs from the stored "merchantID" wipes all stored merchant data
	 * first. A request carrying only a user name stores that name and returns 1 at once. A null
	 * request, as processTransactionRequest3 passes, goes straight to restoring the stored
	 * identifier and POS number, and an empty identifier then starts the askMerchantId loop.
	 */
	private int checkContext2(NepWebClient client, LoginRequest request) {
		// Starts at 1, so a context that already holds a merchant identifier succeeds without
		// asking the user.
		int ret = 1;

		// Declared outside the try so that the requested merchant id can seed the first
		// askMerchantId attempt below.
		String merchantId = null;
		try {
			if (request != null) {
				merchantId = request.getMerchantId();
				if (merchantId == null || merchantId.isEmpty()) {
					String username = request.getUsername();
					if (username == null || username.isEmpty()) {
						//Nothing sent
					} else {
						// A user name different from the last stored one resets the merchant id,
						// the merchant identifier, the POS number and the unsuffixed EMV settings
						// entry to empty strings.
						String lastUserName = DefaultDeviceSupport.readPref(context, "userName", "");
						if (!username.contentEquals(lastUserName)) {
							DefaultDeviceSupport.writePref(context, "userName", username);
							DefaultDeviceSupport.writePref(context, "merchantID", "");
							DefaultDeviceSupport.writePref(context, "merchantIdentifier", "");
							DefaultDeviceSupport.writePref(context, "nlpa", "");
							DefaultDeviceSupport.writePref(context, emvSettingsFileName, "");
						}
						// Returns before the stored merchant identifier and POS number are loaded
						// and before any prompt, whether or not the name changed.
						return ret;
					}
				} else {
					// Compares against the stored "merchantID". For example, stored "123" and
					// requested "456" clears every stored merchant value including the user name,
					// leaving the stored identifier empty, so askMerchantId is later called with
					// "456".
					String lastMerchantId = DefaultDeviceSupport.readPref(context, "merchantID", "");
					if (!merchantId.contentEquals(lastMerchantId)) {
						DefaultDeviceSupport.writePref(context, "userName", "");
						DefaultDeviceSupport.writePref(context, "merchantID", "");
						DefaultDeviceSupport.writePref(context, "merchantIdentifier", "");
						DefaultDeviceSupport.writePref(context, "nlpa", "");
						DefaultDeviceSupport.writePref(context, emvSettingsFileName, "");
					}
				}
			} // End request != null

			// The AppContext lives in the client's callback field. Both null checks below throw
			// into the outer catch, which turns them into a -1 result.
			AppContext info = client.callback;
			if (SylavexLogger.sylavexLogger.isLoggable(java.util.logging.Level.INFO))
				SylavexLogger.sylavexLogger.info("loadContextParameter()");

			if (context == null)
				throw new Exception("The application context given to the library is null.");
			if (info == null)
				throw new Exception("The appContext is null.");

			//Restore the merchantIdentifier and the nlpa
			try {
				// After one of the wipes above the stored value is an empty string, and it is set
				// as is.
				String merchantIdentifier = DefaultDeviceSupport.readPref(context, "merchantIdentifier", null);
				info.setMerchantIdentifier(merchantIdentifier);

				String strNlpa = DefaultDeviceSupport.readPref(context, "nlpa", null);
				// The POS number is parsed only when present. A non-numeric stored value makes
				// BigDecimal throw, which the inner catch only logs, keeping the merchant
				// identifier already set.
				if (strNlpa != null && !strNlpa.isEmpty())
					info.setPosNumber(new BigDecimal(strNlpa));
			} catch (Exception e) {
				if (SylavexLogger.sylavexLogger.isLoggable(java.util.logging.Level.SEVERE))
					SylavexLogger.sylavexLogger.severe("Unable to retreive context parameters");
			}
		} catch (Exception e) {
			if (SylavexLogger.sylavexLogger.isLoggable(java.util.logging.Level.SEVERE))
				SylavexLogger.sylavexLogger.severe("checkContext() " + e);
			e.printStackTrace();
			return -1;
		}

		//No merchantIdentifier stored, ask for it
		final String merchantIdentifier = client.callback.getMerchantIdentifier();
		// A null or empty identifier after the restore means none was stored, so one is looked up
		// or asked for.
		if (merchantIdentifier == null || merchantIdentifier.isEmpty()) {
			try {
				// askMerchantId returns 0 only when the server finds no merchant for the id.
				// merchantId is then nulled, so each retry shows the keypad prompt instead of
				// resending the same id, while 1 or -1 ends the loop. For example, an unknown
				// request id "999" gives 0; the user then types "VALIDER;123", which is confirmed
				// and gives 1.
				do {
					ret = askMerchantId(merchantId);
					merchantId = null;
				} while (ret == 0);
			} catch (Exception e) {
				if (SylavexLogger.sylavexLogger.isLoggable(java.util.logging.Level.SEVERE))
					SylavexLogger.sylavexLogger.severe("checkContext() " + e);
				e.printStackTrace();
				return -1;
			}
		}
		return ret;
	}

	/**
	 * Looks a merchant up on the server and asks the user to confirm it. Returns 1 when it is
	 * confirmed and saved, 0 when the server returns no rows (the caller retries), and -1 on
	 * cancel, bad keypad input, a non-success status, a refused confirmation or any exception. A
	 * null or empty identifier is first read from the keypad.
	 */
	private int askMerchantId(String merchantIdentifier) {
		try {
			//remove the last stored value to clean up
			DefaultDeviceSupport.writePref(context, "merchantID", "");
			if (merchantIdentifier == null || merchantIdentifier.isEmpty()) {
				// Keypad prompt with a 300000 ms (five-minute) timeout. Its reply is the pressed
				// button and the typed text, separated by ";".
				UIRequest req = new UIRequest(ActionType.KEYS_ENTRY, "ENTRER IDENTIFIANT COMMERCANT", 300000, false,
						UiMessages.validCancel, MessageCode.UNKNOWN);
				String result = callback.postUIRequest(req);
				if (result != null && !result.isEmpty()) {
					if (SylavexLogger.sylavexLogger.isLoggable(java.util.logging.Level.INFO))
						SylavexLogger.sylavexLogger.info("key entry: " + result);
					// For example, "VALIDER;123456" splits into ["VALIDER", "123456"] and gives
					// the identifier "123456". "ANNULER;123456", or a reply without ";", returns
					// -1.
					String[] items = result.split(";");
					if (items.length < 2) {
						if (SylavexLogger.sylavexLogger.isLoggable(java.util.logging.Level.SEVERE))
							SylavexLogger.sylavexLogger.severe("askMerchantID() key entry bad result" + result);
						return -1;
					}
					if (!items[0].contentEquals("VALIDER")) {
						if (SylavexLogger.sylavexLogger.isLoggable(java.util.logging.Level.WARNING))
							SylavexLogger.sylavexLogger.warning("askMerchantID() key entry refused");
						return -1;
					}

					merchantIdentifier = items[1];
				} else {
					if (SylavexLogger.sylavexLogger.isLoggable(java.util.logging.Level.SEVERE))
						SylavexLogger.sylavexLogger.severe("askMerchantID() key entry: is null or empty");
					return -1;
				}
			}

			XPDERequest request = XpdeRequestFactory.createGetMerchantRequest(merchantIdentifier);
			XPDEResponse response = nepwebClient.callWebMethod(request);
			final String status = response.responseBody.globalStatus.result;
			// A non-success status copies the server's extended result codes into the AppContext,
			// where processLoginRequest3 passes them back after checkContext2 fails; the method
			// then falls through to -1.
			if (!status.contentEquals(ResultEnumeration.SUCCESS.value)) {
				List<Integer> codes = XpdeRequestFactory.getExtendedResultCodes(response);
				nepwebClient.callback.setExtendedResults(codes);
			} else {
				List<Row> rows = response.responseBody.getDataResponse.body.rowList;
				// No rows means the identifier is unknown. After the message, 0 makes
				// checkContext2 prompt again.
				if (rows.isEmpty()) {
					UIRequest req = new UIRequest(ActionType.QUESTION, "Identifiant invalide", 30000, false,
							UiMessages.validOnly, MessageCode.UNKNOWN);
					callback.postUIRequest(req);
					return 0;
				} else {
					// Only the first row is read. Its fields are matched by id, and fields with
					// other ids are ignored.
					List<RowField> fields = rows.get(0).fieldList;
					Iterator<RowField> iterator = fields.iterator();
					String id = null, merchantLabel = null, brandLabel = null;
					while (iterator.hasNext()) {
						RowField field = iterator.next();
						switch (field.id) {
							case "merchantIdentifier":
								id = field.val;
								break;
							case "merchantLabel":
								merchantLabel = field.val;
								break;
							case "brandLabel":
								brandLabel = field.val;
								break;
							default:
								break;
						}
					}
					// An identifier of "KERNEL", or a row lacking either label, is not offered for
					// confirmation and ends in -1.
					if (id != null && !id.contentEquals("KERNEL")
							&& brandLabel != null && merchantLabel != null) {
						// Shows the brand and merchant labels on two lines in a 30000 ms
						// confirmation; any answer other than "VALIDER" returns -1.
						UIRequest req = new UIRequest(ActionType.QUESTION,
								brandLabel + "\n" + merchantLabel,
								30000, false, UiMessages.validCancel, MessageCode.UNKNOWN);
						final String result = callback.postUIRequest(req);
						if (result != null && !result.isEmpty()) {
							if (SylavexLogger.sylavexLogger.isLoggable(java.util.logging.Level.INFO))
								SylavexLogger.sylavexLogger.info("key entry: " + result);
							if (result.contentEquals("VALIDER")) {
								// The server's identifier goes into the AppContext, while the
								// identifier the user typed or sent is stored as "merchantID", the
								// value checkContext2 compares later requests against.
								// saveContextParameter2 then persists the server identifier and
								// the POS number.
								nepwebClient.callback.setMerchantIdentifier(id);
								DefaultDeviceSupport.writePref(context, "merchantID", merchantIdentifier);
								saveContextParameter2(nepwebClient.callback);
								return 1; //validation OK finish the validation
							}
						} else {
							if (SylavexLogger.sylavexLogger.isLoggable(java.util.logging.Level.SEVERE))
								SylavexLogger.sylavexLogger.severe("askMerchantID() Merchant validation : result is null or empty");
						}
					}
				}
			}
		} catch (Exception e) {
			if (SylavexLogger.sylavexLogger.isLoggable(java.util.logging.Level.SEVERE))
				SylavexLogger.sylavexLogger.severe("askMerchantID() " + e);
			e.printStackTrace();
		}
		return -1;
	}

	/**
	 * Copies a finished PaymentTransaction, by constructor position, into the TransactionResponse
	 * the callback receives, adding the AppContext's app label as merchant label when a client
	 * exists.
	 */
	private TransactionResponse buildTransactionResponse(PaymentTransaction transaction) {
		// Left null when the transaction has no TVR, so the response can tell "not known" apart
		// from a TVR without the test-card tag.
		Boolean isTestCard = null;
		if (transaction.getTransactionTvr() != null) {
			isTestCard = transaction.getTransactionTvr().hasTag(DataTag.TEST_CARD);
		}
		String merchantLabel = null;
		if (nepwebClient != null && nepwebClient.callback != null) {
			merchantLabel = nepwebClient.callback.getAppLabel();
		}
		TransactionResponse response = new TransactionResponse(
				transaction.globalResult,
				transaction.extendedResults,
				transaction.authResponseCode,
				transaction.authorizationCode,
				transaction.printOutput,
				transaction.receiptTextA,
				transaction.receiptTextB,
				transaction.signature,
				transaction.paymentIdentifier,
				transaction.maskedAccount,
				transaction.expiryDate,
				transaction.receiptTextD,
				merchantLabel,
				false,
				0,
				transaction.referenceTransactionId,
				transaction.getTransactionLocalTime(),
				transaction.referenceCode,
				transaction.receiptTextC,
				transaction.cardholderInfo,
				null,
				isTestCard,
				transaction.cvmRequired,
				transaction.aidName);

		response.setAmount(transaction.amount);
		// Maps the entry mode enumeration to the response's integer codes. For instance,
		// ENTRY_MODE_ICC gives 7, ENTRY_MODE_NFC gives 9 although it is listed last, and any other
		// value gives 0. A null entry mode skips setEntryMode entirely.
		if (transaction.entryMode != null) {
			switch (transaction.entryMode) {
				case ENTRY_MODE_MANUAL:
					response.setEntryMode(1);
					break;
				case ENTRY_MODE_FILE:
					response.setEntryMode(3);
					break;
				case ENTRY_MODE_KEYED:
					response.setEntryMode(2);
					break;
				case ENTRY_MODE_SCANNED:
					response.setEntryMode(4);
					break;
				case ENTRY_MODE_MAGSTRIPE:
					response.setEntryMode(5);
					break;
				case ENTRY_MODE_MAGSTRIPE_FALLBACK:
					response.setEntryMode(6);
					break;
				case ENTRY_MODE_ICC:
					response.setEntryMode(7);
					break;
				case ENTRY_MODE_SYNC_ICC:
					response.setEntryMode(8);
					break;
				case ENTRY_MODE_TAPPED:
					response.setEntryMode(10);
					break;
				case ENTRY_MODE_EMV_CONTACTLESS:
					response.setEntryMode(11);
					break;
				case ENTRY_MODE_MOBILE:
					response.setEntryMode(12);
					break;
				case ENTRY_MODE_RFID:
					response.setEntryMode(13);
					break;
				case ENTRY_MODE_NFC:
					response.setEntryMode(9);
					break;
				default:
					response.setEntryMode(0);
					break;
			}
		}
		return response;
	}

	/**
	 * Builds a per-island preference key. ("loginResponse", "A1") gives "loginResponse_A1", while
	 * a null or empty suffix gives "loginResponse", so the no-island case and a cleared session
	 * key share the plain key.
	 */
	private static String suffixedKey(String key, String suffix) {
		if (suffix == null || suffix.isEmpty()) {
			return key;
		} else {
			return key + "_" + suffix;
		}
	}

	/**
	 * Answers a ReconciliationRequest without contacting the server, using placeholder text in the
	 * five text fields and 0 in the numeric one.
	 */
	private void sendTerminalInformationUnavailable() {
		final String notAvailable = "Non disponible";
		TerminalInformation terminalInformation = new TerminalInformation(notAvailable, notAvailable, notAvailable, notAvailable, notAvailable, 0);
		callback.getTerminalInformationEnded(terminalInformation);
	}

	/**
	 * Logs in against the request's URL list and reports through loginEnded. After checkContext2
	 * prepares the merchant data, it sends the login, follows the island case and stores the login
	 * response, the last URL and the EMV settings. It then turns the AppContext into a
	 * LoginResponse with a parsed currency list, and shows a dialog per known error code when the
	 * result is not success.
	 */
	private void processLoginRequest3(LoginRequest request) {
		if (SylavexLogger.sylavexLogger.isLoggable(java.util.logging.Level.INFO))
			SylavexLogger.sylavexLogger.info("Processing login request...");

		// Dropped up front, so a login that fails before a new client is built leaves none, and
		// later transactions must restore one from preferences.
		nepwebClient = null;
		// Without an Android context no preference can be read, so the login fails at once with
		// access level -1.
		if (context == null) {
			callback.loginEnded(new LoginResponse(ResultEnumeration.ERROR.value, null, null, null, null, -1, null, null));
			return;
		}

		//Show Progress
		UIRequest loginRequest = new UIRequest(ActionType.MESSAGE, "Initialisation...", MessageCode.UNKNOWN);
		callback.postUIRequest(loginRequest);

		// counter is not advanced anywhere here, so "lastURL" records the first URL of the list.
		int counter = 0;
		boolean authentication = true;
		// An empty URL list skips the whole login block; with authentication still true, it
		// reaches the connection-error reply below.
		String[] nepwebUrl = request.getNepwebUrlList();
		LoadBalancingAlgorithm loadBalancingAlgorithm = request.getLoadBalancingAlgorithm();
		XPDERequest xmlRequest = null;
		XPDEResponse response = null;

		//try to login with the default values !!!
		if (nepwebUrl.length > 0) { //login
			nepwebClient = new NepWebClient(nepwebUrl, loadBalancingAlgorithm.code, context, true);
			// A fresh AppContext holding the user name and device id replaces any earlier one;
			// checkContext2 fills in the merchant data next.
			nepwebClient.callback = new AppContext(request.getUsername(), storage.getDeviceId(), null, null, null, null);

			try {
				//load stored parameters
				if (checkContext2(nepwebClient, request) <= 0) {
					callback.loginEnded(new LoginResponse(ResultEnumeration.ERROR.value, nepwebClient.callback.getExtendedResults(), null, null, null, -1, null, null));
					return;
				}
				// Read before the login with a null key, so the unsuffixed entry is used.
				// saveEmvSettings later merges the server's new tables into these values.
				EmvSettings currentSettings = loadEmvSettings((String) null);

				//Show Progress
				loginRequest = new UIRequest(ActionType.MESSAGE, "Authentification serveur Monétique...",
						MessageCode.SYLAVEX_SERVER_AUTHENTICATION);
				callback.postUIRequest(loginRequest);

				//Login
				xmlRequest = XpdeRequestFactory.createLoginRequest(nepwebClient.callback,
						request.getUsername(), request.getPassword(), "fr", request.getToken(),
						storage.getDeviceId(), storage.getModelName());

				// The global result and island entries checked below are read from the AppContext
				// after this update.
				response = nepwebClient.callWebMethod(xmlRequest);
				nepwebClient.callback.updateAppContext(response);

				if (SylavexLogger.sylavexLogger.isLoggable(java.util.logging.Level.INFO))
					SylavexLogger.sylavexLogger.info(nepwebClient.callback.dumpContext());

				//Detect islands and send a new request if needed
				if (ResultEnumeration.REFUSED.value.contentEquals(nepwebClient.callback.getGlobalResult()) && !nepwebClient.callback.entries.isEmpty()) {
					for (MessageConstants entry : nepwebClient.callback.entries) {
						nepwebClient.callback.setSessionKey(entry.id);

						EmvSettings emvSettings = loadEmvSettings(entry.id);
						xmlRequest = XpdeRequestFactory.createLoginRequest(nepwebClient.callback,
								request.getUsername(), request.getPassword(), "fr", request.getToken(),
								storage.getDeviceId(), storage.getModelName());
						XPDEResponse islandResponse = nepwebClient.callWebMethod(xmlRequest);
						nepwebClient.callback.updateAppContext(islandResponse);
						// emvSettings was loaded under this island's key, so new tables are merged
						// with that island's stored ones. The write goes under the same key
						// because the session key is still set.
						saveEmvSettings(emvSettings);

						//Save state
						DefaultDeviceSupport.writePref(context,
								suffixedKey("loginResponse", nepwebClient.callback.getSessionKey()),
								NepWebClient.serialize2(islandResponse));
					}
					//Reset status
					nepwebClient.callback.setSessionKey("");
					// In the island case the session key is empty from here on. The success branch
					// below therefore stores the first, refused response under the plain
					// "loginResponse" key.
					nepwebClient.callback.setGlobalResult(ResultEnumeration.SUCCESS.value);
				}

				String status = nepwebClient.callback.getGlobalResult();
				if (status != null && status.contentEquals(ResultEnumeration.SUCCESS.value)) {
					//Save state
					DefaultDeviceSupport.writePref(context,
							suffixedKey("loginResponse", nepwebClient.callback.getSessionKey()),
							NepWebClient.serialize2(response));
					// Read back by loadStoredLogin2 to rebuild a client when a transaction starts
					// without a live one.
					DefaultDeviceSupport.writePref(context, "lastURL", nepwebUrl[counter]);

					//Code 7 resets the stored context
					List<Integer> codes = nepwebClient.callback.getExtendedResults();
					// Each code is checked in turn. Code 7 clears the merchant identifier, the POS
					// number, the session key and the plain stored response, and turns the result
					// to ERROR.
					if (codes != null) {
						Iterator<Integer> iterator = codes.iterator();
						while (iterator.hasNext()) {
							switch (iterator.next().intValue()) {
								// The identifier becomes an empty string, so saveContextParameter2
								// below overwrites the stored one with "". The POS number becomes
								// null, is not written, and the stored one stays.
								case 7:
									nepwebClient.callback.setGlobalResult(ResultEnumeration.ERROR.value);
									nepwebClient.callback.setMerchantIdentifier("");
									nepwebClient.callback.setPosNumber((BigDecimal) null);
									nepwebClient.callback.setSessionKey("");
									DefaultDeviceSupport.writePref(context, "loginResponse", "");
								default:
									break;
							}
						}
					}
					// Persists the merchant identifier, trimmed to two "_" parts, and the POS
					// number for the next checkContext2.
					saveContextParameter2(nepwebClient.callback);

					// A null token becomes "", so a successful login reports an empty token rather
					// than null.
					if (nepwebClient.callback.getUserToken() == null || nepwebClient.callback.getUserToken().isEmpty()) {
						nepwebClient.callback.setUserToken("");
					}
				}

				//Extract new EmvSettings and save them in a local file
				saveEmvSettings(currentSettings);
				//
				//Login done !!!
				authentication = false;
			} catch (Exception e) {
				if (SylavexLogger.sylavexLogger.isLoggable(java.util.logging.Level.SEVERE))
					SylavexLogger.sylavexLogger.severe("processLoginRequest(): Exception " + e);
				e.printStackTrace();
			}
		}

		// authentication is cleared only when the login block ran to its end without an exception.
		// Any exception, or an empty URL list, falls to the connection-error reply instead.
		if (nepwebClient != null && !authentication) {
			if (nepwebClient.callback != null) {
				String result = nepwebClient.callback.getGlobalResult();

				// Any non-success result is reported as ERROR, and each known extended code shows
				// one dialog in list order. For example, codes [60, 70] show "IDENTIFIANT / MOT DE
				// PASSE INVALIDE" and then "TERMINAL INCONNU"; unknown codes show nothing.
				if (result == null || !result.contentEquals(ResultEnumeration.SUCCESS.value)) {
					result = ResultEnumeration.ERROR.value;

					List<Integer> codes = nepwebClient.callback.getExtendedResults();
					if (codes != null && !codes.isEmpty()) {
						Iterator<Integer> iterator = codes.iterator();
						while (iterator.hasNext()) {
							switch (iterator.next().intValue()) {
								case 60:
								case 64:
								case 66:
									callback.postUIRequest(new UIRequest(ActionType.QUESTION, "IDENTIFIANT / MOT DE PASSE INVALIDE", 30000, false,
											UiMessages.validOnly, MessageCode.UNKNOWN));
									break;
								case 61:
									callback.postUIRequest(new UIRequest(ActionType.QUESTION, "COMPTE BLOQUE", 30000, false,
											UiMessages.validOnly, MessageCode.UNKNOWN));
									break;
								case 63:
									callback.postUIRequest(new UIRequest(ActionType.QUESTION, "ERREUR 63", 30000, false,
											UiMessages.validOnly, MessageCode.UNKNOWN));
									break;
								case 65:
									callback.postUIRequest(new UIRequest(ActionType.QUESTION, "ERREUR 65", 30000, false,
											UiMessages.validOnly, MessageCode.UNKNOWN));
									break;
								case 70:
									callback.postUIRequest(new UIRequest(ActionType.QUESTION, "TERMINAL INCONNU", 30000, false,
											UiMessages.validOnly, MessageCode.UNKNOWN));
									break;
								case 71:
									callback.postUIRequest(new UIRequest(ActionType.QUESTION, "MODELE NON REFERENCE", 30000, false,
											UiMessages.validOnly, MessageCode.UNKNOWN));
									break;
								case 72:
									callback.postUIRequest(new UIRequest(ActionType.QUESTION, "TERMINAL INACTIF", 30000, false,
											UiMessages.validOnly, MessageCode.UNKNOWN));
									break;
								case 80:
									callback.postUIRequest(new UIRequest(ActionType.QUESTION, "BOUTIQUE INCONNUE", 30000, false,
											UiMessages.validOnly, MessageCode.UNKNOWN));
									break;
								case 81:
									callback.postUIRequest(new UIRequest(ActionType.QUESTION, "BOUTIQUE VIDE", 30000, false,
											UiMessages.validOnly, MessageCode.UNKNOWN));
									break;
								case 91:
									callback.postUIRequest(new UIRequest(ActionType.QUESTION,
											"L'authentification d'un message entre le serveur et le lecteur de carte a échoué.",
											30000, false, UiMessages.validOnly, MessageCode.MAC_ERROR));
									break;
								default:
									break;
							}
						}
					}
					//login Failed
					close();
				}


				//Parse currency list
				List<Currency> currencies = new ArrayList<Currency>();
				try {
					String currencyList = nepwebClient.callback.getCurrencyList();
					if (SylavexLogger.sylavexLogger.isLoggable(java.util.logging.Level.INFO))
						SylavexLogger.sylavexLogger.info("Currency list: " + currencyList);
					if (currencyList != null && !currencyList.isEmpty()) {
						// Expects "alpha:fraction:numeric" items joined by ";". For example,
						// "EUR:2:978;USD:2:840" gives two currencies. A malformed item throws, the
						// catch logs it, and the items parsed before it are kept.
						String[] items = currencyList.split(";");
						for (String item : items) {
							String[] strings = item.split(":");
							String alphaCode = strings[0];
							int fraction = Integer.parseInt(strings[1]);
							int numCode = Integer.parseInt(strings[2]);
							currencies.add(new Currency(alphaCode, fraction, numCode));
						}
					}
				} catch (Exception e) {
					if (SylavexLogger.sylavexLogger.isLoggable(java.util.logging.Level.SEVERE))
						SylavexLogger.sylavexLogger.severe("An exception occurred when parsing the currency text list: " + e);
					e.printStackTrace();
				}

				// With nothing parsed, the default is EUR with 2 decimals and numeric code 978.
				if (currencies.isEmpty()) {
					currencies.add(new Currency("EUR", 2, 978));
					if (SylavexLogger.sylavexLogger.isLoggable(java.util.logging.Level.INFO))
						SylavexLogger.sylavexLogger.info("Set default EUR currency.");
				}

				// Also sent for failures, then with result ERROR. The user token fills both token
				// arguments.
				callback.loginEnded(new LoginResponse(result, nepwebClient.callback.getExtendedResults(),
						nepwebClient.callback.getUserToken(), nepwebClient.callback.getUserToken(),
						currencies, nepwebClient.callback.getAccessLevel(),
						nepwebClient.callback.getAppFlags(), nepwebClient.callback.getAppLabel()));
			}
		} else {
			// Reached when the URL list is empty or the login block threw. The reply carries the
			// connection-error code and echoes the request token.
			List<Integer> errorCodes = new ArrayList<Integer>(1);
			errorCodes.add(ExtendedResult.Sys_NepsaConnectionError.getCode());
			close();
			//login Failed
			callback.loginEnded(new LoginResponse(ResultEnumeration.ERROR.value, errorCodes, request.getToken(), null, null, -1, null, null));
		}
	}

	/**
	 * Dispatches one dequeued request on the worker thread by its runtime type. Login requests
	 * with marker values in the password or token go to the inherited reset or change-password
	 * handlers instead of a login. Requests of unknown type are only logged and get no callback.
	 */
	private void processRequest3(SylavexRequest request) {
		requestInProgress = false;
		// Looper.prepare throws when the thread already has a Looper, so it is called only for the
		// first request this thread handles.
		if (Looper.myLooper() == null) {
			Looper.prepare();
		}

		if (request instanceof LoginRequest) {
			LoginRequest loginRequest = (LoginRequest) request;
			// A password exactly equal to this marker starts a reset, and a token starting with
			// the change marker starts a password change; anything else is a normal login.
			if (loginRequest.getPassword() != null && loginRequest.getPassword().contentEquals("__R3S3T_P@SSW0RD__"))
				processResetPassword(loginRequest, storage.getDeviceId(), null, storage.getModelName());
			else if (loginRequest.getToken() != null && loginRequest.getToken().startsWith("__CH@NG3_P@SSW0RD__"))
				processChangePassword(loginRequest, storage.getDeviceId(), null, storage.getModelName());
			else
				processLoginRequest3(loginRequest);
		} else if (request instanceof ReconciliationRequest) {
			sendTerminalInformationUnavailable();
		} else if (request instanceof GetDataRequest) {
			GetDataRequest getDataRequest = (GetDataRequest) request;
			String deviceId = storage.getDeviceId();
			storage.getModelName();
			processGetRequest(getDataRequest, deviceId, null);
		} else if (request instanceof NotificationRequest) {
			NotificationRequest req = (NotificationRequest) request;
			String deviceId = storage.getDeviceId();
			storage.getModelName();
			processNotification(req, deviceId, null);
		} else if (request instanceof TransactionRequest) {
			TransactionRequest transactionRequest = (TransactionRequest) request;
			// Without a live client the stored plain login response is tried. When that fails, the
			// plain entry is cleared and nepwebClient stays null, so processTransactionRequest3
			// replies with code 62.
			if (nepwebClient == null && !loadStoredLogin2()) {
				DefaultDeviceSupport.writePref(context, "loginResponse", "");
				nepwebClient = null;
			}
			if (nepwebClient != null) {
				// With island entries, a session key is chosen before the transaction: a single
				// entry is taken directly, and several are offered in a menu by label.
				if (!nepwebClient.callback.entries.isEmpty()) {
					if (nepwebClient.callback.entries.size() != 1) {
						int size = nepwebClient.callback.entries.size();
						String strItems[] = new String[size];
						for (int i = 0; i < size; i++) {
							strItems[i] = nepwebClient.callback.entries.get(i).label;
						}
						UIRequest req = new UIRequest(ActionType.MENU, "Choix Ilot", 30000, false, strItems,
								MessageCode.UNKNOWN);
						final String islandId = callback.postUIRequest(req);
						// No choice cancels the transaction with code 31 before anything is sent.
						// A label that matches no entry leaves the session key as it was.
						if (islandId == null || islandId.isEmpty()) {
							// Close this transaction !!!
							callback.transactionEnded(errorResponseForCode(31));
							return;
						} else {
							for (int i = 0; i < size; i++) {
								MessageConstants entry = nepwebClient.callback.entries.get(i);
								if (entry.label.contentEquals(islandId)) {
									nepwebClient.callback.setSessionKey(entry.id);
									break;
								}
							}
						}
					} else {
						nepwebClient.callback.setSessionKey(nepwebClient.callback.entries.get(0).id);
					}
					// Loads the island-specific stored login into the existing client. When that
					// fails the client is dropped and the transaction ends with code 62.
					if (!nepwebClient.callback.getSessionKey().isEmpty() && !loadStoredLogin2()) {
						nepwebClient = null;
					}
				}
			}
			processTransactionRequest3(transactionRequest);
		} else {
			if (SylavexLogger.sylavexLogger.isLoggable(java.util.logging.Level.SEVERE))
				SylavexLogger.sylavexLogger.severe("processRequest() Unknown request !!!");
		}
	}

	/**
	 * Asks the server to reprint the last transaction and reports it as a TransactionResponse
	 * whose amount comes from the digits of the returned response data. An exception while sending
	 * gives error code 4.
	 */
	private void processDuplicateRequest2(TransactionRequest transactionRequest) {
		if (SylavexLogger.sylavexLogger.isLoggable(java.util.logging.Level.INFO))
			SylavexLogger.sylavexLogger.info("Duplicate request...");

		//Show Progress
		UIRequest duplicateRequest = new UIRequest(ActionType.MESSAGE, "Demande de duplicata...", MessageCode.REPRINT_CALL);
		callback.postUIRequest(duplicateRequest);

		//Create the payment transaction
		PaymentTransaction transaction = new PaymentTransaction();
		boolean exception = false;

		// A STAN is asked for only when isPinBypass is set. A "VALIDER;123456" reply puts "123456"
		// into transactionTypeCode of the transaction passed to the reprint request; cancel or an
		// empty reply sends it without one.
		if (nepwebClient.callback.isPinBypass()) {
			UIRequest req = new UIRequest(ActionType.KEYS_ENTRY, "STAN ?", 30000, false, UiMessages.validCancel,
					MessageCode.STAN_KEY_ENTRY);
			String result = callback.postUIRequest(req);

			if (result != null && !result.isEmpty()) {
				if (SylavexLogger.sylavexLogger.isLoggable(java.util.logging.Level.INFO))
					SylavexLogger.sylavexLogger.info("STAN key entry: " + result);
				String[] items = result.split(";");
				if (items.length > 1 && items[0].equalsIgnoreCase("VALIDER")) {
					transaction.transactionTypeCode = items[1];
				}
			} else {
				if (SylavexLogger.sylavexLogger.isLoggable(java.util.logging.Level.INFO))
					SylavexLogger.sylavexLogger.info("STAN key entry: is null or empty");
			}
		}

		//send the request
		try {
			XPDERequest request = XpdeRequestFactory.createReprintLastTransactionRequest(nepwebClient.callback, transaction);
			XPDEResponse response = nepwebClient.callWebMethod(request);
			transaction.setDuplicateResponse2(response);
		} catch (Exception e) {
			exception = true;
			if (SylavexLogger.sylavexLogger.isLoggable(java.util.logging.Level.SEVERE))
				SylavexLogger.sylavexLogger.severe("processDuplicateRequest(): Exception " + e);
			e.printStackTrace();
		}

		//Build the reply
		if (!exception) {
			TransactionResponse response = buildTransactionResponse(transaction);
			try {
				// Keeps only digits: "12,50 EUR" becomes "1250" and the amount 1250. A value with
				// no digit makes parseLong("") throw; this is logged, and the amount stays the one
				// buildTransactionResponse copied.
				String amountStr = transaction.responseData;
				if (amountStr != null && !amountStr.isEmpty()) {
					StringBuilder builder = new StringBuilder();
					for (int i = 0; i < amountStr.length(); i++) {
						char c = amountStr.charAt(i);
						if (Character.isDigit(c)) {
							builder.append(c);
						}
					}
					response.setAmount(Long.parseLong(builder.toString()));
					// The caller's request object is updated as well, so code holding it sees the
					// reprinted amount.
					transactionRequest.setAmount(Long.parseLong(builder.toString()));
				}
			} catch (Exception e) {
				if (SylavexLogger.sylavexLogger.isLoggable(java.util.logging.Level.SEVERE))
					SylavexLogger.sylavexLogger.severe("processDuplicateRequest(): Exception " + e);
			}
			callback.transactionEnded(response);
		} else {
			callback.transactionEnded(errorResponseForCode(4));
		}
	}

	/**
	 * Merges the tables received at login into terminalSettings and saves the result. For each EMV
	 * table, the currency list and the forbidden products, absent server data copies the stored
	 * header back into the AppContext. Server data with a header replaces the stored header and
	 * content and marks the settings for saving. Nothing is written when no item changed;
	 * otherwise the write goes under the current session key.
	 */
	private void saveEmvSettings(EmvSettings terminalSettings) throws Exception {
		boolean sendIt = false;
		//Extract new EmvSettings and save them in a local file
		byte[] fileBytes = nepwebClient.callback.getEmvIccAidValue();
		// Table bytes are turned into text with the platform default charset by new
		// String(byte[]).
		if (fileBytes == null) {
			nepwebClient.callback.setEmvIccAidFile(terminalSettings.fileOne);
		} else {
			HeaderParameterFile file = nepwebClient.callback.getEmvIccAidFile();
			if (file != null) {
				terminalSettings.fileOne = file;
				terminalSettings.contentOne = new String(fileBytes);
				sendIt = true;
			}
		}

		fileBytes = nepwebClient.callback.getEmvIccKeyValue();
		if (fileBytes == null) {
			nepwebClient.callback.setEmvIccKeyFile(terminalSettings.fileTwo);
		} else {
			HeaderParameterFile file = nepwebClient.callback.getEmvIccKeyFile();
			if (file != null) {
				terminalSettings.fileTwo = file;
				terminalSettings.contentTwo = new String(fileBytes);
				sendIt = true;
			}
		}

		fileBytes = nepwebClient.callback.getEmvCtlValue();
		if (fileBytes == null) {
			nepwebClient.callback.setEmvCtlFile(terminalSettings.fileThree);
		} else {
			HeaderParameterFile file = nepwebClient.callback.getEmvCtlFile();
			if (file != null) {
				terminalSettings.fileThree = file;
				terminalSettings.contentThree = new String(fileBytes);
				sendIt = true;
			}
		}

		String currencyText = nepwebClient.callback.getCurrencyList();
		// The currency list counts as absent when it is null or empty, while the forbidden
		// products below count as absent only when null.
		if (currencyText == null || currencyText.isEmpty()) {
			nepwebClient.callback.setCurrencyFile(terminalSettings.currencyFile);
			nepwebClient.callback.setCurrencyList(terminalSettings.currencyText);
		} else {
			UIRequest currencyRequest = new UIRequest(ActionType.MESSAGE, "Chargement des devises...",
					MessageCode.CURRENCY_LOADING);
			callback.postUIRequest(currencyRequest);

			HeaderParameterFile file = nepwebClient.callback.getCurrencyFile();
			if (file != null) {
				terminalSettings.currencyFile = file;
				terminalSettings.currencyText = currencyText;
				sendIt = true;
			}
		}

		String forbiddenProducts = nepwebClient.callback.getForbiddenProducts();
		if (forbiddenProducts == null) {
			nepwebClient.callback.setForbiddenFile(terminalSettings.fileFour);
		} else {
			HeaderParameterFile file = nepwebClient.callback.getForbiddenFile();
			if (file != null) {
				terminalSettings.fileFour = file;
				terminalSettings.contentFour = forbiddenProducts;
				sendIt = true;
			}
		}

		//Save the settings
		if (sendIt) {
			UIRequest persistenceRequest = new UIRequest(ActionType.MESSAGE, "Sauvegarde des paramètres EMV...",
					MessageCode.EMV_SETTINGS_PERSISTENCE);
			callback.postUIRequest(persistenceRequest);
			// Read at write time, so the settings land under the island key during the island loop
			// and under the plain key otherwise.
			String terminalId = nepwebClient.callback.getSessionKey();
			if (SylavexLogger.sylavexLogger.isLoggable(java.util.logging.Level.INFO))
				SylavexLogger.sylavexLogger.info("Save terminal EMV settings to file " + emvSettingsFileName);

			if (context == null) {
				throw new Exception("The application context given to the library is null.");
			}

			// Each table becomes "tableName;timestamp;checksum;content;" plus a newline, the shape
			// loadEmvSettings splits first on ";\n" and then on ";".
			StringBuilder builder = new StringBuilder();
			if (terminalSettings.fileOne != null) {
				builder.append(terminalSettings.fileOne.tableName).append(";");
				builder.append(terminalSettings.fileOne.creationTimestamp).append(";");
				builder.append(terminalSettings.fileOne.checksum).append(";");
				builder.append(terminalSettings.contentOne).append(";");
				builder.append("\n");
			}

			if (terminalSettings.fileTwo != null) {
				builder.append(terminalSettings.fileTwo.tableName).append(";");
				builder.append(terminalSettings.fileTwo.creationTimestamp).append(";");
				builder.append(terminalSettings.fileTwo.checksum).append(";");
				builder.append(terminalSettings.contentTwo).append(";");
				builder.append("\n");
			}

			if (terminalSettings.fileThree != null) {
				builder.append(terminalSettings.fileThree.tableName).append(";");
				builder.append(terminalSettings.fileThree.creationTimestamp).append(";");
				builder.append(terminalSettings.fileThree.checksum).append(";");
				builder.append(terminalSettings.contentThree).append(";");
				builder.append("\n");
			}

			if (terminalSettings.fileFour != null) {
				builder.append(terminalSettings.fileFour.tableName).append(";");
				builder.append(terminalSettings.fileFour.creationTimestamp).append(";");
				builder.append(terminalSettings.fileFour.checksum).append(";");
				builder.append(terminalSettings.contentFour).append(";");
				builder.append("\n");
			}

			// The currency header has no content field. Its text follows on its own "Currency
			// list: ...;" line, which loadEmvSettings recognises by that prefix.
			if (terminalSettings.currencyFile != null) {
				builder.append(terminalSettings.currencyFile.tableName).append(";");
				builder.append(terminalSettings.currencyFile.creationTimestamp).append(";");
				builder.append(terminalSettings.currencyFile.checksum).append(";");
				builder.append("\n");

				builder.append("Currency list: ").append(terminalSettings.currencyText.trim()).append(";");
				builder.append("\n");

			}

			currencyText = builder.toString();
			DefaultDeviceSupport.writePref(context, suffixedKey(emvSettingsFileName, terminalId), currencyText);
		}
	}

	/**
	 * Writes the given settings under the given key in the same line format as saveEmvSettings,
	 * without the merge step or any UI message.
	 */
	private void saveEmvSettingsForKey(EmvSettings terminalSettings, String terminalId) throws Exception {
		if (SylavexLogger.sylavexLogger.isLoggable(java.util.logging.Level.INFO))
			SylavexLogger.sylavexLogger.info("Save terminal EMV settings to file " + emvSettingsFileName);

		if (context == null) {
			throw new Exception("The application context given to the library is null.");
		}

		StringBuilder builder = new StringBuilder();
		if (terminalSettings.fileOne != null) {
			builder.append(terminalSettings.fileOne.tableName).append(";");
			builder.append(terminalSettings.fileOne.creationTimestamp).append(";");
			builder.append(terminalSettings.fileOne.checksum).append(";");
			builder.append(terminalSettings.contentOne).append(";");
			builder.append("\n");
		}

		if (terminalSettings.fileTwo != null) {
			builder.append(terminalSettings.fileTwo.tableName).append(";");
			builder.append(terminalSettings.fileTwo.creationTimestamp).append(";");
			builder.append(terminalSettings.fileTwo.checksum).append(";");
			builder.append(terminalSettings.contentTwo).append(";");
			builder.append("\n");
		}

		if (terminalSettings.fileThree != null) {
			builder.append(terminalSettings.fileThree.tableName).append(";");
			builder.append(terminalSettings.fileThree.creationTimestamp).append(";");
			builder.append(terminalSettings.fileThree.checksum).append(";");
			builder.append(terminalSettings.contentThree).append(";");
			builder.append("\n");
		}

		if (terminalSettings.fileFour != null) {
			builder.append(terminalSettings.fileFour.tableName).append(";");
			builder.append(terminalSettings.fileFour.creationTimestamp).append(";");
			builder.append(terminalSettings.fileFour.checksum).append(";");
			builder.append(terminalSettings.contentFour).append(";");
			builder.append("\n");
		}

		if (terminalSettings.currencyFile != null) {
			builder.append(terminalSettings.currencyFile.tableName).append(";");
			builder.append(terminalSettings.currencyFile.creationTimestamp).append(";");
			builder.append(terminalSettings.currencyFile.checksum).append(";");
			builder.append("\n");

			builder.append("Currency list: ").append(terminalSettings.currencyText.trim()).append(";");
			builder.append("\n");

		}

		String currencyText = builder.toString();
		DefaultDeviceSupport.writePref(context, suffixedKey(emvSettingsFileName, terminalId), currencyText);
	}

	/**
	 * Persists the merchant identifier and nlpa from the given AppContext. Null values are not
	 * written, so the previously stored ones stay. The parameter shadows the field of the same
	 * name.
	 */
	private void saveContextParameter2(AppContext nepwebClient) throws Exception {
		if (SylavexLogger.sylavexLogger.isLoggable(java.util.logging.Level.INFO))
			SylavexLogger.sylavexLogger.info("saveContextParameter()");

		if (context == null)
			throw new Exception("The application context given to the library is null.");
		if (nepwebClient == null)
			throw new Exception("The appContext is null.");

		//Save context parameters
		final String merchantIdentifier = nepwebClient.getMerchantIdentifier();
		if (merchantIdentifier != null) {
			// Keeps at most the first two "_"-separated parts: "A_B_C" is stored as "A_B", while
			// "A_B" or "A" is stored unchanged.
			String[] items = merchantIdentifier.split("_");
			String mid = merchantIdentifier;
			if (items.length > 2) {
				mid = items[0] + "_" + items[1];
			}
			DefaultDeviceSupport.writePref(context, "merchantIdentifier", mid);
		}

		final BigDecimal nlpa = nepwebClient.getPosNumber();
		if (nlpa != null) {
			DefaultDeviceSupport.writePref(context, "nlpa", nlpa.toString());
		}
	}

	/**
	 * The parameter named nepwebClient is the AppContext used to build the request. The call
	 * itself goes through the field, this.nepwebClient.
	 */
	private void sendDuplicateRequest(AppContext nepwebClient,
									  PaymentTransaction transaction) throws Exception {
		XPDERequest xmlRequest = XpdeRequestFactory.createReprintLastTransactionRequest(nepwebClient, transaction);
		XPDEResponse response = this.nepwebClient.callWebMethod(xmlRequest);
		transaction.setDuplicateResponse2(response);
	}

	/**
	 * Sends a report request named by fileName, keeps the raw response, and copies the status,
	 * extended codes and print output into the transaction. Exceptions are left to the caller.
	 */
	private void sendGetDataRequest(AppContext appContext,
									PaymentTransaction transaction, String fileName) throws Exception {
		XPDERequest request = XpdeRequestFactory.createReportRequest(appContext, fileName);
		XPDEResponse response = nepwebClient.callWebMethod(request);

		// Kept whole so the caller can still read parts of the response that are not copied below.
		transaction.rawOpenResponse = response;
		ResponseBody body = response.responseBody;
		if (body != null) {
			if (body.globalStatus != null) {
				transaction.globalResult = body.globalStatus.result;
				transaction.setExtendedResultsFromStrings(body.globalStatus.extendedResultList);
			}

			if (body.printOutput != null) {
				transaction.printOutput = new String(body.printOutput.getContent());
			}
		}
	}

	/**
	 * Reads the settings stored by saveEmvSettings under the key suffixed with terminalId. Each
	 * ";\n"-separated record is classified by a substring of its text and split into table name,
	 * timestamp, checksum and content. An absent key reads as empty text, so every header stays
	 * null and every content "".
	 */
	private EmvSettings loadEmvSettings(String terminalId) throws Exception {
		if (SylavexLogger.sylavexLogger.isLoggable(java.util.logging.Level.INFO))
			SylavexLogger.sylavexLogger.info("Load terminal EMV settings from file for " + emvSettingsFileName);

		if (context == null) {
			throw new Exception("The application context given to the library is null.");
		}

		EmvSettings settings = new EmvSettings();
		//read the file
		try {
			HeaderParameterFile fileOne = null, fileTwo = null, fileThree = null, fileFour = null;
			String contentOne = "", contentTwo = "", contentThree = "", contentFour = "";
			HeaderParameterFile currencyFile = null;
			String currencyText = null;

			String prefContent = DefaultDeviceSupport.readPref(context, suffixedKey(emvSettingsFileName, terminalId), "");
			// Splitting on ";\n" removes the record terminator, so "T;20;abc;data;\n" becomes
			// "T;20;abc;data", and split(";", -1) then gives exactly four fields.
			String[] lines = prefContent.split(";\n");
			for (String line : lines) {
				if (line.contains("EMV_ICC_AID_PosMate")) {
					fileOne = new HeaderParameterFile();
					// The limit -1 keeps empty trailing fields, so a record with empty content
					// still has four entries instead of three.
					String[] items = line.split(";", -1);
					fileOne.tableName = items[0];
					fileOne.creationTimestamp = items[1];
					fileOne.checksum = items[2];
					contentOne = items[3];
				} else if (line.contains("EMV_ICC_Key_PosMate")) {
					fileTwo = new HeaderParameterFile();
					String[] items = line.split(";", -1);
					fileTwo.tableName = items[0];
					fileTwo.creationTimestamp = items[1];
					fileTwo.checksum = items[2];
					contentTwo = items[3];
				} else if (line.contains("CTCL_SPm2x_Parameters")) {
					fileThree = new HeaderParameterFile();
					String[] items = line.split(";", -1);
					fileThree.tableName = items[0];
					fileThree.creationTimestamp = items[1];
					fileThree.checksum = items[2];
					contentThree = items[3];
				} else if (line.contains("ForbiddenProducts")) {
					fileFour = new HeaderParameterFile();
					String[] items = line.split(";", -1);
					fileFour.tableName = items[0];
					fileFour.creationTimestamp = items[1];
					fileFour.checksum = items[2];
					contentFour = items[3];
				} else if (line.startsWith("Currency list: ")) {
					// 15 is the length of "Currency list: ". This prefix test must come before the
					// generic "Currency" test, or the list line would be taken as the currency
					// header.
					currencyText = line.substring(15);
				} else if (line.contains("Currency")) {
					currencyFile = new HeaderParameterFile();
					String[] items = line.split(";", -1);
					currencyFile.tableName = items[0];
					currencyFile.creationTimestamp = items[1];
					currencyFile.checksum = items[2];
				}
			}

			// Fields are assigned only after the loop, so a record with too few fields throws out
			// of the loop and the catch returns settings left at their defaults. The terminal id
			// is the device id, not the key suffix.
			settings.terminalId = storage.getDeviceId();
			settings.fileOne = fileOne;
			settings.contentOne = contentOne;
			settings.fileTwo = fileTwo;
			settings.contentTwo = contentTwo;
			settings.fileThree = fileThree;
			settings.contentThree = contentThree;
			settings.currencyFile = currencyFile;
			settings.currencyText = currencyText;
			settings.fileFour = fileFour;
			settings.contentFour = contentFour;
		} catch (Exception e) {
			if (SylavexLogger.sylavexLogger.isLoggable(java.util.logging.Level.SEVERE))
				SylavexLogger.sylavexLogger.severe("The file does not exist " + emvSettingsFileName);
		}
		return settings;
	}

	/**
	 * Asks for a reservation reference. Returns (reference, true) for "VALIDER (NO SHOW)",
	 * (reference, false) for "VALIDER", and null for cancel, an empty reply or a reply without
	 * ";". For example, "VALIDER (NO SHOW);AB12345" gives ("AB12345", true).
	 */
	private AbstractMap.SimpleEntry<String, Boolean> askReservationReference2() {
		// Order matters: choices[0] and choices[1] are the two accepting buttons compared below.
		final String choices[] = {"VALIDER", "VALIDER (NO SHOW)", "ANNULER"};
		final Set<String> properties = new HashSet<String>();
		properties.add("AlphaNum");
		UIRequest req = new UIRequest(ActionType.KEYS_ENTRY, "ENTRER NUMERO DE DOSSIER / RRN", 300000, false, choices,
				5, 32, MessageCode.RESERVATION_REFERENCE);
		req.setProperties(properties);
		String result = callback.postUIRequest(req);
		AbstractMap.SimpleEntry<String, Boolean> ret = null;
		if (result != null && !result.isEmpty()) {
			if (SylavexLogger.sylavexLogger.isLoggable(java.util.logging.Level.INFO))
				SylavexLogger.sylavexLogger.info("key entry: " + result);
			String[] items = result.split(";");
			if (items.length < 2) {
				if (SylavexLogger.sylavexLogger.isLoggable(java.util.logging.Level.SEVERE))
					SylavexLogger.sylavexLogger.severe("askReservationReference() key entry bad result" + result);
			} else {
				boolean isValid = items[0].contentEquals(choices[0]);
				boolean isNoShow = items[0].contentEquals(choices[1]);
				if (!isValid && !isNoShow) {
					if (SylavexLogger.sylavexLogger.isLoggable(java.util.logging.Level.WARNING))
						SylavexLogger.sylavexLogger.warning("askReservationReference() key entry refused");
				} else {
					String refItem = items[1];
					// The boolean records only whether the no-show button was pressed; a plain
					// "VALIDER" gives false.
					ret = new AbstractMap.SimpleEntry<>(refItem, isNoShow);
				}
			}
		} else {
			if (SylavexLogger.sylavexLogger.isLoggable(java.util.logging.Level.SEVERE))
				SylavexLogger.sylavexLogger.severe("askReservationReference() key entry: is null or empty");
		}
		return ret;
	}

	/**
	 * Sends a closing payment as transaction type 8, with the request's amount, currency and ids
	 * and a reservation reference the user types, then reports the response. A cancelled reference
	 * gives error code 31, and an exception gives code 4.
	 */
	private void processClosingRequest2(TransactionRequest transactionRequest) {
		if (SylavexLogger.sylavexLogger.isLoggable(java.util.logging.Level.INFO))
			SylavexLogger.sylavexLogger.info("Closing Request...");

		//Show Progress
		UIRequest closingRequest = new UIRequest(ActionType.MESSAGE, "Closing Request...",
				MessageCode.HARDWARE_REPORT_CALL);
		callback.postUIRequest(closingRequest);

		//Create the PaymentTransaction
		PaymentTransaction transaction = new PaymentTransaction(8,
				transactionRequest.getAmount(), transactionRequest.getCurrency().getFraction(),
				transactionRequest.getCurrency().getAlphaCode(), transactionRequest.getCurrency().getNumericalCode(),
				transactionRequest.getMerchantTransactionId(),
				transactionRequest.getRefMerchantTransactionId(),
				transactionRequest.additionalData,
				transactionRequest.getPrivateData(),
				transactionRequest.getLastDueDate());

		//send the request
		boolean exception = false;
		try {
			AbstractMap.SimpleEntry<String, Boolean> reference = askReservationReference2();
			// The return inside the try ends the method after one transactionEnded call, so the
			// reply block below is not reached.
			if (reference == null || reference.getKey() == null || reference.getKey().isEmpty() || //reference is not valid
					reference.getValue() == null // don't know if it's no show or not
					) {
				callback.transactionEnded(errorResponseForCode(31));
				return;
			}
			transaction.sequenceId = reference.getKey();
			// pinAttempt carries the no-show choice as 2, the same value the manual DEBIT menu
			// uses for "Saisie manuelle - NO SHOW".
			if (reference.getValue().booleanValue()) {
				transaction.pinAttempt = 2;
			}
			// The request is built from the AppContext and this transaction, so the reference and
			// pinAttempt set above travel with it.
			XPDERequest request = XpdeRequestFactory.createClosingPaymentRequest(nepwebClient.callback, transaction);
			XPDEResponse response = nepwebClient.callWebMethod(request);

			//Set the response
			transaction.setPrintResponseC(response);
		} catch (Exception e) {
			exception = true;
			if (SylavexLogger.sylavexLogger.isLoggable(java.util.logging.Level.SEVERE))
				SylavexLogger.sylavexLogger.severe("processClosingRequest(): Exception " + e);
			e.printStackTrace();
		}

		//Build the TransactionResponse
		if (!exception) {
			callback.transactionEnded(buildTransactionResponse(transaction));
		} else {
			callback.transactionEnded(errorResponseForCode(4));
		}
	}

	/**
	 * Performs the same restore as the inner part of checkContext2. It sets the stored merchant
	 * identifier and, when present, the stored POS number into appContext, and only logs a read or
	 * parse error.
	 */
	private void loadContextParameter(AppContext appContext) throws Exception {
		if (SylavexLogger.sylavexLogger.isLoggable(java.util.logging.Level.INFO))
			SylavexLogger.sylavexLogger.info("loadContextParameter()");

		if (context == null)
			throw new Exception("The application context given to the library is null.");
		if (appContext == null)
			throw new Exception("The appContext is null.");

		//Restore the merchantIdentifier and the nlpa
		try {
			String merchantIdentifier = DefaultDeviceSupport.readPref(context, "merchantIdentifier", null);
			appContext.setMerchantIdentifier(merchantIdentifier);

			String strNlpa = DefaultDeviceSupport.readPref(context, "nlpa", null);
			if (strNlpa != null && !strNlpa.isEmpty())
				appContext.setPosNumber(new BigDecimal(strNlpa));
		} catch (Exception e) {
			if (SylavexLogger.sylavexLogger.isLoggable(java.util.logging.Level.SEVERE))
				SylavexLogger.sylavexLogger.severe("Unable to retreive context parameters");
		}
	}

	/**
	 * Sends a closing payment request built from the given AppContext through the live client and
	 * copies the status and print output. It then reads the app tags of the first transaction data
	 * as TLV. Each tag is handled in its own try, so one bad tag is logged and the rest are still
	 * read.
	 */
	private void setDuplicateResponse3(AppContext nepwebClient, PaymentTransaction transaction) throws Exception {
		XPDERequest xmlRequest = XpdeRequestFactory.createClosingPaymentRequest(nepwebClient, transaction);
		XPDEResponse response = this.nepwebClient.callWebMethod(xmlRequest);

		transaction.rawOpenResponse = response;
		ResponseBody body = response.responseBody;
		if (body != null) {
			if (body.globalStatus != null) {
				transaction.globalResult = body.globalStatus.result;
				transaction.setExtendedResultsFromStrings(body.globalStatus.extendedResultList);
			}

			if (body.printOutput != null) {
				transaction.printOutput = new String(body.printOutput.getContent());
			}
		}

		// Only the first TransactionData entry is used.
		if (body != null && body.transactionDataList != null) {
			TransactionData data = body.transactionDataList.get(0);
			if (data != null) {
				try {
					String TLVBytes = data.appTags;

					if (TLVBytes != null && !TLVBytes.isEmpty()) {
						TlvParser parser = new TlvParser(TLVBytes);

						//Extract information
						for (TlvHeader tlv : parser) {
							try {
								switch (tlv.tagNumber) {
									case 14672409: //CODE RESULT
										int result = TlvParser.toInt(tlv.data);
										// The tag value overrides the status from the response
										// header: 1 gives SUCCESS, 2 gives REFUSED, and any other
										// value gives ERROR.
										if (result == 1) {
											transaction.globalResult = ResultEnumeration.SUCCESS.value;
										} else if (result == 2) {
											transaction.globalResult = ResultEnumeration.REFUSED.value;
										} else {
											transaction.globalResult = ResultEnumeration.ERROR.value;
										}
										break;

									case 14672664:
										byte[] decoded = ThreadUtil.decode(new String(tlv.data));
										transaction.receiptTextC = new String(decoded);
										break;
									case 14672663: //receipt data
										byte[] output = ThreadUtil.decode(new String(tlv.data));
										transaction.printOutput = new String(output);
										break;
									case 14672716:
										transaction.responseData = new String(tlv.data);
										break;
									case 14672755:
										byte[] receipt = ThreadUtil.decode(new String(tlv.data));
										transaction.receiptTextA = new String(receipt);
										break;
									case 14672642:
										String tvrStr = ThreadUtil.toHexString(tlv.data);
										transaction.tvr = new ByteFlagSet(tvrStr);
										break;
									case -538738378:
										transaction.tsi = new ByteFlagSet(ThreadUtil.toHexString(tlv.data));
										break;
									default:
										if (SylavexLogger.sylavexLogger.isLoggable(java.util.logging.Level.ALL))
											SylavexLogger.sylavexLogger.info("setDuplicateResponse(): ignore APP tag:" + Integer.toHexString(tlv.tagNumber));
										break;
								}
							} catch (Exception e) {
								if (SylavexLogger.sylavexLogger.isLoggable(java.util.logging.Level.SEVERE))
									SylavexLogger.sylavexLogger.severe("setDuplicateResponse() 1 : Exception " + e);
								e.printStackTrace();
							}
						}
					}
				} catch (Exception e) {
					if (SylavexLogger.sylavexLogger.isLoggable(java.util.logging.Level.SEVERE))
						SylavexLogger.sylavexLogger.severe("setDuplicateResponse(): Exception " + e);
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Requests a report by name and returns its print output as a TransactionResponse; exceptions
	 * give error code 4.
	 */
	private void processReportRequest2(TransactionRequest transactionRequest) {
		if (SylavexLogger.sylavexLogger.isLoggable(java.util.logging.Level.INFO))
			SylavexLogger.sylavexLogger.info("Report request...");

		//Get report type
		String reportType = "HardwareReport";
		if (transactionRequest.getType() == TransactionType.HARDWARE_REPORT) {
			reportType = "HardwareReport";
		} else if (transactionRequest.getType() == TransactionType.SUMMARY_REPORT) {
			reportType = "SummaryReport";
		} else if (transactionRequest.getType() == TransactionType.RECONCILIATION_REPORT) {
			reportType = "ReconciliationReport";
		} else {
			// Of the types processTransactionRequest3 hands over, only REPORT reaches this branch.
			// It uses the sub message type when set, so "X" requests report "X", and otherwise
			// keeps "HardwareReport".
			if (transactionRequest.getSubMessageType() != null && !transactionRequest.getSubMessageType().isEmpty()) {
				reportType = transactionRequest.getSubMessageType();
			}
		}

		//Show Progress
		UIRequest reportRequest = new UIRequest(ActionType.MESSAGE, "Demande de rapport...",
				MessageCode.HARDWARE_REPORT_CALL);
		callback.postUIRequest(reportRequest);

		//Create the payment transaction
		PaymentTransaction transaction = new PaymentTransaction();
		boolean exception = false;

		//send the request
		try {
			// The status, extended codes and print output are the only transaction fields filled
			// from this response.
			XPDERequest request = XpdeRequestFactory.createReportRequest(nepwebClient.callback, reportType);
			XPDEResponse response = nepwebClient.callWebMethod(request);

			transaction.rawOpenResponse = response;
			ResponseBody body = response.responseBody;
			if (body != null) {
				if (body.globalStatus != null) {
					transaction.globalResult = body.globalStatus.result;
					transaction.setExtendedResultsFromStrings(body.globalStatus.extendedResultList);
				}

				if (body.printOutput != null) {
					transaction.printOutput = new String(body.printOutput.getContent());
				}
			}
		} catch (Exception e) {
			exception = true;
			if (SylavexLogger.sylavexLogger.isLoggable(java.util.logging.Level.SEVERE))
				SylavexLogger.sylavexLogger.severe("processReportRequest(): Exception " + e);
			e.printStackTrace();
		}

		//Build the TransactionResponse
		if (!exception) {
			callback.transactionEnded(buildTransactionResponse(transaction));
		} else {
			callback.transactionEnded(errorResponseForCode(4));
		}
	}

	/**
	 * Rebuilds client state from the stored login response of the current session key. Returns
	 * true only when that response deserializes to a non-null value. With no client yet, the key
	 * is the plain "loginResponse" and a client is built as described inside; an existing client
	 * keeps its URLs and has its AppContext updated in place. Exceptions are logged and give
	 * false.
	 */
	private boolean loadStoredLogin2() {
		try {
			String terminalId = null;
			if (nepwebClient != null && nepwebClient.callback != null) {
				terminalId = nepwebClient.callback.getSessionKey();
			}
			// A null or empty stored value means there is no stored login for this key.
			String strResp = DefaultDeviceSupport.readPref(context, suffixedKey("loginResponse", terminalId), null);
			if (strResp != null && !strResp.isEmpty()) {
				// create a ghost nepsa
				if (nepwebClient == null) {
					// Without a client, one is rebuilt against the last URL that logged in
					// successfully, using FIRST_ALIVE and an AppContext with no user name.
					String lastURL = DefaultDeviceSupport.readPref(context, "lastURL", null);
					String[] arr = new String[]{lastURL};
					nepwebClient = new NepWebClient(arr, LoadBalancingAlgorithm.FIRST_ALIVE.code, context, true);
					nepwebClient.callback = new AppContext(null, storage.getDeviceId(), null, null, null, null);
				}
				// Restore the response
				XPDEResponse response = NepWebClient.deserialize(strResp);
				if (response != null) {
					nepwebClient.callback.updateAppContext(response);
					//Restore EMVContext
					EmvSettings settings = loadEmvSettings(terminalId);
					// Only the table headers, the currency header and the currency text are put
					// back; the table contents stay in the stored settings.
					nepwebClient.callback.setEmvIccAidFile(settings.fileOne);
					nepwebClient.callback.setEmvIccKeyFile(settings.fileTwo);
					nepwebClient.callback.setEmvCtlFile(settings.fileThree);
					nepwebClient.callback.setCurrencyFile(settings.currencyFile);
					nepwebClient.callback.setCurrencyList(settings.currencyText);
					nepwebClient.callback.setForbiddenFile(settings.fileFour);
					return true;
				}
			}
		} catch (Exception e) {
			if (SylavexLogger.sylavexLogger.isLoggable(java.util.logging.Level.SEVERE))
				SylavexLogger.sylavexLogger.severe("loadStoredLogin() " + e);
		}
		return false;
	}

	/**
	 * Validates the request, prepares the AppContext through checkContext2 and sets the shared
	 * output options of XpdeRequestFactory. It then maps the type to a numeric transaction type,
	 * or hands it to the duplicate, closure or report handler, which reply on their own. Card and
	 * manual flows run in a loop driven by an entry menu; the outcome is then turned into a
	 * status, shown on screen, printed and sent through transactionEnded. A transaction that was
	 * never created gives code 62.
	 */
	private void processTransactionRequest3(TransactionRequest request) {
		boolean originalError = false;
		SylavexLogger.sylavexLogger.info("Processing transaction request...");

		if (request == null) {
			SylavexLogger.sylavexLogger.severe("The transaction request is null!");
			originalError = true;
		} else if (request.getType() == null) {
			SylavexLogger.sylavexLogger.severe("The transaction type is null!");
			originalError = true;
		}

		// Any of the three errors here keeps transaction null, which leads to code 62 at the end.
		if (nepwebClient == null) {
			SylavexLogger.sylavexLogger.severe("The nepsa is null login needed ???");
			originalError = true;
		} else {
			// With a null request this only restores the stored merchant identifier and POS
			// number, asking for a merchant when none is stored; its result is ignored.
			checkContext2(nepwebClient, null);
		}

		if (request != null) {
			// These are static fields, so this request's output format and copy setting stay in
			// effect for requests built afterwards until they are set again.
			if (request.htmlOutput != null && request.htmlOutput) {
				XpdeRequestFactory.outputFormat = OutputFormat.HTML;
			} else {
				XpdeRequestFactory.outputFormat = OutputFormat.TEXT;
			}

			// Either receipt flag enables the merchant copy.
			if ((request.merchantReceipt != null && request.merchantReceipt) || (request.customerReceipt != null && request.customerReceipt)) {
				XpdeRequestFactory.merchantCopyEnabled = true;
			} else {
				XpdeRequestFactory.merchantCopyEnabled = false;
			}
		}

		// Reset state of flags
		transactionPending = false;
		closurePending = false;

		//Create the payment transaction
		PaymentTransaction transaction = null;
		if (!originalError) {
			try {
				int transactionType;
				// Types map to 1 for DEBIT and VAD_DEBIT, 2 for CREDIT and VAD_CREDIT, 3 for VOID
				// and VAD_VOID, and 5 for both captures.
				switch (request.getType()) {
					case DEBIT:
						transactionType = 1;
						SylavexLogger.sylavexLogger.info("Transaction type: " + TransactionType.DEBIT);
						break;
					case CREDIT:
						transactionType = 2;
						SylavexLogger.sylavexLogger.info("Transaction type: " + TransactionType.CREDIT);
						break;
					case VOID:
						transactionType = 3;
						SylavexLogger.sylavexLogger.info("Transaction type: " + TransactionType.VOID);
						break;
					case CAPTURE:
						transactionType = 5;
						SylavexLogger.sylavexLogger.info("Transaction type: " + TransactionType.CAPTURE);
						break;
					case CAPTURE_MANUAL:
						transactionType = 5;
						SylavexLogger.sylavexLogger.info("Transaction type: " + TransactionType.CAPTURE_MANUAL);
						break;
					case VAD_DEBIT:
						transactionType = 1;
						SylavexLogger.sylavexLogger.info("Transaction type: " + TransactionType.VAD_DEBIT);
						break;
					case VAD_CREDIT:
						transactionType = 2;
						SylavexLogger.sylavexLogger.info("Transaction type: " + TransactionType.VAD_CREDIT);
						break;
					case VAD_VOID:
						transactionType = 3;
						SylavexLogger.sylavexLogger.info("Transaction type: " + TransactionType.VAD_VOID);
						break;
					// These handlers send their own transactionEnded, so the return skips the
					// status handling below.
					case DUPLICATE:
						processDuplicateRequest2(request);
						return;
					case CLOSURE:
						processClosingRequest2(request);
						return;
					case REPORT:
					case SUMMARY_REPORT:
					case RECONCILIATION_REPORT:
					case HARDWARE_REPORT:
						processReportRequest2(request);
						return;
					// Unknown types get code 7 before any PaymentTransaction is created.
					default:
						if (SylavexLogger.sylavexLogger.isLoggable(java.util.logging.Level.SEVERE))
							SylavexLogger.sylavexLogger.severe("processTransactionRequest() Unknow transaction type :" +
									request.getType());
						callback.transactionEnded(errorResponseForCode(7));
						return;
				}

				// A null currency throws here; the catch logs it, transaction stays null, and the
				// reply is code 62.
				transaction = new PaymentTransaction(
						transactionType,
						request.getAmount(),
						request.getCurrency().getFraction(),
						request.getCurrency().getAlphaCode(),
						request.getCurrency().getNumericalCode(),
						request.getMerchantTransactionId(),
						request.getRefMerchantTransactionId(),
						request.additionalData,
						request.getPrivateData(),
						request.getLastDueDate());
				transaction.open = request.open;
				// The AppContext doubles as the transaction's listener, whose capability flags
				// choose the entry path below.
				transaction.listener = nepwebClient.callback;

				if (nepwebClient.callback.getWalletInfo() != null && request.getCurrency().getNumericalCode() == nepwebClient.callback.getCurrencyCode()
						&& nepwebClient.callback.getFloorLimit() <= request.getAmount()) {
					request.getAmount();
				}

				boolean reloop;
				// The loop makes at most two passes. reloop is set only after the type is switched
				// to a manual type, and the next pass takes the ManualTransaction branch, which
				// clears it.
				do {
					if (request.getType() == TransactionType.CAPTURE_MANUAL ||
							request.getType() == TransactionType.VAD_DEBIT ||
							request.getType() == TransactionType.VAD_CREDIT ||
							request.getType() == TransactionType.VAD_VOID
							) {
						(new ManualTransaction(callback, transaction, storage, nepwebClient, null)).execute();
						reloop = false;
					} else {
						// Wallet data takes precedence over the menu and goes straight to the
						// payment flow as the ephemeral key.
						if (request.getWalletData() != null && !request.getWalletData().isEmpty()) {
							transaction.ephemeralKey = request.getWalletData();
							(new PaymentTransactionFlow(callback, transaction, storage, nepwebClient, null)).execute();
							reloop = false;
						} else if (!transaction.listener.isPlbsEnabled() && !transaction.listener.isAlipayEnabled()) {
							// No entry mode available
							reloop = false;
						} else {
							// At least one flag is set here; when isPlbsEnabled is off, only the
							// scan capability remains, so the transaction runs as a scanned entry
							// without a menu.
							if (!transaction.listener.isPlbsEnabled()) {
								// No merchant action available
								transaction.entryMode = EntryModeEnumeration.ENTRY_MODE_SCANNED;
								(new PaymentTransactionFlow(callback, transaction, storage, nepwebClient, null)).execute();
								reloop = false;
							} else {
								//Create the menu
								String actualItems = "";
								// For a DEBIT with all four flags enabled, the menu reads "Scan
								// code QR", "Saisie manuelle - VAD", "Saisie manuelle - NO SHOW",
								// "Saisie manuelle - Facture complémentaire", "Retour".
								if (transaction.listener.isAlipayEnabled()) {
									actualItems += "Scan code QR" + ";";
								}
								if (transaction.listener.isPlbsEnabled()) {
									actualItems += "Saisie manuelle - VAD" + ";";
									switch (request.getType()) {
										case DEBIT:
											if (transaction.listener.isNxsEnabled()) {
												actualItems += "Saisie manuelle - NO SHOW" + ";";
											}
											if (transaction.listener.isVadEnabled()) {
												actualItems += "Saisie manuelle - Facture complémentaire" + ";";
											}
											break;
										case VOID:
											if (transaction.listener.getAppFlags().containsKey("NXS")) {
												actualItems += "Saisie manuelle - RRN" + ";";
											}
											break;
										default:
											// nothing to do
											break;
									}
								}

								// "Retour" is always the last item, so the menu never shows an
								// empty list.
								actualItems += "Retour";
								String[] items = actualItems.split(";");

								UIRequest req = new UIRequest(ActionType.MENU, "Choix Accepteur", 30000, false, items,
										MessageCode.UNKNOWN);
								final String screenItem = callback.postUIRequest(req);
								// The scan and keyed QR choices run the payment flow with the
								// matching entry mode. Manual choices rewrite the request type and
								// loop. "Retour", an unknown label or null ends the loop without
								// running anything.
								if (screenItem != null &&
										(screenItem.startsWith("Scan code QR") || screenItem.startsWith("Saisie manuelle - Code QR"))) {
									if (screenItem.startsWith("Scan code QR")) {
										transaction.entryMode = EntryModeEnumeration.ENTRY_MODE_SCANNED;
									} else {
										transaction.entryMode = EntryModeEnumeration.ENTRY_MODE_KEYED;
									}
									(new PaymentTransactionFlow(callback, transaction, storage, nepwebClient, null)).execute();
									reloop = false;
								} else if (screenItem != null && screenItem.startsWith("Saisie manuelle")) {
									// Switch to the manual type and loop again to run it
									switch (request.getType()) {
										// "Saisie manuelle - NO SHOW" on a DEBIT sets VAD_DEBIT
										// with pinAttempt 2, "Facture complémentaire" sets 3, and
										// "VAD" sets 1. The caller's request is changed, so the
										// accepted or declined screen shows the manual type.
										case DEBIT:
											request.setType(TransactionType.VAD_DEBIT);
											if (screenItem.contentEquals("Saisie manuelle - NO SHOW")) {
												transaction.pinAttempt = 2;
											} else if (screenItem.contentEquals("Saisie manuelle - Facture complémentaire")) {
												transaction.pinAttempt = 3;
											} else {
												transaction.pinAttempt = 1;
											}
											reloop = true;
											break;
										case CREDIT:
											request.setType(TransactionType.VAD_CREDIT);
											reloop = true;
											break;
										case VOID:
											request.setType(TransactionType.VAD_VOID);
											if (screenItem.contentEquals("Saisie manuelle - RRN")) {
												transaction.pinAttempt = 0;
											} else {
												transaction.pinAttempt = 1;
											}
											reloop = true;
											break;
										case CAPTURE:
											request.setType(TransactionType.CAPTURE_MANUAL);
											reloop = true;
											break;
										default:
											// nothing to do
											reloop = false;
											break;
									}
								} else {
									reloop = false;
								}
								// else screenItem == "Retour" for instance
							}
						}
					}
				} while (reloop);

			} catch (Exception e) {
				// Only the transaction's globalResult is marked here; the final status below is
				// computed from transactionResult.
				if (transaction != null) {
					transaction.globalResult = ResultEnumeration.ERROR.value;
				}
				if (e.getMessage() != null)
					SylavexLogger.sylavexLogger.severe(e.getMessage());
				e.printStackTrace();
			}
		}

		if (transaction != null) {
			//Compute final transaction status
			String globalStatus;
			// transactionResult 0 gives SUCCESS, 1 gives REFUSED, and any other value gives ERROR.
			// This status replaces the one buildTransactionResponse copies.
			if (transaction.transactionResult == 0) {
				globalStatus = ResultEnumeration.SUCCESS.value;
			} else if (transaction.transactionResult == 1) {
				globalStatus = ResultEnumeration.REFUSED.value;
			} else {
				globalStatus = ResultEnumeration.ERROR.value;
			}

			//Update UI
			List<Integer> codes = transaction.extendedResults;
			// Each MAC error code in the list shows the authentication-failure dialog once.
			if (codes != null && !codes.isEmpty()) {
				Iterator<Integer> iterator = codes.iterator();
				while (iterator.hasNext()) {
					Integer er = iterator.next();
					if (er.equals(ExtendedResult.MAC_ERROR.getCode())) {
						// Message authentication failed
						UIRequest loginRequest = new UIRequest(ActionType.QUESTION,
								"L'authentification d'un message entre le serveur et le lecteur de carte a échoué.",
								30000, false, UiMessages.validOnly, MessageCode.MAC_ERROR);
						callback.postUIRequest(loginRequest);
					}
				}
			} else if (transaction.extendedResults == null) {//nothing found from the reply
				// A null list is replaced, through setExtendedResultsFromStrings, by one built
				// from an empty list.
				transaction.setExtendedResultsFromStrings((List) new ArrayList());
			}

			if (globalStatus.contentEquals(ResultEnumeration.SUCCESS.value)) {
				//Success: show success image
				boolean cbApplication;
				final ResponseBody body;

				// The transaction counts as a CB application unless the completion response names
				// an application identifier that does not start with "CB"; any absent link in this
				// chain defaults to true.
				if (transaction.completionResponse == null || (body = transaction.completionResponse.responseBody) == null
						|| body.transactionDataList == null || body.transactionDataList.isEmpty()
						|| body.transactionDataList.get(0) == null
						|| body.transactionDataList.get(0).context == null
						|| body.transactionDataList.get(0).context.applicationIdentifier == null
						|| body.transactionDataList.get(0).context.applicationIdentifier.isEmpty()
						|| body.transactionDataList.get(0).context.applicationIdentifier.startsWith("CB")) {
					cbApplication = true;
				} else {
					cbApplication = false;
				}

				UiMessages.showAccepted(callback, transaction.language, request.getType(), transaction.cvmRequired, cbApplication);
			} else {
				//Error show error image
				UiMessages.showDeclined(callback, transaction.language, request.getType());
			}
			if (SylavexLogger.sylavexLogger.isLoggable(java.util.logging.Level.INFO))
				SylavexLogger.sylavexLogger.info("Final global transaction status: " + globalStatus);

			//Build the reply before send it to the callback
			TransactionResponse transactionResponse = buildTransactionResponse(transaction);
			// The computed status replaces the transaction's global result in the reply. The
			// amount and currency are set again only on success.
			transactionResponse.setGlobalStatus(globalStatus);
			if (globalStatus.contentEquals(ResultEnumeration.SUCCESS.value)) {
				transactionResponse.setAmount(transaction.amount);
				transactionResponse.setCurrency(new Currency(transaction.currencyAlpha, transaction.currencyFraction, transaction.tvrIndex));
			}
			// Tickets are printed before the callback receives the reply.
			TicketPrinter.printTickets2(request, transactionResponse, storage, context, callback);
			callback.transactionEnded(transactionResponse);
		} else {
			// With no transaction created, the reply is code 62 after close().
			close();

			//transaction (null) failed
			callback.transactionEnded(errorResponseForCode(62));
		}
	}

	/**
	 * Always returns an empty string; this class sends its UI requests through
	 * callback.postUIRequest instead.
	 */
	@Override
	public final synchronized String sendUiRequest(UIRequest uiRequest) {
		return "";
	}

	@Override
	public synchronized void close() {
	}

	@Override
	public void fetchLocalTransactionList() {
		if (SylavexLogger.sylavexLogger.isLoggable(Level.SEVERE))
			SylavexLogger.sylavexLogger.severe("fetchLocalTransactionList() not done");
	}

	/**
	 * Queues a ReconciliationRequest, which processRequest3 answers with placeholder terminal
	 * information. A non-empty queue is only logged, and the request is still appended. notify
	 * needs this object's monitor, which the synchronized method holds.
	 */
	@Override
	public synchronized void getTerminalInformation() {
		if (!this.pendingRequests.isEmpty()) { //The queue is not empty. Log internal error
			if (SylavexLogger.sylavexLogger.isLoggable(Level.SEVERE))
				SylavexLogger.sylavexLogger.severe("[StandAloneClient] - getTerminalInformation() there is already a request in the list!!!");
		}
		//Add a new terminal information request
		ReconciliationRequest terminalRequest = new ReconciliationRequest();
		// Appended after any request already queued, so run() handles it only after those.
		pendingRequests.add(terminalRequest);

		//Notify the Thread to wake up and treat the request
		notify();
	}

	/**
	 * Returns the actual version of sylavex SDK.
	 *
	 * @return the actual version to String
	 */
	@Override
	public String getVersion() {
		return version + revisionSuffix;
	}

	/**
	 * Appends the login for run() to handle. login, getTerminalInformation and startTransaction
	 * share this pattern, and each wakes the worker with notify under this object's monitor.
	 */
	@Override
	public synchronized void login(LoginRequest request) {
		if (!pendingRequests.isEmpty()) { //The queue is not empty. Log internal error
			if (SylavexLogger.sylavexLogger.isLoggable(Level.SEVERE))
				SylavexLogger.sylavexLogger.severe("[StandAloneClient] - login() there is already a request in the list!!!");
		}
		//Add a new LoginRequest
		pendingRequests.add(request);

		//Notify the Thread to wake up and treat the request
		notify();
	}

	@Override
	public void logoff() {
		//free all until last login
		close();
	}

	/**
	 * Worker loop that handles requests first in, first out and blocks while the queue is empty.
	 * Interrupting the thread during wait ends the loop through the InterruptedException handler.
	 */
	@Override
	public void run() {
		try {
			while (true) {
				if (pendingRequests.isEmpty()) {
					//The list is empty wait the next Request arrival.
					synchronized (this) {
						// The emptiness is checked again under the monitor, so a request added
						// between the first check and wait is not slept through. continue
						// re-checks after any wake-up.
						if (pendingRequests.isEmpty()) this.wait();
					}
					continue;
				} else {        //Treat the head request.
					// processRequest3 runs outside the monitor, so callers can enqueue new
					// requests while this one is processed.
					SylavexRequest request = pendingRequests.remove(0);
					processRequest3(request);
				}

				// Only logged; the stacked request is processed on the next pass of the loop.
				if (!pendingRequests.isEmpty()) { //Internal error, some request stacked
					if (SylavexLogger.sylavexLogger.isLoggable(Level.SEVERE))
						SylavexLogger.sylavexLogger.severe("[StandAloneClient] - run() there is already a waiting request !!!");
				}
			}
		} catch (InterruptedException e) {
			if (SylavexLogger.sylavexLogger.isLoggable(Level.INFO))
				SylavexLogger.sylavexLogger.info("[StandAloneClient] - Stopped");
		}
	}

	/**
	 * Works like login: it appends the transaction and wakes the worker, and an already-queued
	 * request is only logged.
	 */
	@Override
	public synchronized void startTransaction(TransactionRequest request) {
		if (!pendingRequests.isEmpty()) { //The queue is not empty. Log internal error
			if (SylavexLogger.sylavexLogger.isLoggable(Level.SEVERE))
				SylavexLogger.sylavexLogger.severe("[StandAloneClient] - startTransaction() there is already a request in the list!!!");
		}
		//Add the TransactionRequest
		pendingRequests.add(request);

		//Notify the Thread to wake up and treat the request
		notify();
	}
}
