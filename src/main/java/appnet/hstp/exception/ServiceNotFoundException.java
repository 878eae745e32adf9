/*
 * A ServiceException subtype that is always created with a message.
 */
package appnet.hstp.exception;

/**
 * Service not found exception.
 */
public class ServiceNotFoundException extends ServiceException {
    public ServiceNotFoundException(String message) {
        super(message);
    }
}
