/*
 * A ServiceException whose message is the given USL's toString text.
 */
package appnet.hstp.exception;

import appnet.hstp.USL;

/**
 * UnknownServiceProviderException
 */
public class UnknownServiceProviderException extends ServiceException {
    public UnknownServiceProviderException(USL service) {
        // A null service throws NullPointerException here, because toString is called on it.
        super(service.toString());
    }
}
