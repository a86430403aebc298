/*
 * Drives a payment terminal through a shared SylavexLib instance: API calls become queued
 * requests, and terminal messages come back to a UI callback. Public methods such as login,
 * startTransaction and abort add a request to requestQueue and start the client thread. run()
 * takes one request at a time, fills and sends a PosRequest message, and stores a default error
 * reply in pendingResponse until the real answer arrives. When the queue is empty, run() polls the
 * library proxy and hands each incoming message to dealMessage, which sends PosResponse messages
 * to the get*Message parsers and EftRequest messages to the dealPos* handlers. Parsed results
 * leave through sendToCallback, and a MESSAGE_ID taken from messageCounter pairs each request with
 * its reply.
 */
package com.sylavex.allpos.controller;

import android.content.Context;

import com.sylavex.AbortRequest;
import com.sylavex.ConfigRequest;
import com.sylavex.ExtendedResultCode104List;
import com.sylavex.ExtendedResultCode105List;
import com.sylavex.ExtendedResultCode106List;
import com.sylavex.LabeledClientHolder;
import com.sylavex.MessageProxy;
import com.sylavex.NepMessage;
import com.sylavex.SylavexLib;
import com.sylavex.NspProtocol;
import com.sylavex.PosOperation;
import com.sylavex.ReconciliationRequest;
import com.sylavex.StatusResponse;
import com.sylavex.ThreadUtil;
import com.sylavex.WatchdogTask;
import com.sylavex.common.client.callback.ActionType;
import com.sylavex.common.client.callback.UICallback;
import com.sylavex.common.client.callback.UIRequest;
import com.sylavex.common.client.controller.NepClient;
import com.sylavex.common.client.model.Connectivity;
import com.sylavex.common.client.model.Currency;
import com.sylavex.common.client.model.LoginRequest;
import com.sylavex.common.client.model.LoginResponse;
import com.sylavex.common.client.model.MessageCode;
import com.sylavex.common.client.model.SylavexRequest;
import com.sylavex.common.client.model.SylavexResponse;
import com.sylavex.common.client.model.TerminalInformation;
import com.sylavex.common.client.model.TransactionRequest;
import com.sylavex.common.client.model.TransactionResponse;
import com.sylavex.common.nepsa.utils.SylavexLogger;
import com.sylavex.common.nepsa.xml.simplexml.xpde.ResultEnumeration;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.locks.ReentrantLock;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Sylavex client that drives the payment terminal through the Sylavex library.
 */
public class AllPosClient extends NepClient implements UICallback {

	private final static boolean debugMode = false;
	private static WatchdogTask libraryWorker;

	private static final int defaultTimeoutMs = 95000; 
	/**
	 * Settings file holding "user;merchantCode;connectionParam;", as written by
	 * processLoginRequest and saveSettings. fillTrsMessage reads the first two parts and
	 * initNepLibIfNeeded reads the third.
	 */
	private static String SETTINGS_FILE_NAME = "NSettings.dat";

	/**
	 * Reported by getVersion() and by the startup log line, with REVISION appended.
	 */
	private static String VERSION = "2.0.6-a";
	private static String REVISION = "-REV9269" ;

	/**
	 * Static, so every client instance in the process sends and receives through the same library
	 * state, message handles and proxy.
	 */
	private static final SylavexLib nepLib = new SylavexLib();

	private boolean ready;

	/**
	 * Login to replay after a terminal firmware update. It is set when a LoginRequest is dequeued
	 * and cleared by getLoginMessage just before the replay, so one queued login is replayed at
	 * most once.
	 */
	private LoginRequest pendingLoginRequest;
	/**
	 * Login that is the current request. It is reset to null for every dequeued request, so
	 * postUIRequest's silent-mode check applies from a login's dequeue until the next request is
	 * taken.
	 */
	private LoginRequest lastLoginRequest;

	/** Pending request list. */
	private List<SylavexRequest> requestQueue = Collections.synchronizedList(new ArrayList<SylavexRequest>());

	/** Pending response. */
	private Object pendingResponse;

	/** Sylavex token. */
	private String token = null;

	/** Current message counter. Incremented each time a new message is sent. */
	private int messageCounter = 0;

	/** Running state. */
	private volatile boolean running = false;

	/** NepLib state initialized or not. */
	private volatile boolean libInitialized = false;
	
	/** Handle the notification at the end of processing of a UI request */
	private boolean uiRequestEnded = false;

	/**
	 * Last display prompt classified by dealPosDisplay. getLoginMessage compares it with
	 * POSMATE_FIRMWARE_UPDATE to decide whether an extended result of 9 calls for a replay.
	 */
	private MessageCode messageCode = MessageCode.UNKNOWN;

	/**
	 * Result lists used in error responses: the 105 list when a send returns a negative value, the
	 * 106 list when it returns 0, and the 104 list in the default reply left pending after a
	 * successful send.
	 */
	private List<Integer> connectionErrorResults = new ExtendedResultCode105List(this);
	private List<Integer> ackProblemResults = new ExtendedResultCode106List(this);
	private List<Integer> successResults = new ExtendedResultCode104List(this);
	
	/**
	 * Guards pendingResponse. sendToCallback clears the field while holding it, and getLock hands
	 * the same lock to other classes.
	 */
	private final ReentrantLock lock = new ReentrantLock();

	/**
	 * Instantiates a new client.
	 *
	 * @param uiCallback the UI callback
	 */
	public AllPosClient(UICallback uiCallback, Logger externalLogger, Context context, boolean pDebugMode) {
		// Only runs init(). The client thread is started later, by the first public call that
		// finds running false.
		init( uiCallback, externalLogger, context, pDebugMode);
	}

	/**
	 * Static entry points for other classes. dispatchToCallback routes an object exactly as the
	 * client's own parsers do, and the accessors expose the lock and pendingResponse from outside
	 * the instance.
	 */
	public static String dispatchToCallback(AllPosClient client, Object objectToSend) {
		return client.sendToCallback(objectToSend);
	}

	public static ReentrantLock getLock(AllPosClient client) {
		return client.lock;
	}

	public static Object getPendingResponse(AllPosClient client) {
		return client.pendingResponse;
	}

	/**
	 * Sets pendingResponse to null and returns null; the lock is not taken here.
	 */
	public static Object clearPendingResponse(AllPosClient client, Object value) {
		client.pendingResponse = null;
		return null;
	}

	/**
	 * Common exit for every result and prompt. A UIRequest goes to postUIRequest and its answer
	 * string is returned. Any other object first clears pendingResponse under the lock, is then
	 * routed by type to the matching *Ended callback, and null is returned.
	 */
	private String sendToCallback(Object objectToSend) {
		String rawData = null;
		SylavexLogger.sylavexLogger.info("sendToCallback() There is something to send");

		if (objectToSend != null) {
			if (objectToSend instanceof SylavexResponse) {
				// Code 116 is appended to the extended results only when
				// MessageProxy.takeEmptyResponseFlag() returns true. A list holding exactly one
				// entry equal to 117 loses it first, so [117] becomes [116] while [117, 3] becomes
				// [117, 3, 116].
				if( MessageProxy.takeEmptyResponseFlag() ) {
					List<Integer> listCode = ((SylavexResponse)objectToSend).getExtendedResultList();

					if( listCode == null ) {
						listCode = new ArrayList<Integer>();
					} else if( listCode.contains( 117 ) == true && listCode.size() == 1 ) {
						listCode.remove(0);
					}

					listCode.add(116);
				}
			}
			SylavexLogger.sylavexLogger.info(objectToSend.toString());
		}

		if (objectToSend instanceof UIRequest) {
			SylavexLogger.sylavexLogger.info("sendToCallback() postUIRequest");
			// lastActivityTime is zero while the UI callback is answering and is set to the
			// current time once it returns, so readers see no activity timestamp during a blocking
			// prompt.
			MessageProxy.lastActivityTime = 0;
			rawData = postUIRequest((UIRequest)objectToSend);
			MessageProxy.lastActivityTime = System.currentTimeMillis();
			if (rawData != null) {
				SylavexLogger.sylavexLogger.info("sendToCallback() postUIRequest response: " + rawData);
			}

		} else {

			try {
				// Clearing pendingResponse before dispatch marks the request as answered; holding
				// the lock makes this step exclusive with other code that holds getLock.
				this.lock.lock();
				pendingResponse = null;
				MessageProxy.lastActivityTime = 0;

			} catch (Exception err) {
				SylavexLogger.sylavexLogger.severe("sendToCallback() " + err);

			} finally {
				this.lock.unlock();
			}

			// Each response type has one callback. A StatusResponse passes only its status field
			// to fetchLocalTransactionListEnded.
			if (objectToSend instanceof TransactionResponse) {
				SylavexLogger.sylavexLogger.info("sendToCallback() transactionEnded");
				transactionEnded((TransactionResponse)objectToSend);

			} else if (objectToSend instanceof LoginResponse) {
				SylavexLogger.sylavexLogger.info("sendToCallback() loginEnded");
				loginEnded((LoginResponse)objectToSend);

			} else if (objectToSend instanceof TerminalInformation) {
				SylavexLogger.sylavexLogger.info("sendToCallback() getTerminalInformationEnded");
				getTerminalInformationEnded((TerminalInformation)objectToSend);

			} else if (objectToSend instanceof StatusResponse) {
				SylavexLogger.sylavexLogger.info("sendToCallback() fetchLocalTransactionListEnded");
				fetchLocalTransactionListEnded(((StatusResponse)objectToSend).status);

			} else if (objectToSend instanceof LabeledClientHolder) {
				SylavexLogger.sylavexLogger.info("sendToCallback() uiRequestEnded");
				// A LabeledClientHolder ends a UI request; only the uiRequestEnded flag records
				// it, and no callback method is called.
				uiRequestEnded = true;

			} else {
				SylavexLogger.sylavexLogger.severe("[AllPosClient] - sendToCallback() unknown response !!!");
			}
		}

		return rawData;
	}

	/**
	 * Lets non-login requests run after a restart or logoff by reinitialising the library from the
	 * connection parameter saved by the last login. Java's split drops trailing empty strings, so
	 * "u;m;USB;" yields three parts and initialises with "USB", while "u;m;;" yields two and
	 * returns without initialising. A result of 0 or below leaves libInitialized false, so the
	 * next request tries again.
	 */
	private void initNepLibIfNeeded() {

		if (!libInitialized) {

			SylavexLogger.sylavexLogger.info("initNepLibIfNeeded() Sylavex library is not initialised");
			// The file is read through the context that init() stored in SylavexLib.appContext.
			String settingsString = ThreadUtil.readFile(SylavexLib.appContext, SETTINGS_FILE_NAME);
			if (settingsString == null || settingsString.isEmpty()) {
				return;
			}

			String [] settings = settingsString.split(";");
			if (settings == null || settings.length <= 2) {
				return;
			}

			String connectionParam = settings[2];
			if (connectionParam == null || connectionParam.isEmpty()) {
				return;
			}

			int ret = nepLib.initLib(connectionParam);
			if (ret <= 0) {
				SylavexLogger.sylavexLogger.severe("initNepLibIfNeeded() Unable to init NepLib, status = " + ret);

			} else {
				SylavexLogger.sylavexLogger.info("initNepLibIfNeeded() Init NepLib OK");
				libInitialized = true;
			}
		}
	}

