/*
 * Holds the outcome of a transaction for the application. The constructor passes the status string
 * and the extended result codes to SylavexResponse and stores every ticket, card and authorisation
 * value exactly as given, nulls included. Amount, entry mode and currency are not constructor
 * arguments: they are filled in afterwards through their setters, so a response that skips those
 * calls reads amount 0, entryMode 0 and currency null.
 */
package com.sylavex.common.client.model;

import java.util.List;

/**
 * Result of a TransactionRequest: status and extended results (kept by SylavexResponse), tickets,
 * card and authorisation data.
 */
public class TransactionResponse extends SylavexResponse {

    private String authResponseCode;

    private String authorizationNumber;

    private String customerTicket;

    private String handWrittenTicket;

    private String smsTicket;

    private String cardToken;

    private String paymentIdentifier;

    private String maskedAccountIdentifier;

    private String expirationDate;

    private String merchantPrivateData;

    private String merchantLabel;

    /**
     * Primitive flag: it defaults to false and cannot be null, unlike the boxed testCard and
     * signatureRequired.
     */
    private boolean offline;

    private int offlineTransactionsCount;

    private String refMerchantTransactionId;

    private String dateTime;

    private String merchantTransactionId;

    private String merchantTicket;

    private String scheme;

    private String aid;

    /**
     * Boxed Boolean, so it may hold null as well as true or false; test for null before unboxing.
     */
    private Boolean testCard;

    private Boolean signatureRequired;

    private String applicationName;

    /**
     * Not set by the constructor; it stays 0 until setAmount is called.
     */
    private long amount;

    /**
     * Not set by the constructor; it stays 0 until setEntryMode is called.
     */
    private int entryMode;

    /**
     * Not set by the constructor; it stays null until setCurrency is called.
     */
    private Currency currency;

    public TransactionResponse(final String globalStatus, final List<Integer> extendedResults,
            final String authResponseCode, final String authorizationNumber, final String customerTicket,
            final String handWrittenTicket, final String smsTicket, final String cardToken,
            final String paymentIdentifier, final String maskedAccountIdentifier, final String expirationDate,
            final String merchantPrivateData, final String merchantLabel, final boolean offline,
            final int offlineTransactionsCount, final String refMerchantTransactionId, final String dateTime,
            final String merchantTransactionId, final String merchantTicket, final String scheme, final String aid,
            final Boolean testCard, final Boolean signatureRequired, final String applicationName) {
        // The status string and the result list are kept by SylavexResponse; this class stores no
        // copy of them.
        super(globalStatus, extendedResults);
        this.authResponseCode = authResponseCode;
        this.authorizationNumber = authorizationNumber;
        this.customerTicket = customerTicket;
        this.handWrittenTicket = handWrittenTicket;
        this.smsTicket = smsTicket;
        this.cardToken = cardToken;
        this.paymentIdentifier = paymentIdentifier;
        this.maskedAccountIdentifier = maskedAccountIdentifier;
        this.expirationDate = expirationDate;
        this.merchantPrivateData = merchantPrivateData;
        this.merchantLabel = merchantLabel;
        this.offline = offline;
        this.offlineTransactionsCount = offlineTransactionsCount;
        this.refMerchantTransactionId = refMerchantTransactionId;
        this.dateTime = dateTime;
        this.merchantTransactionId = merchantTransactionId;
        this.merchantTicket = merchantTicket;
        this.scheme = scheme;
        this.aid = aid;
        this.testCard = testCard;
        this.signatureRequired = signatureRequired;
        this.applicationName = applicationName;
    }

    /**
     * May return null, since the constructor stores whatever ticket it is given.
     */
    public String getCustomerTicket() {
        return customerTicket;
    }

    public String getHandWrittenTicket() {
        return handWrittenTicket;
    }

    public String getDateTime() {
        return dateTime;
    }

    public String getMerchantTicket() {
        return merchantTicket;
    }

    /**
     * Sets the value the constructor leaves at 0; call it before reading the amount.
     */
    public void setAmount(final long amount) {
        this.amount = amount;
    }

    public void setEntryMode(final int entryMode) {
        this.entryMode = entryMode;
    }

    public void setCurrency(final Currency currency) {
        this.currency = currency;
    }
}
