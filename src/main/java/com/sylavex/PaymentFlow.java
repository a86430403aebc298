/*
 * Runs the operator-facing steps of a card payment for concrete flow subclasses and records their
 * outcomes on a shared PaymentTransaction session. The constructor takes the UI callback, device
 * API, gateway client and optional state listener, then resets and adjusts session fields and may
 * prompt for a STAN entry before any flow step runs. Subclasses implement the abstract flow steps
 * and call the final helpers, which prompt through uiCallback.postUIRequest and write tags, result
 * codes and modes back into the session. callWebMethod3 sends a request through the gateway and
 * resends it after each server-driven menu, adding the operator's answer to the same request
 * object.
 */
package com.sylavex;

import com.sylavex.common.client.callback.ActionType;
import com.sylavex.common.client.callback.UICallback;
import com.sylavex.common.client.callback.UIRequest;
import com.sylavex.common.client.model.Currency;
import com.sylavex.common.client.model.MessageCode;
import com.sylavex.common.nepsa.utils.SylavexLogger;
import com.sylavex.common.nepsa.xml.simplexml.xpde.RequestBody;
import com.sylavex.common.nepsa.xml.simplexml.xpde.ResponseBody;
import com.sylavex.common.nepsa.xml.simplexml.xpde.ResultEnumeration;
import com.sylavex.common.nepsa.xml.simplexml.xpde.Status;
import com.sylavex.common.nepsa.xml.simplexml.xpde.TransactionData;
import com.sylavex.common.nepsa.xml.simplexml.xpde.XPDERequest;
import com.sylavex.common.nepsa.xml.simplexml.xpde.XPDEResponse;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;

public abstract class PaymentFlow
{
	private boolean aborted;
	/**
	 * Starts at 1; resetStatus sets it to 0.
	 */
	private int status = 1;
	private UICallback uiCallback;
	/**
	 * Shared, mutable transaction state: the constructor and nearly every helper read or write
	 * fields and tags on it, so the order in which helpers run changes what later helpers see.
	 */
	private PaymentTransaction session;
	private DeviceApi terminalData;
	private NepWebClient gateway;
	/**
	 * May be null, in which case the constructor skips registering this flow as its target.
	 */
	private StateListener owner;

	public PaymentFlow(UICallback uiCallback,PaymentTransaction session,DeviceApi terminalData,
			NepWebClient gateway,StateListener owner)
	{
		this.uiCallback = uiCallback;
		this.session = session;
		this.terminalData = terminalData;
		this.gateway = gateway;
		this.owner = owner;

		// Handle forcing mode specific case
		if(session.open == true)
		{
			// The tag goes into the flag set that isAuthMandatory3 later walks, so a forced-open
			// session carries FORCED_ONLINE_MERCHANT into the forcing checks.
			session.getTransactionTvr().setTag(DataTag.FORCED_ONLINE_MERCHANT);
		}
			
		// Adjust the result mode
		if (!((AppContext) (Object) gateway.callback).cb55Enabled)
			session.resultMode = ProtocolMode.modeTwo;
		else if (session.resultMode == ProtocolMode.modeSix)
			session.resultMode = ProtocolMode.modeSeven;
		
		// Runs after the mode adjustment, so a session that arrived in modeSix is now modeSeven
		// and gets transactionResult -1; when cb55Enabled is false the mode was forced to modeTwo
		// and this is skipped.
		if (session.resultMode == ProtocolMode.modeSeven)
			session.transactionResult = -1;

		// Clear the results list
		if(session.extendedResults != null)
		{
			// A null list is left null; only an existing list is emptied.
			session.extendedResults.clear();
		}
		
		// Register this flow as the owner's target
		if(owner != null)
		{
			// The double cast compiles for any subclass but throws ClassCastException at run time
			// unless the concrete subclass implements FlowTarget.
			owner.target = (FlowTarget) (Object) this;
		}

		// Clear transient data
		session.tlvEntry = null;
		session.pinTlvRequest = null;

		// Prepare STAN entry
		if ((session.transactionType == ReportCodes.codeFour || session.transactionType == ReportCodes.codeEight)
				&& ((AppContext) (Object) gateway.callback).pinBypass)
		{
			// Only for transaction types codeFour and codeEight with pinBypass set; the key entry
			// waits up to 30000 ms and offers the validate/cancel buttons.
			String result = uiCallback.postUIRequest(new UIRequest(ActionType.KEYS_ENTRY,
					"STAN ?", 30000L, false, DialogUtils.validCancel, MessageCode.STAN_KEY_ENTRY));
			if (result != null && !result.isEmpty())
			{
				if(SylavexLogger.sylavexLogger.isLoggable(Level.INFO))
				{
					SylavexLogger.sylavexLogger.info("STAN key entry: " + result);
				}

				// The answer has the form button;digits, e.g. "VALIDER;123456" stores "123456" in
				// transactionTypeCode; a cancel, or "VALIDER;" (split drops the trailing empty
				// token, leaving one token), leaves the field unchanged.
				String[] tokens = result.split(";");
				if(tokens.length > 1)
				{
					if(tokens[0].equalsIgnoreCase("VALIDER") == true)
					{
						session.transactionTypeCode = tokens[1];
					}
				}	
			}
			else
			{
				if(SylavexLogger.sylavexLogger.isLoggable(Level.INFO))
				{
					SylavexLogger.sylavexLogger.info("STAN key entry: is null or empty");
				}
			}
		}
	}

	/**
	 * The argument is not read; the result is always 0.
	 */
	public final int resetStatus(int reserved)
	{
		this.status = 0;

		return this.status;
	}

