/*
 * Runs a payment whose card identifier is scanned or typed in, as a TransactionFlow against the
 * XPDE service. execute() chains four steps in a fixed order: validate() obtains an identifier
 * through uiCallback; isAuthMandatory2() opens the transaction and checks the returned flag set;
 * reversalConfirmation2() may request an authorization; prepare() sends the completion. Every step
 * reads and writes the inherited transactionState. In that state, a transactionResult of -1 counts
 * as undecided, 0 as accepted and 1 as failed, and globalResult is compared against SUCCESS as the
 * server's verdict. Operator replies come back as strings whose first ';'-separated token must be
 * "VALIDER". analyseOpenTransactionResponse() and analyseAuthorizationResponse() repeat the two
 * flag decisions as standalone methods that read state already stored.
 */
package com.sylavex;

import com.sylavex.common.client.callback.ActionType;
import com.sylavex.common.client.callback.UICallback;
import com.sylavex.common.client.callback.UIRequest;
import com.sylavex.common.client.model.MessageCode;
import com.sylavex.common.nepsa.utils.SylavexLogger;
import com.sylavex.common.nepsa.xml.simplexml.xpde.EntryModeEnumeration;
import com.sylavex.common.nepsa.xml.simplexml.xpde.ResultEnumeration;
import com.sylavex.common.nepsa.xml.simplexml.xpde.XPDEResponse;

import java.util.HashSet;
import java.util.Set;
import java.util.logging.Level;

/**
 * A final flow that reports no masked PAN and no merchant info of its own. All of its work runs
 * through transactionState, uiCallback and xpdeConnection from TransactionFlow.
 */
public final class PaymentTransactionFlow extends TransactionFlow {

	/**
	 * Hands every collaborator to TransactionFlow, then coerces the entry mode so validate() only
	 * ever sees SCANNED or KEYED. For example, any other mode becomes SCANNED, which makes
	 * validate() prompt for a scan rather than for keyed text.
	 */
	public PaymentTransactionFlow(UICallback uiCallback, PaymentTransaction transaction, DeviceApi terminalConfig, NepWebClient xpdeConnection, StateListener flowListener) {
		super(uiCallback, transaction, terminalConfig, xpdeConnection, flowListener);
		if (transaction.entryMode != EntryModeEnumeration.ENTRY_MODE_SCANNED && transaction.entryMode != EntryModeEnumeration.ENTRY_MODE_KEYED) {
			transaction.entryMode = EntryModeEnumeration.ENTRY_MODE_SCANNED;
		}
		// The wait screen is shown as soon as the flow is built, in the transaction's language,
		// before any prompt or server call happens.
		UiMessages.showBilingualTimed(uiCallback, "PATIENTEZ", CardMessage.PLEASE_WAIT, transaction.language, 0);
	}

	@Override
	public final int execute() {
		int nRet;
		// validate() only returns 1 or -1, so anything but 1 means no identifier was obtained and
		// no server call is made.
		if (validate() != 1) {
			transactionState.globalResult = ResultEnumeration.ERROR.value;
			nRet = -1;
		} else {
			// The wait screen is shown again after validate()'s prompts, this time using
			// transactionState's language.
			UiMessages.showBilingualTimed(uiCallback, "PATIENTEZ", CardMessage.PLEASE_WAIT, transactionState.language, 0);
			// A result of 1 means the checks passed and authorization may follow. A result of 0
			// means the transaction stops but is still completed below. A negative result is an
			// error that skips both authorization and completion.
			nRet = isAuthMandatory2();
			if (nRet < 0) {
				transactionState.globalResult = ResultEnumeration.ERROR.value;
			} else {
				if (nRet > 0) {
					// reversalConfirmation2() records a refused authorization in transactionResult
					// and still returns 1, so only an exception inside it reaches this branch.
					// That branch returns early without sending a completion.
					nRet = reversalConfirmation2();
					if (nRet < 0) {
						if (SylavexLogger.sylavexLogger.isLoggable(Level.SEVERE)) {
							SylavexLogger.sylavexLogger.severe(" startFlow() AUTHORIZATION FAILED or ABORTED");
						}
						transactionState.globalResult = ResultEnumeration.ERROR.value;
						return nRet;
					}
				}
				// Reached for both 0 and positive results. A transaction stopped by the
				// open-transaction checks therefore still sends a completion, with
				// transactionResult already forced to 1 there.
				nRet = prepare();
				if (nRet < 0) {
					transactionState.globalResult = ResultEnumeration.ERROR.value;
				} else {
					// prepare() only returns 1 or -1, so this is the success path.
					nRet = 1;
				}
			}
		}
		return nRet;
	}

	@Override
	public final void finish() {
		//nothing to do
	}

	@Override
	public final int validate() {
		SylavexLogger.sylavexLogger.info("TransactionSCAN initTransaction()");
		int nRet;
		// A non-empty key, whether set by the caller or by an earlier call, skips the prompts
		// entirely.
		if (transactionState.ephemeralKey != null && !transactionState.ephemeralKey.isEmpty()) {
			SylavexLogger.sylavexLogger.info("TransactionSCAN initTransaction() already scanned");
			// This early-return path applies the same SCANNED-or-KEYED rule as the constructor.
			if (transactionState.entryMode != EntryModeEnumeration.ENTRY_MODE_SCANNED && transactionState.entryMode != EntryModeEnumeration.ENTRY_MODE_KEYED) {
				transactionState.entryMode = EntryModeEnumeration.ENTRY_MODE_SCANNED;
			}
			nRet = 1;
		} else {
			if (transactionState.entryMode == EntryModeEnumeration.ENTRY_MODE_SCANNED) {
				Set<String> properties;
				// Scan request
				properties = new HashSet<String>();
				properties.add("SCAN");
				// The scan prompt is the same text-entry request as the keyed one. Only the
				// property set differs: "SCAN" here, "AlphaNum" for keyed entry. 90000 is the
				// timeout argument passed to UIRequest.
				UIRequest hostRequest = new UIRequest(ActionType.KEYS_ENTRY, "Identifiant / Code", 90000, false, UiMessages.validCancel, 16, 32, MessageCode.UNKNOWN);
				hostRequest.setProperties(properties);
				String scanResult = uiCallback.postUIRequest(hostRequest);
				// A null reply, or any first token other than "VALIDER", aborts with -1 and no
				// retry. For example, "VALIDER;ABC123" stores "ABC123" as the key.
				if (scanResult == null || !scanResult.split(";")[0].contentEquals("VALIDER")) {
					return -1;
				} else if (scanResult.split(";").length > 1) {
					transactionState.ephemeralKey = scanResult.split(";")[1];
					return 1;
				}
			}
			if (transactionState.entryMode == EntryModeEnumeration.ENTRY_MODE_KEYED) {
				// Keyed Entry
				Set<String> properties = new HashSet<String>();
				properties.add("AlphaNum");
				UIRequest hostRequest = new UIRequest(ActionType.KEYS_ENTRY, "Identifiant / Code", 90000, false, UiMessages.validCancel, 16, 32, MessageCode.UNKNOWN);
				hostRequest.setProperties(properties);
				// Allows three attempts in total. A missing value moves tryCount from 3 to 2, then
				// from 2 to 1. The third miss returns -1 because tryCount is already 1.
				int tryCount = 3;
				while (true) {
					String keyResult = uiCallback.postUIRequest(hostRequest);
					// A null reply or any button other than "VALIDER" ends keyed entry at once,
					// whatever retries remain.
					if (keyResult == null || !keyResult.split(";")[0].equals("VALIDER")) {
						return -1;
					} else if (keyResult.split(";").length > 1) {
						transactionState.ephemeralKey = keyResult.split(";")[1];
						return 1;
					} else {
						// The error dialog uses its own variable, so the next loop pass
						// posts the entry prompt again.
						UIRequest errorRequest = new UIRequest(ActionType.QUESTION, "PAN INVALIDE", 60000, false, UiMessages.validOnly, MessageCode.UNKNOWN);
						// The "PAN INVALIDE" notice has a single button, and its reply is ignored.
						uiCallback.postUIRequest(errorRequest);
						if (tryCount <= 1) return -1;
						tryCount -= 1;
					}
				}
			}
			// Reached when a confirmed scan carries no value, since keyed entry always returns
			// from inside its loop.
			nRet = -1;
		}
		return nRet;
	}