	/**
	 * Parses a Login PosResponse into a LoginResponse. A mismatched MESSAGE_NAME or MESSAGE_TYPE
	 * is only logged, and parsing goes on. An exception, such as a non-numeric count, code or
	 * currency part, is caught, and the response is still sent with whatever was gathered up to
	 * that point.
	 */
	private void getLoginMessage(long messageHandle) {
		String globalStatusString = "Error";
		List<Integer> results = null;
		int offlineTrsCount = -1;
		List<Currency> currencyList = null;

		try {
			SylavexLogger.sylavexLogger.info("getLoginMessage() start");

			// Get some fields from the message
			String field = nepLib.getField(messageHandle, "MESSAGE_NAME");
			if (field == null || !field.contentEquals("PosResponse")) {
				SylavexLogger.sylavexLogger.severe("getLoginMessage() bad MESSAGE_NAME value = " + field);
			}

			field = nepLib.getField(messageHandle, "MESSAGE_TYPE");
			if (field == null || !field.contentEquals("Login")) {
				SylavexLogger.sylavexLogger.severe("getLoginMessage() bad MESSAGE_TYPE value = " + field);
			}

			field = nepLib.getField(messageHandle, "TOKEN");
			if (field == null) {
				SylavexLogger.sylavexLogger.severe("getLoginMessage() TOKEN value is not set");
			} else {
				// A missing TOKEN leaves the field as it was, which after processLoginRequest is
				// null. fillTrsMessage then falls back to the saved user and merchant code.
				this.token = field;
			}

			globalStatusString = nepLib.getField(messageHandle, "GLOBAL_STATUS");
			if (globalStatusString != null) {
				// GLOBAL_STATUS "1" maps to Success, "2" to Refused, and any other value to Error.
				// Every parser here uses the same mapping.
				switch (globalStatusString) {
					case "2":
						globalStatusString = "Refused";
						break;

					case "1":
						globalStatusString = "Success";
						break;

					default:
						globalStatusString = "Error";
						break;
				}

			} else {
				globalStatusString = "Error";
				SylavexLogger.sylavexLogger.severe("getLoginMessage() GlobalStatus error");
			}

			field = nepLib.getField(messageHandle, "OFFLINE_TRS_COUNT");
			if (field == null) {
				// A successful login without OFFLINE_TRS_COUNT counts as zero offline
				// transactions; any other status keeps -1 to mark the count as unknown.
				if (globalStatusString.contentEquals("Success")) {
					offlineTrsCount = 0;
				} else {
					SylavexLogger.sylavexLogger.warning("getLoginMessage() OFFLINE_TRS_COUNT value is not set");
				}
			} else {
				offlineTrsCount = Integer.parseInt(field);
			}

			// Get the extended result code
			int index = 0;
			results = new ArrayList<Integer>();
			// Reads EXTENDED_RESULT from index 0 until the first missing index, so a gap ends the
			// list. A non-numeric entry throws into the outer catch and abandons the rest of the
			// parsing, currencies included.
			while (true) {
				field = nepLib.getRepeatableField(messageHandle, "EXTENDED_RESULT", index++);
				if (field == null) {
					break;
				}
				results.add(Integer.parseInt(field));
			}

			// Firmware update on the terminal: log off, wait and replay the last login
			for (Integer result : results) {
				// A result of 9 while the last display prompt was the firmware-update text starts
				// recovery: close the library, wait 75 seconds on this thread (so no other message
				// is handled meanwhile), resend the saved login, and return without reporting this
				// response. pendingLoginRequest is cleared before the resend, so a second such
				// response falls through and is reported.
				if (result == 9 && messageCode == MessageCode.POSMATE_FIRMWARE_UPDATE) {
					pendingResponse = null;

					logoff();

					ThreadUtil.sleep(75000);

					if (this.pendingLoginRequest != null) {
						LoginRequest request = this.pendingLoginRequest;
						this.pendingLoginRequest = null;
						processLoginRequest(request);
						return;
					}
					break;
				}
			}

			// Get the currency list
			index = 0;
			currencyList = new ArrayList<Currency>();
			// Each currency needs CURRENCY_CODE, CURRENCY_FRACTION and CURRENCY_ALPHA at the same
			// index, and the first index missing any of them ends the list. Index advances only
			// after a complete entry, so add(index++) always appends at the end.
			while (true) {

				String numericalCode = nepLib.getRepeatableField(messageHandle, "CURRENCY_CODE", index);
				if (numericalCode == null) {
					// Check if the currency list is empty
					if (index == 0) {
						SylavexLogger.sylavexLogger.severe("getLoginMessage() CURRENCY_CODE is not set");
					}
					break;
				}

				String fraction = nepLib.getRepeatableField(messageHandle, "CURRENCY_FRACTION", index);
				if (fraction == null) {
					SylavexLogger.sylavexLogger.severe("getLoginMessage() CURRENCY_FRACTION value is not set");
					break;
				}

				String alphaCode = nepLib.getRepeatableField(messageHandle, "CURRENCY_ALPHA", index);
				if (alphaCode == null) {
					SylavexLogger.sylavexLogger.severe("getLoginMessage() CURRENCY_ALPHA value is not set");
					break;
				}
				currencyList.add(index++, new Currency(alphaCode, Integer.parseInt(fraction), Integer.parseInt(numericalCode)));
			}

		} catch (Exception err) {
			SylavexLogger.sylavexLogger.info("getLoginMessage() " + err);
		}

		// Also reached after a caught exception, so the callback receives a LoginResponse on every
		// path except the firmware replay's early return.
		sendToCallback( new LoginResponse(globalStatusString, results, token, currencyList, offlineTrsCount));
		SylavexLogger.sylavexLogger.info("getLoginMessage() end");
	}

	/**
	 * Fills a Login PosRequest. Optional fields are set only when non-null, and a setField result
	 * of 0 or below is logged without stopping. The counter is incremented before setMessageId, so
	 * analyseMessageId can match the reply against the new value.
	 */
	private void fillLoginMessage(long messageHandle, String user, String pass, String fallbackUrl, String merchantCode, int timeout, boolean updateActivated) {
		SylavexLogger.sylavexLogger.info("fillLoginMessage() start");
		int ret;

		// Specify the Sylavex message name
		ret = nepLib.setField(messageHandle, "MESSAGE_NAME", "PosRequest");
		if (ret <= 0) {
			SylavexLogger.sylavexLogger.severe("fillLoginMessage() SetNepField for MESSAGE_NAME returned " + ret);
		}

		// Specify the Sylavex message type of operation
		ret = nepLib.setField(messageHandle, "MESSAGE_TYPE", "Login");
		if (ret <= 0) {
			SylavexLogger.sylavexLogger.severe("fillLoginMessage() SetNepField for MESSAGE_TYPE returned " + ret);
		}

		// Message ID
		messageCounter++;
		setMessageId(messageHandle);

		if (user != null) {
			ret = nepLib.setField(messageHandle, "USER", user);
			if (ret <= 0) {
				SylavexLogger.sylavexLogger.warning("fillLoginMessage() SetNepField for WEB_SERVICE_URL returned " + ret);
			}
		}

		if (pass != null) {
			ret = nepLib.setField(messageHandle, "PASSWORD", pass);
			if (ret <= 0) {
				SylavexLogger.sylavexLogger.warning("fillLoginMessage() SetNepField for WEB_SERVICE_URL returned " + ret);
			}
		}

		// Set the web service URL
		if (fallbackUrl != null) {
			ret = nepLib.setField(messageHandle, "WEB_SERVICE_URL", fallbackUrl);
			if (ret <= 0) {
				SylavexLogger.sylavexLogger.warning("fillLoginMessage() SetNepField for WEB_SERVICE_URL returned " + ret);
			}
		}

		if (merchantCode != null) {
			ret = nepLib.setField(messageHandle, "MERCHANT_CODE", merchantCode);
			if (ret <= 0) {
				SylavexLogger.sylavexLogger.warning("fillLoginMessage() SetNepField for MERCHANT_CODE returned " + ret);
			}
		}
		
		// UPDATE_ACTIVATED is always sent, as "1" or "0".
		ret = nepLib.setField(messageHandle, "UPDATE_ACTIVATED", (updateActivated ? "1" : "0"));
		if (ret <= 0) {
			SylavexLogger.sylavexLogger.warning("fillLoginMessage() SetNepField for UPDATE_ACTIVATED returned " + ret);
		}

		// Set the POS capabilities
		nepLib.setField(messageHandle, "POS_CAPABILITIES", "4111");

		SylavexLogger.sylavexLogger.info("fillLoginMessage() end");

	}

	/**
	 * Parses the Logout reply, which answers a ConfigRequest, into a StatusResponse that
	 * sendToCallback reports through fetchLocalTransactionListEnded. It uses the same status
	 * mapping and extended-result reading as the login parser, and an exception still leads to a
	 * response with the values gathered so far.
	 */
	private void getLogoutMessage(long logoutResponseHandle) {
		String globalStatusString = "Error";
		int offlineTrsCount = -1;
		List<Integer> resultList = null;
		try {
			SylavexLogger.sylavexLogger.info("getLogoutMessage() start");

			// MESSAGE_NAME
			String field = nepLib.getField(logoutResponseHandle, "MESSAGE_NAME");
			if (field == null || !field.contentEquals("PosResponse")) {
				SylavexLogger.sylavexLogger.severe("getLogoutMessage() bad MESSAGE_NAME value = " + field);
			}

			// MESSAGE_TYPE
			field = nepLib.getField(logoutResponseHandle, "MESSAGE_TYPE");
			if (field == null || !field.contentEquals("Logout")) {
				SylavexLogger.sylavexLogger.severe("getLogoutMessage() bad MESSAGE_TYPE value = " + field);
			}

			// GLOBAL_STATUS
			globalStatusString = nepLib.getField(logoutResponseHandle, "GLOBAL_STATUS");
			if (globalStatusString != null) {
				switch (globalStatusString) {
					case "2":
						globalStatusString = "Refused";
						break;

					case "1":
						globalStatusString = "Success";
						break;

					default:
						globalStatusString = "Error";
						break;
				}

			} else {
				globalStatusString = "Error";
				SylavexLogger.sylavexLogger.severe("getLogoutMessage() GlobalStatus error");
			}

			// OFFLINE_TRS_COUNT
			field = nepLib.getField(logoutResponseHandle, "OFFLINE_TRS_COUNT");
			if (field == null) {
				// With the mapped values only "Success" contains "Success", so this acts like the
				// exact comparison in the other parsers; a missing count then becomes 0.
				if (globalStatusString.contains("Success")) {
					offlineTrsCount = 0;
				} else {
					SylavexLogger.sylavexLogger.warning("getLogoutMessage() OFFLINE_TRS_COUNT value is not set");
				}
			} else {
				offlineTrsCount = Integer.parseInt(field);
			}

			int index = 0;
			resultList = new ArrayList<Integer>();
			while (true) {
				field = nepLib.getRepeatableField(logoutResponseHandle, "EXTENDED_RESULT", index++);
				if (field == null) {
					break;
				}
				resultList.add(Integer.parseInt(field));
			}

		} catch (Exception err) {
			SylavexLogger.sylavexLogger.info("getLogoutMessage() " + err);
		}

		sendToCallback( new StatusResponse(globalStatusString, resultList, offlineTrsCount));
		SylavexLogger.sylavexLogger.info("getLogoutMessage() end");
	}

	/**
	 * Builds TerminalInformation from the TerminalInfo Status reply; absent terminal fields stay
	 * null. offlineTrsCount starts at 0, so a successful reply without OFFLINE_TRS_COUNT reports
	 * 0. A missing count with any other status, or any exception, reports -1.
	 */
	private void getStatusMessage(long messageHandle) {
		int offlineTrsCount = 0;
		String terminalFirmware = null;
		String clientVersion = null;
		String serialNumber = null;
		String terminalModel = null;
		String terminalSupplier = null;
		try {
			SylavexLogger.sylavexLogger.info("getStatusMessage() start");

			String field = nepLib.getField(messageHandle, "MESSAGE_NAME");
			if (field == null || !field.contentEquals("PosResponse")) {
				SylavexLogger.sylavexLogger.severe("getStatusMessage() bad MESSAGE_NAME value = " + field);
			}

			field = nepLib.getField(messageHandle, "MESSAGE_TYPE");
			if (field == null || !field.contentEquals("Status")) {
				SylavexLogger.sylavexLogger.severe("getStatusMessage() bad MESSAGE_TYPE value = " + field);
			}

			field = nepLib.getField(messageHandle, "SUB_MESSAGE_TYPE");
			if (field == null || !field.contentEquals("TerminalInfo")) {
				SylavexLogger.sylavexLogger.severe("getStatusMessage() bad SUB_MESSAGE_TYPE value = " + field);
			}

			terminalSupplier = nepLib.getField(messageHandle, "TERMINAL_SUPPLIER");
			terminalModel = nepLib.getField(messageHandle, "TERMINAL_MODEL");
			serialNumber = nepLib.getField(messageHandle, "TERMINAL_SN");
			clientVersion = nepLib.getField(messageHandle, "CLIENT_VERSION");
			terminalFirmware = nepLib.getField(messageHandle, "TERMINAL_FW");

			String globalStatus = nepLib.getField(messageHandle, "GLOBAL_STATUS");
			String globalStatusString;
			if (globalStatus != null) {
				switch (globalStatus) {
					case "2":
						globalStatusString = "Refused";
						break;

					case "1":
						globalStatusString = "Success";
						break;

					default:
						globalStatusString = "Error";
						break;
				}

			} else {
				globalStatusString = "Error";
				SylavexLogger.sylavexLogger.severe("getStatusMessage() GlobalStatus error");
			}

			field = nepLib.getField(messageHandle, "OFFLINE_TRS_COUNT");
			if (field == null) {
				if (!globalStatusString.contentEquals("Success")) {
					SylavexLogger.sylavexLogger.warning("getStatusMessage() OFFLINE_TRS_COUNT value is not set");
					offlineTrsCount = -1;
				}
			} else {
				offlineTrsCount = Integer.parseInt(field);
			}

		} catch (Exception err) {
			SylavexLogger.sylavexLogger.info("getStatusMessage() " + err);
			offlineTrsCount = -1;
		}

		sendToCallback( new TerminalInformation(terminalSupplier, terminalModel, serialNumber, clientVersion, terminalFirmware, offlineTrsCount));
		SylavexLogger.sylavexLogger.info("getStatusMessage() end");
	}

