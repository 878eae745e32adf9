/*
 * Collects the parts of an outgoing request and hands them to a ServiceEngine in one call. A
 * static engine(...) method creates the builder and picks the engine: the factory default, a given
 * instance, or one looked up by name. Chained setters then set the USL, headers, content and
 * attachment, and request passes them all to engine.request. With a handler, request returns the
 * resulting Service. Without one it returns the builder, so service() or response() can read the
 * result.
 */
package appnet.hstp;

import appnet.hstp.exception.ServiceEngineException;
import appnet.hstp.exception.ServiceException;
import appnet.hstp.exception.USLSyntaxException;

import java.util.Map;

/**
 * 服务请求构造类
 */
public class ServiceRequestBuilder {
    private ServiceEngine engine;
    private USL usl;
    /**
     * Starts as an empty instance so headers(name, value) can add at once. headers(ServiceHeaders)
     * replaces this object, dropping earlier additions, and later additions then go into the
     * passed-in object.
     */
    private ServiceHeaders headers = new ServiceHeaders();
    private byte[] content;
    private Object attachment;
    private Service service;
    /**
     * Cached response body, filled by response() on success and reset by each request call so an
     * old body is never returned for a new request.
     */
    private byte[] message;

    public static ServiceRequestBuilder engine() throws ServiceEngineException {
        ServiceRequestBuilder serviceRequestBuilder = new ServiceRequestBuilder();
        serviceRequestBuilder.engine = ServiceEngineFactory.getServiceEngine();

        return serviceRequestBuilder;
    }

    public static ServiceRequestBuilder engine(ServiceEngine engine) throws ServiceEngineException {
        ServiceRequestBuilder serviceRequestBuilder = new ServiceRequestBuilder();
        serviceRequestBuilder.engine = engine;

        return serviceRequestBuilder;
    }

    public static ServiceRequestBuilder engine(String name) throws ServiceEngineException {
        ServiceRequestBuilder serviceRequestBuilder = new ServiceRequestBuilder();
        serviceRequestBuilder.engine = ServiceEngineFactory.getServiceEngine(name);

        return serviceRequestBuilder;
    }

    public ServiceRequestBuilder usl(String usl) throws USLSyntaxException {
        this.usl = USL.create(usl);

        return this;
    }

    public ServiceRequestBuilder usl(USL usl) throws USLSyntaxException {
        this.usl = usl;

        return this;
    }

    public ServiceRequestBuilder headers(String name, String value) throws USLSyntaxException {
        this.headers.addHeader(name, value);

        return this;
    }

    public ServiceRequestBuilder headers(Map<String, String> headers) throws USLSyntaxException {
        for (Map.Entry<String, String> entry : headers.entrySet()) {
            this.headers.addHeader(entry.getKey(), entry.getValue());
        }

        return this;
    }

    public ServiceRequestBuilder headers(ServiceHeaders headers) throws USLSyntaxException {
        this.headers = headers;

        return this;
    }

    /**
     * A null argument leaves any earlier content in place. The string is encoded with the platform
     * default charset.
     */
    public ServiceRequestBuilder content(String content) throws USLSyntaxException {
        if (content != null) {
            this.content = content.getBytes();
        }

        return this;
    }

    public ServiceRequestBuilder content(byte[] content) throws USLSyntaxException {
        if (content != null) {
            this.content = content;
        }
        return this;
    }

    public ServiceRequestBuilder attachment(Object attachment) throws USLSyntaxException {
        this.attachment = attachment;
        return this;
    }

    public Service request(ServiceResponseHandler handler) throws ServiceException {
        message = null;
        service = engine.request(usl, headers, content, attachment, handler);
        return service;
    }

    public ServiceRequestBuilder request() throws ServiceException {
        message = null;
        service = engine.request(usl, headers, content, attachment, null);
        return this;
    }

    public Service service() {
        return service;
    }

    /**
     * Must follow a request call, because service is null before one. It reads the body only when
     * the error code is SERVICE_SUCCESSFUL and caches it; otherwise it returns null and checks
     * again on the next call.
     */
    public byte[] response() throws Exception {
        if (message != null) {
            return message;
        }

        if (service.getErrorCode() == Service.SERVICE_SUCCESSFUL) {
            message = service.getResponseMessage();
        }

        return message;
    }
}
