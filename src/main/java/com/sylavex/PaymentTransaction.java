/*
 * Holds the state of one card payment as it passes through a series of XPDE responses: open,
 * terminal risk management, authorization and completion, plus duplicate, ticket and print
 * replies. Each of these is decoded into plain fields by its own setter. Every response setter
 * stores its response in rawOpenResponse and copies the global status result. The four main
 * setters then take the first TransactionData and walk its app and EMV TLV hex strings tag by tag
 * with TlvParser, logging tags they do not handle. Later steps read what earlier ones left: the
 * risk step turns tvr flags into tvrBytes bits, and the authorization step derives authResultCode
 * and secondaryResult from tvr. A field a response does not carry keeps its previous value until
 * reset() clears the per-response state.
 */
package com.sylavex;

import com.sylavex.common.nepsa.utils.SylavexLogger;
import com.sylavex.common.nepsa.xml.simplexml.xpde.ADF;
import com.sylavex.common.nepsa.xml.simplexml.xpde.AmountData;
import com.sylavex.common.nepsa.xml.simplexml.xpde.CardData;
import com.sylavex.common.nepsa.xml.simplexml.xpde.Context;
import com.sylavex.common.nepsa.xml.simplexml.xpde.Customer;
import com.sylavex.common.nepsa.xml.simplexml.xpde.EntryModeEnumeration;
import com.sylavex.common.nepsa.xml.simplexml.xpde.MeanOfPayment;
import com.sylavex.common.nepsa.xml.simplexml.xpde.MeanOfPaymentComplementaryData;
import com.sylavex.common.nepsa.xml.simplexml.xpde.PrintOutput;
import com.sylavex.common.nepsa.xml.simplexml.xpde.ResponseBody;
import com.sylavex.common.nepsa.xml.simplexml.xpde.ResultEnumeration;
import com.sylavex.common.nepsa.xml.simplexml.xpde.Status;
import com.sylavex.common.nepsa.xml.simplexml.xpde.SystemTransactionIdentifier;
import com.sylavex.common.nepsa.xml.simplexml.xpde.TransactionData;
import com.sylavex.common.nepsa.xml.simplexml.xpde.TransactionIdentifierData;
import com.sylavex.common.nepsa.xml.simplexml.xpde.XPDEResponse;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;

/**
 * Nothing in the class guards concurrent access. Public fields and setters both change the same
 * state, so one thread should drive an instance through its steps, and a field written directly
 * bypasses any parsing the setters do.
 */
public final class PaymentTransaction {
    private static int maxAttempts = 3;
    private static int noValue = -1;
    private static int scratchCounter;
    private static int retryStep = 1;
    private static int reserveCount;
    private static int stepSize = 1;
    private static int maxStep = 2;
    public String appTlvRaw;
    public String emvTlvRaw;
    public String terminalTlvRaw;
    public String authTlvRaw;
    public String pinData;
    public String riskData;
    public String issuerData;
    public String cryptogramData;
    public String secondaryData;
    public String aid;
    public String applicationLabel;
    public String preferredName;
    public String priorityIndicator;
    public String languagePreference;
    public String issuerCodeTableIndex;
    public String appVersionNumber;
    /**
     * Stored by setListener and handed back by getListener; no other method reads it.
     */
    public AppContext listener;
    public String authorizationCode;
    public String authResponseCode;
    public String issuerAuthData;
    public String arqc;
    public String iad;
    public String cvmResults;
    /**
     * Raw bytes of tag 14672697. The risk and authorization steps both write it, so it holds the
     * value from whichever of the two was parsed last.
     */
    public byte[] riskBlock;
    /**
     * Rebuilt from the hex of tag 14672698 by the risk and authorization steps; it stays null
     * until one of them carries the tag.
     */
    public ByteFlagSet transactionStatus;
    public byte[] rawResponse;
    /**
     * Hex of the date tag followed by hex of the time tag from the open response's EMV tags. It is
     * only written when both tags are present in the same response.
     */
    public String combinedTag;
    /**
     * Hex of EMV tag 40706 from the open response; the authorization step recognises the same tag
     * but skips it, so this keeps the open value.
     */
    public String sequenceNumber;
    public String amountAlpha;
    public String responseData;
    /**
     * Written by the open step from app tag 14672485 and then from EMV tag 40731, and again by the
     * risk step from EMV tag 40731. The last of these that is present wins. The risk step only
     * reads it again in log text.
     */
    public long floorLimit;
    public String terminalId;
    public String merchantId;
    public String acquirerId;
    public byte[] tacDefault;
    public byte[] tacDenial;
    public byte[] tacOnline;
    public String targetPercentage;
    public String maxTargetPercentage;
    public String thresholdValue;
    public String tdol;
    public String ddol;
    private XPDEResponse lastResponse;
    /**
     * The list last passed to setOpenTlvList, kept as the same object; reset() drops it.
     */
    private List<TlvHeader> tlvList;
    private List<TlvHeader> tlvListB;
    private List<TlvHeader> tlvListC;
    private List<TlvHeader> tlvListD;
    private List<TlvHeader> tlvListE;
    private boolean pinRequired;
    /**
     * Like the other message lists below, it is whatever list the matching setter stored. The
     * getter returns that same object and null until a setter has been called.
     */
    private ArrayList<String> errorCodes;
    private ArrayList<String> warningList;
    private ArrayList<String> infoList;
    private ArrayList<String> statusList;
    private ArrayList<String> noteList;
    /**
     * App tag extension hex taken from the first ADF of the open response. The open step parses it
     * after the transaction's own tags, so its values override those.
     */
    private String aidAppTags;
    private String aidEmvTags;
    private String unusedText;
    /**
     * Payment transaction identifier from the open response; only the open step writes it.
     */
    private String transactionId;
    /**
     * Cumulative amount from the risk response; in this class it only appears in the floor-limit
     * log message.
     */
    private long cumulativeAmount;
    private String terminalRiskData;
    /**
     * Full hex of the version tag in the app tag extension; appVersionNumber is cut from its tail.
     */
    private String appVersionRaw;
    private boolean unusedFlag;
    public byte[] dataBlockA;
    public byte[] dataBlockB;
    public byte[] dataBlockC;
    public byte[] dataBlockD;
    public byte[] dataBlockE;
    public byte[] dataBlockF;
    public byte[] dataBlockG;
    public byte[] dataBlockH;
    public byte[] dataBlockI;
    public byte[] dataBlockJ;
    public byte[] dataBlockK;
    public byte[] dataBlockL;
    private int unusedCount;
    private boolean unusedFlagTwo;
    private String unusedTextTwo;
    /**
     * Raw bytes of tag 14672756 in the open response. The risk, authorization and completion steps
     * store the same tag in dataBlockK, dataBlockL and completionBytes instead.
     */
    private byte[] extendedBytes;
    /**
     * completionBytes and completionBytesCopy are set to the very same array from tag 14672756 of
     * the completion response, so a change through one is visible through the other.
     */
    private byte[] completionBytes;
    private byte[] completionBytesCopy;
    public ADF adfInfo;
    public String merchantCode;
    public boolean complete;
    public String sequenceId;
    public EntryModeEnumeration entryMode;
    public int attemptCount;
    /**
     * Holds whichever response a response setter stored last, not only the open response. Every
     * setter from open to print writes it first, and getTransactionLocalTime reads from it.
     */
    public XPDEResponse rawOpenResponse;
    /**
     * The four step responses below are each written only by their own setter and nulled by
     * reset(); rawOpenResponse follows all of them.
     */
    public XPDEResponse openResponse;
    public XPDEResponse riskResponse;
    public XPDEResponse authResponse;
    public XPDEResponse completionResponse;
    /**
     * Starts as globalStatus.result of each response. A result-code app tag 14672409 in the same
     * response then replaces it with SUCCESS, REFUSED or ERROR.
     */
    public String globalResult;
    /**
     * Integer codes from globalStatus.extendedResultList. The four step setters add to it without
     * duplicates, while the duplicate, ticket and print setters replace it outright.
     */
    public List<Integer> extendedResults;
    /**
     * French until setLanguage or setLanguageCode changes it; setLanguageCode falls back to French
     * for codes it does not know.
     */
    public Language language = Language.FR;
    public boolean defaultFlag = false;
    /**
     * -1 until setRetryCounter is called; nothing else in the class changes it.
     */
    public int retryCounter = -1;
    public int pinAttempt = 0;
    public int state = StateCodes.initial;
    /**
     * Flag set rebuilt whole from the hex of app tag 14672642 whenever a response carries it. The
     * risk and authorization steps query it with hasTag afterwards, so a response without the tag
     * is judged on the flags of an earlier one.
     */
    public ByteFlagSet tvr;
    /**
     * Stays null until a response carries app tag -538738378. The risk step sets it to null before
     * parsing, so after that step it reflects only the risk response.
     */
    public ByteFlagSet tsi;
    /**
     * Five zero bytes at first. The risk step ORs bits into it from tvr flags, and the risk and
     * authorization steps replace the array wholesale with the data of EMV tag 149 when present.
     */
    public byte[] tvrBytes;
    public int cdaResult;
    /**
     * -1 means unset. Result-code tag 14672409 sets 0 for result 1 (except in the open step, which
     * leaves it alone on success) and 1 for anything else. The completion step presets 1 before
     * parsing.
     */
    public int transactionResult;
    public String printOutput;
    public String receiptTextA;
    public String receiptTextB;
    public String receiptTextC;
    public String signature;
    public String cardholderInfo;
    public String receiptTextD;
    public String aidName;
    public String terminalRiskInfo;
    public String transactionNote;
    public TlvHeader pinTlvRequest;
    /**
     * -1 means not received; only the authorization step's tag -538803909 sets it, and
     * cashbackAmount likewise from tag -538803908.
     */
    public long authorizedAmount;
    public long cashbackAmount;
    private List<String> messageList;
    public boolean cvmRequired;
    public boolean offlineFlag;
    public boolean forcedFlag;
    public boolean referralFlag;
    public boolean allowForce;
    public boolean declinedFlag;
    public boolean finishedFlag;
    /**
     * Set by the authorization step: 2 for referral, refused or forbidden, 1 for partial or plain
     * approval, and -1 for an incident. A setter can also change it directly.
     */
    public int authResultCode;
    public int secondaryResult;
    /**
     * Grows by appending cryptogramHex and cryptogramCode each time the authorization step meets
     * their tags. Nothing here clears it, so a second authorization response appends to the first.
     */
    private String appCryptogramText;
    public String cryptogramInfoText;
    public String cryptogramHex;
    public String cryptogramCode;
    public TlvHeader pinTlv;
    public TlvHeader tlvEntry;
    public String transactionTypeCode;
    public boolean onlinePinValid;
    public String languageTag;
    public String pendingText;
    public ResponseCodes cardEntry;
    /**
     * Members the flows and the request factory use: resultMode is a ProtocolMode code; open asks
     * for a forced online payment; partialCancellationType (-1 = unset) decides tag DFE219 before
     * transactionResult; the *Tags strings are already-encoded TLV hex appended to a request's
     * appTags/emvTags; notificationContact/notificationMode (1 = e-mail) address a notification.
     */
    public int resultMode;
    public boolean open;
    public int partialCancellationType = -1;
    public String cardApplicationTags;
    public String completionAppTags;
    public String receivedAppTags;
    public String riskAppTags;
    public String riskEmvTags;
    public String authorizationAppTags;
    public String notificationContact;
    public int notificationMode;
    public boolean inProgress;
    public boolean pinBlocked;
    public String paymentIdentifier;
    public String ephemeralKey;
    public String maskedAccount;
    public String expiryDate;
    public String transactionKind;
    /**
     * True only when the ten-argument constructor receives mode 6 or 7.
     */
    public boolean contactless;
    private boolean fallback;
    private boolean interfaceFlag;
    private boolean chipDeclined;
    private boolean refundOnly;
    /**
     * A ReportCodes value chosen from the constructor's mode; the no-argument constructor leaves
     * it 0.
     */
    public int transactionType;
    public long amount;
    public String currencyAlpha;
    public int currencyFraction;
    /**
     * Taken from the constructor, then replaced by tag 14672425 of the open response's app tag
     * extension when that tag is present.
     */
    public int tvrIndex;
    public String referenceCode;
    public String referenceTransactionId;
    /**
     * ResultCodes.initial after the ten-argument constructor, 0 after the no-argument one or
     * reset(), otherwise whatever setResultStage stored.
     */
    private int resultStage;

