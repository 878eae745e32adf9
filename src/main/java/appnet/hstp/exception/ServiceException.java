/*
 * Checked base exception that can be created empty or with a message.
 */
package appnet.hstp.exception;

public class ServiceException extends Exception {
    public ServiceException() {
        super();
    }

    public ServiceException(String message) {
        super(message);
    }
}
