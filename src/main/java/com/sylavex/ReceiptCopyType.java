package com.sylavex;

/**
 * Ticket copies the receipt block asks for (tag DFE271): each is one BitMask bit (1..63).
 */
public enum ReceiptCopyType {
    CUSTOMER(1),
    CUSTOMER_HANDWRITTEN(2),
    SMS_TICKET(3),
    MERCHANT(4);

    public final int bit;

    private ReceiptCopyType(int bit) {
        this.bit = bit;
    }
}
