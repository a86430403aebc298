package com.sylavex.common.client.model;

/**
 * Link used to reach a terminal.
 */
public enum Connectivity {
    USB, BT, IP
}
