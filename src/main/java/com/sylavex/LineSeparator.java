package com.sylavex;

/**
 * Line separator asked for the tickets (its name is sent as text in the receipt block, tag DFE36F).
 */
public enum LineSeparator {
    LF
}