	// Returns 0 if does not match, 1 if match or if any data is missing.
	private int isAuthMandatory3()
	{
		// Get the TVR bytes of the transaction
		byte[] tvrBytes = session.tvrBytes;

		// Combined with the session bytes below, so a flag raised by either the card data or the
		// terminal counts.
		byte[] deviceBytes = terminalData.getTerminalTvr();

		// Copy the TVR bytes into a 5 byte buffer
		byte[] tvcUniq = new byte[5];
		// Each source contributes only the positions it has, e.g. a 3-byte session array leaves
		// bytes 3 and 4 filled from the terminal array alone, and a null array contributes zeros.
		for (int i = 0; i < 5; i++) {
			if (tvrBytes != null && tvrBytes.length > i)
				tvcUniq[i] |= tvrBytes[i];
			if (deviceBytes != null && deviceBytes.length > i)
				tvcUniq[i] |= deviceBytes[i];
		}


		// Get the RPO uniq flags for the client
		byte[] tvcUniqRPO = session.riskBlock;
		// The risk block must be exactly five bytes to line up with the combined buffer byte by
		// byte.
		if(tvcUniqRPO == null || tvcUniqRPO.length != 5)
		{
			if(SylavexLogger.sylavexLogger.isLoggable(Level.SEVERE))
			{
				SylavexLogger.sylavexLogger.severe("isAuthMandatory(): bad tvrRPO");
			}

			return 1; // retourne 1 pour ne pas forcer par securité
		}

		// Get the TVR uniq flags
		ByteFlagSet tvcUniqFlags = session.getTransactionTvr();
		if(tvcUniqFlags == null)
		{
			if(SylavexLogger.sylavexLogger.isLoggable(Level.SEVERE))
			{
				SylavexLogger.sylavexLogger.severe("isAuthMandatory(): bad extendedTVR");
			}

			return 1; // retourne 1 pour ne pas forcer par securité
		}

		// Get the TVR RPO flags
		ByteFlagSet tvcRPOFlags = session.transactionStatus;
		if(tvcRPOFlags == null)
		{
			if(SylavexLogger.sylavexLogger.isLoggable(Level.SEVERE))
			{
				SylavexLogger.sylavexLogger.severe("isAuthMandatory(): bad extendedTVRRPO");
			}

			return 1; // retourne 1 pour ne pas forcer par securité
		}

		// Do AND bit octet by octet
		for (int i = 0; i < 5; i++) {
			// Example: combined byte 0x08 and risk byte 0x0C share bit 0x08, so the method returns
			// 1 at that octet without looking at the tag sets.
			if( (tvcUniq[i] & tvcUniqRPO[i]) != 0 )
			{
				if(SylavexLogger.sylavexLogger.isLoggable(Level.INFO))
				{
					SylavexLogger.sylavexLogger.info("isAuthMandatory(): RPO found: TVR EQUAL tvrRPO at octet:" + i);
				}

				return 1; // TVR shares a bit with tvrRPO
			}
		}

		// Do iterate through RPO flags
		for (DataTag flag : tvcUniqFlags)
		{
			// Returns on the first tag present both in the transaction flag set and in
			// session.transactionStatus; 0 is reached only when no byte overlaps and no tag is
			// shared.
			if(tvcRPOFlags.hasTag(flag) == true)
			{
				if(SylavexLogger.sylavexLogger.isLoggable(Level.INFO))
				{
					SylavexLogger.sylavexLogger.info("isAuthMandatory(): RPO found:" + flag);
				}

				return 1; // TVR contains a TVR RPO flag
			}
		}


		if(SylavexLogger.sylavexLogger.isLoggable(Level.INFO))
		{
			SylavexLogger.sylavexLogger.info("isAuthMandatory(): RPO not found");
		} 

		return 0;

	}

	/**
	 * Each tag is parsed as a base-16 int, which throws NumberFormatException for an
	 * eight-character tag whose first byte is 0x80 or more, since the value exceeds
	 * Integer.MAX_VALUE; a null string throws in splitTlvTags.
	 */
	private static String sanitizeTlvTags(DeviceApi terminal, String tlvHexStr)
	{
		TlvEncoder result = new TlvEncoder();

		List<String> tags = splitTlvTags(tlvHexStr);
		for(String tag : tags)
		{
			Integer.parseInt(tag, 16);
		}

		return result.toString();
	}

	/**
	 * Only the first TransactionData of the request is changed; a null request, body or empty list
	 * leaves the request untouched.
	 */
	private static void addMenuResponseToRequest3(XPDERequest rawRequest, long menuVersion, long autoConfirm, String commercantAnswer)
	{
		if(rawRequest == null)
		{
			return;
		}

		try
		{
			RequestBody body = rawRequest.requestBody;
			if(body != null && body.transactionDataList != null && body.transactionDataList.isEmpty() == false)
			{
				// Get the first transaction data
				TransactionData transactionData = body.transactionDataList.get(0);
				if(transactionData != null)
				{
					// Get the actual TLVs
					String tlvs = transactionData.appTags;
					if(tlvs == null)
					{
						tlvs = "";
					}

					// The existing tag string is loaded into the encoder so the nested menu TLV is
					// added to it and everything is re-encoded together.
					TlvEncoder builder = new TlvEncoder(tlvs);

					// Encode the menu info: version, confirmation flag and answer
					TlvEncoder menuBuilder = new TlvEncoder();
					menuBuilder.putLong(-538803871, menuVersion);
					menuBuilder.putLong(-538803865, autoConfirm);
					menuBuilder.putString(-538738331, commercantAnswer);

					// The three values are wrapped as one nested TLV, the same outer tag that
					// callWebMethod3 looks up in the server response.
					builder.putNested(-2064032, menuBuilder);

					// Assigned last, so any exception during encoding is logged below and leaves
					// appTags as it was.
					transactionData.appTags = builder.toString();
				}
			}
		}
		catch(Exception e)
		{
			SylavexLogger.sylavexLogger.severe("addMenuResponseToRequest() " + e);
		}
	}

	// Returns a copy of the array with the first of the given elements appended
	private static <T> T[] appendElement(final T[] array, final T[] elements)
	{
		// Only elements[0] is appended; an empty elements array throws
		// ArrayIndexOutOfBoundsException, e.g. {"OUI","NON"} plus {"..."} gives
		// {"OUI","NON","..."}.
		final int n = array.length;
		// The new array has the runtime component type of the input, so appending an element of an
		// incompatible type throws ArrayStoreException.
		final T[] newArray = (T[]) Array.newInstance(array.getClass().getComponentType(), n + 1);
		System.arraycopy(array, 0, newArray, 0, n);
		System.arraycopy(elements, 0, newArray, n, 1);
		return newArray;
	}


