/*
 * Checked exception with an optional message and cause; it extends Exception directly, not
 * BaseSystemException.
 */
package jaldevan.pl.npf.pal.exceptions;

public class MagException  extends Exception {
public MagException() {}

public MagException(String message) {
        super(message);
        }

public MagException(String message, Throwable t) {
        super(message, t);
        }
}
