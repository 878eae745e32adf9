/*
 * Represents one service call from both sides. The caller uses it as a Service, and the serving
 * code gets the inner Request and Response views of the same state. Request content flows through
 * requestData and the reply through responseData, two buffers whose readers block while writers
 * fill them. complete records the code and message once, closes both buffers, releases threads
 * waiting on done and then runs onComplete. The result getters block until that has happened. The
 * Service view and the Response view share one attribute map.
 */
package appnet.hstp.engine;

import appnet.hstp.Service;
import appnet.hstp.ServiceHeaders;
import appnet.hstp.ServiceRequest;
import appnet.hstp.ServiceResponse;
import appnet.hstp.USL;

import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;

/**
 * 一次服务调用：调用方看到的 Service，服务看到的 ServiceRequest 与 ServiceResponse
 */
public class HstpService implements Service {
    final USL usl;
    final ServiceHeaders requestHeaders;
    final byte[] requestMessage;
    final Object attachment;
    /**
     * For local calls this is the calling engine's own id. For remote calls it comes from the
     * REQUEST frame.
     */
    final String requestEngineId;
    final Data requestData = new Data();
    final Data responseData = new Data();
    final Request request = new Request();
    final Response response = new Response();
    /**
     * volatile because a respond call or the connection's reader sets it on one thread and the
     * caller reads it on another.
     */
    volatile ServiceHeaders responseHeaders = new ServiceHeaders();
    volatile Runnable onComplete;
    /**
     * Set by the first respond call and never cleared. serve uses it to decide whether to send the
     * method's return value as the reply.
     */
    private volatile boolean responded;
    /**
     * serve clears this for STREAM endpoints, so a call that has already responded stays open
     * until Response.close.
     */
    private volatile boolean autoClose = true;
    private int errorCode = SERVICE_SUCCESSFUL;
    private String errorMessage;
    private final CountDownLatch done = new CountDownLatch(1);
    private final Map<Object, Object> attributes = new ConcurrentHashMap<>();

    HstpService(USL usl, ServiceHeaders headers, byte[] content, Object attachment, String requestEngineId) {
        this.usl = usl;
        this.requestHeaders = headers == null ? new ServiceHeaders() : headers;
        this.requestMessage = content;
        this.attachment = attachment;
        this.requestEngineId = requestEngineId;
        // The initial content can also be read through Request.read. The buffer stays open for
        // more writes until serve or complete closes it.
        if (content != null) {
            requestData.write(content, 0, content.length);
        }
    }

    /**
     * 完成调用：只有第一次有效，之后调用 onComplete
     */
    void complete(int code, String message) {
        // The latch count is checked under the lock, so two completions racing each other cannot
        // both record a result. For example, if close and a RESPONSE arrive together, the second
        // one returns here.
        synchronized (this) {
            if (done.getCount() == 0) {
                return;
            }
            errorCode = code;
            errorMessage = message;
            // Closing both buffers lets blocked readers drain what is left and then get -1, and it
            // makes every later write return -1.
            requestData.close();
            responseData.close();
            done.countDown();
        }
        // onComplete runs on the completing thread, outside the lock and after the waiters have
        // been released. The volatile field is read once into a local.
        Runnable runnable = onComplete;
        if (runnable != null) {
            runnable.run();
        }
    }

    void await() throws InterruptedException {
        done.await();
    }

    @Override
    public USL getRequestUSL() {
        return usl;
    }

    @Override
    public ServiceHeaders getRequestHeaders() {
        return requestHeaders;
    }

    @Override
    public byte[] getRequestMessage() {
        return requestMessage;
    }

    /**
     * On the caller's side, write adds more request data and read takes reply bytes as they
     * arrive, blocking until some are available or the call completes.
     */
    @Override
    public int write(byte[] data, int offset, int length) {
        return requestData.write(data, offset, length);
    }

    @Override
    public int read(byte[] buffer, int offset, int length) {
        return responseData.read(buffer, offset, length);
    }

    /**
     * Each result getter waits for completion. getResponseMessage copies every byte ever written
     * to the reply, whatever read has already consumed.
     */
    @Override
    public int getErrorCode() throws InterruptedException {
        done.await();
        return errorCode;
    }