	private static int one()
	{
		int result = 1;

		return result;
	}

	/**
	 * Reads the string as consecutive tags only: every character is taken as tag data except a
	 * "00" right after a one-byte tag, and no length or value fields are skipped.
	 */
	private static List<String> splitTlvTags(String tlvHexStr)
	{
		List<String> result = new ArrayList<>();

		int at = 0;
		while(at < tlvHexStr.length())
		{
			// Get the tag length in hex characters (0 if too short, -1 if invalid)
			int expectedSize;
			// Fewer than two hex characters left gives size 0, which ends the scan below.
			if(tlvHexStr.length() < at + 2)
			{
				expectedSize = 0;
			}
			else
			{
				byte[] tagByte = new byte[1];
				// A pair that does not decode to one byte gives size -1 and ends the scan.
				if(ByteUtils.hexToBytes(tagByte, 0, tlvHexStr, at, 1) != 1)
				{
					expectedSize = -1;
				}
				else if((tagByte[0] & 0x1f) != 0x1f)
				{
					// Low five bits not all set means a one-byte tag, e.g. "5A": 0x5A & 0x1F =
					// 0x1A, so two characters are taken.
					expectedSize = 2;
				}
				else
				{
					// Multi-byte tag: read up to three subsequent bytes
					expectedSize = -1;
					// Continuation bytes have the high bit set, e.g. "9F02" ends at 0x02 with size
					// 4 and "DF8101" continues past 0x81 and ends at 0x01 with size 6; three
					// continuation bytes in a row leave size -1.
					int next = at + 2;
					for(int size = 4; size <= 8; size += 2)
					{
						// Reuses the one-byte buffer; running out of characters mid-tag also
						// leaves size -1.
						if(tlvHexStr.length() < next + 2 || ByteUtils.hexToBytes(tagByte, 0, tlvHexStr, next, 1) != 1)
						{
							break;
						}

						if((tagByte[0] & 0x80) != 0x80)
						{
							expectedSize = size;
							break;
						}

						next += 2;
					}
				}
			}

			// Stops at the first truncated or invalid tag and returns the tags collected so far.
			if(expectedSize <= 0)
			{
				break;
			}

			// We have found a tag
			String tagStr = tlvHexStr.substring(at, at + expectedSize);
			result.add(tagStr);

			// Iterate
			at += expectedSize;


			// Skip a following "00" after a one byte tag
			if(expectedSize == 2)
			{
				// Example "5A009F02": after "5A" the position is 2, the "00" moves it to 4, then
				// "9F02" is read; no skip follows multi-byte tags.
				if(tlvHexStr.length() >= at+2 && tlvHexStr.charAt(at) == '0' && tlvHexStr.charAt(at+1) == '0')
				{
					at += 2;
				}
			}
		}

		return result;
	}




	/**
	 * Unlike addMenuResponseToRequest3, the existing tag text is not re-encoded: the new
	 * capability TLV text is simply appended after it.
	 */
	private static void addClientCapabilitiesToRequest3(XPDERequest rawRequest)
	{
		if(rawRequest == null)
		{
			return;
		}

		try
		{
			RequestBody body = rawRequest.requestBody;
			if(body != null && body.transactionDataList != null && body.transactionDataList.isEmpty() == false)
			{
				// Get the first transaction data
				TransactionData transactionData = body.transactionDataList.get(0);
				if(transactionData != null)
				{
					// Get the actual TLVs
					String tlvs = transactionData.appTags;
					if(tlvs == null)
					{
						tlvs = "";
					}

					TlvEncoder builder = new TlvEncoder();
					builder.putLong(-538803873, Capability.MENU_CAPABLE.value);

					// Assigned last, so a failure while encoding leaves appTags unchanged.
					transactionData.appTags = tlvs + builder.toString();
				}
			}
		}
		catch(Exception e)
		{
			SylavexLogger.sylavexLogger.severe("addClientCapabilitiesToRequest() " + e);
		}
	}

	/**
	 * Returns 1 only when the operator picks exactly "OUI"; a timeout, an empty answer or any
	 * other choice gives 0.
	 */
	private int reversalConfirmation3()
	{
		int result = 1;


		// Create a textual message for the terminal
		String reversalText = "Choix commerçant" + '\n';
		reversalText += "ANNULATION ?" + "\n";

		// A failure while building the text is logged at INFO and the question is still asked with
		// the text built so far.
		try
		{
			// Display the PAN
			String pan = getMaskedPan();
			if(pan != null && pan.length() > 4)
			{
				// The last four characters are kept and the rest become '#', e.g. a 16-character
				// masked PAN ending in 5678 shows as twelve '#' then 5678.
				String panPostfix = pan.substring(pan.length() - 4);
				while(panPostfix.length() < pan.length())
				{
					panPostfix = "#" + panPostfix;
				}

				reversalText += panPostfix;
			}

			reversalText += "\n";

			// Display the amount
			reversalText += session.amountAlpha + " " + session.currencyAlpha;
			reversalText += "\n";
		}
		catch(Exception e)
		{
			if(SylavexLogger.sylavexLogger.isLoggable(Level.INFO))
			{
				SylavexLogger.sylavexLogger.info("reversalConfirmation() " + e);
			}
		}

		// Ask about reversal
		final String[] questionOptions = new String[]{"OUI", "NON"};
		UIRequest uiRequest = new UIRequest(ActionType.QUESTION,
				reversalText, 30000L, true, questionOptions, MessageCode.REVERSAL_QUESTION);

		// contentEquals is case-sensitive, so only the exact first option counts as a yes.
		String questionResult = uiCallback.postUIRequest(uiRequest);
		if(questionResult == null || questionResult.isEmpty() == true)
		{
			// Nothing has been returned, by default we consider that the reversal has NOT be confirmed
			result = 0;

			if(SylavexLogger.sylavexLogger.isLoggable(Level.WARNING))
			{
				SylavexLogger.sylavexLogger.warning("reversalConfirmation() Timeout");
			}
		}
		else if(questionResult.contentEquals(questionOptions[0]) == false)
		{
			// The way out is NON
			result = 0;

			if(SylavexLogger.sylavexLogger.isLoggable(Level.WARNING))
			{
				SylavexLogger.sylavexLogger.warning("reversalConfirmation() Reversal not confirmed");
			}
		}
		else
		{
			if(SylavexLogger.sylavexLogger.isLoggable(Level.INFO))
			{
				SylavexLogger.sylavexLogger.info("reversalConfirmation() Reversal confirmed");
			}
		}

		// Done
		return result;
	}


