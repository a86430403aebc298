/*
 * Runs a card payment whose card data is typed on the terminal rather than read from a card.
 * execute chains four steps. validate collects the card number and expiry date, or a reference
 * number, through UI prompts. isAuthMandatory2 sends the open-transaction request and turns the
 * returned TVR flags into a step code. noOp sends an authorization request when that code is
 * positive and referralFlag is set, and prepare sends the completion request. Each step reads and
 * writes the shared transactionState, where transactionResult -1 means undecided, 0 accepted and 1
 * refused; a negative step code makes execute set globalResult to ERROR and stop.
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

import java.util.logging.Level;

/**
 * Flow for keyed card entry. The card number, expiry date and CVV, or a reference number for some
 * voids, are typed on the terminal instead of being read from a card.
 */
public final class ManualTransaction extends TransactionFlow {

    /**
     * Sets the keyed entry mode on the shared state before any request is built, so requests
     * created later from transactionState can carry it. The wait message is posted with a zero
     * duration, and execute posts it again after keyed entry ends.
     */
    public ManualTransaction(UICallback uiCallback, PaymentTransaction transactionState, DeviceApi terminalConfig,
                             NepWebClient xpdeConnection, StateListener flowListener)
    {
    super(uiCallback, transactionState, terminalConfig, xpdeConnection, flowListener);
        // set the current entryMode to EntryModeEnumeration.ENTRY_MODE_KEYED
        transactionState.entryMode = EntryModeEnumeration.ENTRY_MODE_KEYED;
        // display PATIENTEZ
        UiMessages.showBilingualTimed(uiCallback, "PATIENTEZ", CardMessage.PLEASE_WAIT, transactionState.language, 0);
    }

