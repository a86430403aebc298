/*
 * A mutable record that the default constructor builds empty and the setters then fill one field
 * at a time. Each getter returns null until its setter has run. Counts and amounts stay as text,
 * so any sum or comparison has to parse them first.
 */
package com.sylavex.common.client.model;

/**
 * One reconciliation (session) as the server lists it. Every value is kept as the server's string.
 */
public class Reconciliation {

    private String identifier;

    private String dateTime;

    /**
     * This is a raw string rather than an enum, so an unexpected value from the server is kept
     * instead of rejected.
     */
    private String status;

    /**
     * Held as text rather than an int, so a count with leading zeros or other formatting keeps the
     * form the server gave.
     */
    private String debitCount;

    /**
     * Kept as text, and this class holds no currency or decimal count, so turning it into a number
     * needs those from elsewhere.
     */
    private String debitAmountAlpha;

    private String reversalCount;

    private String reversalAmountAlpha;

    private String refundCount;

    private String refundAmountAlpha;

    private String report;

    public String getIdentifier() {
        return identifier;
    }

    /**
     * Any string is accepted, null included, and it replaces the previous value with no check.
     */
    public void setIdentifier(String identifier) {
        this.identifier = identifier;
    }

    public String getDateTime() {
        return dateTime;
    }

    public void setDateTime(String dateTime) {
        this.dateTime = dateTime;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getDebitCount() {
        return debitCount;
    }

    public void setDebitCount(String debitCount) {
        this.debitCount = debitCount;
    }

    public String getDebitAmountAlpha() {
        return debitAmountAlpha;
    }

    public void setDebitAmountAlpha(String debitAmountAlpha) {
        this.debitAmountAlpha = debitAmountAlpha;
    }

    public String getReversalCount() {
        return reversalCount;
    }

    public void setReversalCount(String reversalCount) {
        this.reversalCount = reversalCount;
    }

    public String getReversalAmountAlpha() {
        return reversalAmountAlpha;
    }

    public void setReversalAmountAlpha(String reversalAmountAlpha) {
        this.reversalAmountAlpha = reversalAmountAlpha;
    }

    public String getRefundCount() {
        return refundCount;
    }

    public void setRefundCount(String refundCount) {
        this.refundCount = refundCount;
    }

    public String getRefundAmountAlpha() {
        return refundAmountAlpha;
    }

    public void setRefundAmountAlpha(String refundAmountAlpha) {
        this.refundAmountAlpha = refundAmountAlpha;
    }

    public String getReport() {
        return report;
    }

    public void setReport(String report) {
        this.report = report;
    }
}
