package com.sylavex;

import com.sylavex.common.client.callback.ActionType;
import com.sylavex.common.client.callback.UICallback;
import com.sylavex.common.client.callback.UIRequest;
import com.sylavex.common.client.model.MessageCode;
import com.sylavex.common.client.model.TransactionType;

/**
 * Provide methods to show all messages to the user.
 */
public final class UiMessages {

    /**
     * These are public button label sets. Questions in this class always use validOnly.
     */
    public static final String[] validOnly = {"VALIDER"};
    public static final String[] validCancel = {"VALIDER", "ANNULER"};

    private static String validLabel = "VALIDER";
    private static String cancelLabel = "ANNULER";

    private UiMessages() {
    }

    /**
     * Show a message.
     *
     * @param uiCallback the UI callback utility class instance
     * @param message    the message to show
     * @return always 1
     */
    private static int showMessage(UICallback uiCallback, String message) {
        // Posts the message and returns at once, without waiting.
        UIRequest request = new UIRequest(ActionType.MESSAGE, message);
        uiCallback.postUIRequest(request);
        return 1;
    }

    /**
     * showMessageWithDelay() : shows a message.
     * @param uiCallback UI callback
     * @param message text displayed
     * @param delay not used
     * @return always 1
     */
    private static int showMessageWithDelay(UICallback uiCallback, String message, int delay) {
        UIRequest request = new UIRequest(ActionType.MESSAGE, message);
        uiCallback.postUIRequest(request);
        return 1;
    }

    /**
     * A null messageCode uses the constructor without a code. The calling thread blocks for delay
     * ms, so a call on the main thread would stall the UI. A delay of 0 or less returns at once.
     */
    public static int showTimedMessage(UICallback uiCallback, String message, int delay, MessageCode messageCode) {
        if (messageCode == null) {
            UIRequest request = new UIRequest(ActionType.MESSAGE, message);
            uiCallback.postUIRequest(request);
        } else {
            UIRequest timedMessage = new UIRequest(ActionType.MESSAGE, message, messageCode);
            uiCallback.postUIRequest(timedMessage);
        }
        // blocks while the message is shown
        if (delay > 0) {
            ThreadUtil.sleep(delay);
        }
        return 1;
    }

    /**
     * showBilingualMessage() : shows  text formatted, for 2000 ms
     * @param uiCallback UI callback
     * @param text text displayed in french
     * @param message text displayed in other language if current is not Language.FR
     * @param message2 second text displayed in other language if current is not Language.FR
     * @param language current language
     * @param delay not used
     * @param code MessageCode of the message displayed
     * @return always 1
     */
    private static int showBilingualMessage(UICallback uiCallback, String text, CardMessage message, CardMessage message2, Language language , int delay, MessageCode code) {

        // A null language is not FR, so both cards are localized with it. Both must be non-null
        // whenever the language is not FR.
        String bilingualPrompt = text;
        if (language != Language.FR) {
            bilingualPrompt = bilingualPrompt + "\n" + message.localize(language) + "\n" + message2.localize(language);
        }
        // The 2000 ms display time matches the sleep below, so the caller resumes once the message
        // has run its time.
        UIRequest bilingualMessage = new UIRequest(ActionType.MESSAGE, bilingualPrompt, 2000, false, null, code);
        uiCallback.postUIRequest(bilingualMessage);
        // blocks while the message is shown
        ThreadUtil.sleep(2000);

        return 1;
    }
    /**
     * showBilingualMessageDefault() : calls showBilingualInfo without delay
     * @param uiCallback UI callback
     * @param text text displayed
     * @param message text displayed in other language if current is not Language.FR
     * @param language current language
     * @return always 1
     */
    private static int showBilingualMessageDefault(UICallback uiCallback, String text, CardMessage message, Language language) {
        int delay = 0;

        // With a delay of 0, the message is posted and the method returns without blocking.
        return showBilingualInfo(uiCallback, text, message, language, delay, MessageCode.UNKNOWN);
    }