	/**
	 * Handles the reply to an EftDisplay request sent by processUIRequest. The mapped status goes
	 * out in a LabeledClientHolder, which sendToCallback treats as the end of the UI request; the
	 * label stays null if an exception strikes before the status is read.
	 */
	private void getEftInteractionMessage(long messageHandle) {
		String globalStatusString = null;
		try {
			SylavexLogger.sylavexLogger.info("getEFTInteractionMessage() start");

			String field = nepLib.getField(messageHandle, "MESSAGE_NAME");
			if (field == null || !field.contentEquals("PosResponse")) {
				SylavexLogger.sylavexLogger.severe("getEFTInteractionMessage() bad MESSAGE_NAME value = " + field);
			}

			field = nepLib.getField(messageHandle, "MESSAGE_TYPE");
			if (field == null || !field.contentEquals("EftDisplay")) {
				SylavexLogger.sylavexLogger.severe("getEFTInteractionMessage() bad MESSAGE_TYPE value = " + field);
			}

			globalStatusString = nepLib.getField(messageHandle, "GLOBAL_STATUS");
			if (globalStatusString != null) {
				switch (globalStatusString) {
					case "2":
						globalStatusString = "Refused";
						break;

					case "1":
						globalStatusString = "Success";
						break;

					default:
						globalStatusString = "Error";
						break;
				}

			} else {
				globalStatusString = "Error";
				SylavexLogger.sylavexLogger.severe("getEFTInteractionMessage() GlobalStatus error");
			}

		} catch (Exception err) {
			SylavexLogger.sylavexLogger.info("getEFTInteractionMessage() " + err);
		}

		sendToCallback( new LabeledClientHolder(this, globalStatusString));
		SylavexLogger.sylavexLogger.info("getEFTInteractionMessage() end");
	}

	/**
	 * Turns any operation reply into a TransactionResponse: debit, refund, reversal, report,
	 * abort, reservation and the rest. There is no surrounding try; instead each numeric parse is
	 * guarded, so a bad value falls back to a default and the response is still sent.
	 */
	private void getTransactionMessage(long messageHandle) {
		SylavexLogger.sylavexLogger.info("getTransactionMessage() start");

		if (nepLib.getField(messageHandle, "MESSAGE_NAME") == null) {
			SylavexLogger.sylavexLogger.severe("getTransactionMessage() MESSAGE_NAME value is null");
		}

		if (nepLib.getField(messageHandle, "MESSAGE_TYPE") == null) {
			SylavexLogger.sylavexLogger.severe("getTransactionMessage() MESSAGE_TYPE value is null");
		}

		String globalStatus = nepLib.getField(messageHandle, "GLOBAL_STATUS");
		String globalStatusString;
		if (globalStatus != null) {
			switch (globalStatus) {
				case "2":
					globalStatusString = "Refused";
					break;

				case "1":
					globalStatusString = "Success";
					break;

				default:
					globalStatusString = "Error";
					break;
			}

		} else {
			globalStatusString = "Error";
			SylavexLogger.sylavexLogger.severe("getTransactionMessage() GLOBAL_STATUS value is null");
		}

		// Get the extended result code
		int index = 0;
		List<Integer> results = new ArrayList<Integer>();
		while (true) {
			// EXTENDED_RESULT entries are read from index 0 up to the first missing one. A
			// non-numeric entry is logged and skipped.
			String field = nepLib.getRepeatableField(messageHandle, "EXTENDED_RESULT", index++);
			if (field == null) {
				break;
			}
			try {
				results.add(Integer.parseInt(field));
			} catch (NumberFormatException err) {
				SylavexLogger.sylavexLogger.severe("getTransactionMessage() extendedResult " + err);
			}
		}

		String handwrittenTicket = nepLib.getField(messageHandle, "HANDWRITTEN_TICKET");
		String smsTicket = nepLib.getField(messageHandle, "SMS_TICKET");
		String holderTicket = nepLib.getField(messageHandle, "HOLDER_TICKET");
		// An absent or empty HOLDER_TICKET is replaced by MERCHANT_TICKET, so the holder ticket
		// may carry the merchant copy.
		if (holderTicket == null || holderTicket.isEmpty()) {
			holderTicket = nepLib.getField(messageHandle, "MERCHANT_TICKET");
		}
		String cardToken = nepLib.getField(messageHandle, "CARD_TOKEN");
		String authorizationNumber = nepLib.getField(messageHandle, "AUTHORIZATION_NUMBER");
		String authResponseCode = nepLib.getField(messageHandle, "AUTH_RESPONSE_CODE");
		String refMerchantTrsId = nepLib.getField(messageHandle, "REF_MERCHANT_TRS_ID");

		// Keep only the date part of the expiration date
		String expirationDate = nepLib.getField(messageHandle, "EXPIRATION_DATE");
		// indexOf > 0 requires the 'T' to come after the first character. "abcTdef" becomes "abc",
		// while a value with no 'T', or one starting with 'T', is kept whole.
		if (expirationDate != null && expirationDate.indexOf('T') > 0) {
			expirationDate = expirationDate.substring(0, expirationDate.indexOf('T'));
		}

		String privateData = nepLib.getField(messageHandle, "MERCHANT_PRIVATE_DATA");
		String maskedAccountIdentifier = nepLib.getField(messageHandle, "MASKED_ACCOUNT_IDENTIFIER");
		String merchantLabel = nepLib.getField(messageHandle, "MERCHANT_LABEL");

		boolean resultCode34Present = false;
		// Every entry is checked, so 34 anywhere in the list sets the flag.
		for (Integer result : results) {
			if (result.intValue() == 34) {
				resultCode34Present = true;
			}
		}

		// An absent or non-numeric OFFLINE_TRS_COUNT gives 0.
		int offlineTrsCount = 0;
		String offlineTrsCountString = nepLib.getField(messageHandle, "OFFLINE_TRS_COUNT");
		if (offlineTrsCountString != null) {
			try {
				offlineTrsCount = Integer.parseInt(offlineTrsCountString);
			} catch (NumberFormatException err) {
				SylavexLogger.sylavexLogger.severe("getTransactionMessage() offlineTrsCount " + err);
			}
		}

		String localTimestamp = nepLib.getField(messageHandle, "LOCAL_TIMESTAMP");
		String merchantTrsId = nepLib.getField(messageHandle, "MERCHANT_TRS_ID");

		// Boolean.parseBoolean does not throw and returns true only for "true" in any case, so "1"
		// gives false. The value stays null when the field is absent.
		Boolean signatureRequired = null;
		String signatureRequiredString = nepLib.getField(messageHandle, "SIGNATURE_REQUIRED");
		if (signatureRequiredString != null) {
			try {
				signatureRequired = Boolean.parseBoolean(signatureRequiredString);
			} catch (Exception err) {
				SylavexLogger.sylavexLogger.severe("getTransactionMessage() signatureRequired " + err);
			}
		}

		String merchantTicket = null;
		// The merchant ticket is read only when a signature is required; otherwise null is passed.
		if (signatureRequired != null && signatureRequired) {
			merchantTicket = nepLib.getField(messageHandle, "MERCHANT_TICKET");
		}

		String aid = nepLib.getField(messageHandle, "AID");
		String scheme = nepLib.getField(messageHandle, "SCHEME");

		String entryModeString = nepLib.getField(messageHandle, "ENTRY_MODE");
		int entryMode;
		// A missing, empty or non-numeric ENTRY_MODE becomes 0.
		if (entryModeString != null && !entryModeString.isEmpty()) {
			try {
				entryMode = Integer.parseInt(entryModeString);
			} catch (Exception err) {
				SylavexLogger.sylavexLogger.severe("getTransactionMessage() entryMode " + err);
				entryMode = 0;
			}
		} else {
			entryMode = 0;
		}

		// Parsed the same way as SIGNATURE_REQUIRED: null when absent, true only for "true".
		Boolean testCard = null;
		String testIndicator = nepLib.getField(messageHandle, "TEST_INDICATOR");
		if (testIndicator != null) {
			try {
				testCard = Boolean.parseBoolean(testIndicator);
			} catch (Exception err) {
				SylavexLogger.sylavexLogger.severe("getTransactionMessage() testCard " + err);
			}
		}

		long finalAmount = 0;
		// POS_FINAL_AMOUNT is parsed as a long and defaults to 0 when absent, empty or invalid. It
		// and the entry mode are set on the response after construction.
		String finalAmountString = nepLib.getField(messageHandle, "POS_FINAL_AMOUNT");
		if (finalAmountString != null && !finalAmountString.isEmpty()) {
			try {
				finalAmount = Long.parseLong(finalAmountString);
			} catch (Exception err) {
				SylavexLogger.sylavexLogger.severe("getTransactionMessage() finalAmount " + err);
			}
		}

		String applicationName = nepLib.getField(messageHandle, "APPLICATION_NAME");

		TransactionResponse response = new TransactionResponse(globalStatusString, results, authResponseCode, authorizationNumber,
				holderTicket, handwrittenTicket, smsTicket, cardToken, null, maskedAccountIdentifier, expirationDate, privateData,
				merchantLabel, resultCode34Present, offlineTrsCount, refMerchantTrsId, localTimestamp, merchantTrsId, merchantTicket,
				scheme, aid, testCard, signatureRequired, applicationName);
		response.setAmount(finalAmount);
		response.setEntryMode(entryMode);
		sendToCallback(response);
		SylavexLogger.sylavexLogger.info("getTransactionMessage() end");
	}

	/**
	 * Fills a transaction PosRequest of the given message type. The counter is incremented before
	 * setMessageId so the reply can be matched. Amount and the three currency fields are set as
	 * given; optional identifiers and data are set only when non-null and non-empty.
	 */
	private void fillTrsMessage(long messageHandle, String messageType, String amount, String currencyNumericalCode, String currencyFraction, 
			String currencyAlphaCode, String forcedCall, String posTrsId, String refPosTrsId, String privateData, String dueDate, String ticketType, 
			String siretNumber, String walletData) {
		SylavexLogger.sylavexLogger.info("fillTrsMessage() start");

		// Specify the Sylavex message name
		nepLib.setField(messageHandle, "MESSAGE_NAME", "PosRequest");

		// Specify the Sylavex message type of operation
		nepLib.setField(messageHandle, "MESSAGE_TYPE", messageType);

		messageCounter++;
		setMessageId(messageHandle);

		// With a login token, TOKEN alone identifies the session. Without one, USER and
		// MERCHANT_CODE come from the first two parts of the settings file, each skipped if empty.
		// For example ";M1;USB;" splits to ["", "M1", "USB"], so only MERCHANT_CODE is set.
		if (token != null && !token.isEmpty()) {
			nepLib.setField(messageHandle, "TOKEN", token);

		} else {
			String settingsString = ThreadUtil.readFile(SylavexLib.appContext, SETTINGS_FILE_NAME);
			if (settingsString != null) {
				String [] settings = settingsString.split(";");

				if (settings.length > 0) {
					String user = settings[0];
					if (user != null && !user.isEmpty()) {
						nepLib.setField(messageHandle, "USER", user);
					}
				}

				if (settings.length > 1) {
					String merchantCode = settings[1];
					if (merchantCode != null && !merchantCode.isEmpty()) {
						nepLib.setField(messageHandle, "MERCHANT_CODE", merchantCode);
					}
				}
			}
		}

		nepLib.setField(messageHandle, "AMOUNT", amount);
		nepLib.setField(messageHandle, "CURRENCY_CODE", currencyNumericalCode);
		nepLib.setField(messageHandle, "CURRENCY_FRACTION", currencyFraction);
		nepLib.setField(messageHandle, "CURRENCY_ALPHA", currencyAlphaCode);
		nepLib.setField(messageHandle, "TICKET_TYPE", "50");

		if (forcedCall != null && forcedCall.isEmpty() == false) {
			nepLib.setField(messageHandle, "IS_FORCED_CALL", forcedCall);
		}
		
		if (posTrsId != null && posTrsId.isEmpty() == false) {
			nepLib.setField(messageHandle, "MERCHANT_TRS_ID", posTrsId);
			// For an initial reservation, the reservation ID is the merchant transaction ID
			if (messageType != null && messageType.contentEquals("InitialReservation")) {
				nepLib.setField(messageHandle, "RESERVATION_ID", posTrsId);
			}
		}

		if (refPosTrsId != null && refPosTrsId.isEmpty() == false) {
			nepLib.setField(messageHandle, "REF_MERCHANT_TRS_ID", refPosTrsId);
		}

		if (privateData != null && privateData.isEmpty() == false) {
			nepLib.setField(messageHandle, "MERCHANT_PRIVATE_DATA", privateData);
		}
		
		if (walletData != null && walletData.isEmpty() == false) {
			nepLib.setField(messageHandle, "WALLET_DATA", walletData);
		}

		// Set the POS capabilities
		nepLib.setField(messageHandle, "POS_CAPABILITIES", "4111");

		SylavexLogger.sylavexLogger.info("fillTrsMessage() end");
	}

