package com.sylavex.common.client.model;

/**
 * Kind of terminal a connection leads to.
 */
public enum ClientType {
    ALLPOS, MPOS
}
