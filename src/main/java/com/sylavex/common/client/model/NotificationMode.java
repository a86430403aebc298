package com.sylavex.common.client.model;

/**
 * How a ticket is sent to its recipient. JS sees the ordinals: keep this order.
 */
public enum NotificationMode {
    SMS, EMAIL
}