	/**
	 * Process login request.
	 *
	 * @param loginRequest the login request
	 */
	private void processLoginRequest(LoginRequest loginRequest) {
		// Runs a login: choose how to reach the terminal, save the settings, initialise the
		// library, then build and send the Login message. The token is cleared first, so no token
		// from an earlier session survives this login.
		SylavexLogger.sylavexLogger.info("processLoginRequest() start");
		int ret;

		this.token = null;

		// Only the first URL of the list is sent, as WEB_SERVICE_URL.
		String fallbackUrl = loginRequest.getNepwebUrlList()[0];
		String user = loginRequest.getUsername();
		String pass = loginRequest.getPassword();
		String merchantCode = loginRequest.getMerchantId();
		boolean updateActivated = loginRequest.updateActivated;

		try {
			// Configure NepLib depending on the terminal connection
			String connectionParam = "";
			if (loginRequest.getConnectedTerminal() != null && loginRequest.getConnectedTerminal().getConnectivity() == Connectivity.USB) {
				connectionParam = "USB";

			} else if (loginRequest.getTerminalIp() != null && loginRequest.getTerminalIp().isEmpty() == false) {
				connectionParam = loginRequest.getTerminalIp() + ":8888";

			} else {
				connectionParam = "BT";
				if (loginRequest.getConnectedTerminal() != null && loginRequest.getConnectedTerminal().getLabel() != null && loginRequest.getConnectedTerminal().getLabel().length() > 0) {
					connectionParam = "BT://" + loginRequest.getConnectedTerminal().getLabel();
				}
			}

			// Saved as "user;merchantCode;connectionParam;" with null parts left empty, the same
			// layout saveSettings writes.
			StringBuilder settingsSaved = new StringBuilder();
			if (user != null) {
				settingsSaved.append(user);
			}
			settingsSaved.append(';');

			if (merchantCode != null) {
				settingsSaved.append(merchantCode);
			}
			settingsSaved.append(';');

			if (connectionParam != null) {
				settingsSaved.append(connectionParam);
			}
			settingsSaved.append(';');

			ThreadUtil.writeFile(SylavexLib.appContext, SETTINGS_FILE_NAME, settingsSaved.toString());

			// A failed initialisation is thrown into the catch below only to be logged. The login
			// message is still created and sent, and its send result decides what the callback
			// sees.
			ret = nepLib.initLib(connectionParam);
			if (ret <= 0) {
				SylavexLogger.sylavexLogger.severe("AllPosClient() Unable to init NepLib, status = " + ret);
				throw new Exception("unable to init dll");

			} else {
				SylavexLogger.sylavexLogger.info("AllPosClient() Init NepLib OK");
				libInitialized = true;
			}

		} catch(Exception err) {
			SylavexLogger.sylavexLogger.severe("processLoginRequest() " + err);

			StringWriter errors = new StringWriter();
			err.printStackTrace(new PrintWriter(errors));
			SylavexLogger.sylavexLogger.severe("processLoginRequest() " + errors.toString());
		}

		// Fills the Login message field by field, exactly as fillLoginMessage does, then sends it.
		long loginRequestHandle = nepLib.createMessage();

		SylavexLogger.sylavexLogger.info("fillLoginMessage() start");

		// Specify the Sylavex message name
		ret = nepLib.setField(loginRequestHandle, "MESSAGE_NAME", "PosRequest");
		if (ret <= 0) {
			SylavexLogger.sylavexLogger.severe("fillLoginMessage() SetNepField for MESSAGE_NAME returned " + ret);
		}

		// Specify the Sylavex message type of operation
		ret = nepLib.setField(loginRequestHandle, "MESSAGE_TYPE", "Login");
		if (ret <= 0) {
			SylavexLogger.sylavexLogger.severe("fillLoginMessage() SetNepField for MESSAGE_TYPE returned " + ret);
		}

		// Message ID
		messageCounter++;
		setMessageId(loginRequestHandle);

		if (user != null) {
			ret = nepLib.setField(loginRequestHandle, "USER", user);
			if (ret <= 0) {
				SylavexLogger.sylavexLogger.warning("fillLoginMessage() SetNepField for WEB_SERVICE_URL returned " + ret);
			}
		}

		if (pass != null) {
			ret = nepLib.setField(loginRequestHandle, "PASSWORD", pass);
			if (ret <= 0) {
				SylavexLogger.sylavexLogger.warning("fillLoginMessage() SetNepField for WEB_SERVICE_URL returned " + ret);
			}
		}

		// Set the web service URL
		if (fallbackUrl != null) {
			ret = nepLib.setField(loginRequestHandle, "WEB_SERVICE_URL", fallbackUrl);
			if (ret <= 0) {
				SylavexLogger.sylavexLogger.warning("fillLoginMessage() SetNepField for WEB_SERVICE_URL returned " + ret);
			}
		}

		if (merchantCode != null) {
			ret = nepLib.setField(loginRequestHandle, "MERCHANT_CODE", merchantCode);
			if (ret <= 0) {
				SylavexLogger.sylavexLogger.warning("fillLoginMessage() SetNepField for MERCHANT_CODE returned " + ret);
			}
		}

		ret = nepLib.setField(loginRequestHandle, "UPDATE_ACTIVATED", (updateActivated ? "1" : "0"));
		if (ret <= 0) {
			SylavexLogger.sylavexLogger.warning("fillLoginMessage() SetNepField for UPDATE_ACTIVATED returned " + ret);
		}

		// Set the POS capabilities
		nepLib.setField(loginRequestHandle, "POS_CAPABILITIES", "4111");

		SylavexLogger.sylavexLogger.info("fillLoginMessage() end");

		// A negative send result reports a connection error at once, and 0 reports an
		// acknowledgement problem. A positive result leaves an Error LoginResponse in
		// pendingResponse until the real Login reply reaches sendToCallback. The handle is freed
		// in every case.
		ret = nepLib.sendMessage(loginRequestHandle);
		if (ret < 0) {
			SylavexLogger.sylavexLogger.severe("processLoginRequest() SendNepMessage() response ko : " + ret);
			sendToCallback( new LoginResponse(ResultEnumeration.ERROR.value, connectionErrorResults, null, null, -1));

		} else if (ret == 0) {
			SylavexLogger.sylavexLogger.warning("processLoginRequest() SendNepMessage() problem Ack : " + ret);
			sendToCallback( new LoginResponse(ResultEnumeration.ERROR.value, ackProblemResults, null, null, -1));

		} else {
			pendingResponse = new LoginResponse(ResultEnumeration.ERROR.value, successResults, null, null, -1);
		}

		nepLib.freeMessage(loginRequestHandle);

		SylavexLogger.sylavexLogger.info("processLoginRequest() end");
	}

	/**
	 * Dispatches a request to its processing.
	 */
	private void processRequest(SylavexRequest request) {
		lastLoginRequest = null;
		if (request instanceof LoginRequest) {
			pendingLoginRequest = (LoginRequest)request;
			lastLoginRequest = (LoginRequest)request;
			processLoginRequest((LoginRequest)request);
		} else {
			initNepLibIfNeeded();

			// A ReconciliationRequest sends a terminal-info Status, a ConfigRequest a Logout, and
			// an AbortRequest an abort.
			if (request instanceof TransactionRequest) {
				processTransactionRequest((TransactionRequest)request);
			} else if (request instanceof ReconciliationRequest) {
				processGetInfoRequest();
			} else if (request instanceof ConfigRequest) {
				processLogoutRequest();
			} else if (request instanceof AbortRequest) {
				processAbortRequest();
			} else if (request instanceof UIRequest) {
				processUIRequest((UIRequest)request);
			} else {
				SylavexLogger.sylavexLogger.severe("processRequest() request unknown");
			}
		}
	}

	/**
	 * Maps the request type to a message type and sends it. VAD variants also set SUB_MESSAGE_TYPE
	 * "VAD", and a hardware report sets "HardwareReport". An unmatched type is logged and leaves
	 * the message type null, which fillTrsMessage still writes.
	 */
	private void processTransactionRequest(TransactionRequest transactionRequest) {
		SylavexLogger.sylavexLogger.info("processTransactionRequest() start");

		long messageHandle = nepLib.createMessage();

		// Amount and currency numbers go out as decimal text, for example an amount of 1250
		// becomes "1250".
		String amount = Long.toString(transactionRequest.getAmount());
		String code = Integer.toString(transactionRequest.getCurrency().getNumericalCode());
		String currencyFraction = Integer.toString(transactionRequest.getCurrency().getFraction());
		String alphaCode = transactionRequest.getCurrency().getAlphaCode();
		// Boolean.toString gives "true" or "false", never empty, so IS_FORCED_CALL is always set
		// by fillTrsMessage.
		String forcedCall = Boolean.toString(transactionRequest.forcedCall);
		String transactionId = transactionRequest.getMerchantTransactionId();
		String refTransactionId = transactionRequest.getRefMerchantTransactionId();
		String privateData = transactionRequest.getPrivateData();
		transactionRequest.getLastDueDate();
		String walletData = transactionRequest.getWalletData();

		String messageType = null;
		switch (transactionRequest.getType()) {
		case DEBIT: 
			messageType = "Debit";
			break;
		case CAPTURE:
			messageType = "InitialReservation";
			break;
		case CREDIT: 
			messageType = "Refund";
			break;
		case VOID: 
			messageType = "Reversal";
			break;
		case DUPLICATE: 
			messageType = "ReprintLastTrs";
			break;
		case HARDWARE_REPORT: 
			messageType = "Report";
			// SUB_MESSAGE_TYPE is set before fillTrsMessage runs and is not among the fields it
			// writes, so the value stays.
			nepLib.setField(messageHandle, "SUB_MESSAGE_TYPE", "HardwareReport");
			break;
		case LAST_TRANSACTION: 
			messageType = "LastTransaction";
			break;

		case VAD_DEBIT:
		case DEBIT_VAD: 
			messageType = "Debit";
			nepLib.setField(messageHandle, "SUB_MESSAGE_TYPE", "VAD");
			break;

		case VAD_CREDIT:
		case CREDIT_VAD: 
			messageType = "Refund";
			nepLib.setField(messageHandle, "SUB_MESSAGE_TYPE", "VAD");
			break;

		case VAD_VOID:
		case VOID_VAD: 
			messageType = "Reversal";
			nepLib.setField(messageHandle, "SUB_MESSAGE_TYPE", "VAD");
			break;

		default:
			SylavexLogger.sylavexLogger.severe("processTransactionRequest() Unknow type of transaction");
			break;
		}

		fillTrsMessage(messageHandle, messageType, amount, code, currencyFraction, alphaCode, 
				forcedCall, transactionId, refTransactionId, privateData, null, null, null, walletData);

		int ret = nepLib.sendMessage(messageHandle);
		if (ret < 0) {
			SylavexLogger.sylavexLogger.severe("processTransactionRequest() SendNepMessage() response ko : " + ret);
			sendToCallback(errorResponseForCode(105)); 

		} else if (ret == 0) {
			SylavexLogger.sylavexLogger.warning("processTransactionRequest() SendNepMessage() problem Ack : " + ret);
			sendToCallback(errorResponseForCode(106));

		} else {
			// On a successful send, the server state kept by MessageProxy is cleared before the
			// pending default is stored.
			MessageProxy.clearServerState();
			this.pendingResponse = errorResponseForCode(104); // No response received from the server
		}
		nepLib.freeMessage(messageHandle);
		SylavexLogger.sylavexLogger.info("processTransactionRequest() end");
	}

	/**
	 * Writes "user;merchantCode;connectionParam;" with null parts left empty; for example user
	 * "U", merchant null and "BT" give "U;;BT;".
	 */
	private static void saveSettings(String user, String merchantCode, String connectionParam) {
		StringBuilder settingsSaved = new StringBuilder();
		if (user != null) {
			settingsSaved.append(user);
		}
		settingsSaved.append(';');

		if (merchantCode != null) {
			settingsSaved.append(merchantCode);
		}
		settingsSaved.append(';');

		if (connectionParam != null) {
			settingsSaved.append(connectionParam);
		}
		settingsSaved.append(';');

		ThreadUtil.writeFile(SylavexLib.appContext, SETTINGS_FILE_NAME, settingsSaved.toString());
	}

	/**
	 * Sends a PosAbort without advancing messageCounter, so it carries the ID of the operation in
	 * progress. A successful send leaves pendingResponse as it was; a reply typed Abort or
	 * PosAbort is parsed by getTransactionMessage.
	 */
	private void processAbortRequest() {
		SylavexLogger.sylavexLogger.info("processAbortRequest() start");

		long messageHandle = nepLib.createMessage();
		fillAbortMessage(messageHandle);

		// Send the message
		int ret = nepLib.sendMessage(messageHandle);
		if (ret < 0) {
			SylavexLogger.sylavexLogger.severe("processAbortRequest() SendNepMessage() response ko : " + ret);
			sendToCallback(errorResponseForCode(105)); 

		} else if (ret == 0) {
			SylavexLogger.sylavexLogger.warning("processAbortRequest() SendNepMessage() problem Ack : " + ret);
			sendToCallback(errorResponseForCode(106));
		}
		nepLib.freeMessage(messageHandle);
		SylavexLogger.sylavexLogger.info("processAbortRequest() end");
	}

