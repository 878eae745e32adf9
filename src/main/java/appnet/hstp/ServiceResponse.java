/*
 * Response handle with per-response attributes, auto-close control, explicit close and byte
 * writing.
 */
package appnet.hstp;

/**
 * 服务响应接口
 */
public interface ServiceResponse {

    public void setAttribute(Object key, Object value);

    public Object getAttribute(Object key);

    public void close();

    boolean isAutoClose();

    void setAutoClose(boolean autoClose);

    public int write(byte[] buf, int offset, int length);
}