    /**
     * Opens the transaction on the server and checks the result locally. It returns -1 on a
     * missing TVR, a refused duplicate prompt or any exception. It returns 1 when authorization
     * should follow, and 0 when the transaction is declined here but completion must still run.
     * For transaction types codeFour and codeThree, the value from reversalRefundConfirmation2 may
     * be returned instead.
     */
    private int isAuthMandatory2() {
        int returnCode = 0;
        try {
            // The request is built from transactionState, so validate must already have stored
            // cardEntry. One server answer is passed to both setters, which fill the
            // open-transaction and risk-management fields from the same response.
            XPDEResponse response = callWebMethod2(XpdeRequestFactory.createOpenTransactionRequest(xpdeConnection.callback, transactionState));
            transactionState.setOpenTransactionResponse2(response);
            transactionState.setTerminalRiskManagementResponse2(response);

            if (SylavexLogger.sylavexLogger.isLoggable(Level.INFO)) {
                SylavexLogger.sylavexLogger.info("Server transaction global status: " + transactionState.globalResult);
            }

            // client side analysis
            analysis:
            {
                if (transactionState == null) {
                    if (SylavexLogger.sylavexLogger.isLoggable(Level.SEVERE)) {
                        SylavexLogger.sylavexLogger.severe("analyseOpenTransactionAndTRMResponse() ...");
                    }
                    UiMessages.showBilingualTimed(uiCallback, "INCID TECHNIQUE", CardMessage.PROCESSING_ERROR, Language.FR, 2000);
                    returnCode = -1;
                }
                else {
                    // The else-if chain below sets priority: only the first matching flag is
                    // handled. For example, a TVR carrying both AMOUNT_TOO_HIGH and CARD_EXPIRED
                    // only logs the amount warning and never shows CARTE PERIMEE, because the
                    // expiry check sits in the final else block.
                    ByteFlagSet tvr = transactionState.getTransactionTvr();
                    if (tvr == null) {
                        if (SylavexLogger.sylavexLogger.isLoggable(Level.SEVERE)) {
                            SylavexLogger.sylavexLogger.severe("analyseOpenTransactionAndTRMResponse(): no extendedTVR");
                        }
                        UiMessages.showBilingualTimed(uiCallback, "INCID TECHNIQUE", CardMessage.PROCESSING_ERROR, Language.FR, 2000);
                        // -1 survives the post-processing below, so execute marks globalResult as
                        // ERROR and skips both authorization and completion.
                        returnCode = -1;
                    }
                    else if (tvr.hasTag(DataTag.TRANSACTION_NOT_ALLOWED)) {
                        if (SylavexLogger.sylavexLogger.isLoggable(Level.WARNING)) {
                            SylavexLogger.sylavexLogger.warning("analyseOpenTransactionAndTRMResponse(): TRANSACTION_NOT_ALLOWED");
                        }
                        // Declines in this chain leave returnCode at 0. The post-processing then
                        // forces an undecided or accepted transactionResult to 1, and execute
                        // skips authorization but still sends the completion.
                        UiMessages.showDeclinedType(uiCallback);
                    }
                    else if (tvr.hasTag(DataTag.AMOUNT_TOO_HIGH)) {
                        if (SylavexLogger.sylavexLogger.isLoggable(Level.WARNING)) {
                            SylavexLogger.sylavexLogger.warning("analyseOpenTransactionAndTRMResponse(): AMOUNT_TOO_HIGH");
                        }
                    }
                    else if (tvr.hasTag(DataTag.AMOUNT_TOO_LOW)) {
                        if (SylavexLogger.sylavexLogger.isLoggable(Level.WARNING)) {
                            SylavexLogger.sylavexLogger.warning("analyseOpenTransactionAndTRMResponse(): AMOUNT_TOO_LOW");
                        }
                    }
                    else if (tvr.hasTag(DataTag.UNKNOWN_CURRENCY)) {
                        // With java.util.logging, isLoggable(Level.ALL) holds only when the logger
                        // level is ALL itself. Every message guarded this way is therefore written
                        // only at that setting, whatever level the message is logged at.
                        if (SylavexLogger.sylavexLogger.isLoggable(Level.ALL)) {
                            SylavexLogger.sylavexLogger.info("analyseOpenTransactionAndTRMResponse(): UNKNOWN_CURRENCY 1658");
                        }
                        long timeouts = 30000L;
                        boolean dfList = false;
                        MessageCode tt = MessageCode.CURRENCY_DECLINED;
                        UIRequest uirequest = new UIRequest(ActionType.QUESTION, "MONNAIE REFUSEE", timeouts, dfList, UiMessages.validOnly, tt);
                        // The answer string is not read. The prompt only holds the operator until
                        // the validOnly button is pressed or the request times out.
                        uiCallback.postUIRequest(uirequest);
                    }
                    else if (tvr.hasTag(DataTag.PAN_LENGTH_INVALID)) {
                        if (SylavexLogger.sylavexLogger.isLoggable(Level.ALL)) {
                            SylavexLogger.sylavexLogger.severe("analyzeTerminalRiskManagementResponse(): PAN_LENGTH_INVALID");
                        }
                        // PAN length, Luhn key and service code failures show the same CARTE
                        // INVALIDE prompt with MessageCode.INVALID_CARD, so the screen does not
                        // tell them apart. Only the log line differs.
                        UIRequest uirequest = new UIRequest(ActionType.QUESTION, "CARTE INVALIDE", 30000L, false, UiMessages.validOnly, MessageCode.INVALID_CARD);
                        uiCallback.postUIRequest(uirequest);
                    }
                    else if (tvr.hasTag(DataTag.LUHN_KEY_INVALID)) {
                        if (SylavexLogger.sylavexLogger.isLoggable(Level.ALL)) {
                            SylavexLogger.sylavexLogger.severe("analyseOpenTransactionAndTRMResponse(): LUHN_KEY_INVALID");
                        }
                        UIRequest uirequest = new UIRequest(ActionType.QUESTION, "CARTE INVALIDE", 30000L, false, UiMessages.validOnly, MessageCode.INVALID_CARD);
                        uiCallback.postUIRequest(uirequest);
                    }
                    else if (tvr.hasTag(DataTag.UNKNOWN_SERVICE_CODE)) {
                        if (SylavexLogger.sylavexLogger.isLoggable(Level.ALL)) {
                            SylavexLogger.sylavexLogger.severe("analyseOpenTransactionAndTRMResponse() UNKNOWN_SERVICE_CODE");
                        }
                        UIRequest msg = new UIRequest(ActionType.QUESTION, "CARTE INVALIDE", 30000L, false, UiMessages.validOnly, MessageCode.INVALID_CARD);
                        uiCallback.postUIRequest(msg);
                    }
                    else if (tvr.hasTag(DataTag.TRANSACTION_NOT_FOUND)) {
                        if (SylavexLogger.sylavexLogger.isLoggable(Level.SEVERE)) {
                            SylavexLogger.sylavexLogger.severe("analyseOpenTransactionAndTRMResponse(): TRANSACTION_NOT_FOUND");
                        }
                        // addExtendedResult records the numeric reason on the shared state for
                        // later use. returnCode stays 0, so the transaction is declined without
                        // any prompt.
                        transactionState.addExtendedResult(27);
                    }
                    else if (tvr.hasTag(DataTag.ALREADY_VOIDED)) {
                        if (SylavexLogger.sylavexLogger.isLoggable(Level.SEVERE)) {
                            SylavexLogger.sylavexLogger.severe("analyseOpenTransactionAndTRMResponse(): ALREADY_VOIDED");
                        }
                        transactionState.addExtendedResult(28);
                    }

                    else {
                        // This is a plain if, not part of the else-if chain. A test card is
                        // acknowledged and then still goes through the forbidden, refused and
                        // expiry checks and, if none match, the acceptance path.
                        if (tvr.hasTag(DataTag.TEST_CARD)) {
                            if (SylavexLogger.sylavexLogger.isLoggable(Level.WARNING)) {
                                SylavexLogger.sylavexLogger.warning("analyseOpenTransactionAndTRMResponse(): Test card");
                            }
                            UIRequest msg = new UIRequest(ActionType.QUESTION, "CARTE DE TEST", 30000L, false, UiMessages.validOnly, MessageCode.TEST_CARD);
                            uiCallback.postUIRequest(msg);
                        }
                        if (tvr.hasTag(DataTag.BIN_FORBIDDEN) || tvr.hasTag(DataTag.CARD_FORBIDDEN)) {
                            if (SylavexLogger.sylavexLogger.isLoggable(Level.ALL)) {
                                SylavexLogger.sylavexLogger.severe("analyseOpenTransactionAndTRMResponse() BIN_FORBIDDEN or CARD_FORBIDDEN");
                            }
                            // Unlike the technical-error message, which is always French, these
                            // questions follow transactionState.language. Each one leaves
                            // returnCode at 0.
                            UiMessages.showQuestion(uiCallback, "CARTE INTERDITE", CardMessage.CARD_DENIED, transactionState.language, 30000, MessageCode.FORBIDDEN_CARD);
                        }
                        else if (tvr.hasTag(DataTag.BIN_REFUSED) || tvr.hasTag(DataTag.CARD_REFUSED)) {
                            if (SylavexLogger.sylavexLogger.isLoggable(Level.ALL)) {
                                SylavexLogger.sylavexLogger.severe("analyseOpenTransactionAndTRMResponse() BIN_REFUSED or CARD_REFUSED");
                            }
                            UiMessages.showQuestion(uiCallback, "CARTE REFUSEE", CardMessage.CARD_DENIED, transactionState.language, 30000, MessageCode.REFUSED_CARD);
                        }
                        else if (tvr.hasTag(DataTag.CARD_EXPIRED)) {
                            if (SylavexLogger.sylavexLogger.isLoggable(Level.SEVERE)) {
                                SylavexLogger.sylavexLogger.severe("analyseOpenTransactionAndTRMResponse() CARD_EXPIRED");
                            }
                            UiMessages.showQuestion(uiCallback, "CARTE PERIMEE", CardMessage.CARD_EXPIRED, transactionState.language, 30000, MessageCode.EXPIRED_CARD);
                        }
                        else if (tvr.hasTag(DataTag.CARD_NOT_YET_VALID)) {
                            if (SylavexLogger.sylavexLogger.isLoggable(Level.ALL)) {
                                SylavexLogger.sylavexLogger.severe("analyseOpenTransactionAndTRMResponse() CARD_NOT_YET_VALID");
                            }
                            UiMessages.showQuestion(uiCallback, "CARTE INVALIDE", CardMessage.CARD_NOT_ACCEPTED, transactionState.language, 30000, MessageCode.UNKNOWN);
                        }
                        else if (tvr.hasTag(DataTag.WRONG_ENTRY_MODE)) {
                            if (SylavexLogger.sylavexLogger.isLoggable(Level.ALL)) {
                                SylavexLogger.sylavexLogger.severe("analyseOpenTransactionAndTRMResponse() WRONG_ENTRY_MODE");
                            }
                        }
                        else if (tvr.hasTag(DataTag.CHIP_MUST_BE_USED)) {
                            if (SylavexLogger.sylavexLogger.isLoggable(Level.ALL)) {
                                SylavexLogger.sylavexLogger.severe("analyseOpenTransactionAndTRMResponse() CHIP_MUST_BE_USED");
                            }
                            UIRequest msg = new UIRequest(ActionType.QUESTION, "LECTURE PUCE", 30000L, false, UiMessages.validOnly, MessageCode.SMARTCARD_READER);
                            uiCallback.postUIRequest(msg);
                        }
                        else if (transactionState.globalResult != null && transactionState.globalResult.contentEquals(ResultEnumeration.SUCCESS.value)) {
                            if (tvr.hasTag(DataTag.DUPLICATE_TRS)) {
                                if (SylavexLogger.sylavexLogger.isLoggable(Level.ALL)) {
                                    SylavexLogger.sylavexLogger.severe("analyseOpenTransactionAndTRMResponse() DUPLICATE_TRS");
                                }
                                // QUESTION answers are compared whole, with no button;value split.
                                // Only an answer equal to VALIDER, ignoring case, continues; null,
                                // empty or any other text such as ANNULER gives -1.
                                UIRequest uirequest = new UIRequest(ActionType.QUESTION, "Transaction en double, souhaitez vous poursuivre ?", 30000L, false, UiMessages.validCancel, MessageCode.DUPLICATE_TRANSACTION);
                                String result = uiCallback.postUIRequest(uirequest);
                                if (result == null || result.isEmpty()) {
                                    returnCode = -1;
                                    // break leaves the labelled analysis block at once, so the
                                    // deferred-debit and CVV steps are skipped. The -1 then passes
                                    // unchanged through the post-processing.
                                    break analysis;
                                }
                                if (SylavexLogger.sylavexLogger.isLoggable(Level.ALL)) {
                                    SylavexLogger.sylavexLogger.info("Continue on duplicate transaction: " + result);
                                }
                                if (!result.equalsIgnoreCase("VALIDER")) {
                                    returnCode = -1;
                                    break analysis;
                                }
                                // Clearing the flag after confirmation keeps DUPLICATE_TRS out of
                                // the TVR seen by the later steps and the requests they send.
                                tvr.clearTag(DataTag.DUPLICATE_TRS);
                            }
                            // In offline mode the operator is asked to force a deferred debit.
                            // forcedFlag is set only on VALIDER; any other answer, including a
                            // timeout, leaves it unchanged and the flow goes on.
                            if (transactionState.offlineFlag) {
                                if (SylavexLogger.sylavexLogger.isLoggable(Level.INFO)) {
                                    SylavexLogger.sylavexLogger.info("analyseOpenTransactionAndTRMResponse(): DIFFERED DEBIT");
                                }
                                UIRequest uirequest = new UIRequest(ActionType.QUESTION, "DEBIT DIFFERE ?", 60000L, false, UiMessages.validCancel, MessageCode.DIFERRED_DEBIT);
                                String result = uiCallback.postUIRequest(uirequest);
                                if (result != null && result.equalsIgnoreCase("VALIDER")) {
                                    transactionState.forcedFlag = true;
                                }
                            }
                            // 21 skips the CVV prompt. The post-processing then turns it into 1
                            // unless the type is codeFour or codeThree.
                            if (tvr.hasTag(DataTag.PIN_ONLINE_REQUIRED)) {
                                returnCode = 21;
                            }
                            else if (reversalConfirmation2() < 0) {
                                transactionState.transactionResult = 1;
                            }
                            else {
                                returnCode = 1;
                            }
                        }
                        else {
                            if (SylavexLogger.sylavexLogger.isLoggable(Level.SEVERE)) {
                                SylavexLogger.sylavexLogger.severe("analyseOpenTransactionAndTRMResponse(): Server refused");
                            }
                            // The server did not report SUCCESS, so the transaction is refused
                            // locally without a prompt.
                            transactionState.transactionResult = 1;
                        }
                    }
                }
            }

            // Every code other than the accepting ones clears referralFlag, so noOp will not send
            // an authorization request. It also turns an undecided (-1) or accepted (0)
            // transactionResult into refused (1). For example, a CARD_EXPIRED decline arrives here
            // with 0 and leaves transactionResult at 1.
            if (returnCode != 1 && returnCode != 22 && returnCode != 23 && returnCode != 21) {
                transactionState.referralFlag = false;
                if (transactionState.transactionResult == -1) {
                    transactionState.transactionResult = 1;
                }
                else if (transactionState.transactionResult == 0) {
                    transactionState.transactionResult = 1;
                }
            }
            else if (transactionState.transactionType == ReportCodes.codeFour || transactionState.transactionType == ReportCodes.codeThree) {
                if (transactionState.transactionResult == 1) {
                    returnCode = 1;
                } else {
                    // The result of reversalRefundConfirmation2 becomes this method's result
                    // directly. A negative value therefore makes execute set ERROR and skip
                    // completion.
                    returnCode = reversalRefundConfirmation2();
                }
            } else {
                // Any other accepting code becomes 1, including 21 from PIN_ONLINE_REQUIRED. For
                // example, a plain sale with that flag returns 1 from here.
                returnCode = 1;
            }
        }
        catch (Exception e2) {
            if (SylavexLogger.sylavexLogger.isLoggable(Level.SEVERE)) {
                SylavexLogger.sylavexLogger.severe("openTransactionAndTRM() " + e2);
            }
            // Any exception, whether from the server call, a setter or a UI request, gives -1.
            // execute then marks globalResult as ERROR.
            returnCode = -1;
        }
        return returnCode;
    }