	/**
	 * Sends the completion request and stores its response.
	 * 
	 * @return -1 on error, 1 otherwise
	 */
	@Override
	public final int prepare() {
		int nRet;
		try {
			nRet = 1;
			// -1 means no earlier step settled the outcome, so the server's globalResult decides.
			// SUCCESS gives 0; anything else, including null, gives 1.
			if (transactionState.transactionResult == -1) {
				if (SylavexLogger.sylavexLogger.isLoggable(Level.SEVERE)) {
					SylavexLogger.sylavexLogger.severe("should be handled !!!!");
				}
				if (transactionState.globalResult != null && transactionState.globalResult.contentEquals(ResultEnumeration.SUCCESS.value)) {
					transactionState.transactionResult = 0;
				} else {
					transactionState.transactionResult = 1;
				}
			}
			// The completion is built from the whole state, with referenceCode, after
			// transactionResult has been settled above.
			XPDEResponse completionResponse = callWebMethod2(XpdeRequestFactory.createCompletionRequest(xpdeConnection.callback, transactionState, transactionState.referenceCode));
			transactionState.setCompletionResponse2(completionResponse);
			if (SylavexLogger.sylavexLogger.isLoggable(Level.INFO)) {
				SylavexLogger.sylavexLogger.info("Server transaction global status: " + transactionState.globalResult);
			}
		} catch (Exception e) {
			if (SylavexLogger.sylavexLogger.isLoggable(Level.SEVERE)) {
				SylavexLogger.sylavexLogger.severe("completion() " + e);
			}
			// Any failure while building, sending or storing the completion marks the transaction
			// failed (1) and returns -1. execute() then sets globalResult to ERROR.
			transactionState.transactionResult = 1;
			nRet = -1;
		}
		return nRet;
	}

	@Override
	public final String getMaskedPan() {
		return "";
	}

	@Override
	public final String getMerchantInfo() {
		return "";
	}

