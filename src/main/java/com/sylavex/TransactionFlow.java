/*
 * Base flow for a card payment transaction. It holds the cashier UI callback, the transaction
 * state, the terminal settings and the server connection, and subclasses supply prepare, validate,
 * execute and finish. The constructor normalizes the result mode and clears per-transaction fields
 * before any step runs. The protected helpers run cashier dialogs through postUIRequest, read each
 * answer as a string, and write outcomes back into the shared transaction state and its TVR flag
 * set. callWebMethod2 sends a request to the server; when the server asks for a menu interaction,
 * it shows the menu, writes the choice into the request's tags and sends the request again. Static
 * helpers compress and decompress bytes with java.util.zip and split hex TLV strings into their
 * tags.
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

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.zip.DataFormatException;
import java.util.zip.Deflater;
import java.util.zip.Inflater;

/**
 * Abstract base class for Sylavex transaction processing flows.
 */
public abstract class TransactionFlow
{

    /**
     * UI callback interface.
     */
    protected UICallback uiCallback;

    /**
     * Transaction state.
     */
    protected PaymentTransaction transactionState;

    /**
     * Terminal configuration.
     */
    protected DeviceApi terminalConfig;

    /**
     * Connection to the server.
     */
    protected NepWebClient xpdeConnection;

    /**
     * State listener.
     */
    private StateListener flowListener;

    /**
     * Status returned by reset().
     */
    private int status;

    private boolean forcedFlag;

    /**
     * Empty flow constructor.
     */
    public TransactionFlow()
    {
    }

    /**
     * Basic flow constructor.
     *
     * @param uiCallback,        the UI callback for cashier requests.
     * @param transactionState,  the transaction state.
     * @param terminalConfig,    the terminal configuration.
     * @param xpdeConnection,    the connection to the SYLAVEX server needed for
     *                           operations.
     * @param flowListener,      the event listener if provided.
     */
    public TransactionFlow(UICallback uiCallback, PaymentTransaction
            transactionState, final DeviceApi terminalConfig, final
            NepWebClient xpdeConnection, StateListener flowListener)
    {
        // status starts at 1 here, and only reset() changes it, to 0.
        this.status = 1;
        this.uiCallback = uiCallback;
        this.transactionState = transactionState;
        this.terminalConfig = terminalConfig;
        this.xpdeConnection = xpdeConnection;
        this.flowListener = flowListener;
        // An open transaction has FORCED_ONLINE_MERCHANT set in its TVR before any other step
        // runs. getTransactionTvr() is dereferenced without a null check, so the state must
        // already carry a TVR.
        if (transactionState.open)
        {
            transactionState.getTransactionTvr().setTag(DataTag
                    .FORCED_ONLINE_MERCHANT);
        }
        // Result mode normalization. When Cb55 is disabled, the mode becomes modeTwo whatever it
        // was. Otherwise only modeSix is promoted to modeSeven, and every other mode is kept as it
        // was.
        if ((!xpdeConnection.callback.isCb55Enabled()))
        {
            transactionState.resultMode = ProtocolMode.modeTwo;
        } else
        {
            if (transactionState.resultMode == ProtocolMode.modeSix)
            {
                transactionState.resultMode = ProtocolMode.modeSeven;
            }
        }
        // This runs after the normalization above, so a mode just promoted from modeSix also gets
        // transactionResult reset to -1. Example: Cb55 enabled and modeSix gives modeSeven, then
        // -1.
        if (transactionState.resultMode == ProtocolMode.modeSeven)
        {
            transactionState.transactionResult = -1;
        }
        // Extended results left from an earlier use of the same state object are cleared, so that
        // addExtendedResult calls in this flow start from an empty list.
        if (transactionState.extendedResults != null)
        {
            transactionState.extendedResults.clear();
        }
        // The listener is linked back to this flow through its target field, so it can reach the
        // flow that owns it.
        if (this.flowListener != null)
        {
            this.flowListener.target = this;
        }
        // Both TLV fields are cleared so this flow does not reuse TLV data left in the state by a
        // previous flow.
        transactionState.tlvEntry = null;
        transactionState.pinTlvRequest = null;
        // Only transaction types codeFour and codeEight, and only with PIN bypass enabled, prompt
        // the cashier for a key entry, with a 30-second timeout.
        if (((transactionState.transactionType == ReportCodes.codeFour)
                || (transactionState.transactionType == ReportCodes.codeEight)))
        {
            if (xpdeConnection.callback.isPinBypass())
            {
                final UIRequest uiRequest = new UIRequest(ActionType
                        .KEYS_ENTRY, "STAN ?", 30000L,
                        false, UiMessages.validCancel, MessageCode
                        .STAN_KEY_ENTRY);
                // The answer is expected as "button;text" and split on ';'. For example
                // "VALIDER;000123" (compared case-insensitively) stores "000123" in
                // transactionTypeCode. Any other first field, or "VALIDER" with no text after it,
                // leaves transactionTypeCode unchanged.
                final String answer = uiCallback.postUIRequest(uiRequest);
                if ((answer != null) && (!answer.isEmpty()))
                {
                    if (SylavexLogger.sylavexLogger.isLoggable(Level.INFO))
                    {
                        SylavexLogger.sylavexLogger.info(
                                "STAN key entry: " + answer);
                    }
                    String[] splittedResult = answer.split(";");
                    if ((splittedResult.length > 1) && (splittedResult[0]
                            .equalsIgnoreCase("VALIDER")))
                    {
                        transactionState.transactionTypeCode = splittedResult
                                [1];
                    }
                } else
                {
                    if (SylavexLogger.sylavexLogger.isLoggable(Level.INFO))
                    {
                        SylavexLogger.sylavexLogger.info(
                                "STAN key entry: is null or empty");
                    }
                }
            }
        }
    }

    /**
     * prepares the transaction.
     *
     * @return state of the execution.
     */
    public abstract int prepare();

    /**
     * request validation.
     *
     * @return state of the execution.
     */
    public abstract int validate();

    /**
     * execute the transaction.
     *
     * @return state of the execution.
     */
    public abstract int execute();

    /**
     * Finish the transaction.
     */
    public abstract void finish();

    /**
     * Reset the object.
     *
     * @param newTransactionState not used.
     * @return state of the execution.
     */
    public int reset(int newTransactionState)
    {
        // The argument is ignored. The method always stores 0 in status and returns it.
        this.status = 0;
        return status;
    }

    /**
     * Clean up hook, does nothing by default.
     */
    public void cleanUp()
    {
    }

    /**
     * localized message for PIN input.
     *
     * @return the prompt.
     */
    public String getEnterPinPrompt()
    {
        AppContext info = xpdeConnection.callback;
        // The Currency is built from the state's alpha code, fraction digits and tvrIndex.
        // AmountFormatter2 uses it to print the amount with the right number of decimals.
        Currency currencyParam = new Currency(transactionState.currencyAlpha,
                transactionState.currencyFraction,
                transactionState.tvrIndex);
        // The prompt has two lines: the formatted amount, then the ENTER_PIN text in the
        // transaction language, for example "<amount>\n<enter PIN text>".
        String result = "" + AmountFormatter2.formatAmount(transactionState
                .amount, currencyParam);
        result += '\n';
        result += CardMessage.ENTER_PIN.localize(transactionState.language);
        return result;
    }

    /**
     * localized incorrect pin message.
     *
     * @return the incorrect pin text with language from transaction state.
     */
    public String getIncorrectPinMessage()
    {
        return CardMessage.INCORRECT_PIN.localize(transactionState.language);
    }

    /**
     * localized PIN OK message.
     *
     * @return the PIN OK text with language from transaction state.
     */
    public String getPinOkMessage()
    {
        return CardMessage.PIN_OK.localize(transactionState.language);
    }