    // Luhn checksum of a digit string
    private static boolean splitTlvTags(String digits) {
        // Luhn check: digits are walked from the right, and every second one, starting with the
        // next-to-last, is doubled. For example, "18" has length 2, so odd is 0. The 8 at index 1
        // stays 8, the 1 at index 0 is doubled to 2, and the sum 10 passes.
        boolean result = true;
        int m = digits.length();
        // odd holds the length's parity. An index whose parity equals it sits at an even distance
        // from the last digit plus one, which picks out the doubled positions for both even and
        // odd lengths.
        int odd = m & 1;
        int sum = 0;

        int i;
        for (i = m - 1; i >= 0; --i) {
            // Subtracting 48 turns the characters '0' to '9' into 0 to 9. Other characters are not
            // rejected and add whatever difference their code gives.
            int digit = digits.charAt(i) - 48;
            if ((i & 1) == odd) {
                digit <<= 1;
            }

            // Subtracting 9 from a doubled digit equals adding its two decimal digits. For
            // example, 8 doubled is 16, and 16 - 9 = 7 = 1 + 6.
            if (digit > 9) {
                digit -= 9;
            }

            sum += digit;
        }

        // For example, "79927398713" has length 11. Doubling indices 1, 3, 5, 7 and 9 gives 9, 4,
        // 6, 7 and 2, which sum to 28. The other digits sum to 42, and the total of 70 passes.
        if (sum % 10 != 0) {
            result = false;
        }

        return result;
    }

