package jaldevan.pl.npf.emv.interfaces;

/**
 * <p>Prepares the user interface for PIN entry.</p>
 */
public interface PinCallbackUI {
    /**
     * Called before PIN input starts, so the screen is ready for it.
     */
    void prepareScreenForPinInput(int screenNumber, int mode);
}
