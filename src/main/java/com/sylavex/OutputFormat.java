package com.sylavex;

/**
 * Ticket format asked of the server (its name is sent as text in the receipt block, tag DFE36E).
 */
public enum OutputFormat {
    TEXT,
    HTML
}