    /**
     * Runs the same TVR analysis as isAuthMandatory2 on the state already stored, without sending
     * a request or applying the post-processing. It returns -1, 0, 1 or 21 under the same rules,
     * and returns -1 straight away when a duplicate is not confirmed.
     */
    private int getOne() {
        int maskPan = 0;
        if (transactionState == null) {
            if (SylavexLogger.sylavexLogger.isLoggable(Level.SEVERE)) {
                SylavexLogger.sylavexLogger.severe("analyseOpenTransactionAndTRMResponse() ...");
            }
            UiMessages.showBilingualTimed(uiCallback, "INCID TECHNIQUE", CardMessage.PROCESSING_ERROR, Language.FR, 2000);
            maskPan = -1;
        }
        else {
            ByteFlagSet tvr = transactionState.getTransactionTvr();
            if (tvr == null) {
                if (SylavexLogger.sylavexLogger.isLoggable(Level.SEVERE)) {
                    SylavexLogger.sylavexLogger.severe("analyseOpenTransactionAndTRMResponse(): no extendedTVR");
                }
                UiMessages.showBilingualTimed(uiCallback, "INCID TECHNIQUE", CardMessage.PROCESSING_ERROR, Language.FR, 2000);
                maskPan = -1;
            }
            else if (tvr.hasTag(DataTag.TRANSACTION_NOT_ALLOWED)) {
                if (SylavexLogger.sylavexLogger.isLoggable(Level.WARNING)) {
                    SylavexLogger.sylavexLogger.warning("analyseOpenTransactionAndTRMResponse(): TRANSACTION_NOT_ALLOWED");
                }
                UiMessages.showDeclinedType(uiCallback);
            }
            else if (tvr.hasTag(DataTag.AMOUNT_TOO_HIGH)) {
                if (SylavexLogger.sylavexLogger.isLoggable(Level.WARNING)) {
                    SylavexLogger.sylavexLogger.warning("analyseOpenTransactionAndTRMResponse(): AMOUNT_TOO_HIGH");
                }
            }
            else if (tvr.hasTag(DataTag.AMOUNT_TOO_LOW)) {
                if (SylavexLogger.sylavexLogger.isLoggable(Level.WARNING)) {
                    SylavexLogger.sylavexLogger.warning("analyseOpenTransactionAndTRMResponse(): AMOUNT_TOO_LOW");
                }
            }
            else if (tvr.hasTag(DataTag.UNKNOWN_CURRENCY)) {
                if (SylavexLogger.sylavexLogger.isLoggable(Level.ALL)) {
                    SylavexLogger.sylavexLogger.info("analyseOpenTransactionAndTRMResponse(): UNKNOWN_CURRENCY 1658");
                }
                long timeouts = 30000L;
                boolean dfList = false;
                MessageCode tt = MessageCode.CURRENCY_DECLINED;
                UIRequest uirequest = new UIRequest(ActionType.QUESTION, "MONNAIE REFUSEE", timeouts, dfList, UiMessages.validOnly, tt);
                uiCallback.postUIRequest(uirequest);
            }
            else if (tvr.hasTag(DataTag.PAN_LENGTH_INVALID)) {
                if (SylavexLogger.sylavexLogger.isLoggable(Level.ALL)) {
                    SylavexLogger.sylavexLogger.severe("analyzeTerminalRiskManagementResponse(): PAN_LENGTH_INVALID");
                }
                UIRequest uirequest = new UIRequest(ActionType.QUESTION, "CARTE INVALIDE", 30000L, false, UiMessages.validOnly, MessageCode.INVALID_CARD);
                uiCallback.postUIRequest(uirequest);
            }
            else if (tvr.hasTag(DataTag.LUHN_KEY_INVALID)) {
                if (SylavexLogger.sylavexLogger.isLoggable(Level.ALL)) {
                    SylavexLogger.sylavexLogger.severe("analyseOpenTransactionAndTRMResponse(): LUHN_KEY_INVALID");
                }
                UIRequest uirequest = new UIRequest(ActionType.QUESTION, "CARTE INVALIDE", 30000L, false, UiMessages.validOnly, MessageCode.INVALID_CARD);
                uiCallback.postUIRequest(uirequest);
            }
            else if (tvr.hasTag(DataTag.UNKNOWN_SERVICE_CODE)) {
                if (SylavexLogger.sylavexLogger.isLoggable(Level.ALL)) {
                    SylavexLogger.sylavexLogger.severe("analyseOpenTransactionAndTRMResponse() UNKNOWN_SERVICE_CODE");
                }
                UIRequest msg = new UIRequest(ActionType.QUESTION, "CARTE INVALIDE", 30000L, false, UiMessages.validOnly, MessageCode.INVALID_CARD);
                uiCallback.postUIRequest(msg);
            }
            else if (tvr.hasTag(DataTag.TRANSACTION_NOT_FOUND)) {
                if (SylavexLogger.sylavexLogger.isLoggable(Level.SEVERE)) {
                    SylavexLogger.sylavexLogger.severe("analyseOpenTransactionAndTRMResponse(): TRANSACTION_NOT_FOUND");
                }
                transactionState.addExtendedResult(27);
            }
            else if (tvr.hasTag(DataTag.ALREADY_VOIDED)) {
                if (SylavexLogger.sylavexLogger.isLoggable(Level.SEVERE)) {
                    SylavexLogger.sylavexLogger.severe("analyseOpenTransactionAndTRMResponse(): ALREADY_VOIDED");
                }
                transactionState.addExtendedResult(28);
            }

            else {
                if (tvr.hasTag(DataTag.TEST_CARD)) {
                    if (SylavexLogger.sylavexLogger.isLoggable(Level.WARNING)) {
                        SylavexLogger.sylavexLogger.warning("analyseOpenTransactionAndTRMResponse(): Test card");
                    }
                    UIRequest msg = new UIRequest(ActionType.QUESTION, "CARTE DE TEST", 30000L, false, UiMessages.validOnly, MessageCode.TEST_CARD);
                    uiCallback.postUIRequest(msg);
                }
                if (tvr.hasTag(DataTag.BIN_FORBIDDEN) || tvr.hasTag(DataTag.CARD_FORBIDDEN)) {
                    if (SylavexLogger.sylavexLogger.isLoggable(Level.ALL)) {
                        SylavexLogger.sylavexLogger.severe("analyseOpenTransactionAndTRMResponse() BIN_FORBIDDEN or CARD_FORBIDDEN");
                    }
                    UiMessages.showQuestion(uiCallback, "CARTE INTERDITE", CardMessage.CARD_DENIED, transactionState.language, 30000, MessageCode.FORBIDDEN_CARD);
                }
                else if (tvr.hasTag(DataTag.BIN_REFUSED) || tvr.hasTag(DataTag.CARD_REFUSED)) {
                    if (SylavexLogger.sylavexLogger.isLoggable(Level.ALL)) {
                        SylavexLogger.sylavexLogger.severe("analyseOpenTransactionAndTRMResponse() BIN_REFUSED or CARD_REFUSED");
                    }
                    UiMessages.showQuestion(uiCallback, "CARTE REFUSEE", CardMessage.CARD_DENIED, transactionState.language, 30000, MessageCode.REFUSED_CARD);
                }
                else if (tvr.hasTag(DataTag.CARD_EXPIRED)) {
                    if (SylavexLogger.sylavexLogger.isLoggable(Level.SEVERE)) {
                        SylavexLogger.sylavexLogger.severe("analyseOpenTransactionAndTRMResponse() CARD_EXPIRED");
                    }
                    UiMessages.showQuestion(uiCallback, "CARTE PERIMEE", CardMessage.CARD_EXPIRED, transactionState.language, 30000, MessageCode.EXPIRED_CARD);
                }
                else if (tvr.hasTag(DataTag.CARD_NOT_YET_VALID)) {
                    if (SylavexLogger.sylavexLogger.isLoggable(Level.ALL)) {
                        SylavexLogger.sylavexLogger.severe("analyseOpenTransactionAndTRMResponse() CARD_NOT_YET_VALID");
                    }
                    UiMessages.showQuestion(uiCallback, "CARTE INVALIDE", CardMessage.CARD_NOT_ACCEPTED, transactionState.language, 30000, MessageCode.UNKNOWN);
                }
                else if (tvr.hasTag(DataTag.WRONG_ENTRY_MODE)) {
                    if (SylavexLogger.sylavexLogger.isLoggable(Level.ALL)) {
                        SylavexLogger.sylavexLogger.severe("analyseOpenTransactionAndTRMResponse() WRONG_ENTRY_MODE");
                    }
                }
                else if (tvr.hasTag(DataTag.CHIP_MUST_BE_USED)) {
                    if (SylavexLogger.sylavexLogger.isLoggable(Level.ALL)) {
                        SylavexLogger.sylavexLogger.severe("analyseOpenTransactionAndTRMResponse() CHIP_MUST_BE_USED");
                    }
                    UIRequest msg = new UIRequest(ActionType.QUESTION, "LECTURE PUCE", 30000L, false, UiMessages.validOnly, MessageCode.SMARTCARD_READER);
                    uiCallback.postUIRequest(msg);
                }
                else if (transactionState.globalResult != null && transactionState.globalResult.contentEquals(ResultEnumeration.SUCCESS.value)) {
                    if (tvr.hasTag(DataTag.DUPLICATE_TRS)) {
                        if (SylavexLogger.sylavexLogger.isLoggable(Level.ALL)) {
                            SylavexLogger.sylavexLogger.severe("analyseOpenTransactionAndTRMResponse() DUPLICATE_TRS");
                        }
                        UIRequest uirequest = new UIRequest(ActionType.QUESTION, "Transaction en double, souhaitez vous poursuivre ?", 30000L, false, UiMessages.validCancel, MessageCode.DUPLICATE_TRANSACTION);
                        String result = uiCallback.postUIRequest(uirequest);
                        if (result == null || result.isEmpty()) {
                            // This returns directly, whereas the labelled block in
                            // isAuthMandatory2 breaks out and then passes through its
                            // post-processing.
                            return -1;
                        }
                        if (SylavexLogger.sylavexLogger.isLoggable(Level.ALL)) {
                            SylavexLogger.sylavexLogger.info("Continue on duplicate transaction: " + result);
                        }
                        if (!result.equalsIgnoreCase("VALIDER")) {
                            return -1;
                        }
                        tvr.clearTag(DataTag.DUPLICATE_TRS);
                    }
                    if (transactionState.offlineFlag) {
                        if (SylavexLogger.sylavexLogger.isLoggable(Level.INFO)) {
                            SylavexLogger.sylavexLogger.info("analyseOpenTransactionAndTRMResponse(): DIFFERED DEBIT");
                        }
                        UIRequest uirequest = new UIRequest(ActionType.QUESTION, "DEBIT DIFFERE ?", 60000L, false, UiMessages.validCancel, MessageCode.DIFERRED_DEBIT);
                        String result = uiCallback.postUIRequest(uirequest);
                        if (result != null && result.equalsIgnoreCase("VALIDER")) {
                            transactionState.forcedFlag = true;
                        }
                    }
                    if (tvr.hasTag(DataTag.PIN_ONLINE_REQUIRED)) {
                        maskPan = 21;
                    }
                    else if (reversalConfirmation2() < 0) {
                        transactionState.transactionResult = 1;
                    }
                    else {
                        maskPan = 1;
                    }
                }
                else {
                    if (SylavexLogger.sylavexLogger.isLoggable(Level.SEVERE)) {
                        SylavexLogger.sylavexLogger.severe("analyseOpenTransactionAndTRMResponse(): Server refused");
                    }
                    transactionState.transactionResult = 1;
                }
            }
        }

        return maskPan;
    }