    /**
     * Sets the same defaults as the ten-argument constructor but leaves transactionType, amount,
     * currency fields, references and resultStage at Java's zero or null values. Callers then fill
     * them through setters or public fields.
     */
    public PaymentTransaction() {
        int flag = GlobalFlags.value;
        this.tvr = new ByteFlagSet();
        this.tsi = null;
        this.tvrBytes = new byte[5];
        this.cdaResult = -1;
        this.transactionResult = -1;
        this.printOutput = "";
        this.receiptTextA = "";
        this.receiptTextB = "";
        this.receiptTextC = "";
        this.signature = null;
        this.cardholderInfo = null;
        this.receiptTextD = null;
        this.aidName = null;
        this.terminalRiskInfo = null;
        this.transactionNote = null;
        this.pinTlvRequest = null;
        this.authorizedAmount = -1L;
        this.cashbackAmount = -1L;
        this.messageList = new ArrayList<String>();
        this.cvmRequired = false;
        this.offlineFlag = false;
        this.forcedFlag = false;
        this.referralFlag = false;
        this.allowForce = false;
        this.declinedFlag = false;
        this.finishedFlag = false;
        this.authResultCode = -1;
        this.secondaryResult = -1;
        this.appCryptogramText = "";
        this.cryptogramInfoText = "";
        this.cryptogramHex = "";
        this.cryptogramCode = "";
        this.pinTlv = null;
        this.tlvEntry = null;
        this.transactionTypeCode = "";
        this.onlinePinValid = false;
        this.languageTag = "";
        this.pendingText = "";
        this.cardEntry = null;
        this.inProgress = false;
        this.pinBlocked = false;
        this.paymentIdentifier = null;
        this.ephemeralKey = null;
        this.maskedAccount = null;
        this.expiryDate = null;
        this.transactionKind = null;
        this.contactless = false;
        this.fallback = false;
        this.interfaceFlag = false;
        this.chipDeclined = false;
        this.refundOnly = false;
    }

    /**
     * Stores currency as currencyFraction, alpha as currencyAlpha, receipt as receiptTextD,
     * msgCode as transactionKind and blocked as pinBlocked. The contactless flag and
     * transactionType are derived from mode.
     */
    public PaymentTransaction(int mode, long amount, int currency, String alpha, int tvrIndex, String ref, String refId, boolean blocked, String receipt, String msgCode) {
        int flag = GlobalFlags.value;
        this.tvr = new ByteFlagSet();
        this.tsi = null;
        this.tvrBytes = new byte[5];
        this.cdaResult = -1;
        this.transactionResult = -1;
        this.printOutput = "";
        this.receiptTextA = "";
        this.receiptTextB = "";
        this.receiptTextC = "";
        this.signature = null;
        this.cardholderInfo = null;
        this.receiptTextD = null;
        this.aidName = null;
        this.terminalRiskInfo = null;
        this.transactionNote = null;
        this.pinTlvRequest = null;
        this.authorizedAmount = -1L;
        this.cashbackAmount = -1L;
        this.messageList = new ArrayList<String>();
        this.cvmRequired = false;
        this.offlineFlag = false;
        this.forcedFlag = false;
        this.referralFlag = false;
        this.allowForce = false;
        this.declinedFlag = false;
        this.finishedFlag = false;
        this.authResultCode = -1;
        this.secondaryResult = -1;
        this.appCryptogramText = "";
        this.cryptogramInfoText = "";
        this.cryptogramHex = "";
        this.cryptogramCode = "";
        this.pinTlv = null;
        this.tlvEntry = null;
        this.transactionTypeCode = "";
        this.onlinePinValid = false;
        this.languageTag = "";
        this.pendingText = "";
        this.cardEntry = null;
        this.inProgress = false;
        this.pinBlocked = false;
        this.paymentIdentifier = null;
        this.ephemeralKey = null;
        this.maskedAccount = null;
        this.expiryDate = null;
        this.transactionKind = null;
        this.contactless = false;
        this.fallback = false;
        this.interfaceFlag = false;
        this.chipDeclined = false;
        this.refundOnly = false;
        // modes 6 and 7 are the contactless variants of modes 1 and 3
        if (mode == 6 || mode == 7) {
            this.contactless = true;
        }
        // Modes 1 to 8 each map to a ReportCodes value, with 6 sharing 1's code and 7 sharing 3's.
        // Any other mode, for example 0 or 9, falls to codeOne. Worked case: mode 7 sets
        // contactless and transactionType codeFour.
        switch (mode) {
            case 1:
            case 6: {
                this.transactionType = ReportCodes.codeTwo;
                break;
            }
            case 2: {
                this.transactionType = ReportCodes.codeThree;
                break;
            }
            case 3:
            case 7: {
                this.transactionType = ReportCodes.codeFour;
                break;
            }
            case 4: {
                this.transactionType = ReportCodes.codeFive;
                break;
            }
            case 5: {
                this.transactionType = ReportCodes.codeSix;
                break;
            }
            case 8: {
                this.transactionType = ReportCodes.codeNine;
                break;
            }
            default: {
                this.transactionType = ReportCodes.codeOne;
                break;
            }
        }
        this.amount = amount;
        this.currencyAlpha = alpha;
        this.currencyFraction = currency;
        this.tvrIndex = tvrIndex;
        this.referenceCode = ref;
        this.referenceTransactionId = refId;
        this.pinBlocked = blocked;
        this.receiptTextD = receipt;
        this.transactionKind = msgCode;
        // Only this constructor sets resultStage to ResultCodes.initial; the no-argument one
        // leaves it 0.
        this.resultStage = ResultCodes.initial;
    }

    private void setLanguage(final Language language) {
        this.language = language;
    }

    /**
     * Reads the first means of payment of the given transaction data. It copies its identifier
     * only when pinBlocked is already true, so setPinBlocked or the constructor must run first.
     * The masked account and expiry are always copied when a first entry exists.
     */
    private void retrieveCardInfo2(final TransactionData transactionData) {
        try {
            if (transactionData != null && transactionData.customer != null) {
                final List<MeanOfPayment> meanOfPaymentList = transactionData.customer.meanOfPaymentList;
                if (meanOfPaymentList != null && !meanOfPaymentList.isEmpty()) {
                    final MeanOfPayment meanOfPayment = meanOfPaymentList.get(0);
                    if (this.pinBlocked) {
                        this.paymentIdentifier = meanOfPayment.identifier;
                    }
                    this.maskedAccount = meanOfPayment.maskedAccountIdentifier;
                    this.expiryDate = meanOfPayment.expirationDate;
                    // The expiry keeps everything before the first 'T'. Without a 'T', indexOf
                    // gives -1 and substring throws; the catch below logs it and expiryDate keeps
                    // the untrimmed value already stored.
                    if (this.expiryDate != null) {
                        this.expiryDate = this.expiryDate.substring(0, this.expiryDate.indexOf('T'));
                    }
                }
            }
        }
        catch (Exception ex) {
            if (SylavexLogger.sylavexLogger.isLoggable(Level.SEVERE)) {
                SylavexLogger.sylavexLogger.severe("retrieveCardInfo() " + ex);
            }
        }
    }

    private List<TlvHeader> getTlvList() {
        return this.tlvList;
    }

    private String getAppTagsExtension() {
        return this.aidAppTags;
    }

    private String getEmvTagsExtension() {
        return this.aidEmvTags;
    }

    private String getTransactionIdentifier() {
        return this.transactionId;
    }

    private String getTerminalRiskData() {
        return this.terminalRiskData;
    }

    /**
     * Builds a multi-line text dump grouped under AID, transaction, amount, terminal and other
     * headings. Unset fields print as "null", the three TAC arrays are shown as hex, and the local
     * time comes from the most recently stored response.
     */
    private String describeData() {
        final String aidLine = "aid: " + this.aid + "\n";
        final String labelLine = "label: " + this.applicationLabel + "\n";
        final String preferredNameLine = "preferredName: " + this.preferredName + "\n";
        final String priorityLine = "priorityIndicator: " + this.priorityIndicator + "\n";
        final String languageLine = "languagePreference: " + this.languagePreference + "\n";
        final String codeTableLine = "issuerCodeTableIndex: " + this.issuerCodeTableIndex + "\n";
        final String appTagsLine = "aidAppTagExtensionList: " + this.aidAppTags + "\n";
        final String emvTagsLine = "aidEmvTagExtensionList: " + this.aidEmvTags + "\n";
        final String versionLine = "applicationVersionNumber: " + this.appVersionNumber + "\n";
        final String statusLine = "globalStatus: " + this.globalResult + "\n";
        final String transactionIdLine = "Transaction identifier: " + this.transactionId + "\n";
        final String localTimeLine = "Transaction local time: " + this.getTransactionLocalTime() + "\n";
        final String authorizedAmountLine = "Authorized amount: " + this.authorizedAmount + "\n";
        final String amountLine = "Amount: " + this.amount + "\n";
        final String amountAlphaLine = "Amount alpha: " + this.amountAlpha + "\n";
        final String currencyAlphaLine = "Currency alpha: " + this.currencyAlpha + "\n";
        final String currencyFractionLine = "Currency fraction: " + this.currencyFraction + "\n";
        final String terminalIdLine = "Terminal identifier: " + this.terminalId + "\n";
        final String riskDataLine = "terminalRiskManagementData: " + this.terminalRiskData + "\n";
        final String merchantIdLine = "Merchant identifier: " + this.merchantId + "\n";
        final String acquirerIdLine = "Acquirer identifier: " + this.acquirerId + "\n";
        final String tacDefaultLine = "TAC default: " + ByteUtils.toHexString(this.tacDefault) + "\n";
        final String tacDenialLine = "TAC Denial: " + ByteUtils.toHexString(this.tacDenial) + "\n";
        final String tacOnlineLine = "TAC Online: " + ByteUtils.toHexString(this.tacOnline) + "\n";
        final String targetLine = "Target percentage used in random selection: " + this.targetPercentage + "\n";
        final String maxTargetLine = "Max target percentage used in random selection: " + this.maxTargetPercentage + "\n";
        final String thresholdLine = "Threshold value used in random selection: " + this.thresholdValue + "\n";
        final String tdolLine = "TDOL: " + this.tdol + "\n";
        final String ddolLine = "DDOL: " + this.ddol + "\n";
        return "AID data: \n" + aidLine + labelLine + preferredNameLine + priorityLine + languageLine + codeTableLine
                + appTagsLine + emvTagsLine + versionLine + statusLine + "Transaction data: \n" + transactionIdLine
                + localTimeLine + authorizedAmountLine + "Amount data: \n" + amountLine + amountAlphaLine
                + currencyAlphaLine + currencyFractionLine + "Terminal data: \n" + terminalIdLine + riskDataLine
                + "Other data: \n" + merchantIdLine + acquirerIdLine + tacDefaultLine + tacDenialLine + tacOnlineLine
                + targetLine + maxTargetLine + thresholdLine + tdolLine + ddolLine;
    }

    private int checkAuthMandatory() {
        int n;
        if (SylavexLogger.sylavexLogger.isLoggable(Level.ALL)) {
            SylavexLogger.sylavexLogger.severe("isAuthMandatory(): bad tvr");
            n = -1;
        }
        else {
            n = -1;
        }
        return n;
    }

    private String getExtraData() {
        return this.terminalRiskInfo;
    }

    private String getMerchantCode() {
        return this.merchantCode;
    }

    private int getRetryCounter() {
        return this.retryCounter;
    }

    /**
     * Puts the transaction back to the unset result -1 along with clearing the entry mode.
     */
    private void resetEntryMode() {
        this.entryMode = null;
        this.transactionResult = -1;
    }

    private void setPinBlocked(final boolean pinBlocked) {
        this.pinBlocked = pinBlocked;
    }

    private void setAid(final String aid) {
        this.aid = aid;
    }

    private void setIssuerAuthData(final String issuerAuthData) {
        this.issuerAuthData = issuerAuthData;
    }

    /**
     * Maps a two-letter code, case-insensitively, to a Language. An unknown code is logged and
     * falls back to French, while a null or empty code only logs and leaves the current language
     * as it is.
     */
    private void setLanguageCode(final String s) {
        if (s != null && !s.isEmpty()) {
            // Lower-casing means "EN" and "En" match the same case as "en".
            switch (s.toLowerCase()) {
                // "fr" breaks out of the switch to the French assignment shared with unknown
                // codes.
                case "fr":
                    break;
                case "en":
                    this.language = Language.EN;
                    return;
                case "de":
                    this.language = Language.DE;
                    return;
                case "es":
                    this.language = Language.ES;
                    return;
                case "it":
                    this.language = Language.IT;
                    return;
                // An unknown code breaks out too, so after logging it still reaches the French
                // assignment.
                default:
                    if (SylavexLogger.sylavexLogger.isLoggable(Level.SEVERE)) {
                        SylavexLogger.sylavexLogger.severe("setSelectedLanguageCode(): unknown language -> let's use French :" + s);
                    }
                    break;
            }
            this.language = Language.FR;
        }
        else if (SylavexLogger.sylavexLogger.isLoggable(Level.SEVERE)) {
            SylavexLogger.sylavexLogger.severe("setSelectedLanguageCode(): empty parameter");
        }
    }

    private void setReceiptTextB(final String receiptTextB) {
        this.receiptTextB = receiptTextB;
    }

    private void setSignature(final String signature) {
        this.signature = signature;
    }

    private void setReferenceCode(final String referenceCode) {
        this.referenceCode = referenceCode;
    }

    private void setMaskedAccount(final String maskedAccount) {
        this.maskedAccount = maskedAccount;
    }

    private void setExpiryDate(final String expiryDate) {
        this.expiryDate = expiryDate;
    }

    private void setPaymentIdentifier(final String paymentIdentifier) {
        this.paymentIdentifier = paymentIdentifier;
    }

    public final ByteFlagSet getTransactionStatus() {
        return this.transactionStatus;
    }

    public final boolean isDeclined() {
        return this.declinedFlag;
    }

    public final int getResultStage() {
        return this.resultStage;
    }

    public final boolean isFallback() {
        return this.fallback;
    }

    public final boolean isRefundOnly() {
        return this.refundOnly;
    }

