/*
 * Checked exception for computation errors; the two constants are ready-made messages for hash
 * failures and failures getting a random value.
 */
package jaldevan.pl.npf.pal.exceptions;

public class ComputingException extends Exception {
    public static final String HASH_FUNCTION = "Hash function error.";
public static final String RANDOM_VALUE = "An error occurred while getting random value.";

    public ComputingException(String message) {
        super(message);
    }

    public ComputingException(String message, Throwable t) {
        super(message, t);
    }
}
