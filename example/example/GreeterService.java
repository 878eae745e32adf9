/*
 * Serves a "greeter" service with two mapped requests: hello joins a configured greeting with the
 * caller's name, and sum adds a list of numbers and wraps the total in a response message object.
 */
package example;

import appnet.hstp.SimpleServiceResponseMessage;
import appnet.hstp.annotation.ServiceEngineProperty;
import appnet.hstp.annotation.ServiceName;
import appnet.hstp.annotation.ServiceRequestMapping;
import appnet.hstp.annotation.ServiceRequestMessage;

import java.util.List;

@ServiceName(name = "greeter")
public class GreeterService {
    private String greeting;

    /**
     * The engine calls this once, right after it creates the service and before any request
     * arrives. If the "greeting" property is missing, it passes null and hello then replies "null,
     * world!".
     */
    @ServiceEngineProperty("greeting")
    public void setGreeting(String greeting) {
        this.greeting = greeting;
    }

    @ServiceRequestMapping(path = "/hello")
    public String hello(@ServiceRequestMessage String name) {
        return greeting + ", " + name + "!";
    }

    @ServiceRequestMapping(path = "/sum")
    public SimpleServiceResponseMessage<Long> sum(@ServiceRequestMessage List<Long> numbers) {
        SimpleServiceResponseMessage<Long> response = new SimpleServiceResponseMessage<>();
        // An empty list sums to 0. The list [1, 2, 3] gives 6.
        response.success(numbers.stream().mapToLong(Long::longValue).sum());
        return response;
    }
}
