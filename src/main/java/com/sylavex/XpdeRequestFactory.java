/*
 * Builds the XPDERequest objects for a payment protocol and reads result codes back from
 * XPDEResponse objects. Each builder fills a MessageHeader: message type and sub-type, protocol
 * version "1", mode "Production", a sequence number taken from AppConstants.defaultFlag (which it
 * then increments), and a merchant identifier. It also fills a RequestBody whose first
 * TransactionData carries TLV-encoded application tags, EMV tags, context, user and amount. The
 * static messageTypeIndex is written by the open, NFC and completion builders and only read (or
 * forced to 4) by the risk and authorization builders, so one of the former must run first in a
 * payment flow. The risk, authorization and completion builders reuse the TransactionData list of
 * the latest stored response and overwrite its tags. The static outputFormat and
 * merchantCopyEnabled shape the receipt parameter block.
 */
package com.sylavex;

import com.sylavex.common.nepsa.utils.SylavexLogger;
import com.sylavex.common.nepsa.xml.simplexml.xpde.ADF;
import com.sylavex.common.nepsa.xml.simplexml.xpde.AmountData;
import com.sylavex.common.nepsa.xml.simplexml.xpde.CardData;
import com.sylavex.common.nepsa.xml.simplexml.xpde.Context;
import com.sylavex.common.nepsa.xml.simplexml.xpde.Customer;
import com.sylavex.common.nepsa.xml.simplexml.xpde.EntryModeEnumeration;
import com.sylavex.common.nepsa.xml.simplexml.xpde.FilterCriteriaEnumeration;
import com.sylavex.common.nepsa.xml.simplexml.xpde.FilterData;
import com.sylavex.common.nepsa.xml.simplexml.xpde.FilterValue;
import com.sylavex.common.nepsa.xml.simplexml.xpde.GetDataRequest;
import com.sylavex.common.nepsa.xml.simplexml.xpde.HeaderParameterFile;
import com.sylavex.common.nepsa.xml.simplexml.xpde.MeanOfPayment;
import com.sylavex.common.nepsa.xml.simplexml.xpde.MeanOfPaymentComplementaryData;
import com.sylavex.common.nepsa.xml.simplexml.xpde.MessageHeader;
import com.sylavex.common.nepsa.xml.simplexml.xpde.ParameterFile;
import com.sylavex.common.nepsa.xml.simplexml.xpde.PersonDetails;
import com.sylavex.common.nepsa.xml.simplexml.xpde.Property;
import com.sylavex.common.nepsa.xml.simplexml.xpde.RequestBody;
import com.sylavex.common.nepsa.xml.simplexml.xpde.ResponseBody;
import com.sylavex.common.nepsa.xml.simplexml.xpde.ResultEnumeration;
import com.sylavex.common.nepsa.xml.simplexml.xpde.RetrievalReferenceData;
import com.sylavex.common.nepsa.xml.simplexml.xpde.RowField;
import com.sylavex.common.nepsa.xml.simplexml.xpde.SystemTransactionIdentifier;
import com.sylavex.common.nepsa.xml.simplexml.xpde.TransactionData;
import com.sylavex.common.nepsa.xml.simplexml.xpde.TransactionIdentifierData;
import com.sylavex.common.nepsa.xml.simplexml.xpde.User;
import com.sylavex.common.nepsa.xml.simplexml.xpde.XPDERequest;
import com.sylavex.common.nepsa.xml.simplexml.xpde.XPDEResponse;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.logging.Level;
import java.util.zip.CRC32;

/**
 * Factory de construction de {@link com.sylavex.common.nepsa.xml.simplexml.xpde.XPDERequest}.
 * {@code ProcessNfc} pour un paiement NFC.
 * <ul>
 * <li>{@link #createOpenTransactionRequest(AppContext, PaymentTransaction)}</li>
 * <li> {@link #createCompletionRequest(AppContext, PaymentTransaction, String)}</li>
 * <li> {@link #createProcessNfcRequest(int, long, int, String, AppContext, PaymentTransaction)}</li>
 * <li> {@link #createClosingPaymentRequest(AppContext, PaymentTransaction)}</li>
 * <li> {@link #createHardwareReportRequest(AppContext)}</li>
 * </ul>
 */
public final class XpdeRequestFactory
{
	/**
	 * Mutable process-wide setting. Its toString() is written as a text TLV inside the receipt
	 * parameter block of completion, report, reprint and reprint-last-transaction requests.
	 * Changing it affects every such request built afterwards.
	 */
	public static OutputFormat outputFormat = OutputFormat.TEXT;

	/**
	 * When true, completion and reprint-last-transaction requests also set the MERCHANT receipt
	 * copy bit. createReportRequest and createReprintRequest build their bitmask without reading
	 * it.
	 */
	public static boolean merchantCopyEnabled = false;

	/**
	 * Index passed to messageTypeFor, shared between calls. createProcessNfcRequest,
	 * createPaymentRequest and createCompletionRequest assign it. createTerminalRiskRequest and
	 * createAuthorizationRequest only read it, or force it to 4, so they rely on an earlier
	 * builder call in the same flow. Its initial value 0 maps to null.
	 */
	private static int messageTypeIndex = 0;

	/**
	 * Both view names are compared case-insensitively in createGetDataRequest. The match decides
	 * how referenceFilter is split and which row field ids the filters use.
	 */
	private static final String viewTransactionName = "View_Transaction";
	private static final String viewSessionName = "View_Session";

	/**
	 * Sets the user's language when one is given.
	 *
	 * @return 1 if the language was applied, 0 otherwise
	 */
	private static int applyLanguage(User user, String language)
	{

		// Callers shown ignore the returned 1 or 0; it only reports whether the language was
		// applied.
		int applied = 0;
		// A null or empty language leaves the user untouched, so no empty PersonDetails is created
		// for it.
		if ((null != language) && (false == language.isEmpty()))
		{

			PersonDetails personDetails = user.personDetails;
			// An existing PersonDetails is reused, so any other fields already set on it are kept.
			// A new one is attached only when the user has none.
			if (null == personDetails)
			{
				personDetails = new PersonDetails();
				user.personDetails = personDetails;
			}

			personDetails.language = language;
			applied = 1;
		}
		return applied;
	}

	/**
	 * Builds a TLV block holding a product code, a version, its checksum and an optional custom identifier.
	 */
	private static TlvEncoder buildChecksumTag(String productCode, String applicationVersion, String applicationIdentifier, String customIdentifier)
	{
		// The three text entries go in a fixed order (product code, version, identifier). The
		// optional custom identifier follows them. createParameterInitRequest nests each returned
		// encoder under its own outer tag.
		TlvEncoder tlvEncoder;

		tlvEncoder = new TlvEncoder();

		tlvEncoder.putText(14672719, productCode);

		tlvEncoder.putText(14672720, applicationVersion);

		tlvEncoder.putText(14672721, applicationIdentifier);

		// The custom identifier is written with put rather than putText, and only when non-empty.
		// createParameterInitRequest passes mobileFlag for its first two checksum blocks and null
		// for the other three.
		if (null != customIdentifier && false == customIdentifier.isEmpty())
		{
			tlvEncoder.put(14672737, customIdentifier);
		}
		return tlvEncoder;

	}

	/**
	 * Builds a ProcessNFC request.
	 */
	public static XPDERequest createProcessNfcRequest(int type, long amount, int currencyFraction, String currencyAlpha, AppContext terminalInfo, PaymentTransaction data)
	{

		// The caller's type is stored in the shared index, so risk and authorization requests
		// built later in the same flow use the same message type.
		messageTypeIndex = type;

		XPDERequest xpdeRequest = new XPDERequest();
		MessageHeader messageHeader = new MessageHeader();

		// forcedFlag overrides the caller's type with index 4, the deferred debit type. The shared
		// index keeps 4, so later risk and authorization requests inherit it.
		if (data.forcedFlag)
		{
			messageTypeIndex = 4;
		}

		messageHeader.messageType = messageTypeFor(messageTypeIndex);
		messageHeader.subMessageType = "ProcessNFC";

		messageHeader.protocolVersion = "1";
		messageHeader.protocolMode = "Production";

		// The post-increment sends the current counter value and advances it, so the next request
		// built by any builder gets the next number.
		messageHeader.serviceSequenceNumber = Integer.toString(AppConstants.defaultFlag++);
		messageHeader.merchantIdentifier = terminalInfo.getMerchantIdentifier();

		xpdeRequest.messageHeader = messageHeader;

		RequestBody requestBody = new RequestBody();
		xpdeRequest.requestBody = requestBody;

		List<TransactionData> dataSet = new ArrayList<TransactionData>();
		requestBody.transactionDataList = dataSet;

		TransactionData transactionData = new TransactionData();
		dataSet.add(transactionData);

		TlvEncoder requestTags;
		requestTags = new TlvEncoder();
		// The PIN TLV and the entry TLV come first. Data blocks B, G, C, H and J follow in that
		// order, each only when non-empty. All blocks use the same tag number, so only their order
		// tells them apart.
		if (null != data.pinTlv)
		{
			requestTags.add(data.pinTlv);
		}

		if (null != data.tlvEntry)
		{
			requestTags.add(data.tlvEntry);
		}

		if ((null != data.dataBlockB) && (data.dataBlockB.length > 0))
		{
			requestTags.add(new TlvHeader(14672756, data.dataBlockB.length, data.dataBlockB));
		}

		if ((null != data.dataBlockG) && (data.dataBlockG.length > 0))
		{
			requestTags.add(new TlvHeader(14672756, data.dataBlockG.length, data.dataBlockG));
		}

		if ((null != data.dataBlockC) && (data.dataBlockC.length > 0))
		{
			requestTags.add(new TlvHeader(14672756, data.dataBlockC.length, data.dataBlockC));
		}

		if ((null != data.dataBlockH) && (data.dataBlockH.length > 0))
		{
			requestTags.add(new TlvHeader(14672756, data.dataBlockH.length, data.dataBlockH));
		}

		if ((null != data.dataBlockJ) && (data.dataBlockJ.length > 0))
		{
			requestTags.add(new TlvHeader(14672756, data.dataBlockJ.length, data.dataBlockJ));
		}

		// The transaction TVR string is written on every ProcessNFC request, whatever the optional
		// tags above contained.
		requestTags.put(14672642, data.getTransactionTvr().toString());

		final String transactionTypeCode = data.transactionTypeCode;
		if ((null != transactionTypeCode) && (false == transactionTypeCode.isEmpty()))
		{
			// Long.parseLong throws NumberFormatException for a non-numeric code, and the request
			// is then not built. A code "00" is sent as the number 0.
			requestTags.put(-538803964, Long.parseLong(transactionTypeCode));

		}

		final String receiptTextD = data.receiptTextD;
		if ((null != receiptTextD) && (false == receiptTextD.isEmpty()))
		{
			requestTags.putText(-538738381, receiptTextD);

		}

		// The encoder is serialised once here, so any tag added to requestTags after this point
		// would not reach the request.
		transactionData.appTags = requestTags.toString();

		// emvTlvRaw is preferred. terminalTlvRaw is used only when emvTlvRaw is null or empty.
		// When both are missing, emvTags stays unset.
		if ((null != data.emvTlvRaw) && (false == data.emvTlvRaw.isEmpty()))
		{
			transactionData.emvTags = data.emvTlvRaw;
		}
		else
		{
			if ((null != data.terminalTlvRaw) && (false == data.terminalTlvRaw.isEmpty()))
			{
				transactionData.emvTags = data.terminalTlvRaw;
			}
		}

		Context context;

		context = new Context();
		// The store identifier starts as an empty string, so the context never carries a null
		// store identifier. It is replaced below when the terminal has one.
		context.storeIdentifier = "";
		context.posNumber = terminalInfo.getPosNumber();

		if (null != terminalInfo.getStoreIdentifier())
		{
			context.storeIdentifier = terminalInfo.getStoreIdentifier();

		}
		transactionData.context = context;

		// A contactless card mean of payment holding the transaction's AID is attached. It
		// replaces any customer already set on this TransactionData.
		addContactlessPayment(data, transactionData);

		AmountData amountData;

		amountData = new AmountData();
		// BigDecimal.valueOf keeps the long exactly. An amount of 1250 with fraction 2 is sent as
		// 1250 and 2, with no scaling applied here.
		amountData.amount = BigDecimal.valueOf(amount);
		amountData.currencyFraction = BigDecimal.valueOf(currencyFraction);
		amountData.currencyAlpha = currencyAlpha;
		transactionData.transactionAmount = amountData;

		// Add User element containing login and authentication token info
		String login = terminalInfo.getUserName();

		// The User element is omitted when no login is configured. The token travels only together
		// with a uid.
		if ((null != login) && (false == login.isEmpty()))
		{
			User user = new User();
			user.uid = terminalInfo.getUserName();
			user.token = terminalInfo.getUserToken();
			transactionData.user = user;
		}

		// Send the known parameter file headers when no store identifier is set
		if (null == terminalInfo.getStoreIdentifier())
		{
			List<ParameterFile> parameterFileList = new ArrayList<ParameterFile>();
			transactionData.parameterFileList = parameterFileList;
			ParameterFile aidParamFile = new ParameterFile();
			HeaderParameterFile headerParamFile = new HeaderParameterFile();

			// The AID and key headers are sent even when the terminal has no such file, then with
			// no timestamp or checksum. The contactless header is added only when its file exists.
			headerParamFile.tableName = "EMV_ICC_AID_PosMate";

			if (null != terminalInfo.getEmvIccAidFile())
			{
				headerParamFile.creationTimestamp = terminalInfo.getEmvIccAidFile().creationTimestamp;
				headerParamFile.checksum = terminalInfo.getEmvIccAidFile().checksum;
			}

			aidParamFile.headerParameterFile = headerParamFile;
			parameterFileList.add(aidParamFile);

			ParameterFile keyParamFile = new ParameterFile();
			HeaderParameterFile headerParamFile2 = new HeaderParameterFile();

			headerParamFile2.tableName = "EMV_ICC_Key_PosMate";

			if (null != terminalInfo.getEmvIccKeyFile())
			{
				headerParamFile2.creationTimestamp = terminalInfo.getEmvIccKeyFile().creationTimestamp;
				headerParamFile2.checksum = terminalInfo.getEmvIccKeyFile().checksum;
			}

			keyParamFile.headerParameterFile = headerParamFile2;
			parameterFileList.add(keyParamFile);

			if (null != terminalInfo.getEmvCtlFile())
			{
				ParameterFile handsetParamFile = new ParameterFile();
				HeaderParameterFile headerParamFile3 = new HeaderParameterFile();

				headerParamFile3.tableName = "CTCL_SPm2x_Parameters";
				headerParamFile3.creationTimestamp = terminalInfo.getEmvCtlFile().creationTimestamp;
				headerParamFile3.checksum = terminalInfo.getEmvCtlFile().checksum;

				handsetParamFile.headerParameterFile = headerParamFile3;
				parameterFileList.add(handsetParamFile);
			}

			ParameterFile currencyParamFile = new ParameterFile();
			HeaderParameterFile headerParamFile4 = new HeaderParameterFile();

			headerParamFile4.tableName = "Currency";
			// getCurrencyFile() is dereferenced without a check, so a currency file must be loaded
			// whenever the store identifier is null. createPaymentRequest guards the same step.
			headerParamFile4.creationTimestamp = terminalInfo.getCurrencyFile().creationTimestamp;
			headerParamFile4.checksum = terminalInfo.getCurrencyFile().checksum;

			currencyParamFile.headerParameterFile = headerParamFile4;
			parameterFileList.add(currencyParamFile);
		}

		// Identifiers are set last. The helper only creates identifier objects that are missing.
		setMerchantTransactionIds(data, transactionData);

		return xpdeRequest;
	}

