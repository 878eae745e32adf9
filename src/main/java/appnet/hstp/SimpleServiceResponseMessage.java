/*
 * Generic response envelope of code, status, message and data. It starts as a failure
 * (SERVICE_FAILED, "failure") until a success call marks it.
 */
package appnet.hstp;

import appnet.hstp.annotation.ServiceRequestSchema;

public class SimpleServiceResponseMessage<T> {
    @ServiceRequestSchema(description = "Service response status code")
    public int code = Service.SERVICE_FAILED;

    @ServiceRequestSchema(description = "Service response status")
    public String status = "failure";

    @ServiceRequestSchema(description = "Service response status message")
    public String message;

    @ServiceRequestSchema(description = "Service response data")
    public T data;

    /**
     * Stores data before marking success; success() alone leaves data and message unchanged.
     */
    public void success(T data) {
        this.data = data;
        success();
    }

    public void success() {
        this.code = Service.SERVICE_SUCCESSFUL;
        this.status = "success";
    }

    public boolean successful() {
        return this.code == Service.SERVICE_SUCCESSFUL;
    }
}
