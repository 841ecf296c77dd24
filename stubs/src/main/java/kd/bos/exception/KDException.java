// Stand-in for the Cosmic platform's KDException: a platform error.
package kd.bos.exception;

public class KDException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public KDException(String message) {
        super(message);
    }

    public KDException(String message, Throwable cause) {
        super(message, cause);
    }

    public KDException(Throwable cause) {
        super(cause);
    }
}
