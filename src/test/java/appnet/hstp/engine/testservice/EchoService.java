/*
 * Test service that echoes bound values so engine tests can check injection, init, response
 * wrapping, failure, streaming and one-way calls. The greeting setter and init fill fields that
 * hello concatenates, so its output shows whether both ran before the call.
 */
package appnet.hstp.engine.testservice;

import appnet.hstp.ServiceEngine;
import appnet.hstp.ServiceMode;
import appnet.hstp.ServiceRequest;
import appnet.hstp.ServiceResponse;
import appnet.hstp.SimpleServiceResponseMessage;
import appnet.hstp.annotation.ServiceAttachment;
import appnet.hstp.annotation.ServiceEngineProperty;
import appnet.hstp.annotation.ServiceName;
import appnet.hstp.annotation.ServiceRequestHeader;
import appnet.hstp.annotation.ServiceRequestInit;
import appnet.hstp.annotation.ServiceRequestMapping;
import appnet.hstp.annotation.ServiceRequestMessage;
import appnet.hstp.annotation.USLParameter;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

@ServiceName(value = "echoNames", name = "echo")
@ServiceRequestMapping(path = "/api")
public class EchoService {
    /**
     * Static, so it is shared by all instances and threads; tests read one-way messages from it.
     */
    public static final BlockingQueue<String> ONE_WAY = new LinkedBlockingQueue<>();
    private String greeting;
    private String initialized;

    @ServiceEngineProperty("greeting")
    public void setGreeting(String greeting) {
        this.greeting = greeting;
    }

    @ServiceRequestInit
    public void init(ServiceEngine engine, @ServiceEngineProperty("/db/url") String url) {
        // Records the url and whether an engine was passed, e.g. url "u" with an engine gives
        // "u@true".
        initialized = url + "@" + (engine != null);
    }

    @ServiceRequestMapping(path = "/hello")
    public String hello(@ServiceRequestMessage String message, @ServiceRequestHeader("lang") String lang,
                        @USLParameter("n") int n, @ServiceAttachment Object attachment, ServiceRequest request) {
        // Unset values print as "null"; n is shown plus one, so n=4 prints 5.
        return greeting + " " + message + " " + lang + " " + (n + 1) + " " + attachment + " " + initialized
                + " " + (request.getRequestEngineId() != null);
    }

    @ServiceRequestMapping(path = "/sum", description = "Adds numbers")
    public SimpleServiceResponseMessage<Long> sum(@ServiceRequestMessage(description = "numbers") List<Long> numbers) {
        SimpleServiceResponseMessage<Long> response = new SimpleServiceResponseMessage<>();
        // An empty list sums to 0, a null list throws NullPointerException, and sums past
        // Long.MAX_VALUE wrap.
        response.success(numbers.stream().mapToLong(Long::longValue).sum());
        return response;
    }

    @ServiceRequestMapping(path = "/fail")
    public void fail() {
        throw new IllegalStateException("broken");
    }

    @ServiceRequestMapping(path = "/stream", serviceMode = ServiceMode.STREAM)
    public void stream(ServiceRequest request) {
        // The first chunk "first " is sent before the reader thread starts, and the returned
        // response receives the later writes.
        ServiceResponse response = request.respond(null, "first ".getBytes(StandardCharsets.UTF_8));
        new Thread(() -> {
            byte[] buffer = new byte[64];
            int n;
            // Each chunk is echoed as read, and the loop ends when read returns zero or less; a
            // chunk whose text ends with "end" closes the response, but an "end" split across two
            // reads does not.
            while ((n = request.read(buffer, 0, buffer.length)) > 0) {
                response.write(buffer, 0, n);
                if (new String(buffer, 0, n, StandardCharsets.UTF_8).endsWith("end")) {
                    response.close();
                }
            }
        }).start();
    }

    @ServiceRequestMapping(path = "/oneway", serviceMode = ServiceMode.DIAGRAM)
    public String oneWay(@ServiceRequestMessage String message) {
        ONE_WAY.add(message);
        return "ignored";
    }
}