	/**
	 * Sends an EftDisplay carrying the request's timeout and message. A failed send ends the UI
	 * request at once with a system label. A successful one leaves a "Timeout" holder pending
	 * until getEftInteractionMessage delivers the real status.
	 */
	private void processUIRequest(UIRequest uiRequest) {
		SylavexLogger.sylavexLogger.info("processUIRequest()");

		long requestHandle = nepLib.createMessage();

		// One more message sent !
		messageCounter++;
		setMessageId(requestHandle);
		// TIMEOUT is sent as the request's millisecond value in decimal text.
		nepLib.setField(requestHandle, "TIMEOUT", String.valueOf(uiRequest.getTimeoutMs()));

		nepLib.setField(requestHandle, "MESSAGE_NAME", "PosRequest");
		nepLib.setField(requestHandle, "MESSAGE_TYPE", "EftDisplay");

		// FULL_SCREEN puts the message in IMAGE; any other action type puts it in TEXT.
		if (uiRequest.getActionType() == ActionType.FULL_SCREEN) {
			nepLib.setField(requestHandle, "IMAGE", uiRequest.getMessage());
		} else {
			nepLib.setField(requestHandle, "TEXT", uiRequest.getMessage());
		}

		int ret = nepLib.sendMessage(requestHandle);
		if (ret < 0) {
			SylavexLogger.sylavexLogger.severe("processUIRequest() SendNepMessage() response ko : " + ret);
			sendToCallback( new LabeledClientHolder(this, "Sys_ConnectionError"));
		} else if (ret == 0) {
			SylavexLogger.sylavexLogger.warning("processUIRequest() SendNepMessage() problem Ack : " + ret);
			sendToCallback( new LabeledClientHolder(this, "Sys_CommunicationError"));
		} else {
			pendingResponse = new LabeledClientHolder(this, "Timeout");
		}

		nepLib.freeMessage(requestHandle);
	}

	/**
	 * Sends Logout for a ConfigRequest. A failed send reports an Error StatusResponse at once; a
	 * successful one leaves such a response pending until getLogoutMessage answers.
	 */
	private void processLogoutRequest() {
		SylavexLogger.sylavexLogger.info("processLogoutRequest() start");

		long messageHandle = nepLib.createMessage();

		nepLib.setField(messageHandle, "MESSAGE_NAME", "PosRequest");
		nepLib.setField(messageHandle, "MESSAGE_TYPE", "Logout");

		// One more message sent !
		messageCounter++;
		setMessageId(messageHandle);

		int ret = nepLib.sendMessage(messageHandle);
		if (ret < 0) {
			SylavexLogger.sylavexLogger.severe("processLogoutRequest() SendNepMessage() response ko : " + ret);
			sendToCallback( new StatusResponse(ResultEnumeration.ERROR.value, connectionErrorResults, -1));

		} else if (ret == 0) {
			SylavexLogger.sylavexLogger.warning("processLogoutRequest() SendNepMessage() problem Ack : " + ret);
			sendToCallback( new StatusResponse(ResultEnumeration.ERROR.value, ackProblemResults, -1));

		} else {
			pendingResponse = new StatusResponse(ResultEnumeration.ERROR.value, successResults, -1);
		}

		nepLib.freeMessage(messageHandle);
		SylavexLogger.sylavexLogger.info("processLogoutRequest() end");
	}

	/**
	 * Sends a Status request with sub-type TerminalInfo. Short of a real reply, the result is an
	 * empty TerminalInformation with count -1, sent at once on failure or left pending after a
	 * successful send.
	 */
	private void processGetInfoRequest() {
		SylavexLogger.sylavexLogger.info("processGetInfoRequest() start");

		long messageHandle = nepLib.createMessage();

		nepLib.setField(messageHandle, "MESSAGE_NAME", "PosRequest");
		nepLib.setField(messageHandle, "MESSAGE_TYPE", "Status");
		nepLib.setField(messageHandle, "SUB_MESSAGE_TYPE", "TerminalInfo");

		// One more message sent !
		messageCounter++;            
		setMessageId(messageHandle);

		int ret = nepLib.sendMessage(messageHandle);
		if (ret < 0) {
			SylavexLogger.sylavexLogger.severe("processGetInfoRequest() SendNepMessage() response ko : " + ret);
			sendToCallback( new TerminalInformation(null, null, null, null, null, -1));
		} else if (ret == 0) {
			SylavexLogger.sylavexLogger.warning("processGetInfoRequest() SendNepMessage() problem Ack : " + ret);
			sendToCallback( new TerminalInformation(null, null, null, null, null, -1));

		} else {
			pendingResponse = new TerminalInformation(null, null, null, null, null, -1);
		}

		nepLib.freeMessage(messageHandle);
		SylavexLogger.sylavexLogger.info("processGetInfoRequest() end");
	}

	/**
	 * Queues an abort request.
	 */
	public synchronized void abort() {
		// Queues the abort behind any waiting request; a non-empty queue is only logged. run()
		// never waits on this monitor and polls the queue instead, so the abort is taken on a
		// later pass once earlier requests are sent.
		if (!running) {
			start();
		}
		if (SylavexLogger.sylavexLogger.isLoggable(Level.INFO)) {
			SylavexLogger.sylavexLogger.info("[AllPosClient] - abort()");
		}
		if (!requestQueue.isEmpty()) {
			SylavexLogger.sylavexLogger.severe("[AllPosClient] - abort() there is already a request in the list!!!");
		}
		requestQueue.add(new AbortRequest());

		notify();
	}

	private void markUiRequestEnded() {
		uiRequestEnded = true;
	}

	/**
	 * Sets both name and type to PosAbort and reuses the current counter value as MESSAGE_ID.
	 */
	private void fillAbortMessage(long messageHandle) {
		SylavexLogger.sylavexLogger.info("fillAbortMessage() start");
		int ret;

		ret = nepLib.setField(messageHandle, "MESSAGE_NAME", "PosAbort");
		if (ret <= 0) {
			SylavexLogger.sylavexLogger.warning("fillAbortMessage() SetNepField for MESSAGE_NAME returned " + ret);
		}

		ret = nepLib.setField(messageHandle, "MESSAGE_TYPE", "PosAbort");
		if (ret <= 0) {
			SylavexLogger.sylavexLogger.warning("fillAbortMessage() SetNepField for MESSAGE_TYPE returned " + ret);
		}

		setMessageId(messageHandle);
		SylavexLogger.sylavexLogger.info("fillAbortMessage() end");
	}

