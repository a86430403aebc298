package com.sylavex.common.client.model;

/**
 * Data a GetDataRequest asks for. JS sees the ordinals: keep this order.
 */
public enum ViewName {
    Transaction_View, Reconciliation_View
}