	/**
	 * Builds a HardwareReport request.
	 */
	public static XPDERequest createHardwareReportRequest(AppContext terminalInfo)
	{
		XPDERequest xpdeRequest = new XPDERequest();
		MessageHeader messageHeader = new MessageHeader();
		messageHeader.messageType = "Report";
		messageHeader.subMessageType = "HardwareReport";
		messageHeader.protocolVersion = "1";
		messageHeader.protocolMode = "Production";
		messageHeader.serviceSequenceNumber = Integer.toString(AppConstants.defaultFlag++);
		messageHeader.merchantIdentifier = terminalInfo.getMerchantIdentifier();
		xpdeRequest.messageHeader = messageHeader;

		RequestBody requestBody = new RequestBody();
		xpdeRequest.requestBody = requestBody;

		TransactionData transactionData = new TransactionData();
		// The entry is appended to the list that RequestBody already holds rather than to a newly
		// assigned list; the report and reprint builders do the same.
		requestBody.transactionDataList.add(transactionData);

		Context context = new Context();
		context.storeIdentifier = "";

		// Only the POS number, store identifier and user are sent. A HardwareReport carries no
		// application tags or amount.
		context.posNumber = terminalInfo.getPosNumber();

		if (null != terminalInfo.getStoreIdentifier())
		{
			context.storeIdentifier = terminalInfo.getStoreIdentifier();

		}

		transactionData.context = context;

		String login = terminalInfo.getUserName();
		if ((null != login) && (false == login.isEmpty()))
		{
			User user = new User();
			user.uid = terminalInfo.getUserName();
			user.token = terminalInfo.getUserToken();
			transactionData.user = user;
		}
		return xpdeRequest;
	}

	/**
	 * Builds an OpenTransaction request for the given payment.
	 */
	public static XPDERequest createOpenTransactionRequest(AppContext terminalInfo, PaymentTransaction data)
	{
		// transactionType is one higher than the messageTypeFor index. For example,
		// transactionType 3 (credit) gives index 2, the refund type, and transactionType 6 gives index 5,
		// the initial reservation type.
		return createPaymentRequest(data.transactionType - 1, data.amount, data.currencyFraction, data.currencyAlpha, terminalInfo, data);
	}

	/**
	 * Builds a Completion request.
	 */

	public static XPDERequest createCompletionRequest(AppContext terminalInfo, PaymentTransaction data, String reservationReference)
	{
		// Either argument being null yields null instead of a request, so callers must check the
		// result.
		if ((null == terminalInfo) || (null == data))
		{
			return null;
		}
		XPDERequest xpdeRequest = new XPDERequest();

		MessageHeader messageHeader = new MessageHeader();

		// The index is recomputed from the transaction type, as in createOpenTransactionRequest,
		// so a completion does not depend on an earlier builder call. The forced flag still
		// overrides it with 4.
		messageTypeIndex = data.transactionType - 1;

		if (data.forcedFlag)
		{
			messageTypeIndex = 4;
		}

		messageHeader.messageType = messageTypeFor(messageTypeIndex);
		messageHeader.subMessageType = "Completion";

		messageHeader.protocolVersion = "1";
		messageHeader.protocolMode = "Production";

		messageHeader.serviceSequenceNumber = Integer.toString(AppConstants.defaultFlag++);
		messageHeader.merchantIdentifier = terminalInfo.getMerchantIdentifier();

		xpdeRequest.messageHeader = messageHeader;

		RequestBody requestBody = new RequestBody();
		xpdeRequest.requestBody = requestBody;

		// Only the first stored response in the order authorization, risk, open is consulted, even
		// when its body is null. The list is assigned by reference, so the changes below also
		// alter that stored response's TransactionData.
		if (null != data.authResponse)
		{
			ResponseBody responseBody = data.authResponse.responseBody;

			if ((null != responseBody) && (null != responseBody.transactionDataList))
			{
				requestBody.transactionDataList = responseBody.transactionDataList;
			}
		}
		else if (null != data.riskResponse)
		{
			ResponseBody responseBody = data.riskResponse.responseBody;

			if ((null != responseBody) && (null != responseBody.transactionDataList))
			{
				requestBody.transactionDataList = responseBody.transactionDataList;
			}
		}

		else if (null != data.openResponse)
		{
			ResponseBody responseBody = data.openResponse.responseBody;
			if ((null != responseBody) && (null != responseBody.transactionDataList))
			{
				requestBody.transactionDataList = responseBody.transactionDataList;
			}
		}

		// When no response list was taken, the list RequestBody already holds is used. If that
		// list is empty, a fresh entry with context, amount and user is built below.
		if (null != requestBody.transactionDataList)
		{
			if (requestBody.transactionDataList.isEmpty())
			{
				TransactionData transactionData = new TransactionData();

				Context context;

				context = new Context();
				context.storeIdentifier = "";
				context.posNumber = terminalInfo.getPosNumber();

				if (null != terminalInfo.getStoreIdentifier())
				{
					context.storeIdentifier = terminalInfo.getStoreIdentifier();

				}
				transactionData.context = context;

				requestBody.transactionDataList.add(transactionData);
				AmountData amountData = new AmountData();
				amountData.amount = BigDecimal.valueOf(data.amount);
				amountData.currencyFraction = BigDecimal.valueOf(data.currencyFraction);
				amountData.currencyAlpha = data.currencyAlpha;
				transactionData.transactionAmount = amountData;

				String login = terminalInfo.getUserName();
				if ((null != login) && (false == login.isEmpty()))
				{
					User user = new User();
					user.uid = terminalInfo.getUserName();
					user.token = terminalInfo.getUserToken();
					transactionData.user = user;
				}

				// The contactless card block is added to the fresh entry only when issuer data
				// exists.
				if ((null != data.issuerData) && (false == data.issuerData.isEmpty()))
				{
					addContactlessPayment(data, transactionData);
				}
			}

			// Only the first entry is edited. Any further entries in a reused response list are
			// sent as they are.
			TransactionData transactionData = requestBody.transactionDataList.get(0);
			if (messageTypeFor(messageTypeIndex).equalsIgnoreCase(AppConstants.initialReservationMessageType)
					&& (null != reservationReference))
			{
				RetrievalReferenceData retrievalReferenceData = new RetrievalReferenceData();
				retrievalReferenceData.reservationReference = reservationReference;
				transactionData.retrievalReferenceData = retrievalReferenceData;
			}

			TlvEncoder requestTags;
			requestTags = new TlvEncoder();

			// The TVR is written into a new encoder, so the response's own application tags are
			// replaced, not merged, when appTags is assigned below.
			requestTags.put(14672642, data.getTransactionTvr().toString());

			// partialCancellationType takes precedence unless it is -1: 0 sends "01" and any other
			// value sends "02". Only when it is -1 does transactionResult decide, with the same
			// mapping.
			if (-1 != data.partialCancellationType)
			{
				if (data.partialCancellationType == 0)
				{
					requestTags.put(14672409, "01");
				}
				else
				{
					requestTags.put(14672409, "02");

				}
			}
			else if (data.transactionResult == 0)
			{
				requestTags.put(14672409, "01");
			}
			else
			{
				requestTags.put(14672409, "02");
			}

			// The receipt parameter block is a nested encoder holding the output format, an LF
			// line separator, the numeric value 24, the copy bitmask and a false flag.
			// createReportRequest uses 40 for the same numeric tag.
			TlvEncoder receiptParams = new TlvEncoder();
			receiptParams.putText(14672750, XpdeRequestFactory.outputFormat.toString());
			receiptParams.putText(14672751, LineSeparator.LF.toString());
			receiptParams.put(14672496, 24l);

			// Receipt Support related BitMask values

			BitMask bitMask = new BitMask().setBit(ReceiptCopyType.CUSTOMER.bit);
			bitMask.setBit(ReceiptCopyType.CUSTOMER_HANDWRITTEN.bit);
			bitMask.setBit(ReceiptCopyType.SMS_TICKET.bit);
			if (merchantCopyEnabled)
			{
				bitMask.setBit(ReceiptCopyType.MERCHANT.bit);
			}

			receiptParams.put(14672497, bitMask.bits);
			receiptParams.put(14672242, (boolean) false);
			// The whole receipt block is stored as a single nested tag of the request tags.
			requestTags.put(16769901, receiptParams);

			final TlvHeader pinTlv = data.pinTlv;
			if (null != pinTlv)
			{
				requestTags.add(pinTlv);
			}

			final TlvHeader tlvEntry = data.tlvEntry;
			if (null != tlvEntry)
			{
				requestTags.add(tlvEntry);
			}

			String cryptogramInfoText = data.cryptogramInfoText;
			if ((null != cryptogramInfoText) && (false == cryptogramInfoText.isEmpty()))
			{
				requestTags.put(14672658, cryptogramInfoText);
			}

			// Add any available DataBlock_C/H (preferred) or DataBlock_D/I if any
			if ((null != data.dataBlockC) && (0 < data.dataBlockC.length))
			{
				requestTags.add(new TlvHeader(14672756, data.dataBlockC.length, data.dataBlockC));
				if ((null != data.dataBlockH) && (0 < data.dataBlockH.length))
				{
					requestTags.add(new TlvHeader(14672756, data.dataBlockH.length, data.dataBlockH));
				}
			}
			else if ((null != data.dataBlockD) && (0 < data.dataBlockD.length))
			{
				requestTags.add(new TlvHeader(14672756, data.dataBlockD.length, data.dataBlockD));

				if ((null != data.dataBlockI) && (0 < data.dataBlockI.length))
				{
					requestTags.add(new TlvHeader(14672756, data.dataBlockI.length, data.dataBlockI));
				}
			}

			// Add DataBlock_J if any
			if ((null != data.dataBlockJ) && (0 < data.dataBlockJ.length))
			{
				requestTags.add(new TlvHeader(14672756, data.dataBlockJ.length, data.dataBlockJ));
			}

			// The language tag is sent only with extended tags enabled, a valid online PIN, and no
			// card application tags to append. createAuthorizationRequest skips that last
			// condition.
			if (terminalInfo.isExtendedTagsEnabled() && data.onlinePinValid && ((null == data.cardApplicationTags) || (data.cardApplicationTags.isEmpty())))
			{
				requestTags.put(-538738425, data.languageTag);
			}

			// Whether PIN block is blocked or not
			if (data.pinBlocked)
			{
				requestTags.put(-538869449, (boolean) true);
			}

			final String receiptTextD = data.receiptTextD;
			if ((null != receiptTextD) && (false == receiptTextD.isEmpty()))
			{
				requestTags.putText(-538738381, receiptTextD);

			}

			// The transaction kind is sent with dashes removed. A kind "A-B-1" is sent as "AB1".
			final String sylavexTxKind = data.transactionKind;
			if ((null != sylavexTxKind) && (false == sylavexTxKind.isEmpty()))
			{
				// Dashes are stripped from the transaction kind
				String alphaNumOnly = sylavexTxKind.replaceAll("-", "");
				requestTags.putText(-538738360, alphaNumOnly);
			}

			// The PIN attempt count is sent only when one of the three terminal features is
			// enabled and the count is nonzero.
			if ((terminalInfo.isPlbsEnabled() || terminalInfo.isNxsEnabled() || terminalInfo.isVadEnabled()) && (0 != data.pinAttempt))
			{
				requestTags.put(-538738340, data.pinAttempt);
			}

			// The tags encoded here come first. completionAppTags, receivedAppTags and
			// cardApplicationTags are then appended as raw strings in that order, with no check
			// for duplicate tags.
			transactionData.appTags = requestTags.toString();

			if (null != data.completionAppTags)
			{
				transactionData.appTags += data.completionAppTags;
			}

			if (null != data.receivedAppTags)
			{
				transactionData.appTags += data.receivedAppTags;
			}

			if (null != data.cardApplicationTags)
			{
				transactionData.appTags += data.cardApplicationTags;
			}

			// Without a transaction note, emvTags becomes terminalTlvRaw, which may be null. With
			// a note, the tags of the stored responses are merged instead.
			if (null == data.transactionNote)
			{
				transactionData.emvTags = data.terminalTlvRaw;
			}
			else
			{
				transactionData.emvTags = mergeEmvTags(data);
			}

			// Issuer data is appended after the EMV tags, or used alone when there are none.
			if ((null != data.issuerData) && (false == data.issuerData.isEmpty()))
			{
				if ((null != transactionData.emvTags) && (false == transactionData.emvTags.isEmpty()))
				{
					transactionData.emvTags += data.issuerData;
				}
				else
				{
					transactionData.emvTags = data.issuerData;
				}
			}

			setMerchantTransactionIds(data, transactionData);

			// Drop any parameter file headers carried over from the previous response
			List<ParameterFile> list = transactionData.parameterFileList;
			if (null != list)
			{
				// Clearing mutates the list object shared with the stored response, so that
				// response loses its parameter file headers too.
				list.clear();
			}
		}
		return xpdeRequest;
	}