	private static void doNothing()
	{
	}


	/**
	 * Languages other than the six listed fall back to French; the first entry is always the
	 * affirmative one that callers compare against.
	 */
	private String[] getYesNoLabels()
	{
		String[] yesNoLabels;

		// Get the yes/no labels
		if(session.language == Language.FR)
		{
			yesNoLabels = new String[] { "OUI", "NON" };
		}
		else if(session.language == Language.EN)
		{
			yesNoLabels = new String[] { "YES", "NO" };
		}
		else if(session.language == Language.DE)
		{
			yesNoLabels = new String[] { "JA", "NEIN" };
		}
		else if(session.language == Language.ES)
		{
			yesNoLabels = new String[] { "SI", "NO" };
		}
		else if(session.language == Language.IT)
		{
			yesNoLabels = new String[] { "SI", "NO" };
		}
		else if(session.language == Language.NL)
		{
			yesNoLabels = new String[] { "JA", "NEEN" };
		}
		else
		{
			yesNoLabels = new String[] { "OUI", "NON" };
		}

		// Done
		return yesNoLabels;
	}



	/**
	 * Shown in reversal and referral prompts; both callers skip a null result.
	 */
	public abstract String getMaskedPan();

	/**
	 * Sets transactionResult 1 and CARD_REMOVED; reversalRefundConfirmation3 checks this tag so it
	 * does not add MERCHANT_ABORT over it.
	 */
	final void cardRemoved()
	{
		// The card has been removed, stop the payment
		session.transactionResult = 1;
		session.getTransactionTvr().setTag(DataTag.CARD_REMOVED);
		DialogUtils.showBilingualTimed(uiCallback, "CARTE ARRACHEE",  CardMessage.CARD_REMOVED,  session.language, (int)MessageCode.CARD_REMOVED.ordinal());
		ByteUtils.sleep(1000);
	}

	/**
	 * Adds the capability TLV once, before the loop, then sends and resends the same request
	 * object until the answer is not a server menu. The loop has no round limit; it ends only on a
	 * return or a thrown exception.
	 */
	final XPDEResponse callWebMethod3(XPDERequest rawRequest)
			throws Exception
	{
		// Add TLVs to the request
		addClientCapabilitiesToRequest3(rawRequest);

		for(;;)
		{

			// Call the web method with standard timeout
			XPDEResponse rawResponse = gateway.callWebMethod(rawRequest, AppConstants.defaultTimeout);
			// No response is passed back as null rather than raised.
			if(rawResponse == null)
			{
				return null;
			}

			// Intermediate result
			ResponseBody responseBody = rawResponse.responseBody;
			if(responseBody == null)
			{
				return rawResponse;
			}

			Status globalStatus = responseBody.globalStatus;
			if(globalStatus == null)
			{
				return rawResponse;
			}

			// Is this an intermediate status asking for a menu?
			String resultStr = globalStatus.result;
			// Only an INTERMEDIATE result whose extended results contain "100" is treated as a
			// menu request; any other response is returned to the caller as is.
			if(resultStr == null || !resultStr.contentEquals(ResultEnumeration.INTERMEDIATE.value) || !globalStatus.extendedResultList.contains(Integer.toString(100)))
			{
				return rawResponse;
			}

			// Extract the menu info
			TransactionData transactionData = responseBody.transactionDataList.get(0);
			if (transactionData == null)
			{
				return rawResponse;
			}

			String appTags = transactionData.appTags;
			if(appTags == null || appTags.isEmpty() == true)
			{
				return rawResponse;
			}

			TlvEncoder parser = new TlvEncoder(appTags);
			// Without the nested menu TLV the intermediate response is returned unchanged instead
			// of prompting.
			Tlv menuInfo = parser.find(-2064032);
			if(menuInfo == null)
			{
				return rawResponse;
			}

			TlvEncoder menuTlvs = new TlvEncoder(menuInfo.data);

			// Prepare return values
			long menuVersion = 0;
			long time = 0;
			String interactionType=null;
			String menuTitle=null;
			List<String> menuChoices = new ArrayList<>();

			// Choices are collected in TLV order, which becomes the menu order; a repeated
			// version, title or time tag keeps its last value.
			for(Tlv menuTlv : menuTlvs)
			{
				switch (menuTlv.tagNumber)
				{
					case -538803871: // menu version
						menuVersion = TlvEncoder.extractLong(menuTlv.data);
						break;

					case -538738331: // menu choice
						menuChoices.add(new String(menuTlv.data));
						break;

					case -538738332: // menu title
						menuTitle = new String(menuTlv.data);
						break;

					case -538803869: // display time in milliseconds
						time = TlvEncoder.extractLong(menuTlv.data);
						break;

					case -538738334: // interaction type
						interactionType = new String(menuTlv.data);
						break;

					case -538869402:
					case -538803864:
					case -538803863:
						// Known tags, ignored here
						break;


					// Unknown tags are logged and skipped; they do not stop the menu.
					default:
						SylavexLogger.sylavexLogger.severe("callWebMethod() not handled" + Integer.toHexString(menuTlv.tagNumber));
						break;
				}
			}

			// The interaction type is the only mandatory entry; title, time and choices fall back
			// to null, 0 and an empty list.
			if(interactionType == null)
			{
				SylavexLogger.sylavexLogger.severe("callWebMethod() mandatory TLV.INTERACTION_TYPE missing");
				return rawResponse;
			}

			switch (interactionType)
			{
				case "MENU":
					String[] menuChoice = menuChoices.toArray(new String[0]);

					UIRequest uiRequest = new UIRequest(ActionType.MENU, menuTitle, time, false, menuChoice, MessageCode.UNKNOWN);
					// The display time from the TLV is the UI timeout, 0 when the tag is absent.
					String answer = uiCallback.postUIRequest(uiRequest);
					long autoCallerConfirm;

					// A null or empty answer means the menu timed out; the answer itself is still
					// sent back as is along with confirm flag 0.
					if(answer == null || answer.isEmpty() == true)
					{
						// Timeout
						autoCallerConfirm = 0;
					}
					else
					{
						autoCallerConfirm = 1;
					}

					// Add this info to the soon to be sent request
					addMenuResponseToRequest3(rawRequest, menuVersion, autoCallerConfirm, answer);
					break;


				// Any interaction type other than MENU ends the loop with the intermediate
				// response.
				default:
					return rawResponse;
			}


		}
	}



