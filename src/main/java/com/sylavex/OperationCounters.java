/*
 * Final class with five private static int counters, each starting at zero.
 */
package com.sylavex;

public final class OperationCounters {


    private static int openCount;


    private static int successCount;


    private static int failureCount;


    private static int skippedCount;


    private static int abortedCount;
}