	/**
	 * Opens the transaction and analyses the terminal risk management response.
	 * 
	 * @return -1 on error, 0 when the transaction does not go on
	 */
	private int isAuthMandatory2() {
		int nRet;
		try {
			// call webMethod
			XPDEResponse response = callWebMethod2(XpdeRequestFactory.createOpenTransactionRequest(xpdeConnection.callback, transactionState));
			transactionState.setOpenTransactionResponse2(response);
			transactionState.setTerminalRiskManagementResponse2(response);
			if (SylavexLogger.sylavexLogger.isLoggable(Level.INFO)) {
				SylavexLogger.sylavexLogger.info("Server transaction global status: " + transactionState.globalResult);
			}
			if (transactionState == null) {
				if (SylavexLogger.sylavexLogger.isLoggable(Level.SEVERE)) {
					SylavexLogger.sylavexLogger.severe("analyseOpenTransactionAndTRMResponse() ...");
				}
				UiMessages.showBilingualTimed(uiCallback, "INCID TECHNIQUE", CardMessage.PROCESSING_ERROR, Language.FR, 2000); // Processing
																																// error
				nRet = -1;
			} else {
				// The flags are tested in a fixed priority and the first match decides; later
				// flags in the set are ignored. For example, a set holding both AMOUNT_TOO_HIGH
				// and CARD_EXPIRED stops at AMOUNT_TOO_HIGH with 0 and shows no message.
				ByteFlagSet extendedTvr = transactionState.getTransactionTvr();
				if (extendedTvr == null) {
					if (SylavexLogger.sylavexLogger.isLoggable(Level.SEVERE)) {
						SylavexLogger.sylavexLogger.severe("analyseOpenTransactionAndTRMResponse(): no extendedTVR");
					}
					// The technical-incident message always uses French, regardless of
					// transactionState.language.
					UiMessages.showBilingualTimed(uiCallback, "INCID TECHNIQUE", CardMessage.PROCESSING_ERROR, Language.FR, 2000);
					nRet = -1;
				}
				else if (extendedTvr.hasTag(DataTag.TRANSACTION_NOT_ALLOWED)) {
					if (SylavexLogger.sylavexLogger.isLoggable(Level.WARNING)) {
						SylavexLogger.sylavexLogger.warning("analyseOpenTransactionAndTRMResponse(): TRANSACTION_NOT_ALLOWED");
					}
					// Hard rejections return 0, which stops authorization. execute() still sends
					// the completion afterwards.
					UiMessages.showDeclinedType(uiCallback);
					nRet = 0;
				} else if (extendedTvr.hasTag(DataTag.AMOUNT_TOO_HIGH)) {
					if (SylavexLogger.sylavexLogger.isLoggable(Level.WARNING)) {
						SylavexLogger.sylavexLogger.warning("analyseOpenTransactionAndTRMResponse(): AMOUNT_TOO_HIGH");
					}
					nRet = 0;
				} else if (extendedTvr.hasTag(DataTag.AMOUNT_TOO_LOW)) {
					if (SylavexLogger.sylavexLogger.isLoggable(Level.WARNING)) {
						SylavexLogger.sylavexLogger.warning("analyseOpenTransactionAndTRMResponse(): AMOUNT_TOO_LOW");
					}
					nRet = 0;
				} else if (extendedTvr.hasTag(DataTag.UNKNOWN_CURRENCY)) {
					// isLoggable(Level.ALL) is true only when the logger level is ALL, so every
					// log guarded this way stays silent at ordinary levels, even when it calls
					// severe().
					if (SylavexLogger.sylavexLogger.isLoggable(Level.ALL)) {
						SylavexLogger.sylavexLogger.info("analyseOpenTransactionAndTRMResponse(): UNKNOWN_CURRENCY 1658");
					}
					// Currency and card-format rejections each post a fixed-text question with a
					// single validOnly button, ignore the reply and return 0.
					UIRequest guiRequest = new UIRequest(ActionType.QUESTION, "MONNAIE REFUSEE", 30000, false, UiMessages.validOnly, MessageCode.CURRENCY_DECLINED);
					uiCallback.postUIRequest(guiRequest);
					nRet = 0;
				} else if (extendedTvr.hasTag(DataTag.PAN_LENGTH_INVALID)) {
					if (SylavexLogger.sylavexLogger.isLoggable(Level.ALL)) {
						SylavexLogger.sylavexLogger.severe("analyzeTerminalRiskManagementResponse(): PAN_LENGTH_INVALID");
					}
					UIRequest guiRequest = new UIRequest(ActionType.QUESTION, "CARTE INVALIDE", 30000, false, UiMessages.validOnly, MessageCode.INVALID_CARD);
					uiCallback.postUIRequest(guiRequest);
					nRet = 0;
				} else if (extendedTvr.hasTag(DataTag.LUHN_KEY_INVALID)) {
					if (SylavexLogger.sylavexLogger.isLoggable(Level.ALL)) {
						SylavexLogger.sylavexLogger.severe("analyseOpenTransactionAndTRMResponse(): LUHN_KEY_INVALID");
					}
					UIRequest guiRequest = new UIRequest(ActionType.QUESTION, "CARTE INVALIDE", 30000, false, UiMessages.validOnly, MessageCode.INVALID_CARD);
					uiCallback.postUIRequest(guiRequest);
					nRet = 0;
				} else if (extendedTvr.hasTag(DataTag.UNKNOWN_SERVICE_CODE)) {
					if (SylavexLogger.sylavexLogger.isLoggable(Level.ALL)) {
						SylavexLogger.sylavexLogger.severe("analyseOpenTransactionAndTRMResponse() UNKNOWN_SERVICE_CODE");
					}
					UIRequest guiRequest = new UIRequest(ActionType.QUESTION, "CARTE INVALIDE", 30000, false, UiMessages.validOnly, MessageCode.INVALID_CARD);
					uiCallback.postUIRequest(guiRequest);
					nRet = 0;
				}
				else if (extendedTvr.hasTag(DataTag.TRANSACTION_NOT_FOUND)) {
					if (SylavexLogger.sylavexLogger.isLoggable(Level.SEVERE)) {
						SylavexLogger.sylavexLogger.severe("analyseOpenTransactionAndTRMResponse(): TRANSACTION_NOT_FOUND");
					}
					// Records an extended result code instead of showing a message. ALREADY_VOIDED
					// below does the same with its own code.
					transactionState.addExtendedResult(27);
					nRet = 0;
				} else if (extendedTvr.hasTag(DataTag.ALREADY_VOIDED)) {
					if (SylavexLogger.sylavexLogger.isLoggable(Level.SEVERE)) {
						SylavexLogger.sylavexLogger.severe("analyseOpenTransactionAndTRMResponse(): ALREADY_VOIDED");
					}
					transactionState.addExtendedResult(28);
					nRet = 0;
				} else {
					// Only reached when none of the rejections above matched. A test card is
					// announced but does not decide the outcome; the checks below still run on the
					// same flag set.
					if (extendedTvr.hasTag(DataTag.TEST_CARD)) {
						// flag it but keep ongoing
						if (SylavexLogger.sylavexLogger.isLoggable(Level.WARNING)) {
							SylavexLogger.sylavexLogger.warning("analyseOpenTransactionAndTRMResponse(): Test card");
						}
						UIRequest isTestCard = new UIRequest(ActionType.QUESTION, "CARTE DE TEST", 30000, false, UiMessages.validOnly, MessageCode.TEST_CARD);
						uiCallback.postUIRequest(isTestCard);
					}
					// Card-level rejections come next, in this order, and each returns 0 after its
					// prompt. Unlike the fixed-text requests above, showQuestion uses the
					// transaction's language.
					if (extendedTvr.hasTag(DataTag.BIN_FORBIDDEN) || extendedTvr.hasTag(DataTag.CARD_FORBIDDEN)) {
						if (SylavexLogger.sylavexLogger.isLoggable(Level.ALL)) {
							SylavexLogger.sylavexLogger.severe("analyseOpenTransactionAndTRMResponse() BIN_FORBIDDEN or CARD_FORBIDDEN");
						}
						UiMessages.showQuestion(uiCallback, "CARTE INTERDITE", CardMessage.CARD_DENIED, transactionState.language, 30000, MessageCode.FORBIDDEN_CARD);
						nRet = 0;
					} else if (extendedTvr.hasTag(DataTag.BIN_REFUSED) || extendedTvr.hasTag(DataTag.CARD_REFUSED)) {
						if (SylavexLogger.sylavexLogger.isLoggable(Level.ALL)) {
							SylavexLogger.sylavexLogger.severe("analyseOpenTransactionAndTRMResponse() BIN_REFUSED or CARD_REFUSED");
						}
						UiMessages.showQuestion(uiCallback, "CARTE REFUSEE", CardMessage.CARD_DENIED, transactionState.language, 30000, MessageCode.REFUSED_CARD);
						nRet = 0;
					} else if (extendedTvr.hasTag(DataTag.CARD_EXPIRED)) {
						if (SylavexLogger.sylavexLogger.isLoggable(Level.SEVERE)) {
							SylavexLogger.sylavexLogger.severe("analyseOpenTransactionAndTRMResponse() CARD_EXPIRED");
						}
						UiMessages.showQuestion(uiCallback, "CARTE PERIMEE", CardMessage.CARD_EXPIRED, transactionState.language, 30000, MessageCode.EXPIRED_CARD);
						nRet = 0;
					} else if (extendedTvr.hasTag(DataTag.CARD_NOT_YET_VALID)) {
						if (SylavexLogger.sylavexLogger.isLoggable(Level.ALL)) {
							SylavexLogger.sylavexLogger.severe("analyseOpenTransactionAndTRMResponse() CARD_NOT_YET_VALID");
						}
						UiMessages.showQuestion(uiCallback, "CARTE INVALIDE", CardMessage.CARD_NOT_ACCEPTED, transactionState.language, 30000, MessageCode.UNKNOWN);
						nRet = 0;
					} else if (extendedTvr.hasTag(DataTag.WRONG_ENTRY_MODE)) {
						if (SylavexLogger.sylavexLogger.isLoggable(Level.ALL)) {
							SylavexLogger.sylavexLogger.severe("analyseOpenTransactionAndTRMResponse() WRONG_ENTRY_MODE");
						}
						// A wrong entry mode returns 0 silently, with no prompt.
						nRet = 0;
					} else if (transactionState.globalResult != null && transactionState.globalResult.contentEquals(ResultEnumeration.SUCCESS.value)) {
						// A duplicate needs operator consent. "VALIDER", in any letter case,
						// clears the flag and returns 1. A null or empty reply, or any other
						// button, returns -1, which makes execute() end with ERROR and send no
						// completion.
						if (extendedTvr.hasTag(DataTag.DUPLICATE_TRS)) {
							if (SylavexLogger.sylavexLogger.isLoggable(Level.ALL)) {
								SylavexLogger.sylavexLogger.severe("analyseOpenTransactionAndTRMResponse() DUPLICATE_TRS");
							}
							UIRequest guiRequest = new UIRequest(ActionType.QUESTION, "Transaction en double, souhaitez vous poursuivre ?", 30000, false, UiMessages.validCancel, MessageCode.DUPLICATE_TRANSACTION);
							String duplicateResult = uiCallback.postUIRequest(guiRequest);
							if (duplicateResult == null || duplicateResult.isEmpty()) {
								nRet = -1;
							} else {
								if (SylavexLogger.sylavexLogger.isLoggable(Level.ALL)) {
									SylavexLogger.sylavexLogger.info("Continue on duplicate transaction: " + duplicateResult);
								}
								if (duplicateResult.equalsIgnoreCase("VALIDER")) {
									// continue
									extendedTvr.clearTag(DataTag.DUPLICATE_TRS);
									nRet = 1;
								} else {
									nRet = -1;
								}
							}
						} else {
							nRet = 1;
						}
					} else {
						if (SylavexLogger.sylavexLogger.isLoggable(Level.SEVERE)) {
							SylavexLogger.sylavexLogger.severe("analyseOpenTransactionAndTRMResponse(): Server refused");
						}
						// The server-refused case is the only rejection here that writes
						// transactionResult directly; the block below also turns undecided results
						// into 1.
						transactionState.transactionResult = 1;
						nRet = 0;
					}
				}
			}
			// Runs on every path without an exception. Any result other than 1 clears
			// referralFlag. An undecided (-1) or accepted (0) outcome becomes failed (1), so a
			// completion sent after a 0 reports failure.
			if (nRet != 1) {
				transactionState.referralFlag = false;
				if (transactionState.transactionResult == -1) {
					transactionState.transactionResult = 1;
				} else if (transactionState.transactionResult == 0) {
					transactionState.transactionResult = 1;
				}
			} else if ((transactionState.transactionType == ReportCodes.codeFour || transactionState.transactionType == ReportCodes.codeThree)
					&& transactionState.transactionResult != 1) {
				nRet = reversalRefundConfirmation2();
			}
		} catch (Exception e) {
			if (SylavexLogger.sylavexLogger.isLoggable(Level.SEVERE)) {
				SylavexLogger.sylavexLogger.severe("openTransactionAndTRM() " + e);
			}
			nRet = -1;
		}
		return nRet;
	}