    /**
     * Asks for the CVV when the stored pendingText requests it. It returns 0 when no CVV is
     * needed, 1 when one was keyed or the prompt may be skipped, and -1 on a mandatory abort, too
     * many invalid entries, a null answer or a parsing exception.
     */
    private int reversalConfirmation2() {
        int returnCode;

        // No TLV text means no CVV rule. 0 here is treated by isAuthMandatory2 the same as 1.
        if (transactionState.pendingText == null || transactionState.pendingText.isEmpty()) {
            if (SylavexLogger.sylavexLogger.isLoggable(Level.INFO)) {
                SylavexLogger.sylavexLogger.info("askCVVIfNeeded() not needed");
            }
            returnCode = 0;
        }
        else {
            try {
                TlvEncoder enc = new TlvEncoder(transactionState.pendingText);
                // These defaults apply when the TLV text lacks the matching tags: exactly three
                // digits, and mandatory.
                int cvvLengthMin = 3;
                int cvvLengthMax = 3;
                boolean cvvMandatory = true;

                // Each of the three known tags overwrites its setting, so a repeated tag keeps its
                // last value. Tags with other numbers are ignored.
                for (TlvHeader current : enc) {
                    switch (current.tagNumber) {
                        case -538869443:
                            cvvMandatory = TlvEncoder.toBoolean(current.data);
                        break;
                        case -538738342:
                            cvvLengthMin = TlvEncoder.toInt(current.data);
                        break;
                        case -538738341:
                            cvvLengthMax = TlvEncoder.toInt(current.data);
                        break;
                        default:
                    }
                }

                // Three prompts at most. trys counts down 3, 2, 1, and the last try is the one
                // where trys is 1.
                for (int trys = 3; trys > 0; --trys) {
                    // ask for CVV
                    long timeouts = 600000L;
                    boolean dfList = false;
                    MessageCode tt = MessageCode.UNKNOWN;
                    UIRequest uirequest = new UIRequest(ActionType.KEYS_ENTRY, "Code CVV", timeouts, dfList, UiMessages.validCancel, cvvLengthMin, cvvLengthMax,
                            tt);

                    String result = uiCallback.postUIRequest(uirequest);

                    String[] checkResults;
                    if (result == null) {
                        if (SylavexLogger.sylavexLogger.isLoggable(Level.SEVERE)) {
                            SylavexLogger.sylavexLogger.severe("askCVVIfNeeded() result is null");
                        }
                        return -1;
                    }


                    // String.split drops trailing empty strings, so an answer of only separators
                    // such as ";" yields an empty array, caught here. "VALIDER;" yields just
                    // ["VALIDER"].
                    checkResults = result.split(";");
                    if (checkResults.length <= 0) {
                        if (SylavexLogger.sylavexLogger.isLoggable(Level.SEVERE)) {
                            SylavexLogger.sylavexLogger.severe("askCVVIfNeeded() result is empty");
                        }
                        return -1;
                    }

                    if (checkResults[0].equals("ANNULER")) {
                        // A mandatory CVV aborts the transaction on cancel. An optional one lets
                        // the flow continue with 1.
                        if (cvvMandatory) {
                            if (SylavexLogger.sylavexLogger.isLoggable(Level.WARNING)) {
                                SylavexLogger.sylavexLogger.warning("askCVVIfNeeded() entry aborted");
                            }
                            return -1;
                        }

                        if (SylavexLogger.sylavexLogger.isLoggable(Level.WARNING)) {
                            SylavexLogger.sylavexLogger.warning("askCVVIfNeeded() entry aborted but allowed");
                        }
                        return 1;
                    }

                    String cvv = null;
                    if (checkResults.length > 1) {
                        cvv = checkResults[1];
                    }
                    // A missing value part is handled as an empty entry, so "VALIDER" alone and
                    // "VALIDER;" behave the same.
                    if (cvv == null) {
                        cvv = "";
                    }
                    // Only the length is checked, not the characters. For example, with the limits
                    // set to 3 and 4, "VALIDER;123" and "VALIDER;1234" pass, while "VALIDER;12"
                    // does not.
                    if (cvv.length() >= cvvLengthMin && cvv.length() <= cvvLengthMax) {
                        if (SylavexLogger.sylavexLogger.isLoggable(Level.INFO)) {
                            SylavexLogger.sylavexLogger.info("askCVVIfNeeded() cvv keyed");
                        }
                        return 1;
                    }

                    // A wrong-length value is always rejected, even when the CVV is optional. An
                    // empty entry is rejected only when it is mandatory.
                    if (!cvv.isEmpty() || cvvMandatory) {
                        long timeouts1 = 600000L;
                        boolean dfList1 = false;
                        MessageCode tt1 = MessageCode.UNKNOWN;
                        UIRequest uirequest1 = new UIRequest(ActionType.QUESTION, "CVV INVALIDE", timeouts1, dfList1, UiMessages.validOnly, tt1);
                        uiCallback.postUIRequest(uirequest1);

                        // After the third invalid entry the CVV step fails. Earlier tries loop
                        // back to the KEYS_ENTRY prompt.
                        if (trys <= 1) {
                            if (SylavexLogger.sylavexLogger.isLoggable(Level.SEVERE)) {
                                SylavexLogger.sylavexLogger.severe("askCVVIfNeeded() too many tries");
                            }

                            return -1;
                        }
                    }
                    else {
                        if (SylavexLogger.sylavexLogger.isLoggable(Level.WARNING)) {
                            SylavexLogger.sylavexLogger.warning("askCVVIfNeeded() no entry is allowed");
                        }
                        return 1;
                    }
                }

                if (SylavexLogger.sylavexLogger.isLoggable(Level.SEVERE)) {
                    SylavexLogger.sylavexLogger.severe("askCVVIfNeeded() never here");
                }
                return -1;
            }
            catch (Exception e) {
                if (SylavexLogger.sylavexLogger.isLoggable(Level.SEVERE)) {
                    SylavexLogger.sylavexLogger.severe("askCVVIfNeeded() " + e);
                }
                // Malformed TLV text, or any other exception here, gives -1. The caller then
                // refuses the transaction.
                returnCode = -1;
            }
        }

        return returnCode;
    }

