package com.sylavex.common.client.model;

/**
 * Global status of a response. JS sees the ordinals: keep this order.
 */
public enum GlobalStatus {
    SUCCESS("Success"), REFUSED("Refused"), ERROR("Error"), INTERMEDIATE("Intermediate");

    public final String value;

    private GlobalStatus(final String value) {
        this.value = value;
    }

    /**
     * The constant whose value matches, ignoring case; null for null or an unknown string.
     */
    public static GlobalStatus fromString(final String status) {
        if (status != null) {
            for (GlobalStatus globalStatus : values()) {
                if (globalStatus.value.equalsIgnoreCase(status)) {
                    return globalStatus;
                }
            }
        }
        return null;
    }
}
