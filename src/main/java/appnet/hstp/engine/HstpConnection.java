/*
 * Handles one socket link to another engine. send writes frames under a lock, read parses one
 * frame back into byte-array fields, hello records the peer's endpoints from its handshake, and
 * run dispatches requests, responses and broadcasts to the engine until the link closes. An
 * outgoing request waits in pending under an increasing id until a matching RESPONSE frame or
 * close completes it. The handshake must be read before run starts, because run rejects HELLO
 * frames.
 */
package appnet.hstp.engine;

import appnet.hstp.JSON;
import appnet.hstp.Service;
import appnet.hstp.ServiceEngineRegisterHandler;
import appnet.hstp.ServiceHeaders;
import appnet.hstp.USL;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

/**
 * 与另一个引擎的连接。帧为长度前缀的字段列表：第一个字段是帧类型，null 字段的长度为 -1。
 * 握手帧带有引擎 id、名称、版本、授权与全部本地端点（服务名、服务域、路径）。
 */
public class HstpConnection {
    /**
     * The first byte of every frame body is one of these type codes.
     */
    static final byte HELLO = 1;
    static final byte REQUEST = 2;
    static final byte RESPONSE = 3;
    static final byte BROADCAST = 4;

    final HstpServiceEngine engine;
    final Socket socket;
    // 连接的网关地址；由本引擎的监听地址接入的连接为 null
    final InetSocketAddress gateway;
    /**
     * Endpoints the peer announced in its handshake. The engine scans them from other threads.
     */
    final List<HstpEndpoint> endpoints = new CopyOnWriteArrayList<>();
    ServiceEngineRegisterHandler registerHandler;
    String remoteEngineId;
    private final DataInputStream in;
    private final DataOutputStream out;
    /**
     * Outgoing calls waiting for a RESPONSE, keyed by the id sent in their REQUEST frame.
     */
    private final Map<Long, HstpService> pending = new ConcurrentHashMap<>();
    private final AtomicLong requestIds = new AtomicLong();
    private final AtomicBoolean closed = new AtomicBoolean();

    HstpConnection(HstpServiceEngine engine, Socket socket, InetSocketAddress gateway) throws IOException {
        this.engine = engine;
        this.socket = socket;
        this.gateway = gateway;
        this.in = new DataInputStream(socket.getInputStream());
        this.out = new DataOutputStream(socket.getOutputStream());
    }

    static byte[] bytes(String text) {
        return text == null ? null : text.getBytes(StandardCharsets.UTF_8);
    }

    static String text(byte[] bytes) {
        return bytes == null ? null : new String(bytes, StandardCharsets.UTF_8);
    }

    /**
     * synchronized so that frames written by different threads (requests, replies from executor
     * threads, broadcasts) never interleave on the stream. The body is buffered first so its size
     * can be written before it. Example: type REQUEST with fields "7" and null gives a body of 1 +
     * (4 + 1) + 4 = 10 bytes, sent as the int 10 followed by those bytes.
     */
    synchronized void send(byte type, byte[]... fields) throws IOException {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        DataOutputStream frame = new DataOutputStream(buffer);
        frame.writeByte(type);
        for (byte[] field : fields) {
            frame.writeInt(field == null ? -1 : field.length);
            if (field != null) {
                frame.write(field);
            }
        }
        out.writeInt(buffer.size());
        buffer.writeTo(out);
        out.flush();
    }

    byte[][] read() throws IOException {
        // readFully blocks until the whole body has arrived, so each call returns exactly one
        // frame.
        byte[] body = new byte[in.readInt()];
        in.readFully(body);
        DataInputStream frame = new DataInputStream(new ByteArrayInputStream(body));
        List<byte[]> fields = new ArrayList<>();
        // The type byte takes index 0, so the k-th field passed to the sender's send call arrives
        // at index k + 1.
        fields.add(new byte[]{frame.readByte()});
        // On a ByteArrayInputStream, available gives the exact count of unread bytes, so the loop
        // stops at the end of the body.
        while (frame.available() > 0) {
            int length = frame.readInt();
            byte[] field = length < 0 ? null : new byte[length];
            if (field != null) {
                frame.readFully(field);
            }
            fields.add(field);
        }
        return fields.toArray(new byte[0][]);
    }

