package com.sylavex.common.client.model;

/**
 * Marker for every request a client queues (login, transaction, data, notification, UI request).
 */
public interface SylavexRequest {
}