    @Override
    public String getErrorMessage() throws InterruptedException {
        done.await();
        return errorMessage;
    }

    @Override
    public ServiceHeaders getResponseHeaders() throws InterruptedException {
        done.await();
        return responseHeaders;
    }

    @Override
    public byte[] getResponseMessage() throws InterruptedException {
        done.await();
        return responseData.toByteArray();
    }

    @Override
    public void setAttribute(Object key, Object attribute) {
        attributes.put(key, attribute);
    }

    @Override
    public Object getAttribute(Object key) {
        return attributes.get(key);
    }

    @Override
    public Object getAttachment() {
        return attachment;
    }

    /**
     * The serving code's view of the request: it reads the request content and fills the reply.
     */
    class Request implements ServiceRequest {
        @Override
        public USL getUSL() {
            return usl;
        }

        @Override
        public String getRequestEngineId() {
            return requestEngineId;
        }

        @Override
        public ServiceHeaders getRequestHeaders() {
            return requestHeaders;
        }

        @Override
        public byte[] getRequestMessage() {
            return requestMessage;
        }

        @Override
        public int read(byte[] buf, int offset, int length) {
            return requestData.read(buf, offset, length);
        }

        @Override
        public boolean isResponded() {
            return responded;
        }

        @Override
        public ServiceResponse respond(ServiceHeaders headers, byte[] content) {
            responded = true;
            if (headers != null) {
                responseHeaders = headers;
            }
            if (content != null) {
                responseData.write(content, 0, content.length);
            }
            return response;
        }
    }

    /**
     * The serving code's view of the reply: it shares attributes with the caller's view and can
     * close the call.
     */
    class Response implements ServiceResponse {
        @Override
        public void setAttribute(Object key, Object value) {
            attributes.put(key, value);
        }

        @Override
        public Object getAttribute(Object key) {
            return attributes.get(key);
        }

        /**
         * Completes the call as successful; if the call has already completed, this has no effect.
         */
        @Override
        public void close() {
            complete(SERVICE_SUCCESSFUL, null);
        }

        @Override
        public boolean isAutoClose() {
            return autoClose;
        }

        @Override
        public void setAutoClose(boolean autoClose) {
            HstpService.this.autoClose = autoClose;
        }

        @Override
        public int write(byte[] buf, int offset, int length) {
            return responseData.write(buf, offset, length);
        }
    }

    /**
     * 可阻塞读取的数据：读到末尾时等待更多数据，关闭后返回 -1
     */
    static class Data {
        /**
         * The buffer starts at 64 bytes. size counts the bytes written and position the bytes
         * read, and position never exceeds size.
         */
        private byte[] bytes = new byte[64];
        private int size;
        private int position;
        private boolean closed;

        synchronized int write(byte[] data, int offset, int length) {
            if (closed) {
                return -1;
            }
            // The buffer grows to double its size or to exactly what is needed, whichever is
            // larger. With size 60 and a 10-byte write into 64, it grows to 128; with size 0 and a
            // 200-byte write, it grows to 200.
            if (size + length > bytes.length) {
                bytes = Arrays.copyOf(bytes, Math.max(bytes.length * 2, size + length));
            }
            System.arraycopy(data, offset, bytes, size, length);
            size += length;
            // Wakes the readers blocked in read.
            notifyAll();
            return length;
        }

        synchronized int read(byte[] buffer, int offset, int length) {
            try {
                // An interrupt during the wait restores the interrupt flag and is reported as end
                // of data (-1).
                while (position == size && !closed) {
                    wait();
                }
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return -1;
            }
            if (position == size) {
                return -1;
            }
            // Returns at most length bytes. With 10 bytes unread and length 4, three calls return
            // 4, 4 and 2.
            int n = Math.min(length, size - position);
            System.arraycopy(bytes, position, buffer, offset, n);
            position += n;
            return n;
        }

        synchronized void close() {
            closed = true;
            notifyAll();
        }

        /**
         * Returns all bytes written so far, regardless of the read position.
         */
        synchronized byte[] toByteArray() {
            return Arrays.copyOf(bytes, size);
        }
    }
}
