package exception;

/**
 * Checked exception that carries only a message, so callers must catch or declare it.
 */
public class UnsuccessfulDecodeException extends Exception {
    private static final long serialVersionUID = 6123913362756804987L;

    public UnsuccessfulDecodeException(String message) {
        super(message);
    }
}