    /**
     * localized card not accepted message.
     *
     * @return the card not accepted text with language from transaction
     * state.
     */
    public String getCardNotAcceptedMessage()
    {
        return CardMessage.CARD_NOT_ACCEPTED.localize(transactionState.language);
    }

    /**
     * Get the transaction state.
     *
     * @return the transaction state.
     */
    public PaymentTransaction getTransactionState()
    {
        return transactionState;
    }

    /**
     * Checks whether the transaction may be forced.
     *
     * @return 1 if it can be forced, 0 if not, -1 on error.
     */
    protected int isForcable2()
    {
        // The result starts at 1 and can only be lowered. It is 0 when the server's allowForce is
        // false. Otherwise it follows isAuthMandatory: a return of 1 there forbids forcing (0), a
        // negative return gives -1, and 0 keeps 1.
        int result = 1;
        if (!transactionState.allowForce)
        {
            if (SylavexLogger.sylavexLogger.isLoggable(Level.SEVERE))
            {
                SylavexLogger.sylavexLogger.warning(
                        "isForcable(): forcing forbidden due to server " +
                                "force flag");
            }
            result = 0;
        }
        else
        {
            int rpoResult = isAuthMandatory();
            if (rpoResult == 1)
            {
                // RPO tag present
                if (SylavexLogger.sylavexLogger.isLoggable(Level.SEVERE))
                {
                    SylavexLogger.sylavexLogger.warning("isForcable(): " +
                            "forcing forbidden due to RPO");
                }
                result = 0;
            } else if (rpoResult < 0)
            {
                if (SylavexLogger.sylavexLogger.isLoggable(Level.SEVERE))
                {
                    SylavexLogger.sylavexLogger.severe(
                            "isForcable(): isAuthMandatory failed!!!");
                }
                result = -1;
            } else
            {
                if (SylavexLogger.sylavexLogger.isLoggable(Level.SEVERE))
                {
                    SylavexLogger.sylavexLogger.info(
                            "isForcable(): transaction can be forced");
                }
            }
        }
        return result;
    }

    /**
     * Manage the forcing of the payment.
     */
    protected int manageForcing()
    {

        // The declined message stays up for 2 seconds before the OUI/NON forcing question, which
        // has a 120-second timeout. Only an answer of "OUI" (compared case-insensitively) returns
        // 1.
        int result = 1;
        if (SylavexLogger.sylavexLogger.isLoggable(Level.SEVERE))
        {
            SylavexLogger.sylavexLogger.info("Enter manageForcing");
        }
        UIRequest uiRequest = new UIRequest(ActionType.MESSAGE,
                "PAIEMENT REFUSE", MessageCode.PAYMENT_DECLINED);
        uiCallback.postUIRequest(uiRequest);
        ThreadUtil.sleep(2000);
        String[] letsChoice = new String[]{"OUI", "NON"};
        uiRequest = new UIRequest(ActionType.QUESTION, "FORCAGE ?", 120000,
                true,
                letsChoice, MessageCode.FORCED_TRANSACTION_QUESTION);
        String answer = uiCallback.postUIRequest(uiRequest);
        // A timeout (null answer) or any answer other than OUI shows ABANDON for 2 seconds, then
        // the bilingual please-wait screen, and returns 0. The transaction state is not changed.
        if ((answer == null) || (!answer.equalsIgnoreCase("OUI")))
        {
            uiRequest = new UIRequest(ActionType.MESSAGE, "ABANDON");
            uiCallback.postUIRequest(uiRequest);
            ThreadUtil.sleep(2000);
            UiMessages.showBilingualTimed(uiCallback, "PATIENTEZ",
                    CardMessage.PLEASE_WAIT, transactionState.language, 0);
            result = 0;
        }
        return result;
    }

    /**
     * Manage the Manual authorization request of the payment.
     */
    protected int manageManualAuth2()
    {

        // The method returns 0 without prompting unless declinedFlag is set. Choosing manual
        // authorization only makes sense after a decline.
        int result = 0;
        if (!transactionState.declinedFlag)
        {

            if (SylavexLogger.sylavexLogger.isLoggable(Level.SEVERE))
            {
                SylavexLogger.sylavexLogger.info("manageManualAuth(): " +
                        "forcing before authorization not allowed");
            }

        } else
        {

            String[] letsChoice2 = new String[]{"APPEL AUTO ?", "FORCAGE ?"};
            String[] letsChoice = new String[]{"APPEL AUTO ?"};
            UIRequest uiRequest;
            // The forcing entry is added to the menu only when isForcable2 returns a positive
            // value. A 0 or -1 leaves "APPEL AUTO ?" as the only choice.
            if (isForcable2() > 0)
            {
                uiRequest = new UIRequest(ActionType.MENU, "Choix Accepteur",
                        30000L, false,
                        letsChoice2, MessageCode.MENU_FORCED_TRANSACTION);
            } else
            {
                uiRequest = new UIRequest(ActionType.MENU, "Choix Accepteur",
                        30000L, false,
                        letsChoice, MessageCode.MENU_FORCED_TRANSACTION);
            }


            // The menu answer is matched case-insensitively. "APPEL AUTO ?" keeps the result at 0,
            // a confirmed forcing gives 1, and any other non-null text gives -1.
            String answer = uiCallback.postUIRequest(uiRequest);

            if (answer != null)
            {
                if (answer.equalsIgnoreCase("APPEL AUTO ?"))
                {
                    if (SylavexLogger.sylavexLogger.isLoggable(Level.INFO))
                    {
                        SylavexLogger.sylavexLogger.info("manageManualAuth():" +
                                " autorization call accepted");
                    }
                } else if (answer.equalsIgnoreCase("FORCAGE ?"))
                {

                    String[] letsChoice3 = new String[]{"OUI", "NON"};
                    UIRequest uiRequest3 = new UIRequest(ActionType.QUESTION,
                            "FORCAGE ?", 120000, true,
                            letsChoice3, MessageCode
                            .FORCED_TRANSACTION_QUESTION);
                    String answer3 = uiCallback.postUIRequest(uiRequest3);

                    // The forcing confirmation asks OUI/NON with a 120-second timeout. Only "OUI"
                    // returns 1 straight away.
                    if ((answer3 != null) && (answer3.equalsIgnoreCase("OUI")))
                    {
                        if (SylavexLogger.sylavexLogger.isLoggable(Level
                                .INFO))
                        {
                            SylavexLogger.sylavexLogger.info("manageManualAuth" +
                                    "():" + " forcing before authorization OK");
                        }
                        result = 1;
                    } else
                    {
                        // "NON" or a timeout on the confirmation shows the whole menu again
                        // through recursion. Each retry adds a stack frame until the cashier picks
                        // an outcome.
                        result = manageManualAuth2();
                    }
                } else
                {
                    result = -1;
                }

            } else
            {
                // A null menu answer, such as a timeout, also re-shows the menu recursively. So
                // the method returns only after a non-null answer that is not a rejected forcing
                // confirmation.
                result = manageManualAuth2();
            }

        }
        return result;
    }

    /**
     * get the masked PAN of the associated Card.
     *
     * @return the masked PAN.
     */
    public abstract String getMaskedPan();

    /**
     * return the merchant info to be used in the referral request.
     *
     * @return the merchant info.
     */
    public abstract String getMerchantInfo();

