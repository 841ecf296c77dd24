// Stand-in for the Cosmic platform's KDBizException: a business error whose message the user sees.
package kd.bos.exception;

public class KDBizException extends KDException {

    private static final long serialVersionUID = 1L;

    public KDBizException(String message) {
        super(message);
    }

    public KDBizException(String message, Throwable cause) {
        super(message, cause);
    }
}
