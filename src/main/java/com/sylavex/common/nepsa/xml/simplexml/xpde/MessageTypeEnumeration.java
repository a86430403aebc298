/*
 * Payment message types, each paired with the spelling XPDE uses.
 */
package com.sylavex.common.nepsa.xml.simplexml.xpde;

/**
 * Values of MessageHeader.messageType for payments.
 */
public enum MessageTypeEnumeration {
    DEBIT("Debit"), DEBIT_DIFFERED("DebitDiffered"), REFUND("Refund"), REVERSAL("Reversal"),
    INITIAL_RESERVATION("InitialReservation");

    public final String value;

    private MessageTypeEnumeration(final String value) {
        this.value = value;
    }

    /**
     * Returns the XPDE value, which MyEnumTransform writes: REFUND is written as "Refund", while
     * name() still gives REFUND, which read also accepts.
     */
    @Override
    public String toString() {
        return value;
    }
}
