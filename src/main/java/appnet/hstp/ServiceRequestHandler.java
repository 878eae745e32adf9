/*
 * Callback receiving an incoming ServiceRequest; it may throw any exception.
 */
package appnet.hstp;

/**
 * 服务请求接口
 */
public interface ServiceRequestHandler {
    public void onRequest(ServiceRequest request) throws Exception;
}
