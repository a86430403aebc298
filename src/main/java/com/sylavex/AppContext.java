/*
 * Holds the terminal's application state after a server exchange. This state covers identity
 * values fixed at construction and the merchant, store and user token. It also covers amount
 * limits, feature flags, EMV and other parameter-file data, and a bounded list of stores.
 * updateAppContext reads an XPDEResponse and writes into fields: the first transaction data's
 * parameter files, its TLV application tags and EMV tags, then the message header and any
 * data-response rows. Getters expose those fields and setters let callers override single values.
 * Only appFlags is cleared at the start of each update; other fields keep their last value until a
 * response carries a replacement, and the store list grows across updates.
 */
package com.sylavex;

import com.sylavex.common.nepsa.utils.SylavexLogger;
import com.sylavex.common.nepsa.xml.simplexml.xpde.Context;
import com.sylavex.common.nepsa.xml.simplexml.xpde.HeaderParameterFile;
import com.sylavex.common.nepsa.xml.simplexml.xpde.MessageHeader;
import com.sylavex.common.nepsa.xml.simplexml.xpde.ParameterFile;
import com.sylavex.common.nepsa.xml.simplexml.xpde.ResponseBody;
import com.sylavex.common.nepsa.xml.simplexml.xpde.Row;
import com.sylavex.common.nepsa.xml.simplexml.xpde.RowField;
import com.sylavex.common.nepsa.xml.simplexml.xpde.SystemTransactionIdentifier;
import com.sylavex.common.nepsa.xml.simplexml.xpde.TransactionData;
import com.sylavex.common.nepsa.xml.simplexml.xpde.TransactionIdentifierData;
import com.sylavex.common.nepsa.xml.simplexml.xpde.User;
import com.sylavex.common.nepsa.xml.simplexml.xpde.XPDEResponse;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;

/**
 * One mutable context per user session, filled piecewise by updateAppContext. Most fields start at
 * -1, null or false and stay so until a response carries the matching tag or table, so callers
 * must treat those defaults as "not received".
 */
public final class AppContext {

    /**
     * Upper bound on the store list (entries). addStore2 refuses any more.
     */
    private static final int MAX_STORES = 10;

    /**
     * Text values written into appFlags and compared by the DUKPT checks: "1" means set, "0" means
     * clear, and "2" is the extra level read by isDukptFull.
     */
    private static final String ZERO_VALUE = "0";
    private static final String ONE_VALUE = "1";
    private static final String TWO_VALUE = "2";

    private HeaderParameterFile currencyFile;
    private int retryCount;
    private HeaderParameterFile forbiddenFile;
    private HeaderParameterFile terminalConfigFile;
    /**
     * Value, label and index below come from the first appTags entry of the TerminalConfig table;
     * each one is only replaced when its own tag is present.
     */
    private byte[] terminalConfigValue;
    private String terminalConfigLabel;
    private String cardLabel;
    private byte[] cardData;
    private String secondCardLabel;
    private byte[] secondCardData;
    private String tokenLabel;
    private byte[] tokenData;
    private int tokenIndex;
    private boolean offlineEnabled;
    private String hexData;

    // Identifiers of the user
    private String userName;

    /**
     * Last response passed to updateAppContext, kept even when null so getResponse reflects the
     * latest call.
     */
    private XPDEResponse response;

    /**
     * Token from the first transaction data's user element; the field keeps its previous value
     * when a response has no user.
     */
    private String userToken;

    private String appLabel;

    private String terminalSerialNumber;

    private String merchantIdentifier;

    private String storeIdentifier;

    /**
     * Result text of the global status, and its extended results parsed to integers; both are
     * replaced only when a response carries a global status.
     */
    private String globalResult;

    private List<Integer> extendedResults;

    // EMV Parameter file

    private HeaderParameterFile emvIccAidFile;
    private byte[] emvIccAidValue;
    private String emvIccAidName;
    /**
     * An index of -1 means no index tag has been read for this table yet; the same holds for the
     * key and contactless indexes below.
     */
    private int emvIccAidIndex = -1;

    private HeaderParameterFile emvIccKeyFile;
    private byte[] emvIccKeyValue;
    private String emvIccKeyName;
    private int emvIccKeyIndex = -1;

    private HeaderParameterFile emvCtlFile;
    private byte[] emvCtlValue;
    private String emvCtlName;
    private int emvCtlIndex = -1;

    /**
     * Starts empty; rebuilt from each currency file that carries entries, or set by setCurrencyList.
     */
    private String currencyList = "";

    // List of forbidden products
    private String forbiddenProducts = null;

    /**
     * -1 until a TerminalConfig file's first entry carries an index tag.
     */
    private int terminalConfigIndex = -1;
    /**
     * -1 until the card tag group in the application tags carries an index for the first card.
     */
    private int paymentIndex = -1;
    private String cardAppName = null;
    private boolean offlineAllowed = false;
    private int secondCardIndex = -1;
    private String secondCardAppName = null;
    private boolean secondCardEnabled = false;
    /**
     * Taken from the transaction context; null until a response carries a context.
     */
    private BigDecimal posNumber = null;
    private String mode;
    private boolean emvEnabled = false;
    /**
     * Public and mutable from outside, yet updateAppContext overwrites it from the application
     * tags on every response that carries that tag.
     */
    public boolean pinBypass = false;
    private int accessLevel = -1;
    /**
     * Public like pinBypass; updateAppContext only ever sets it to true, when the scheme name
     * equals CB55 exactly.
     */
    public boolean cb55Enabled = false;
    private boolean plbsEnabled = false;
    private boolean nxsEnabled = false;
    private boolean vadEnabled = false;
    private boolean alipayEnabled = false;
    /**
     * Filled from the EMV tags; stays -1 when that tag is absent.
     */
    private int emvTagValue = -1;
    /**
     * Amount bounds default to 0 and 999999999999 and are replaced by their application tags, read
     * as longs.
     */
    private long minAmount = 0;
    private long maxAmount = 999999999999L;
    private String deviceId;
    private String terminalModel;
    private String terminalVendor;
    private String applicationVersion;
    /**
     * Default currency code, replaced when the application tags carry a currency tag.
     */
    private int currencyCode = 978;
    // Time interval between current time and server time
    // in milli secondes
    private long timeGap = 0;

