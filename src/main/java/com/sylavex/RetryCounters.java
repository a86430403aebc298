/*
 * Final class with four private static int counters starting at zero.
 */
package com.sylavex;

public final class RetryCounters {

    private static int pendingCount;
    private static int retryCount;
    private static int errorCount;
    private static int totalCount;
}