	/**
	 * Same steps as sanitizeTlvTags, reachable from subclasses; the same NumberFormatException and
	 * null cases apply.
	 */
	protected final String sanitizeTlv(String tlvHexStr)
	{
		TlvEncoder result = new TlvEncoder();

		List<String> tags = splitTlvTags(tlvHexStr);
		for(String tag : tags)
		{
			Integer.parseInt(tag, 16);
		}

		return result.toString();
	}




	/**
	 * When cb55Enabled is false no question is asked and 1 is returned.
	 */
	protected final int dealAmountValidation3()
	{
		int result = 1;

		if (((AppContext) (Object) gateway.callback).cb55Enabled) {
			// Create a textual message for the terminal
			String amountStr = session.amountAlpha + " " + session.currencyAlpha;
			String promptStr = amountStr + "\n";
			promptStr += CardMessage.CONFIRM.localize(session.language);

			String[] yesNoLabels = getYesNoLabels();

			// Ask for amount validation
			String questionTimeout = terminalData.getParameter("CLI_AVT", "60");
			// CLI_AVT is in seconds, default "60", giving a 60000 ms timeout; a non-numeric value
			// throws NumberFormatException.
			UIRequest uiRequest = new UIRequest(ActionType.QUESTION,
					promptStr, Integer.parseInt(questionTimeout) * 1000, false, yesNoLabels, MessageCode.AMOUNT_CONFIRMATION_PROMPTED);

			// Offer the extra "..." choice once
			if (session.resultMode == ProtocolMode.modeThree) {
				// modeThree is switched to modeTwo before asking, so the extra "..." choice is
				// offered only once per session.
				session.resultMode = ProtocolMode.modeTwo;

				String[] questionOptions = appendElement(yesNoLabels, new String[]{"..."});
				uiRequest = new UIRequest(ActionType.QUESTION,
						promptStr, Integer.parseInt(questionTimeout) * 1000, false, questionOptions, MessageCode.AMOUNT_CONFIRMATION_PROMPTED);
			}

			// Now really ask the question
			String questionAnswer = uiCallback.postUIRequest(uiRequest);
			// Here a timeout counts as confirmed (1), unlike the reversal, partial authorization
			// and credit questions, which treat it as a refusal.
			if (questionAnswer == null || questionAnswer.isEmpty() == true) {
				// Nothing has been returned, by default we consider that the amount is confirmed
				result = 1;

				if (SylavexLogger.sylavexLogger.isLoggable(Level.WARNING)) {
					SylavexLogger.sylavexLogger.warning("dealAmountValidation() Timeout");
				}
			} else if ("...".equals(questionAnswer)) {
				// 16 tells the caller the "..." choice was taken; the session mode was already
				// changed above.
				result = 16;
			} else if (questionAnswer.contentEquals(yesNoLabels[0]) == false) {
				// The way out is NON
				result = 0;

				if (SylavexLogger.sylavexLogger.isLoggable(Level.WARNING)) {
					SylavexLogger.sylavexLogger.warning("dealAmountValidation() Amount not confirmed");
				}
			} else {
				if (SylavexLogger.sylavexLogger.isLoggable(Level.INFO)) {
					SylavexLogger.sylavexLogger.info("dealAmountValidation() Amount confirmed");
				}
			}
		}

		// Done
		return result;
	}

	public final PaymentTransaction getSession()
	{
		return session;
	}