    /**
     * Message of the last failed server-time parse, shown by dumpContext; it is not cleared by a
     * later successful parse.
     */
    private String debugTimeGap = null;

    /**
     * Rebuilt on each updateAppContext call: transaction-type bits, server key/value pairs and
     * option names all land here as strings, and a later tag overwrites an earlier value for the
     * same key.
     */
    private final Map<String, String> appFlags = new HashMap<String, String>();

    /**
     * Store list filled by addStore2, capped at MAX_STORES, unique by id, and never cleared by
     * updateAppContext, so stores from several responses accumulate.
     */
    public final List<MessageConstants> entries = new ArrayList<MessageConstants>();

    /**
     * Maps each role value from rows of type S to the row's name; a repeated value keeps the last
     * name seen.
     */
    private Map<String, String> accessRoles = new HashMap<String, String>();


    /**
     * The selected store (island) id: it keys the stored login and goes out as the login's
     * storeIdentifier.
     */
    private String sessionKey = null;


    /**
     * Sets the identity values once; updateAppContext never touches these six fields, so they keep
     * what the caller passed for the life of the context.
     */
    public AppContext(String userName, String terminalSerialNumber, String deviceId,
            String terminalModel, String terminalVendor, String applicationVersion) {
        this.userName = userName;
        this.terminalSerialNumber = terminalSerialNumber;
        this.deviceId = deviceId;
        this.applicationVersion = applicationVersion;
        this.terminalModel = terminalModel;
        this.terminalVendor = terminalVendor;
    }



    /**
     * Adds one store decoded from a TLV blob. It returns 1 when added; 0 for an empty id, a
     * duplicate id or an empty label; and -1 when the list is full or parsing throws. Example:
     * with 10 entries any call returns -1 before parsing; with id "A" already listed, a second "A"
     * returns 0.
     */
    private int addStore2(byte[] storeData) {
        try {
            if (entries.size() >= MAX_STORES) {
                // Like every message in this class it is written at SEVERE level, including plain
                // progress messages, so they show whenever severe logging is on.
                if (SylavexLogger.sylavexLogger.isLoggable(Level.SEVERE)) {
                    SylavexLogger.sylavexLogger
                            .severe("addStore() too many multiMerchant added !");
                }
                return -1;
            }

            // The whole blob is parsed once; the id and label are then looked up by tag from the
            // same parser.
            TlvParser parser = new TlvParser(storeData);

            // A missing tag, null data or zero length all count as an empty id, and the entry is
            // skipped with 0 so it is told apart from the -1 failure cases.
            TlvHeader storeID = parser.getTag(14672760);
            if ((storeID == null) || (storeID.data == null)
                    || (storeID.dataLength == 0)) {
                if (SylavexLogger.sylavexLogger.isLoggable(Level.SEVERE)) {
                    SylavexLogger.sylavexLogger
                            .severe("addStore() storeID is empty inside "
                                    + ThreadUtil.toHexString(storeData));
                }
                return 0;
            }

            // The id is decoded with the platform default charset, while the label below uses
            // ISO-8859-1; duplicates are found by comparing these decoded strings.
            String host = new String(storeID.data);

            // the store list is filled with MessageConstants entries (id, label)
            Iterator<MessageConstants> it = entries.iterator();
            MessageConstants mc;

            while (it.hasNext()) {
                mc = it.next();
                // The duplicate test runs before the label is read, so a repeated id is rejected
                // whatever its label, and the first label stays.
                if (mc.id.contentEquals(host)) {
                    if (SylavexLogger.sylavexLogger.isLoggable(Level.SEVERE)) {
                        SylavexLogger.sylavexLogger
                                .severe("addStore() Already there ..."
                                        + ThreadUtil.toHexString(storeData));
                    }
                    return 0;
                }
            }

            // The entry is built before the label is checked, but it is only added to the list at
            // the end, so a missing label leaves the list unchanged.
            mc = new MessageConstants(this);

            mc.id = host;

            TlvHeader storeName = parser.getTag(14672761);
            if ((storeName == null) || (storeName.data == null)
                    || (storeName.dataLength == 0)) {
                if (SylavexLogger.sylavexLogger.isLoggable(Level.SEVERE)) {
                    SylavexLogger.sylavexLogger
                            .severe("addStore() storeLabel is empty inside "
                                    + ThreadUtil.toHexString(storeData));
                }
                return 0;
            }

            // ISO-8859-1 maps each byte to one character, so any label bytes decode without error.
            mc.label = new String(storeName.data, "ISO-8859-1");

            if (SylavexLogger.sylavexLogger.isLoggable(Level.SEVERE)) {
                SylavexLogger.sylavexLogger.severe("addStore() Merchant added: "
                        + mc.id + " " + mc.label);
            }
            entries.add(mc);
            return 1;

        } catch (Exception e) {
            if (SylavexLogger.sylavexLogger.isLoggable(Level.SEVERE)) {
                SylavexLogger.sylavexLogger.severe("addStore() " + e);
            }
        }

        // Reached only after an exception in the body; any earlier return has already given -1, 0
        // or 1.
        return -1;
    }


    private void clearAppFlags() {
        appFlags.clear();
    }

