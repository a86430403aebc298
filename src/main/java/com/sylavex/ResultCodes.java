package com.sylavex;

/**
 * Result stages of a PaymentTransaction; reset() goes back to initial.
 */
public final class ResultCodes {
    public static final int initial = 0;

    private ResultCodes() {
    }
}
