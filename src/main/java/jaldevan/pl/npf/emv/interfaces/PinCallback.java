package jaldevan.pl.npf.emv.interfaces;

/**
 * Two-step contract: callback for each PIN prompt with the try counts, then pinOk once entry has
 * succeeded.
 */
public interface PinCallback {
    /**
     * <p>Handles PIN entry events.</p>
     *
     * @param maxTries Maximum number of PIN entry attempts allowed.
     * @param remainingTries Number of PIN entry attempts remaining.
     * @param lastTry Indicates whether this is the last attempt.
     * @return The result of PIN entry.
     */
    int callback(int maxTries, int remainingTries, boolean lastTry);

    /**
     * <p>Signals that PIN entry has successfully completed.</p>
     *
     * @return Result of PIN entry.
     */
    int pinOk();
}