	@Override
	public void run() {
		running = true;
		SylavexLogger.sylavexLogger.info("[AllPosClient] - run()");
		// Handle that receives incoming message bodies; 0 means none is allocated. It is freed
		// while the library is down and recreated after each handled message or receive error.
		long loginRequestHandle = 0;
		SylavexRequest currentRequest;
		int ret;

		try {
			while (running) {
				if (!requestQueue.isEmpty()) {
					// Requests are handled first in, first out. Each is sent without waiting for
					// its reply, which arrives later through the polling branch.
					currentRequest = requestQueue.remove(0);

					// ---- Process request ----
					lastLoginRequest = null;
					if (currentRequest instanceof LoginRequest) {
						pendingLoginRequest = (LoginRequest)currentRequest;
						lastLoginRequest = (LoginRequest)currentRequest;
						processLoginRequest((LoginRequest)currentRequest);
					} else {
						initNepLibIfNeeded();

						if (currentRequest instanceof TransactionRequest) {
							// Inline form of processTransactionRequest: map the type, fill, send,
							// then record the send result.
							SylavexLogger.sylavexLogger.info("processTransactionRequest() start");

							long messageHandle = nepLib.createMessage();

							// Fill the transaction message constructed with the transactionRequest parameter
							TransactionRequest transactionRequest = (TransactionRequest)currentRequest;

							String amount = Long.toString(transactionRequest.getAmount());
							String code = Integer.toString(transactionRequest.getCurrency().getNumericalCode());
							String currencyFraction = Integer.toString(transactionRequest.getCurrency().getFraction());
							String alphaCode = transactionRequest.getCurrency().getAlphaCode();
							String forcedCall = Boolean.toString(transactionRequest.forcedCall);
							String transactionId = transactionRequest.getMerchantTransactionId();
							String refTransactionId = transactionRequest.getRefMerchantTransactionId();
							String privateData = transactionRequest.getPrivateData();
							transactionRequest.getLastDueDate();
							String walletData = transactionRequest.getWalletData();

							String messageType = null;
							switch (transactionRequest.getType()) {
							case DEBIT: 
								messageType = "Debit";
								break;
							case CAPTURE:
								messageType = "InitialReservation";
								break;
							case CREDIT: 
								messageType = "Refund";
								break;
							case VOID: 
								messageType = "Reversal";
								break;
							case DUPLICATE: 
								messageType = "ReprintLastTrs";
								break;
							case HARDWARE_REPORT: 
								messageType = "Report";
								nepLib.setField(messageHandle, "SUB_MESSAGE_TYPE", "HardwareReport");
								break;
							case LAST_TRANSACTION: 
								messageType = "LastTransaction";
								break;

							case VAD_DEBIT:
							case DEBIT_VAD: 
								messageType = "Debit";
								nepLib.setField(messageHandle, "SUB_MESSAGE_TYPE", "VAD");
								break;

							case VAD_CREDIT:
							case CREDIT_VAD: 
								messageType = "Refund";
								nepLib.setField(messageHandle, "SUB_MESSAGE_TYPE", "VAD");
								break;

							case VAD_VOID:
							case VOID_VAD: 
								messageType = "Reversal";
								nepLib.setField(messageHandle, "SUB_MESSAGE_TYPE", "VAD");
								break;

							default:
								SylavexLogger.sylavexLogger.severe("processTransactionRequest() Unknow type of transaction");
								break;
							}

							fillTrsMessage(messageHandle, messageType, amount, code, currencyFraction, alphaCode, 
									forcedCall, transactionId, refTransactionId, privateData, null, null, null, walletData);

							ret = nepLib.sendMessage(messageHandle);
							if (ret < 0) {
								SylavexLogger.sylavexLogger.severe("processTransactionRequest() SendNepMessage() response ko : " + ret);
								sendToCallback(errorResponseForCode(105)); 

							} else if (ret == 0) {
								SylavexLogger.sylavexLogger.warning("processTransactionRequest() SendNepMessage() problem Ack : " + ret);
								sendToCallback(errorResponseForCode(106));

							} else {
								MessageProxy.clearServerState();
								this.pendingResponse = errorResponseForCode(104); // No response received from the server
							}
							nepLib.freeMessage(messageHandle);
							SylavexLogger.sylavexLogger.info("processTransactionRequest() end");

						} else if (currentRequest instanceof ReconciliationRequest) {
							// Construct a Sylavex terminal info request
							SylavexLogger.sylavexLogger.info("processGetInfoRequest() start");

							// Inline form of processGetInfoRequest, used for a
							// ReconciliationRequest.
							long messageHandle = nepLib.createMessage();

							nepLib.setField(messageHandle, "MESSAGE_NAME", "PosRequest");
							nepLib.setField(messageHandle, "MESSAGE_TYPE", "Status");
							nepLib.setField(messageHandle, "SUB_MESSAGE_TYPE", "TerminalInfo");

							// One more message sent !
							messageCounter++;            
							setMessageId(messageHandle);

							ret = nepLib.sendMessage(messageHandle);
							if (ret < 0) {
								SylavexLogger.sylavexLogger.severe("processGetInfoRequest() SendNepMessage() response ko : " + ret);
								sendToCallback( new TerminalInformation(null, null, null, null, null, -1));
							} else if (ret == 0) {
								SylavexLogger.sylavexLogger.warning("processGetInfoRequest() SendNepMessage() problem Ack : " + ret);
								sendToCallback( new TerminalInformation(null, null, null, null, null, -1));

							} else {
								pendingResponse = new TerminalInformation(null, null, null, null, null, -1);
							}

							nepLib.freeMessage(messageHandle);
							SylavexLogger.sylavexLogger.info("processGetInfoRequest() end");
							
						} else if (currentRequest instanceof ConfigRequest) {
							// Inline form of processLogoutRequest, used for a ConfigRequest.
							SylavexLogger.sylavexLogger.info("processLogoutRequest() start");

							long messageHandle = nepLib.createMessage();

							nepLib.setField(messageHandle, "MESSAGE_NAME", "PosRequest");
							nepLib.setField(messageHandle, "MESSAGE_TYPE", "Logout");

							// One more message sent !
							messageCounter++;
							setMessageId(messageHandle);

							ret = nepLib.sendMessage(messageHandle);
							if (ret < 0) {
								SylavexLogger.sylavexLogger.severe("processLogoutRequest() SendNepMessage() response ko : " + ret);
								sendToCallback( new StatusResponse(ResultEnumeration.ERROR.value, connectionErrorResults, -1));

							} else if (ret == 0) {
								SylavexLogger.sylavexLogger.warning("processLogoutRequest() SendNepMessage() problem Ack : " + ret);
								sendToCallback( new StatusResponse(ResultEnumeration.ERROR.value, ackProblemResults, -1));

							} else {
								pendingResponse = new StatusResponse(ResultEnumeration.ERROR.value, successResults, -1);
							}

							nepLib.freeMessage(messageHandle);
							SylavexLogger.sylavexLogger.info("processLogoutRequest() end");

						} else if (currentRequest instanceof AbortRequest) {
							// Inline form of processAbortRequest. The counter is not advanced, so
							// the abort shares the current operation's ID.
							SylavexLogger.sylavexLogger.info("processAbortRequest() start");

							long messageHandle = nepLib.createMessage();
							fillAbortMessage(messageHandle);

							// Send the message
							ret = nepLib.sendMessage(messageHandle);
							if (ret < 0) {
								SylavexLogger.sylavexLogger.severe("processAbortRequest() SendNepMessage() response ko : " + ret);
								sendToCallback(errorResponseForCode(105)); 

							} else if (ret == 0) {
								SylavexLogger.sylavexLogger.warning("processAbortRequest() SendNepMessage() problem Ack : " + ret);
								sendToCallback(errorResponseForCode(106));
							}
							nepLib.freeMessage(messageHandle);
							SylavexLogger.sylavexLogger.info("processAbortRequest() end");

						} else if (currentRequest instanceof UIRequest) {
							// Inline form of processUIRequest, with the same IMAGE or TEXT choice
							// and the same pending "Timeout" holder.
							UIRequest uiRequest = (UIRequest)currentRequest;
							SylavexLogger.sylavexLogger.info("processUIRequest()");

							long requestHandle = nepLib.createMessage();

							// One more message sent !
							messageCounter++;
							setMessageId(requestHandle);
							nepLib.setField(requestHandle, "TIMEOUT", String.valueOf(uiRequest.getTimeoutMs()));

							nepLib.setField(requestHandle, "MESSAGE_NAME", "PosRequest");
							nepLib.setField(requestHandle, "MESSAGE_TYPE", "EftDisplay");

							if (uiRequest.getActionType() == ActionType.FULL_SCREEN) {
								nepLib.setField(requestHandle, "IMAGE", uiRequest.getMessage());
							} else {
								nepLib.setField(requestHandle, "TEXT", uiRequest.getMessage());
							}

							ret = nepLib.sendMessage(requestHandle);
							if (ret < 0) {
								SylavexLogger.sylavexLogger.severe("processUIRequest() SendNepMessage() response ko : " + ret);
								sendToCallback( new LabeledClientHolder(this, "Sys_ConnectionError"));
							} else if (ret == 0) {
								SylavexLogger.sylavexLogger.warning("processUIRequest() SendNepMessage() problem Ack : " + ret);
								sendToCallback( new LabeledClientHolder(this, "Sys_CommunicationError"));
							} else {
								pendingResponse = new LabeledClientHolder(this, "Timeout");
							}

							nepLib.freeMessage(requestHandle);

						} else {
							SylavexLogger.sylavexLogger.severe("processRequest() request unknown");
						}
					}

					// ---- END request processing ----

					if (!requestQueue.isEmpty()) {
						// Only logged; the waiting request is taken on the next pass.
						SylavexLogger.sylavexLogger.info("[AllPosClient] - run() there is already a waiting request to proceed !");
					}

				} else if (!libInitialized) {
					// No receive is attempted while the library is down. Freeing the handle here
					// makes the next polling pass allocate a new one against the reinitialised
					// library.
					ThreadUtil.sleep(100);
					if (loginRequestHandle != 0) {
						nepLib.freeMessage(loginRequestHandle);
						loginRequestHandle = 0;
					}

				} else {

					// The handle is created lazily on the first polling pass after initialisation.
					if (loginRequestHandle == 0) {
						loginRequestHandle = nepLib.createMessage();
					}

					// Wait for a message from the terminal
					if (nepLib.physicalInterface == null) {
						SylavexLogger.sylavexLogger.severe("ReceiveNepMessage() library not initialized step 1");
						ret = -1;

					} else if (nepLib.proxy == null) {
						SylavexLogger.sylavexLogger.severe("ReceiveNepMessage() library not initialized step 2");
						ret = -1;

					} else {
						// The handle must be registered in nepLib.messages. The received body is
						// copied into that NepMessage, and dealMessage is then given the same
						// handle.
						NepMessage message = nepLib.messages.get(loginRequestHandle);
						if (message == null) {
							SylavexLogger.sylavexLogger.severe("ReceiveNepMessage() message not found");
							ret = -1;

						} else {
							MessageProxy proxy = nepLib.proxy;
							ret = 0;
							long startTime = System.currentTimeMillis();
							// Polls until a message body has been copied into the receive handle
							// (ret becomes 1) or 10 ms have passed since startTime.
							do {
								// messageLock is held only around the list access; the 1 ms sleep
								// happens outside it.
								proxy.messageLock.lock();
								if (!proxy.pendingMessages.isEmpty()) {
									// Messages are taken oldest first, one per pass.
									NepMessage received = proxy.pendingMessages.get(0);
									proxy.pendingMessages.remove(0);
									message.message = received.message;
									ret = 1;
								}
								proxy.messageLock.unlock();
								if (ret == 0) {
									ThreadUtil.sleep(1);
								}
							} while (ret == 0 && !ThreadUtil.isElapsed(startTime, 10));

							if (ret == 1) {
								SylavexLogger.sylavexLogger.info("Message Received : " + message.message);
							}
						}
					}

					if (ret != 0) {
						if (SylavexLogger.sylavexLogger.isLoggable(Level.FINE)) {
							SylavexLogger.sylavexLogger.fine("ReceiveNepMessage() returned " + ret);
						}
					}

					// On an error, wait 50 ms and swap in a fresh handle before polling again.
					// When nothing arrived within the window (ret 0), the loop simply repeats.
					if (ret < 0) {
						SylavexLogger.sylavexLogger.warning("run() ReceiveNepMessage error, status = " + ret);
						ThreadUtil.sleep(50);
						nepLib.freeMessage(loginRequestHandle);
						loginRequestHandle = nepLib.createMessage();

					} else if (ret != 0) {
						SylavexLogger.sylavexLogger.info("run() ReceiveNepMessage Message received");

						// Deal the received message
						dealMessage(loginRequestHandle);

						// After dealMessage returns, the handle is freed and replaced, so the next
						// message starts from an empty one.
						nepLib.freeMessage(loginRequestHandle);
						loginRequestHandle = nepLib.createMessage();
					}
				}
			}
			// Reached once running turns false, for example after shutdown().
			SylavexLogger.sylavexLogger.severe("[AllPosClient] - run() leave loop");

		} catch (Exception err) {
			err.printStackTrace();
			SylavexLogger.sylavexLogger.severe("[AllPosClient] - Stopped" + err.getMessage());
			running = false;
		}
	}

	/**
	 * Sends and logs by result class (negative, zero or positive) and returns the raw result. It
	 * is used for the EftResponse acknowledgements, whose results the handlers do not check.
	 */
	private static int sendNepMessage(long messageHandle) {
		SylavexLogger.sylavexLogger.info("send() start");
		int ret;

		ret = nepLib.sendMessage(messageHandle);

		if (ret < 0) {
			SylavexLogger.sylavexLogger.severe("send() SendNepMessage() response ko : " + ret);
		} else if (ret == 0) {
			SylavexLogger.sylavexLogger.warning("[ DEBUG ] :: send() SendNepMessage() problem Ack : " + ret);
		} else {
			SylavexLogger.sylavexLogger.info("send() SendNepMessage() response ok : " + ret);
		}
		SylavexLogger.sylavexLogger.info("send() end");

		return ret;

	}

	/**
	 * Returns 1 when MESSAGE_ID equals the current messageCounter as text, and -1 otherwise. With
	 * messageCounter 5, "5" matches while "4" or "05" does not.
	 */
	private int analyseMessageId(long messageHandle) {
		int retCode = -1;

		if (SylavexLogger.sylavexLogger.isLoggable(Level.FINE)) {
			SylavexLogger.sylavexLogger.fine("analyse() start");
		}

		String messageIdValue = nepLib.getField(messageHandle, "MESSAGE_ID");
		if (messageIdValue == null) {
			SylavexLogger.sylavexLogger.severe("analyse() MESSAGE_ID value is null");

		} else if (!messageIdValue.contentEquals(Integer.toString(messageCounter))) {
			SylavexLogger.sylavexLogger.severe("message ID incorrect =>  actuel = " + messageIdValue + " , expected " + messageCounter );

		} else {
			retCode = 1;
			if (SylavexLogger.sylavexLogger.isLoggable(Level.FINE)) {
				SylavexLogger.sylavexLogger.fine("analyse() field MESSAGE_ID = " + messageIdValue);
			}
		}

		if (SylavexLogger.sylavexLogger.isLoggable(Level.FINE)) {
			SylavexLogger.sylavexLogger.fine("analyse() end");
		}

		return retCode;
	}

	/**
	 * Writes messageCounter as MESSAGE_ID without changing it. Request senders increment first;
	 * acknowledgements and aborts reuse the current value.
	 */
	private void setMessageId(long messageHandle) {

		int ret;
		String messageIdValue = Integer.toString(messageCounter);

		ret = nepLib.setField(messageHandle, "MESSAGE_ID", messageIdValue);
		if (ret <= 0) {
			SylavexLogger.sylavexLogger.severe("setMessageID() SetNepField for MESSAGE_ID returned " + ret);
		}
	}

	/**
	 * Inits the service.
	 */
	private void init(UICallback callback, Logger externalLogger, Context context, boolean pDebugMode) { 
		// Wires this client into static hooks: SylavexLib gets this object as its UI callback plus
		// the app context, NspProtocol gets this client, and the external logger becomes the
		// library logger. These are overwritten on each construction, so the latest client holds
		// them all.
		this.callback = callback;
		SylavexLib.uiCallback = this;
		
		SylavexLib.appContext = context;

		SylavexLogger.setLogger(externalLogger);

		SylavexLogger.sylavexLogger.info("Sylavex Android all POS library: " +  VERSION + REVISION);

		// The watchdog is created once per process and follows the last client constructed.
		if (libraryWorker == null) {
			libraryWorker = new WatchdogTask(this);
			new Thread(libraryWorker).start();
		}
		libraryWorker.client = this;

		NspProtocol.allPosClient = this;
	}



	/**
	 * Gets the transaction type.
	 *
	 * @param messageHandle the received message
	 * @return the transaction type
	 */
	private static PosOperation getTransactionType(long messageHandle) {
		// Maps MESSAGE_TYPE text to a PosOperation by exact comparison. Both "Abort" and
		// "PosAbort" become ABANDON; a zero handle, a missing type or unlisted text give UNKNOWN.
		String transactionType;
		PosOperation retCode;

		if (SylavexLogger.sylavexLogger.isLoggable(Level.FINE)) {
			SylavexLogger.sylavexLogger.fine("getTransactionType() start" );
		}

		if (messageHandle == 0) {
			SylavexLogger.sylavexLogger.warning("getTransactionType() nepMessageReception = NULL");
			retCode = PosOperation.UNKNOWN;

		} else {

			// get type from the message
			transactionType = nepLib.getField(messageHandle, "MESSAGE_TYPE");
			if (transactionType == null) {
				SylavexLogger.sylavexLogger.warning("getTransactionType() no type received");
				retCode = PosOperation.UNKNOWN;

			} else {
				if (transactionType.contentEquals("Login")) {
					retCode = PosOperation.LOGIN;
				} else if (transactionType.contentEquals("Logout")) {
					retCode = PosOperation.LOGOUT;
				} else if (transactionType.contentEquals("Status")) {
					retCode = PosOperation.STATUS;
				} else if (transactionType.contentEquals("ReprintLastTrs")) {
					retCode = PosOperation.REPRINTLASTTRS;
				} else if (transactionType.contentEquals("Reconciliation")) {
					retCode = PosOperation.RECONCILIATION;
				} else if (transactionType.contentEquals("RemoteParameterization")) {
					retCode = PosOperation.REMOTEPARAMETERIZATION;
				} else if (transactionType.contentEquals("Debit")) {
					retCode = PosOperation.DEBIT;
				} else if (transactionType.contentEquals("Refund")) {
					retCode = PosOperation.REFUND;
				} else if (transactionType.contentEquals("Reversal")) {
					retCode = PosOperation.REVERSAL;
				} else if (transactionType.contentEquals("Abort")) {
					retCode = PosOperation.ABANDON;
				} else if (transactionType.contentEquals("PosDisplay")) {
					retCode = PosOperation.INTERACTION_POSDISPLAY;
				} else if (transactionType.contentEquals("PosQuestion")) {
					retCode = PosOperation.INTERACTION_POSQUESTION;
				} else if (transactionType.contentEquals("PosEntry")) {
					retCode = PosOperation.INTERACTION_POSENTRY;
				} else if (transactionType.contentEquals("PosMenu")) {
					retCode = PosOperation.INTERACTION_POSMENU;
				} else if (transactionType.contentEquals("PosPrint")) {
					retCode = PosOperation.INTERACTION_POSPRINT;
				} else if (transactionType.contentEquals("Report")) {
					retCode = PosOperation.REPORT;
				} else if (transactionType.contentEquals("PosAbort")) {
					retCode = PosOperation.ABANDON;
				} else if (transactionType.contentEquals("LastTransaction")) {
					retCode = PosOperation.LAST_TRANSACTION;
				} else if (transactionType.contentEquals("InitialReservation")) {
					retCode = PosOperation.INITIAL_RESERVATION;
				} else if (transactionType.contentEquals("EftDisplay")) {
					retCode = PosOperation.INTERACTION_EFTDISPLAY;
				} else {
					SylavexLogger.sylavexLogger.severe("getTransactionType() type unknown \n");
					retCode = PosOperation.UNKNOWN;
				}
				SylavexLogger.sylavexLogger.info("getTransactionType() type = " + retCode);
				if (SylavexLogger.sylavexLogger.isLoggable(Level.FINE)) {
					SylavexLogger.sylavexLogger.fine("getTransactionType() end");
				}
			}
		}

		return retCode;
	}