    /**
     * Name taken from the first appTags entry of the EMV ICC key table; null until such an entry
     * carries a name tag.
     */
    public final String getEmvIccKeyName() {
        return this.emvIccKeyName;
    }

    public final String getEmvCtlName() {
        return this.emvCtlName;
    }

    public final String getCardLabel() {
        return cardLabel;
    }

    /**
     * -1 until the first card group in the application tags carries an index.
     */
    public final int getPaymentIndex() {
        return paymentIndex;
    }

    public final int getEmvIccAidIndex() {
        return emvIccAidIndex;
    }

    public final int getEmvIccKeyIndex() {
        return emvIccKeyIndex;
    }

    public final int getEmvCtlIndex() {
        return emvCtlIndex;
    }

    /**
     * Returns the array held in the field, not a copy, so changes by a caller are seen by later
     * readers.
     */
    public final byte[] getCardData() {
        return cardData;
    }

    public final String getSecondCardLabel() {
        return secondCardLabel;
    }

    public final byte[] getSecondCardData() {
        return secondCardData;
    }

    public final int getSecondCardIndex() {
        return secondCardIndex;
    }

    public final String getApplicationVersion() {
        return applicationVersion;
    }

    public final boolean isEmvEnabled() {
        return emvEnabled;
    }

    public final boolean isPinBypass() {
        return pinBypass;
    }

    public final String getAppLabel() {
        return appLabel;
    }

    public final int getEmvTagValue() {
        return emvTagValue;
    }

    /**
     * Hex text of the last matching application tag, built with the thread utility's hex
     * conversion; null until that tag is received.
     */
    public final String getHexData() {
        return hexData;
    }

    public final long getMaxAmount() {
        return maxAmount;
    }

    public final long getMinAmount() {
        return minAmount;
    }

    /**
     * Server time minus local time in milliseconds; positive when the server clock is ahead, 0
     * when parsing failed or no time was received.
     */
    public final long getTimeGap() {
        return timeGap;
    }

    public final boolean isCb55Enabled() {
        return cb55Enabled;
    }

    public final boolean isPlbsEnabled() {
        return plbsEnabled;
    }

    public final boolean isNxsEnabled() {
        return nxsEnabled;
    }

    public final boolean isVadEnabled() {
        return vadEnabled;
    }

    public final HeaderParameterFile getTerminalConfigFile() {
        return terminalConfigFile;
    }

    public final byte[] getTerminalConfigValue() {
        return terminalConfigValue;
    }

    /**
     * 978 until the application tags carry a currency tag.
     */
    public final int getCurrencyCode() {
        return currencyCode;
    }

    public final void setTimeGap(long timeGap) {
        this.timeGap = timeGap;
    }

    public final void setEmvIccAidFile(HeaderParameterFile o) {
        this.emvIccAidFile = o;
    }

