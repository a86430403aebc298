package com.sylavex;

/**
 * Process-wide flags read when a PaymentTransaction is created.
 */
public final class GlobalFlags {
    public static int value;

    private GlobalFlags() {
    }
}