	/**
	 * This is a generic function for creating a REPORT message
	 *
	 * @param terminalInfo
	 */
	public static XPDERequest createReportRequest(AppContext terminalInfo, String subMessageType)
	{
		// The sub-message type comes from the caller. The body holds one entry with receipt tags,
		// context and user, and no amount.
		XPDERequest xpdeRequest = new XPDERequest();
		MessageHeader messageHeader = new MessageHeader();
		messageHeader.messageType = "Report";
		messageHeader.subMessageType = subMessageType;

		messageHeader.protocolVersion = "1";
		messageHeader.protocolMode = "Production";

		messageHeader.serviceSequenceNumber = Integer.toString(AppConstants.defaultFlag++);
		messageHeader.merchantIdentifier = terminalInfo.getMerchantIdentifier();

		xpdeRequest.messageHeader = messageHeader;

		RequestBody requestBody = new RequestBody();
		xpdeRequest.requestBody = requestBody;

		TransactionData transactionData = new TransactionData();
		requestBody.transactionDataList.add(transactionData);

		TlvEncoder requestTags;
		requestTags = new TlvEncoder();

		// Add Printing Related Tags
		TlvEncoder receiptParams = new TlvEncoder();
		receiptParams.putText(14672750, XpdeRequestFactory.outputFormat.toString());
		receiptParams.putText(14672751, LineSeparator.LF.toString());
		// This numeric receipt value is 40, where the completion and reprint builders use 24.
		receiptParams.put(14672496, 40l);

		// Receipt Support related BitMask values
		receiptParams.put(14672497, new BitMask().setBit(ReceiptCopyType.CUSTOMER.bit).setBit(ReceiptCopyType.CUSTOMER_HANDWRITTEN.bit).bits);

		receiptParams.put(14672242, (boolean) false);
		requestTags.put(16769901, receiptParams);

		transactionData.appTags = requestTags.toString();

		Context context = new Context();
		// The session key is sent as the store identifier, together with the merchant identifier.
		// The hardware report instead uses getStoreIdentifier().
		context.merchantIdentifier = terminalInfo.getMerchantIdentifier();
		context.storeIdentifier = terminalInfo.getSessionKey();
		context.posNumber = terminalInfo.getPosNumber();
		transactionData.context = context;

		String login = terminalInfo.getUserName();

		if ((null != login) && (false == login.isEmpty()))
		{
			User user = new User();
			user.uid = terminalInfo.getUserName();
			user.token = terminalInfo.getUserToken();
			transactionData.user = user;
		}
		return xpdeRequest;
	}

	/**
	 * Builds a Login request.
	 */
	public static XPDERequest createLoginRequest(AppContext terminalInfo, String login, String pwd, String languageCode,
			String sessionIdentifier, String certificatePkiTlvId, String certificatePkiTlvValue)
	{
		XPDERequest xpdeRequest = new XPDERequest();
		MessageHeader messageHeader = new MessageHeader();
		messageHeader.messageType = "Login";

		messageHeader.protocolVersion = "1";
		messageHeader.protocolMode = "Production";

		// The merchant identifier falls back to "KERNEL" when the terminal has none or an empty
		// one.
		String mId = terminalInfo.getMerchantIdentifier();
		if ((null != mId) && (false == mId.isEmpty()))
		{
			messageHeader.merchantIdentifier = terminalInfo.getMerchantIdentifier();
		}
		else
		{
			messageHeader.merchantIdentifier = "KERNEL";
		}

		messageHeader.serviceSequenceNumber = Integer.toString(AppConstants.defaultFlag++);

		xpdeRequest.messageHeader = messageHeader;

		RequestBody requestBody = new RequestBody();
		xpdeRequest.requestBody = requestBody;

		List<TransactionData> transactionDataList = new ArrayList<TransactionData>();

		requestBody.transactionDataList = transactionDataList;

		TransactionData transactionData = new TransactionData();
		transactionDataList.add(transactionData);

		Context context = new Context();
		context.merchantIdentifier = terminalInfo.getMerchantIdentifier();
		// The session key is sent in the store identifier field, as in createReportRequest.
		context.storeIdentifier = terminalInfo.getSessionKey();
		context.posNumber = terminalInfo.getPosNumber();
		transactionData.context = context;

		// The password, session token and language travel only inside the User element, so with no
		// login none of them is sent.
		if ((null != login) && (false == login.isEmpty()))
		{
			User user = new User();
			user.uid = login;
			user.passwd = pwd;
			user.token = sessionIdentifier;
			applyLanguage(user, languageCode);
			transactionData.user = user;
		}

		TlvEncoder tlvEncoder;
		tlvEncoder = new TlvEncoder();

		// The certificate block is added even when its id or value is null or empty. The reset and
		// change builders add it only when both are non-empty.
		TlvEncoder certificatePkiTlvEncoder = new TlvEncoder();

		certificatePkiTlvEncoder.putText(14672736, certificatePkiTlvId);
		certificatePkiTlvEncoder.putText(14672729, certificatePkiTlvValue);

		// The nested certificate encoder is put as its serialised string, whereas the receipt
		// block elsewhere is put as the encoder object.
		tlvEncoder.put(16769880, certificatePkiTlvEncoder.toString());

		// The same false boolean tag closes the application tags of the reset and change-password
		// requests.
		tlvEncoder.put(-538869478, (boolean) false);

		transactionData.appTags = tlvEncoder.toString();

		return xpdeRequest;
	}

	/**
	 * Builds a GetData request for the merchant view.
	 */
	public static XPDERequest createGetMerchantRequest(String merchantId)
	{
		// The request carries no user or context. The header uses "KERNEL" and one EQUALS filter
		// matches idMerchant against merchantId.
		XPDERequest xpdeRequest = new XPDERequest();
		MessageHeader messageHeader = new MessageHeader();
		messageHeader.messageType = "GetData";

		messageHeader.protocolVersion = "1";
		messageHeader.protocolMode = "Production";
		messageHeader.merchantIdentifier = "KERNEL";
		messageHeader.serviceSequenceNumber = Integer.toString(AppConstants.defaultFlag++);

		xpdeRequest.messageHeader = messageHeader;

		RequestBody requestBody = new RequestBody();
		xpdeRequest.requestBody = requestBody;

		GetDataRequest getDataRequest = new GetDataRequest();
		requestBody.getDataRequest = getDataRequest;
		getDataRequest.viewName = "View_Merchant";
		FilterValue filterValue = new FilterValue();
		filterValue.condition = FilterCriteriaEnumeration.EQUALS;
		// The field list is taken from the new FilterValue rather than assigned, so the row is
		// added to the list FilterValue already holds.
		List<RowField> fieldList = filterValue.fieldList;
		RowField tField = new RowField();
		tField.id = "idMerchant";
		tField.val = merchantId;

		fieldList.add(tField);

		FilterData filterData = new FilterData();
		getDataRequest.filterData = filterData;

		filterData.filterValueList.add(filterValue);

		return xpdeRequest;
	}

	/**
	 * Builds a Login/Reset request.
	 */
	public static XPDERequest createResetPasswordRequest(String login, String certificatePkiTlvId, String certificatePkiTlvValue)
	{
		XPDERequest xpdeRequest = new XPDERequest();
		MessageHeader messageHeader = new MessageHeader();
		messageHeader.messageType = "Login";
		messageHeader.subMessageType = "Reset";

		messageHeader.protocolVersion = "1";
		messageHeader.protocolMode = "Production";
		messageHeader.merchantIdentifier = "KERNEL";

		messageHeader.serviceSequenceNumber = Integer.toString(AppConstants.defaultFlag++);

		xpdeRequest.messageHeader = messageHeader;

		RequestBody requestBody = new RequestBody();
		xpdeRequest.requestBody = requestBody;

		List<TransactionData> transactionDataList = new ArrayList<TransactionData>();

		requestBody.transactionDataList = transactionDataList;

		TransactionData transactionData = new TransactionData();
		transactionDataList.add(transactionData);

		// Only the uid is set on the user; a reset sends no password or token.
		if ((null != login) && (false == login.isEmpty()))
		{
			User user = new User();
			user.uid = login;

			transactionData.user = user;
		}

		TlvEncoder tlvEncoder;
		tlvEncoder = new TlvEncoder();

		// The certificate block is added only when both its id and its value are non-empty; the
		// boolean tag below is added either way.
		if ((null != certificatePkiTlvId) && (false == certificatePkiTlvId.isEmpty())
				&& (null != certificatePkiTlvValue) && (false == certificatePkiTlvValue.isEmpty()))
		{
			TlvEncoder certificatePkiTlvEncoder = new TlvEncoder();
			certificatePkiTlvEncoder.putText(14672736, certificatePkiTlvId);
			certificatePkiTlvEncoder.putText(14672729, certificatePkiTlvValue);

			tlvEncoder.put(16769880, certificatePkiTlvEncoder.toString());

		}

		tlvEncoder.put(-538869478, (boolean) false);

		transactionData.appTags = tlvEncoder.toString();

		return xpdeRequest;
	}