    /**
     * Reads one response into this context. It takes only the first transaction data element and
     * dispatches parameter files by table name, then application tags and EMV tags by tag number.
     * The message header and data-response rows are read last. A response without some part leaves
     * the matching fields as they were.
     */
    public final void updateAppContext(XPDEResponse response) {
        // Flags are cleared before the null check, so passing null empties appFlags while every
        // other field keeps its value.
        appFlags.clear();
        this.response = response;
        if (this.response == null) {
            return;
        }

        ResponseBody responseBody = this.response.responseBody;
        if (responseBody != null) {
            if (responseBody.globalStatus != null) {
                // Extended results are rebuilt into a new list; a non-numeric entry makes parseInt
                // throw, and since this step is outside any try the exception leaves
                // updateAppContext before the rest of the response is read.
                globalResult = responseBody.globalStatus.result;
                List<String> extendedResultList = responseBody.globalStatus.extendedResultList;
                extendedResults = new ArrayList<Integer>();
                for (String result : extendedResultList) {
                    extendedResults.add(Integer.valueOf(Integer.parseInt(result)));
                }
            }

            List<TransactionData> transactionDataList = responseBody.transactionDataList;
            if ((transactionDataList != null) && !transactionDataList.isEmpty()) {
                // Only index 0 is read; further transaction data elements are ignored.
                TransactionData data = transactionDataList.get(0);
                if (data != null) {
                    Context context = data.context;
                    if (context != null) {
                        // These three fields are overwritten even with null values when the
                        // context element is present.
                        posNumber = context.posNumber;
                        storeIdentifier = context.storeIdentifier;
                        merchantIdentifier = context.merchantIdentifier;
                    }

                    // Parameter files
                    List<ParameterFile> parameterFileList = data.parameterFileList;
                    if ((parameterFileList != null) && !parameterFileList.isEmpty()) {
                        // One try covers the whole loop, so an exception in one file stops the
                        // files after it, but the user, time, tags and rows below are still read.
                        try {
                            for (ParameterFile file : parameterFileList) {
                                HeaderParameterFile headerParameterFile = file.headerParameterFile;
                                // Files without a header or table name are skipped rather than
                                // failing the loop.
                                if (headerParameterFile == null) {
                                    continue;
                                }
                                String tableName = headerParameterFile.tableName;
                                if (tableName == null) {
                                    continue;
                                }
                                List<String> appTagsList = file.appTagsList;

                                // Table names are matched exactly and case-sensitively; a table
                                // not named in this chain is skipped without logging.
                                if (tableName.contentEquals("EMV_ICC_AID_PosMate")) {
                                    // The header is stored even when the file has no entries, so
                                    // its metadata is known while the value, name and index keep
                                    // earlier values.
                                    emvIccAidFile = headerParameterFile;
                                    if ((appTagsList != null) && !appTagsList.isEmpty()) {
                                        appTagsList.size();
                                        // Only the first entry is parsed; for each of value, name
                                        // and index only a present tag replaces the field.
                                        TlvParser parser = new TlvParser(appTagsList.get(0));
                                        TlvHeader value = parser.getTag(14672757);
                                        if (value != null) {
                                            emvIccAidValue = value.data;
                                        }
                                        TlvHeader name = parser.getTag(14672758);
                                        if (name != null) {
                                            emvIccAidName = new String(name.data);
                                        }
                                        TlvHeader index = parser.getTag(14672506);
                                        if (index != null) {
                                            emvIccAidIndex = TlvParser.toInt(index.data);
                                        }
                                    }
                                } else if (tableName.contentEquals("EMV_ICC_Key_PosMate")) {
                                    emvIccKeyFile = headerParameterFile;
                                    if ((appTagsList != null) && !appTagsList.isEmpty()) {
                                        appTagsList.size();
                                        TlvParser parser = new TlvParser(appTagsList.get(0));
                                        TlvHeader value = parser.getTag(14672757);
                                        if (value != null) {
                                            emvIccKeyValue = value.data;
                                        }
                                        TlvHeader name = parser.getTag(14672758);
                                        if (name != null) {
                                            emvIccKeyName = new String(name.data);
                                        }
                                        TlvHeader index = parser.getTag(14672506);
                                        if (index != null) {
                                            emvIccKeyIndex = TlvParser.toInt(index.data);
                                        }
                                    }
                                } else if (tableName.contentEquals("CTCL_SPm2x_Parameters")) {
                                    // Same layout and tags as the EMV ICC tables, stored into the
                                    // contactless fields.
                                    emvCtlFile = headerParameterFile;
                                    if ((appTagsList != null) && !appTagsList.isEmpty()) {
                                        appTagsList.size();
                                        TlvParser parser = new TlvParser(appTagsList.get(0));
                                        TlvHeader value = parser.getTag(14672757);
                                        if (value != null) {
                                            emvCtlValue = value.data;
                                        }
                                        TlvHeader name = parser.getTag(14672758);
                                        if (name != null) {
                                            emvCtlName = new String(name.data);
                                        }
                                        TlvHeader index = parser.getTag(14672506);
                                        if (index != null) {
                                            emvCtlIndex = TlvParser.toInt(index.data);
                                        }
                                    }
                                } else if (tableName.contentEquals("Currency")) {
                                    // The header is stored first because the checksum test below
                                    // reads it from this field.
                                    currencyFile = headerParameterFile;
                                    if ((appTagsList != null) && !appTagsList.isEmpty()) {
                                        // currencyList entries: code:value:value separated by ';'.
                                        // A currency file replaces the list (each island's
                                        // login sends it again).
                                        currencyList = "";
                                        for (String appTags : appTagsList) {
                                            TlvParser parser = new TlvParser(appTags);
                                            TlvHeader code = parser.getTag(14672715);
                                            // An entry missing the code or either number is
                                            // skipped, and no separator is written for it.
                                            if (code == null) {
                                                continue;
                                            }
                                            String currency = new String(code.data);
                                            TlvHeader first = parser.getTag(14672458);
                                            if (first == null) {
                                                continue;
                                            }
                                            // Both numbers go through TlvParser.toInt and are
                                            // appended as decimal text.
                                            int firstValue = TlvParser.toInt(first.data);
                                            TlvHeader second = parser.getTag(14672425);
                                            if (second == null) {
                                                continue;
                                            }
                                            int secondValue = TlvParser.toInt(second.data);
                                            // A ';' is written only when something is already
                                            // there. Example: "X:2:1" plus a next entry Y with
                                            // values 0 and 3 gives "X:2:1;Y:0:3".
                                            if (!currencyList.isEmpty()) {
                                                currencyList = currencyList + ";";
                                            }
                                            currencyList = currencyList + currency;
                                            currencyList = currencyList + ":";
                                            currencyList = currencyList + firstValue;
                                            currencyList = currencyList + ":";
                                            currencyList = currencyList + secondValue;
                                        }
                                    } else if (ZERO_VALUE.contentEquals(currencyFile.checksum)) {
                                        currencyList = " ";
                                    }
                                } else if (tableName.contentEquals("ForbiddenProducts")) {
                                    forbiddenFile = headerParameterFile;
                                    // The first entry is stored as raw text, without TLV parsing;
                                    // a file with no entries sets an empty string, so null means
                                    // no such file was ever received.
                                    if ((appTagsList != null) && !appTagsList.isEmpty()) {
                                        appTagsList.size();
                                        forbiddenProducts = appTagsList.get(0);
                                    } else {
                                        forbiddenProducts = "";
                                    }
                                } else if (tableName.contentEquals("TerminalConfig")) {
                                    terminalConfigFile = headerParameterFile;
                                    if ((appTagsList != null) && !appTagsList.isEmpty()) {
                                        appTagsList.size();
                                        TlvParser parser = new TlvParser(appTagsList.get(0));
                                        TlvHeader value = parser.getTag(14672757);
                                        if (value != null) {
                                            terminalConfigValue = value.data;
                                        }
                                        TlvHeader name = parser.getTag(14672758);
                                        if (name != null) {
                                            terminalConfigLabel = new String(name.data);
                                        }
                                        TlvHeader index = parser.getTag(14672506);
                                        if (index != null) {
                                            terminalConfigIndex = TlvParser.toInt(index.data);
                                        }
                                    }
                                }
                            }
                        } catch (Exception e) {
                            if (SylavexLogger.sylavexLogger.isLoggable(Level.SEVERE)) {
                                SylavexLogger.sylavexLogger
                                        .severe("updateAppContext() 1 Exception " + e);
                            }
                            e.printStackTrace();
                        }
                    }

                    // Only a present user element replaces the token; its value is copied even
                    // when null.
                    User user = data.user;
                    if (user != null) {
                        userToken = user.token;
                    }

                    // Gap between the server time and the local time
                    TransactionIdentifierData transactionIdentifierData = data.transactionIdentifierData;
                    if (transactionIdentifierData != null) {
                        SystemTransactionIdentifier paymentTransactionIdentifier = transactionIdentifierData.paymentTransactionIdentifier;
                        if (paymentTransactionIdentifier != null) {
                            String transactionLocalTime = paymentTransactionIdentifier.transactionLocalTime;
                            if (transactionLocalTime != null) {
                                try {
                                    // The server time is parsed without a zone, so it is read in
                                    // the device's default time zone and compared with the current
                                    // clock. Example: server "2000-01-01T10:00:05" with local
                                    // 10:00:00 gives 5000.
                                    Date serverDate = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss")
                                            .parse(transactionLocalTime);
                                    Date localDate = new Date(System.currentTimeMillis());
                                    timeGap = serverDate.getTime() - localDate.getTime();
                                } catch (Exception e) {
                                    // Any parse failure resets the gap to 0 and keeps the message
                                    // for dumpContext.
                                    timeGap = 0;
                                    debugTimeGap = e.getMessage();
                                }
                            }
                        }
                    }

                    String appTags = data.appTags;
                    if ((appTags != null) && !appTags.isEmpty()) {
                        try {
                            // One try covers the whole tag walk, so an exception stops the tags
                            // after it, but the EMV tags, header and rows below are still read.
                            for (TlvHeader tlv : new TlvParser(appTags)) {
                                switch (tlv.tagNumber) {
                                case -538869501:
                                    // The boolean and number tags are decoded with TlvParser
                                    // helpers and overwrite the fields each time the tag appears.
                                    emvEnabled = TlvParser.toBoolean(tlv.data);
                                    break;
                                case -538869499:
                                    pinBypass = TlvParser.toBoolean(tlv.data);
                                    break;
                                // These two tags are accepted and ignored, so they do not reach
                                // the default branch that logs unhandled tags.
                                case -538803914:
                                case 16769147:
                                    break;
                                case -538803888: {
                                    // The tag holds a bit mask of allowed transaction types. Each
                                    // of the four types always gets a key, "1" when its bit is set
                                    // and "0" otherwise, so readers can tell "off" from "not
                                    // received" after this tag.
                                    BitMask mask = new BitMask(TlvParser.toLong(tlv.data));
                                    if (mask.isBitSet(TransactionType2.DEBIT.code)) {
                                        appFlags.put("DEBIT", ONE_VALUE);
                                    } else {
                                        appFlags.put("DEBIT", ZERO_VALUE);
                                    }
                                    if (mask.isBitSet(TransactionType2.DEBIT_DIFFERED.code)) {
                                        appFlags.put("DEBIT_DIFFERED", ONE_VALUE);
                                    } else {
                                        appFlags.put("DEBIT_DIFFERED", ZERO_VALUE);
                                    }
                                    if (mask.isBitSet(TransactionType2.CREDIT.code)) {
                                        appFlags.put("CREDIT", ONE_VALUE);
                                    } else {
                                        appFlags.put("CREDIT", ZERO_VALUE);
                                    }
                                    if (mask.isBitSet(TransactionType2.REVERSAL_DEBIT.code)) {
                                        appFlags.put("REVERSAL_DEBIT", ONE_VALUE);
                                    } else {
                                        appFlags.put("REVERSAL_DEBIT", ZERO_VALUE);
                                    }
                                    break;
                                }
                                case -538803882:
                                    maxAmount = TlvParser.toLong(tlv.data);
                                    break;
                                case -538803881:
                                    minAmount = TlvParser.toLong(tlv.data);
                                    break;
                                case -538803875:
                                    currencyCode = TlvParser.toInt(tlv.data);
                                    break;
                                case -538738417:
                                    appLabel = new String(tlv.data);
                                    break;
                                // A nested list of entries, each holding a key tag and a value
                                // tag, is copied into appFlags as strings. It has its own try so a
                                // broken list only drops the remaining pairs, and the outer tag
                                // walk goes on.
                                case -2064085:
                                    // list of key / value application flags
                                    try {
                                        for (TlvHeader entry : new TlvParser(tlv.data)) {
                                            // Entries with any other tag are passed over, as are
                                            // entries lacking either the key or the value.
                                            if (entry.tagNumber == -2064090) {
                                                TlvParser entryParser = new TlvParser(entry.data);
                                                TlvHeader key = entryParser.getTag(-538738393);
                                                TlvHeader value = entryParser.getTag(-538738392);
                                                if ((key != null) && (value != null)) {
                                                    appFlags.put(new String(key.data),
                                                            new String(value.data));
                                                }
                                            }
                                        }
                                    } catch (Exception e) {
                                        if (SylavexLogger.sylavexLogger.isLoggable(Level.SEVERE)) {
                                            SylavexLogger.sylavexLogger
                                                    .severe("updateAppContext() 2 Exception " + e);
                                        }
                                        e.printStackTrace();
                                    }
                                    break;
                                case -2064084:
                                    // The raw bytes are stored as hex text, which getWalletInfo
                                    // also returns.
                                    hexData = ThreadUtil.toHexString(tlv.data);
                                    break;
                                // Payment scheme and option group. A scheme of exactly CB55 or any
                                // name containing ALIPAY in any case turns the matching flag on.
                                // These flags are never turned off here, so they stay true across
                                // later responses.
                                case -2064063: {
                                    TlvParser parser = new TlvParser(tlv.data);
                                    TlvHeader scheme = parser.getTag(-538738365);
                                    if (scheme != null) {
                                        String schemeName = new String(scheme.data);
                                        if ("CB55".contentEquals(schemeName)) {
                                            cb55Enabled = true;
                                        } else if (schemeName.toUpperCase().contains("ALIPAY")) {
                                            alipayEnabled = true;
                                        }
                                    }
                                    TlvHeader option = parser.getTag(-538738366);
                                    if (option != null) {
                                        String optionName = new String(option.data);
                                        // Options widen in steps: PLBS sets only PLBS. VADS sets
                                        // PLBS plus the VADS key. VAD sets PLBS and VAD. NXS sets
                                        // PLBS, NXS and VAD and writes both the NXS and PLBS keys.
                                        // Only PLBS and NXS put their implied PLBS key into
                                        // appFlags.
                                        if ("PLBS".contentEquals(optionName)) {
                                            appFlags.put(optionName, ONE_VALUE);
                                            plbsEnabled = true;
                                        } else if ("NXS".contentEquals(optionName)) {
                                            appFlags.put(optionName, ONE_VALUE);
                                            plbsEnabled = true;
                                            nxsEnabled = true;
                                            vadEnabled = true;
                                            appFlags.put("PLBS", ONE_VALUE);
                                        } else if ("VAD".contentEquals(optionName)) {
                                            appFlags.put(optionName, ONE_VALUE);
                                            plbsEnabled = true;
                                            vadEnabled = true;
                                        } else if ("VADS".contentEquals(optionName)) {
                                            appFlags.put(optionName, ONE_VALUE);
                                            plbsEnabled = true;
                                        }
                                    }
                                    break;
                                }
                                // Card group with an optional first and second card, each a nested
                                // TLV read by the same index, value and label tags as the
                                // parameter files.
                                case 16769880: {
                                    TlvParser parser = new TlvParser(tlv.data);
                                    TlvHeader card = parser.getTag(16769875);
                                    if (card != null) {
                                        TlvParser cardParser = new TlvParser(card.data);
                                        TlvHeader index = cardParser.getTag(14672506);
                                        if (index != null) {
                                            paymentIndex = TlvParser.toInt(index.data);
                                        }
                                        TlvHeader value = cardParser.getTag(14672757);
                                        if (value != null) {
                                            cardData = value.data;
                                        }
                                        TlvHeader label = cardParser.getTag(14672758);
                                        if (label != null) {
                                            cardLabel = new String(label.data);
                                        }
                                        // The boolean for the first card goes to offlineAllowed;
                                        // the same tag for the second card fills
                                        // secondCardEnabled.
                                        TlvHeader offline = cardParser.getTag(-538869443);
                                        if (offline != null) {
                                            offlineAllowed = TlvParser.toBoolean(offline.data);
                                        }
                                        TlvHeader appName = cardParser.getTag(-538738344);
                                        if (appName != null) {
                                            cardAppName = new String(appName.data);
                                        }
                                    }
                                    TlvHeader secondCard = parser.getTag(16769874);
                                    if (secondCard != null) {
                                        TlvParser cardParser = new TlvParser(secondCard.data);
                                        TlvHeader index = cardParser.getTag(14672506);
                                        if (index != null) {
                                            secondCardIndex = TlvParser.toInt(index.data);
                                        }
                                        TlvHeader value = cardParser.getTag(14672757);
                                        if (value != null) {
                                            secondCardData = value.data;
                                        }
                                        TlvHeader label = cardParser.getTag(14672758);
                                        if (label != null) {
                                            secondCardLabel = new String(label.data);
                                        }
                                        TlvHeader enabled = cardParser.getTag(-538869443);
                                        if (enabled != null) {
                                            secondCardEnabled = TlvParser.toBoolean(enabled.data);
                                        }
                                        TlvHeader appName = cardParser.getTag(-538738344);
                                        if (appName != null) {
                                            secondCardAppName = new String(appName.data);
                                        }
                                    }
                                    break;
                                }
                                // Each store tag is passed to addStore2, whose result is not
                                // checked, so full lists, duplicates and bad entries only show in
                                // the log.
                                case 16769911:
                                    addStore2(tlv.data);
                                    if (SylavexLogger.sylavexLogger.isLoggable(Level.SEVERE)) {
                                        SylavexLogger.sylavexLogger
                                                .severe("updateAppContext() STORE");
                                    }
                                    break;
                                // Unknown tags are logged in hex and skipped, so new server tags
                                // do not stop the walk.
                                default:
                                    if (SylavexLogger.sylavexLogger.isLoggable(Level.SEVERE)) {
                                        SylavexLogger.sylavexLogger
                                                .severe("updateAppContext() not handled :"
                                                        + Integer.toHexString(tlv.tagNumber));
                                    }
                                    break;
                                }
                            }
                        } catch (Exception e) {
                            if (SylavexLogger.sylavexLogger.isLoggable(Level.SEVERE)) {
                                SylavexLogger.sylavexLogger
                                        .severe("updateAppContext() 3 Exception " + e);
                            }
                            e.printStackTrace();
                        }
                    }

                    String emvTags = data.emvTags;
                    if ((emvTags != null) && !emvTags.isEmpty()) {
                        try {
                            // Only one EMV tag is used; all others are ignored without logging,
                            // and a parse exception is logged like the blocks above.
                            for (TlvHeader tlv : new TlvParser(emvTags)) {
                                switch (tlv.tagNumber) {
                                case 40730:
                                    emvTagValue = TlvParser.toInt(tlv.data);
                                    break;
                                default:
                                    break;
                                }
                            }
                        } catch (Exception e) {
                            if (SylavexLogger.sylavexLogger.isLoggable(Level.SEVERE)) {
                                SylavexLogger.sylavexLogger
                                        .severe("updateAppContext() 4 Exception " + e);
                            }
                            e.printStackTrace();
                        }
                    }
                }
            }
        }

        MessageHeader messageHeader = this.response.messageHeader;
        if (messageHeader != null) {
            // The header is read after the transaction context, so when both are present the
            // header's merchant identifier wins, even if it is null.
            merchantIdentifier = messageHeader.merchantIdentifier;
        }

        // Data-response rows are read whether or not transaction data was present.
        if ((responseBody != null) && (responseBody.getDataResponse != null)
                && (responseBody.getDataResponse.body != null)) {
            List<Row> rowList = responseBody.getDataResponse.body.rowList;
            if (rowList != null) {
                for (Row row : rowList) {
                    List<RowField> fieldList = row.fieldList;
                    // Type, name and value are reset for each row; fields with ids 1, 2 and 3 fill
                    // them in any order, compared ignoring case.
                    String type = null;
                    String name = null;
                    String value = null;
                    for (RowField field : fieldList) {
                        String id = field.id;
                        String val = field.val;
                        if (id.equalsIgnoreCase("1")) {
                            type = val;
                        } else if (id.equalsIgnoreCase("2")) {
                            name = val;
                        } else if (id.equalsIgnoreCase("3")) {
                            value = val;
                        }
                        // The test runs after every field, so once all three are set, every later
                        // field in the row repeats the action with the same values.
                        if ((type != null) && (name != null) && (value != null)) {
                            if (type.equalsIgnoreCase("U") && name.equalsIgnoreCase("AccessLevel")) {
                                // A non-numeric access level makes parseInt throw out of
                                // updateAppContext.
                                accessLevel = Integer.parseInt(value);
                            } else if (type.equalsIgnoreCase("S")) {
                                // Role rows are keyed by their value, which maps to the row's
                                // name.
                                accessRoles.put(value, name);
                            } else if (type.equalsIgnoreCase("M")) {
                                mode = value;
                            }
                        }
                    }
                }
            }
        }
    }

