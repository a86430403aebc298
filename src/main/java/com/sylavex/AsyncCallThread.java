/*
 * Runs one SOAP call on its own thread: run passes input, the checksum flag and the timeout to
 * processor.callSoap, then keeps either the returned bytes in result or the thrown exception in
 * failure.
 */
package com.sylavex;

final class AsyncCallThread extends Thread {

    private final NepWebClient processor;

    private final byte[] input;

    private final boolean includeChecksum;

    private final int timeoutMillis;

    volatile Exception failure = null;

    byte[] result = null;

    volatile boolean done = false;

    private MessageProxy owner;

    public AsyncCallThread(MessageProxy owner, NepWebClient processor, byte[] input, boolean includeChecksum,
            int timeoutMillis) {
        this.processor = processor;
        this.input = input;
        this.includeChecksum = includeChecksum;
        this.timeoutMillis = timeoutMillis;
    }

    @Override
    public final void run() {
        try {

            this.result = processor.callSoap(input, includeChecksum, timeoutMillis);
        } catch (Exception exc) {
            this.failure = exc;
        }
        // Set last, so a thread that sees the volatile done as true also sees the result or
        // failure written before it.
        this.done = true;
    }
}