	/**
	 * Builds a GetData request for the transaction or session view, either for one reference or for a time range.
	 */
	public static XPDERequest createGetDataRequest(String login, String sessionIdentifier, String viewName, int period, int step,
			int page, int pageSize, String referenceFilter)
	{
		XPDERequest xpdeRequest = new XPDERequest();

		MessageHeader messageHeader = new MessageHeader();
		messageHeader.messageType = "GetData";

		messageHeader.protocolVersion = "1";
		messageHeader.protocolMode = "Production";
		messageHeader.merchantIdentifier = "KERNEL";

		messageHeader.serviceSequenceNumber = Integer.toString(AppConstants.defaultFlag++);

		xpdeRequest.messageHeader = messageHeader;
		GetDataRequest getDataRequest = new GetDataRequest();
		getDataRequest.viewName = viewName;

		RequestBody requestBody = new RequestBody();
		xpdeRequest.requestBody = requestBody;
		requestBody.getDataRequest = getDataRequest;

		// The entry goes into the list RequestBody already holds. It carries the user and, for a
		// session reference, a context.
		List<TransactionData> paymentDataListList = requestBody.transactionDataList;
		TransactionData transactionData = new TransactionData();
		paymentDataListList.add(transactionData);

		String merchantTransactionId = null;
		String localPaymentDate = null;
		// For the session view, referenceFilter is "number-applicationId". For example, "12-A0001"
		// gives the filter value "12" and a context with applicationIdentifier "A0001". A filter
		// with no "-" throws ArrayIndexOutOfBoundsException at parts[1].
		if (viewName.equalsIgnoreCase(viewSessionName))
		{
			if (null != referenceFilter)
			{
				String[] parts = referenceFilter.split("-");
				merchantTransactionId = parts[0];
				String applicationIdentifier = parts[1];
				Context context = new Context();
				context.applicationIdentifier = applicationIdentifier;
				transactionData.context = context;
			}
		}
		else if (viewName.equalsIgnoreCase(viewTransactionName))
		{
			if (null != referenceFilter)
			{
				// For the transaction view, the identifier and the local payment time are
				// separated by "_". For example, "TX42_1530" gives "TX42" and "1530". Without "_"
				// both stay null, and the EQUALS filter below is then sent with a null value.
				String[] parts = referenceFilter.split("_");
				if (parts.length > 1)
				{
					merchantTransactionId = parts[0];
					localPaymentDate = parts[1];
				}
			}
		}

		FilterData filterData;
		filterData = new FilterData();

		// With a reference, one record starting at 0 is requested. Without one, a time range is
		// paged instead.
		if (null != referenceFilter)
		{
			getDataRequest.startRecordNumber = 0;
			getDataRequest.maxRecords = 1;

			FilterValue filterValue;
			filterValue = new FilterValue();
			filterValue.condition = FilterCriteriaEnumeration.EQUALS;

			RowField rowField;
			rowField = new RowField();

			// A view name matching neither constant leaves the row field id unset.
			if (viewName.equalsIgnoreCase(viewTransactionName))
			{
				rowField.id = "merchantTransactionIdentifier";

				rowField.val = merchantTransactionId;
			}
			else if (viewName.equalsIgnoreCase(viewSessionName))
			{
				rowField.id = "sessionNumber";

				rowField.val = merchantTransactionId;
			}

			filterValue.fieldList.add(rowField);

			filterData.filterValueList.add(filterValue);

			// The transaction view gets a second EQUALS filter on the local time. It is added only
			// when that time was split out of the reference.
			if (viewName.equalsIgnoreCase(viewTransactionName) && (null != localPaymentDate))
			{
				try
				{
					filterValue = new FilterValue();
					filterValue.condition = FilterCriteriaEnumeration.EQUALS;
					rowField = new RowField();
					rowField.id = "transactionAppliLocalTime";
					rowField.val = localPaymentDate;
					filterValue.fieldList.add(rowField);
					filterData.filterValueList.add(filterValue);
				}
				catch (Exception ex)
				{
					// NOP
				}
			}
		}
		else
		{

			// Pages are counted from 1. Page 3 with pageSize 20 gives startRecordNumber 40 and
			// maxRecords 20. Page 0 gives a negative start.
			getDataRequest.startRecordNumber = (page - 1) * pageSize;
			getDataRequest.maxRecords = pageSize;

			FilterValue filterValue;
			filterValue = new FilterValue();
			filterValue.condition = FilterCriteriaEnumeration.GREATER_OR_EQUAL;

			RowField rowField;
			rowField = new RowField();

			if (viewName.equalsIgnoreCase(viewTransactionName))
			{
				rowField.id = "transactionSystemGMTTimeMS";
			}
			else if (viewName.equalsIgnoreCase(viewSessionName))
			{
				rowField.id = "sessionSystemGMTTimeMS";
			}

			Calendar cal;
			cal = Calendar.getInstance();
			cal.setTime(new Date());
			// A step of 1 counts period in hours, 2 in days and 3 in months. Any other step leaves
			// the lower bound at the current time. For example, period 2 with step 2 gives now
			// minus two days.
			if (1 == step)
			{

				cal.add(Calendar.HOUR_OF_DAY, -period);
			}
			else if (2 == step)
			{

				cal.add(Calendar.DAY_OF_YEAR, -period);

			}
			else if (3 == step)
			{

				cal.add(Calendar.MONTH, -period);
			}

			// The lower bound is sent as epoch milliseconds in decimal text, for the
			// GREATER_OR_EQUAL filter on the same GMT time field used for sorting.
			long ms = cal.getTimeInMillis();
			rowField.val = Long.toString(ms);
			filterValue.fieldList.add(rowField);
			filterData.filterValueList.add(filterValue);

			// add descending clause to always have the most recent payment at first
			filterValue = new FilterValue();

			filterValue.condition = FilterCriteriaEnumeration.DESC_ORDER;
			rowField = new RowField();

			if (viewName.equalsIgnoreCase(viewTransactionName))
			{
				rowField.id = "transactionSystemGMTTimeMS";
			}
			else if (viewName.equalsIgnoreCase(viewSessionName))
			{
				rowField.id = "sessionSystemGMTTimeMS";
			}

			filterValue.fieldList.add(rowField);
			filterData.filterValueList.add(filterValue);
		}

		getDataRequest.filterData = filterData;

		// The user is attached even when login is null, unlike the payment builders, which skip it
		// without a login.
		User user = new User();
		user.uid = login;
		user.token = sessionIdentifier;
		transactionData.user = user;

		return xpdeRequest;
	}

	/**
	 * Builds a Reprint request; the receipt may be sent to an e-mail address (flag 1) or a phone number.
	 *
	 * @param reprintKey
	 *            merchant transaction identifier and local payment time separated by "_"
	 */
	public static XPDERequest createReprintRequest(String reprintKey, String login, String sessionIdentifier, String emailOrPhoneNumber,
			int emailOrPhoneFlag, AppContext terminalInfo)
	{
		XPDERequest xpdeRequest = new XPDERequest();

		String merchantTransactionId = null;
		String localPaymentDate = null;
		// A key with no "_" leaves both the identifier and the local time null, and the identifier
		// objects below are still sent.
		String[] parts = reprintKey.split("_");
		if (parts.length > 1)
		{
			merchantTransactionId = parts[0];
			localPaymentDate = parts[1];
		}

		MessageHeader messageHeader = new MessageHeader();
		messageHeader.messageType = "Reprint";

		messageHeader.protocolVersion = "1";
		messageHeader.protocolMode = "Production";
		messageHeader.serviceSequenceNumber = Integer.toString(AppConstants.defaultFlag++);

		messageHeader.merchantIdentifier = "KERNEL";

		xpdeRequest.messageHeader = messageHeader;
		RequestBody requestBody = new RequestBody();
		xpdeRequest.requestBody = requestBody;

		TransactionData transactionData = new TransactionData();
		requestBody.transactionDataList.add(transactionData);

		TlvEncoder tlvEncoder;
		tlvEncoder = new TlvEncoder();

		TlvEncoder receiptParams = new TlvEncoder();
		receiptParams.putText(14672750, XpdeRequestFactory.outputFormat.toString());
		receiptParams.putText(14672751, LineSeparator.LF.toString());
		// The receipt block matches the completion request's block, except that this one sets only
		// the customer and handwritten copy bits.
		receiptParams.put(14672496, 24l);

		receiptParams.put(14672497, new BitMask().setBit(ReceiptCopyType.CUSTOMER.bit).setBit(ReceiptCopyType.CUSTOMER_HANDWRITTEN.bit).bits);

		receiptParams.put(14672242, (boolean) false);
		tlvEncoder.put(16769901, receiptParams);

		transactionData.appTags = tlvEncoder.toString();

		TransactionIdentifierData transactionIdentifierData;
		transactionIdentifierData = new TransactionIdentifierData();

		SystemTransactionIdentifier merchantTransactionIdentifier;
		merchantTransactionIdentifier = new SystemTransactionIdentifier();
		// The merchant identifier selects the transaction. The payment identifier carries only the
		// local time, with an empty identifier string.
		merchantTransactionIdentifier.transactionIdentifier = merchantTransactionId;
		transactionIdentifierData.merchantTransactionIdentifier = merchantTransactionIdentifier;

		SystemTransactionIdentifier paymentTransactionIdentifier;
		paymentTransactionIdentifier = new SystemTransactionIdentifier();

		paymentTransactionIdentifier.transactionLocalTime = localPaymentDate;
		paymentTransactionIdentifier.transactionIdentifier = "";
		transactionIdentifierData.paymentTransactionIdentifier = paymentTransactionIdentifier;

		transactionData.transactionIdentifierData = transactionIdentifierData;

		User user = new User();
		user.uid = login;
		user.token = sessionIdentifier;
		transactionData.user = user;

		// A contact replaces nothing else. It only adds a Customer whose PersonDetails holds
		// either the e-mail or the phone.
		if (null != emailOrPhoneNumber)
		{
			Customer customer;
			customer = new Customer();

			PersonDetails personDetails;
			personDetails = new PersonDetails();
			// Only flag 1 means e-mail. Every other value, including 0, stores the contact as the
			// primary phone.
			if (emailOrPhoneFlag == 1)
			{
				personDetails.email = emailOrPhoneNumber;
			}
			else
			{
				personDetails.primaryPhone = emailOrPhoneNumber;
			}
			customer.personDetails = personDetails;
			transactionData.customer = customer;
		}

		Context context = new Context();
		context.storeIdentifier = "";

		// terminalInfo may be null here. The context then keeps the empty store identifier and no
		// POS number.
		if (null != terminalInfo)
		{
			context.posNumber = terminalInfo.getPosNumber();

			if (null != terminalInfo.getStoreIdentifier())
			{
				context.storeIdentifier = terminalInfo.getStoreIdentifier();

			}
		}
		transactionData.context = context;

		return xpdeRequest;
	}

	/**
	 * Builds a Login/Change request.
	 */
	public static XPDERequest createChangePasswordRequest(String login, String pwd, String languageCode, String certificatePkiTlvId,
			String certificatePkiTlvValue, String newPassword)
	{
		XPDERequest xpdeRequest = new XPDERequest();
		MessageHeader messageHeader = new MessageHeader();
		messageHeader.messageType = "Login";
		messageHeader.subMessageType = "Change";

		messageHeader.protocolVersion = "1";
		messageHeader.protocolMode = "Production";
		messageHeader.merchantIdentifier = "KERNEL";

		messageHeader.serviceSequenceNumber = Integer.toString(AppConstants.defaultFlag++);

		xpdeRequest.messageHeader = messageHeader;

		RequestBody requestBody = new RequestBody();
		xpdeRequest.requestBody = requestBody;

		List<TransactionData> transactionDataList = new ArrayList<TransactionData>();

		requestBody.transactionDataList = transactionDataList;

		TransactionData transactionData = new TransactionData();
		transactionDataList.add(transactionData);

		// The new password travels inside the User element, so without a login neither the current
		// nor the new password is sent.
		if ((null != login) && (false == login.isEmpty()))
		{
			User user = new User();
			user.uid = login;
			user.passwd = pwd;
			applyLanguage(user, languageCode);
			// The new password goes in a "password" property added to the list User already holds.
			// The current password stays in passwd.
			Property property = new Property();
			property.key = "password";
			property.value = newPassword;
			user.propertyList.add(property);
			transactionData.user = user;
		}

		TlvEncoder tlvEncoder;
		tlvEncoder = new TlvEncoder();

		if ((null != certificatePkiTlvId) && (false == certificatePkiTlvId.isEmpty())
				&& (null != certificatePkiTlvValue) && (false == certificatePkiTlvValue.isEmpty()))
		{
			TlvEncoder certificatePkiTlvEncoder = new TlvEncoder();

			certificatePkiTlvEncoder.putText(14672736, certificatePkiTlvId);
			certificatePkiTlvEncoder.putText(14672729, certificatePkiTlvValue);

			tlvEncoder.put(16769880, certificatePkiTlvEncoder.toString());

		}

		tlvEncoder.put(-538869478, (boolean) false);

		transactionData.appTags = tlvEncoder.toString();

		return xpdeRequest;
	}