	/**
	 * Needs both authorizedAmount and cashbackAmount above zero, otherwise returns -1 without
	 * prompting; the labels here are always French, whatever session.language is.
	 */
	final int dealPartialAuthorization3()
	{
		int result = 0;

		// Sanity checks
		if(session.authorizedAmount <= 0)
		{
			if(SylavexLogger.sylavexLogger.isLoggable(Level.SEVERE))
			{
				SylavexLogger.sylavexLogger.severe("dealPartialAuthorization(): missing authorizedAmount !!");
			}

			return -1;
		}

		if(session.cashbackAmount <= 0)
		{
			if(SylavexLogger.sylavexLogger.isLoggable(Level.SEVERE))
			{
				SylavexLogger.sylavexLogger.severe("dealPartialAuthorization(): missing remainingAmount !!");
			}

			return -1;
		}

		if(SylavexLogger.sylavexLogger.isLoggable(Level.INFO))
		{
			SylavexLogger.sylavexLogger.info("dealPartialAuthorization(): authorizedAmount remainingAmount !!");
		}


		// Do the question
		Currency currency = new Currency(session.currencyAlpha, session.currencyFraction, session.tvrIndex);

		String[] yesNoLabels = new String[] { "OUI", "NON" };

		String promptStr = "Choix commerçant" + '\n';
		promptStr += "MONTANT DU PAIEMENT" + "\n";
		promptStr += AmountFormatter.formatAmount(session.authorizedAmount, currency) + "\n\n";
		promptStr += "MONTANT DU COMPLEMENT" + "\n";
		promptStr += AmountFormatter.formatAmount(session.cashbackAmount, currency) + "\n\n";
		promptStr += "VALIDER ?";

		// Ask for amount validation
		String questionTimeout = terminalData.getParameter("CLI_AVT", "60");
		UIRequest uiRequest = new UIRequest(ActionType.QUESTION,
				promptStr, Integer.parseInt(questionTimeout) * 1000, false, yesNoLabels, MessageCode.AMOUNT_CONFIRMATION_PROMPTED);

		// Now really ask the question
		String questionAnswer = uiCallback.postUIRequest(uiRequest);

		// Timeout and NO follow the same path: result stage 30, PARTIAL_AUTHORIZATION_REFUSED, the
		// refusal message, and 0; only exactly "OUI" sets PARTIAL_AUTHORIZATION_ACCEPTED and
		// returns 1.
		if(questionAnswer == null || questionAnswer.isEmpty() == true)
		{
			// Nothing has been returned, by default we consider that the amount is NOT confirmed
			result = 0;

			if(SylavexLogger.sylavexLogger.isLoggable(Level.WARNING))
			{
				SylavexLogger.sylavexLogger.warning("dealPartialAuthorization() Timeout by cashier");
			}

			// Mark the payment as NOT authorized
			session.setResultStage(30);
			session.getTransactionTvr().setTag(DataTag.PARTIAL_AUTHORIZATION_REFUSED);

			// Display the result
			uiCallback.postUIRequest(new UIRequest(ActionType.MESSAGE, "REFUS PORTEUR", MessageCode.USER_ABORT));
			ByteUtils.sleep(1000);
		}
		else if(questionAnswer.contentEquals(yesNoLabels[0]) == true)
		{
			// The answer is YES
			result = 1;

			if(SylavexLogger.sylavexLogger.isLoggable(Level.INFO))
			{
				SylavexLogger.sylavexLogger.info("dealPartialAuthorization() Amount confirmed  by cashier");
			}

			// Mark the payment as authorized
			session.getTransactionTvr().setTag(DataTag.PARTIAL_AUTHORIZATION_ACCEPTED);
		}
		else
		{
			// The answer is NO
			result = 0;

			if(SylavexLogger.sylavexLogger.isLoggable(Level.WARNING))
			{
				SylavexLogger.sylavexLogger.warning("dealPartialAuthorization() Amount not confirmed by cashier");
			}

			// Mark the payment as NOT authorized
			session.setResultStage(30);
			session.getTransactionTvr().setTag(DataTag.PARTIAL_AUTHORIZATION_REFUSED);

			// Display the result
			uiCallback.postUIRequest(new UIRequest(ActionType.MESSAGE, "REFUS PORTEUR", MessageCode.USER_ABORT));

			// Wait user
			ByteUtils.sleep(1000);
		}


		// Done
		return result;
	}

	public abstract int executeFlow();

	public abstract int executeAfterResponse();

	public abstract int executeFinal();

	public abstract void onAbort();



	/**
	 * Appended to the referral prompt in dealReferral3 before the authorization number request;
	 * null adds nothing.
	 */
	public abstract String getReferralInfo();

	// Returns 1 if authorized, 0 if not and -1 on error
	protected final int isForcable3()
	{
		int result = 1;

		// With declinedFlag false the risk check is skipped and 0 is returned; otherwise
		// isAuthMandatory3's answer is inverted, so 0 (no match) gives 1 and 1 (match or missing
		// data) gives 0.
		if(session.declinedFlag == false)
		{
			if(SylavexLogger.sylavexLogger.isLoggable(Level.SEVERE))
			{
				SylavexLogger.sylavexLogger.warning("isForcable(): forcing forbidden due to server force flag");

			}
			result = 0;
		}
		else
		{
			switch(isAuthMandatory3())
			{
				case -1:
					if(SylavexLogger.sylavexLogger.isLoggable(Level.SEVERE))
					{
						SylavexLogger.sylavexLogger.severe("isForcable(): isAuthMandatory failed!!!");
					}
					result = -1;
					break;

				case 0:
					if(SylavexLogger.sylavexLogger.isLoggable(Level.SEVERE))
					{
						SylavexLogger.sylavexLogger.info("isForcable(): transaction can be forced");
					}
					result = 1;
					break;

				case 1:
					if(SylavexLogger.sylavexLogger.isLoggable(Level.SEVERE))
					{
						SylavexLogger.sylavexLogger.warning("isForcable(): forcing forbidden due to RPO");
					}
					result = 0;
					break;
			}

		}

		return result;
	}

	/**
	 * Returns 1 only for "OUI" in any case; a timeout or any other answer shows the abandon and
	 * wait messages and returns 0.
	 */
	protected final int manageForcing()
	{
		int result = 1;


		// Sanity checks
		if(SylavexLogger.sylavexLogger.isLoggable(Level.SEVERE))
		{
			SylavexLogger.sylavexLogger.info("Enter manageForcing");
		}

		uiCallback.postUIRequest(new UIRequest(ActionType.MESSAGE, "PAIEMENT REFUSE", MessageCode.PAYMENT_DECLINED));
		ByteUtils.sleep(2000);

		String[] questionOptions = new String[]{"OUI", "NON"};
		UIRequest uiRequest = new UIRequest(ActionType.QUESTION, "FORCAGE ?", 120000, true, questionOptions, MessageCode.FORCED_TRANSACTION_QUESTION);
		String forcingQuestionResult = uiCallback.postUIRequest(uiRequest);

		if(forcingQuestionResult != null && forcingQuestionResult.equalsIgnoreCase("OUI") == true)
		{
			result = 1;
		}
		else
		{
			uiCallback.postUIRequest(new UIRequest(ActionType.MESSAGE, "ABANDON"));
			ByteUtils.sleep(2000);

			DialogUtils.showBilingualTimed(uiCallback, "PATIENTEZ",  CardMessage.PLEASE_WAIT,  session.language, 0);
			result = 0;
		}
		
		return result;
	}