    /**
     * Authorization step. It always returns 1 unless an exception occurs, and the outcome is
     * written to transactionResult: 0 when the analysis result is 1, else 1. Without referralFlag,
     * no request is sent and an undecided result becomes accepted.
     */
    private int noOp() {
        int authorizationResultCode = 1;

        try {
            // isAuthMandatory2 clears referralFlag whenever it does not end with an accepting
            // code, so this request is only reachable after an accepting open-transaction step.
            if (transactionState.referralFlag) {

                // When manageManualAuth2 returns 1, the transaction is marked as forced before the
                // call, with fixed result codes and response code Y1. The authorization request
                // below is still sent in both cases.
                if (manageManualAuth2() == 1) {
                    transactionState.getTransactionTvr().setTag(DataTag.FORCED_BEFORE_CALL);
                    transactionState.secondaryResult = 2;
                    transactionState.authResultCode = 2;
                    transactionState.authResponseCode = "Y1";
                } else {
                    // Display message: AUTOR EN COURS
                    UIRequest uirequest = new UIRequest(ActionType.MESSAGE, "AUTOR EN COURS", MessageCode.AUTOR_IN_PROGRESS);
                    uiCallback.postUIRequest(uirequest);
                }

                XPDEResponse response = callWebMethod2(XpdeRequestFactory.createAuthorizationRequest(xpdeConnection.callback, transactionState));
                transactionState.setAuthorizationResponse2(response);

                // result of the client side analysis, only decides the transaction result
                int analysisResult;
                // client side analysis
                analysis:
                {
                    if (transactionState == null) {
                        if (SylavexLogger.sylavexLogger.isLoggable(Level.SEVERE)) {
                            SylavexLogger.sylavexLogger.severe("analyseAuthorizationResponse(): no context");
                        }
                        analysisResult = -1;
                    }
                    else {
                        ByteFlagSet tvr = transactionState.getTransactionTvr();
                        if (tvr == null) {
                            if (SylavexLogger.sylavexLogger.isLoggable(Level.SEVERE)) {
                                SylavexLogger.sylavexLogger.severe("analyseAuthorizationResponse(): no extendedTVR");
                            }
                            UiMessages.showBilingualTimed(uiCallback, "INCID TECHNIQUE", CardMessage.PROCESSING_ERROR, Language.FR, 2000);
                            analysisResult = -1;
                        }
                        else {
                            // The acquirer texts in iad and cvmResults are each shown for 1000
                            // when present. They are shown before any flag is examined, so they
                            // appear even on refusals.
                            String msg = transactionState.iad;
                            if (msg != null && !msg.isEmpty()) {
                                if (SylavexLogger.sylavexLogger.isLoggable(Level.INFO)) {
                                    SylavexLogger.sylavexLogger.info("analyseAuthorizationResponse(): AuthDisplayMerchantMessage: " + msg);
                                }
                                UiMessages.showTimedMessage(uiCallback, msg, 1000, MessageCode.ACQUIRER_CUSTOM_MESSAGE);
                            }

                            msg = transactionState.cvmResults;
                            if (msg != null && !msg.isEmpty()) {
                                if (SylavexLogger.sylavexLogger.isLoggable(Level.INFO)) {
                                    SylavexLogger.sylavexLogger.info("analyseAuthorizationResponse(): AuthDisplayCardHolderMessage: " + msg);
                                }
                                UiMessages.showMessageNow(uiCallback, msg, 1000, MessageCode.ACQUIRER_CUSTOM_MESSAGE);
                            }

                            // Flag priority in this chain: refused, forbidden, incident, partial,
                            // then referral. Forbidden, partial and plain acceptance end the
                            // analysis here. Refused, incident and referral go on to the referral
                            // and forcing steps.
                            if (tvr.hasTag(DataTag.AUTHORIZATION_REFUSED)) {
                                if (SylavexLogger.sylavexLogger.isLoggable(Level.WARNING)) {
                                    SylavexLogger.sylavexLogger.warning("analyzeAuthorizationResponse(): AUTHORIZATION_REFUSED");
                                }
                                // The AuthorizationCodes value is held only until the forcing step
                                // below reassigns analysisResult. A refusal can still end as
                                // accepted if forcing succeeds.
                                analysisResult = AuthorizationCodes.REFUSED;
                            }
                            else if (tvr.hasTag(DataTag.AUTHORIZATION_FORBIDDEN)) {
                                if (SylavexLogger.sylavexLogger.isLoggable(Level.WARNING)) {
                                    SylavexLogger.sylavexLogger.warning("analyzeAuthorizationResponse(): AUTHORIZATION_FORBIDDEN");
                                }
                                UiMessages.showBilingualTimed(uiCallback, "CARTE INTERDITE", CardMessage.CARD_DENIED, transactionState.language, 2000);
                                UIRequest uirequest = new UIRequest(ActionType.QUESTION, "CARTE INTERDITE\nCAPTURER CARTE", 30000L, false, UiMessages.validOnly, MessageCode.FORBIDDEN_CARD_WITH_CATCH_CARD);
                                uiCallback.postUIRequest(uirequest);
                                analysisResult = AuthorizationCodes.FORBIDDEN;
                                // The card-capture prompt is answered first. The 0 set last is
                                // what the switch below sees, so the transaction is refused.
                                analysisResult = 0;
                                break analysis;
                            }
                            else if (tvr.hasTag(DataTag.AUTHORIZATION_INCIDENT)) {
                                if (SylavexLogger.sylavexLogger.isLoggable(Level.WARNING)) {
                                    SylavexLogger.sylavexLogger.warning("analyzeAuthorizationResponse(): AUTHORIZATION_INCIDENT");
                                }
                                UIRequest uirequest = new UIRequest(ActionType.MESSAGE, "ECHEC AUTOR", 0L, false, null, MessageCode.AUTOR_ERROR);
                                uiCallback.postUIRequest(uirequest);
                                // The ECHEC AUTOR message stays up for the 2000 pause before the
                                // referral and forcing steps run.
                                ByteUtils.sleep(2000);
                                analysisResult = AuthorizationCodes.INCIDENT;
                            }
                            else if (tvr.hasTag(DataTag.PARTIAL_AUTHORIZATION)) {
                                if (SylavexLogger.sylavexLogger.isLoggable(Level.WARNING)) {
                                    SylavexLogger.sylavexLogger.warning("analyzeAuthorizationResponse(): PARTIAL_AUTHORIZATION");
                                }
                                analysisResult = AuthorizationCodes.PARTIAL;
                                // Only a 1 from dealPartialAuthorization2 accepts the reduced
                                // amount. Every other value refuses the transaction.
                                int result = dealPartialAuthorization2();
                                if (result == 1) {
                                    if (SylavexLogger.sylavexLogger.isLoggable(Level.INFO)) {
                                        SylavexLogger.sylavexLogger.info("analyzeAuthorizationResponse(): PARTIAL_AUTHORIZATION ok");
                                    }
                                    analysisResult = 1;
                                }
                                else {
                                    if (SylavexLogger.sylavexLogger.isLoggable(Level.SEVERE)) {
                                        SylavexLogger.sylavexLogger.severe("analyzeAuthorizationResponse(): PARTIAL_AUTHORIZATION returned " + result);
                                    }
                                    analysisResult = 0;
                                }
                                break analysis;
                            }
                            else if (!tvr.hasTag(DataTag.AUTHORIZATION_REFERRAL)) {
                                // No refusal, incident, partial or referral flag means acceptance.
                                // The final 1 is what the switch uses.
                                analysisResult = AuthorizationCodes.ACCEPTED;
                                analysisResult = 1;
                                break analysis;
                            }
                            else {
                                if (SylavexLogger.sylavexLogger.isLoggable(Level.WARNING)) {
                                    SylavexLogger.sylavexLogger.warning("analyzeAuthorizationResponse(): AUTHORIZATION_REFERRAL");
                                }
                                analysisResult = AuthorizationCodes.REFERRAL;
                            }

                            // && binds tighter than ||, so this reads REFERRAL or (INCIDENT and
                            // isForcable2() == 1). A refusal without a referral flag skips
                            // straight to forcing.
                            if (tvr.hasTag(DataTag.AUTHORIZATION_REFERRAL)
                                    || tvr.hasTag(DataTag.AUTHORIZATION_INCIDENT) && isForcable2() == 1) {
                                analysisResult = dealReferral2();
                                if (analysisResult == 1) {
                                    if (SylavexLogger.sylavexLogger.isLoggable(Level.ALL)) {
                                        SylavexLogger.sylavexLogger.info("analyzeAuthorizationResponse(): referral ok");
                                    }
                                    // A successful referral skips forcing and leaves
                                    // analysisResult at 1.
                                    break analysis;
                                }
                                else if (analysisResult == 0) {
                                    if (SylavexLogger.sylavexLogger.isLoggable(Level.ALL)) {
                                        SylavexLogger.sylavexLogger.info("analyzeAuthorizationResponse(): referral ko");
                                    }
                                }
                                else if (SylavexLogger.sylavexLogger.isLoggable(Level.SEVERE)) {
                                    SylavexLogger.sylavexLogger.severe("analyzeAuthorizationResponse(): dealReferral returned "
                                            + analysisResult);
                                }
                            }

                            // isForcable2 is called again here, apart from the referral test. Any
                            // positive value offers forcing after the call, whose 1 accepts the
                            // transaction and tags FORCED_AFTER_CALL.
                            if (isForcable2() > 0) {
                                analysisResult = manageForcing();
                                if (analysisResult == 1) {
                                    transactionState.getTransactionTvr().setTag(DataTag.FORCED_AFTER_CALL);
                                    if (SylavexLogger.sylavexLogger.isLoggable(Level.ALL)) {
                                        SylavexLogger.sylavexLogger.info("analyzeMagStripeAuthorizationResponse(): force after ok");
                                    }
                                }
                                else if (analysisResult == 0) {
                                    if (SylavexLogger.sylavexLogger.isLoggable(Level.ALL)) {
                                        SylavexLogger.sylavexLogger.info("analyzeMagStripeAuthorizationResponse(): force after ko");
                                    }
                                }
                                else {
                                    // An unexpected forcing result is recorded as a merchant abort
                                    // and treated as a refusal.
                                    tvr.setTag(DataTag.MERCHANT_ABORT);
                                    if (SylavexLogger.sylavexLogger.isLoggable(Level.ALL)) {
                                        SylavexLogger.sylavexLogger.severe("analyzeMagStripeAuthorizationResponse(): dealForcage returned "
                                                + analysisResult);
                                    }
                                    analysisResult = 0;
                                }
                            }
                            else {
                                // When forcing is not possible, an unresolved referral is recorded
                                // as a merchant abort. Every path through here ends refused.
                                if (tvr.hasTag(DataTag.AUTHORIZATION_REFERRAL)) {
                                    tvr.setTag(DataTag.MERCHANT_ABORT);
                                }
                                analysisResult = 0;
                            }
                        }
                    }
                }

                // Only 1 accepts. 0, -1 and any AuthorizationCodes value left over map to refused.
                switch (analysisResult) {
                    case 1:
                        transactionState.transactionResult = 0;
                        break;
                    default:
                        transactionState.transactionResult = 1;
                }

            }
            else if (transactionState.transactionResult == -1) {
                // Without an authorization request, an undecided result becomes accepted. A result
                // already set by isAuthMandatory2 is kept.
                transactionState.transactionResult = 0;
            }

            return authorizationResultCode;
        }
        catch (Exception e) {
            if (SylavexLogger.sylavexLogger.isLoggable(Level.SEVERE)) {
                SylavexLogger.sylavexLogger.severe("authorization() " + e);
            }

            // -1 makes execute mark globalResult as ERROR and return before the completion
            // request.
            return -1;
        }
    }