	/**
	 * Builds the Login request carrying product identifiers, checksums and parameter file headers.
	 */
	public static XPDERequest createParameterInitRequest(String productCode, String productName, String terminalConfig, String login, String pwd,
			String languageCode, String sessionIdentifier, String merchantIdentifier, HeaderParameterFile aidHeader,
			HeaderParameterFile keyHeader, HeaderParameterFile handsetHeader, HeaderParameterFile currencyHeader,
			HeaderParameterFile terminalConfigHeader, String kernelFilePrefix, String kernelVersion, String mobileFlag, boolean includeTerminalConfig)
	{

		XPDERequest xpdeRequest = new XPDERequest();
		MessageHeader messageHeader = new MessageHeader();
		messageHeader.messageType = "Login";

		messageHeader.protocolVersion = "1";
		messageHeader.protocolMode = "Production";
		messageHeader.merchantIdentifier = "KERNEL";

		messageHeader.serviceSequenceNumber = Integer.toString(AppConstants.defaultFlag++);

		xpdeRequest.messageHeader = messageHeader;

		RequestBody requestBody = new RequestBody();
		xpdeRequest.requestBody = requestBody;

		// A non-null merchantIdentifier replaces "KERNEL" in the header. The context below does
		// not carry it.
		if (null != merchantIdentifier)
		{

			xpdeRequest.messageHeader.merchantIdentifier = merchantIdentifier;
		}

		List<TransactionData> transactionDataList = new ArrayList<TransactionData>();
		requestBody.transactionDataList = transactionDataList;
		TransactionData transactionData = new TransactionData();
		transactionDataList.add(transactionData);

		TlvEncoder tlvEncoder;
		tlvEncoder = new TlvEncoder();

		tlvEncoder.putText(14672736, productCode);
		// The secondary product code is derived from the product name prefix, and only for names
		// longer than two characters. For example, "t4.2.1" gives "SPm20". A name matching no
		// prefix, such as "5.0", sends an empty secondary code.
		if ((null != productName) && (2 < productName.length()))
		{
			String productCode2ndTmp = "";

			if (productName.startsWith("t3.") || productName.startsWith("3."))
			{
				productCode2ndTmp = "PosMate";
			}
			else if (productName.contentEquals("t1.0.1"))
			{
				productCode2ndTmp = "PosMate";
			}
			else if (productName.startsWith("t4.") || productName.startsWith("4."))
			{
				productCode2ndTmp = "SPm20";
			}
			else if (productName.startsWith("t2.") || productName.startsWith("2."))
			{
				productCode2ndTmp = "SPm2";
			}
			else if (productName.startsWith("t30.") || productName.startsWith("30."))
			{
				productCode2ndTmp = "SPm3";
			}
			else if (productName.startsWith("t02.") || productName.startsWith("02."))
			{
				productCode2ndTmp = "SPm3";
			}

			// Add Secondary product code
			tlvEncoder.putText(14672729, productCode2ndTmp);
		}

		// Compute Main Application checksum data

		String kversion;

		// The CRC32 of the product name becomes a 4-digit hex checksum. The hex string is
		// left-padded with zeros to at least 4 digits, then its last 4 are kept, so "1a2b3c4d"
		// gives "3c4d" and "a1" gives "00a1".
		CRC32 crc32 = new CRC32();
		crc32.update(productName.getBytes(), 0, productName.length());
		long crc32Value = crc32.getValue();

		kversion = Long.toHexString(crc32Value);

		// Keep the last 4 hex digits
		while (4 > kversion.length())
		{
			kversion = "0" + kversion;
		}
		String l_kversion = kversion.substring(kversion.length() - 4);

		// Resources checksum: the value used is the one computed for the terminal config
		String kversion2 = null;
		// kversion2 stays null without a terminal config, and the first checksum block is then
		// built with a null identifier.
		if (null != terminalConfig)
		{

			crc32 = new CRC32();
			crc32.update(terminalConfig.getBytes(), 0, terminalConfig.length());
			crc32Value = crc32.getValue();

			kversion2 = Long.toHexString(crc32Value);

			while (4 > kversion2.length())
			{
				kversion2 = "0" + kversion2;
			}

			kversion2 = kversion2.substring(kversion2.length() - 4);

		}

		// Compute Kernel Application checksum data

		String kernelFullVersion = kernelFilePrefix + kernelVersion;

		// The kernel checksum is computed twice. The CRC32 of prefix plus version gives 4 hex
		// digits (k_l_kversion). The CRC32 of those 4 characters gives the second value
		// (kl_kversion), padded and cut the same way.
		crc32 = new CRC32();
		crc32.update(kernelFullVersion.getBytes(), 0, kernelFullVersion.length());

		// Keep the last 4 hex digits
		kversion = Long.toHexString(crc32.getValue());
		while (kversion.length() < 4)
		{
			kversion = "0" + kversion;
		}
		String k_l_kversion = kversion.substring(kversion.length() - 4);

		crc32 = new CRC32();
		crc32.update(k_l_kversion.getBytes(), 0, k_l_kversion.length());

		// Keep the last 4 hex digits
		kversion = Long.toHexString(crc32.getValue());
		while (kversion.length() < 4)
		{
			kversion = "0" + kversion;
		}
		String kl_kversion = kversion.substring(kversion.length() - 4);

		// Five checksum blocks follow: terminal config, product name with mobileFlag, product name
		// without it, kernel prefix, and the fixed "1.1.2" entry using the second-round kernel
		// checksum.
		tlvEncoder.put(16769874, buildChecksumTag("PosMate", terminalConfig,
				kversion2, mobileFlag));

		tlvEncoder.put(16769875, buildChecksumTag("PosMate", productName,
				l_kversion, mobileFlag));

		tlvEncoder.put(16769876, buildChecksumTag("PosMate", productName,
				l_kversion, null));

		tlvEncoder.put(16769878, buildChecksumTag("SYLAVEX", kernelFilePrefix,
				k_l_kversion, null));

		tlvEncoder.put(16769879, buildChecksumTag("SYLAVEX",
				"1.1.2", kl_kversion, null));

		// Four fixed numeric values are sent on every parameter init request, independent of the
		// arguments.
		tlvEncoder.put(14672474, 64000L);
		tlvEncoder.put(14672475, 62000L);
		tlvEncoder.put(14672476, 8000L);
		tlvEncoder.put(14672477, 6000L);

		TlvEncoder tlvEncoder2;
		tlvEncoder2 = new TlvEncoder();
		// All tags above are wrapped as one string under a single outer tag. The mobileFlag, when
		// non-empty, sits beside that tag rather than inside it.
		tlvEncoder2.put(16769880, tlvEncoder.toString());
		if ((null != mobileFlag) && (false == mobileFlag.isEmpty()))
		{
			tlvEncoder2.put(14672737, mobileFlag);
		}
		transactionData.appTags = tlvEncoder2.toString();

		Context context = new Context();
		context.storeIdentifier = "";

		// The context has an empty store identifier and an explicit null POS number; this request
		// is sent before any terminal context is used.
		context.posNumber = null;

		transactionData.context = context;

		if ((null != login) && (false == login.isEmpty()))
		{
			User user = new User();
			user.uid = login;
			user.passwd = pwd;
			user.token = sessionIdentifier;
			applyLanguage(user, languageCode);
			transactionData.user = user;
		}

		// Headers are always sent for the AID, key, contactless and currency tables, and for the
		// terminal config only when includeTerminalConfig is set. A null header is replaced by a
		// new one with null timestamp and checksum.
		List<ParameterFile> parameterFileList = new ArrayList<ParameterFile>();
		transactionData.parameterFileList = parameterFileList;

		ParameterFile aidParameterFile = new ParameterFile();

		if (null != aidHeader)
		{
			// The table name is written into the caller's header object, so the caller sees it
			// changed after the call.
			aidHeader.tableName = "EMV_ICC_AID_PosMate";

			aidParameterFile.headerParameterFile = aidHeader;
		}
		else
		{
			HeaderParameterFile l_aidHeader = new HeaderParameterFile();

			l_aidHeader.tableName = "EMV_ICC_AID_PosMate";
			l_aidHeader.creationTimestamp = null;
			l_aidHeader.checksum = null;
			aidParameterFile.headerParameterFile = l_aidHeader;
		}

		parameterFileList.add(aidParameterFile);

		ParameterFile keyParameterFile = new ParameterFile();

		if (null != keyHeader)
		{
			keyHeader.tableName = "EMV_ICC_Key_PosMate";

			keyParameterFile.headerParameterFile = keyHeader;
		}
		else
		{
			HeaderParameterFile l_keyHeader = new HeaderParameterFile();
			l_keyHeader.tableName = "EMV_ICC_Key_PosMate";
			l_keyHeader.creationTimestamp = null;
			l_keyHeader.checksum = null;
			keyParameterFile.headerParameterFile = l_keyHeader;
		}

		parameterFileList.add(keyParameterFile);

		ParameterFile handsetParameterFile = new ParameterFile();
		if (null != handsetHeader)
		{
			handsetHeader.tableName = "CTCL_SPm2x_Parameters";

			handsetParameterFile.headerParameterFile = handsetHeader;
		}
		else
		{
			HeaderParameterFile l_handsetHeader = new HeaderParameterFile();
			l_handsetHeader.tableName = "CTCL_SPm2x_Parameters";
			l_handsetHeader.creationTimestamp = null;
			l_handsetHeader.checksum = null;
			handsetParameterFile.headerParameterFile = l_handsetHeader;
		}

		parameterFileList.add(handsetParameterFile);

		ParameterFile currencyParameterFile = new ParameterFile();

		if (null != currencyHeader)
		{
			currencyHeader.tableName = "Currency";

			currencyParameterFile.headerParameterFile = currencyHeader;
		}
		else
		{
			HeaderParameterFile l_currencyHeader = new HeaderParameterFile();
			l_currencyHeader.tableName = "Currency";
			l_currencyHeader.creationTimestamp = null;
			l_currencyHeader.checksum = null;
			currencyParameterFile.headerParameterFile = l_currencyHeader;
		}

		parameterFileList.add(currencyParameterFile);

		if (includeTerminalConfig)
		{
			ParameterFile terminalConfigParameterFile = new ParameterFile();
			if (null != terminalConfigHeader)
			{
				terminalConfigHeader.tableName = "TerminalConfig";

				terminalConfigParameterFile.headerParameterFile = terminalConfigHeader;
			}
			else
			{
				HeaderParameterFile l_terminalConfigHeader = new HeaderParameterFile();
				l_terminalConfigHeader.tableName = "TerminalConfig";

				l_terminalConfigHeader.creationTimestamp = null;
				l_terminalConfigHeader.checksum = null;

				terminalConfigParameterFile.headerParameterFile = l_terminalConfigHeader;
			}

			parameterFileList.add(terminalConfigParameterFile);
		}

		return xpdeRequest;

	}

	/**
	 * Maps a message type index to the message type sent in the header, or null if unknown.
	 */
	private static String messageTypeFor(int type)
	{
		// Indexes 1 and 6 share the debit type (4 is the forced, deferred debit), and 3 and 7 share the reversal type. Any other
		// index gives null. The builders that then call equalsIgnoreCase or contentEquals on the
		// result need an index from 1 to 7.
		String result;
		switch (type)
		{
			case 1:
			case 6:
				result = AppConstants.debitMessageType;
				break;

			case 2:
				result = AppConstants.refundMessageType;
				break;

			case 3:
			case 7:
				result = AppConstants.reversalMessageType;
				break;

			case 4:
				result = AppConstants.debitDifferedMessageType;
				break;

			case 5:
				result = AppConstants.initialReservationMessageType;
				break;

			default:
				result = null;
				break;
		}
		return result;
	}

