/*
 * Checked exception with an optional message and cause; it extends Exception directly, not
 * BaseSystemException.
 */
package jaldevan.pl.npf.pal.exceptions;

public class IccException  extends Exception {
    public IccException() {}

    public IccException(String message) {
        super(message);
    }

    public IccException(String message, Throwable t) {
        super(message, t);
    }
}