    public static int showBilingualTimed(UICallback uiCallback, String text, CardMessage message, Language language, int delay) {
       return showBilingualInfo(uiCallback, text, message, language, delay, MessageCode.UNKNOWN);
    }

    /**
     * showDeclinedType() : displays that the transaction type is declined, with a VALIDER button
     * @param uiCallback a callback object passed each time ui action should occur
     */
    public static void showDeclinedType(UICallback uiCallback) {

        String message = "TYPE TRANS REFUS";
        // Shows a question with only a VALIDER button and a 30000 ms timeout. The method returns
        // as soon as it is posted.
        UIRequest kiki = new UIRequest(ActionType.QUESTION, message, 30000, false, validOnly, MessageCode.TRANSACTION_TYPE_DECLINED);
        uiCallback.postUIRequest(kiki);
    }

    private static void showMessageFromCode(UICallback uiCallback, CardMessage message, Language language) {
        int delay = 0;
        MessageCode messageCode = null;
        // Unlike the bilingual methods, the card is localized even for FR. message must be
        // non-null.
        String readableMessage =  message.localize(language);
        showMessageNow(uiCallback, readableMessage, delay, messageCode);
    }

    private static void showMessageFromCodeTimed(UICallback uiCallback, CardMessage message, Language language , int delay) {

        MessageCode messageCode = null;
        String readableMessage =  message.localize(language);
        showMessageNow(uiCallback, readableMessage, 0, messageCode);

    }
    /**
     * showDeclined() : displays that the transaction is declined
     * @param uiCallback UI callback
     * @param language current language
     * @param transactionType type of transaction
     */
    public static void showDeclined(UICallback uiCallback, Language language,  TransactionType transactionType) {
        // The caller blocks for 1000 ms after posting the declined message.
        int defaultDelay = 1000;
        String message;
        CardMessage card;
        MessageCode messageCode;
        // As in any Java enum switch, a null transactionType throws NullPointerException.
        switch (transactionType) {
            case CREDIT: case CREDIT_VAD: case VAD_CREDIT:
                message = "CREDIT REFUSE";
                card = CardMessage.REFUND_DENIED;
                messageCode = MessageCode.CREDIT_DECLINED;
                break;
            case VOID: case VAD_VOID: case VOID_VAD:
                message = "ANNUL REFUSEE";
                card = CardMessage.CANCEL_DENIED;
                messageCode = MessageCode.REVERSAL_DECLINED;
                break;
            default:
                message = "PAIEMENT REFUSE";
                card = CardMessage.DECLINED;
                messageCode = MessageCode.PAYMENT_DECLINED;
                break;
        }
        showBilingualInfo(uiCallback, message, card, language, defaultDelay, messageCode);
    }

