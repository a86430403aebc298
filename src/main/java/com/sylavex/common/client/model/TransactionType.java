package com.sylavex.common.client.model;

/**
 * Kind of operation a TransactionRequest asks for. JS sees the ordinals of the first five: keep
 * this order.
 */
public enum TransactionType {
    CREDIT, DEBIT, VOID, DUPLICATE, HARDWARE_REPORT,
    SUMMARY_REPORT, RECONCILIATION_REPORT, REPORT, CLOSURE, LAST_TRANSACTION,
    CAPTURE, CAPTURE_MANUAL,
    VAD_DEBIT, VAD_CREDIT, VAD_VOID,
    DEBIT_VAD, CREDIT_VAD, VOID_VAD
}