	/**
	 * Applies the same flag priority as isAuthMandatory2() to state already stored. It sends no
	 * request and does none of the referralFlag or transactionResult post-processing. nRet starts
	 * at 0, so every rejection branch returns 0 simply by not assigning. Only a SUCCESS
	 * globalResult reaches 1; a missing flag set or a refused duplicate gives -1.
	 */
	private int analyseOpenTransactionResponse() {
		int nRet = 0;
		if (transactionState == null) {
			if (SylavexLogger.sylavexLogger.isLoggable(Level.SEVERE)) {
				SylavexLogger.sylavexLogger.severe("analyseOpenTransactionAndTRMResponse() ...");
			}
			UiMessages.showBilingualTimed(uiCallback, "INCID TECHNIQUE", CardMessage.PROCESSING_ERROR, Language.FR, 2000); // Processing
																															// error
			nRet = -1;
		} else {
			ByteFlagSet extendedTvr = transactionState.getTransactionTvr();
			if (extendedTvr == null) {
				if (SylavexLogger.sylavexLogger.isLoggable(Level.SEVERE)) {
					SylavexLogger.sylavexLogger.severe("analyseOpenTransactionAndTRMResponse(): no extendedTVR");
				}
				UiMessages.showBilingualTimed(uiCallback, "INCID TECHNIQUE", CardMessage.PROCESSING_ERROR, Language.FR, 2000);
				nRet = -1;
			}
			else if (extendedTvr.hasTag(DataTag.TRANSACTION_NOT_ALLOWED)) {
				if (SylavexLogger.sylavexLogger.isLoggable(Level.WARNING)) {
					SylavexLogger.sylavexLogger.warning("analyseOpenTransactionAndTRMResponse(): TRANSACTION_NOT_ALLOWED");
				}
				UiMessages.showDeclinedType(uiCallback);
			} else if (extendedTvr.hasTag(DataTag.AMOUNT_TOO_HIGH)) {
				if (SylavexLogger.sylavexLogger.isLoggable(Level.WARNING)) {
					SylavexLogger.sylavexLogger.warning("analyseOpenTransactionAndTRMResponse(): AMOUNT_TOO_HIGH");
				}
			} else if (extendedTvr.hasTag(DataTag.AMOUNT_TOO_LOW)) {
				if (SylavexLogger.sylavexLogger.isLoggable(Level.WARNING)) {
					SylavexLogger.sylavexLogger.warning("analyseOpenTransactionAndTRMResponse(): AMOUNT_TOO_LOW");
				}
			} else if (extendedTvr.hasTag(DataTag.UNKNOWN_CURRENCY)) {
				if (SylavexLogger.sylavexLogger.isLoggable(Level.ALL)) {
					SylavexLogger.sylavexLogger.info("analyseOpenTransactionAndTRMResponse(): UNKNOWN_CURRENCY 1658");
				}
				UIRequest guiRequest = new UIRequest(ActionType.QUESTION, "MONNAIE REFUSEE", 30000, false, UiMessages.validOnly, MessageCode.CURRENCY_DECLINED);
				uiCallback.postUIRequest(guiRequest);
			} else if (extendedTvr.hasTag(DataTag.PAN_LENGTH_INVALID)) {
				if (SylavexLogger.sylavexLogger.isLoggable(Level.ALL)) {
					SylavexLogger.sylavexLogger.severe("analyzeTerminalRiskManagementResponse(): PAN_LENGTH_INVALID");
				}
				UIRequest guiRequest = new UIRequest(ActionType.QUESTION, "CARTE INVALIDE", 30000, false, UiMessages.validOnly, MessageCode.INVALID_CARD);
				uiCallback.postUIRequest(guiRequest);
			} else if (extendedTvr.hasTag(DataTag.LUHN_KEY_INVALID)) {

				if (SylavexLogger.sylavexLogger.isLoggable(Level.ALL)) {
					SylavexLogger.sylavexLogger.severe("analyseOpenTransactionAndTRMResponse(): LUHN_KEY_INVALID");
				}
				UIRequest guiRequest = new UIRequest(ActionType.QUESTION, "CARTE INVALIDE", 30000, false, UiMessages.validOnly, MessageCode.INVALID_CARD);
				uiCallback.postUIRequest(guiRequest);
			} else if (extendedTvr.hasTag(DataTag.UNKNOWN_SERVICE_CODE)) {
				if (SylavexLogger.sylavexLogger.isLoggable(Level.ALL)) {
					SylavexLogger.sylavexLogger.severe("analyseOpenTransactionAndTRMResponse() UNKNOWN_SERVICE_CODE");
				}
				UIRequest guiRequest = new UIRequest(ActionType.QUESTION, "CARTE INVALIDE", 30000, false, UiMessages.validOnly, MessageCode.INVALID_CARD);
				uiCallback.postUIRequest(guiRequest);
			}
			else if (extendedTvr.hasTag(DataTag.TRANSACTION_NOT_FOUND)) {
				if (SylavexLogger.sylavexLogger.isLoggable(Level.SEVERE)) {
					SylavexLogger.sylavexLogger.severe("analyseOpenTransactionAndTRMResponse(): TRANSACTION_NOT_FOUND");
				}
				transactionState.addExtendedResult(27);
			} else if (extendedTvr.hasTag(DataTag.ALREADY_VOIDED)) {
				if (SylavexLogger.sylavexLogger.isLoggable(Level.SEVERE)) {
					SylavexLogger.sylavexLogger.severe("analyseOpenTransactionAndTRMResponse(): ALREADY_VOIDED");
				}
				transactionState.addExtendedResult(28);
			} else {
				// As in isAuthMandatory2(), a test card only adds a notice before the card-level
				// checks run.
				if (extendedTvr.hasTag(DataTag.TEST_CARD)) {
					// flag it but keep ongoing
					if (SylavexLogger.sylavexLogger.isLoggable(Level.WARNING)) {
						SylavexLogger.sylavexLogger.warning("analyseOpenTransactionAndTRMResponse(): Test card");
					}
					UIRequest isTestCard = new UIRequest(ActionType.QUESTION, "CARTE DE TEST", 30000, false, UiMessages.validOnly, MessageCode.TEST_CARD);
					uiCallback.postUIRequest(isTestCard);
				}
				if (extendedTvr.hasTag(DataTag.BIN_FORBIDDEN) || extendedTvr.hasTag(DataTag.CARD_FORBIDDEN)) {
					if (SylavexLogger.sylavexLogger.isLoggable(Level.ALL)) {
						SylavexLogger.sylavexLogger.severe("analyseOpenTransactionAndTRMResponse() BIN_FORBIDDEN or CARD_FORBIDDEN");
					}
					UiMessages.showQuestion(uiCallback, "CARTE INTERDITE", CardMessage.CARD_DENIED, transactionState.language, 30000, MessageCode.FORBIDDEN_CARD);
				} else if (extendedTvr.hasTag(DataTag.BIN_REFUSED) || extendedTvr.hasTag(DataTag.CARD_REFUSED)) {
					if (SylavexLogger.sylavexLogger.isLoggable(Level.ALL)) {
						SylavexLogger.sylavexLogger.severe("analyseOpenTransactionAndTRMResponse() BIN_REFUSED or CARD_REFUSED");
					}
					UiMessages.showQuestion(uiCallback, "CARTE REFUSEE", CardMessage.CARD_DENIED, transactionState.language, 30000, MessageCode.REFUSED_CARD);
				} else if (extendedTvr.hasTag(DataTag.CARD_EXPIRED)) {
					if (SylavexLogger.sylavexLogger.isLoggable(Level.SEVERE)) {
						SylavexLogger.sylavexLogger.severe("analyseOpenTransactionAndTRMResponse() CARD_EXPIRED");
					}
					UiMessages.showQuestion(uiCallback, "CARTE PERIMEE", CardMessage.CARD_EXPIRED, transactionState.language, 30000, MessageCode.EXPIRED_CARD);
				} else if (extendedTvr.hasTag(DataTag.CARD_NOT_YET_VALID)) {
					if (SylavexLogger.sylavexLogger.isLoggable(Level.ALL)) {
						SylavexLogger.sylavexLogger.severe("analyseOpenTransactionAndTRMResponse() CARD_NOT_YET_VALID");
					}
					UiMessages.showQuestion(uiCallback, "CARTE INVALIDE", CardMessage.CARD_NOT_ACCEPTED, transactionState.language, 30000, MessageCode.UNKNOWN);
				} else if (extendedTvr.hasTag(DataTag.WRONG_ENTRY_MODE)) {
					if (SylavexLogger.sylavexLogger.isLoggable(Level.ALL)) {
						SylavexLogger.sylavexLogger.severe("analyseOpenTransactionAndTRMResponse() WRONG_ENTRY_MODE");
					}
				} else if (transactionState.globalResult != null && transactionState.globalResult.contentEquals(ResultEnumeration.SUCCESS.value)) {
					if (extendedTvr.hasTag(DataTag.DUPLICATE_TRS)) {
						if (SylavexLogger.sylavexLogger.isLoggable(Level.ALL)) {
							SylavexLogger.sylavexLogger.severe("analyseOpenTransactionAndTRMResponse() DUPLICATE_TRS");
						}
						UIRequest guiRequest = new UIRequest(ActionType.QUESTION, "Transaction en double, souhaitez vous poursuivre ?", 30000, false, UiMessages.validCancel, MessageCode.DUPLICATE_TRANSACTION);
						String duplicateResult = uiCallback.postUIRequest(guiRequest);
						// A null or empty reply returns -1 at once, skipping the log and the flag
						// clearing.
						if (duplicateResult == null || duplicateResult.isEmpty()) {
							return -1;
						}
						if (SylavexLogger.sylavexLogger.isLoggable(Level.ALL)) {
						SylavexLogger.sylavexLogger.info("Continue on duplicate transaction: " + duplicateResult);
						}
						if (duplicateResult.equalsIgnoreCase("VALIDER")) {
							// continue
							extendedTvr.clearTag(DataTag.DUPLICATE_TRS);
						} else {
							return -1;
						}
					}
					nRet = 1;
				} else {
					if (SylavexLogger.sylavexLogger.isLoggable(Level.SEVERE)) {
						SylavexLogger.sylavexLogger.severe("analyseOpenTransactionAndTRMResponse(): Server refused");
					}
					// This is the only branch of this method that writes transactionResult; the
					// other rejections leave it unchanged.
					transactionState.transactionResult = 1;
				}
			}
		}
		return nRet;
	}