    public static void showAccepted(UICallback uiCallback, Language language, TransactionType transactionType, boolean touchSignature, boolean cymMagic) {
        // Every type not listed below falls into default. Credit and void types show their own
        // text unless cymMagic is set, which shows the payment text instead. All of them send
        // PAYMENT_ACCEPTED.
        switch (transactionType) {
            default:
                if (!touchSignature) {
                    showBilingualInfo(uiCallback, "PAIEMENT ACCEPTE", CardMessage.APPROVED, language,500, MessageCode.PAYMENT_ACCEPTED);
                } else {
                    // The signature case shows two cards for 2000 ms, where the plain acceptance
                    // shows one card for 500 ms.
                    String bilingualPrompt = "PAIEMENT ACCEPTE\nSIGNATURE";
                    CardMessage card = CardMessage.APPROVED;
                    CardMessage card2 = CardMessage.SIGNATURE;
                    MessageCode messageCode = MessageCode.PAYMENT_ACCEPTED_WITH_SIGNATURE;
                    if (language != Language.FR) {
                        bilingualPrompt = bilingualPrompt + "\n" + card.localize(language) + "\n" + card2.localize(language);
                    }
                    // The 2000 ms display time matches the sleep below.
                    UIRequest bilingualMessage = new UIRequest(ActionType.MESSAGE, bilingualPrompt, 2000, false, null, messageCode);
                    uiCallback.postUIRequest(bilingualMessage);
                    // blocks while the message is shown
                    ThreadUtil.sleep(2000);
                }
                break;

            case CREDIT:
            case CREDIT_VAD:
            case VAD_CREDIT:
                if (cymMagic) {
                    showBilingualInfo(uiCallback, "PAIEMENT ACCEPTE", CardMessage.APPROVED, language, 500, MessageCode.PAYMENT_ACCEPTED);
                } else {
                    showBilingualInfo(uiCallback, "CREDIT ACCEPTE", CardMessage.REFUND_APPROVED, language, 500, MessageCode.PAYMENT_ACCEPTED);
                }
                break;
            case VOID:
            case VAD_VOID:
            case VOID_VAD:
                if (cymMagic) {
                    showBilingualInfo(uiCallback, "PAIEMENT ACCEPTE", CardMessage.APPROVED, language, 500, MessageCode.PAYMENT_ACCEPTED);
                } else {
                    showBilingualInfo(uiCallback, "ANNULATION ACCEPTEE", CardMessage.CANCEL_APPROVED,  language, 500, MessageCode.PAYMENT_ACCEPTED);
                }
                break;

            }
    }

    /**
     * showQuestion() : shows a question, transaction declined etc.
     * @param uiCallback a callback object passed each time ui action should occur
     * @param message Text displayed in french
     * @param message2 Text displayed in other language if current is not Language.FR
     * @param language Current language
     * @param delay The timeout of the question
     * @param messageCode MessageCode message displayed
     */
    public static void showQuestion(UICallback uiCallback, String message, CardMessage message2, Language language, int delay, MessageCode messageCode) {

        String question = message;
        // The second line is added only when message2 and language are both non-null and the
        // language is not FR. Here a null language means French only. The question is posted
        // without blocking, and delay is its timeout in ms.
        if (message2 != null && language != null) {
            if (language != Language.FR) {
                question = question + "\n" + message2.localize(language);
            }
        }
        UIRequest kiki = new UIRequest(ActionType.QUESTION, question, delay, false, validOnly, messageCode);
        uiCallback.postUIRequest(kiki);

    }

    /**
     * showBilingualInfo() : shows a bilingual message and waits for the given delay
     * @param uiCallback a callback object passed each time ui action should occur
     * @param text Text displayed in french
     * @param message Text displayed in other language if current is not Language.FR
     * @param language Current language
     * @param delay The time to wait after the message is shown
     * @param messageCode MessageCode message displayed
     */
    private static int showBilingualInfo(UICallback uiCallback, String text, CardMessage message, Language language , int delay, MessageCode messageCode) {

        String bilingualPrompt = text;
        // A null language is not FR, so message must be non-null in that case as well.
        if (language != Language.FR) {
            bilingualPrompt = bilingualPrompt + "\n" + message.localize(language);
        }
        UIRequest bilingualMessage = new UIRequest(ActionType.MESSAGE, bilingualPrompt, delay, false, null, messageCode);
        uiCallback.postUIRequest(bilingualMessage);
        // blocks while the message is shown
        if (delay > 0) {
            ThreadUtil.sleep(delay);
        }
        return 1;
    }

    /**
     * showMessageNow() : show a given message.
     * @param uiCallback a callback object passed each time ui action should occur
     * @param message text displayed
     * @param delay delay before next message
     * @param messageCode MessageCode message displayed
     */
    public static void showMessageNow(UICallback uiCallback, String message, int delay, MessageCode messageCode) {
        showTimedMessage(uiCallback, message, delay, messageCode);
    }
}