    /**
     * Runs the same decisions as the analysis block of noOp on the stored authorization response,
     * but returns them as a code instead of writing transactionResult. It returns 1 for
     * acceptance, partial or referral success, or forcing success; -1 when state or TVR is
     * missing; and 0 otherwise.
     */
    private int getYesNoAnswers() {
        int mahine = 0;

        if (transactionState == null) {
            if (SylavexLogger.sylavexLogger.isLoggable(Level.SEVERE)) {
                SylavexLogger.sylavexLogger.severe("analyseAuthorizationResponse(): no context");
            }
            mahine = -1;
        }
        else {
            ByteFlagSet tvr = transactionState.getTransactionTvr();
            if (tvr == null) {
                if (SylavexLogger.sylavexLogger.isLoggable(Level.SEVERE)) {
                    SylavexLogger.sylavexLogger.severe("analyseAuthorizationResponse(): no extendedTVR");
                }
                UiMessages.showBilingualTimed(uiCallback, "INCID TECHNIQUE", CardMessage.PROCESSING_ERROR, Language.FR, 2000);
                mahine = -1;
            }
            else {
                String msg = transactionState.iad;
                if (msg != null && !msg.isEmpty()) {
                    if (SylavexLogger.sylavexLogger.isLoggable(Level.INFO)) {
                        SylavexLogger.sylavexLogger.info("analyseAuthorizationResponse(): AuthDisplayMerchantMessage: " + msg);
                    }
                    UiMessages.showTimedMessage(uiCallback, msg, 1000, MessageCode.ACQUIRER_CUSTOM_MESSAGE);
                }

                msg = transactionState.cvmResults;
                if (msg != null && !msg.isEmpty()) {
                    if (SylavexLogger.sylavexLogger.isLoggable(Level.INFO)) {
                        SylavexLogger.sylavexLogger.info("analyseAuthorizationResponse(): AuthDisplayCardHolderMessage: " + msg);
                    }
                    UiMessages.showMessageNow(uiCallback, msg, 1000, MessageCode.ACQUIRER_CUSTOM_MESSAGE);
                }

                if (tvr.hasTag(DataTag.AUTHORIZATION_REFUSED)) {
                    if (SylavexLogger.sylavexLogger.isLoggable(Level.WARNING)) {
                        SylavexLogger.sylavexLogger.warning("analyzeAuthorizationResponse(): AUTHORIZATION_REFUSED");
                    }
                }
                else if (tvr.hasTag(DataTag.AUTHORIZATION_FORBIDDEN)) {
                    if (SylavexLogger.sylavexLogger.isLoggable(Level.WARNING)) {
                        SylavexLogger.sylavexLogger.warning("analyzeAuthorizationResponse(): AUTHORIZATION_FORBIDDEN");
                    }
                    UiMessages.showBilingualTimed(uiCallback, "CARTE INTERDITE", CardMessage.CARD_DENIED, transactionState.language, 2000);
                    UIRequest uirequest = new UIRequest(ActionType.QUESTION, "CARTE INTERDITE\nCAPTURER CARTE", 30000L, false, UiMessages.validOnly, MessageCode.FORBIDDEN_CARD_WITH_CATCH_CARD);
                    uiCallback.postUIRequest(uirequest);
                    // Returns 0 after the card-capture prompt, with no referral or forcing.
                    return mahine;
                }
                else if (tvr.hasTag(DataTag.AUTHORIZATION_INCIDENT)) {
                    if (SylavexLogger.sylavexLogger.isLoggable(Level.WARNING)) {
                        SylavexLogger.sylavexLogger.warning("analyzeAuthorizationResponse(): AUTHORIZATION_INCIDENT");
                    }
                    UIRequest uirequest = new UIRequest(ActionType.MESSAGE, "ECHEC AUTOR", 0L, false, null, MessageCode.AUTOR_ERROR);
                    uiCallback.postUIRequest(uirequest);
                    ByteUtils.sleep(2000);
                }
                else if (tvr.hasTag(DataTag.PARTIAL_AUTHORIZATION)) {
                    if (SylavexLogger.sylavexLogger.isLoggable(Level.WARNING)) {
                        SylavexLogger.sylavexLogger.warning("analyzeAuthorizationResponse(): PARTIAL_AUTHORIZATION");
                    }

                    int result = dealPartialAuthorization2();
                    if (result == 1) {
                        if (SylavexLogger.sylavexLogger.isLoggable(Level.INFO)) {
                            SylavexLogger.sylavexLogger.info("analyzeAuthorizationResponse(): PARTIAL_AUTHORIZATION ok");
                        }

                        return 1;
                    }

                    if (SylavexLogger.sylavexLogger.isLoggable(Level.SEVERE)) {
                        SylavexLogger.sylavexLogger.severe("analyzeAuthorizationResponse(): PARTIAL_AUTHORIZATION returned " + result);
                    }
                    return mahine;
                }
                else {
                    if (!tvr.hasTag(DataTag.AUTHORIZATION_REFERRAL)) {
                        // Reached when none of the refused, forbidden, incident or partial flags
                        // matched. No referral flag means plain acceptance.
                        return 1;
                    }

                    if (SylavexLogger.sylavexLogger.isLoggable(Level.WARNING)) {
                        SylavexLogger.sylavexLogger.warning("analyzeAuthorizationResponse(): AUTHORIZATION_REFERRAL");
                    }
                }

                if (tvr.hasTag(DataTag.AUTHORIZATION_REFERRAL)
                        || tvr.hasTag(DataTag.AUTHORIZATION_INCIDENT) && isForcable2() == 1) {
                    int result = dealReferral2();
                    if (result == 1) {
                        if (SylavexLogger.sylavexLogger.isLoggable(Level.ALL)) {
                            SylavexLogger.sylavexLogger.info("analyzeAuthorizationResponse(): referral ok");
                        }

                        return 1;
                    }

                    if (result == 0) {
                        if (SylavexLogger.sylavexLogger.isLoggable(Level.ALL)) {
                            SylavexLogger.sylavexLogger.info("analyzeAuthorizationResponse(): referral ko");
                        }
                    }
                    else if (SylavexLogger.sylavexLogger.isLoggable(Level.SEVERE)) {
                        SylavexLogger.sylavexLogger.severe("analyzeAuthorizationResponse(): dealReferral returned " + result);
                    }
                }

                // A refusal or incident that was not resolved by referral reaches this point. Only
                // a forcing result of 1 changes the code to 1.
                if (isForcable2() > 0) {
                    int result = manageForcing();
                    if (result == 1) {
                        transactionState.getTransactionTvr().setTag(DataTag.FORCED_AFTER_CALL);
                        if (SylavexLogger.sylavexLogger.isLoggable(Level.ALL)) {
                            SylavexLogger.sylavexLogger.info("analyzeMagStripeAuthorizationResponse(): force after ok");
                        }
                        mahine = 1;
                    }
                    else if (result == 0) {
                        if (SylavexLogger.sylavexLogger.isLoggable(Level.ALL)) {
                            SylavexLogger.sylavexLogger.info("analyzeMagStripeAuthorizationResponse(): force after ko");
                        }
                    }
                    else {
                        tvr.setTag(DataTag.MERCHANT_ABORT);
                        if (SylavexLogger.sylavexLogger.isLoggable(Level.ALL)) {
                            SylavexLogger.sylavexLogger.severe("analyzeMagStripeAuthorizationResponse(): dealForcage returned "
                                    + result);
                        }
                    }
                }
                else if (tvr.hasTag(DataTag.AUTHORIZATION_REFERRAL)) {
                    // The referral stays unresolved and is recorded as a merchant abort. The
                    // method returns 0.
                    tvr.setTag(DataTag.MERCHANT_ABORT);
                }
            }
        }
        return mahine;
    }

    /**
     * Step order: keyed entry, open transaction with local checks, optional authorization, then
     * completion. A 0 from the open-transaction step skips authorization but still sends the
     * completion, so declined transactions are reported to the server too.
     */
    @Override
    public final int execute() {
        int returnCode;
        if (validate() != 1) {
            transactionState.globalResult = ResultEnumeration.ERROR.value;
            returnCode = -1;
        }
        else {
            // display PATIENTEZ
            UiMessages.showBilingualTimed(uiCallback, "PATIENTEZ", CardMessage.PLEASE_WAIT, transactionState.language, 0);
            // Here -1 means error, 0 means declined locally, and a positive value means go on to
            // authorization.
            returnCode = isAuthMandatory2();
            if (returnCode < 0) {
                transactionState.globalResult = ResultEnumeration.ERROR.value;
            }
            else {
                if (returnCode > 0) {
                    returnCode = noOp();
                    if (returnCode < 0) {
                        if (SylavexLogger.sylavexLogger.isLoggable(Level.SEVERE)) {
                            SylavexLogger.sylavexLogger.severe(" startFlow() AUTHORIZATION FAILED or ABORTED");
                        }
                        transactionState.globalResult = ResultEnumeration.ERROR.value;
                        // Returns before prepare, so no completion request is sent after a failed
                        // authorization step.
                        return returnCode;
                    }
                }
                // prepare turns an undecided transactionResult into a final one before sending.
                // Any non-negative result is reported to the caller as 1.
                returnCode = prepare();
                if (returnCode < 0) {
                    transactionState.globalResult = ResultEnumeration.ERROR.value;
                }
                else {
                    returnCode = 1;
                }
            }
        }
        return returnCode;
    }

