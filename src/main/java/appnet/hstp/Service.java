/*
 * Describes one service call from the caller's side: the request (address, headers, body, streamed
 * writes) and the response (error code, error message, headers, body), plus per-call attributes
 * and an attachment. Only the response getters declare InterruptedException, so an implementation
 * may make them wait until the reply has arrived.
 */
package appnet.hstp;

public interface Service {
    // 成功执行的代码
    public static final int SERVICE_SUCCESSFUL = 0;

    // 下面一组是失败错误码
    public static final int SERVICE_FAILED = 255;
    /**
     * Failure codes count down from 255, leaving 0 for success.
     */
    public static final int SERVICE_NOT_FOUND = 254;
    public static final int SERVICE_UNAVAILABLE = 253;
    public static final int SERVICE_UNAUTHORIZED = 252;
    public static final int SERVICE_TIMEOUT = 251;
    public static final int SERVICE_ERROR = 250;


    public USL getRequestUSL();

    public ServiceHeaders getRequestHeaders();

    // 本函数仅包含消息体，不包含服务头
    public byte[] getRequestMessage();

    public default String getRequestMessageString() {
        byte[] data = getRequestMessage();
        // Decodes with the platform default charset, and a null body yields null rather than an
        // empty string.
        return data == null ? null : new String(data);
    }

    // 写入请求数据，返回写入的字节数
    public int write(byte[] data, int offset, int length);

    // 本函数如果数据不足可能导致阻塞。
    public int read(byte[] buffer, int offset, int length);



    /**
     * 获取服务返回错误码。
     *
     * @throws InterruptedException 线程中断异常
     */
    public int getErrorCode() throws InterruptedException;

    /**
     * 获取服务返回错误消息（如果有）。
     *
     * @throws InterruptedException 线程中断异常
     */
    public String getErrorMessage() throws InterruptedException;


    public ServiceHeaders getResponseHeaders() throws InterruptedException;

    public byte[] getResponseMessage() throws InterruptedException;

    public default String getResponseMessageString() throws InterruptedException {
        // Decodes the same way as the request variant, but may wait for the response because
        // getResponseMessage can be interrupted.
        byte[] data = getResponseMessage();
        return data == null ? null : new String(data);
    }

    public void setAttribute(Object key, Object attribute);

    public Object getAttribute(Object key);

    public Object getAttachment();
}
