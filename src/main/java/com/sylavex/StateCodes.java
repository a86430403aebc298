package com.sylavex;

/**
 * States of a PaymentTransaction.
 */
public final class StateCodes {
    public static final int initial = 0;

    private StateCodes() {
    }
}