    /**
     * Returns the stored list itself, not a copy, and null before setErrorCodes is called; the
     * other list getters behave the same way.
     */
    public final ArrayList<String> getErrorCodes() {
        return this.errorCodes;
    }

    public final ArrayList<String> getStatusList() {
        return this.statusList;
    }

    public final boolean isInterface() {
        return this.interfaceFlag;
    }

    public final boolean isChipDeclined() {
        return this.chipDeclined;
    }

    public final boolean isPinRequired() {
        return this.pinRequired;
    }

    public final ArrayList<String> getWarnings() {
        return this.warningList;
    }

    public final ArrayList<String> getInfos() {
        return this.infoList;
    }

    public final ArrayList<String> getNoteList() {
        return this.noteList;
    }

    /**
     * Recreates an empty flag set if tvr was nulled through the public field, so callers never get
     * null here.
     */
    public final ByteFlagSet getTransactionTvr() {
        if (this.tvr == null) {
            this.tvr = new ByteFlagSet();
        }
        return this.tvr;
    }

    /**
     * May be null: tsi is only set when a response carries its tag, and the risk step clears it
     * first.
     */
    public final ByteFlagSet getTsi() {
        return this.tsi;
    }

    public final byte[] getTvrBytes() {
        return this.tvrBytes;
    }

    public final int getCdaResult() {
        return this.cdaResult;
    }

    public final int getTransactionResult() {
        return this.transactionResult;
    }

    public final XPDEResponse getOpenResponse() {
        return this.openResponse;
    }

    public final XPDEResponse getRiskResponse() {
        return this.riskResponse;
    }

    public final XPDEResponse getAuthResponse() {
        return this.authResponse;
    }

    public final XPDEResponse getCompletionResponse() {
        return this.completionResponse;
    }

    public final List<Integer> getExtendedResults() {
        return this.extendedResults;
    }

    public final String getAid() {
        return this.aid;
    }

    public final String getApplicationLabel() {
        return this.applicationLabel;
    }

    public final String getPreferredName() {
        return this.preferredName;
    }

    public final String getSequenceId() {
        return this.sequenceId;
    }

    /**
     * Creates the list on first use and skips values already present, so a code reported by
     * several responses is kept once. Worked case: adding 5, 7, 5 leaves [5, 7].
     */
    public final void addExtendedResult(final int objectValue) {
        if (this.extendedResults == null) {
            this.extendedResults = new ArrayList<Integer>();
        }
        // contains boxes the int, so the check compares Integer values rather than list positions.
        if (!this.extendedResults.contains(objectValue)) {
            this.extendedResults.add(Integer.valueOf(objectValue));
        }
    }

    public final void setBufferTlv(final TlvHeader tlvEntry) {
        this.tlvEntry = tlvEntry;
    }