    /**
     * check for referral status, and if needed deal with phone number and
     * authorization code request.
     *
     * @return 1 if the authorization code was entered, 0 if not, -1 on error.
     */
    protected int dealReferral2()
    {
        // The result defaults to 1. It becomes -1 when there is no TVR, and 0 when neither
        // AUTHORIZATION_REFERRAL nor AUTHORIZATION_INCIDENT is set; REFERRAL is checked first.
        int result = 1;
        ByteFlagSet tvr = transactionState.getTransactionTvr();
        if (tvr == null)
        {
            if (SylavexLogger.sylavexLogger.isLoggable(Level.SEVERE))
            {
                SylavexLogger.sylavexLogger.severe("dealReferral()...");
            }
            result = -1;
        } else if (tvr.hasTag(DataTag.AUTHORIZATION_REFERRAL))
        {
            // do referral process
            String[] letsChoice = new String[]{"OUI", "NON"};
            // The referral question has a 10-minute timeout (600000 ms). The answer is compared
            // with "NON" using contentEquals, which is case-sensitive.
            String message = "APPEL PHONIE ?";
            UIRequest answerRequested = new UIRequest(ActionType.QUESTION,
                    message, 600000, true,
                    letsChoice, MessageCode.REFERRAL_QUESTION);
            // A null answer or exactly "NON" sets REFERRAL_REFUSED and returns 0, after ABANDON
            // and the please-wait screen. Any other answer, not only "OUI", goes on to code entry.
            String mAns = uiCallback.postUIRequest(answerRequested);
            if ((mAns == null) || (mAns.contentEquals(letsChoice[1])))
            {
                if (SylavexLogger.sylavexLogger.isLoggable(Level.INFO))
                {
                    SylavexLogger.sylavexLogger.info("dealReferral() " +
                            "The answer is timeout or no");
                }
                uiCallback.postUIRequest(new UIRequest(ActionType.MESSAGE,
                        "ABANDON"));
                ThreadUtil.sleep(2000);
                UiMessages.showBilingualTimed(uiCallback, "PATIENTEZ",
                        CardMessage.PLEASE_WAIT, transactionState.language, 0);
                tvr.setTag(DataTag.REFERRAL_REFUSED);
                result = 0;
            } else
            {
                // Referral granted by the user. Ask for authorization number
                // pretty
                // formatting
                String prettyName = "";
                // The entry prompt lists the ARQC, masked PAN and merchant info, each on its own
                // line and only when non-null, followed by "NUM AUTO ?".
                String arqc = transactionState.arqc;
                if (arqc != null)
                {
                    prettyName += arqc + '\n';
                }
                String maskedPan = getMaskedPan();
                if (maskedPan != null)
                {
                    prettyName += maskedPan + '\n';
                }
                String merchantInfo = getMerchantInfo();
                if (merchantInfo != null)
                {
                    prettyName += merchantInfo + '\n';
                }
                prettyName += "NUM AUTO ?";


                // The loop repeats only when the code length is invalid. A null or empty answer,
                // or a first field other than "VALIDER", sets REFERRAL_REFUSED and leaves with 0.
                while (true)
                {
                    UIRequest referralRequest = new UIRequest(ActionType
                            .KEYS_ENTRY, prettyName, 600000, false,
                            UiMessages.validCancel, MessageCode
                            .REFERRAL_NUMBER);
                    String answer = uiCallback.postUIRequest(referralRequest);
                    if ((answer == null) || answer.isEmpty())
                    {
                        // timeout or empty
                        if (SylavexLogger.sylavexLogger.isLoggable(Level.INFO))
                        {
                            SylavexLogger.sylavexLogger.info("dealReferral()" +
                                    " The answer is timeout or nothing");
                        }
                        result = 0;
                        tvr.setTag(DataTag.REFERRAL_REFUSED);
                        break;
                    } else
                    {
                        String[] splitValue = answer.split(";");
                        // contentEquals makes this check case-sensitive, unlike the
                        // case-insensitive "VALIDER" check in the constructor.
                        if (!splitValue[0].contentEquals("VALIDER"))
                        {
                            // user abort
                            if (SylavexLogger.sylavexLogger.isLoggable(Level
                                    .INFO))
                            {
                                SylavexLogger.sylavexLogger.info("dealReferral" +
                                        "() The keys entry was aborted");
                            }
                            result = 0;
                            tvr.setTag(DataTag.REFERRAL_REFUSED);
                            break;
                        } else
                        {
                            // The code must be 4 to 6 characters long. For example "1234" is
                            // padded with spaces to "1234  ", stored as authorizationCode, and
                            // REFERRAL_DONE is set. "123" or "1234567" shows "Numéro invalide" for
                            // 2 seconds and asks again.
                            String authCode = (splitValue.length > 1) ?
                                    splitValue[1] : "";
                            if ((authCode.length() > 6) || (authCode.length() <
                                    4))
                            {
                                uiCallback.postUIRequest(new UIRequest
                                        (ActionType.MESSAGE, "Numéro invalide"));
                                ThreadUtil.sleep(2000);
                            } else
                            {
                                result = 1;
                                while (authCode.length() < 6)
                                {
                                    authCode += " ";
                                }
                                tvr.setTag(DataTag.REFERRAL_DONE);
                                transactionState.authorizationCode = authCode;
                                String asHex = ThreadUtil.toHexString(authCode.getBytes());
                                String captureTag = "8906" + asHex;
                                break;
                            }
                        }
                    }
                }
            }
        } else if (tvr.hasTag(DataTag.AUTHORIZATION_INCIDENT))
        {
            // do referral process
            String[] letsChoice = new String[]{"OUI", "NON"};
            // The AUTHORIZATION_INCIDENT branch runs the same dialog as the referral branch, with
            // only the question text changed. A change to one branch usually needs the same change
            // in the other.
            String message = "Phonie\n(autorisation) ?";
            UIRequest answerRequested = new UIRequest(ActionType.QUESTION,
                    message, 600000, true,
                    letsChoice, MessageCode.REFERRAL_QUESTION);
            String mAns = uiCallback.postUIRequest(answerRequested);
            // As in the referral branch, a null answer or exactly "NON" refuses with
            // REFERRAL_REFUSED and result 0. Any other answer leads to code entry.
            if ((mAns == null) || (mAns.contentEquals(letsChoice[1])))
            {
                if (SylavexLogger.sylavexLogger.isLoggable(Level.INFO))
                {
                    SylavexLogger.sylavexLogger.info("dealReferral() " +
                            "The answer is timeout or no");
                }
                uiCallback.postUIRequest(new UIRequest(ActionType.MESSAGE,
                        "ABANDON"));
                ThreadUtil.sleep(2000);
                UiMessages.showBilingualTimed(uiCallback, "PATIENTEZ",
                        CardMessage.PLEASE_WAIT, transactionState.language, 0);
                tvr.setTag(DataTag.REFERRAL_REFUSED);
                result = 0;
            } else
            {
                // Referral granted by the user. Ask for authorization number
                // pretty
                // formatting
                String prettyName = "";
                String arqc = transactionState.arqc;

                if (arqc != null)
                {
                    prettyName += arqc + '\n';
                }
                String maskedPan = getMaskedPan();
                if (maskedPan != null)
                {
                    prettyName += maskedPan + '\n';
                }
                String merchantInfo = getMerchantInfo();
                if (merchantInfo != null)
                {
                    prettyName += merchantInfo + '\n';
                }
                prettyName += "NUM AUTO ?";
                // The loop repeats only on a code outside 4 to 6 characters. An empty answer or an
                // abort refuses the referral.
                while (true)
                {
                    UIRequest referralRequest = new UIRequest(ActionType
                            .KEYS_ENTRY, prettyName,
                            600000, false, UiMessages.validCancel, MessageCode
                            .REFERRAL_NUMBER);
                    String answer = uiCallback.postUIRequest(referralRequest);
                    if ((answer == null) || answer.isEmpty())
                    {
                        // timeout or empty
                        if (SylavexLogger.sylavexLogger.isLoggable(Level.INFO))
                        {
                            SylavexLogger.sylavexLogger.info("dealReferral() " +
                                    "The answer is timeout or nothing");
                        }
                        result = 0;
                        tvr.setTag(DataTag.REFERRAL_REFUSED);
                        break;
                    } else
                    {
                        String[] splitValue = answer.split(";");
                        if (!splitValue[0].contentEquals("VALIDER"))
                        {
                            // user abort
                            if (SylavexLogger.sylavexLogger.isLoggable(Level
                                    .INFO))
                            {
                                SylavexLogger.sylavexLogger.info("dealReferral" +
                                        "() The keys entry was aborted");
                            }
                            result = 0;
                            tvr.setTag(DataTag.REFERRAL_REFUSED);
                            break;
                        } else
                        {
                            // A valid code is padded with spaces to 6 characters and stored in
                            // authorizationCode, and REFERRAL_DONE is set on the TVR.
                            String authCode = (splitValue.length > 1) ?
                                    splitValue[1] : "";
                            if ((authCode.length() > 6) || (authCode.length() <
                                    4))
                            {
                                uiCallback.postUIRequest(new UIRequest
                                        (ActionType.MESSAGE, "Numéro invalide"));
                                ThreadUtil.sleep(2000);
                            } else
                            {
                                result = 1;
                                while (authCode.length() < 6)
                                {
                                    authCode += " ";
                                }
                                tvr.setTag(DataTag.REFERRAL_DONE);
                                transactionState.authorizationCode = authCode;
                                String asHex = ThreadUtil.toHexString(authCode.getBytes());
                                String tagValue = "8906" + asHex;
                                break;
                            }
                        }
                    }
                }
            }
        } else
        {
            result = 0;
        }
        // Only a successful code entry shows the please-wait screen here. The question refusals
        // show it themselves, and refusals from code entry leave without it.
        if (result == 1)
        {
            UiMessages.showBilingualTimed(uiCallback, "PATIENTEZ",
                    CardMessage.PLEASE_WAIT, transactionState.language, 0);
        }
        return result;

    }

