package com.sylavex.common.nepsa.utils;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The SDK's logger. The field is never null and stays the same object (some classes keep a copy):
 * setLogger forwards its records to the given logger, or silences it when given null. It is
 * anonymous, so no logger taken by name can be its child (which would make a loop of parents).
 */
public final class SylavexLogger {

    public static final Logger sylavexLogger = Logger.getAnonymousLogger();

    private SylavexLogger() {
    }

    /**
     * Sends the SDK's records to the given logger, at its level; null switches logging off.
     */
    public static void setLogger(final Logger logger) {
        if (logger == null) {
            sylavexLogger.setLevel(Level.OFF);
        } else if (logger != sylavexLogger) {
            sylavexLogger.setParent(logger);
            sylavexLogger.setLevel(null);
        }
    }

    /**
     * Logs everything (callers guard their detailed traces with isLoggable(Level.ALL)).
     */
    public static void enable() {
        sylavexLogger.setLevel(Level.ALL);
    }
}