	/**
	 * Routes by MESSAGE_NAME: "PosResponse" is a reply to a request sent here, and "EftRequest" is
	 * the terminal asking for user interaction. Any other name, or none, returns -1, and run()
	 * ignores the result.
	 */
	private int dealMessage(long messageHandle) { 
		int retCode = -1;

		SylavexLogger.sylavexLogger.info("dealMessage() start");

		// A wrong message ID is only logged
		analyseMessageId(messageHandle);

		// Get message name value
		String messageName = nepLib.getField(messageHandle, "MESSAGE_NAME");
		if (messageName == null) {
			SylavexLogger.sylavexLogger.severe("dealMessage() MessageName null");

		} else  {
			switch (messageName) {

				// Server response
				case "PosResponse":
					retCode = dealPosResponse(messageHandle);
					break;

					// User interaction
				case "EftRequest":
					retCode = dealInteraction(messageHandle);
					break;
			}
		}

		SylavexLogger.sylavexLogger.info("dealMessage() end");

		return retCode;
	}

	/** handles a Sylavex pos response (login, logout, get info or trs)
	 *  @param messageHandle Sylavex message
	 */
	private int dealPosResponse(long messageHandle) {
		// Returns 1 when the type has a parser and -1 otherwise. An unknown type produces no
		// callback, so pendingResponse stays set.
		int traitAfterPosResponse = -1;

		SylavexLogger.sylavexLogger.info("dealPosResponse() start");

		// Get the transaction type
		PosOperation transactionType = getTransactionType(messageHandle);

		// Choose the convenient treatment of the Sylavex operation
		switch (transactionType) {
		case LOGIN:
			getLoginMessage(messageHandle);
			traitAfterPosResponse = 1;
			break;

		case LOGOUT:
			getLogoutMessage(messageHandle);
			traitAfterPosResponse = 1;
			break;

		case STATUS:
			getStatusMessage(messageHandle);
			traitAfterPosResponse = 1;
			break;

		case REPORT: // for Report only
			getTransactionMessage(messageHandle);
			traitAfterPosResponse = 1;
			break;

		// These operation replies all share the TransactionResponse layout.
		case REPRINTLASTTRS:
		case RECONCILIATION:
		case REMOTEPARAMETERIZATION:
		case DEBIT:
		case REFUND:
		case REVERSAL:
		case ABANDON:
		case LAST_TRANSACTION:
		case INITIAL_RESERVATION:
			getTransactionMessage(messageHandle);
			traitAfterPosResponse = 1;
			break;

		case INTERACTION_EFTDISPLAY:
			getEftInteractionMessage(messageHandle);
			traitAfterPosResponse = 1;
			break;

		default:
			SylavexLogger.sylavexLogger.severe("dealPosResponse() Message type unknown");
			break;
		}

		SylavexLogger.sylavexLogger.info("dealPosResponse() end");
		return traitAfterPosResponse;

	}

	/**Handle a Sylavex pos display.
	 * @param messageHandle Sylavex message
	 */
	private int dealPosDisplay(long messageHandle) {
		// Shows a terminal display message through the UI callback and acknowledges it. Known
		// texts map to a MessageCode, which is also stored in messageCode for the firmware-update
		// check in getLoginMessage; other texts get UNKNOWN but are still shown. Returns 1 in
		// every case.
		String text;
		int traitAfterPosDisplay = 0;

		if (SylavexLogger.sylavexLogger.isLoggable(Level.FINE)) {
			SylavexLogger.sylavexLogger.fine("dealPosDisplay() start");
		}

		try {
			text = nepLib.getField(messageHandle, "TEXT");
			if (text == null) {
				SylavexLogger.sylavexLogger.severe("dealPosDisplay() TEXT value is null and mandatory");

			} else {
				MessageCode code;
				// Matching is exact, line breaks included, so "SAISIE CODE EN COURS" on one line
				// falls to UNKNOWN.
				switch (text) {

				case "INSEREZ CARTE":
				case "PRESENTEZ CARTE":
					code = MessageCode.CARD_ENTRY_PROMPTED;
					break;

				case "PATIENTEZ":
					code = MessageCode.PLEASE_WAIT;
					break;

				case "SAISIE CODE\nEN COURS":
					code = MessageCode.PIN_ENTRY_PROMPTED;
					break;

				case "AUTOR EN COURS":
					code = MessageCode.AUTOR_IN_PROGRESS;
					break;

				case "PAIEMENT ACCEPTE\n\nSIGNATURE":
					code = MessageCode.PAYMENT_ACCEPTED_WITH_SIGNATURE;
					break;

				case "PAIEMENT ACCEPTE":
					code = MessageCode.PAYMENT_ACCEPTED;
					break;

				case "CREDIT REFUSE":
					code = MessageCode.CREDIT_DECLINED;
					break;

				case "ANNUL REFUSEE":
					code = MessageCode.REVERSAL_DECLINED;
					break;

				case "PAIEMENT REFUSE":
					code = MessageCode.PAYMENT_DECLINED;
					break;

				case "RETIREZ CARTE":
					code = MessageCode.REMOVE_CARD_PROMPTED;
					break;

				case "CARTE ARRACHEE":
					code = MessageCode.CARD_REMOVED;
					break;

				case "ABANDON":
					code = MessageCode.USER_ABORT;
					break;

				case "CARTE BLOQUEE":
					code = MessageCode.BLOCKED_CARD;
					break;

				case "DATE DEBUT INVAL":
					code = MessageCode.CARD_NOT_YET_VALID;
					break;

				case "REFUS EMETTEUR":
					code = MessageCode.AUTOR_ERROR;
					break;

				case "MISE A JOUR DE L'APPLICATION\nEN COURS...\n":
					code = MessageCode.POSMATE_FIRMWARE_UPDATE;
					break;

				default:
					code = MessageCode.UNKNOWN;
					break;
				}

				messageCode = code;

				if (SylavexLogger.sylavexLogger.isLoggable(Level.INFO)) {
					SylavexLogger.sylavexLogger.info("ActionType.MESSAGE : " + text + code);
				}
				// The UIRequest passes through postUIRequest, so silent mode drops it. The
				// acknowledgement still reports success, because traitAfterPosDisplay does not
				// depend on the answer.
				sendToCallback( new UIRequest(ActionType.MESSAGE, text, code));
				traitAfterPosDisplay = 1;
			}

		} catch (Exception err) {
			SylavexLogger.sylavexLogger.severe("dealPosDisplay() " + err);
		}

		// The acknowledgement is skipped only when NO_ACK is exactly "1". Otherwise it carries
		// GLOBAL_STATUS "1" when TEXT was present and "4" when it was missing or handling threw.
		String noAck = nepLib.getField(messageHandle, "NO_ACK");
		if (noAck == null || !noAck.contentEquals("1")) {
			if (SylavexLogger.sylavexLogger.isLoggable(Level.FINE)) {
				SylavexLogger.sylavexLogger.fine("dealPosDisplay() ack needed");
			}

			long messageAck = nepLib.createMessage();

			nepLib.setField(messageAck, "MESSAGE_NAME", "EftResponse");
			nepLib.setField(messageAck, "MESSAGE_TYPE", "PosDisplay");
			setMessageId(messageAck);

			String globalStatus = traitAfterPosDisplay != 0 ? "1" : "4";
			nepLib.setField(messageAck, "GLOBAL_STATUS", globalStatus);

			sendNepMessage(messageAck);

			nepLib.freeMessage(messageAck);

		}

		if (SylavexLogger.sylavexLogger.isLoggable(Level.FINE)) {
			SylavexLogger.sylavexLogger.fine("dealPosDisplay() end");
		}

		return 1;
	}

	/**Handle a Sylavex pos menu.
	 * @param messageHandle Sylavex message
	 */
	private int dealPosMenu(long messageHandle) {
		// Asks the UI callback to pick an entry from the terminal's menu and returns the answer in
		// an EftResponse, which is always sent. A missing TIMEOUT or option list, an unparsable
		// timeout, a null answer or silent mode all give GLOBAL_STATUS "4" without INPUT_TEXT.
		SylavexLogger.sylavexLogger.info("dealPosMenu() start");

		String response = null;
		try {
			// text
			String text = nepLib.getField(messageHandle, "TEXT");
			if (text == null) {
				SylavexLogger.sylavexLogger.warning("dealPosMenu() TEXT value is not set");
				text = "";
			}

			// timeOut
			String timeOutStr = nepLib.getField(messageHandle, "TIMEOUT");
			if (timeOutStr != null) {

				// inputTextList
				int index = 0;
				boolean authNeeded = false;
				List<String> inputTextList = new ArrayList<String>();
				while(true) {
					// Options and their AUTH_NEEDED flags are read in pairs from index 0 until the
					// first missing INPUT_TEXT. Authentication is required for the whole menu if
					// any option's flag is "1".
					String inputText = nepLib.getRepeatableField(messageHandle, "INPUT_TEXT", index);
					if(inputText == null) {
						break;                    
					}

					// authNeeded
					String field = nepLib.getRepeatableField(messageHandle, "AUTH_NEEDED", index);
					if (field == null) {
						SylavexLogger.sylavexLogger.severe("dealPosMenu() AUTH_NEEDED value is null");
					} else if ("1".contentEquals(field)) {
						authNeeded = true;
					}
					index++;
					inputTextList.add(inputText);
				}

				if (inputTextList.isEmpty()) {
					SylavexLogger.sylavexLogger.severe("dealPosMenu() mandatory INPUT_TEXT value is not set");

				} else {
					if (SylavexLogger.sylavexLogger.isLoggable(Level.INFO)) {
						SylavexLogger.sylavexLogger.info("ActionType.MENU : " + text);
					}
					response = sendToCallback( new UIRequest(ActionType.MENU, text, 
							Long.parseLong(timeOutStr), authNeeded, inputTextList.toArray( new String[inputTextList.size()]), MessageCode.UNKNOWN));
				}

			} else {
				SylavexLogger.sylavexLogger.severe("dealPosMenu() mandatory TIMEOUT value is not set");
			}

		} catch (Exception err) {
			SylavexLogger.sylavexLogger.severe("dealPosMenu() " + err);
		}

		// Send the back answer
		long messageAck = nepLib.createMessage();

		nepLib.setField(messageAck, "MESSAGE_NAME", "EftResponse");
		nepLib.setField(messageAck, "MESSAGE_TYPE", "PosMenu");
		setMessageId(messageAck);

		String globalStatus = response != null ? "1" : "4";
		nepLib.setField(messageAck, "GLOBAL_STATUS", globalStatus);

		// The callback's answer is sent back unchanged as INPUT_TEXT.
		if (response != null) {
			nepLib.setField(messageAck, "INPUT_TEXT", response);
		}

		sendNepMessage(messageAck);

		nepLib.freeMessage(messageAck);

		SylavexLogger.sylavexLogger.info("dealPosMenu() end");
		
		return 1;
	}