    /**
     * deal with Approved with Amount validation required.
     *
     * @return 1 if confirmed or on timeout, 0 if not confirmed, 16 if the
     * "..." choice was selected.
     */
    protected int dealAmountValidation()
    {
        UIRequest uiRequest;
        // With Cb55 disabled, the amount counts as confirmed and 1 is returned without any prompt.
        if (!xpdeConnection.callback.isCb55Enabled())
        {
            return 1;
        }
        // The question reads "<amountAlpha> <currencyAlpha>" on its first line and the localized
        // CONFIRM text on the second.
        String message = transactionState.amountAlpha
                + " " + transactionState.currencyAlpha + '\n';
        message += CardMessage.CONFIRM.localize(transactionState
                .language);
        String[] choice;
        if (transactionState.language == Language.FR)
        {
            choice = new String[]{"OUI", "NON"};
        } else if (transactionState.language == Language.EN)
        {
            choice = new String[]{"YES", "NO"};
        } else if (transactionState.language == Language.DE)
        {
            choice = new String[]{"JA", "NEIN"};
        } else if (transactionState.language == Language.ES)
        {
            choice = new String[]{"SI", "NO"};
        } else if (transactionState.language == Language.IT)
        {
            choice = new String[]{"SI", "NO"};
        } else if (transactionState.language == Language.NL)
        {
            choice = new String[]{"JA", "NEEN"};
        } else
        {
            choice = new String[]{"OUI", "NON"};
        }
        // CLI_AVT holds the timeout in seconds, default "60", giving 60000 ms. A non-numeric
        // setting makes Integer.parseInt throw NumberFormatException.
        String delay = terminalConfig.getSetting("CLI_AVT", "60");
        uiRequest = new UIRequest(ActionType.QUESTION, message, Integer
                .parseInt(delay) * 1000,
                false, choice, MessageCode.AMOUNT_CONFIRMATION_PROMPTED);
        // In modeThree a "..." choice is appended and the mode is lowered to modeTwo on the shared
        // state. So the extra choice appears once, and the next prompt that checks for modeThree
        // will not offer it.
        if (transactionState.resultMode == ProtocolMode.modeThree)
        {
            transactionState.resultMode = ProtocolMode.modeTwo;
            uiRequest = new UIRequest(ActionType.QUESTION, message, Integer
                    .parseInt(delay) * 1000, false,
                    TransactionFlow.concatArrays(choice, new String[]{"..."}),
                    MessageCode.AMOUNT_CONFIRMATION_PROMPTED);
        }
        // A timeout or empty answer counts as confirmed (1). "..." returns 16, only the exact
        // affirmative label returns 1, and anything else, including the negative label, returns 0.
        String amResponse = uiCallback.postUIRequest(uiRequest);
        if ((amResponse == null) || (amResponse.isEmpty()))
        {
            // timeout, validating amount, without displayed message
            if (SylavexLogger.sylavexLogger.isLoggable(Level.WARNING))
            {
                SylavexLogger.sylavexLogger.warning("dealAmountValidation() " +
                        "Timeout");
            }
            return 1;
        } else if ("...".equals(amResponse))
        {
            return 16;
        } else if (!amResponse.contentEquals(choice[0]))
        {
            if (SylavexLogger.sylavexLogger.isLoggable(Level.WARNING))
            {
                SylavexLogger.sylavexLogger.warning("dealAmountValidation() " +
                        "Amount not confirmed");
            }
            return 0;
        } else
        {
            if (SylavexLogger.sylavexLogger.isLoggable(Level.INFO))
            {
                SylavexLogger.sylavexLogger.info("dealAmountValidation() " +
                        "Amount confirmed");
            }
            return 1;
        }
    }

    /**
     * Decompress data into a string.
     *
     * @param input the compressed data.
     * @return the decompressed string.
     */
    static private String decompressToString(byte[] input)
    {
        // The bytes are decoded with the platform default charset. A null result from decompress
        // would make this constructor throw.
        return new String(decompress(input));
    }

    /**
     * The input is inflated in 1024-byte chunks into a stream that grows as needed. The result is
     * null only on a DataFormatException or a failure to close the stream.
     */
    static public byte[] decompress(byte[] input)
    {
        byte[] output = null;
        Inflater decompresser = new Inflater();
        decompresser.setInput(input);
        // Create an expandable byte array to hold the decompressed data
        ByteArrayOutputStream bos = new ByteArrayOutputStream(input.length);
        // Decompress the data
        byte[] buf = new byte[1024];
        while (!decompresser.finished())
        {
            try
            {
                int count = decompresser.inflate(buf);
                // Inflater.inflate returns 0 when it needs more input or a preset dictionary. The
                // loop then stops, and the bytes collected so far are returned, so truncated input
                // yields a partial array rather than null.
                if (count == 0)
                {
                    break;
                }
                bos.write(buf, 0, count);
            } catch (DataFormatException dfe)
            {
                SylavexLogger.sylavexLogger.severe(
                        "deCompressAsArray() " + dfe.getMessage());
                // end() releases the Inflater's native resources on both the error path and the
                // normal path.
                decompresser.end();
                return output;
            }
        }
        decompresser.end();
        try
        {
            bos.close();
        } catch (Exception e)
        {
            SylavexLogger.sylavexLogger.severe(
                    "deCompressAsArray() " + e.getMessage());
            return output;
        }
        // Get the decompressed data
        output = bos.toByteArray();
        return output;
    }