	/**
	 * Merges the EMV tags of the previous responses, keeping the first occurrence of each tag.
	 */
	private static String mergeEmvTags(PaymentTransaction data)
	{
		// Null data yields an empty string. Otherwise the result is the serialised merged encoder.
		String emvTags = "";
		if (null != data)
		{
			TlvEncoder encoder = new TlvEncoder();
			// When a referral was done, the authorization code is added first. Since later
			// duplicates are skipped, it wins over any same tag in the responses.
			if (data.getTransactionTvr().hasTag(DataTag.REFERRAL_DONE))
			{
				encoder.putText(137, data.authorizationCode);
			}
			// Authorization response tags are added before open response tags, so the
			// authorization value wins when both carry a tag. The risk response is not consulted.
			if (null != data.authResponse)
			{
				ResponseBody responseBody = data.authResponse.responseBody;
				if ((null != responseBody) && (null != responseBody.transactionDataList))
				{
					emvTags = responseBody.transactionDataList.get(0).emvTags;
					if (null != emvTags)
					{
						// A parse failure is printed and the loop stops there. Tags added before
						// the failure stay in the merge.
						try
						{

							TlvEncoder tlvEncoder = new TlvEncoder(emvTags);

							for (TlvHeader tlv : tlvEncoder)
							{
								if (encoder.getTag(tlv.tagNumber) == null)
								{
									encoder.add(tlv);
								}
							}
						}
						catch (Exception ex)
						{
							ex.printStackTrace();
						}
					}

				}

			}
			// Only the first TransactionData of each response is read. Its emvTags string is
			// parsed into TLV headers, and each tag number not yet present is added.
			if ((null != data.openResponse))
			{
				ResponseBody responseBody = data.openResponse.responseBody;
				if ((null != responseBody) && (null != responseBody.transactionDataList))
				{
					emvTags = responseBody.transactionDataList.get(0).emvTags;
					if (null != emvTags)
					{
						try
						{

							TlvEncoder tlvEncoder = new TlvEncoder(emvTags);

							for (TlvHeader tlv : tlvEncoder)
							{
								if (encoder.getTag(tlv.tagNumber) == null)
								{
									encoder.add(tlv);
								}
							}
						}
						catch (Exception ex)
						{
							ex.printStackTrace();
						}
					}

				}

			}

			// emvTags was used above only as scratch for each response's raw tags. The value
			// returned is the merged encoder's string.
			emvTags = encoder.toString();
		}
		return emvTags;
	}

	/**
	 * Get the result code and return it or ERROR if a code is not found.
	 */
	public static String getResultCode(XPDEResponse response)
	{
		// The ERROR value is returned when any level from response down to globalStatus.result is
		// null.
		String result = ResultEnumeration.ERROR.value;
		if ((null != response) && (null != response.responseBody) && (null != response.responseBody.globalStatus)
				&& (null != response.responseBody.globalStatus.result))
		{

			result = response.responseBody.globalStatus.result;
		}
		return result;
	}

	/**
	 * Adds a contactless card mean of payment holding the transaction's AID.
	 */
	private static void addContactlessPayment(PaymentTransaction data, TransactionData transactionData)
	{
		// A new Customer replaces any existing one. The card carries only the AID in a single ADF
		// with the contactless entry mode.
		Customer customer = new Customer();

		List<MeanOfPayment> meanOfPaymentList = new ArrayList<MeanOfPayment>();
		customer.meanOfPaymentList = meanOfPaymentList;
		transactionData.customer = customer;
		MeanOfPayment meanOfPayment = new MeanOfPayment();

		meanOfPayment.type = "Card";

		meanOfPaymentList.add(meanOfPayment);

		MeanOfPaymentComplementaryData complementaryData = new MeanOfPaymentComplementaryData();
		meanOfPayment.complementaryData = complementaryData;

		CardData cardData = new CardData();

		List<ADF> adfList = new ArrayList<ADF>();
		cardData.adfList = adfList;

		ADF adf = new ADF();
		adfList.add(adf);

		adf.aid = data.aid;

		complementaryData.setCardData(cardData);

		meanOfPayment.entryMode = "ENTRY_MODE_EMV_CONTACTLESS";
	}

	/**
	 * Builds an OpenTransaction (or OpenTransactionAndTRM) request.
	 */
	private static XPDERequest createPaymentRequest(int type, long amount, int currencyFraction, String currencyAlpha, AppContext terminalInfo,
			PaymentTransaction data)
	{

		// The index is stored for later risk and authorization builders. Unlike the other payment
		// builders, no forced flag override is applied here.
		messageTypeIndex = type;

		XPDERequest xpdeRequest = new XPDERequest();
		MessageHeader messageHeader = new MessageHeader();
		messageHeader.messageType = messageTypeFor(messageTypeIndex);
		// A QR ephemeral key, a keyed card entry or a transaction note turns the request into
		// OpenTransactionAndTRM; otherwise it is a plain OpenTransaction.
		if ((null != data.ephemeralKey) || (null != data.cardEntry) || (null != data.transactionNote))
		{
			messageHeader.subMessageType = "OpenTransactionAndTRM";
		}
		else
		{
			messageHeader.subMessageType = "OpenTransaction";
		}
		messageHeader.protocolVersion = "1";
		messageHeader.protocolMode = "Production";

		messageHeader.serviceSequenceNumber = Integer.toString(AppConstants.defaultFlag++);
		messageHeader.merchantIdentifier = terminalInfo.getMerchantIdentifier();

		xpdeRequest.messageHeader = messageHeader;

		RequestBody requestBody = new RequestBody();
		xpdeRequest.requestBody = requestBody;

		List<TransactionData> dataSet = new ArrayList<TransactionData>();
		requestBody.transactionDataList = dataSet;

		TransactionData transactionData = new TransactionData();
		dataSet.add(transactionData);

		TlvEncoder requestTags;
		requestTags = new TlvEncoder();
		// The PIN TLV and entry TLV come first, then rawResponse and data block E under the shared
		// block tag, each only when non-empty.
		final TlvHeader pinTlv = data.pinTlv;
		if (null != pinTlv)
		{
			requestTags.add(pinTlv);
		}

		final TlvHeader tlvEntry = data.tlvEntry;
		if (null != tlvEntry)
		{
			requestTags.add(tlvEntry);
		}

		if ((null != data.rawResponse) && (data.rawResponse.length > 0))
		{
			requestTags.add(new TlvHeader(14672756, data.rawResponse.length, data.rawResponse));
		}

		if ((null != data.dataBlockE) && (data.dataBlockE.length > 0))
		{
			requestTags.add(new TlvHeader(14672756, data.dataBlockE.length, data.dataBlockE));
		}

		requestTags.put(14672642, data.getTransactionTvr().toString());

		// finishedFlag sends true. Otherwise, with offline allowed and a non-reversal type, the
		// same tag is true when an open response exists and false when not. In all other cases the
		// tag is omitted.
		if (data.finishedFlag)
		{
			requestTags.put(-538869435, (boolean) true);
		}
		else if (terminalInfo.isOfflineAllowed() && (!messageTypeFor(messageTypeIndex)
				.contentEquals(AppConstants.reversalMessageType)))
		{
			if (null != data.openResponse)
			{
				requestTags.put(-538869435, (boolean) true);
			}
			else
			{
				requestTags.put(-538869435, (boolean) false);
			}
		}

		final String transactionTypeCode = data.transactionTypeCode;
		if ((null != transactionTypeCode) && (false == transactionTypeCode.isEmpty()))
		{
			requestTags.put(-538803964, Long.parseLong(transactionTypeCode));

		}

		final String receiptTextD = data.receiptTextD;
		if ((null != receiptTextD) && (false == receiptTextD.isEmpty()))
		{
			requestTags.putText(-538738381, receiptTextD);

		}

		final String sylavexTxKind = data.transactionKind;
		if ((null != sylavexTxKind) && (false == sylavexTxKind.isEmpty()))
		{
			// Dashes are stripped from the transaction kind
			String alphaNumOnly = sylavexTxKind.replaceAll("-", "");
			requestTags.putText(-538738360, alphaNumOnly);

		}

		// Contactless requests carry a nested block of three fixed text values under one outer
		// tag.
		if (data.contactless)
		{
			TlvEncoder nepTlv;
			nepTlv = new TlvEncoder();

			nepTlv.putText(-538738366, "PP");
			nepTlv.putText(-538738365, "NxCB");
			nepTlv.putText(-538738364, "Paiement N fois CA");

			requestTags.put(-2064063, nepTlv);
		}

		if ((terminalInfo.isPlbsEnabled() || terminalInfo.isNxsEnabled() || terminalInfo.isVadEnabled()) && 0 != data.pinAttempt)
		{
			requestTags.put(-538738340, data.pinAttempt);
		}

		// For a keyed entry with non-empty text, that text is sent as an application tag.
		if ((null != data.cardEntry) && (null != data.cardEntry.text) && (false == data.cardEntry.text.isEmpty()))
		{
			requestTags.putText(-538738376, data.cardEntry.text);
		}
		transactionData.appTags = requestTags.toString();

		Context context = new Context();
		context.storeIdentifier = "";
		context.posNumber = terminalInfo.getPosNumber();
		transactionData.context = context;

		if (null != terminalInfo.getStoreIdentifier())
		{
			context.storeIdentifier = terminalInfo.getStoreIdentifier();
		}

		Customer customer = new Customer();
		transactionData.customer = customer;
		List<MeanOfPayment> meanOfPaymentList = new ArrayList<MeanOfPayment>();
		customer.meanOfPaymentList = meanOfPaymentList;

		MeanOfPayment meanOfPayment = new MeanOfPayment();
		meanOfPaymentList.add(meanOfPayment);

		// The mean of payment is chosen in order. A QR code takes the ephemeral key as account id
		// and data.entryMode, which must then be non-null. A keyed card takes its label and
		// expiry. Otherwise card data is attached, as ICC with a full ADF, or as magstripe with
		// empty card data when a note exists.
		if (null != data.ephemeralKey)
		{

			meanOfPayment.type = "QRCode";
			meanOfPayment.accountIdentifier = data.ephemeralKey;
			meanOfPayment.entryMode = data.entryMode.toString();
		}
		else
		{
			meanOfPayment.type = "Card";

			if (null != data.cardEntry)
			{
				meanOfPayment.expirationDate = data.cardEntry.value;
				meanOfPayment.accountIdentifier = data.cardEntry.label;
				meanOfPayment.entryMode = EntryModeEnumeration.ENTRY_MODE_KEYED.toString();
			}
			else
			{
				MeanOfPaymentComplementaryData complementaryData = new MeanOfPaymentComplementaryData();
				meanOfPayment.complementaryData = complementaryData;
				CardData cardData = new CardData();
				complementaryData.setCardData(cardData);

				if (null == data.transactionNote)
				{
					List<ADF> adfList = new ArrayList<ADF>();
					cardData.adfList = adfList;

					ADF adf = new ADF();
					adfList.add(adf);

					adf.aid = data.aid;
					adf.label = data.applicationLabel;
					adf.preferredName = data.preferredName;
					adf.priorityIndicator = data.priorityIndicator;
					adf.languagePreference = data.languagePreference;
					adf.issuerCodeTableIndex = data.issuerCodeTableIndex;

					meanOfPayment.entryMode = EntryModeEnumeration.ENTRY_MODE_ICC.toString();
				}
				else
				{
					meanOfPayment.entryMode = EntryModeEnumeration.ENTRY_MODE_MAGSTRIPE.toString();

				}
			}
		}

		AmountData amountData = new AmountData();
		amountData.amount = BigDecimal.valueOf(amount);
		amountData.currencyFraction = BigDecimal.valueOf(currencyFraction);
		amountData.currencyAlpha = currencyAlpha;
		transactionData.transactionAmount = amountData;

		String login = terminalInfo.getUserName();

		if ((null != login) && (false == login.isEmpty()))
		{
			User user = new User();
			user.uid = terminalInfo.getUserName();
			user.token = terminalInfo.getUserToken();
			transactionData.user = user;
		}

		// Parameter file headers are sent only for card-read payments, meaning no QR key and no
		// keyed entry, on a terminal without a store identifier. Unlike ProcessNFC, the currency
		// header here is skipped when no currency file is loaded.
		if ((null == terminalInfo.getStoreIdentifier()) && (null == data.ephemeralKey) && (null == data.cardEntry))
		{
			List<ParameterFile> parameterFileList = new ArrayList<ParameterFile>();
			transactionData.parameterFileList = parameterFileList;

			ParameterFile aidParamFile = new ParameterFile();

			HeaderParameterFile headerParamFile = new HeaderParameterFile();

			headerParamFile.tableName = "EMV_ICC_AID_PosMate";

			if (null != terminalInfo.getEmvIccAidFile())
			{
				headerParamFile.creationTimestamp = terminalInfo.getEmvIccAidFile().creationTimestamp;
				headerParamFile.checksum = terminalInfo.getEmvIccAidFile().checksum;
			}

			aidParamFile.headerParameterFile = headerParamFile;
			parameterFileList.add(aidParamFile);

			ParameterFile keyParamFile = new ParameterFile();

			HeaderParameterFile headerParamFile2 = new HeaderParameterFile();
			headerParamFile2.tableName = "EMV_ICC_Key_PosMate";

			if (null != terminalInfo.getEmvIccKeyFile())
			{
				headerParamFile2.creationTimestamp = terminalInfo.getEmvIccKeyFile().creationTimestamp;
				headerParamFile2.checksum = terminalInfo.getEmvIccKeyFile().checksum;
			}

			keyParamFile.headerParameterFile = headerParamFile2;
			parameterFileList.add(keyParamFile);

			if (null != terminalInfo.getEmvCtlFile())
			{
				ParameterFile handsetParamFile = new ParameterFile();
				HeaderParameterFile headerParamFile3 = new HeaderParameterFile();
				headerParamFile3.tableName = "CTCL_SPm2x_Parameters";

				headerParamFile3.creationTimestamp = terminalInfo.getEmvCtlFile().creationTimestamp;
				headerParamFile3.checksum = terminalInfo.getEmvCtlFile().checksum;

				handsetParamFile.headerParameterFile = headerParamFile3;
				parameterFileList.add(handsetParamFile);
			}

			if (null != terminalInfo.getCurrencyFile())
			{
				ParameterFile currencyParamFile = new ParameterFile();
				HeaderParameterFile headerParamFile4 = new HeaderParameterFile();
				headerParamFile4.tableName = "Currency";
				headerParamFile4.creationTimestamp = terminalInfo.getCurrencyFile().creationTimestamp;
				headerParamFile4.checksum = terminalInfo.getCurrencyFile().checksum;

				currencyParamFile.headerParameterFile = headerParamFile4;
				parameterFileList.add(currencyParamFile);
			}
		}

		setMerchantTransactionIds(data, transactionData);

		return xpdeRequest;
	}