	/**
	 * Returns 1 for confirmed forcing, 0 for the authorization call or when forcingAllowed is
	 * false, and -1 for any other menu answer.
	 */
	protected final int manageManualAuth3()
	{
		String forcingQuestionResult;
		String forcingQuestionLabel = "FORCAGE ?";

		// Loop as long as the manual transaction is allowed
		while(session.forcingAllowed)
		{
			String[] menuChoices =  new String[]{"APPEL AUTO ?", "FORCAGE ?"};
			String[] menuChoicesNoForcing =  new String[]{"APPEL AUTO ?",};
			UIRequest uiRequest;

			// The forcing entry is offered only when isForcable3 returns 1; 0 and -1 both hide it.
			if(isForcable3() > 0){
				uiRequest = new UIRequest(ActionType.MENU, "Choix Accepteur", 30000, false, menuChoices, MessageCode.MENU_FORCED_TRANSACTION);
			}else {
				uiRequest = new UIRequest(ActionType.MENU, "Choix Accepteur", 30000, false, menuChoicesNoForcing, MessageCode.MENU_FORCED_TRANSACTION);
			}



			String forcingQuestionResultMenu = uiCallback.postUIRequest(uiRequest);
			// A null answer redisplays the menu, so timeouts repeat while forcingAllowed stays
			// true.
			if(forcingQuestionResultMenu == null ) continue;




			if(forcingQuestionResultMenu.equalsIgnoreCase("APPEL AUTO ?")) {

				if (SylavexLogger.sylavexLogger.isLoggable(Level.INFO)) {
					SylavexLogger.sylavexLogger.info("manageManualAuth(): autorization call accepted");
				}

				return 0;


			}else if (forcingQuestionResultMenu.equalsIgnoreCase("FORCAGE ?")) {

				UIRequest uiRequestFor = new UIRequest(ActionType.QUESTION, forcingQuestionLabel, 120000, true, new String[]{"OUI", "NON"}, MessageCode.FORCED_TRANSACTION_QUESTION);
				forcingQuestionResult = uiCallback.postUIRequest(uiRequestFor);


				// Declining the confirmation goes back to the menu rather than leaving the method.
				if (forcingQuestionResult == null || forcingQuestionResult.equalsIgnoreCase("OUI") != true) {
					continue;
				}

				if (SylavexLogger.sylavexLogger.isLoggable(Level.INFO)) {
					SylavexLogger.sylavexLogger.info("manageManualAuth(): forcing before authorization OK");
				}


				return 1;

			}else {
				// An empty or unmatched non-null answer lands here.
				return -1; // retourne erreur technique  a partir du menu
			}

		}

		if (SylavexLogger.sylavexLogger.isLoggable(Level.SEVERE)) {
			SylavexLogger.sylavexLogger.info("manageManualAuth(): forcing before authorization not allowed");
		}

		// If forcingAllowed is false on entry the method returns 0 without prompting, the same
		// value as choosing the authorization call.
		return 0;
	}

	// Handles a voice referral and the entry of the authorization number
	protected final int dealReferral3()
	{
		// Returns 1 when a valid authorization number is entered, 0 on refusal, cancel or timeout,
		// and -1 when the flag set is missing.
		ByteFlagSet transactionOutcome = session.getTransactionTvr();
		if(transactionOutcome == null)
		{
			if(SylavexLogger.sylavexLogger.isLoggable(Level.SEVERE))
			{
				SylavexLogger.sylavexLogger.severe("dealReferral()...");
			}

			return -1;
		}

		// Get the flag and display the requested message
		String questionStr = "";
		// The referral tag takes precedence over the incident tag; with neither set the method
		// returns 0 without prompting or tagging.
		if(transactionOutcome.hasTag(DataTag.AUTHORIZATION_REFERRAL) == true)
		{
			questionStr += "APPEL PHONIE ?";
		}
		else if(transactionOutcome.hasTag(DataTag.AUTHORIZATION_INCIDENT) == true)
		{
			questionStr += "Phonie\n(autorisation) ?";
		}
		else
		{
			return 0;
		}

		String[] yesNoLabels = new String[] { "OUI", "NON" };
		// Check if referral call is accepted
		UIRequest uiRequest = new UIRequest(ActionType.QUESTION, questionStr, 600000, true, yesNoLabels, MessageCode.REFERRAL_QUESTION);
		String callAnswer = uiCallback.postUIRequest(uiRequest);
		// Any non-null answer other than exactly "NON" counts as a yes, including an empty answer;
		// only a null answer or "NON" takes the refusal branch.
		if(callAnswer != null && callAnswer.contentEquals(yesNoLabels[1]) == false)
		{
			String numPromptStr = "";
			// The prompt lists the ARQC, the masked PAN and the referral info, each only when
			// non-null, before the number request.
			String arqcStr = session.arqc;

			if(arqcStr != null)
			{
				numPromptStr += arqcStr;
				numPromptStr += "\n";
			}

			String pan = getMaskedPan();
			if(pan != null)
			{
				numPromptStr += pan;
				numPromptStr += '\n';
			}

			String autoInfo=getReferralInfo();

			if(autoInfo != null)
			{
				numPromptStr += autoInfo;
				numPromptStr += '\n';
			}

			numPromptStr += "NUM AUTO ?";


			// Ask for the authorization number until a valid one is entered
			for(;;)
			{
				UIRequest authorizationUiRequest = new UIRequest(ActionType.KEYS_ENTRY, numPromptStr, 600*1000, false, DialogUtils.validCancel, MessageCode.REFERRAL_NUMBER);
				String numAnswer = uiCallback.postUIRequest(authorizationUiRequest);

				if(numAnswer == null || numAnswer.isEmpty() == true)
				{
					if(SylavexLogger.sylavexLogger.isLoggable(Level.INFO))
					{
						SylavexLogger.sylavexLogger.info("dealReferral() The answer is timeout or nothing");
					}

					// Mark the transaction as failed
					transactionOutcome.setTag(DataTag.REFERRAL_REFUSED);

					return 0;
				}

				// An answer whose first token is not exactly "VALIDER" ends the referral as
				// refused rather than prompting again.
				String[] tokens = numAnswer.split(";");

				if(tokens[0].contentEquals("VALIDER") == false)
				{
					if(SylavexLogger.sylavexLogger.isLoggable(Level.INFO))
					{
						SylavexLogger.sylavexLogger.info("dealReferral() The keys entry was aborted");
					}

					// Mark the transaction as failed
					transactionOutcome.setTag(DataTag.REFERRAL_REFUSED);

					return 0;
				}

				// Extract the number
				String number = "";
				if(tokens.length > 1)
				{
					number = tokens[1];
				}

				// Check the number size
				if(number.length() <= 6 && number.length() >= 4)
				{
					// Complete the authorization number
					while(number.length() < 6)
					{
						// Four to six characters are accepted and padded with spaces to six, e.g.
						// "1234" becomes "1234" plus two spaces; other lengths show the invalid
						// message and prompt again.
						number += ' ';
					}

					// Mark the transaction as succeeded
					transactionOutcome.setTag(DataTag.REFERRAL_DONE);
					// Stored with its padding.
					session.authorizationCode = number;

					String authNumber = "8906";
					authNumber += ByteUtils.bytesToHex(number.getBytes());

					DialogUtils.showBilingualTimed(uiCallback, "PATIENTEZ",  CardMessage.PLEASE_WAIT,  session.language, 0);

					return 1;
				}

				uiCallback.postUIRequest(new UIRequest(ActionType.MESSAGE, "Numéro invalide"));
				ByteUtils.sleep(2000);
			}
		}
		else
		{
			if(SylavexLogger.sylavexLogger.isLoggable(Level.INFO))
			{
				SylavexLogger.sylavexLogger.info("dealReferral() The answer is timeout or no");
			}

			// Timeout or NO: abandon message, wait message, then REFERRAL_REFUSED and 0.
			uiCallback.postUIRequest(new UIRequest(ActionType.MESSAGE, "ABANDON"));
			ByteUtils.sleep(2000);

			DialogUtils.showBilingualTimed(uiCallback, "PATIENTEZ",  CardMessage.PLEASE_WAIT,  session.language, 0);

			// Mark the transaction as failed
			transactionOutcome.setTag(DataTag.REFERRAL_REFUSED);

			return 0;
		}
	}