    /**
     * Compress data with the best compression level.
     *
     * @param input the data to compress.
     * @return the compressed data, null on error.
     */
    public static byte[] compress(byte[] input)
    {
        // A default Deflater writes zlib-wrapped data, which is the format the default Inflater in
        // decompress expects, so the two round-trip.
        Deflater compressor = new Deflater();
        compressor.setLevel(Deflater.BEST_COMPRESSION);
        // Give the compressor the data to compress
        compressor.setInput(input);
        // finish() has to come before the loop. Without it, finished() would never become true and
        // the deflate loop would not end.
        compressor.finish();
        // Create an expandable byte array to hold the compressed data
        ByteArrayOutputStream bos = new ByteArrayOutputStream(input.length);
        // Compress the data
        byte[] buf = new byte[1024];
        while (!compressor.finished())
        {
            int count = compressor.deflate(buf);
            bos.write(buf, 0, count);
        }
        compressor.end();
        try
        {
            bos.close();
        } catch (Exception e)
        {
            SylavexLogger.sylavexLogger.severe("compress() " + e.getMessage
                    ());
            return null;
        }
        // Get the compressed data
        return bos.toByteArray();

    }

    private String[] getYesNoAnswers()
    {
        if (transactionState.language != Language.FR)
        {
            if (transactionState.language == Language.EN)
            {
                return new String[]{"YES", "NO"};
            }
            if (transactionState.language == Language.DE)
            {
                return new String[]{"JA", "NEIN"};
            }
            if (transactionState.language == Language.ES)
            {
                return new String[]{"SI", "NO"};
            }
            if (transactionState.language == Language.IT)
            {
                return new String[]{"SI", "NO"};
            }
            if (transactionState.language == Language.NL)
            {
                return new String[]{"JA", "NEEN"};
            }
        }
        return new String[]{"OUI", "NON"};
    }

    /**
     * Simple concat arrays util method: appends the first element of the
     * second array to the first array.
     *
     * @param first, the first array.
     * @param second, the second array.
     */
    static private <T> T[] concatArrays(T[] first, T[] second)
    {
        // The result array is created with the runtime component type of first, so a String[]
        // stays a String[]. Only second[0] is copied, so an empty second array throws
        // ArrayIndexOutOfBoundsException. Example: {"OUI","NON"} and {"..."} give
        // {"OUI","NON","..."}.
        int len1 = first.length;
        T[] result = (T[]) Array.newInstance(first.getClass()
                .getComponentType(), len1
                + 1);
        System.arraycopy(first, 0, result, 0, len1);
        System.arraycopy(second, 0, result, len1, 1);
        return result;
    }

    static private String normalizeTlvString(DeviceApi
                                                     terminalConfig, String
                                                     hex)
    {
        TlvParser result = new TlvParser();
        List<String> unmarshalled = splitTlvTags(hex);
        for (String item : unmarshalled)
        {
            Integer.parseInt(item, 16);
        }
        return result.toString();

    }

    protected String normalizeTlvString(String hex)
    {
        return normalizeTlvString(terminalConfig, hex);
    }

    /**
     * runs the request to a WebService Utility method.
     *
     * @param request the XPDERequest
     * @return the response from the server.
     */
    protected XPDEResponse callWebMethod2(XPDERequest request) throws Exception
    {

        XPDEResponse response;

        // The capability TLV is appended to the first transaction data once; the resend below
        // finds it already there.
        addClientCapabilitiesToRequest(request);

        // The connection call uses AppConstants.defaultTimeout. Any exception it throws propagates
        // to the caller, through every recursive resend.
        response = xpdeConnection.callWebMethod(request, AppConstants
                .defaultTimeout);

        // Each early return below hands the server response back unchanged when the menu path does
        // not apply. That covers no body, a status other than INTERMEDIATE, no extended result
        // "100", no first transaction data, empty appTags, and no localization block.
        if ((response == null) || (response.responseBody == null))
        {
            return response;
        }

        ResponseBody body = response.responseBody;
        Status globalStatus = body.globalStatus;

        if ((globalStatus == null) || (globalStatus.result == null) ||
                (!globalStatus.result.contentEquals(ResultEnumeration
                .INTERMEDIATE.value)))
        {
            return response;
        }

        // Extended results are held as strings, so the check looks for the text "100", not the
        // number.
        if (!globalStatus.extendedResultList.contains(Integer.toString(100)))
        {
            return response;
        }

        TransactionData transactionData = body.transactionDataList.get(0);
        if (transactionData == null)
        {
            return response;
        }
        String countryTag = transactionData.appTags;

        if ((countryTag == null) || countryTag.isEmpty())
        {
            return response;
        }

        // The first transaction data's appTags are parsed as a TLV list. The value of tag -2064032
        // is then parsed again as a nested TLV list of menu fields.
        TlvParser countryParser = new TlvParser(countryTag);

        // country localization block
        TlvHeader countryParserTlv = countryParser.getTag(-2064032);

        if (countryParserTlv == null)
        {
            return response;
        }

        TlvParser countryLocalisationParser = new TlvParser(countryParserTlv
                .data);

        String menuMessage = null;
        String interactionType = null;
        List<String> menu = new ArrayList<String>();
        long menuStatus = 0;
        long menuTimeout = 0;

        // For repeated tags the last value wins. The exception is menu entries, which accumulate
        // in the order received. Unknown tags are logged with their hex number and skipped.
        for (TlvHeader tlvHeader : countryLocalisationParser)
        {
            switch (tlvHeader.tagNumber)
            {

                case -538869402:
                case -538803864:
                case -538803863:

                    // known tags, not used here

                    break;

                case -538803871:

                    // menu status
                    menuStatus = TlvParser.toLong(tlvHeader.data);

                    break;

                case -538803869:

                    // menu timeout
                    menuTimeout = TlvParser.toLong(tlvHeader.data);

                    break;

                case -538738331:

                    // menu entry
                    String entry = new String((tlvHeader.data));
                    menu.add(entry);

                    break;

                case -538738332:

                    // menu message
                    menuMessage = new String((tlvHeader.data));

                    break;

                case -538738334:

                    // interaction type
                    interactionType = new String((tlvHeader.data));

                    break;

                default:

                    SylavexLogger.sylavexLogger.severe("callWebMethod() " +
                            "not handled" + Integer.toHexString(tlvHeader
                            .tagNumber));

                    break;

            }
        }

        // Without an interaction type nothing can be shown, so the response goes back unchanged.
        if (interactionType == null)
        {
            SylavexLogger.sylavexLogger.severe("callWebMethod() " +
                    "mandatory TLV.INTERACTION_TYPE missing");
            return response;
        }

        // Only the "MENU" interaction is handled. Any other type falls through and returns the
        // response as received.
        switch (interactionType)
        {

            case "MENU":
                String[] letsChoice = menu.toArray(new String[0]);

                UIRequest uiRequest;
                // The menu timeout from the TLV is passed to UIRequest as received, with no unit
                // conversion, unlike the CLI_AVT timeouts that are multiplied by 1000.
                uiRequest = new UIRequest(ActionType.MENU, menuMessage,
                        menuTimeout, false, letsChoice, MessageCode.UNKNOWN);

                String menuReturn = uiCallback.postUIRequest(uiRequest);
                // The answer status is 0 for a null or empty answer, such as a timeout or cancel,
                // and 1 otherwise. It is sent back with the menu status and the chosen text.
                long menuReturnAsLong = (((menuReturn == null) || (menuReturn
                        .isEmpty
                        ())) ? 0 : 1);

                addMenuResponseToRequest(request, menuStatus, menuReturnAsLong,
                        menuReturn);

                // The same request is sent again, now carrying the menu answer. Recursion
                // continues as long as the server keeps returning an intermediate menu, and the
                // capability TLV is not added twice because it is already present.
                return callWebMethod2(request);


            default:
                break;

        }

        return response;
    }

