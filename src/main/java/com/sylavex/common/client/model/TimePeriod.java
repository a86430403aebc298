package com.sylavex.common.client.model;

/**
 * Unit of a RequestFilter period. JS sees the ordinals: keep this order.
 */
public enum TimePeriod {
    HOUR, DAY, MONTH
}