	/**
	 * Builds a ClosingPayment request.
	 */

	public static XPDERequest createClosingPaymentRequest(AppContext terminalInfo, PaymentTransaction data)
	{
		XPDERequest xpdeRequest = new XPDERequest();
		MessageHeader messageHeader = new MessageHeader();
		messageHeader.messageType = "ClosingPayment";

		messageHeader.protocolVersion = "1";
		messageHeader.protocolMode = "Production";
		messageHeader.serviceSequenceNumber = Integer.toString(AppConstants.defaultFlag++);
		messageHeader.merchantIdentifier = terminalInfo.getMerchantIdentifier();

		xpdeRequest.messageHeader = messageHeader;

		RequestBody requestBody = new RequestBody();
		xpdeRequest.requestBody = requestBody;

		List<TransactionData> dataSet = new ArrayList<TransactionData>();
		requestBody.transactionDataList = dataSet;

		TransactionData transactionData = new TransactionData();
		dataSet.add(transactionData);

		// The transaction's sequenceId is sent as the reservation reference being closed.
		RetrievalReferenceData retrievalReferenceData = new RetrievalReferenceData();
		transactionData.retrievalReferenceData = retrievalReferenceData;

		retrievalReferenceData.reservationReference = data.sequenceId;

		TlvEncoder requestTags;
		requestTags = new TlvEncoder();

		// The PIN attempt count is sent whenever it is nonzero, without the terminal feature
		// checks the completion and open builders apply.
		final int pinAttempt = data.pinAttempt;
		if (0 != pinAttempt)
		{
			requestTags.put(-538738340, pinAttempt);
		}

		transactionData.appTags = requestTags.toString();

		Context context = new Context();
		context.merchantIdentifier = terminalInfo.getMerchantIdentifier();
		// As in createReportRequest, the session key fills the store identifier and the merchant
		// identifier is repeated in the context.
		context.storeIdentifier = terminalInfo.getSessionKey();
		context.posNumber = terminalInfo.getPosNumber();

		transactionData.context = context;

		AmountData amountData = new AmountData();
		amountData.amount = BigDecimal.valueOf(data.amount);
		amountData.currencyFraction = BigDecimal.valueOf(data.currencyFraction);
		amountData.currencyAlpha = data.currencyAlpha;
		transactionData.transactionAmount = amountData;

		String login = terminalInfo.getUserName();

		if ((null != login) && (false == login.isEmpty()))
		{
			User user = new User();
			user.uid = terminalInfo.getUserName();
			user.token = terminalInfo.getUserToken();
			transactionData.user = user;
		}

		return xpdeRequest;

	}

	/**
	 * This is a function for creating a ReconciliationReport message
	 *
	 * @param sessionKey
	 *            = sessionNumber + "-" + applicationId
	 *
	 */
	public static XPDERequest createReconciliationRequest(String sessionKey, String login, String sessionIdentifier, String emailOrPhoneNumber,
			int emailOrPhoneFlag, AppContext terminalInfo)
	{
		XPDERequest xpdeRequest = new XPDERequest();

		MessageHeader messageHeader = new MessageHeader();
		messageHeader.messageType = "Report";
		messageHeader.subMessageType = "ReconciliationReport";

		messageHeader.protocolVersion = "1";
		messageHeader.protocolMode = "Production";
		messageHeader.serviceSequenceNumber = Integer.toString(AppConstants.defaultFlag++);

		messageHeader.merchantIdentifier = "KERNEL";

		xpdeRequest.messageHeader = messageHeader;
		RequestBody requestBody = new RequestBody();
		xpdeRequest.requestBody = requestBody;

		TransactionData transactionData = new TransactionData();

		requestBody.transactionDataList.add(transactionData);

		Context context = new Context();

		String sessionNumber = null;

		// sessionKey "7-A0001" gives session number "7" and applicationIdentifier "A0001". A key
		// without "-" throws ArrayIndexOutOfBoundsException at parts[1].
		if (null != sessionKey)
		{
			String[] parts = sessionKey.split("-");
			sessionNumber = parts[0];
			String applicationId = parts[1];
			context.applicationIdentifier = applicationId;
		}

		// The session number stays null when no session key is given, and the context then has no
		// application identifier.
		transactionData.sessionNumber = sessionNumber;

		User user = new User();
		user.uid = login;
		user.token = sessionIdentifier;
		transactionData.user = user;

		if (null != emailOrPhoneNumber)
		{
			Customer customer;
			customer = new Customer();

			PersonDetails personDetails;
			personDetails = new PersonDetails();
			if (emailOrPhoneFlag == 1)
			{
				personDetails.email = emailOrPhoneNumber;
			}
			else
			{
				personDetails.primaryPhone = emailOrPhoneNumber;
			}
			customer.personDetails = personDetails;
			transactionData.customer = customer;
		}

		// The context is filled after the customer, so a null terminalInfo leaves only the empty
		// store identifier.
		context.storeIdentifier = "";

		if (null != terminalInfo)
		{
			context.posNumber = terminalInfo.getPosNumber();

			if (null != terminalInfo.getStoreIdentifier())
			{
				context.storeIdentifier = terminalInfo.getStoreIdentifier();

			}
		}
		transactionData.context = context;

		return xpdeRequest;
	}

	/**
	 * Returns the extended result codes of the response, or null if there are none.
	 */
	public static List<Integer> getExtendedResultCodes(XPDEResponse response)

	{
		// The extended list is read only when a result value is present, so a response with
		// extended codes but no result yields null.
		List<String> stringList = null;
		if ((null != response) && (null != response.responseBody) && (null != response.responseBody.globalStatus)
				&& (null != response.responseBody.globalStatus.result))
		{
			stringList = response.responseBody.globalStatus.extendedResultList;
		}

		List<Integer> intList = null;
		// A null or empty list yields null rather than an empty list.
		if ((null != stringList) && (0 < stringList.size()))
		{
			intList = new ArrayList<Integer>(stringList.size());
			for (String element : stringList)
			{

				// Integer.valueOf throws NumberFormatException for a non-numeric entry; "12"
				// becomes 12.
				intList.add(Integer.valueOf(element));
			}
		}
		return intList;
	}

	/**
	 * Sets the merchant and reference transaction identifiers when present.
	 */
	private static void setMerchantTransactionIds(PaymentTransaction data, TransactionData transactionData)
	{
		// Existing identifier objects are reused, so fields already present, for example in a
		// reused response entry, are kept. Only transactionIdentifier is overwritten. Any
		// exception is logged at SEVERE and swallowed, and the caller still returns its request.
		try
		{

			String referenceCode = data.referenceCode;
			if ((null != referenceCode) && (false == referenceCode.isEmpty()))
			{
				TransactionIdentifierData transactionIdentifierData = transactionData.transactionIdentifierData;
				if (null == transactionIdentifierData)
				{
					transactionIdentifierData = new TransactionIdentifierData();
					transactionData.transactionIdentifierData = transactionIdentifierData;
				}

				SystemTransactionIdentifier merchantTransactionIdentifier = transactionIdentifierData.merchantTransactionIdentifier;

				if (null == merchantTransactionIdentifier)
				{
					merchantTransactionIdentifier = new SystemTransactionIdentifier();

					transactionIdentifierData.merchantTransactionIdentifier = merchantTransactionIdentifier;
				}

				merchantTransactionIdentifier.transactionIdentifier = referenceCode;
			}

			// The reference transaction id goes into the separate
			// referenceTransactionIdentifierData, never into the merchant identifier above.
			String referenceTransactionId = data.referenceTransactionId;
			if ((null != referenceTransactionId) && (false == referenceTransactionId.isEmpty()))
			{
				TransactionIdentifierData referenceTransactionIdentifierData = transactionData.referenceTransactionIdentifierData;
				if (null == referenceTransactionIdentifierData)
				{
					referenceTransactionIdentifierData = new TransactionIdentifierData();
					transactionData.referenceTransactionIdentifierData = referenceTransactionIdentifierData;
				}

				SystemTransactionIdentifier referenceMerchantTransactionIdentifier = referenceTransactionIdentifierData.merchantTransactionIdentifier;

				if (null == referenceMerchantTransactionIdentifier)
				{
					referenceMerchantTransactionIdentifier = new SystemTransactionIdentifier();

					referenceTransactionIdentifierData.merchantTransactionIdentifier = referenceMerchantTransactionIdentifier;
				}

				referenceMerchantTransactionIdentifier.transactionIdentifier = referenceTransactionId;
			}
		}
		catch (Exception ex)
		{
			if (SylavexLogger.sylavexLogger.isLoggable(Level.SEVERE))
			{
				SylavexLogger.sylavexLogger.severe("addMerchantTransactionId() " + ex);
			}
		}
	}