    public final void setGlobalResult(String m) {
        this.globalResult = m;
    }

    public final void setPosNumber(BigDecimal posNumber) {
        this.posNumber = posNumber;
    }

    public final void setExtendedResults(List<Integer> n) {
        this.extendedResults = n;
    }

    public final void setEmvEnabled(boolean emvEnabled) {
        this.emvEnabled = emvEnabled;
    }

    public final int getTerminalConfigIndex() {
        return terminalConfigIndex;
    }

    public final String getTerminalConfigLabel() {
        return terminalConfigLabel;
    }

    public final boolean isOfflineAllowed() {
        return offlineAllowed;
    }

    public final String getCardAppName() {
        return cardAppName;
    }

    public final String getSecondCardAppName() {
        return secondCardAppName;
    }

    public final boolean isSecondCardEnabled() {
        return secondCardEnabled;
    }

    /**
     * Returns the live map, which the next updateAppContext call clears and refills; callers that
     * keep it see those changes.
     */
    public final Map<String, String> getAppFlags() {
        return appFlags;
    }

    /**
     * Returns the live map, which keeps growing across responses and is never cleared here.
     */
    public final Map<String, String> getAccessRoles() {
        return accessRoles;
    }

    public final String getSessionKey() {
        return sessionKey;
    }