	/**
	 * Requests an authorization when the referral flag is set and analyses
	 * its response.
	 * 
	 * @return -1 on error, 1 otherwise
	 */
	private int reversalConfirmation2() {
		// The return value only reports exceptions. The authorization outcome is written to
		// transactionResult instead: 0 for accepted, 1 for failed.
		int nRet = 1;
		try {
			if (transactionState.referralFlag) {
				// When manageManualAuth2() returns 1, the state is marked forced before the call,
				// with fixed result codes and response code "Y1". The authorization request is
				// still sent afterwards. Otherwise the "AUTOR EN COURS" message is shown.
				if (manageManualAuth2() == 1) {
					transactionState.getTransactionTvr().setTag(DataTag.FORCED_BEFORE_CALL);
					transactionState.secondaryResult = 2;
					transactionState.authResultCode = 2;
					transactionState.authResponseCode = "Y1";
				} else { // no manual auth required
					// display autor
					UIRequest guiRequest = new UIRequest(ActionType.MESSAGE, "AUTOR EN COURS", MessageCode.AUTOR_IN_PROGRESS);
					uiCallback.postUIRequest(guiRequest);
				}
				// Sent in both branches above. The response is stored before the labeled block
				// reads the flag set, iad and cvmResults from transactionState.
				XPDEResponse authResponse = callWebMethod2(XpdeRequestFactory.createAuthorizationRequest(xpdeConnection.callback, transactionState));
				transactionState.setAuthorizationResponse2(authResponse);
				// analyze response of webservice
				int nRetAuth;
				// The labeled block computes nRetAuth: 1 for accepted, 0 for refused, -1 for
				// error. Each break analysis jumps straight to the switch below, and Java's
				// definite-assignment rule ensures every path sets the value.
				analysis: {
					if (transactionState == null) {
						if (SylavexLogger.sylavexLogger.isLoggable(Level.SEVERE)) {
							SylavexLogger.sylavexLogger.severe("analyseAuthorizationResponse(): no context");
						}
						nRetAuth = -1; // AUTOR_ERROR
					} else {
						ByteFlagSet extendedTvr = transactionState.getTransactionTvr();
						if (extendedTvr == null) {
							if (SylavexLogger.sylavexLogger.isLoggable(Level.SEVERE)) {
								SylavexLogger.sylavexLogger.severe("analyseAuthorizationResponse(): no extendedTVR");
							}
							UiMessages.showBilingualTimed(uiCallback, "INCID TECHNIQUE", CardMessage.PROCESSING_ERROR, Language.FR, 2000); // Processing
																																				// error
							nRetAuth = -1; // AUTOR_ERROR
						} else {
							// iad is logged as the merchant message and cvmResults as the
							// cardholder message. Each is shown only when non-null and non-empty,
							// before any flag is checked.
							String message = transactionState.iad;
							if (message != null && !message.isEmpty()) {
								if (SylavexLogger.sylavexLogger.isLoggable(Level.INFO)) {
									SylavexLogger.sylavexLogger.info("analyseAuthorizationResponse(): AuthDisplayMerchantMessage: " + message);
								}
								UiMessages.showTimedMessage(uiCallback, message, 1000, MessageCode.ACQUIRER_CUSTOM_MESSAGE);
							}
							message = transactionState.cvmResults;
							if (message != null && !message.isEmpty()) {
								if (SylavexLogger.sylavexLogger.isLoggable(Level.INFO)) {
									SylavexLogger.sylavexLogger.info("analyseAuthorizationResponse(): AuthDisplayCardHolderMessage: " + message);
								}
								UiMessages.showMessageNow(uiCallback, message, 1000, MessageCode.ACQUIRER_CUSTOM_MESSAGE);
							}
							// REFUSED, INCIDENT and REFERRAL only show or log something, then fall
							// through to the referral and forcing steps after this chain. Every
							// other branch ends the analysis with break.
							if (extendedTvr.hasTag(DataTag.AUTHORIZATION_REFUSED)) {
								if (SylavexLogger.sylavexLogger.isLoggable(Level.WARNING)) {
									SylavexLogger.sylavexLogger.warning("analyzeAuthorizationResponse(): AUTHORIZATION_REFUSED");
								}
								int reportCode = AuthorizationCodes.REFUSED;
							} else if (extendedTvr.hasTag(DataTag.AUTHORIZATION_FORBIDDEN)) {
								if (SylavexLogger.sylavexLogger.isLoggable(Level.WARNING)) {
									SylavexLogger.sylavexLogger.warning("analyzeAuthorizationResponse(): AUTHORIZATION_FORBIDDEN");
								}
								// A forbidden authorization shows the denial, then a capture-card
								// question, and refuses with 0 without offering referral or
								// forcing.
								UiMessages.showBilingualTimed(uiCallback, "CARTE INTERDITE", CardMessage.CARD_DENIED, transactionState.language, 2000); // Card
																																							// denied
								UIRequest guiRequest = new UIRequest(ActionType.QUESTION, "CARTE INTERDITE\nCAPTURER CARTE", 30000, false, UiMessages.validOnly, MessageCode.FORBIDDEN_CARD_WITH_CATCH_CARD);
								uiCallback.postUIRequest(guiRequest);
								int reportCode = AuthorizationCodes.FORBIDDEN;
								nRetAuth = 0;
								break analysis;
							} else if (extendedTvr.hasTag(DataTag.AUTHORIZATION_INCIDENT)) {
								if (SylavexLogger.sylavexLogger.isLoggable(Level.WARNING)) {
									SylavexLogger.sylavexLogger.warning("analyzeAuthorizationResponse(): AUTHORIZATION_INCIDENT");
								}
								// The "ECHEC AUTOR" message is posted with no buttons, and the
								// thread then waits 2000 before going on to the referral and
								// forcing steps.
								UIRequest guiRequest = new UIRequest(ActionType.MESSAGE, "ECHEC AUTOR", 0, false, null, MessageCode.AUTOR_ERROR); // Failed
																																					// auth
								uiCallback.postUIRequest(guiRequest);
								ThreadUtil.sleep(2000);
								int reportCode = AuthorizationCodes.INCIDENT;
							} else if (extendedTvr.hasTag(DataTag.PARTIAL_AUTHORIZATION)) {
								if (SylavexLogger.sylavexLogger.isLoggable(Level.WARNING)) {
									SylavexLogger.sylavexLogger.warning("analyzeAuthorizationResponse(): PARTIAL_AUTHORIZATION");
								}
								int reportCode = AuthorizationCodes.PARTIAL;

								// Only a return of 1 from dealPartialAuthorization2() accepts; any
								// other value refuses with 0.
								int partial = dealPartialAuthorization2();
								if (partial == 1) {
									if (SylavexLogger.sylavexLogger.isLoggable(Level.INFO)) {
										SylavexLogger.sylavexLogger.info("analyzeAuthorizationResponse(): PARTIAL_AUTHORIZATION ok");
									}
									nRetAuth = 1;
									break analysis;
								}
								if (SylavexLogger.sylavexLogger.isLoggable(Level.SEVERE)) {
									SylavexLogger.sylavexLogger.severe("analyzeAuthorizationResponse(): PARTIAL_AUTHORIZATION returned " + partial);
								}
								nRetAuth = 0;
								break analysis;
							} 
							else if (extendedTvr.hasTag(DataTag.AUTHORIZATION_REFERRAL)) {
								if (SylavexLogger.sylavexLogger.isLoggable(Level.WARNING)) {
									SylavexLogger.sylavexLogger.warning("analyzeAuthorizationResponse(): AUTHORIZATION_REFERRAL");
								}
								int reportCode = AuthorizationCodes.REFERRAL;
							} else if (transactionState.globalResult != null && transactionState.globalResult.contentEquals(ResultEnumeration.SUCCESS.value)) {
								int reportCode = AuthorizationCodes.ACCEPTED;
								nRetAuth = 1;
								break analysis;
							} else {
								if (SylavexLogger.sylavexLogger.isLoggable(Level.SEVERE)) {
									SylavexLogger.sylavexLogger.severe("analyseAuthorizationResponse(): We were about to store a refused transaction");
								}
								transactionState.transactionResult = 1;
								nRetAuth = 0;
								break analysis;
							}
							// Java binds && tighter than ||, so this reads REFERRAL || (INCIDENT
							// && isForcable2() == 1). A referral always goes to dealReferral2(),
							// an incident only when that check gives 1, and a plain refusal never
							// does. For example, an incident with isForcable2() returning 2 skips
							// the referral and goes straight to the forcing test.
							if (extendedTvr.hasTag(DataTag.AUTHORIZATION_REFERRAL)
									|| extendedTvr.hasTag(DataTag.AUTHORIZATION_INCIDENT)
									&& isForcable2() == 1) {
								int referralResult = dealReferral2();
								// Only 1 accepts. A result of 0 or any other value falls through
								// to the forcing step.
								switch (referralResult) {
									case 1: // OK_REFERRAL
										if (SylavexLogger.sylavexLogger.isLoggable(Level.ALL)) {
											SylavexLogger.sylavexLogger.info("analyzeAuthorizationResponse(): referral ok");
										}
										nRetAuth = 1;
										break analysis;
									case 0: // KO_REFERRAL
										if (SylavexLogger.sylavexLogger.isLoggable(Level.ALL)) {
											SylavexLogger.sylavexLogger.info("analyzeAuthorizationResponse(): referral ko");
										}
										break;
									default:
										if (SylavexLogger.sylavexLogger.isLoggable(Level.SEVERE)) {
											SylavexLogger.sylavexLogger.severe("analyzeAuthorizationResponse(): dealReferral returned " + referralResult);
										}
										break;
								}
							}
							// Forcing is offered whenever isForcable2() is positive. The method is
							// called again here, so for a forcable incident it runs twice.
							if (isForcable2() > 0) {
								int ForceResult;
								// For manageForcing(), 1 accepts and marks FORCED_AFTER_CALL, and
								// 0 is a plain refusal. Any other value also refuses but first
								// sets MERCHANT_ABORT.
								if ((ForceResult = manageForcing()) == 1) { // forcing
									transactionState.getTransactionTvr().setTag(DataTag.FORCED_AFTER_CALL);
									if (SylavexLogger.sylavexLogger.isLoggable(Level.ALL)) {
										SylavexLogger.sylavexLogger.info("analyzeAuthorizationResponse(): force after ok");
									}
									nRetAuth = 1;
								} else {
									if (ForceResult == 0) {
										if (SylavexLogger.sylavexLogger.isLoggable(Level.ALL)) {
											SylavexLogger.sylavexLogger.info("analyzeAuthorizationResponse(): force after ko");
										}
									} else {
										extendedTvr.setTag(DataTag.MERCHANT_ABORT);
										if (SylavexLogger.sylavexLogger.isLoggable(Level.ALL)) {
											SylavexLogger.sylavexLogger.severe("analyzeAuthorizationResponse(): dealForcage returned " + ForceResult);
										}
									}
									nRetAuth = 0;
								}
							} else {
								// Without forcing, an unresolved referral is recorded as
								// MERCHANT_ABORT; refusals and incidents are not.
								if (extendedTvr.hasTag(DataTag.AUTHORIZATION_REFERRAL)) {
									extendedTvr.setTag(DataTag.MERCHANT_ABORT);
								}
								nRetAuth = 0;
							}
						}
					}
				}
				// Maps the analysis onto transactionResult. Only 1 counts as accepted and gives 0;
				// both 0 and -1 become failed (1).
				switch (nRetAuth) {
					case 1:
						transactionState.transactionResult = 0;
						break;
					default: // fail
						transactionState.transactionResult = 1;
						break;
				}
			} else {
				// No authorization was requested. An undecided outcome becomes accepted (0), while
				// an already failed outcome stays 1.
				if (transactionState.transactionResult == -1) {
					transactionState.transactionResult = 0;
				}
			}
		} catch (Exception e) {
			// An exception returns -1 with transactionResult untouched. execute() then sets ERROR
			// and sends no completion.
			if (SylavexLogger.sylavexLogger.isLoggable(Level.SEVERE)) {
				SylavexLogger.sylavexLogger.severe("authorization() " + e);
			}
			nRet = -1;
		}
		return nRet;
	}

