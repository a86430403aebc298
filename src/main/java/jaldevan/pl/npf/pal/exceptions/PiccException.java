/*
 * Checked exception with an optional message and cause; it extends Exception directly, not
 * BaseSystemException.
 */
package jaldevan.pl.npf.pal.exceptions;

public class PiccException extends Exception {
    public PiccException() { }

    public PiccException(String message) {
        super(message);
    }

    public PiccException(String message, Throwable t) {
        super(message, t);
    }
}
