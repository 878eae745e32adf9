/*
 * Incoming request view with its USL, requesting engine ID, headers, message bytes, a stream read
 * and a way to respond.
 */
package appnet.hstp;

/**
 * 服务请求接口
 */
public interface ServiceRequest {
    public USL getUSL();

    public String getRequestEngineId();

    public ServiceHeaders getRequestHeaders();

    public byte[] getRequestMessage();

    public int read(byte[] buf, int offset, int length);

    public boolean isResponded();

    public ServiceResponse respond(ServiceHeaders headers, byte[] content);
}
