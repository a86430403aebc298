package com.sylavex;

/**
 * Transaction types (PaymentTransaction.transactionType) that need a confirmation before the
 * authorization: a reversal (void) and a refund (credit).
 */
public final class ProcessingMode {
    public static final int REVERSAL = ReportCodes.codeFour;
    public static final int REFUND = ReportCodes.codeThree;

    private ProcessingMode() {
    }
}