	/**
	 * Follows the same decision chain as the labeled block in reversalConfirmation2(), written
	 * with early returns against state already stored. It sends no request and does not map the
	 * result onto transactionResult, except in the server-refused branch. nRet stays 0 unless
	 * forcing succeeds, so forbidden, failed-partial and unforced cases return 0, and a missing
	 * flag set returns -1.
	 */
	private int analyseAuthorizationResponse() {
		int nRet = 0;
		if (transactionState == null) {
			if (SylavexLogger.sylavexLogger.isLoggable(Level.SEVERE)) {
				SylavexLogger.sylavexLogger.severe("analyseAuthorizationResponse(): no context");
			}
			nRet = -1; // AUTOR_ERROR
		} else {
			ByteFlagSet extendedTvr = transactionState.getTransactionTvr();
			if (extendedTvr == null) {
				if (SylavexLogger.sylavexLogger.isLoggable(Level.SEVERE)) {
					SylavexLogger.sylavexLogger.severe("analyseAuthorizationResponse(): no extendedTVR");
				}
				UiMessages.showBilingualTimed(uiCallback, "INCID TECHNIQUE", CardMessage.PROCESSING_ERROR, Language.FR, 2000); // Processing
																																// error
				nRet = -1; // AUTOR_ERROR
			} else {
				String message = transactionState.iad;
				if (message != null && !message.isEmpty()) {
					if (SylavexLogger.sylavexLogger.isLoggable(Level.INFO)) {
						SylavexLogger.sylavexLogger.info("analyseAuthorizationResponse(): AuthDisplayMerchantMessage: " + message);
					}
					UiMessages.showTimedMessage(uiCallback, message, 1000, MessageCode.ACQUIRER_CUSTOM_MESSAGE);
				}
				message = transactionState.cvmResults;
				if (message != null && !message.isEmpty()) {
					if (SylavexLogger.sylavexLogger.isLoggable(Level.INFO)) {
						SylavexLogger.sylavexLogger.info("analyseAuthorizationResponse(): AuthDisplayCardHolderMessage: " + message);
					}
					UiMessages.showMessageNow(uiCallback, message, 1000, MessageCode.ACQUIRER_CUSTOM_MESSAGE);
				}

				if (extendedTvr.hasTag(DataTag.AUTHORIZATION_REFUSED)) {
					if (SylavexLogger.sylavexLogger.isLoggable(Level.WARNING)) {
						SylavexLogger.sylavexLogger.warning("analyzeAuthorizationResponse(): AUTHORIZATION_REFUSED");
					}
					int reportCode = AuthorizationCodes.REFUSED;
				} else if (extendedTvr.hasTag(DataTag.AUTHORIZATION_FORBIDDEN)) {
					if (SylavexLogger.sylavexLogger.isLoggable(Level.WARNING)) {
						SylavexLogger.sylavexLogger.warning("analyzeAuthorizationResponse(): AUTHORIZATION_FORBIDDEN");
					}
					UiMessages.showBilingualTimed(uiCallback, "CARTE INTERDITE", CardMessage.CARD_DENIED, transactionState.language, 2000);
					UIRequest guiRequest = new UIRequest(ActionType.QUESTION, "CARTE INTERDITE\nCAPTURER CARTE", 30000, false, UiMessages.validOnly, MessageCode.FORBIDDEN_CARD_WITH_CATCH_CARD);
					uiCallback.postUIRequest(guiRequest);
					int reportCode = AuthorizationCodes.FORBIDDEN;
					// Returns 0, because nRet has not changed.
					return nRet;
				} else if (extendedTvr.hasTag(DataTag.AUTHORIZATION_INCIDENT)) {
					if (SylavexLogger.sylavexLogger.isLoggable(Level.WARNING)) {
						SylavexLogger.sylavexLogger.warning("analyzeAuthorizationResponse(): AUTHORIZATION_INCIDENT");
					}
					UIRequest guiRequest = new UIRequest(ActionType.MESSAGE, "ECHEC AUTOR", 0, false, null, MessageCode.AUTOR_ERROR);
					uiCallback.postUIRequest(guiRequest);
					ThreadUtil.sleep(2000);
					int reportCode = AuthorizationCodes.INCIDENT;
				} else if (extendedTvr.hasTag(DataTag.PARTIAL_AUTHORIZATION)) {
					if (SylavexLogger.sylavexLogger.isLoggable(Level.WARNING)) {
						SylavexLogger.sylavexLogger.warning("analyzeAuthorizationResponse(): PARTIAL_AUTHORIZATION");
					}
					int reportCode = AuthorizationCodes.PARTIAL;

					int partial = dealPartialAuthorization2();
					if (partial == 1) {
						if (SylavexLogger.sylavexLogger.isLoggable(Level.INFO)) {
							SylavexLogger.sylavexLogger.info("analyzeAuthorizationResponse(): PARTIAL_AUTHORIZATION ok");
						}
						return 1;
					}
					if (SylavexLogger.sylavexLogger.isLoggable(Level.SEVERE)) {
						SylavexLogger.sylavexLogger.severe("analyzeAuthorizationResponse(): PARTIAL_AUTHORIZATION returned " + partial);
					}
					// A failed partial authorization returns 0 here, while a result of 1 has
					// already returned above.
					return nRet;
				} else if (extendedTvr.hasTag(DataTag.AUTHORIZATION_REFERRAL)) {
					if (SylavexLogger.sylavexLogger.isLoggable(Level.WARNING)) {
						SylavexLogger.sylavexLogger.warning("analyzeAuthorizationResponse(): AUTHORIZATION_REFERRAL");
					}
					int reportCode = AuthorizationCodes.REFERRAL;
				} else if (transactionState.globalResult != null && transactionState.globalResult.contentEquals(ResultEnumeration.SUCCESS.value)) {
					int reportCode = AuthorizationCodes.ACCEPTED;
					return 1;
				} else {
					if (SylavexLogger.sylavexLogger.isLoggable(Level.SEVERE)) {
						SylavexLogger.sylavexLogger.severe("analyseAuthorizationResponse(): We were about to store a refused transaction");
					}
					transactionState.transactionResult = 1;
					return nRet;
				}
				// Uses the same precedence as the labeled block: REFERRAL || (INCIDENT &&
				// isForcable2() == 1).
				if (extendedTvr.hasTag(DataTag.AUTHORIZATION_REFERRAL)
						|| extendedTvr.hasTag(DataTag.AUTHORIZATION_INCIDENT)
						&& isForcable2() == 1) {
					int referralResult = dealReferral2();
					switch (referralResult) {
					case 1: // OK_REFERRAL
						if (SylavexLogger.sylavexLogger.isLoggable(Level.ALL)) {
							SylavexLogger.sylavexLogger.info("analyzeAuthorizationResponse(): referral ok");
						}
						return 1;
					case 0: // KO_REFERRAL
						if (SylavexLogger.sylavexLogger.isLoggable(Level.ALL)) {
							SylavexLogger.sylavexLogger.info("analyzeAuthorizationResponse(): referral ko");
						}
						break;
					default:
						if (SylavexLogger.sylavexLogger.isLoggable(Level.SEVERE)) {
							SylavexLogger.sylavexLogger.severe("analyzeAuthorizationResponse(): dealReferral returned " + referralResult);
						}
						break;
					}
				}
				// Any forcing result other than 1 leaves nRet at 0. Only a value other than 0 or 1
				// also sets MERCHANT_ABORT.
				if (isForcable2() > 0) {
					int ForceResult;
					if ((ForceResult = manageForcing()) == 1) { // forcing
						transactionState.getTransactionTvr().setTag(DataTag.FORCED_AFTER_CALL);
						if (SylavexLogger.sylavexLogger.isLoggable(Level.ALL)) {
							SylavexLogger.sylavexLogger.info("analyzeAuthorizationResponse(): force after ok");
						}
						nRet = 1;
					} else if (ForceResult == 0) {
						if (SylavexLogger.sylavexLogger.isLoggable(Level.ALL)) {
							SylavexLogger.sylavexLogger.info("analyzeAuthorizationResponse(): force after ko");
						}
					} else {
						extendedTvr.setTag(DataTag.MERCHANT_ABORT);
						if (SylavexLogger.sylavexLogger.isLoggable(Level.ALL)) {
							SylavexLogger.sylavexLogger.severe("analyzeAuthorizationResponse(): dealForcage returned " + ForceResult);
						}
					}
				} else {
					// Without forcing, only an unresolved referral is marked MERCHANT_ABORT, and
					// the method returns 0.
					if (extendedTvr.hasTag(DataTag.AUTHORIZATION_REFERRAL)) {
						extendedTvr.setTag(DataTag.MERCHANT_ABORT);
					}
				}
			}
		}
		return nRet;
	}
}
