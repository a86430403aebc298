/*
 * Checked exception base with an optional message and cause, each handed straight to Exception's
 * constructors.
 */
package jaldevan.pl.npf.pal.exceptions;

public class BaseSystemException extends Exception {
    public BaseSystemException() {}
    public BaseSystemException(String message) {
        super(message);
    }
    public BaseSystemException(String message, Throwable t) {
        super(message, t);
    }
}
