package com.sylavex;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Base for the connection threads. It queues incoming valid frames for receiveMessage, answers
 * them according to the ack mode, and feeds the reader's single-byte acks to sendMessage.
 */
public abstract class AbstractMessageThread extends Thread {

    protected String label;

    /**
     * This is the standard Serial Port Profile UUID, so the link is a plain RFCOMM serial stream.
     */
    UUID serviceUuid = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    /**
     * Message read thread
     */
    MessageReader readThread;

    /**
     * Message write thread
     */
    MessageWriter writeThread;

    /**
     * timeout before resending the Sylavex message
     */
    private static long ackTimeoutMs = 3000;

    /**
     * Number of retries
     */
    private static long maxRetries = 3;

    /**
     * Sylavex messages received (from the card reader).
     */
    private List<Frame> receivedMessages = Collections.synchronizedList(new ArrayList<>());

    /**
     * Acquitment messages
     */
    private List<Frame> ackMessages = Collections.synchronizedList(new ArrayList<>());

    /**
     * Used to manage acquitment messages
     */
    private Object ackLock = new Object();

    /**
     * Number of acquitment messages retries
     */
    private short ackRetries = 0;

    /**
     * Acquitment mode
     */
    private int ackMode = ProtocolDefaults.DEFAULT_ACK_MODE;

    private volatile int nackCount = 0;

    /**
     * Whether there is a message to send to the Sylavex card reader
     */
    protected volatile boolean sendPending = false;
    public volatile boolean connected = false;
    public volatile boolean stopped = false;
    public String status = null;

    Logger logger;

    /**
     * whether this side initiates the connection (true) or awaits an incoming one (false)
     */
    boolean activeMode;

    public AbstractMessageThread(final Logger logger, boolean activeMode) {
        this.logger = logger;
        this.activeMode = activeMode;
    }

    /**
     * Change the acquitment mode of the current Sylavex message
     *
     * @param ackMode the new acquitment mode
     */
    private void setAckMode(int ackMode) {
        this.ackMode = ackMode;
    }

    /**
     * Compute the Acquitment Message
     * according to the Acquitment Table
     *
     * @param messageR the incoming message
     * @return the Acquitment frame
     */
    private Frame computeAck(Frame messageR) {
        Frame messageA = null;
        if (messageR.isValid()) {
            // ackMode is 1-based because it indexes the mapping at ackMode - 1, so 0 or a value
            // past the table throws ArrayIndexOutOfBoundsException. The case labels are mapped
            // values, not ackMode itself.
            switch (AckModeSwitchMap.mapping[ackMode - 1]) {
                case 1:
                    // always NACK
                    messageA = Frame.NACK;
                    break;
                case 2:
                    messageA = new Frame(false, new int[]{2});
                    break;
                case 3:
                    // NO Acquitment
                    messageA = null;
                    break;
                // nackCount persists across messages, so answers cycle NACK, NACK, ACK and only
                // every third valid frame is acked.
                case 4:
                    // NACK 2 times, then ACK
                    if (nackCount == 2) {
                        nackCount = 0;
                        messageA = Frame.ACK;
                    } else {
                        ++nackCount;
                        messageA = Frame.NACK;
                    }
                    break;
                default:
                    messageA = Frame.ACK;
                    break;
            }
        } else {
            // An invalid frame is NACKed in every mode.
            messageA = Frame.NACK;
        }
        return messageA;
    }

    /**
     * Receives a Sylavex message (blocking way)
     *
     * @param timeout the timeout in milliseconds whereby the thread should wait for a message (blocking way).
     *                Use 0 to not wait at all or -1 to wait forever
     * @return the Sylavex message or null in case of timeout
     * @throws InterruptedException if interrupted while waiting.
     */
    public final synchronized Frame receiveMessage(long timeout) throws InterruptedException {
        if (logger != null && logger.isLoggable(Level.ALL))
            logger.info("[TYClient] >> receivePostMateMessage()... (inMessage size = " + receivedMessages.size() + ")");
        // A timeout of 0 returns at once, -1 waits without limit, and any other value waits that
        // many ms. It waits only once, so a notify with nothing queued still yields null.
        if (receivedMessages.isEmpty()) {
            if (timeout != 0) {
                if (timeout == -1) {
                    wait();
                } else {
                    wait(timeout);
                }
            }
        }

        if (receivedMessages.isEmpty()) {
            if (logger != null && logger.isLoggable(Level.ALL))
                logger.info(String.format(">>> No message read in the elapsed time of %d ms", timeout));
            return null;
        } else {
            Frame request = receivedMessages.remove(0);
            // A null entry is taken as the end of the connection and closes it. Null is then
            // returned, as for a timeout.
            if (request == null) {
                close();
                if (logger != null && logger.isLoggable(Level.ALL))
                    logger.info("Detected null message");
            }
            return request;

        }
    }