	public final String getPinPrompt()
	{
		GatewayCallback callback = gateway.callback;

		// Built from session.amount, not authorizedAmount, with the localized PIN request on the
		// second line.
		Currency currency = new Currency(session.currencyAlpha, session.currencyFraction, session.tvrIndex);
		String pinpadQuestion = "";
		pinpadQuestion += AmountFormatter.formatAmount(session.amount, currency);
		pinpadQuestion += "\n";
		pinpadQuestion += CardMessage.ENTER_PIN.localize(session.language);
		return pinpadQuestion;
	}

	public final String getIncorrectPinMessage()
	{
		return CardMessage.INCORRECT_PIN.localize(session.language);
	}

	public final String getPinOkMessage()
	{
		return CardMessage.PIN_OK.localize(session.language);
	}

	public final String getCardNotAcceptedMessage()
	{
		return CardMessage.CARD_NOT_ACCEPTED.localize(session.language);
	}

	public final void noopHook()
	{
		/* Nothing to do. */
	}

	protected final int reversalRefundConfirmation3()
	{
		int result = 1;
		String questionStr;

		// transactionType is used 1-based as an index into ModeSwitchMap.indexes, so 0 or a value
		// past the table throws ArrayIndexOutOfBoundsException.
		switch( ModeSwitchMap.indexes[ session.transactionType - 1 ]) {
			case 4:
				questionStr = "Choix client";
				questionStr +="\n"; // second line
				questionStr += "CREDIT ?";
				questionStr += "\n";
				questionStr += session.amountAlpha + " " + session.currencyAlpha;
				questionStr += "\n";

				String[] yesNoLabels = new String[] { "OUI", "NON" };

				// Same one-shot "..." offer as in dealAmountValidation3.
				if(session.resultMode == ProtocolMode.modeThree) {
					session.resultMode = ProtocolMode.modeTwo;

					String[] questionOptions = appendElement(yesNoLabels, new String[]{"..."});
					yesNoLabels = questionOptions;
				}

				String questionTimeout = terminalData.getParameter("CLI_AVT", "60");
				// Timeout comes from CLI_AVT in seconds, as in dealAmountValidation3.
				UIRequest creditRequest = new UIRequest(ActionType.QUESTION, questionStr, Integer.parseInt(questionTimeout) * 1000, true, yesNoLabels, MessageCode.CREDIT_QUESTION);
				String creditAnswer = uiCallback.postUIRequest(creditRequest);
				// Checked before the refusal test, so choosing "..." returns 16 without marking
				// the session aborted.
				if ("...".equals(creditAnswer)) {
					result = 16;
					break;
				}


				// A timeout (null) or any answer other than exactly "OUI" aborts:
				// transactionResult 1, MERCHANT_ABORT, referralFlag cleared, 0.
				if(creditAnswer == null || creditAnswer.contentEquals(yesNoLabels[0]) == false)
				{
					session.transactionResult = 1;

					session.getTransactionTvr().setTag(DataTag.MERCHANT_ABORT);

					session.referralFlag = false;
					result = 0;
				}

				break;
			case 5:
				if(reversalConfirmation3() != 1)
				{
					session.transactionResult = 1;
					
					// Handle already set transaction status
					if(session.getTransactionTvr().hasTag(DataTag.CARD_REMOVED) == false)
					{
						// Skipped when cardRemoved already tagged the transaction, so the
						// card-removed reason is kept.
						session.getTransactionTvr().setTag(DataTag.MERCHANT_ABORT);
					}

					session.referralFlag = false;
					result = 0;
				}
				break;
			default:
				if(SylavexLogger.sylavexLogger.isLoggable(Level.SEVERE))
				{
					SylavexLogger.sylavexLogger.severe("reversalRefundConfirmation() should not be here");
				}

				// An unexpected mapped value ends the transaction with result 1 and returns 0
				// without adding any tag.
				session.transactionResult = 1;

				result = 0;
				break;
		}

		return result;
	}






}
