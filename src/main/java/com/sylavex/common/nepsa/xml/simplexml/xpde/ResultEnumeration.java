/*
 * Result codes of a Status, each with its XPDE spelling.
 */
package com.sylavex.common.nepsa.xml.simplexml.xpde;

/**
 * Values of Status.result.
 */
public enum ResultEnumeration {
    SUCCESS("Success"), REFUSED("Refused"), ERROR("Error"), INTERMEDIATE("Intermediate");

    /**
     * Holds the same spellings as GlobalStatus; for example, ERROR holds "Error".
     */
    public final String value;

    private ResultEnumeration(final String value) {
        this.value = value;
    }
}
