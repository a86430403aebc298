/*
 * Checked exception with an optional message and cause; it extends Exception directly, not
 * BaseSystemException.
 */
package jaldevan.pl.npf.pal.exceptions;

public class PedException extends Exception {

    public PedException() { }

    public PedException(String message) {
        super(message);
    }

    public PedException(String message, Throwable t) {
        super(message, t);
    }
}
