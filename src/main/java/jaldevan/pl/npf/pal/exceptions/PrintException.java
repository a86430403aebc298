package jaldevan.pl.npf.pal.exceptions;

public class PrintException extends Exception {

    public PrintException() { }

    public PrintException(String message, Throwable t) {
        super(message, t);
    }
}