    /**
     * Static utility method to split a string representation of TLV.
     * @param hex, the hexadecimal string representation of TLV.
     * @return the list whose elements are the tag hex representations found
     * in hex.
     */
    static private List<String> splitTlvTags(String hex)
    {
        // The string is walked in hex-character units. Each tag is one byte, unless its low five
        // bits are all set; then further bytes follow while each has its high bit set, up to four
        // bytes (2, 4, 6 or 8 characters). Only tag fields are consumed.
        List<String> result = new ArrayList<String>();
        int i = 0;
        int parsedLen;
        while (i < hex.length())
        {
            // length of the tag starting at i, in hex characters
            byte b;
            int currentPos = i;
            do
            {
                if (hex == null)
                {
                    parsedLen = -1;
                    break;
                }
                // Fewer than two characters left at the tag start gives 0. That ends the scan
                // normally, so a trailing single character is dropped.
                if (hex.length() < currentPos + 2)
                {
                    parsedLen = 0;
                    break;
                } //tag on one byte
                byte[] tmp = new byte[1];
                if (ThreadUtil.copyHexToBytes(tmp, 0, hex, currentPos, 1) !=
                        1)
                {
                    parsedLen = -1;
                    break;
                }
                b = tmp[0];

                // Example: "5A" gives 0x5A & 0x1F = 0x1A, a one-byte tag of 2 characters. "9F02"
                // gives 0x9F & 0x1F = 0x1F, so the next byte 0x02 is read; its high bit is clear,
                // so the tag is 4 characters.
                if ((b & 0x1F) != 0x1F)
                {
                    parsedLen = 2;
                    break;
                } //tag on 2 bytes
                currentPos += 2;
                if (hex.length() < currentPos + 2)
                {
                    parsedLen = -1;
                    break;
                }
                if (ThreadUtil.copyHexToBytes(tmp, 0, hex, currentPos, 1) !=
                        1)
                {
                    parsedLen = -1;
                    break;
                }
                b = tmp[0];
                if ((b & 0x80) != 0x80)
                {
                    parsedLen = 4;
                    break;
                } //tag on 3 bytes
                currentPos += 2;
                if (hex.length() < currentPos + 2)
                {
                    parsedLen = -1;
                    break;
                }
                if (ThreadUtil.copyHexToBytes(tmp, 0, hex, currentPos, 1) !=
                        1)
                {
                    parsedLen = -1;
                    break;
                }
                b = tmp[0];
                if ((b & 0x80) != 0x80)
                {
                    parsedLen = 6;
                    break;
                } //tag on 4 bytes
                currentPos += 2;
                if (hex.length() < currentPos + 2)
                {
                    parsedLen = -1;
                    break;
                }
                if (ThreadUtil.copyHexToBytes(tmp, 0, hex, currentPos, 1) !=
                        1)
                {
                    parsedLen = -1;
                    break;
                }
                b = tmp[0];
                if ((b & 0x80) != 0x80)
                {
                    parsedLen = 8;
                    break;
                }
                // A fourth tag byte with its high bit still set would make the tag longer than
                // four bytes. It is rejected as -1.
                parsedLen = -1;
                break;
            } while (false);
            // A length of 0 or -1 (bad hex, truncation or an over-long tag) stops the scan. The
            // tags found up to that point are returned.
            if (parsedLen <= 0)
            {
                break;
            }
            result.add(hex.substring(i, i + parsedLen));
            i += parsedLen;
            // skip a "00" following a one byte tag
            if ((parsedLen == 2) && (hex.length() >= i + 2) && (hex.charAt(i)
                    == '0') && hex
                    .charAt(i + 1) == '0')
            {
                i += 2;
            }
        }
        return result;

    }

    static private void addMenuResponseToRequest(final XPDERequest request,
                                                 long menuStatus, long
                                                         menuReturnAsLong,
                                                 String menuReturn)
    {

        // The method returns silently when the request, body, list or first transaction data is
        // missing. callWebMethod2 then resends without a menu answer.
        if (request == null)
        {
            return;
        }
        try
        {
            RequestBody reqBdy = request.requestBody;
            if (reqBdy == null)
            {
                return;
            }
            List<TransactionData> lst = reqBdy.transactionDataList;
            if ((lst == null) || lst.isEmpty())
            {
                return;
            }
            TransactionData transactionData = lst.get(0);
            if (transactionData == null)
            {
                return;
            }
            String appTags = transactionData.appTags;
            if (appTags == null)
            {
                appTags = "";
            }

            // The existing appTags are parsed so the localization block can be put into the list
            // with menu status, answer status and selected text, then written back as a string.
            TlvParser mainTlvs = new TlvParser(appTags);
            TlvParser countryLocalisation = new TlvParser();

            // menu status
            countryLocalisation.put(-538803871, menuStatus);

            // menu answer status
            countryLocalisation.put(-538803865, menuReturnAsLong);

            // selected menu entry
            countryLocalisation.putText(-538738331, menuReturn);

            // country localization block
            mainTlvs.put(-2064032, countryLocalisation);

            // The serialized list replaces appTags on the request object itself, so the resend in
            // callWebMethod2 carries the answer.
            transactionData.appTags = mainTlvs.toString();
        } catch (Exception e)
        {
            // Errors are only logged, so the caller still resends the request even if the answer
            // could not be added.
            SylavexLogger.sylavexLogger
                    .severe("addMenuResponseToRequest() " + e);
        }

    }

    static private void addClientCapabilitiesToRequest(final XPDERequest
                                                               request)
    {
        // The same guards as addMenuResponseToRequest apply: a missing request, body, list or
        // first entry leaves the request untouched.
        if (request == null)
        {
            return;
        }
        try
        {
            RequestBody reqBdy = request.requestBody;
            if (reqBdy == null)
            {
                return;
            }
            List<TransactionData> lst = reqBdy.transactionDataList;
            if ((lst == null) || lst.isEmpty())
            {
                return;
            }
            TransactionData transactionData = lst.get(0);
            if (transactionData == null)
            {
                return;
            }
            String appTags = transactionData.appTags;
            if (appTags == null)
            {
                appTags = "";
            }
            // A resent request already declares it
            if (new TlvParser(appTags).getTag(-538803873) != null)
            {
                return;
            }


            // A separate one-tag TLV list with MENU_CAPABLE is serialized and appended as text.
            // The existing appTags string is kept exactly as received rather than re-serialized.
            TlvParser clientCapabilities = new TlvParser();

            // client capabilities
            clientCapabilities.put(-538803873,
                    Capability.MENU_CAPABLE.longValue);


            appTags += clientCapabilities.toString();

            transactionData.appTags = appTags;
        } catch (Exception e)
        {
            SylavexLogger.sylavexLogger
                    .severe("addClientCapabilitiesToRequest() " + e);
        }
    }

    private static int getOne()
    {
        return 1;
    }

    private static void noOp()
    {
    }