    /**
     * Decodes the open response into amount, identifiers, AID extension data, TVR and TSI flags,
     * floor limit and terminal fields. It walks responseBody, then globalStatus, then the first
     * TransactionData. A missing link at any level is logged and stops the walk, leaving later
     * fields as they were.
     */
    public final void setOpenTransactionResponse2(final XPDEResponse openResponse) {
        // rawOpenResponse is written before the null check, so a null argument also makes
        // getTransactionLocalTime return null.
        this.rawOpenResponse = openResponse;
        this.openResponse = openResponse;
        if (this.openResponse == null) {
            if (SylavexLogger.sylavexLogger.isLoggable(Level.ALL)) {
                SylavexLogger.sylavexLogger.severe("setOpenTransactionResponse(): openTransactionResponse == null");
            }
        }
        else {
            final ResponseBody responseBody = this.openResponse.responseBody;
            if (responseBody == null) {
                if (SylavexLogger.sylavexLogger.isLoggable(Level.SEVERE)) {
                    SylavexLogger.sylavexLogger.severe("setOpenTransactionResponse(): responseBody == null");
                }
            }
            else {
                final Status globalStatus = responseBody.globalStatus;
                if (globalStatus == null) {
                    if (SylavexLogger.sylavexLogger.isLoggable(Level.SEVERE)) {
                        SylavexLogger.sylavexLogger.severe("setOpenTransactionResponse(): globalStatus == null");
                    }
                }
                else {
                    // globalStatus.result is stored first; a result-code tag in the app tags
                    // further down can replace it.
                    this.globalResult = globalStatus.result;
                    // Each extended result must parse as an int. This loop runs before the try
                    // block below, so a non-numeric entry, or a null list, throws out of the
                    // method with the later fields untouched.
                    for (final String result : globalStatus.extendedResultList) {
                        this.addExtendedResult(Integer.valueOf(result).intValue());
                    }
                    final List<TransactionData> transactionDataList = responseBody.transactionDataList;
                    if (transactionDataList != null && !transactionDataList.isEmpty()) {
                        // Only the first transaction data entry is read; any further entries are
                        // ignored.
                        final TransactionData transactionData = transactionDataList.get(0);
                        if (transactionData == null) {
                            if (SylavexLogger.sylavexLogger.isLoggable(Level.SEVERE)) {
                                SylavexLogger.sylavexLogger.severe("setOpenTransactionResponse(): transactionData == null");
                            }
                        }
                        else {
                            // Follows customer, first means of payment, complementary data, card
                            // data and first ADF to the tag extension strings. If any link is
                            // missing, aidAppTags and aidEmvTags keep the values from an earlier
                            // call and are still parsed below.
                            final Customer customer = transactionData.customer;
                            if (customer != null) {
                                final List<MeanOfPayment> meanOfPaymentList = customer.meanOfPaymentList;
                                if (meanOfPaymentList != null && !meanOfPaymentList.isEmpty()) {
                                    final MeanOfPayment meanOfPayment = meanOfPaymentList.get(0);
                                    if (meanOfPayment != null) {
                                        final MeanOfPaymentComplementaryData complementaryData = meanOfPayment.complementaryData;
                                        if (complementaryData != null) {
                                            final CardData cardData = complementaryData.cardData;
                                            if (cardData != null) {
                                                final List<ADF> adfList = cardData.adfList;
                                                if (adfList != null && !adfList.isEmpty()) {
                                                    final ADF adf = adfList.get(0);
                                                    if (adf != null) {
                                                        this.aidAppTags = adf.appTagsExtension;
                                                        this.aidEmvTags = adf.emvTagsExtension;
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                            // Only the payment transaction identifier is taken; other identifiers
                            // in the structure are not read here.
                            final TransactionIdentifierData transactionIdentifierData = transactionData.transactionIdentifierData;
                            if (transactionIdentifierData != null) {
                                final SystemTransactionIdentifier paymentTransactionIdentifier = transactionIdentifierData.paymentTransactionIdentifier;
                                if (paymentTransactionIdentifier != null) {
                                    this.transactionId = paymentTransactionIdentifier.transactionIdentifier;
                                }
                            }
                            // amount and currencyFraction are unboxed directly. This happens
                            // before the try block, so a transactionAmount with either of them
                            // null throws out of the method.
                            final AmountData transactionAmount = transactionData.transactionAmount;
                            if (transactionAmount != null) {
                                this.amount = transactionAmount.amount.longValue();
                                this.amountAlpha = transactionAmount.amountAlpha;
                                this.currencyAlpha = transactionAmount.currencyAlpha;
                                this.currencyFraction = transactionAmount.currencyFraction.intValue();
                            }
                            // One try wraps the app tags, EMV tags and both extension lists. An
                            // exception in an earlier section skips every later one, while fields
                            // already written before the throw keep their new values.
                            try {
                                final String appTags = transactionData.appTags;
                                if (appTags != null && !appTags.isEmpty()) {
                                    for (final TlvHeader tlvHeader : new TlvParser(appTags)) {
                                        switch (tlvHeader.tagNumber) {
                                            // The TSI flag set is rebuilt from the tag's bytes as
                                            // hex.
                                            case -538738378:
                                                this.tsi = new ByteFlagSet(ByteUtils.toHexString(tlvHeader.data));
                                                continue;
                                            // These tags are known and deliberately skipped, so
                                            // they do not reach the "not handled" log.
                                            case -538738359:
                                            case -538738358:
                                            case 14672487:
                                            case 14672488:
                                            case 14672489:
                                            case 14672659:
                                            case 14672660:
                                            case 14672661:
                                                continue;
                                            case -2064111:
                                                this.pinData = ByteUtils.toHexString(tlvHeader.data);
                                                continue;
                                            case 14672129:
                                                this.offlineFlag = TlvParser.toBoolean(tlvHeader.data);
                                                continue;
                                            // Result 1 sets SUCCESS but, unlike the later steps,
                                            // leaves transactionResult as it was, which is -1
                                            // straight after construction. Result 2 sets REFUSED
                                            // and any other value, e.g. 3, sets ERROR; both of
                                            // these set transactionResult to 1.
                                            case 14672409: {
                                                final int result = TlvParser.toInt(tlvHeader.data);
                                                if (result == 1) {
                                                    this.globalResult = ResultEnumeration.SUCCESS.value;
                                                    continue;
                                                }
                                                if (result == 2) {
                                                    this.globalResult = ResultEnumeration.REFUSED.value;
                                                    this.transactionResult = 1;
                                                    continue;
                                                }
                                                this.globalResult = ResultEnumeration.ERROR.value;
                                                this.transactionResult = 1;
                                                continue;
                                            }
                                            // The value is parsed and discarded, as for tag
                                            // 14672486 below.
                                            case 14672456:
                                                TlvParser.toInt(tlvHeader.data);
                                                continue;
                                            // Tentative value: EMV tag 40731 is parsed after the
                                            // app tags and overwrites it when present.
                                            case 14672485:
                                                this.floorLimit = TlvParser.toLong(tlvHeader.data);
                                                continue;
                                            case 14672486:
                                                TlvParser.toLong(tlvHeader.data);
                                                continue;
                                            // The whole flag set is replaced, not merged, so flags
                                            // from an earlier response disappear.
                                            case 14672642: {
                                                final String hex = ByteUtils.toHexString(tlvHeader.data);
                                                this.tvr = new ByteFlagSet(hex);
                                                continue;
                                            }
                                            // Appends to messageList. Nothing in the class clears
                                            // that list, not even reset(), so messages from
                                            // repeated open responses accumulate.
                                            case 14672657:
                                                this.messageList.add(ByteUtils.toHexString(tlvHeader.data));
                                                continue;
                                            // The bytes are turned into text with the platform
                                            // default charset.
                                            case 14672716:
                                                this.responseData = new String(tlvHeader.data);
                                                continue;
                                            case 14672756:
                                                this.extendedBytes = tlvHeader.data;
                                                continue;
                                            // Tag 16769856 is stored as issuerData here; the risk
                                            // step files the same tag as cryptogramData and the
                                            // authorization step as secondaryData.
                                            case 16769856:
                                                this.issuerData = ByteUtils.toHexString(tlvHeader.data);
                                                continue;
                                            // Unhandled tags are logged with their number in hex
                                            // and otherwise ignored.
                                            default:
                                                if (SylavexLogger.sylavexLogger.isLoggable(Level.SEVERE)) {
                                                    SylavexLogger.sylavexLogger.severe("setOpenTransactionResponse(): APP tag not handled :" + Integer.toHexString(tlvHeader.tagNumber));
                                                }
                                                continue;
                                        }
                                    }
                                }
                                final String emvTags = transactionData.emvTags;
                                if (emvTags != null && !emvTags.isEmpty()) {
                                    final Iterator<TlvHeader> iterator = new TlvParser(emvTags).iterator();
                                    // Date and time are collected per call so combinedTag can only
                                    // be built from a pair found in this one response.
                                    String transactionTime = null;
                                    String transactionDate = null;
                                    while (iterator.hasNext()) {
                                        final TlvHeader tlvHeader = iterator.next();
                                        switch (tlvHeader.tagNumber) {
                                            // 9A: transaction date
                                            case 154:
                                                transactionDate = ByteUtils.toHexString(tlvHeader.data);
                                                continue;
                                            case 156:
                                            case 24362:
                                            case 24374:
                                            case 40725:
                                            case 40730:
                                            case 40761:
                                            case 40769:
                                            case 40782:
                                                continue;
                                            case 40705:
                                                // Acquirer, merchant, terminal and terminal risk
                                                // fields are decoded as text, while the sequence
                                                // number is kept as hex.
                                                this.acquirerId = new String(tlvHeader.data);
                                                continue;
                                            case 40706:
                                                this.sequenceNumber = ByteUtils.toHexString(tlvHeader.data);
                                                continue;
                                            case 40726:
                                                this.merchantId = new String(tlvHeader.data);
                                                continue;
                                            // Overwrites the floor limit from app tag 14672485
                                            // because this section runs after the app tags.
                                            case 40731:
                                                this.floorLimit = TlvParser.toLong(tlvHeader.data);
                                                continue;
                                            case 40732:
                                                this.terminalId = new String(tlvHeader.data);
                                                continue;
                                            case 40733:
                                                this.terminalRiskData = new String(tlvHeader.data);
                                                continue;
                                            // 9F21: transaction time
                                            case 40737:
                                                transactionTime = ByteUtils.toHexString(tlvHeader.data);
                                                continue;
                                            default:
                                                if (SylavexLogger.sylavexLogger.isLoggable(Level.SEVERE)) {
                                                    SylavexLogger.sylavexLogger.severe("setOpenTransactionResponse(): EMV tag not handled :" + Integer.toHexString(tlvHeader.tagNumber));
                                                }
                                                continue;
                                        }
                                    }
                                    // Date hex comes first, then time hex. When only one of the
                                    // two is present, combinedTag keeps its previous value.
                                    if (transactionDate != null && transactionTime != null) {
                                        this.combinedTag = transactionDate + transactionTime;
                                    }
                                }
                                // The extension strings are parsed after the transaction's own
                                // tags, so values such as tvrIndex are set last by the AID's
                                // extension data.
                                if (this.aidAppTags != null && !this.aidAppTags.isEmpty()) {
                                    for (final TlvHeader tlvHeader : new TlvParser(this.aidAppTags)) {
                                        switch (tlvHeader.tagNumber) {
                                            // Parsed as a boolean and discarded.
                                            case 14672223:
                                                TlvParser.toBoolean(tlvHeader.data);
                                                continue;
                                            case 14672425:
                                                this.tvrIndex = TlvParser.toInt(tlvHeader.data);
                                                continue;
                                            case 14672426:
                                                // Threshold and both target percentages are kept as
                                                // hex text, exactly as received.
                                                this.thresholdValue = ByteUtils.toHexString(tlvHeader.data);
                                                continue;
                                            case 14672427:
                                                this.targetPercentage = ByteUtils.toHexString(tlvHeader.data);
                                                continue;
                                            case 14672428:
                                                this.maxTargetPercentage = ByteUtils.toHexString(tlvHeader.data);
                                                continue;
                                            // The three TAC arrays are the tag's own byte arrays,
                                            // not copies; describeData prints them as hex.
                                            case 14672675:
                                                this.tacDenial = tlvHeader.data;
                                                continue;
                                            case 14672676:
                                                this.tacOnline = tlvHeader.data;
                                                continue;
                                            case 14672677:
                                                this.tacDefault = tlvHeader.data;
                                                continue;
                                            case 14672678:
                                                this.ddol = ByteUtils.toHexString(tlvHeader.data);
                                                continue;
                                            case 14672680:
                                                this.tdol = ByteUtils.toHexString(tlvHeader.data);
                                                continue;
                                            case 14672685:
                                                this.appVersionRaw = ByteUtils.toHexString(tlvHeader.data);
                                                // the application version number is the last four hex digits
                                                if (this.appVersionRaw != null && this.appVersionRaw.length() >= 4) {
                                                    this.appVersionNumber = this.appVersionRaw.substring(this.appVersionRaw.length() - 4);
                                                }
                                                continue;
                                            default:
                                                if (SylavexLogger.sylavexLogger.isLoggable(Level.ALL)) {
                                                    SylavexLogger.sylavexLogger.severe("setOpenTransactionResponse(): APP tag extension not handled :" + Integer.toHexString(tlvHeader.tagNumber));
                                                }
                                                continue;
                                        }
                                    }
                                }
                                // Only EMV extension tag 40787 is recognised, and it is skipped;
                                // everything else is just logged.
                                if (this.aidEmvTags != null && !this.aidEmvTags.isEmpty()) {
                                    for (final TlvHeader tlvHeader : new TlvParser(this.aidEmvTags)) {
                                        switch (tlvHeader.tagNumber) {
                                            case 40787:
                                                continue;
                                            default:
                                                if (SylavexLogger.sylavexLogger.isLoggable(Level.ALL)) {
                                                    SylavexLogger.sylavexLogger.severe("setOpenTransactionResponse(): EMV tag extension not handled :" + Integer.toHexString(tlvHeader.tagNumber));
                                                }
                                                continue;
                                        }
                                    }
                                }
                            }
                            catch (Exception ex) {
                                if (SylavexLogger.sylavexLogger.isLoggable(Level.SEVERE)) {
                                    SylavexLogger.sylavexLogger.severe("setOpenTransactionResponse(): Exception " + ex);
                                }
                                ex.printStackTrace();
                            }
                        }
                    }
                    else if (SylavexLogger.sylavexLogger.isLoggable(Level.SEVERE)) {
                        SylavexLogger.sylavexLogger.severe("setOpenTransactionResponse(): transactionDataList == null || transactionDataList.isEmpty()");
                    }
                }
            }
        }
    }

    public final void setListener(final AppContext listener) {
        this.listener = listener;
    }

    public final void setSequenceId(final String sequenceId) {
        this.sequenceId = sequenceId;
    }

    /**
     * Wraps two values into a nested TLV: keyValue2 under tag 14672737 and keyValue under
     * 14672738. The encoded hex is turned back into bytes as the data of an outer header with tag
     * -2064126. The result replaces pinTlvRequest, which setPinBlockTlv also writes.
     */
    public final void setPinOnlineData(final String keyValue, final String keyValue2) {
        if (SylavexLogger.sylavexLogger.isLoggable(Level.ALL)) {
            SylavexLogger.sylavexLogger.info("PIN Online: data received");
        }
        final TlvParser tlvParser = new TlvParser();
        tlvParser.put(14672737, keyValue2);
        tlvParser.put(14672738, keyValue);
        final TlvHeader pinTlvRequest = new TlvHeader();
        pinTlvRequest.tagNumber = -2064126;
        // TlvParser.toString yields hex, which hexToBytes converts so the outer header carries
        // binary data and a matching length.
        pinTlvRequest.data = ByteUtils.hexToBytes(tlvParser.toString());
        pinTlvRequest.dataLength = pinTlvRequest.data.length;
        this.pinTlvRequest = pinTlvRequest;
    }

    public final void setErrorCodes(final ArrayList<String> errorCodes) {
        this.errorCodes = errorCodes;
    }

    /**
     * Replaces extendedResults with a fresh list in input order, duplicates kept, unlike
     * addExtendedResult. A null list or a non-numeric entry throws.
     */
    public final void setExtendedResultsFromStrings(final List<String> list) {
        this.extendedResults = new ArrayList<Integer>();
        for (final String value : list) {
            this.extendedResults.add(Integer.valueOf(value));
        }
    }

    public final void setFinished(final boolean b) {
        this.finishedFlag = b;
    }

    /**
     * Raw response bytes kept apart from the parsed XPDEResponse objects; nothing here decodes
     * them.
     */
    public final void setRawResponse(final byte[] rawResponse) {
        this.rawResponse = rawResponse;
    }

    public final TlvHeader getPinTlv() {
        return this.pinTlv;
    }

    public final String getAppTlvRaw() {
        return this.appTlvRaw;
    }

    public final String getEmvTlvRaw() {
        return this.emvTlvRaw;
    }

    public final String getTerminalTlvRaw() {
        return this.terminalTlvRaw;
    }

    public final String getAuthTlvRaw() {
        return this.authTlvRaw;
    }

    public final String getPinData() {
        return this.pinData;
    }

    public final String getRiskData() {
        return this.riskData;
    }

    public final String getIssuerData() {
        return this.issuerData;
    }

    public final String getCryptogramData() {
        return this.cryptogramData;
    }

    public final String getAuthorizationData() {
        return this.secondaryData;
    }

    public final String getPrintOutput() {
        return this.printOutput;
    }

    public final String getReceiptTextC() {
        return this.receiptTextC;
    }

    public final String getReceiptTextA() {
        return this.receiptTextA;
    }

    public final String getAuthorizationCode() {
        return this.authorizationCode;
    }

    public final String getAuthResponseCode() {
        return this.authResponseCode;
    }

    public final String getIssuerAuthData() {
        return this.issuerAuthData;
    }

    public final String getArqc() {
        return this.arqc;
    }

    public final String getAppCryptogramText() {
        return this.appCryptogramText;
    }

    public final String getCryptogramHex() {
        return this.cryptogramHex;
    }

    public final String getCryptogramCode() {
        return this.cryptogramCode;
    }

    public final String getCryptogramInfoText() {
        return this.cryptogramInfoText;
    }

    public final int getAuthResultCode() {
        return this.authResultCode;
    }

    public final int getSecondaryResult() {
        return this.secondaryResult;
    }

    public final String getIad() {
        return this.iad;
    }

    public final String getCvmResults() {
        return this.cvmResults;
    }

    public final boolean isCvmRequired() {
        return this.cvmRequired;
    }

    public final String getPriorityIndicator() {
        return this.priorityIndicator;
    }

    public final String getLanguagePreference() {
        return this.languagePreference;
    }

    public final String getIssuerCodeTableIndex() {
        return this.issuerCodeTableIndex;
    }

    public final String getGlobalResult() {
        return this.globalResult;
    }

    public final String getCombinedTag() {
        return this.combinedTag;
    }

    /**
     * Follows rawOpenResponse down to the first transaction's payment identifier. Since every
     * response setter overwrites rawOpenResponse, the time comes from the latest response, and any
     * missing link or empty list yields null through the catch.
     */
    public final String getTransactionLocalTime() {
        try {
            return this.rawOpenResponse.responseBody.transactionDataList.get(0).transactionIdentifierData.paymentTransactionIdentifier.transactionLocalTime;
        }
        catch (Exception ex) {
            return null;
        }
    }

    public final String getAppVersionNumber() {
        return this.appVersionNumber;
    }

    public final long getAmount() {
        return this.amount;
    }

    public final String getAmountAlpha() {
        return this.amountAlpha;
    }

    public final String getCurrencyAlpha() {
        return this.currencyAlpha;
    }

    public final int getTvrIndex() {
        return this.tvrIndex;
    }

    public final int getCurrencyFraction() {
        return this.currencyFraction;
    }

    public final String getSequenceNumber() {
        return this.sequenceNumber;
    }

    public final String getTerminalId() {
        return this.terminalId;
    }

    public final String getMerchantId() {
        return this.merchantId;
    }

    public final String getAcquirerId() {
        return this.acquirerId;
    }

    public final byte[] getTacDefault() {
        return this.tacDefault;
    }

    public final byte[] getTacDenial() {
        return this.tacDenial;
    }

    public final byte[] getTacOnline() {
        return this.tacOnline;
    }

    public final String getTargetPercentage() {
        return this.targetPercentage;
    }

    public final String getMaxTargetPercentage() {
        return this.maxTargetPercentage;
    }

    public final String getThresholdValue() {
        return this.thresholdValue;
    }

    public final long getFloorLimit() {
        return this.floorLimit;
    }

    public final String getTdol() {
        return this.tdol;
    }

    public final String getDdol() {
        return this.ddol;
    }

    public final TlvHeader getTlvEntry() {
        return this.tlvEntry;
    }

    /**
     * Stores any int; no transition between states is checked here.
     */
    public final void setState(final int state) {
        this.state = state;
    }

    public final void setPinTlv(final TlvHeader pinTlv) {
        this.pinTlv = pinTlv;
    }

    /**
     * Decodes the terminal risk response into flags such as allowForce, referral and decline, TSI
     * and TVR, and the floor limit. It then ORs bits into tvrBytes for each risk flag found in
     * tvr. The walk and its early stops on missing data match the open step.
     */
    public final void setTerminalRiskManagementResponse2(final XPDEResponse riskResponse) {
        this.rawOpenResponse = riskResponse;
        this.riskResponse = riskResponse;
        if (this.riskResponse == null) {
            if (SylavexLogger.sylavexLogger.isLoggable(Level.SEVERE)) {
                SylavexLogger.sylavexLogger.severe("setTerminalRiskManagementResponse(): terminalRiskManagementResponse == null");
            }
        }
        else {
            // Clearing tsi first means a risk response without the TSI tag leaves tsi null rather
            // than keeping the open step's value.
            this.tsi = null;
            final ResponseBody responseBody = this.riskResponse.responseBody;
            if (responseBody == null) {
                if (SylavexLogger.sylavexLogger.isLoggable(Level.SEVERE)) {
                    SylavexLogger.sylavexLogger.severe("setTerminalRiskManagementResponse(): responseBody == null");
                }
            }
            else {
                final Status globalStatus = responseBody.globalStatus;
                if (globalStatus == null) {
                    if (SylavexLogger.sylavexLogger.isLoggable(Level.SEVERE)) {
                        SylavexLogger.sylavexLogger.severe("setTerminalRiskManagementResponse(): globalStatus == null");
                    }
                }
                else {
                    // A non-numeric extended result throws out of the method before any tag is
                    // parsed, as in the open step.
                    this.globalResult = globalStatus.result;
                    for (final String result : globalStatus.extendedResultList) {
                        this.addExtendedResult(Integer.valueOf(result).intValue());
                    }
                    final List<TransactionData> transactionDataList = responseBody.transactionDataList;
                    if (transactionDataList != null && !transactionDataList.isEmpty()) {
                        final TransactionData transactionData = transactionDataList.get(0);
                        if (transactionData == null) {
                            if (SylavexLogger.sylavexLogger.isLoggable(Level.SEVERE)) {
                                SylavexLogger.sylavexLogger.severe("setTerminalRiskManagementResponse(): transactionData == null");
                            }
                        }
                        else {
                            try {
                                final String appTags = transactionData.appTags;
                                if (appTags != null && !appTags.isEmpty()) {
                                    for (final TlvHeader tlvHeader : new TlvParser(appTags)) {
                                        switch (tlvHeader.tagNumber) {
                                            case -538869498:
                                                // Unlike the open step, result 1 of tag 14672409
                                                // here also sets transactionResult to 0.
                                                this.onlinePinValid = TlvParser.toBoolean(tlvHeader.data);
                                                continue;
                                            case -538738378:
                                                this.tsi = new ByteFlagSet(ByteUtils.toHexString(tlvHeader.data));
                                                continue;
                                            case 14672160:
                                                this.allowForce = TlvParser.toBoolean(tlvHeader.data);
                                                continue;
                                            case 14672161:
                                                // The tag's boolean is inverted: a true value leaves
                                                // declinedFlag false.
                                                this.declinedFlag = !TlvParser.toBoolean(tlvHeader.data);
                                                continue;
                                            case 14672162:
                                                TlvParser.toBoolean(tlvHeader.data);
                                                continue;
                                            case 14672205:
                                                this.referralFlag = TlvParser.toBoolean(tlvHeader.data);
                                                continue;
                                            case 14672406:
                                                // Kept only for the cumulated-amount log message
                                                // further down.
                                                this.cumulativeAmount = TlvParser.toLong(tlvHeader.data);
                                                continue;
                                            case 14672409: {
                                                final int result = TlvParser.toInt(tlvHeader.data);
                                                if (result == 1) {
                                                    this.globalResult = ResultEnumeration.SUCCESS.value;
                                                    this.transactionResult = 0;
                                                    continue;
                                                }
                                                if (result == 2) {
                                                    this.globalResult = ResultEnumeration.REFUSED.value;
                                                    this.transactionResult = 1;
                                                    continue;
                                                }
                                                this.globalResult = ResultEnumeration.ERROR.value;
                                                this.transactionResult = 1;
                                                continue;
                                            }
                                            // Replaces tvr; the bit mapping below reads this new
                                            // set, or the earlier one if the tag is absent.
                                            case 14672642: {
                                                final String hex = ByteUtils.toHexString(tlvHeader.data);
                                                this.tvr = new ByteFlagSet(hex);
                                                continue;
                                            }
                                            case 14672697:
                                                this.riskBlock = tlvHeader.data;
                                                continue;
                                            case 14672698: {
                                                final String hex = ByteUtils.toHexString(tlvHeader.data);
                                                this.transactionStatus = new ByteFlagSet(hex);
                                                continue;
                                            }
                                            // Converted to hex and discarded.
                                            case 14672713:
                                                ByteUtils.toHexString(tlvHeader.data);
                                                continue;
                                            case 14672756:
                                                this.dataBlockK = tlvHeader.data;
                                                continue;
                                            // Same tag number the open step stores as issuerData
                                            // and the authorization step as secondaryData.
                                            case 16769856:
                                                this.cryptogramData = ByteUtils.toHexString(tlvHeader.data);
                                                continue;
                                            case 16769870:
                                                this.riskData = ByteUtils.toHexString(tlvHeader.data);
                                                continue;
                                            default:
                                                if (SylavexLogger.sylavexLogger.isLoggable(Level.ALL)) {
                                                    SylavexLogger.sylavexLogger.severe("setTerminalRiskManagementResponse(): APP tag not handled :" + Integer.toHexString(tlvHeader.tagNumber));
                                                }
                                                continue;
                                        }
                                    }
                                }
                                final String emvTags = transactionData.emvTags;
                                if (emvTags != null && !emvTags.isEmpty()) {
                                    // Each EMV tag has its own try, so a bad tag is logged and the
                                    // loop moves on to the next one.
                                    for (final TlvHeader tlvHeader : new TlvParser(emvTags)) {
                                        try {
                                            switch (tlvHeader.tagNumber) {
                                                // The received bytes replace tvrBytes before the bit
                                                // mapping below runs, so the bits are ORed onto the
                                                // issuer's array. That array needs at least four
                                                // bytes for the byte-3 writes.
                                                case 149:
                                                    this.tvrBytes = tlvHeader.data;
                                                    continue;
                                                case 40731:
                                                    this.floorLimit = TlvParser.toLong(tlvHeader.data);
                                                    continue;
                                                default:
                                                    if (SylavexLogger.sylavexLogger.isLoggable(Level.SEVERE)) {
                                                        SylavexLogger.sylavexLogger.severe("setTerminalRiskManagementResponse(): EMV tag not handled :" + Integer.toHexString(tlvHeader.tagNumber));
                                                    }
                                                    continue;
                                            }
                                        }
                                        catch (Exception ex) {
                                            if (SylavexLogger.sylavexLogger.isLoggable(Level.SEVERE)) {
                                                SylavexLogger.sylavexLogger.severe("setTerminalRiskManagementResponse() 1 : Exception " + ex);
                                            }
                                            ex.printStackTrace();
                                        }
                                    }
                                }
                            }
                            catch (Exception ex2) {
                                if (SylavexLogger.sylavexLogger.isLoggable(Level.SEVERE)) {
                                    SylavexLogger.sylavexLogger.severe("setTerminalRiskManagementResponse(): Exception " + ex2);
                                }
                                ex2.printStackTrace();
                            }
                            // Runs even if the parsing above threw. Bits are only ORed in, never
                            // cleared, so calling the step twice keeps earlier bits unless tag 149
                            // or reset() replaces the array.
                            if (this.tvr.hasTag(DataTag.FOREIGN_CURRENCY)) {
                                if (SylavexLogger.sylavexLogger.isLoggable(Level.ALL)) {
                                    SylavexLogger.sylavexLogger.warning("setTerminalRiskManagementResponse(): FOREIGN_CURRENCY 1657");
                                }
                                this.tvrBytes[3] |= 0x80;
                            }
                            // Only one floor-limit case is logged: amount above the limit is
                            // checked before cumulated amount. Both set the same bit, so tvrBytes
                            // ends the same either way.
                            if (this.tvr.hasTag(DataTag.AMOUNT_ABOVE_FLOOR_LIMIT)) {
                                if (SylavexLogger.sylavexLogger.isLoggable(Level.ALL)) {
                                    SylavexLogger.sylavexLogger.warning("setTerminalRiskManagementResponse(): Amount (" + this.amount + ") > floor limit (" + this.floorLimit + ") 1510");
                                }
                                this.tvrBytes[3] |= 0x80;
                            }
                            else if (this.tvr.hasTag(DataTag.CUMULATED_AMOUNT_ABOVE_FLOOR_LIMIT)) {
                                if (SylavexLogger.sylavexLogger.isLoggable(Level.ALL)) {
                                    SylavexLogger.sylavexLogger.warning("setTerminalRiskManagementResponse(): Cumul (" + this.cumulativeAmount + ") > floor limit (" + this.floorLimit + ") 1651");
                                }
                                this.tvrBytes[3] |= 0x80;
                            }
                            // The BIN checks form one chain, and only the first match sets a bit.
                            // Unknown or watched set byte 3 bit 0x80, refused or forbidden set
                            // byte 0 bit 0x10. Worked case: with both BIN_UNKNOWN and BIN_REFUSED
                            // set, only byte 3 gets 0x80.
                            if (this.tvr.hasTag(DataTag.BIN_UNKNOWN)) {
                                if (SylavexLogger.sylavexLogger.isLoggable(Level.ALL)) {
                                    SylavexLogger.sylavexLogger.warning("setTerminalRiskManagementResponse(): BIN_UNKNOWN 1653");
                                }
                                this.tvrBytes[3] |= 0x80;
                            }
                            else if (this.tvr.hasTag(DataTag.BIN_WATCHED)) {
                                if (SylavexLogger.sylavexLogger.isLoggable(Level.ALL)) {
                                    SylavexLogger.sylavexLogger.warning("setTerminalRiskManagementResponse(): BIN_WATCHED 1652");
                                }
                                this.tvrBytes[3] |= 0x80;
                            }
                            else if (this.tvr.hasTag(DataTag.BIN_REFUSED)) {
                                if (SylavexLogger.sylavexLogger.isLoggable(Level.ALL)) {
                                    SylavexLogger.sylavexLogger.warning("setTerminalRiskManagementResponse(): BIN_REFUSED 1663");
                                }
                                this.tvrBytes[0] |= 0x10;
                            }
                            else if (this.tvr.hasTag(DataTag.BIN_FORBIDDEN)) {
                                if (SylavexLogger.sylavexLogger.isLoggable(Level.ALL)) {
                                    SylavexLogger.sylavexLogger.warning("setTerminalRiskManagementResponse(): BIN_FORBIDDEN 1512");
                                }
                                this.tvrBytes[0] |= 0x10;
                            }
                            else if (SylavexLogger.sylavexLogger.isLoggable(Level.ALL)) {
                                SylavexLogger.sylavexLogger.info("setTerminalRiskManagementResponse(): BIN accepted");
                            }
                            // The card checks are independent of each other, so several can set
                            // bits at once.
                            if (this.tvr.hasTag(DataTag.CARD_WATCHED)) {
                                if (SylavexLogger.sylavexLogger.isLoggable(Level.ALL)) {
                                    SylavexLogger.sylavexLogger.warning("setTerminalRiskManagementResponse(): CARD_WATCHED 1654");
                                }
                                this.tvrBytes[3] |= 0x80;
                            }
                            if (this.tvr.hasTag(DataTag.CARD_REFUSED)) {
                                if (SylavexLogger.sylavexLogger.isLoggable(Level.ALL)) {
                                    SylavexLogger.sylavexLogger.warning("setTerminalRiskManagementResponse(): CARD_REFUSED 1659");
                                }
                                this.tvrBytes[0] |= 0x10;
                            }
                            if (this.tvr.hasTag(DataTag.CARD_FORBIDDEN)) {
                                if (SylavexLogger.sylavexLogger.isLoggable(Level.ALL)) {
                                    SylavexLogger.sylavexLogger.warning("setTerminalRiskManagementResponse(): CARD_FORBIDDEN 1513");
                                }
                                this.tvrBytes[0] |= 0x10;
                            }
                            // Worked example: starting from zero bytes with CARD_REFUSED and
                            // CARD_EXPIRED set, tvrBytes becomes 10 40 00 00 00.
                            if (this.tvr.hasTag(DataTag.CARD_EXPIRED)) {
                                if (SylavexLogger.sylavexLogger.isLoggable(Level.ALL)) {
                                    SylavexLogger.sylavexLogger.warning("setTerminalRiskManagementResponse(): CARD_EXPIRED");
                                }
                                this.tvrBytes[1] |= 0x40;
                            }
                            // Not-yet-valid uses bit 0x20 of the same byte 1 that expiry uses with
                            // 0x40, so both can be set together.
                            if (this.tvr.hasTag(DataTag.CARD_NOT_YET_VALID)) {
                                if (SylavexLogger.sylavexLogger.isLoggable(Level.ALL)) {
                                    SylavexLogger.sylavexLogger.warning("setTerminalRiskManagementResponse(): CARD_NOT_YET_VALID");
                                }
                                this.tvrBytes[1] |= 0x20;
                            }
                        }
                    }
                    else if (SylavexLogger.sylavexLogger.isLoggable(Level.SEVERE)) {
                        SylavexLogger.sylavexLogger.severe("setTerminalRiskManagementResponse(): transactionDataList == null || transactionDataList.isEmpty()");
                    }
                }
            }
        }
    }

    public final void setGlobalResult(final String globalResult) {
        this.globalResult = globalResult;
    }

    public final void setStatusList(final ArrayList<String> statusList) {
        this.statusList = statusList;
    }

    public final void setExtendedResultsList(final List<Integer> extendedResults) {
        this.extendedResults = extendedResults;
    }

    public final void setInProgress(final boolean b) {
        this.inProgress = b;
    }

    public final void setDataBlockA(final byte[] dataBlockA) {
        this.dataBlockA = dataBlockA;
    }

    /**
     * Answers false only when the completion response's first transaction has a non-empty
     * application identifier that does not start with "CB". Worked cases: "CB_X" gives true,
     * "XY_Z" gives false, and no completion response at all gives true.
     */
    public final boolean isCbCard() {
        if (this.completionResponse != null) {
            final ResponseBody responseBody = this.completionResponse.responseBody;
            if (responseBody != null) {
                final List<TransactionData> transactionDataList = responseBody.transactionDataList;
                if (transactionDataList != null && !transactionDataList.isEmpty()) {
                    final TransactionData transactionData = transactionDataList.get(0);
                    if (transactionData != null) {
                        final Context context = transactionData.context;
                        if (context != null) {
                            final String applicationIdentifier = context.applicationIdentifier;
                            if (applicationIdentifier != null && !applicationIdentifier.isEmpty() && !applicationIdentifier.startsWith("CB")) {
                                return false;
                            }
                        }
                    }
                }
            }
        }
        return true;
    }

    public final boolean isOffline() {
        return this.offlineFlag;
    }

    public final boolean isForcedFlag() {
        return this.forcedFlag;
    }

    public final boolean isAllowForce() {
        return this.allowForce;
    }

    public final boolean isReferral() {
        return this.referralFlag;
    }

    public final TlvHeader getPinTlvRequest() {
        return this.pinTlvRequest;
    }

    public final String getTransactionNote() {
        return this.transactionNote;
    }

    public final String getTransactionTypeCode() {
        return this.transactionTypeCode;
    }

    public final boolean isOnlinePinValid() {
        return this.onlinePinValid;
    }

    public final String getLanguageTag() {
        return this.languageTag;
    }

    public final Language getLanguage() {
        return this.language;
    }

    public final int getTransactionType() {
        return this.transactionType;
    }

    public final String getReceiptTextB() {
        return this.receiptTextB;
    }

    public final String getSignature() {
        return this.signature;
    }

    public final boolean isPinBlocked() {
        return this.pinBlocked;
    }

    public final String getReceiptTextD() {
        return this.receiptTextD;
    }

    public final String getTransactionKind() {
        return this.transactionKind;
    }

    public final String getReferenceCode() {
        return this.referenceCode;
    }

    public final String getReferenceTransactionId() {
        return this.referenceTransactionId;
    }

    public final String getMaskedAccount() {
        return this.maskedAccount;
    }

    public final String getExpiryDate() {
        return this.expiryDate;
    }

    public final String getResponseData() {
        return this.responseData;
    }

    public final String getPaymentIdentifier() {
        return this.paymentIdentifier;
    }

    public final boolean isContactless() {
        return this.contactless;
    }

    public final int getPinAttempt() {
        return this.pinAttempt;
    }

    public final String getEphemeralKey() {
        return this.ephemeralKey;
    }

    public final String getCardholderInfo() {
        return this.cardholderInfo;
    }

    /**
     * Overrides the stage set by the constructor; reset() sets it back to 0.
     */
    public final void setResultStage(final int resultStage) {
        this.resultStage = resultStage;
    }

    /**
     * Writes the same field as setPinOnlineData, so whichever runs last decides the PIN request.
     */
    public final void setPinBlockTlv(final TlvHeader pinTlvRequest) {
        this.pinTlvRequest = pinTlvRequest;
    }

    /**
     * Decodes the authorization response into issuer codes, amounts, cryptogram fields and flags.
     * It then picks authResultCode and secondaryResult from the tvr flags and finally refreshes
     * card details. EMV tags are parsed before app tags here, the reverse of the open and risk
     * steps.
     */
    public final void setAuthorizationResponse2(final XPDEResponse authResponse) {
        // As in the other steps, rawOpenResponse is replaced before the null check.
        this.rawOpenResponse = authResponse;
        this.authResponse = authResponse;
        if (this.authResponse == null) {
            if (SylavexLogger.sylavexLogger.isLoggable(Level.SEVERE)) {
                SylavexLogger.sylavexLogger.severe("setAuthorizationResponse(): authorizationResponse == null");
            }
        }
        else {
            final ResponseBody responseBody = this.authResponse.responseBody;
            if (responseBody == null) {
                if (SylavexLogger.sylavexLogger.isLoggable(Level.SEVERE)) {
                    SylavexLogger.sylavexLogger.severe("setAuthorizationResponse(): responseBody == null");
                }
            }
            else {
                final Status globalStatus = responseBody.globalStatus;
                if (globalStatus == null) {
                    if (SylavexLogger.sylavexLogger.isLoggable(Level.SEVERE)) {
                        SylavexLogger.sylavexLogger.severe("setAuthorizationResponse(): globalStatus == null");
                    }
                }
                else {
                    this.globalResult = globalStatus.result;
                    for (final String result : globalStatus.extendedResultList) {
                        this.addExtendedResult(Integer.valueOf(result).intValue());
                    }
                    final List<TransactionData> transactionDataList = responseBody.transactionDataList;
                    if (transactionDataList != null && !transactionDataList.isEmpty()) {
                        final TransactionData transactionData = transactionDataList.get(0);
                        if (transactionData == null) {
                            if (SylavexLogger.sylavexLogger.isLoggable(Level.SEVERE)) {
                                SylavexLogger.sylavexLogger.severe("setAuthorizationResponse(): transactionData == null");
                            }
                        }
                        else {
                            try {
                                final String emvTags = transactionData.emvTags;
                                if (emvTags != null && !emvTags.isEmpty()) {
                                    for (final TlvHeader tlvHeader : new TlvParser(emvTags)) {
                                        switch (tlvHeader.tagNumber) {
                                            // Authorization and response codes are decoded as
                                            // text, while issuer authentication data is kept as
                                            // hex.
                                            case 137:
                                                this.authorizationCode = new String(tlvHeader.data);
                                                continue;
                                            case 138:
                                                this.authResponseCode = new String(tlvHeader.data);
                                                continue;
                                            case 145:
                                                this.issuerAuthData = ByteUtils.toHexString(tlvHeader.data);
                                                continue;
                                            // Replaces the array the risk step built, so the risk
                                            // bits survive only if this tag is absent.
                                            case 149:
                                                this.tvrBytes = tlvHeader.data;
                                                continue;
                                            case 40706:
                                                continue;
                                            default:
                                                if (SylavexLogger.sylavexLogger.isLoggable(Level.SEVERE)) {
                                                    SylavexLogger.sylavexLogger.severe("setAuthorizationResponse(): EMV tag not handled :" + Integer.toHexString(tlvHeader.tagNumber));
                                                }
                                                continue;
                                        }
                                    }
                                }
                                final String appTags = transactionData.appTags;
                                if (appTags != null && !appTags.isEmpty()) {
                                    for (final TlvHeader tlvHeader : new TlvParser(appTags)) {
                                        switch (tlvHeader.tagNumber) {
                                            // Amounts stay at -1 when their tags are missing,
                                            // which lets readers tell "not sent" from zero.
                                            case -538803909:
                                                this.authorizedAmount = TlvParser.toLong(tlvHeader.data);
                                                continue;
                                            case -538803908:
                                                this.cashbackAmount = TlvParser.toLong(tlvHeader.data);
                                                continue;
                                            // Known tags that are skipped on purpose so they do
                                            // not reach the "not handled" log.
                                            case -538803893:
                                            case 14672162:
                                            case 14672657:
                                            case 14672661:
                                            case 14672713:
                                                continue;
                                            case -538738378:
                                                this.tsi = new ByteFlagSet(ByteUtils.toHexString(tlvHeader.data));
                                                continue;
                                            case 14672160:
                                                this.allowForce = TlvParser.toBoolean(tlvHeader.data);
                                                continue;
                                            case 14672409: {
                                                final int result = TlvParser.toInt(tlvHeader.data);
                                                if (result == 1) {
                                                    this.globalResult = ResultEnumeration.SUCCESS.value;
                                                    this.transactionResult = 0;
                                                    continue;
                                                }
                                                if (result == 2) {
                                                    this.globalResult = ResultEnumeration.REFUSED.value;
                                                    this.transactionResult = 1;
                                                    continue;
                                                }
                                                this.globalResult = ResultEnumeration.ERROR.value;
                                                this.transactionResult = 1;
                                                continue;
                                            }
                                            case 14672642: {
                                                final String hex = ByteUtils.toHexString(tlvHeader.data);
                                                this.tvr = new ByteFlagSet(hex);
                                                continue;
                                            }
                                            // ARQC, IAD and CVM results are decoded as text, not
                                            // hex.
                                            case 14672646:
                                                this.arqc = new String(tlvHeader.data);
                                                continue;
                                            case 14672647:
                                                this.iad = new String(tlvHeader.data);
                                                continue;
                                            case 14672648:
                                                this.cvmResults = new String(tlvHeader.data);
                                                continue;
                                            case 14672697:
                                                this.riskBlock = tlvHeader.data;
                                                continue;
                                            case 14672698: {
                                                final String hex = ByteUtils.toHexString(tlvHeader.data);
                                                this.transactionStatus = new ByteFlagSet(hex);
                                                continue;
                                            }
                                            // The hex is both stored and appended, so
                                            // appCryptogramText follows tag order. Worked case:
                                            // cryptogram hex "AB" then code "80" gives "AB80" on a
                                            // fresh object.
                                            case 14672710:
                                                this.cryptogramHex = ByteUtils.toHexString(tlvHeader.data);
                                                this.appCryptogramText = this.appCryptogramText + this.cryptogramHex;
                                                continue;
                                            case 14672711:
                                                this.cryptogramCode = ByteUtils.toHexString(tlvHeader.data);
                                                this.appCryptogramText = this.appCryptogramText + this.cryptogramCode;
                                                continue;
                                            case 14672756:
                                                this.dataBlockL = tlvHeader.data;
                                                continue;
                                            // Same tag number the open step stores as issuerData
                                            // and the risk step as cryptogramData.
                                            case 16769856:
                                                this.secondaryData = ByteUtils.toHexString(tlvHeader.data);
                                                continue;
                                            default:
                                                if (SylavexLogger.sylavexLogger.isLoggable(Level.SEVERE)) {
                                                    SylavexLogger.sylavexLogger.severe("setAuthorizationResponse(): APP tag not handled :" + Integer.toHexString(tlvHeader.tagNumber));
                                                }
                                                continue;
                                        }
                                    }
                                }
                            }
                            catch (Exception ex) {
                                if (SylavexLogger.sylavexLogger.isLoggable(Level.SEVERE)) {
                                    SylavexLogger.sylavexLogger.severe("setAuthorizationResponse(): Exception " + ex);
                                }
                                ex.printStackTrace();
                            }
                            // Only logs the allowForce value; the flag itself is not changed here.
                            if (!this.allowForce) {
                                if (SylavexLogger.sylavexLogger.isLoggable(Level.ALL)) {
                                    SylavexLogger.sylavexLogger.info("setAuthorizationResponse(): Allow force false");
                                }
                            }
                            else if (this.allowForce && SylavexLogger.sylavexLogger.isLoggable(Level.ALL)) {
                                SylavexLogger.sylavexLogger.info("setAuthorizationResponse(): Allow force true");
                            }
                            // The first matching flag in the order referral, refused, forbidden,
                            // incident, partial decides. With none of them set, the result is the
                            // same as partial: secondaryResult 2 and authResultCode 1.
                            if (this.tvr.hasTag(DataTag.AUTHORIZATION_REFERRAL)) {
                                if (SylavexLogger.sylavexLogger.isLoggable(Level.ALL)) {
                                    SylavexLogger.sylavexLogger.info("setAuthorizationResponse(): AUTHORIZATION_REFERRAL");
                                }
                                this.secondaryResult = 2;
                                this.authResultCode = 2;
                            }
                            else if (this.tvr.hasTag(DataTag.AUTHORIZATION_REFUSED)) {
                                if (SylavexLogger.sylavexLogger.isLoggable(Level.ALL)) {
                                    SylavexLogger.sylavexLogger.info("setAuthorizationResponse(): AUTHORIZATION_REFUSED");
                                }
                                this.secondaryResult = 2;
                                this.authResultCode = 2;
                            }
                            else if (this.tvr.hasTag(DataTag.AUTHORIZATION_FORBIDDEN)) {
                                if (SylavexLogger.sylavexLogger.isLoggable(Level.ALL)) {
                                    SylavexLogger.sylavexLogger.info("setAuthorizationResponse(): AUTHORIZATION_FORBIDDEN");
                                }
                                this.secondaryResult = 2;
                                this.authResultCode = 2;
                            }
                            else if (this.tvr.hasTag(DataTag.AUTHORIZATION_INCIDENT)) {
                                if (SylavexLogger.sylavexLogger.isLoggable(Level.ALL)) {
                                    SylavexLogger.sylavexLogger.info("setAuthorizationResponse(): AUTHORIZATION_INCIDENT");
                                }
                                // The incident case alone gives secondaryResult 0 and resets
                                // authResultCode to its unset value -1.
                                this.secondaryResult = 0;
                                this.authResultCode = -1;
                            }
                            else if (this.tvr.hasTag(DataTag.PARTIAL_AUTHORIZATION)) {
                                if (SylavexLogger.sylavexLogger.isLoggable(Level.ALL)) {
                                    SylavexLogger.sylavexLogger.info("setAuthorizationResponse(): PARTIAL_AUTHORIZATION");
                                }
                                this.secondaryResult = 2;
                                this.authResultCode = 1;
                            }
                            else {
                                if (SylavexLogger.sylavexLogger.isLoggable(Level.ALL)) {
                                    SylavexLogger.sylavexLogger.info("setAuthorizationResponse(): Authorization OK");
                                }
                                this.secondaryResult = 2;
                                this.authResultCode = 1;
                            }
                            // Runs even when tag parsing threw, so the masked account and expiry
                            // still update from the first means of payment.
                            this.retrieveCardInfo2(transactionData);
                        }
                    }
                    else if (SylavexLogger.sylavexLogger.isLoggable(Level.SEVERE)) {
                        SylavexLogger.sylavexLogger.severe("setAuthorizationResponse(): transactionDataList == null || transactionDataList.isEmpty()");
                    }
                }
            }
        }
    }

    public final void setEmvTlvRaw(final String emvTlvRaw) {
        this.emvTlvRaw = emvTlvRaw;
    }

    public final void setWarningsList(final ArrayList<String> warningList) {
        this.warningList = warningList;
    }

    /**
     * Keeps the list object itself and fills application fields from it. A tag only changes its
     * field when it carries data, so an empty tag keeps the earlier value, and a null list throws.
     */
    public final void setOpenTlvList(final List<TlvHeader> tlvList) {
        this.tlvList = tlvList;
        for (final TlvHeader tlvHeader : tlvList) {
            switch (tlvHeader.tagNumber) {
                case 80:
                    if (tlvHeader.dataLength > 0) {
                        this.applicationLabel = new String(tlvHeader.data);
                    }
                    continue;
                case 135:
                    if (tlvHeader.dataLength > 0) {
                        this.priorityIndicator = ByteUtils.toHexString(tlvHeader.data);
                    }
                    continue;
                case 24365:
                    if (tlvHeader.dataLength > 0) {
                        this.languagePreference = new String(tlvHeader.data);
                    }
                    continue;
                case 40710:
                    if (tlvHeader.dataLength > 0) {
                        this.aid = ByteUtils.toHexString(tlvHeader.data);
                    }
                    continue;
                case 40714:
                    // Converted to hex and discarded.
                    if (tlvHeader.dataLength > 0) {
                        ByteUtils.toHexString(tlvHeader.data);
                    }
                    continue;
                case 40721:
                    if (tlvHeader.dataLength > 0) {
                        this.issuerCodeTableIndex = ByteUtils.toHexString(tlvHeader.data);
                    }
                    continue;
                case 40722:
                    if (tlvHeader.dataLength > 0) {
                        this.preferredName = new String(tlvHeader.data);
                    }
                    continue;
                default:
                    if (SylavexLogger.sylavexLogger.isLoggable(Level.ALL)) {
                        SylavexLogger.sylavexLogger.severe("setOpenTransactionTlvList(): APP tag not handled :" + Integer.toHexString(tlvHeader.tagNumber));
                    }
                    continue;
            }
        }
    }

    public final void setFallback(final boolean fallback) {
        this.fallback = fallback;
    }

    public final void setDataBlockB(final byte[] dataBlockB) {
        this.dataBlockB = dataBlockB;
    }

    public final String getAidName() {
        return this.aidName;
    }

    public final void setCdaResult(final int cdaResult) {
        this.cdaResult = cdaResult;
    }

    /**
     * Decodes the completion response into receipt texts, signature, print output, TSI and TVR,
     * the CVM flag and reference identifier. It also refreshes card details and derives aidName
     * from the application identifier.
     */
    public final void setCompletionResponse2(final XPDEResponse completionResponse) {
        this.rawOpenResponse = completionResponse;
        // Error is preset before any check, so a null or malformed completion response leaves
        // globalResult ERROR and transactionResult 1.
        this.globalResult = ResultEnumeration.ERROR.value;
        this.transactionResult = 1;
        this.completionResponse = completionResponse;
        if (this.completionResponse == null) {
            if (SylavexLogger.sylavexLogger.isLoggable(Level.SEVERE)) {
                SylavexLogger.sylavexLogger.severe("setCompletionResponse(): completionResponse == null");
            }
        }
        else {
            final ResponseBody responseBody = this.completionResponse.responseBody;
            if (responseBody == null) {
                if (SylavexLogger.sylavexLogger.isLoggable(Level.SEVERE)) {
                    SylavexLogger.sylavexLogger.severe("setCompletionResponse(): responseBody == null");
                }
            }
            else {
                final Status globalStatus = responseBody.globalStatus;
                if (globalStatus == null) {
                    if (SylavexLogger.sylavexLogger.isLoggable(Level.SEVERE)) {
                        SylavexLogger.sylavexLogger.severe("setCompletionResponse(): globalStatus == null");
                    }
                }
                else {
                    this.globalResult = globalStatus.result;
                    for (final String result : globalStatus.extendedResultList) {
                        this.addExtendedResult(Integer.valueOf(result).intValue());
                    }
                    final List<TransactionData> transactionDataList = responseBody.transactionDataList;
                    if (transactionDataList != null && !transactionDataList.isEmpty()) {
                        final TransactionData transactionData = transactionDataList.get(0);
                        if (transactionData == null) {
                            if (SylavexLogger.sylavexLogger.isLoggable(Level.SEVERE)) {
                                SylavexLogger.sylavexLogger.severe("setCompletionResponse(): transactionData == null");
                            }
                        }
                        else {
                            final Context context = transactionData.context;
                            if (context != null) {
                                final String applicationIdentifier = context.applicationIdentifier;
                                // the AID name is the second to last '_' separated part
                                if (applicationIdentifier != null && applicationIdentifier.indexOf('_') > 0) {
                                    final String[] split = applicationIdentifier.split("_");
                                    if (split.length > 1) {
                                        this.aidName = split[split.length - 2];
                                    }
                                }
                            }
                            try {
                                final String appTags = transactionData.appTags;
                                if (appTags != null && !appTags.isEmpty()) {
                                    for (final TlvHeader tlvHeader : new TlvParser(appTags)) {
                                        // Each tag has its own try, so a tag whose data fails to
                                        // decode is logged and the rest are still read.
                                        try {
                                            switch (tlvHeader.tagNumber) {
                                                case -538803909:
                                                    continue;
                                                case -538738387:
                                                    this.cardholderInfo = new String(tlvHeader.data);
                                                    continue;
                                                // The tag's data is read as text, passed through
                                                // ByteUtils.decode, and the decoded bytes become the
                                                // receipt text; the print output and other receipt
                                                // tags below work the same way.
                                                case -538738382: {
                                                    final byte[] decoded = ByteUtils.decode(new String(tlvHeader.data));
                                                    this.receiptTextB = new String(decoded);
                                                    continue;
                                                }
                                                case -538738381:
                                                    // Overwrites the receipt value the ten-argument
                                                    // constructor stored, here as hex of the tag's
                                                    // bytes.
                                                    this.receiptTextD = ByteUtils.toHexString(tlvHeader.data);
                                                    continue;
                                                case -538738380:
                                                    this.signature = ByteUtils.toHexString(tlvHeader.data);
                                                    continue;
                                                case -538738378:
                                                    this.tsi = new ByteFlagSet(ByteUtils.toHexString(tlvHeader.data));
                                                    continue;
                                                case 14672131:
                                                    this.cvmRequired = TlvParser.toBoolean(tlvHeader.data);
                                                    continue;
                                                // Same mapping as the risk step: 1 gives SUCCESS and
                                                // 0, 2 gives REFUSED and 1, anything else ERROR and
                                                // 1.
                                                case 14672409: {
                                                    final int result = TlvParser.toInt(tlvHeader.data);
                                                    if (result == 1) {
                                                        this.globalResult = ResultEnumeration.SUCCESS.value;
                                                        this.transactionResult = 0;
                                                        continue;
                                                    }
                                                    if (result == 2) {
                                                        this.globalResult = ResultEnumeration.REFUSED.value;
                                                        this.transactionResult = 1;
                                                        continue;
                                                    }
                                                    this.globalResult = ResultEnumeration.ERROR.value;
                                                    this.transactionResult = 1;
                                                    continue;
                                                }
                                                case 14672642: {
                                                    final String hex = ByteUtils.toHexString(tlvHeader.data);
                                                    this.tvr = new ByteFlagSet(hex);
                                                    continue;
                                                }
                                                case 14672663: {
                                                    final byte[] decoded = ByteUtils.decode(new String(tlvHeader.data));
                                                    this.printOutput = new String(decoded);
                                                    continue;
                                                }
                                                case 14672664: {
                                                    final byte[] decoded = ByteUtils.decode(new String(tlvHeader.data));
                                                    this.receiptTextC = new String(decoded);
                                                    continue;
                                                }
                                                case 14672716:
                                                    this.responseData = new String(tlvHeader.data);
                                                    continue;
                                                case 14672755: {
                                                    final byte[] decoded = ByteUtils.decode(new String(tlvHeader.data));
                                                    this.receiptTextA = new String(decoded);
                                                    continue;
                                                }
                                                case 14672756:
                                                    this.completionBytes = tlvHeader.data;
                                                    this.completionBytesCopy = tlvHeader.data;
                                                    continue;
                                                default:
                                                    if (SylavexLogger.sylavexLogger.isLoggable(Level.SEVERE)) {
                                                        SylavexLogger.sylavexLogger.severe("setCompletionResponse(): APP tag not handled :" + Integer.toHexString(tlvHeader.tagNumber));
                                                    }
                                                    continue;
                                            }
                                        }
                                        catch (Exception ex) {
                                            if (SylavexLogger.sylavexLogger.isLoggable(Level.SEVERE)) {
                                                SylavexLogger.sylavexLogger.severe("setCompletionResponse() 1: Exception " + ex);
                                            }
                                            ex.printStackTrace();
                                        }
                                    }
                                }
                            }
                            catch (Exception ex2) {
                                if (SylavexLogger.sylavexLogger.isLoggable(Level.SEVERE)) {
                                    SylavexLogger.sylavexLogger.severe("setCompletionResponse(): Exception " + ex2);
                                }
                            }
                            this.retrieveCardInfo2(transactionData);
                            // Cleared first, so a completion response without a merchant reference
                            // identifier wipes the constructor's reference transaction id.
                            this.referenceTransactionId = null;
                            final TransactionIdentifierData referenceTransactionIdentifierData = transactionData.referenceTransactionIdentifierData;
                            if (referenceTransactionIdentifierData != null) {
                                final SystemTransactionIdentifier merchantTransactionIdentifier = referenceTransactionIdentifierData.merchantTransactionIdentifier;
                                if (merchantTransactionIdentifier != null) {
                                    this.referenceTransactionId = merchantTransactionIdentifier.transactionIdentifier;
                                }
                            }
                        }
                    }
                    else if (SylavexLogger.sylavexLogger.isLoggable(Level.SEVERE)) {
                        SylavexLogger.sylavexLogger.severe("setCompletionResponse(): transactionDataList == null || transactionDataList.isEmpty()");
                    }
                }
            }
        }
    }

    public final void setAppTlvRaw(final String appTlvRaw) {
        this.appTlvRaw = appTlvRaw;
    }

    public final void setInfoList(final ArrayList<String> infoList) {
        this.infoList = infoList;
    }

    /**
     * Only serialises the list into TlvParser's hex text for appTlvRaw; no fields are read from
     * it, unlike setEmvTlvList and setTerminalTlvFromList.
     */
    public final void setAppTlvFromList(final List<TlvHeader> list) {
        final TlvParser tlvParser = new TlvParser();
        for (final TlvHeader tlvHeader : list) {
            tlvParser.add(tlvHeader);
        }
        this.appTlvRaw = tlvParser.toString();
    }

    public final void setRefundOnly(final boolean refundOnly) {
        this.refundOnly = refundOnly;
    }

    public final void setDataBlockC(final byte[] dataBlockC) {
        this.dataBlockC = dataBlockC;
    }

    public final AppContext getListener() {
        return this.listener;
    }

    public final void setTransactionResult(final int transactionResult) {
        this.transactionResult = transactionResult;
    }

    /**
     * Updates the result, extended results and receipt outputs from a duplicate response. The
     * argument must not be null, and a present transaction data list must have an entry, because
     * both are dereferenced outside any try.
     */
    public final void setDuplicateResponse2(final XPDEResponse rawOpenResponse) {
        this.rawOpenResponse = rawOpenResponse;
        final ResponseBody responseBody = rawOpenResponse.responseBody;
        if (responseBody != null) {
            if (responseBody.globalStatus != null) {
                this.globalResult = responseBody.globalStatus.result;
                // Replaces the extended results rather than merging them, so codes gathered by
                // earlier steps are lost.
                this.setExtendedResultsFromStrings(responseBody.globalStatus.extendedResultList);
            }
            if (responseBody.transactionDataList != null) {
                final TransactionData transactionData = responseBody.transactionDataList.get(0);
                if (transactionData != null) {
                    try {
                        final String appTags = transactionData.appTags;
                        if (appTags != null && !appTags.isEmpty()) {
                            for (final TlvHeader tlvHeader : new TlvParser(appTags)) {
                                try {
                                    switch (tlvHeader.tagNumber) {
                                        case -538738378:
                                            this.tsi = new ByteFlagSet(ByteUtils.toHexString(tlvHeader.data));
                                            continue;
                                        // Here the result code only changes globalResult;
                                        // transactionResult keeps its value from earlier steps.
                                        case 14672409: {
                                            final int result = TlvParser.toInt(tlvHeader.data);
                                            if (result == 1) {
                                                this.globalResult = ResultEnumeration.SUCCESS.value;
                                                continue;
                                            }
                                            if (result == 2) {
                                                this.globalResult = ResultEnumeration.REFUSED.value;
                                                continue;
                                            }
                                            this.globalResult = ResultEnumeration.ERROR.value;
                                            continue;
                                        }
                                        case 14672642: {
                                            final String hex = ByteUtils.toHexString(tlvHeader.data);
                                            this.tvr = new ByteFlagSet(hex);
                                            continue;
                                        }
                                        case 14672663: {
                                            final byte[] decoded = ByteUtils.decode(new String(tlvHeader.data));
                                            this.printOutput = new String(decoded);
                                            continue;
                                        }
                                        case 14672664: {
                                            final byte[] decoded = ByteUtils.decode(new String(tlvHeader.data));
                                            this.receiptTextC = new String(decoded);
                                            continue;
                                        }
                                        case 14672716:
                                            this.responseData = new String(tlvHeader.data);
                                            continue;
                                        case 14672755: {
                                            final byte[] decoded = ByteUtils.decode(new String(tlvHeader.data));
                                            this.receiptTextA = new String(decoded);
                                            continue;
                                        }
                                        // Unknown tags are logged at info level as ignored, not as
                                        // errors.
                                        default:
                                            if (SylavexLogger.sylavexLogger.isLoggable(Level.ALL)) {
                                                SylavexLogger.sylavexLogger.info("setDuplicateResponse(): ignore APP tag:" + Integer.toHexString(tlvHeader.tagNumber));
                                            }
                                            continue;
                                    }
                                }
                                catch (Exception ex) {
                                    if (SylavexLogger.sylavexLogger.isLoggable(Level.SEVERE)) {
                                        SylavexLogger.sylavexLogger.severe("setDuplicateResponse() 1 : Exception " + ex);
                                    }
                                    ex.printStackTrace();
                                }
                            }
                        }
                    }
                    catch (Exception ex2) {
                        if (SylavexLogger.sylavexLogger.isLoggable(Level.SEVERE)) {
                            SylavexLogger.sylavexLogger.severe("setDuplicateResponse(): Exception " + ex2);
                        }
                        ex2.printStackTrace();
                    }
                }
            }
        }
    }

    public final void setAuthorizationCode(final String authorizationCode) {
        this.authorizationCode = authorizationCode;
    }

    public final void setNoteList(final ArrayList<String> noteList) {
        this.noteList = noteList;
    }

    /**
     * Serialises the list to hex for emvTlvRaw and takes the AID from tag 40710 when it carries
     * data; other tags are ignored.
     */
    public final void setEmvTlvList(final List<TlvHeader> list) {
        final TlvParser tlvParser = new TlvParser();
        for (final TlvHeader tlvHeader : list) {
            tlvParser.add(tlvHeader);
        }
        this.emvTlvRaw = tlvParser.toString();
        for (final TlvHeader tlvHeader : list) {
            switch (tlvHeader.tagNumber) {
                case 40710:
                    if (tlvHeader.dataLength > 0) {
                        this.aid = ByteUtils.toHexString(tlvHeader.data);
                    }
                    continue;
                default:
                    continue;
            }
        }
    }

    public final void setInterface(final boolean interfaceFlag) {
        this.interfaceFlag = interfaceFlag;
    }

    public final void setDataBlockD(final byte[] dataBlockD) {
        this.dataBlockD = dataBlockD;
    }

    public final int getState() {
        return this.state;
    }

    public final void setAuthResultCode(final int authResultCode) {
        this.authResultCode = authResultCode;
    }

    /**
     * Takes the global status and replaces printOutput with the response's print content. The
     * argument must not be null. Transaction data is not read, unlike setPrintResponseC.
     */
    public final void setPrintResponseB(final XPDEResponse rawOpenResponse) {
        this.rawOpenResponse = rawOpenResponse;
        final ResponseBody responseBody = rawOpenResponse.responseBody;
        if (responseBody != null) {
            if (responseBody.globalStatus != null) {
                this.globalResult = responseBody.globalStatus.result;
                this.setExtendedResultsFromStrings(responseBody.globalStatus.extendedResultList);
            }
            final PrintOutput output = responseBody.printOutput;
            if (output != null) {
                // The content bytes become text with the platform default charset.
                this.printOutput = new String(output.getContent());
            }
        }
    }

    public final void setAuthResponseCodeText(final String authResponseCode) {
        this.authResponseCode = authResponseCode;
    }

    /**
     * Same pattern as setEmvTlvList but stores the hex in terminalTlvRaw. If several lists carry
     * tag 40710, the aid from the last call wins.
     */
    public final void setTerminalTlvFromList(final List<TlvHeader> list) {
        final TlvParser tlvParser = new TlvParser();
        for (final TlvHeader tlvHeader : list) {
            tlvParser.add(tlvHeader);
        }
        this.terminalTlvRaw = tlvParser.toString();
        for (final TlvHeader tlvHeader : list) {
            switch (tlvHeader.tagNumber) {
                case 40710:
                    if (tlvHeader.dataLength > 0) {
                        this.aid = ByteUtils.toHexString(tlvHeader.data);
                    }
                    continue;
                default:
                    continue;
            }
        }
    }

    public final void setChipDeclined(final boolean chipDeclined) {
        this.chipDeclined = chipDeclined;
    }

    public final void setDataBlockE(final byte[] dataBlockE) {
        this.dataBlockE = dataBlockE;
    }

    public final void setSecondaryResult(final int secondaryResult) {
        this.secondaryResult = secondaryResult;
    }

    /**
     * Identical in effect to setPrintResponseB: global status, extended results and print output
     * only.
     */
    public final void setTicketResponse(final XPDEResponse rawOpenResponse) {
        this.rawOpenResponse = rawOpenResponse;
        final ResponseBody responseBody = rawOpenResponse.responseBody;
        if (responseBody != null) {
            if (responseBody.globalStatus != null) {
                this.globalResult = responseBody.globalStatus.result;
                this.setExtendedResultsFromStrings(responseBody.globalStatus.extendedResultList);
            }
            final PrintOutput output = responseBody.printOutput;
            if (output != null) {
                this.printOutput = new String(output.getContent());
            }
        }
    }

    public final void setCryptogramInfoText(final String cryptogramInfoText) {
        this.cryptogramInfoText = cryptogramInfoText;
    }

    /**
     * Serialises the list into authTlvRaw without reading any field from it.
     */
    public final void setAuthTlvFromList(final List<TlvHeader> list) {
        final TlvParser tlvParser = new TlvParser();
        for (final TlvHeader tlvHeader : list) {
            tlvParser.add(tlvHeader);
        }
        this.authTlvRaw = tlvParser.toString();
    }

    public final void setPinRequired(final boolean pinRequired) {
        this.pinRequired = pinRequired;
    }

    public final void setDataBlockF(final byte[] dataBlockF) {
        this.dataBlockF = dataBlockF;
    }

    public final boolean isFinished() {
        return this.finishedFlag;
    }

    /**
     * Clears the per-response state so the object can run another sequence. The AID fields,
     * amounts, flags, tsi, messageList, appCryptogramText and the lists set through setters are
     * not touched. It sets resultStage to 0, not to ResultCodes.initial.
     */
    public final void reset() {
        this.tvr = new ByteFlagSet();
        this.tvrBytes = new byte[5];
        this.resultStage = 0;
        this.openResponse = null;
        this.riskResponse = null;
        this.authResponse = null;
        this.completionResponse = null;
        this.tlvList = null;
        this.globalResult = null;
        this.extendedResults = null;
        this.rawOpenResponse = null;
        this.referenceTransactionId = null;
    }

    public final void setRetryCounter(final int retryCounter) {
        this.retryCounter = retryCounter;
    }

    /**
     * Stores the print content first and then reads the app tags. A print-output tag 14672663
     * among them therefore replaces the content taken from responseBody.printOutput. The same
     * non-null and non-empty preconditions as the duplicate setter apply.
     */
    public final void setPrintResponseC(final XPDEResponse rawOpenResponse) {
        this.rawOpenResponse = rawOpenResponse;
        final ResponseBody responseBody = rawOpenResponse.responseBody;
        if (responseBody != null) {
            if (responseBody.globalStatus != null) {
                this.globalResult = responseBody.globalStatus.result;
                this.setExtendedResultsFromStrings(responseBody.globalStatus.extendedResultList);
            }
            final PrintOutput output = responseBody.printOutput;
            if (output != null) {
                this.printOutput = new String(output.getContent());
            }
        }
        // Like the duplicate step, the result-code tag here leaves transactionResult untouched.
        if (responseBody != null && responseBody.transactionDataList != null) {
            final TransactionData transactionData = responseBody.transactionDataList.get(0);
            if (transactionData != null) {
                try {
                    final String appTags = transactionData.appTags;
                    if (appTags != null && !appTags.isEmpty()) {
                        for (final TlvHeader tlvHeader : new TlvParser(appTags)) {
                            try {
                                switch (tlvHeader.tagNumber) {
                                    case -538738378:
                                        this.tsi = new ByteFlagSet(ByteUtils.toHexString(tlvHeader.data));
                                        continue;
                                    case 14672409: {
                                        final int result = TlvParser.toInt(tlvHeader.data);
                                        if (result == 1) {
                                            this.globalResult = ResultEnumeration.SUCCESS.value;
                                            continue;
                                        }
                                        if (result == 2) {
                                            this.globalResult = ResultEnumeration.REFUSED.value;
                                            continue;
                                        }
                                        this.globalResult = ResultEnumeration.ERROR.value;
                                        continue;
                                    }
                                    case 14672642: {
                                        final String hex = ByteUtils.toHexString(tlvHeader.data);
                                        this.tvr = new ByteFlagSet(hex);
                                        continue;
                                    }
                                    case 14672663: {
                                        final byte[] decoded = ByteUtils.decode(new String(tlvHeader.data));
                                        this.printOutput = new String(decoded);
                                        continue;
                                    }
                                    case 14672664: {
                                        final byte[] decoded = ByteUtils.decode(new String(tlvHeader.data));
                                        this.receiptTextC = new String(decoded);
                                        continue;
                                    }
                                    case 14672716:
                                        this.responseData = new String(tlvHeader.data);
                                        continue;
                                    case 14672755: {
                                        final byte[] decoded = ByteUtils.decode(new String(tlvHeader.data));
                                        this.receiptTextA = new String(decoded);
                                        continue;
                                    }
                                    default:
                                        if (SylavexLogger.sylavexLogger.isLoggable(Level.ALL)) {
                                            SylavexLogger.sylavexLogger.info("setDuplicateResponse(): ignore APP tag:" + Integer.toHexString(tlvHeader.tagNumber));
                                        }
                                        continue;
                                }
                            }
                            catch (Exception ex) {
                                if (SylavexLogger.sylavexLogger.isLoggable(Level.SEVERE)) {
                                    SylavexLogger.sylavexLogger.severe("setDuplicateResponse() 1 : Exception " + ex);
                                }
                                ex.printStackTrace();
                            }
                        }
                    }
                }
                catch (Exception ex2) {
                    if (SylavexLogger.sylavexLogger.isLoggable(Level.SEVERE)) {
                        SylavexLogger.sylavexLogger.severe("setDuplicateResponse(): Exception " + ex2);
                    }
                    ex2.printStackTrace();
                }
            }
        }
    }

    public final void setTransactionNote(final String transactionNote) {
        this.transactionNote = transactionNote;
    }

    public final void setReferral(final boolean b) {
        this.referralFlag = b;
    }

    public final void setDataBlockG(final byte[] dataBlockG) {
        this.dataBlockG = dataBlockG;
    }

    public final void setPinAttempt(final int pinAttempt) {
        this.pinAttempt = pinAttempt;
    }

    public final void setTransactionTypeCode(final String transactionTypeCode) {
        this.transactionTypeCode = transactionTypeCode;
    }

    public final void setForcedFlag(final boolean b) {
        this.forcedFlag = b;
    }

    public final void setDataBlockH(final byte[] dataBlockH) {
        this.dataBlockH = dataBlockH;
    }

    public final boolean isInProgress() {
        return this.inProgress;
    }

    public final void setLanguageTag(final String languageTag) {
        this.languageTag = languageTag;
    }

    public final void setDataBlockI(final byte[] dataBlockI) {
        this.dataBlockI = dataBlockI;
    }

    public final byte[] getRawResponse() {
        return this.rawResponse;
    }

    public final void setTerminalRiskInfo(final String terminalRiskInfo) {
        this.terminalRiskInfo = terminalRiskInfo;
    }

    public final void clearDataBlockK(final byte[] dataBlockK) {
        this.dataBlockK = null;
    }

    public final byte[] getDataBlockA() {
        return this.dataBlockA;
    }

    public final void setMerchantCode(final String merchantCode) {
        this.merchantCode = merchantCode;
    }

    public final void clearDataBlockL(final byte[] dataBlockL) {
        this.dataBlockL = null;
    }

    public final byte[] getDataBlockB() {
        return this.dataBlockB;
    }

    public final void setEphemeralKey(final String ephemeralKey) {
        this.ephemeralKey = ephemeralKey;
    }

    public final void setDataBlockJ(final byte[] dataBlockJ) {
        this.dataBlockJ = dataBlockJ;
    }

    public final byte[] getDataBlockC() {
        return this.dataBlockC;
    }

    /**
     * Replaces the array the risk step ORs into; that step writes index 3, so an array shorter
     * than four bytes would fail there.
     */
    public final void setTvrBytes(final byte[] tvrBytes) {
        this.tvrBytes = tvrBytes;
    }

    public final byte[] getDataBlockD() {
        return this.dataBlockD;
    }

    public final byte[] getDataBlockE() {
        return this.dataBlockE;
    }

    public final byte[] getDataBlockF() {
        return this.dataBlockF;
    }

    public final byte[] getDataBlockG() {
        return this.dataBlockG;
    }

    public final byte[] getDataBlockH() {
        return this.dataBlockH;
    }

    public final byte[] getDataBlockI() {
        return this.dataBlockI;
    }

    public final byte[] getExtendedBytes() {
        return this.extendedBytes;
    }

    public final byte[] getDataBlockK() {
        return this.dataBlockK;
    }

    public final byte[] getDataBlockL() {
        return this.dataBlockL;
    }

    /**
     * Returns the same array as getCompletionBytesCopy, both taken from the completion response's
     * tag 14672756.
     */
    public final byte[] getCompletionBytes() {
        return this.completionBytes;
    }

    public final byte[] getCompletionBytesCopy() {
        return this.completionBytesCopy;
    }

    public final byte[] getDataBlockJ() {
        return this.dataBlockJ;
    }

    public final byte[] getRiskBlock() {
        return this.riskBlock;
    }
}
