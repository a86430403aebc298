package com.sylavex;

/**
 * Client capabilities announced to the server with every flow request.
 */
public enum Capability {
    MENU_CAPABLE(1L);

    public final long longValue;

    Capability(long longValue) {
        this.longValue = longValue;
    }
}
