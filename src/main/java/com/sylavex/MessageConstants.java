/*
 * Gathers the text of message protocol fields as private static strings: message names such as
 * PosRequest and EftResponse, message type values such as Login or Debit, upper-case underscore
 * keys for request and response data, ticket and terminal keys, report names, status words, and
 * the digits 0 to 4 as text. Each object also carries public id and label fields and a private
 * AppContext reference. The static strings are not final, so code inside the class could reassign
 * one, and every instance would see the new value.
 */
package com.sylavex;

/**
 * Static strings are shared across all instances; only id, label and configHolder belong to each
 * object. An instance is one store (island) of AppContext.entries: id and label as the login
 * response gives them.
 */
public class MessageConstants {


	/**
	 * Public and writable by any code; nothing in this class assigns them.
	 */
	public String id;
	public String label;

	/**
	 * These four use mixed case like the message names and type values further down, unlike the
	 * upper-case data keys that follow.
	 */
	private static String posMenu = "PosMenu";
	private static String posPrint = "PosPrint";
	private static String lastTransaction = "LastTransaction";
	private static String initialReservation = "InitialReservation";
	/* Message data */
	private static String srvMessageType = "SRV_MESSAGE_TYPE";
	/**
	 * Keys take an upper-case underscore form, so SRV_MESSAGE_TYPE and the message name SrvRequest
	 * never match each other as strings.
	 */
	private static String srvSubMessageType = "SRV_SUB_MESSAGE_TYPE";
	private static String srvTrsStatus = "SRV_TRS_STATUS";
	private static String messageId = "MESSAGE_ID";
	private static String merchantLabel = "MERCHANT_LABEL";
	private static String user = "USER";
	private static String password = "PASSWORD";
	private static String webServiceUrl = "WEB_SERVICE_URL";
	private static String merchantCode = "MERCHANT_CODE";
	private static String posNumber = "POS_NUMBER";
	private static String globalStatus = "GLOBAL_STATUS";
	private static String extendedResult = "EXTENDED_RESULT";
	private static String token = "TOKEN";
	private static String currencyCode = "CURRENCY_CODE";
	private static String currencyFraction = "CURRENCY_FRACTION";
	private static String currencyAlpha = "CURRENCY_ALPHA";
	private static String amount = "AMOUNT";
	private static String isForcedCall = "IS_FORCED_CALL";
	private static String merchantTrsId = "MERCHANT_TRS_ID";
	private static String refMerchantTrsId = "REF_MERCHANT_TRS_ID";
	private static String reservationId = "RESERVATION_ID";
	private static String meanOfPayment = "MEAN_OF_PAYMENT";
	private static String offlineTrsCount = "OFFLINE_TRS_COUNT";
	private static String maskedAccountIdentifier = "MASKED_ACCOUNT_IDENTIFIER";
	private static String expirationDate = "EXPIRATION_DATE";
	private static String ticketType = "TICKET_TYPE";
	private static String cardToken = "CARD_TOKEN";
	private static String image = "IMAGE";
	/**
	 * Java String.equals is case-sensitive, so CallWS would not equal a differently cased spelling
	 * such as Callws if compared that way.
	 */
	private static String callWs = "CallWS";
	private static String data = "DATA";
	private static String dataZla = "DATA_ZLA";
	private static String report = "Report";
	/**
	 * INITIAL_RESERVATION here and InitialReservation in initialReservation above are two distinct
	 * strings; only the field names share a stem.
	 */
	private static String initialReservationKey = "INITIAL_RESERVATION";
	private static String closingPayment = "CLOSING_PAYMENT";
	private static String complementaryPayment = "COMPLEMENTARY_PAYMENT";
	private static String subMessageType = "SUB_MESSAGE_TYPE";
	private static String refused = "Refused";
	private static String success = "Success";
	private static String error = "Error";
	private static String vad = "VAD";
	/**
	 * Seven report names, each a mixed-case word ending in Report, sit beside the plain Report
	 * string declared earlier.
	 */
	private static String hardwareReport = "HardwareReport";
	private static String reconciliationReport = "ReconciliationReport";
	private static String remoteParameterizationReport = "RemoteParameterizationReport";
	private static String referenceParameterReport = "ReferenceParameterReport";
	private static String functionnalParameterReport = "FunctionnalParameterReport";
	private static String summaryReport = "SummaryReport";
	private static String terminalSummaryReport = "TerminalSummaryReport";
	private static String status = "Status";
	private static String carte = "Carte";
	private static String cheque = "Cheque";
	private static String scan = "Scan";
	private static String chqTrack = "CHQ_TRACK";
	private static String chqRlmc = "CHQ_RLMC";
	private static String walletData = "WALLET_DATA";
	// Tickets
	private static String handwrittenTicket = "HANDWRITTEN_TICKET";
	/**
	 * Together with HANDWRITTEN_TICKET these make four ticket keys, each ending in _TICKET.
	 */
	private static String smsTicket = "SMS_TICKET";
	private static String holderTicket = "HOLDER_TICKET";
	private static String merchantTicket = "MERCHANT_TICKET";
	// Other
	private static String localTimestamp = "LOCAL_TIMESTAMP";
	private static String applicationName = "APPLICATION_NAME";
	private static String scheme = "SCHEME";
	private static String aid = "AID";
	private static String entryMode = "ENTRY_MODE";
	private static String testIndicator = "TEST_INDICATOR";
	private static String signatureRequired = "SIGNATURE_REQUIRED";
	private static String authorizationNumber = "AUTHORIZATION_NUMBER";
	private static String authResponseCode = "AUTH_RESPONSE_CODE";
	private static String posFinalAmount = "POS_FINAL_AMOUNT";
	// Interactions
	private static String text = "TEXT";
	private static String timeout = "TIMEOUT";
	private static String inputText = "INPUT_TEXT";
	private static String authNeeded = "AUTH_NEEDED";
	private static String minLength = "MIN_LENGTH";
	private static String maxLength = "MAX_LENGTH";
	/**
	 * A string value among upper-case keys; it has no link to the AppContext type used for
	 * configHolder.
	 */
	private static String terminalInfo = "TerminalInfo";
	private static String terminalSupplier = "TERMINAL_SUPPLIER";
	private static String terminalModel = "TERMINAL_MODEL";
	private static String terminalSn = "TERMINAL_SN";
	private static String clientVersion = "CLIENT_VERSION";
	private static String terminalFw = "TERMINAL_FW";
	private static String merchantPrivateData = "MERCHANT_PRIVATE_DATA";
	private static String userLanguage = "USER_LANGUAGE";
	private static String updateActivated = "UPDATE_ACTIVATED";
	private static String proxyV = "PROXY_V";
	private static String noAck = "NO_ACK";
	// Misc
	private static String zeroValue = "0";
	private static String oneValue = "1";
	private static String twoValue = "2";
	private static String threeValue = "3";
	private static String fourValue = "4";
	private static String messageName = "MESSAGE_NAME";
	// Messages
	private static String posRequest = "PosRequest";
	/**
	 * Names pair up as PosRequest and PosResponse, EftRequest and EftResponse, SrvRequest and
	 * SrvResponse; PosAbort, PosStatus, PosPing and EftDisplay have no partner here.
	 */
	private static String posResponse = "PosResponse";
	private static String eftRequest = "EftRequest";
	private static String eftResponse = "EftResponse";
	private static String posAbort = "PosAbort";
	private static String posStatus = "PosStatus";
	private static String srvRequest = "SrvRequest";
	private static String srvResponse = "SrvResponse";
	private static String posPing = "PosPing";
	private static String eftDisplay = "EftDisplay";
	/**
	 * MESSAGE_TYPE is an upper-case key, while Login through PosEntry below are mixed-case type
	 * words.
	 */
	private static String messageType = "MESSAGE_TYPE";
	// Message types values
	private static String login = "Login";
	private static String logout = "Logout";
	private static String reprintLastTrs = "ReprintLastTrs";
	private static String reconciliation = "Reconciliation";
	private static String remoteParameterization = "RemoteParameterization";
	private static String debit = "Debit";
	private static String refund = "Refund";
	private static String reversal = "Reversal";
	private static String abort = "Abort";
	private static String posDisplay = "PosDisplay";
	private static String posQuestion = "PosQuestion";
	private static String posEntry = "PosEntry";
	private AppContext configHolder;

	/**
	 * Leaves id, label and configHolder at null.
	 */
	public MessageConstants(){
	}

	public MessageConstants(AppContext configHolder){

	}
	
}