    public final String getStoreIdentifier() {
        return this.storeIdentifier;
    }

    /**
     * True only when the flag is "1" or "2"; missing or any other text gives false. Example: "2"
     * gives true here and in isDukptFull, "1" only here.
     */
    public final boolean isDukptEnabled() {
        String activation = appFlags.get("CLI_DukptActivation");
        if ((activation == null) || ((!activation.contentEquals(ONE_VALUE) && (!activation
                .contentEquals(TWO_VALUE))))) {
            return false;
        }
        return true;
    }

    /**
     * True only for "2", so every full case is also enabled in isDukptEnabled.
     */
    public final boolean isDukptFull() {
        String activation = appFlags.get("CLI_DukptActivation");
        if ((activation != null) && (activation.contentEquals(TWO_VALUE))) {
            return true;
        }
        return false;
    }

    public final boolean isAlipayEnabled() {
        return alipayEnabled;
    }

    public final String getMode() {
        return mode;
    }

    public final void setEmvIccKeyFile(HeaderParameterFile s) {
        this.emvIccKeyFile = s;
    }

    public final void setMerchantIdentifier(String k) {
        this.merchantIdentifier = k;
    }

    public final String getUserToken() {
        return userToken;
    }

    public final void setEmvCtlFile(HeaderParameterFile w) {
        this.emvCtlFile = w;
    }

