/*
 * Plain handler that replies with "raw " plus the request path.
 */
package appnet.hstp.engine.testservice;

import appnet.hstp.ServiceRequest;
import appnet.hstp.ServiceRequestHandler;
import appnet.hstp.annotation.ServiceName;

import java.nio.charset.StandardCharsets;

@ServiceName(name = "raw")
public class RawHandler implements ServiceRequestHandler {
    @Override
    public void onRequest(ServiceRequest request) {
        // Path "/x" yields "raw /x"; the first respond argument is null.
        request.respond(null, ("raw " + request.getUSL().getPath()).getBytes(StandardCharsets.UTF_8));
    }
}
