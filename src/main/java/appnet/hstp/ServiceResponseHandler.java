/*
 * Callback receiving a request's Service; the default implementation throws ServiceException
 * naming the request USL.
 */
package appnet.hstp;

import appnet.hstp.exception.ServiceException;

public interface ServiceResponseHandler {

    default void onResponse(Service service) throws Exception {
        throw new ServiceException("ServiceResponseHandler for " + service.getRequestUSL() + " not implement");
    }
}