    /**
     * A value set here stays until a currency file with entries rebuilds the list, or one with no
     * entries and checksum "0" sets a single space.
     */
    public final void setCurrencyList(String s) {
        this.currencyList = s;
    }

    public final String getGlobalResult() {
        return globalResult;
    }

    public final void setCurrencyFile(HeaderParameterFile w) {
        this.currencyFile = w;
    }

    /**
     * Overridden on the next ForbiddenProducts table received.
     */
    public final void setForbiddenProducts(String s) {
        this.forbiddenProducts = s;
    }

    public final List<Integer> getExtendedResults() {
        return extendedResults;
    }

    public final void setForbiddenFile(HeaderParameterFile w) {
        this.forbiddenFile = w;
    }

    public final void setUserToken(String d) {
        this.userToken = d;
    }

    public final String getUserName() {
        return userName;
    }

    public final void setTerminalConfigFile(HeaderParameterFile w) {
        this.terminalConfigFile = w;
    }

    /**
     * Stored only through this setter; updateAppContext never changes it.
     */
    public final void setSessionKey(String sessionKey) {
        this.sessionKey = sessionKey;
    }

    public final String getTerminalSerialNumber() {
        return terminalSerialNumber;
    }

    public final void setStoreIdentifier(String s) {
        this.storeIdentifier = s;
    }

