/*
 * A ServiceException subtype that, unlike the not-found one, can also be created without a
 * message.
 */
package appnet.hstp.exception;

/**
 * Service Unauthorized exception.
 */
public class ServiceUnauthorizedException extends ServiceException {
    public ServiceUnauthorizedException() {
        super();
    }

    public ServiceUnauthorizedException(String message) {
        super(message);
    }
}
