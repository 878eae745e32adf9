/*
 * A ServiceException subtype whose only constructor takes a message.
 */
package appnet.hstp.exception;

/**
 * Service Unreachable exception.
 */
public class ServiceUnreachableException extends ServiceException {
    public ServiceUnreachableException(String message) {
        super(message);
    }
}