    /**
     * Send a Sylavex message through the connection.
     * This is a blocking method, it will return the acknowledgement byte sent by
     * the Sylavex card reader.
     *
     * @param message the Sylavex message to send
     * @throws InterruptedException if something goes wrong.
     * @throws IOException          if an IO error has occurred.
     * @returns the acknowledgement byte replied by the Sylavex card reader (21 for a nack),
     * or null if none was received.
     */
    public final synchronized Byte sendMessage(Frame message) throws IOException, InterruptedException {
        // reset retries (there could still be a pending ACK from previous message)
        ackRetries = 0;
        // reset message queue (same reason)
        ackMessages.clear();

        // With no connection yet, wait releases this object's monitor until run starts the write
        // thread and notifies.
        if (writeThread == null) {
            sendPending = true;
            wait();
        }

        writeThread.writeMessage(message);

        // ack only with data message
        if (message.length() > 1) {
            synchronized (ackLock) {
                // Each pass waits up to ackTimeoutMs for an ack frame and resends on a NACK or a
                // timeout, except on the last pass. With 3 retries and 3000 ms, a silent reader
                // receives the message three times and the call returns null after about 9 s.
                while (ackRetries < maxRetries) {
                    ++ackRetries;
                    // wait up to timeout ms, we might get notified earlier if we get an ack from the receiving party
                    if (ackMessages.isEmpty())
                        ackLock.wait(ackTimeoutMs);
                    if (!ackMessages.isEmpty()) {
                        Frame m = ackMessages.get(0);
                        // Any single-byte frame other than Frame.ACK counts as a NACK. A NACK on
                        // the last pass ends the loop and is returned.
                        if (!Frame.ACK.equals(m) && ackRetries < maxRetries) {
                            // this is a NACK and we can resend, send it again after removing ack from the list
                            ackMessages.remove(0);
                            writeThread.writeMessage(message);
                        } else if (Frame.ACK.equals(m) && ackRetries < maxRetries) {
                            // it's an ACK, we can leave
                            break;
                        } else {
                            // we have reached maximum retries, let's leave
                            break;
                        }
                    } else if (ackMessages.isEmpty() && ackRetries < maxRetries) {
                        // no ack received in the timeout, and we're still allowed to retry
                        writeThread.writeMessage(message);
                    }
                }
                if (!ackMessages.isEmpty()) {
                    Frame ack = ackMessages.remove(0);
                    if (logger != null && logger.isLoggable(Level.ALL))
                        logger.info("[TYClient] >> Acquitment Message received : " + ack.data[0]);
                    Byte ackByte = ack.data[0];
                    // 21 is the NACK byte. The reader's NACK is answered with an ACK. Then up to
                    // ackTimeoutMs passes and late ack frames are dropped, so the next send starts
                    // with an empty list.
                    if (ackByte == 21) {
                        // The card reader sent us a NACK, answer it
                        writeThread.writeMessage(Frame.ACK);
                        // Wait few milliseconds for the possible serial connection disconnection
                        ackLock.wait(ackTimeoutMs);
                        // Clear the acks list
                        ackMessages.clear();
                    }
                    return ackByte;
                } else {
                    if (logger != null && logger.isLoggable(Level.ALL))
                        logger.info("[TYClient] >> No Acquitment received after " + maxRetries + " retries.");
                    return null;
                }
            }
        } else {
            // Single-byte frames are acks themselves, so they are sent without waiting for one.
            return null;
        }
    }

    /**
     * Closes the stream and thread(s).
     * Implemented by the extending class.
     */
    public abstract void close();

    /**
     * Connection loop, implemented by the extending class.
     */
    @Override
    public abstract void run();

    /**
     * Process the incoming message
     * (keep it or acquit it depending on the configured mode)
     *
     * @param message the incoming message
     */
    protected final void handleReceived(Frame message) throws IOException {
        if (logger != null && logger.isLoggable(Level.ALL))
            logger.info("Complete Message Received : " + BufferFormatter.format(message.data, message.length()));
        if (logger != null && logger.isLoggable(Level.ALL))
            logger.info("Complete Message Received : " + ByteUtils.toText(message.data));

        // ack only with data message
        if (message.length() > 1) {
            // Manage ack response
            Frame messageA = computeAck(message);

            if (messageA != null) {
                if (logger != null && logger.isLoggable(Level.ALL))
                    logger.info("[TYClient] >> Sending Acquitment : " + BufferFormatter.format(messageA.data, messageA.length()));
                writeThread.writeMessage(messageA);
            } else {
                if (logger != null && logger.isLoggable(Level.ALL))
                    logger.info("[TYClient] >> Discarding Acquitment");
            }

            // Add correct messages to the queue
            if (message.isValid() && messageA == Frame.ACK) {
                // Only frames answered with Frame.ACK itself are queued, by reference comparison.
                // Mapped values 1 to 3 therefore never queue anything, and value 4 queues one
                // frame in three. Holding this lets the notify reach a receiveMessage waiter.
                synchronized (this) {
                    receivedMessages.add(message);
                    notify();
                }
            } else {
                if (logger != null && logger.isLoggable(Level.ALL))
                    logger.info("Discarding incorrect Message");
            }

        } else {
            // Frames of one byte or less are the reader's ACK or NACK. They go to sendMessage's
            // retry loop and wake it before its timeout.
            synchronized (ackLock) {
                ackMessages.add(message);
                ackLock.notify();
            }
        }

    }
}