    /**
     * Simple transaction reversal request. Ask for confirmation with proper
     * message depending on transaction type: REVERSAL for codeFour, CREDIT for
     * codeThree.
     *
     * @return 0 no reversal confirmed, 1 reversal confirmed, 16 transaction
     * reverse request issued by cashier
     */
    protected int reversalRefundConfirmation2()
    {
        int result;
        UIRequest request;
        String timeOut;

        String[] letsChoice = new String[]{"OUI", "NON"};

        switch (transactionState.transactionType)
        {
            // codeFour is confirmed by the merchant. A refusal marks the transaction with result 1
            // and clears the referral flag.
            case ReportCodes.codeFour:
                // The codeFour case delegates the prompt to reversalConfirmation. A refusal or
                // timeout sets transactionResult to 1, clears referralFlag and returns 0.
                if (reversalConfirmation() == 1)
                {
                    result = 1;
                } else
                {
                    transactionState.transactionResult = 1;
                    // MERCHANT_ABORT is set only when CARD_REMOVED is not already on the TVR, so a
                    // card removal recorded earlier stays the only abort cause.
                    if (!transactionState.getTransactionTvr().hasTag(DataTag
                            .CARD_REMOVED))
                    {
                        transactionState.getTransactionTvr().setTag(DataTag
                                .MERCHANT_ABORT);
                    }
                    transactionState.referralFlag = false;
                    result = 0;
                }
                break;
            case ReportCodes.codeThree:
                // The credit question reads "Choix client", "CREDIT ?" and "<amountAlpha>
                // <currencyAlpha>", each on its own line.
                String message = "Choix client" + '\n';
                message += "CREDIT ?";
                message += '\n';
                message += transactionState.amountAlpha + " "
                        + transactionState.currencyAlpha;
                message += '\n';

                // As in dealAmountValidation, modeThree adds a "..." choice and lowers the mode to
                // modeTwo, so the extra choice is offered once.
                if (transactionState.resultMode == ProtocolMode.modeThree)
                {
                    transactionState.resultMode = ProtocolMode.modeTwo;
                    letsChoice = TransactionFlow.concatArrays(letsChoice, new
                            String[]{"..."});
                }

                // The timeout comes from CLI_AVT in seconds (default 60). A non-numeric value
                // throws NumberFormatException.
                timeOut = terminalConfig.getSetting("CLI_AVT", "60");

                request = new UIRequest(ActionType.QUESTION, message,
                        (Integer.parseInt(timeOut)) * 1000, true,
                        letsChoice, MessageCode.CREDIT_QUESTION);
                String answer = uiCallback.postUIRequest(request);

                // "..." is checked first and returns 16 without touching the state. Only exact
                // "OUI" returns 1. Null, "NON" or any other text sets transactionResult to 1, sets
                // MERCHANT_ABORT unconditionally and clears referralFlag.
                if ("...".equals(answer))
                {
                    result = 16;
                } else if ((answer != null) && (answer.contentEquals
                        (letsChoice[0])))
                {
                    result = 1;
                } else
                {
                    transactionState.transactionResult = 1;
                    transactionState.getTransactionTvr().setTag(DataTag
                            .MERCHANT_ABORT);
                    transactionState.referralFlag = false;
                    result = 0;
                }
                break;
            default:
                // Any transaction type other than codeFour or codeThree gets no prompt. It is
                // logged, transactionResult is set to 1, and 0 is returned.
                if (SylavexLogger.sylavexLogger.isLoggable(Level.SEVERE))
                {
                    SylavexLogger.sylavexLogger.severe("reversalRefundConfirmation" +
                            "() should not be here");
                }
                transactionState.transactionResult = 1;
                result = 0;
                break;
        }
        return result;
    }

    /**
     * Asks the merchant to confirm the reversal.
     *
     * @return 1 reversal confirmed, 0 otherwise.
     */
    private int reversalConfirmation()
    {
        String message = "Choix commerçant" + '\n';
        message += "ANNULATION ?";
        message += '\n';

        try
        {
            // A PAN longer than 4 characters is shown with every character but the last four
            // replaced by '#'. For example "123456789012" becomes "########9012". A null or
            // shorter PAN shows nothing on that line.
            String pan = getMaskedPan();
            if ((pan != null) && (pan.length() > 4))
            {
                String temp = pan.substring(pan.length() - 4);
                while (temp.length() < pan.length())
                {
                    temp = '#' + temp;
                }
                message += temp;
            }
            message += '\n';
            message += transactionState.amountAlpha + " " + transactionState
                    .currencyAlpha;
            message += '\n';

        } catch (Exception ee)
        {
            // If building the message throws, for example in getMaskedPan, the exception is
            // logged. The question is still asked with the text built up to that point.
            if (SylavexLogger.sylavexLogger.isLoggable(Level.INFO))
            {
                SylavexLogger.sylavexLogger.info("reversalConfirmation() " + ee);
            }
        }

        String[] letsChoice = new String[]{"OUI", "NON"};

        // The question has a fixed 30-second timeout, not the CLI_AVT setting used by the credit
        // question.
        UIRequest uiRequest = new UIRequest(ActionType.QUESTION, message,
                30000L, true,
                letsChoice, MessageCode.REVERSAL_QUESTION);
        // An empty answer or a timeout returns 0, only exact "OUI" returns 1, and any other text
        // returns 0.
        String answer = uiCallback.postUIRequest(uiRequest);
        if ((answer == null) || answer.isEmpty())
        {
            // timeout
            if (SylavexLogger.sylavexLogger.isLoggable(Level.WARNING))
            {
                SylavexLogger.sylavexLogger.warning("reversalConfirmation() " +
                        "Timeout");
            }
            return 0;
        } else if (answer.contentEquals(letsChoice[0]))
        {
            // OUI
            if (SylavexLogger.sylavexLogger.isLoggable(Level.INFO))
            {
                SylavexLogger.sylavexLogger.info("reversalConfirmation() " +
                        "Reversal confirmed");
            }
            return 1;
        } else
        {
            if (SylavexLogger.sylavexLogger.isLoggable(Level.WARNING))
            {
                SylavexLogger.sylavexLogger.warning("reversalConfirmation() " +
                        "Reversal not confirmed");
            }
            return 0;
        }

    }

    /**
     * Checks whether an authorization is mandatory because of the risk
     * parameters.
     *
     * @return 1 if an authorization is mandatory, 0 otherwise.
     */
    private int isAuthMandatory()
    {

        // The first five bytes of the state's tvrBytes and of the terminal raw data are ORed into
        // one 5-byte array. Null or shorter arrays count as zeros. Example: {00,80,...} and
        // {04,00,...} give {04,80,...}.
        byte[] tagTvr4_h = transactionState.tvrBytes;
        byte[] errorTvr_h = terminalConfig.getRawData();

        byte[] tvrResult_h = new byte[5];
        for (int i = 0; i < tvrResult_h.length; i++)
        {
            if ((tagTvr4_h != null) && (tagTvr4_h.length > i))
            {
                tvrResult_h[i] = (byte) (tvrResult_h[i] | tagTvr4_h[i]);
            }
            if ((errorTvr_h != null) && (errorTvr_h.length > i))
            {
                tvrResult_h[i] = (byte) (tvrResult_h[i] | errorTvr_h[i]);
            }
        }
        // riskBlock must be exactly 5 bytes long. If it is missing or any other length, or either
        // flag set below is null, authorization is treated as mandatory (1), not as an error.
        byte[] tvrRPO_h = transactionState.riskBlock;
        if ((tvrRPO_h == null) || (tvrRPO_h.length != 5))
        {
            if (SylavexLogger.sylavexLogger.isLoggable(Level.SEVERE))
            {
                SylavexLogger.sylavexLogger.severe("isAuthMandatory()" +
                        ": bad tvrRPO");
            }
            return 1;
        }
        ByteFlagSet extendedTVR = transactionState.getTransactionTvr();
        if (extendedTVR == null)
        {
            if (SylavexLogger.sylavexLogger.isLoggable(Level.SEVERE))
            {
                SylavexLogger.sylavexLogger.severe("isAuthMandatory()" +
                        ": bad extendedTVR");
            }
            return 1;
        }
        ByteFlagSet extendedTvrRpo = transactionState.transactionStatus;
        if (extendedTvrRpo == null)
        {
            if (SylavexLogger.sylavexLogger.isLoggable(Level.SEVERE))
            {
                SylavexLogger.sylavexLogger.severe("isAuthMandatory()" +
                        ": bad extendedTVRRPO");
            }
            return 1;
        }

        // Any byte sharing a set bit with riskBlock makes authorization mandatory. For example, a
        // combined byte of 0x80 against a riskBlock byte of 0xC0 gives 0x80, which is nonzero, so
        // 1 is returned.
        for (int i = 0; i < tvrResult_h.length; i++)
        {
            if ((tvrResult_h[i] & tvrRPO_h[i]) != 0)
            {
                if (SylavexLogger.sylavexLogger.isLoggable(Level.INFO))
                {
                    SylavexLogger.sylavexLogger.info(
                            "isAuthMandatory(): RPO found: TVR EQUAL tvrRPO " +
                                    "at octet:" + i);
                }
                return 1;
            }
        }
        // After the byte check, any DataTag set both in the TVR flag set and in transactionStatus
        // also makes authorization mandatory.
        Iterator<DataTag> iterator = extendedTVR.iterator();
        while (iterator.hasNext())
        {
            DataTag tvrBit = iterator.next();
            if (extendedTvrRpo.hasTag(tvrBit))
            {
                if (SylavexLogger.sylavexLogger.isLoggable(Level.INFO))
                {
                    SylavexLogger.sylavexLogger.info(
                            "isAuthMandatory(): RPO found:" + tvrBit);
                }
                return 1;
            }
        }
        if (SylavexLogger.sylavexLogger.isLoggable(Level.INFO))
        {
            SylavexLogger.sylavexLogger.info("isAuthMandatory(): RPO not found");
        }
        // 0 is returned only when neither the byte comparison nor the tag comparison finds a
        // match. With isForcable2 this is the only case that allows forcing.
        return 0;
    }


