/*
 * Checked exception built from a cause, a message, or both; it extends Exception directly rather
 * than ServiceException.
 */
package appnet.hstp.exception;

public class ServiceEngineException extends Exception {

    public ServiceEngineException(Throwable source) {
        super(source);
    }

    public ServiceEngineException(String message, Throwable source) {
        super(message, source);
    }

    public ServiceEngineException(String message) {
        super(message);
    }
}