    public final String getDeviceId() {
        return deviceId;
    }

    public final String getTerminalModel() {
        return terminalModel;
    }

    public final String getTerminalVendor() {
        return terminalVendor;
    }

    public final XPDEResponse getResponse() {
        return response;
    }

    public final String getMerchantIdentifier() {
        return merchantIdentifier;
    }

    public final HeaderParameterFile getEmvIccAidFile() {
        return emvIccAidFile;
    }

    public final HeaderParameterFile getEmvIccKeyFile() {
        return emvIccKeyFile;
    }

    public final HeaderParameterFile getEmvCtlFile() {
        return emvCtlFile;
    }

    public final HeaderParameterFile getCurrencyFile() {
        return currencyFile;
    }

    public final HeaderParameterFile getForbiddenFile() {
        return forbiddenFile;
    }

    public final byte[] getEmvIccAidValue() {
        return emvIccAidValue;
    }

    public final byte[] getEmvIccKeyValue() {
        return emvIccKeyValue;
    }

    public final byte[] getEmvCtlValue() {
        return emvCtlValue;
    }

    /**
     * Entries are code:number:number joined by ';', a single space after an empty currency file
     * whose checksum is "0", or empty at start.
     */
    public final String getCurrencyList() {
        return currencyList;
    }

    public final String getForbiddenProducts() {
        return forbiddenProducts;
    }

    /**
     * -1 until a row of type U named AccessLevel is read.
     */
    public final int getAccessLevel() {
        return accessLevel;
    }

    /**
     * Builds a multi-line text of the main state for logging. It reports only whether the user
     * token is set, never its value. Each parameter-file block appears only when that file's
     * header was received.
     */
    public final String dumpContext() {

        StringBuilder context = new StringBuilder();

        context.append("\nApplication context: \n");
        context.append("userName: " + userName + "\n");

        if (userToken != null) {
            context.append("userToken: is not null" + "\n");
        } else {
            context.append("userToken: is null" + "\n");
        }

        context.append("terminalSerialNumber: " + terminalSerialNumber + "\n");
        context.append("merchantIdentifier: " + this.merchantIdentifier + "\n");
        context.append("timeGap : " + timeGap + "\n");
        // The parse error is shown only after a failed server-time parse.
        if (this.debugTimeGap != null) {
            context.append("debugtimeGap : " + debugTimeGap + "\n");
        }

        context.append("globalStatus: " + globalResult + "\n");

        // Each extended result gets its own line, in list order.
        if (extendedResults != null) {
            Iterator<Integer> it = extendedResults.iterator();
            while (it.hasNext()) {
                context.append("extendedResult : " + it.next() + "\n");
            }
        }

        if (emvIccAidFile != null) {
            context.append("emvIccAidParameterFile.TableName "
                    + emvIccAidFile.tableName + "\n");
            context.append("emvIccAidParameterFile.CreationTimestamp "
                    + emvIccAidFile.creationTimestamp + "\n");
            context.append("emvIccAidParameterFile.Checksum "
                    + emvIccAidFile.checksum + "\n");
        }

        if (emvIccKeyFile != null) {
            context.append("emvIccKeyParameterFile.TableName "
                    + emvIccKeyFile.tableName + "\n");
            context.append("emvIccKeyParameterFile.CreationTimestamp "
                    + emvIccKeyFile.creationTimestamp + "\n");
            context.append("emvIccKeyParameterFile.Checksum "
                    + emvIccKeyFile.checksum + "\n");
        }

        if (emvCtlFile != null) {
            context.append("emvCtlParameterFile.TableName "
                    + emvCtlFile.tableName + "\n");
            context.append("emvCtlParameterFile.CreationTimestamp "
                    + emvCtlFile.creationTimestamp + "\n");
            context.append("emvCtlParameterFile.Checksum "
                    + emvCtlFile.checksum + "\n");
        }

        if (currencyFile != null) {
            context.append("currencyParameterFile.TableName "
                    + currencyFile.tableName + "\n");
            context.append("currencyParameterFile.CreationTimestamp "
                    + currencyFile.creationTimestamp + "\n");
            context.append("currencyParameterFile.Checksum "
                    + currencyFile.checksum + "\n");
        }

        if (forbiddenFile != null) {
            context.append("forbiddenProductsParameterFile.TableName "
                    + this.forbiddenFile.tableName + "\n");
            context.append("forbiddenProductsParameterFile.CreationTimestamp "
                    + this.forbiddenFile.creationTimestamp + "\n");
            context.append("forbiddenProductsParameterFile.Checksum "
                    + forbiddenFile.checksum + "\n");
        }

        if (terminalConfigFile != null) {
            context.append("terminalConfigParameterFile.TableName "
                    + this.terminalConfigFile.tableName + "\n");
            context.append("terminalConfigParameterFile.CreationTimestamp "
                    + this.terminalConfigFile.creationTimestamp + "\n");
            context.append("terminalConfigParameterFile.Checksum "
                    + this.terminalConfigFile.checksum + "\n");
        }

        return context.toString();
    }

    public final BigDecimal getPosNumber() {
        return posNumber;
    }

    public final String getEmvIccAidName() {
        return this.emvIccAidName;
    }
    /*
     * Names XpdeRequestFactory and StandAloneClient call that no response field is named for: each
     * reads the field named in its body, a candidate rather than a confirmed match.
     */

    public final boolean isExtendedTagsEnabled() {
        return emvEnabled;
    }

    /**
     * Returns the same hex text as getHexData.
     */
    public final String getWalletInfo() {
        return hexData;
    }

    /**
     * Returns the same value as getMinAmount.
     */
    public final long getFloorLimit() {
        return minAmount;
    }
}
