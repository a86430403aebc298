package com.sylavex.common.client.model;

/**
 * A payment or report asked for by the application. Only type, amount, currency, forcedCall and
 * merchantTransactionId come from the constructor; the other values stay null or false unless set.
 */
public class TransactionRequest implements SylavexRequest {

    private TransactionType type;

    private long amount;

    private Currency currency;

    private String merchantTransactionId;

    private String refMerchantTransactionId;

    private String privateData;

    private String lastDueDate;

    private String walletData;

    private String subMessageType;

    public boolean forcedCall;

    public boolean additionalData;

    public boolean open;

    public Boolean htmlOutput;

    public Boolean merchantReceipt;

    public Boolean customerReceipt;

    /**
     * Ticket choices read by TicketPrinter: c, e and g after a success, d, f and h after a failure.
     */
    public Boolean c;

    public Boolean d;

    public Boolean e;

    public Boolean f;

    public boolean g;

    public boolean h;

    public TransactionRequest(final TransactionType type, final long amount, final Currency currency,
            final boolean forcedCall, final String merchantTransactionId) {
        this.type = type;
        this.amount = amount;
        this.currency = currency;
        this.forcedCall = forcedCall;
        this.merchantTransactionId = merchantTransactionId;
    }

    public TransactionType getType() {
        return type;
    }

    public void setType(final TransactionType type) {
        this.type = type;
    }

    public long getAmount() {
        return amount;
    }

    public void setAmount(final long amount) {
        this.amount = amount;
    }

    public Currency getCurrency() {
        return currency;
    }

    public String getMerchantTransactionId() {
        return merchantTransactionId;
    }

    public String getRefMerchantTransactionId() {
        return refMerchantTransactionId;
    }

    public void setRefMerchantTransactionId(final String refMerchantTransactionId) {
        this.refMerchantTransactionId = refMerchantTransactionId;
    }

    public String getPrivateData() {
        return privateData;
    }

    public String getLastDueDate() {
        return lastDueDate;
    }

    public String getWalletData() {
        return walletData;
    }

    public void setWalletData(final String walletData) {
        this.walletData = walletData;
    }

    public String getSubMessageType() {
        return subMessageType;
    }
}