    /**
     * 读取对方的握手帧并登记对方的端点
     */
    void hello(byte[][] frame) throws IOException {
        // Indices 1 to 4 hold the engine id, name, version and authorization, and endpoint triples
        // start at index 5. The bound i + 2 < length drops an incomplete trailing triple; for
        // example, 11 fields give two endpoints, at 5 to 7 and 8 to 10.
        if (frame[0][0] != HELLO) {
            throw new IOException("Handshake expected from " + socket.getRemoteSocketAddress());
        }
        remoteEngineId = text(frame[1]);
        for (int i = 5; i + 2 < frame.length; i += 3) {
            HstpEndpoint endpoint = new HstpEndpoint(text(frame[i]), text(frame[i + 1]), text(frame[i + 2]));
            endpoints.add(endpoint);
            engine.registerChanged(endpoint, true);
        }
    }

    void run() {
        try {
            while (!closed.get()) {
                byte[][] frame = read();
                // REQUEST fields 1 to 5 are id, USL, headers JSON, content and the requesting
                // engine id. RESPONSE fields 1 to 5 are id, code, message, headers JSON and
                // content, in the order request and respond send them.
                switch (frame[0][0]) {
                    case REQUEST:
                        engine.serveRemote(this, text(frame[1]), USL.deserialize(frame[2]),
                                new JSON(text(frame[3])).create(ServiceHeaders.class), frame[4], text(frame[5]));
                        break;
                    case RESPONSE:
                        // An id that is no longer pending, for example one that close has already
                        // failed, is ignored.
                        HstpService service = pending.remove(Long.parseLong(text(frame[1])));
                        if (service != null) {
                            service.responseHeaders = new JSON(text(frame[4])).create(ServiceHeaders.class);
                            // The body is copied before complete, because complete closes
                            // responseData and any later write returns -1.
                            service.responseData.write(frame[5], 0, frame[5].length);
                            service.complete(Integer.parseInt(text(frame[2])), text(frame[3]));
                        }
                        break;
                    case BROADCAST:
                        engine.deliver(USL.deserialize(frame[1]), text(frame[2]));
                        break;
                    // Throwing here ends the loop through the catch below, which closes the
                    // connection.
                    default:
                        throw new IOException("Unknown frame " + frame[0][0]);
                }
            }
        } catch (Exception e) {
            // Once close has run, the read error it causes is expected and is not reported.
            if (!closed.get()) {
                HstpServiceEngine.debug(e);
            }
        } finally {
            close();
        }
    }

    void request(HstpService service) {
        // Ids start at 1 and are unique only within this connection.
        long id = requestIds.incrementAndGet();
        // The call is stored before sending so that a fast reply handled on the reader thread can
        // find it.
        pending.put(id, service);
        try {
            send(REQUEST, bytes(Long.toString(id)), service.usl.serialize(), bytes(JSON.toString(service.requestHeaders)),
                    service.requestMessage, bytes(engine.getEngineId()));
        } catch (IOException e) {
            HstpServiceEngine.debug(e);
            close();
        }
        // Covers a close, on this or another thread, that emptied pending before this id was
        // added; without this check the call would never complete. remove lets only one of close,
        // a reply or this line complete it.
        if (closed.get() && pending.remove(id) != null) {
            service.complete(Service.SERVICE_UNAVAILABLE, "Connection lost: " + socket.getRemoteSocketAddress());
        }
    }

    void respond(String id, HstpService service) {
        try {
            // The getters used here block until completion. respond runs from onComplete, after
            // completion, so they return at once. A send failure is only passed to debug.
            send(RESPONSE, bytes(id), bytes(Integer.toString(service.getErrorCode())), bytes(service.getErrorMessage()),
                    bytes(JSON.toString(service.responseHeaders)), service.getResponseMessage());
        } catch (Exception e) {
            HstpServiceEngine.debug(e);
        }
    }

    void close() {
        // getAndSet lets only the first caller continue, whether that is the reader thread, a
        // failed request or engine stop.
        if (closed.getAndSet(true)) {
            return;
        }
        try {
            socket.close();
        } catch (IOException e) {
            HstpServiceEngine.debug(e);
        }
        engine.connectionClosed(this);
        // Each key is removed before its call is completed, so a RESPONSE racing on the reader
        // thread and this loop never both complete the same call.
        for (Long id : pending.keySet()) {
            HstpService service = pending.remove(id);
            if (service != null) {
                service.complete(Service.SERVICE_UNAVAILABLE, "Connection lost: " + socket.getRemoteSocketAddress());
            }
        }
    }
}
