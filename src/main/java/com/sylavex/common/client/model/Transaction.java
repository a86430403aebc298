package com.sylavex.common.client.model;

/**
 * Plain mutable holder with no constructor. Every field is null or 0 until set, except identifier,
 * which starts as "-1". The strings are stored as given, without validation. amountAlpha and
 * amountInCents are independent, so setting one never updates the other.
 */
public class Transaction {

    /**
     * "-1" stands for "no identifier". setIdentifier restores it whenever it is given null or an
     * empty string.
     */
    private String identifier = "-1";

    private String dateTime;

    //What kind of transaction is it
    private String type;

    private String userLogin;

    private String scheme;

    private String terminalSerialNumber;

    private String detailedStatus;

    private String amountAlpha;

    private String status;

    private String reconciliationStatus;

    private Currency currency;

    private String customerTicket;

    private String handwrittenTicket;

    /**
     * Stored as given; negative values are accepted.
     */
    private long amountInCents;

    // ----------------------------------------------------------- Getters

    /**
     * <p>Gets the amountAlpha field value</p>
     *
     * @return The amount alpha.
     */
    public String getAmountAlpha() {
        return this.amountAlpha;
    }

    /**
     * <p>Gets the amountInCents field value</p>
     *
     * @return The amount in cents.
     */
    public long getAmountInCents() {
        return this.amountInCents;
    }

    /**
     * <p>Gets the currency field value</p>
     *
     * @return The currency of the transaction.
     */
    public Currency getCurrency() {
        return this.currency;
    }

    /**
     * <p>Gets the customerTicket field value</p>
     *
     * @return The customer ticket.
     */
    public String getCustomerTicket() {
        return this.customerTicket;
    }

    /**
     * <p>Gets the dateTime field value</p>
     *
     * @return The date and time.
     */
    public String getDateTime() {
        return this.dateTime;
    }

    /**
     * <p>Gets the detailedStatus field value</p>
     *
     * @return The detailed status.
     */
    public String getDetailedStatus() {
        return this.detailedStatus;
    }

    /**
     * <p>Gets the handwrittenTicket field value</p>
     *
     * @return The handwritten ticket.
     */
    public String getHandwrittenTicket() {
        return this.handwrittenTicket;
    }

    /**
     * <p>Gets the identifier field value</p>
     *
     * @return The transaction identifier.
     */
    public String getIdentifier() {
        return this.identifier;
    }

    /**
     * <p>Gets the reconciliationStatus field value</p>
     *
     * @return The reconciliation status.
     */
    public String getReconciliationStatus() {
        return this.reconciliationStatus;
    }

    /**
     * <p>Gets the scheme field value</p>
     *
     * @return The scheme value.
     */
    public String getScheme() {
        return this.scheme;
    }

    /**
     * <p>Gets the status field value</p>
     *
     * @return The status value.
     */
    public String getStatus() {
        return this.status;
    }

    /**
     * <p>Gets the terminalSerialNumber field value</p>
     *
     * @return The terminal serial number.
     */
    public String getTerminalSerialNumber() {
        return this.terminalSerialNumber;
    }

    /**
     * <p>Gets the type field value</p>
     *
     * @return The type value.
     */
    public String getType() {
        return this.type;
    }

    /**
     * <p>Gets the userLogin field value</p>
     *
     * @return The user login value.
     */
    public String getUserLogin() {
        return this.userLogin;
    }


    // ----------------------------------------------------------- setters


    /**
     * <p>Sets the amountAlpha field value</p>
     *
     * @param amountAlpha The amount alpha to set.
     */
    public void setAmountAlpha(String amountAlpha) {
        this.amountAlpha = amountAlpha;
    }

    /**
     * <p>Sets the amountInCents field value</p>
     *
     * @param amountInCents The amount in cents to set.
     */
    public void setAmountInCents(final long amountInCents) {
        this.amountInCents = amountInCents;
    }

    /**
     * <p>Sets the currency field value</p>
     *
     * @param currency The currency to set.
     */
    public void setCurrency(final Currency currency) {
        // The Currency is stored by reference, not copied.
        this.currency = currency;
    }

    /**
     * <p>Sets the customerTicket field value</p>
     *
     * @param customerTicket The customer ticket to set.
     */
    public void setCustomerTicket(final String customerTicket) {
        this.customerTicket = customerTicket;
    }

    /**
     * <p>Sets the dateTime field value</p>
     *
     * @param dateTime The date time to set.
     */
    public void setDateTime(final String dateTime) {
        this.dateTime = dateTime;
    }

    /**
     * <p>Sets the detailedStatus field value</p>
     *
     * @param detailedStatus The detailed status to set.
     */
    public void setDetailedStatus(final String detailedStatus) {
        this.detailedStatus = detailedStatus;
    }

    /**
     * <p>Sets the handwrittenTicket field value</p>
     *
     * @param handwrittenTicket The handwritten ticket to set.
     */
    public void setHandwrittenTicket(final String handwrittenTicket) {
        this.handwrittenTicket = handwrittenTicket;
    }

    /**
     * <p>Sets the identifier field value</p>
     *
     * @param identifier The transaction identifier to set.
     */
    public void setIdentifier(final String identifier) {
        this.identifier = identifier;

        // After this, getIdentifier never returns null or an empty string. A whitespace-only
        // identifier is kept, because only isEmpty is checked.
        if (this.identifier == null || this.identifier.isEmpty()) {
            this.identifier = "-1";
        }
    }

    /**
     * <p>Sets the reconciliationStatus field value</p>
     *
     * @param reconciliationStatus The reconciliation status to set.
     */
    public void setReconciliationStatus(final String reconciliationStatus) {
        this.reconciliationStatus = reconciliationStatus;
    }

    /**
     * <p>Sets the scheme field value</p>
     *
     * @param scheme The scheme to set.
     */
    public void setScheme(final String scheme) {
        this.scheme = scheme;
    }

    /**
     * <p>Sets the status field value</p>
     *
     * @param status The status to set.
     */
    public void setStatus(final String status) {
        this.status = status;
    }

    /**
     * <p>Sets the terminalSerialNumber field value</p>
     *
     * @param terminalSerialNumber The terminal serial number to set.
     */
    public void setTerminalSerialNumber(final String terminalSerialNumber) {
        this.terminalSerialNumber = terminalSerialNumber;
    }

    /**
     * <p>Sets the type field value</p>
     *
     * @param type The type to set.
     */
    public void setType(final String type) {
        this.type = type;
    }

    /**
     * <p>Sets the userLogin field value</p>
     *
     * @param userLogin The user login to set.
     */
    public void setUserLogin(final String userLogin) {
        this.userLogin = userLogin;
    }

}