	/**
	 * Builds a TerminalRiskManagement request from the open transaction response.
	 */
	public static XPDERequest createTerminalRiskRequest(AppContext terminalInfo, PaymentTransaction data)
	{
		// Either argument being null yields null instead of a request.
		if ((null == terminalInfo) || (null == data))
		{
			return null;
		}
		XPDERequest xpdeRequest = new XPDERequest();
		MessageHeader messageHeader = new MessageHeader();

		// The message type comes from the index left by the open, NFC or completion builder. It is
		// changed only when the forced flag sets 4.
		if (data.forcedFlag)
		{
			messageTypeIndex = 4;
		}

		messageHeader.messageType = messageTypeFor(messageTypeIndex);
		messageHeader.subMessageType = "TerminalRiskManagement";

		messageHeader.protocolVersion = "1";
		messageHeader.protocolMode = "Production";

		messageHeader.serviceSequenceNumber = Integer.toString(AppConstants.defaultFlag++);
		messageHeader.merchantIdentifier = terminalInfo.getMerchantIdentifier();

		xpdeRequest.messageHeader = messageHeader;

		RequestBody requestBody = new RequestBody();
		xpdeRequest.requestBody = requestBody;

		// Only the open response is used. Its list is shared by reference, so tag changes below
		// also alter that stored response.
		if (null != data.openResponse)
		{
			ResponseBody responseBody = data.openResponse.responseBody;

			if ((null != responseBody) && (null != responseBody.transactionDataList))
			{
				requestBody.transactionDataList = responseBody.transactionDataList;
			}
		}

		if (null != requestBody.transactionDataList)
		{
			// The first entry is read without an emptiness check, so the open response must carry
			// at least one TransactionData.
			TransactionData transactionData = requestBody.transactionDataList.get(0);
			TlvEncoder requestTags;
			requestTags = new TlvEncoder();

			requestTags.put(14672642, data.getTransactionTvr().toString());

			final TlvHeader pinTlv = data.pinTlv;
			if (null != pinTlv)
			{
				requestTags.add(pinTlv);
			}

			final TlvHeader tlvEntry = data.tlvEntry;
			if (null != tlvEntry)
			{
				requestTags.add(tlvEntry);
			}

			// Block A is preferred. Block C is sent instead only for the debit or reversal types;
			// blocks F and H follow the same rule below.
			if ((null != data.dataBlockA) && (0 < data.dataBlockA.length))
			{
				requestTags.add(new TlvHeader(14672756, data.dataBlockA.length, data.dataBlockA));
			}
			else if ((messageTypeFor(messageTypeIndex).equalsIgnoreCase(AppConstants.debitMessageType)
					|| messageTypeFor(messageTypeIndex).equalsIgnoreCase(AppConstants.reversalMessageType)) && (null != data.dataBlockC)
					&& (0 < data.dataBlockC.length))
			{
				requestTags.add(new TlvHeader(14672756, data.dataBlockC.length, data.dataBlockC));
			}

			if ((null != data.dataBlockF) && (0 < data.dataBlockF.length))
			{
				requestTags.add(new TlvHeader(14672756, data.dataBlockF.length, data.dataBlockF));
			}
			else if ((messageTypeFor(messageTypeIndex).equalsIgnoreCase(AppConstants.debitMessageType)
					|| messageTypeFor(messageTypeIndex).equalsIgnoreCase(AppConstants.reversalMessageType)) && (null != data.dataBlockH)
					&& (0 < data.dataBlockH.length))
			{
				requestTags.add(new TlvHeader(14672756, data.dataBlockH.length, data.dataBlockH));
			}

			final String transactionTypeCode = data.transactionTypeCode;
			// Here the transaction type code needs extended tags enabled, whereas the open request
			// sends it whenever it is present.
			if (terminalInfo.isExtendedTagsEnabled() && (null != transactionTypeCode) && (false == transactionTypeCode.isEmpty()))
			{
				requestTags.put(-538803964, Long.parseLong(transactionTypeCode));

			}

			final String sylavexTxKind = data.transactionKind;
			if ((null != sylavexTxKind) && (false == sylavexTxKind.isEmpty()))
			{
				// Dashes are stripped from the transaction kind
				String alphaNumOnly = sylavexTxKind.replaceAll("-", "");
				requestTags.putText(-538738360, alphaNumOnly);

			}

			// The new tags replace the response's application tags, then riskAppTags is appended
			// as a raw string.
			transactionData.appTags = requestTags.toString();

			if (null != data.riskAppTags)
			{
				transactionData.appTags += data.riskAppTags;
			}

			// Without a transaction note, the stored risk EMV tags are sent, which may be null.
			// With a note, the tags of the responses are merged.
			if (null == data.transactionNote)
			{
				transactionData.emvTags = data.riskEmvTags;
			}
			else
			{
				transactionData.emvTags = mergeEmvTags(data);
			}
		}

		return xpdeRequest;
	}

	/**
	 * Builds an Authorization request from the latest available response.
	 */
	public static XPDERequest createAuthorizationRequest(AppContext terminalInfo, PaymentTransaction data)
	{
		if ((null == terminalInfo) || (null == data))
		{
			return null;
		}
		XPDERequest xpdeRequest = new XPDERequest();
		MessageHeader messageHeader = new MessageHeader();

		// As in createTerminalRiskRequest, the type comes from the shared index unless the forced
		// flag sets 4.
		if (data.forcedFlag)
		{
			messageTypeIndex = 4;
		}
		messageHeader.messageType = messageTypeFor(messageTypeIndex);
		messageHeader.subMessageType = "Authorization";

		messageHeader.protocolVersion = "1";
		messageHeader.protocolMode = "Production";

		messageHeader.serviceSequenceNumber = Integer.toString(AppConstants.defaultFlag++);
		messageHeader.merchantIdentifier = terminalInfo.getMerchantIdentifier();

		xpdeRequest.messageHeader = messageHeader;

		RequestBody requestBody = new RequestBody();
		xpdeRequest.requestBody = requestBody;

		// The stored response is chosen in the order authorization, risk, open. The chosen list is
		// shared by reference with that response.
		if (null != data)
		{
			if (null != data.authResponse)
			{
				ResponseBody responseBody = data.authResponse.responseBody;

				if ((null != responseBody) && (null != responseBody.transactionDataList))
				{
					requestBody.transactionDataList = responseBody.transactionDataList;
				}
			}
			else if (null != data.riskResponse)
			{
				ResponseBody responseBody = data.riskResponse.responseBody;

				if ((null != responseBody) && (null != responseBody.transactionDataList))
				{
					requestBody.transactionDataList = responseBody.transactionDataList;
				}
			}

			else if (null != data.openResponse)
			{
				ResponseBody responseBody = data.openResponse.responseBody;
				if ((null != responseBody) && (null != responseBody.transactionDataList))
				{
					requestBody.transactionDataList = responseBody.transactionDataList;
				}
			}
		}
		if (null != requestBody.transactionDataList)
		{
			// An empty list gets a bare entry with no context, amount or user, unlike the fuller
			// fallback entry built in createCompletionRequest.
			if (requestBody.transactionDataList.isEmpty())
			{
				TransactionData transactionData = new TransactionData();

				requestBody.transactionDataList.add(transactionData);
			}

			TransactionData transactionData = requestBody.transactionDataList.get(0);
			// The reservation reference is taken from data.referenceCode here, while
			// createCompletionRequest takes it from its argument.
			if (messageTypeFor(messageTypeIndex).equalsIgnoreCase(AppConstants.initialReservationMessageType)
					&& (null != data.referenceCode))
			{
				RetrievalReferenceData retrievalReferenceData = new RetrievalReferenceData();
				retrievalReferenceData.reservationReference = data.referenceCode;
				transactionData.retrievalReferenceData = retrievalReferenceData;
			}

			TlvEncoder requestTags;
			requestTags = new TlvEncoder();

			requestTags.put(14672642, data.getTransactionTvr().toString());

			final TlvHeader pinTlv = data.pinTlv;
			if (null != pinTlv)
			{
				requestTags.add(pinTlv);
			}

			final TlvHeader tlvEntry = data.tlvEntry;
			if (null != tlvEntry)
			{
				requestTags.add(tlvEntry);
			}

			// The PIN request TLV follows the PIN and entry TLVs. Only this builder sends it.
			final TlvHeader tlvPinRequest = data.pinTlvRequest;
			if (null != tlvPinRequest)
			{
				requestTags.add(tlvPinRequest);
			}

			// DataBlock_B and DataBlock_G are only sent together
			if ((null != data.dataBlockB) && (data.dataBlockB.length > 0) && (null != data.dataBlockG) && (data.dataBlockG.length > 0))
			{
				requestTags.add(new TlvHeader(14672756, data.dataBlockB.length, data.dataBlockB));
				requestTags.add(new TlvHeader(14672756, data.dataBlockG.length, data.dataBlockG));
			}

			// Add DataBlock_J if any
			if ((null != data.dataBlockJ) && (0 < data.dataBlockJ.length))
			{
				requestTags.add(new TlvHeader(14672756, data.dataBlockJ.length, data.dataBlockJ));
			}

			// Unlike createCompletionRequest, the language tag is sent even when card application
			// tags will be appended.
			if (terminalInfo.isExtendedTagsEnabled() && data.onlinePinValid)
			{
				requestTags.put(-538738425, data.languageTag);

			}

			final String sylavexTxKind = data.transactionKind;
			if ((null != sylavexTxKind) && (false == sylavexTxKind.isEmpty()))
			{
				// Dashes are stripped from the transaction kind
				String alphaNumOnly = sylavexTxKind.replaceAll("-", "");
				requestTags.putText(-538738360, alphaNumOnly);

			}

			// authorizationAppTags and then cardApplicationTags are appended to the fresh tags as
			// raw strings.
			transactionData.appTags = requestTags.toString();

			if (null != data.authorizationAppTags)
			{
				transactionData.appTags += data.authorizationAppTags;
			}

			if (null != data.cardApplicationTags)
			{
				transactionData.appTags += data.cardApplicationTags;
			}

			// Without a transaction note, emvTlvRaw is sent. With a note, the responses' tags are
			// merged, and issuer data is appended after either one.
			if (null == data.transactionNote)
			{
				transactionData.emvTags = data.emvTlvRaw;
			}
			else
			{
				transactionData.emvTags = mergeEmvTags(data);
			}

			if ((null != data.issuerData) && (false == data.issuerData.isEmpty()))
			{
				transactionData.emvTags = (null != transactionData.emvTags) ? transactionData.emvTags + data.issuerData : data.issuerData;
			}

		}
		return xpdeRequest;
	}

	/**
	 * Request a print of a previous complete transaction
	 */
	public static XPDERequest createReprintLastTransactionRequest(AppContext terminalInfo, PaymentTransaction data)
	{
		// data may be null here. It is used only for the transaction type code, which is also
		// gated on extended tags.
		XPDERequest xpdeRequest = new XPDERequest();
		MessageHeader messageHeader = new MessageHeader();
		messageHeader.messageType = "ReprintLastTrs";
		messageHeader.protocolVersion = "1";
		messageHeader.protocolMode = "Production";
		messageHeader.serviceSequenceNumber = Integer.toString(AppConstants.defaultFlag++);
		messageHeader.merchantIdentifier = terminalInfo.getMerchantIdentifier();

		xpdeRequest.messageHeader = messageHeader;
		RequestBody requestBody = new RequestBody();
		xpdeRequest.requestBody = requestBody;
		TransactionData transactionData = new TransactionData();

		requestBody.transactionDataList.add(transactionData);

		TlvEncoder tlvEncoder;
		tlvEncoder = new TlvEncoder();

		TlvEncoder receiptParams = new TlvEncoder();
		receiptParams.putText(14672750, XpdeRequestFactory.outputFormat.toString());
		receiptParams.putText(14672751, LineSeparator.LF.toString());

		// This receipt block matches the completion request's block: value 24, plus the SMS ticket
		// copy and the optional merchant copy.
		receiptParams.put(14672496, 24l);

		// Receipt Support related BitMask values
		BitMask bitMask = new BitMask().setBit(ReceiptCopyType.CUSTOMER.bit);
		bitMask.setBit(ReceiptCopyType.CUSTOMER_HANDWRITTEN.bit);
		bitMask.setBit(ReceiptCopyType.SMS_TICKET.bit);
		if (merchantCopyEnabled)
		{
			bitMask.setBit(ReceiptCopyType.MERCHANT.bit);
		}

		receiptParams.put(14672497, bitMask.bits);

		receiptParams.put(14672242, (boolean) false);
		tlvEncoder.put(16769901, receiptParams);

		if (terminalInfo.isExtendedTagsEnabled() && (null != data) && (null != data.transactionTypeCode) && (false == data.transactionTypeCode.isEmpty()))
		{
			tlvEncoder.put(-538803964, Long.parseLong(data.transactionTypeCode));
		}

		transactionData.appTags = tlvEncoder.toString();

		// Context and user are filled from the terminal, as in the hardware report.
		Context context = new Context();
		context.storeIdentifier = "";

		context.posNumber = terminalInfo.getPosNumber();

		if (null != terminalInfo.getStoreIdentifier())
		{
			context.storeIdentifier = terminalInfo.getStoreIdentifier();

		}
		transactionData.context = context;
		String login = terminalInfo.getUserName();

		if ((null != login) && (false == login.isEmpty()))
		{
			User user = new User();
			user.uid = terminalInfo.getUserName();
			user.token = terminalInfo.getUserToken();
			transactionData.user = user;
		}
		return xpdeRequest;
	}

	/**
	 * Builds the ReprintLastTrs request of createReprintLastTransactionRequest with the contact
	 * block of createReprintRequest, so the server sends the last transaction's tickets to
	 * data.notificationContact (notificationMode 1 means e-mail, any other value a phone number).
	 */
	public static XPDERequest buildNotificationRequest(AppContext terminalInfo, PaymentTransaction data)
	{
		// data is dereferenced here, so it must be non-null, although the inner builder tolerates
		// null.
		XPDERequest xpdeRequest = createReprintLastTransactionRequest(terminalInfo, data);

		if (null != data.notificationContact)
		{
			Customer customer;
			customer = new Customer();

			PersonDetails personDetails;
			personDetails = new PersonDetails();
			if (data.notificationMode == 1)
			{
				personDetails.email = data.notificationContact;
			}
			else
			{
				personDetails.primaryPhone = data.notificationContact;
			}
			customer.personDetails = personDetails;
			// get(0) is the single entry the inner builder added, so the contact lands on that
			// entry.
			xpdeRequest.requestBody.transactionDataList.get(0).customer = customer;
		}
		return xpdeRequest;
	}

}
