/*
 * Builder that collects a target USL, optional headers, body bytes and an attachment, then hands
 * them to a ServiceEngine to start a call. Each setter returns this so calls can be chained. The
 * request overloads differ in two ways: whether the engine is passed in or taken from
 * ServiceEngineFactory, and whether a response handler is given, which per ServiceEngine.request
 * makes the call asynchronous instead of synchronous. request does not clear any field, so one
 * builder can issue repeated calls with the same data.
 */
package appnet.hstp;

import appnet.hstp.exception.ServiceEngineException;
import appnet.hstp.exception.ServiceException;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

public class ServiceClient {
    private final USL usl;
    /**
     * Stays null until a content overload is called, and is then passed to the engine as it is,
     * which the engine contract allows.
     */
    private byte[] content;
    private ServiceHeaders headers;

    private Object attachment;

    public ServiceClient(USL usl) {
        this.usl = usl;
    }

    public ServiceClient content(byte[] content) {
        this.content = content;
        return this;
    }

    public ServiceClient content(String content) {
        // A null string throws NullPointerException here; the Map and List overloads likewise
        // encode their JSON text as UTF-8.
        this.content = content.getBytes(StandardCharsets.UTF_8);
        return this;
    }

    public ServiceClient content(Map<String, Object> content) throws Exception {
        this.content = JSON.mapToString(content).getBytes(StandardCharsets.UTF_8);
        return this;
    }

    public ServiceClient content(List<Object> content) throws Exception {
        this.content = JSON.listToString(content).getBytes(StandardCharsets.UTF_8);
        return this;
    }

    public ServiceClient headers(ServiceHeaders headers) {
        this.headers = headers;
        return this;
    }

    public ServiceClient attachment(Object attachment) {
        this.attachment = attachment;
        return this;
    }

    public Service request(ServiceEngine serviceEngine) throws ServiceException {
        return serviceEngine.request(usl, headers, content, attachment, null);
    }

    public Service request(ServiceEngine serviceEngine, ServiceResponseHandler responseHandler) throws ServiceException {
        return serviceEngine.request(usl, headers, content, attachment, responseHandler);
    }

    public Service request() throws ServiceException, ServiceEngineException {
        // Looks up the engine on every call, so a factory failure surfaces here as
        // ServiceEngineException rather than when the builder is created.
        ServiceEngine serviceEngine = ServiceEngineFactory.getServiceEngine();
        return serviceEngine.request(usl, headers, content, attachment, null);
    }

    public Service request(ServiceResponseHandler responseHandler) throws ServiceException, ServiceEngineException {
        ServiceEngine serviceEngine = ServiceEngineFactory.getServiceEngine();
        return serviceEngine.request(usl, headers, content, attachment, responseHandler);
    }

    public Object getAttachment() {
        return attachment;
    }

    public byte[] getContent() {
        return content;
    }

    public ServiceHeaders getHeaders() {
        return headers;
    }

    public USL getUsl() {
        return usl;
    }

    public static ServiceClient create(USL usl) {
        return new ServiceClient(usl);
    }
}