	/**Handle a Sylavex pos question.
	 * @param messageHandle Sylavex message
	 */
	private int dealPosQuestion(long messageHandle) {
		// Same flow as dealPosMenu, but the prompt is a question; text containing "TRANSACTION EN
		// DOUBLE" is tagged REFERRAL_NUMBER for the UI.
		SylavexLogger.sylavexLogger.info("dealPosQuestion() start");

		String response = null;
		try {
			// text
			String text = nepLib.getField(messageHandle, "TEXT");
			if (text == null) {
				SylavexLogger.sylavexLogger.severe("dealPosQuestion() TEXT value is not set");
				text = "";
			}

			// timeOut
			String timeOutStr = nepLib.getField(messageHandle, "TIMEOUT");
			if (timeOutStr != null) {

				// inputTextList
				int index = 0 ;
				boolean authNeeded = false;
				List<String> inputTextList = new ArrayList<String>();
				while (true) {
					String inputText = nepLib.getRepeatableField(messageHandle, "INPUT_TEXT", index);
					if (inputText == null) {
						break;
					}
					// authNeeded
					String field = nepLib.getRepeatableField(messageHandle, "AUTH_NEEDED", index);
					if (field == null) {
						SylavexLogger.sylavexLogger.severe("dealPosQuestion() AUTH_NEEDED value is null");
					} else if ("1".contentEquals(field)) {
						authNeeded = true;
					}
					index ++;
					inputTextList.add(inputText);
				}

				if (inputTextList.isEmpty()) {
					SylavexLogger.sylavexLogger.severe("dealPosQuestion() mandatory INPUT_TEXT value is not set");

				} else {

					MessageCode code = MessageCode.UNKNOWN;
					if (text.contains("TRANSACTION EN DOUBLE")) {
						code = MessageCode.REFERRAL_NUMBER;
					}
					
					if (SylavexLogger.sylavexLogger.isLoggable(Level.INFO)) {
						SylavexLogger.sylavexLogger.info("ActionType.QUESTION : " + text);
					}
					response = sendToCallback( new UIRequest(ActionType.QUESTION, text, 
							Long.parseLong(timeOutStr), authNeeded, inputTextList.toArray(new String[inputTextList.size()]), code));
				}

			} else {
				SylavexLogger.sylavexLogger.severe("dealPosQuestion() mandatory TIMEOUT value is not set");
			}

		} catch (Exception err) {
			SylavexLogger.sylavexLogger.severe("dealPosQuestion() " + err);
		}

		// Send the back answer
		long messageAck = nepLib.createMessage();

		nepLib.setField(messageAck, "MESSAGE_NAME", "EftResponse");
		nepLib.setField(messageAck, "MESSAGE_TYPE", "PosQuestion");
		setMessageId(messageAck);

		String globalStatus = response != null ? "1" : "4";
		nepLib.setField(messageAck, "GLOBAL_STATUS", globalStatus);

		if (response != null) {
			nepLib.setField(messageAck, "INPUT_TEXT", response);
		}

		sendNepMessage(messageAck);

		nepLib.freeMessage(messageAck);

		SylavexLogger.sylavexLogger.info("dealPosQuestion() end");
		
		return 1;
	}

	/**Handle a Sylavex pos entry.
	 * @param messageHandle Sylavex message
	 */
	private int dealPosEntry(long messageHandle) {
		// Asks the UI for keyed input with Valider and Annuler keys and length limits. TEXT,
		// TIMEOUT, MIN_LENGTH and MAX_LENGTH are required; AUTH_NEEDED is optional. The
		// acknowledgement is always sent, with status "1" only when the callback chose Valider.
		SylavexLogger.sylavexLogger.info("dealPosEntry() start");

		String response = null;
		int traitAfterPosDisplay = 0;

		try {
			MessageCode code = MessageCode.UNKNOWN;

			// text
			String text = nepLib.getField(messageHandle, "TEXT");
			if (text == null) {
				SylavexLogger.sylavexLogger.severe("dealPosEntry() TEXT value is null");

			} else {
				
				// Text markers pick a MessageCode, so the UI can tell a referral number entry from
				// a reservation reference entry; other prompts stay UNKNOWN.
				if (text.contains("NUM AUTO ?")) {
					code = MessageCode.REFERRAL_NUMBER;
					
				} else if (text.contains("ENTRER NUMERO DE DOSSIER / RRN")) {
					code = MessageCode.RESERVATION_REFERENCE;
				}
			}

			// timeOut
			String timeOutStr = nepLib.getField(messageHandle, "TIMEOUT");
			if (timeOutStr == null) {
				SylavexLogger.sylavexLogger.severe("dealPosEntry() TIMEOUT value is null");
			}

			// authNeeded
			String authNeededStr = nepLib.getField(messageHandle, "AUTH_NEEDED");
			if (authNeededStr == null ) {
				SylavexLogger.sylavexLogger.severe("dealPosEntry() AUTH_NEEDED value is null");
			}

			// minLength
			String minLengthString = nepLib.getField(messageHandle, "MIN_LENGTH");
			if (minLengthString == null ) {
				SylavexLogger.sylavexLogger.severe("dealPosEntry() MIN_LENGTH value is null");
			}

			// maxLength
			String maxLengthString = nepLib.getField(messageHandle, "MAX_LENGTH");
			if (maxLengthString == null ) {
				SylavexLogger.sylavexLogger.severe("dealPosEntry() MAX_LENGTH value is null");
			}

			// Any required field missing skips the callback entirely, and the entry is
			// acknowledged with status "4".
			if (text == null || timeOutStr == null || minLengthString == null || maxLengthString == null) {
				SylavexLogger.sylavexLogger.severe("dealPosEntry() Mandatory parameters missing");

			} else {
				boolean authNeeded = false;
				// Boolean.parseBoolean makes only "true" (any case) enable authentication, whereas
				// the menu and question handlers test for "1".
				if (authNeededStr != null) {
					authNeeded = Boolean.parseBoolean(authNeededStr);
				}

				// Validate and cancel keys
				String keys[] = {"Valider", "Annuler"};

				if (SylavexLogger.sylavexLogger.isLoggable(Level.INFO)) {
					SylavexLogger.sylavexLogger.info("ActionType.KEYS_ENTRY : " + text);
				}
				String callbackResponse = sendToCallback( new UIRequest(ActionType.KEYS_ENTRY, text, 
						Long.parseLong(timeOutStr), authNeeded, keys, Integer.parseInt(minLengthString), Integer.parseInt(maxLengthString), code));

				if (callbackResponse == null || callbackResponse.isEmpty()) {
					traitAfterPosDisplay = 0;

				} else {
					// The answer has the form "key;value". "Valider;1234" gives status "1" and
					// INPUT_TEXT "1234"; "Annuler" gives status "4" and no input; "Valider" alone
					// gives status "1" with no input.
					String tabStrSplit [] = callbackResponse.split(";");
					if (tabStrSplit.length > 0 && tabStrSplit[0].contentEquals(keys[0])) {
						traitAfterPosDisplay = 1;
					} else {
						traitAfterPosDisplay = 0;
					}

					if (tabStrSplit.length >= 2) {
						response = tabStrSplit[1];
					}
				}
			}

		} catch (Exception err) {
			SylavexLogger.sylavexLogger.severe("dealPosEntry() " + err);
		}

		// Send the back answer
		long messageAck = nepLib.createMessage();

		nepLib.setField(messageAck, "MESSAGE_NAME", "EftResponse");
		nepLib.setField(messageAck, "MESSAGE_TYPE", "PosEntry");
		setMessageId(messageAck);

		String globalStatus = traitAfterPosDisplay != 0 ? "1" : "4";
		nepLib.setField(messageAck, "GLOBAL_STATUS", globalStatus);

		if (response != null) {
			nepLib.setField(messageAck, "INPUT_TEXT", response);
		}

		sendNepMessage(messageAck);

		nepLib.freeMessage(messageAck);
		
		SylavexLogger.sylavexLogger.info("dealPosEntry() end");
		
		return 1;
	}

	/** Handle a user interaction
	 *  @param messageHandle Sylavex message
	 */
	private int dealInteraction(long messageHandle) {
		// Hands each EftRequest type to its handler and returns 1. An unknown type returns -1 and
		// gets no acknowledgement.
		int trtMessageReception = 1;

		SylavexLogger.sylavexLogger.warning("dealInteraction() start");

		// Get the transaction type
		PosOperation transactionType = getTransactionType(messageHandle);

		switch (transactionType) {
		case INTERACTION_POSDISPLAY:
			SylavexLogger.sylavexLogger.info("dealInteraction() Pos Display receive");
			dealPosDisplay(messageHandle);
			break;

		case INTERACTION_POSMENU:
			SylavexLogger.sylavexLogger.info("dealInteraction() Pos menu receive");
			dealPosMenu(messageHandle);
			break;

		case INTERACTION_POSENTRY:
			SylavexLogger.sylavexLogger.info("dealInteraction() Pos entry receive");
			dealPosEntry(messageHandle);
			break;

		case INTERACTION_POSQUESTION:
			SylavexLogger.sylavexLogger.info("dealInteraction() Pos question receive");
			dealPosQuestion(messageHandle);
			break;

		default:
			trtMessageReception = -1;
			SylavexLogger.sylavexLogger.severe("dealInteraction() Message type unknow");
			break;
		}

		SylavexLogger.sylavexLogger.info("dealInteraction() end");
		return trtMessageReception;
	}

	@Override
	public final synchronized String sendUiRequest(UIRequest uiRequest) {
		SylavexLogger.sylavexLogger.info("[AllPosClient] - startUIRequest()");
		uiRequestEnded = false;
		if (uiRequest != null) {
			SylavexLogger.sylavexLogger.info(uiRequest.toString());
		}

		if (!running) {
			start();
		}
		if (!requestQueue.isEmpty()) {
			SylavexLogger.sylavexLogger.severe("[AllPosClient] - startUIRequest() there is already a request in the list!!!");
		}
		requestQueue.add(uiRequest);

		notify();
		return null;
	}

	@Override
	public synchronized void fetchLocalTransactionList() {
		SylavexLogger.sylavexLogger.info("[AllPosClient] - fetchLocalTransactionList()");

		if (!running) {
			start();
		}
		if (!requestQueue.isEmpty()) {
			SylavexLogger.sylavexLogger.severe("[AllPosClient] - fetchLocalTransactionList() there is already a request in the list!!!");
		}
		ConfigRequest getStatusRequest = new ConfigRequest();
		requestQueue.add(getStatusRequest);

		notify();
	}

	@Override
	public void fetchLocalTransactionListEnded(int status) {
		callback.fetchLocalTransactionListEnded(status);
	}

	@Override
	public synchronized void getTerminalInformation() {
		SylavexLogger.sylavexLogger.info("[AllPosClient] - getTerminalInformation()");

		if (!running) {
			start();
		}

		if (!requestQueue.isEmpty()) {
			SylavexLogger.sylavexLogger.severe("[AllPosClient] - getTerminalInformation() there is already a request in the list!!!");
		}
		ReconciliationRequest getInfoRequest = new ReconciliationRequest();
		requestQueue.add(getInfoRequest);

		notify();
	}

	@Override
	public void getTerminalInformationEnded(TerminalInformation terminalInformation) {
		callback.getTerminalInformationEnded(terminalInformation);
	}

	@Override
	public String getVersion() {
		SylavexLogger.sylavexLogger.info("[AllPosClient] - getVersion()");
		return VERSION + REVISION;
	}

	/**
	 * Only starts the client thread when it is not running; the wiring itself is done by the
	 * constructor.
	 */
	public synchronized void init() {
		SylavexLogger.sylavexLogger.info("[AllPosClient] - init()");

		if (!running) {
			start();
		}
	}

	@Override
	public synchronized void login(LoginRequest loginRequest) {
		SylavexLogger.sylavexLogger.info("[AllPosClient] - login()");
		if (loginRequest != null) {
			SylavexLogger.sylavexLogger.info(loginRequest.toString());
		}

		if (!running) {
			start();
		}

		if (!requestQueue.isEmpty()) {
			SylavexLogger.sylavexLogger.severe("[AllPosClient] - login() there is already a request in the list!!!");
		}
		requestQueue.add(loginRequest);

		notify();
	}

	@Override
	public void loginEnded(LoginResponse loginResponse) {
		callback.loginEnded(loginResponse);
	}

	@Override
	public synchronized void logoff() {
		SylavexLogger.sylavexLogger.info("[AllPosClient] - logoff()");
		
		nepLib.close();
		libInitialized = false;
	}

	@Override
	public String postUIRequest(UIRequest request) {
		String response;

		if (lastLoginRequest != null && lastLoginRequest.silentMode) {
			SylavexLogger.sylavexLogger.info("postUIRequest() Silent mode -> request ignored");
			response = null;
		} else {
			response = callback.postUIRequest(request);
		}
		return response;
	}

	/**
	 * Closes the library, then interrupts the thread and clears running, so the run loop leaves at
	 * its next check.
	 */
	public synchronized void shutdown() {
		SylavexLogger.sylavexLogger.info("[AllPosClient] - shutdown()");
		logoff();

		if (running) {
			interrupt();
			running = false;
		}
	}

	@Override
	public synchronized void startTransaction(TransactionRequest request) {
		SylavexLogger.sylavexLogger.info("[AllPosClient] - startTransaction()");
		if (request != null) {
			SylavexLogger.sylavexLogger.info(request.toString());
		}

		if (!running) {
			start();
		}

		if (!requestQueue.isEmpty()) {
			SylavexLogger.sylavexLogger.severe("[AllPosClient] - startTransaction() there is already a request in the list!!!");
		}
		requestQueue.add(request);

		notify();
	}

	@Override
	public void transactionEnded(TransactionResponse transactionResponse) {
		callback.transactionEnded(transactionResponse);
	}
}