    void dealCardRemoved()
    {
        // The card removal is recorded in the state before the message is shown. transactionResult
        // becomes 1 and CARD_REMOVED is set, which later keeps reversalRefundConfirmation2 from
        // adding MERCHANT_ABORT for codeFour.
        transactionState.transactionResult = 1;
        transactionState.getTransactionTvr().setTag(DataTag
                .CARD_REMOVED);
        // Unlike the other calls, which pass 0, this call passes the ordinal of
        // MessageCode.CARD_REMOVED as the last argument. The message then stays up through the
        // 1-second sleep.
        UiMessages.showBilingualTimed(uiCallback, "CARTE ARRACHEE",
                CardMessage.CARD_REMOVED, transactionState.language, MessageCode
                        .CARD_REMOVED.ordinal());

        ThreadUtil.sleep(1000);

    }


    /**
     * Custom processing for partial authorization.
     * @return 0/1 for abort/confirm, -1 on missing amounts
     */
    protected int dealPartialAuthorization2()
    {
        // The method returns -1 without prompting when authorizedAmount is 0 or less, or, after
        // that check, when cashbackAmount is 0 or less. Both amounts must be positive to reach the
        // question.
        int result = 0;
        if (transactionState.authorizedAmount <= 0)
        {
            if (SylavexLogger.sylavexLogger.isLoggable(Level.SEVERE))
            {
                SylavexLogger.sylavexLogger.severe(
                        "dealPartialAuthorization(): missing authorizedAmount " +
                                "!!");
            }
            result = -1;
        } else if (transactionState.cashbackAmount <= 0)
        {
            if (SylavexLogger.sylavexLogger.isLoggable(Level.SEVERE))
            {
                SylavexLogger.sylavexLogger.severe(
                        "dealPartialAuthorization(): missing remainingAmount " +
                                "!!");
            }
            result = -1;
        } else
        {
            if (SylavexLogger.sylavexLogger.isLoggable(Level.INFO))
            {
                SylavexLogger.sylavexLogger.info(
                        "dealPartialAuthorization(): authorizedAmount remainingAmount " +
                                "!!");
            }
            Currency currencyParam = new Currency
                    (transactionState.currencyAlpha, transactionState
                            .currencyFraction, transactionState.tvrIndex);
            String[] letsChoice = new String[]{"OUI", "NON"};

            // The question lists the authorized amount under "MONTANT DU PAIEMENT" and the
            // cashbackAmount under "MONTANT DU COMPLEMENT", separated by blank lines, and ends
            // with "VALIDER ?".
            String question = "Choix commerçant" + '\n';
            question += "MONTANT DU PAIEMENT";
            question += '\n';
            question += AmountFormatter2.formatAmount(transactionState
                    .authorizedAmount, currencyParam);
            question += '\n';
            question += '\n';
            question += "MONTANT DU COMPLEMENT";
            question += '\n';
            question += AmountFormatter2.formatAmount(transactionState
                    .cashbackAmount, currencyParam);
            question += '\n';
            question += '\n';
            question += "VALIDER ?";
            // The timeout comes from CLI_AVT in seconds (default 60, giving 60000 ms). A
            // non-numeric setting makes parseInt throw.
            String timeOut = terminalConfig.getSetting("CLI_AVT", "60");
            UIRequest uiRequest = new UIRequest(ActionType.QUESTION, question
                    , (Integer.parseInt(timeOut))
                    * 1000, false, letsChoice, MessageCode
                    .AMOUNT_CONFIRMATION_PROMPTED);
            String amResponse = uiCallback.postUIRequest(uiRequest);
            // Here a timeout counts as a refusal, unlike dealAmountValidation. It adds extended
            // result 30, sets PARTIAL_AUTHORIZATION_REFUSED, shows "REFUS PORTEUR" for 1 second
            // and leaves the result at 0.
            if ((amResponse == null) || (amResponse.isEmpty()))
            {
                // timeout or empty
                if (SylavexLogger.sylavexLogger.isLoggable(Level.WARNING))
                {
                    SylavexLogger.sylavexLogger.warning("dealPartialAuthorization()" +
                            " Timeout by cashier");
                }
                transactionState.addExtendedResult(30);
                transactionState.getTransactionTvr().setTag(DataTag
                        .PARTIAL_AUTHORIZATION_REFUSED);
                uiRequest = new UIRequest(ActionType.MESSAGE, "REFUS PORTEUR",
                        MessageCode
                                .USER_ABORT);
                uiCallback.postUIRequest(uiRequest);
                ThreadUtil.sleep(1000);
            } else if (!amResponse.contentEquals(letsChoice[0]))
            {
                if (SylavexLogger.sylavexLogger.isLoggable(Level.WARNING))
                {
                    SylavexLogger.sylavexLogger.warning("dealPartialAuthorization()" +
                            " Amount not confirmed by cashier");
                }
                transactionState.addExtendedResult(30);
                transactionState.getTransactionTvr().setTag(DataTag
                        .PARTIAL_AUTHORIZATION_REFUSED);
                uiRequest = new UIRequest(ActionType.MESSAGE, "REFUS PORTEUR",
                        MessageCode
                                .USER_ABORT);
                uiCallback.postUIRequest(uiRequest);
                ThreadUtil.sleep(1000);
            } else
            {
                if (SylavexLogger.sylavexLogger.isLoggable(Level.INFO))
                {
                    SylavexLogger.sylavexLogger.info("dealPartialAuthorization()" +
                            " Amount confirmed  by cashier");
                }
                // Only an exact "OUI" returns 1 and sets PARTIAL_AUTHORIZATION_ACCEPTED. No
                // extended result is added on this path.
                result = 1;
                transactionState.getTransactionTvr().setTag(DataTag
                        .PARTIAL_AUTHORIZATION_ACCEPTED);
            }
        }

        return result;
    }

}