    /**
     * Collects the keyed card data. Non-void types, and voids with pinAttempt equal to 1, ask
     * for the card number and expiry date; other voids ask only for a reference number. Each
     * prompt allows three tries. A null answer, or ANNULER as the first field, returns -1 at once.
     * UI answers have the form button;value.
     */
    @Override
    public final int validate() {
        // Returns 1 only when the entered data was stored in cardEntry and passes the field check
        // at the end.
        if (SylavexLogger.sylavexLogger.isLoggable(Level.INFO)) {
            SylavexLogger.sylavexLogger.info("TransactionMANUAL initTransaction()");
        }

        String pan = null;
        String expiryDate = null;
        String rrn = null;
        // The card number path runs for every type except codeFour, and for codeFour too when
        // pinAttempt is 1. Otherwise a reference number is asked for.
        if (transactionState.transactionType != ReportCodes.codeFour || transactionState.pinAttempt == 1) {
            // ask for pan
            for (int trys = 3; trys > 0; --trys) {
                long timeouts = 600000L;
                boolean dfList = false;
                MessageCode tt = MessageCode.UNKNOWN;
                UIRequest uirequest = new UIRequest(ActionType.KEYS_ENTRY, "Numero de carte", timeouts, dfList, UiMessages.validCancel, tt);

                String result = uiCallback.postUIRequest(uirequest);
                if (result == null) {
                    return -1;
                }

                // KEYS_ENTRY answers carry the button first and the typed value second.
                // "VALIDER;4970" splits into ["VALIDER", "4970"].
                String[] checkResults = result.split(";");
                if (checkResults[0].equals("ANNULER")) {
                    return -1;
                }

                // An answer with no value part, such as "VALIDER;" which splits to one element,
                // fails the check and falls through to the PAN INVALIDE prompt.
                if (checkResults.length > 1) {
                    // Luhn check of the keyed card number
                    String digits = checkResults[1];
                    int m = digits.length();
                    int odd = m & 1;
                    int sum = 0;
                    for (int i = m - 1; i >= 0; --i) {
                        int digit = digits.charAt(i) - 48;
                        if ((i & 1) == odd) {
                            digit <<= 1;
                        }

                        if (digit > 9) {
                            digit -= 9;
                        }

                        sum += digit;
                    }

                    // Setting trys to 0 ends the loop: continue runs --trys, which makes it -1,
                    // and the loop condition fails.
                    if (sum % 10 == 0) {
                        pan = result.split(";")[1];
                        trys = 0;
                        continue;
                    }
                }

                long timeouts1 = 600000L;
                boolean dfList1 = false;
                MessageCode tt1 = MessageCode.UNKNOWN;
                UIRequest uirequest1 = new UIRequest(ActionType.QUESTION, "PAN INVALIDE", timeouts1, dfList1, UiMessages.validOnly, tt1);
                uiCallback.postUIRequest(uirequest1);
                // After the third failed card number the whole entry fails with -1.
                if (trys <= 1) {
                    return -1;
                }
            }

            // ask for expiration date
            for (int trys = 3; trys > 0; --trys) {
                long timeouts = 600000L;
                boolean dfList = false;
                MessageCode tt = MessageCode.UNKNOWN;
                UIRequest uirequest = new UIRequest(ActionType.KEYS_ENTRY, "Date de fin de validite (MMAA)", timeouts, dfList, UiMessages.validCancel, tt);

                String result = uiCallback.postUIRequest(uirequest);
                if (result == null) {
                    return -1;
                }

                String[] checkResults = result.split(";");
                if (checkResults[0].equals("ANNULER")) {
                    return -1;
                }

                checkResults = result.split(";");
                if (checkResults.length > 1) {
                    expiryDate = result.split(";")[1];
                }

                // The value must be four characters whose number lies from 101 to 1299. For
                // example, "0125" gives 125 and passes, "1325" gives 1325 and fails, and "0025"
                // gives 25 and fails. A non-numeric four-character value makes Integer.parseInt
                // throw NumberFormatException, which this method does not catch.
                if (expiryDate != null && expiryDate.length() == 4 &&
                        Integer.parseInt(expiryDate) >= 101 && Integer.parseInt(expiryDate) <= 1299) {
                    trys = 0;
                } else {
                    long timeouts1 = 600000L;
                    boolean dfList1 = false;
                    MessageCode tt1 = MessageCode.UNKNOWN;
                    UIRequest uirequest1 = new UIRequest(ActionType.QUESTION, "DATE INVALIDE", timeouts1, dfList1, UiMessages.validOnly, tt1);
                    uiCallback.postUIRequest(uirequest1);
                    if (trys <= 1) {
                        return -1;
                    }
                }
            }
        }
        else {
            // Void by reference. The UI is asked for 5 to 32 characters, and here any value part
            // is accepted.
            for (int trys = 3; trys > 0; --trys) {
                long timeouts = 600000L;
                boolean dfList = false;
                int min = 5;
                int max = 32;
                MessageCode tt = MessageCode.RESERVATION_REFERENCE;
                UIRequest uirequest = new UIRequest(ActionType.KEYS_ENTRY, "ENTRER NUMERO DE DOSSIER / RRN", timeouts, dfList, UiMessages.validCancel, min, max, tt);

                String result = uiCallback.postUIRequest(uirequest);
                if (result == null) {
                    return -1;
                }

                String[] checkResults = result.split(";");
                if (checkResults[0].equals("ANNULER")) {
                    return -1;
                }

                // The UI request asks for 5 to 32 characters. Here only the presence of a value
                // part is tested.
                if (checkResults.length > 1) {
                    rrn = result.split(";")[1];
                    trys = 0;
                } else {
                    long timeouts1 = 600000L;
                    boolean dfList1 = false;
                    MessageCode tt1 = MessageCode.UNKNOWN;
                    UIRequest uirequest1 = new UIRequest(ActionType.QUESTION, "invalid RRN", timeouts1, dfList1, UiMessages.validOnly, tt1);
                    uiCallback.postUIRequest(uirequest1);
                    if (trys <= 1) {
                        return -1;
                    }
                }
            }
        }

        // save input data
        transactionState.cardEntry = new ResponseCodes(pan, null, expiryDate, rrn);
        // A void by reference names the original transaction by the keyed reference.
        if (rrn != null) transactionState.referenceTransactionId = rrn;

        // && binds tighter than ||, so entry succeeds when both label and value are set, or when
        // unit is set on its own.
        if (transactionState.cardEntry.label != null && transactionState.cardEntry.value != null || transactionState.cardEntry.unit != null)
        {
            if (getMaskedPan() != null && getMerchantInfo() != null) {
                // Joins the two fields with a literal D. For example, label "123" and value "0125"
                // give "123D0125". The field is left unchanged when either part is null.
                transactionState.terminalRiskInfo = getMaskedPan() + "D" + getMerchantInfo();
            }

            return 1;
        }
        else {
            return -1;
        }
    }

    @Override
    public final String getMaskedPan()
    {
        // Reads cardEntry directly, so it can only be called after validate has stored it.
        return transactionState.cardEntry.label;
    }

    @Override
    public final String getMerchantInfo()
    {
        // Reads cardEntry directly, like getMaskedPan, so validate must have run first.
        return transactionState.cardEntry.value;
    }

    /**
     * Completion step. It settles an undecided transactionResult from globalResult, then sends the
     * completion request and stores the answer. It returns 1 on success, and -1 with
     * transactionResult forced to refused when an exception occurs.
     */
    @Override
    public final int prepare() {
        try {
            // Reached when no earlier step decided the outcome. A SUCCESS globalResult gives 0
            // (accepted), and anything else, including null, gives 1.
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

            // The completion request also carries referenceCode from the shared state, besides the
            // state object itself.
            XPDEResponse response = callWebMethod2(XpdeRequestFactory.createCompletionRequest(
                    xpdeConnection.callback,
                    transactionState,
                    transactionState.referenceCode));
            transactionState.setCompletionResponse2(response);

            if (SylavexLogger.sylavexLogger.isLoggable(Level.INFO)) {
                SylavexLogger.sylavexLogger.info("Server transaction global status: " + transactionState.globalResult);
            }
        } catch (Exception e) {
            if (SylavexLogger.sylavexLogger.isLoggable(Level.SEVERE)) {
                SylavexLogger.sylavexLogger.severe("completion() " + e);
            }
            // A failed completion marks the transaction refused. execute then sets globalResult to
            // ERROR.
            transactionState.transactionResult = 1;
            return -1;
        }

        return 1;
    }

    /**
     * execute does not call this method, and it has no work to do for keyed entry.
     */
    @Override
    public final void finish() {
    }
}
