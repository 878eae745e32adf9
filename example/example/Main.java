/*
 * Points the engine at a JSON configuration file, calls the greeter's hello and sum requests
 * through two client styles, prints each reply as UTF-8 text and then stops the engine.
 */
package example;

import appnet.hstp.Service;
import appnet.hstp.ServiceClient;
import appnet.hstp.ServiceEngineConfiguration;
import appnet.hstp.ServiceEngineFactory;
import appnet.hstp.ServiceRequestBuilder;
import appnet.hstp.USL;

import java.nio.charset.StandardCharsets;

public class Main {
    public static void main(String[] args) throws Exception {
        // HstpServiceEngine.loadConfiguration checks this system property first, so it must be set
        // before the engine is created.
        System.setProperty(ServiceEngineConfiguration.CONFIG_PROPERTY_KEY, "example/appnet-hstp-engine.json");

        Service service = ServiceClient.create(USL.create("greeter@example/api/hello")).content("world").request();
        System.out.println(service.getResponseMessageString());

        // The content "[1, 2, 3]" is parsed as JSON into sum's List<Long> parameter. The reply
        // bytes are the JSON form of the response object that sum returns.
        byte[] reply = ServiceRequestBuilder.engine().usl("greeter@example/api/sum").content("[1, 2, 3]").request().response();
        System.out.println(new String(reply, StandardCharsets.UTF_8));

        ServiceEngineFactory.getServiceEngine().stop();
    }
}
