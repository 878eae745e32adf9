/*
 * Tests one in-process HstpServiceEngine against the annotated services under the testservice
 * package. Areas covered: argument binding, properties, jar scanning, sync and async calls,
 * response mapping, streams, one-way calls, error codes, hooks and authentication, descriptions,
 * broadcasts and shutdown. start installs a configuration as the factory default before the first
 * engine is made, and calls that name no engine, such as request() without arguments, use that
 * default engine. HstpRemoteTest reuses configuration and DOMAIN.
 */
package appnet.hstp.engine;

import appnet.hstp.JSON;
import appnet.hstp.Service;
import appnet.hstp.ServiceBroadcastListener;
import appnet.hstp.ServiceDescription;
import appnet.hstp.ServiceClient;
import appnet.hstp.ServiceEngine;
import appnet.hstp.ServiceEngineConfiguration;
import appnet.hstp.ServiceEngineFactory;
import appnet.hstp.ServiceHeaders;
import appnet.hstp.ServiceRequestBuilder;
import appnet.hstp.ServiceResponseHandler;
import appnet.hstp.USL;
import appnet.hstp.annotation.ServiceName;
import appnet.hstp.annotation.ServiceResponseException;
import appnet.hstp.annotation.ServiceResponseHeaders;
import appnet.hstp.annotation.ServiceResponseMapping;
import appnet.hstp.annotation.ServiceResponseMessage;
import appnet.hstp.engine.testservice.EchoService;
import appnet.hstp.engine.testservice.GuardService;
import appnet.hstp.engine.testservice.RawHandler;
import appnet.hstp.exception.ServiceException;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import javax.tools.ToolProvider;

import static org.junit.jupiter.api.Assertions.*;

class HstpServiceEngineTest {
    /**
     * The same string is the package that is scanned and the domain part of every USL here.
     */
    static final String DOMAIN = "appnet.hstp.engine.testservice";
    static ServiceEngine engine;

    static ServiceEngineConfiguration configuration(Map<String, Object> more) throws Exception {
        // The base settings scan DOMAIN and supply the properties the services read; the copy into
        // a HashMap is needed because Map.of is immutable and putAll must overwrite keys with
        // entries from more.
        Map<String, Object> source = new java.util.HashMap<>(Map.of("serviceScans", List.of(DOMAIN),
                "properties", Map.of("greeting", "hi", "db", Map.of("url", "mem"), "echoNames", List.of("echo2"))));
        source.putAll(more);
        return ServiceEngineConfiguration.load(source);
    }

    @BeforeAll
    static void start() throws Exception {
        // The configuration must be set before the first getServiceEngine, or the default engine
        // would be built without it.
        ServiceEngineFactory.setServiceEngineConfiguration(configuration(Map.of()));
        engine = ServiceEngineFactory.getServiceEngine();
    }

    @AfterAll
    static void stop() {
        engine.stop();
    }

    static Service call(String usl, ServiceHeaders headers, String content) throws Exception {
        // Null content is sent as an empty string; headers may be null.
        return ServiceClient.create(USL.create(usl)).headers(headers).content(content == null ? "" : content).request();
    }

    @Test
    void syncCallBindsMessageHeaderParameterAndAttachment() throws Exception {
        ServiceHeaders headers = new ServiceHeaders();
        headers.addHeader("lang", "en");
        // The reply is built from several sources: "hi" from the greeting property, the content
        // "world", the lang header "en", n=41 plus one giving 42, the attachment "att" and "mem"
        // from db/url; EchoService builds the rest.
        Service service = ServiceClient.create(USL.create("echo@" + DOMAIN + "/api/hello?n=41"))
                .content("world").headers(headers).attachment("att").request();
        assertEquals(Service.SERVICE_SUCCESSFUL, service.getErrorCode());
        assertEquals("hi world en 42 att mem@true true", service.getResponseMessageString());
        // echo2 is the name listed in the echoNames property, and it answers too.
        assertEquals(Service.SERVICE_SUCCESSFUL, call("echo2@" + DOMAIN + "/api/hello", null, "x").getErrorCode());
        // A USL with no path reaches the handler with path "/".
        assertEquals("raw /", call("raw@" + DOMAIN, null, null).getResponseMessageString());
        // A handler instance is kept per class, so both lookups give the same object.
        assertSame(engine.getServiceRequestHandler(RawHandler.class), engine.getServiceRequestHandler(RawHandler.class));
        // getProperty walks nested maps by a slash path: /db/url gives "mem".
        assertEquals("mem", engine.getProperty("/db/url"));
        assertEquals("hi", engine.getProperties().get("greeting"));
    }

    @Test
    void loadsConfigurationNamedByPropertyAndScansJars(@TempDir Path dir) throws Exception {
        // Compiles a service class at runtime, packs it into a jar, and makes it visible only
        // through the thread's context class loader, so the engine must find scan targets inside
        // jars through that loader.
        Path source = dir.resolve("JarService.java");
        Files.writeString(source, "package jarred; @appnet.hstp.annotation.ServiceName(name = \"jar\") public class JarService {"
                + " @appnet.hstp.annotation.ServiceRequestMapping(path = \"/hi\") public String hi() { return \"from jar\"; } }");
        // The annotations' own location is the classpath javac needs to compile the service.
        String classes = Path.of(ServiceName.class.getProtectionDomain().getCodeSource().getLocation().toURI()).toString();
        assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, "-cp", classes, "-d", dir.toString(), source.toString()));
        Path jar = dir.resolve("services.jar");
        try (JarOutputStream out = new JarOutputStream(Files.newOutputStream(jar))) {
            out.putNextEntry(new JarEntry("jarred/"));
            out.putNextEntry(new JarEntry("jarred/JarService.class"));
            out.write(Files.readAllBytes(dir.resolve("jarred/JarService.class")));
        }
        Files.writeString(dir.resolve("engine.json"), "{\"serviceScans\": [\"jarred\"]}");
        Thread thread = Thread.currentThread();
        ClassLoader loader = thread.getContextClassLoader();
        // The original loader is the parent, so the annotations resolve to the classes the engine
        // already uses.
        thread.setContextClassLoader(new URLClassLoader(new URL[]{jar.toUri().toURL()}, loader));
        System.setProperty(ServiceEngineConfiguration.CONFIG_PROPERTY_KEY, dir.resolve("engine.json").toString());
        try {
            // Given a null configuration, the engine reads the file named by the
            // CONFIG_PROPERTY_KEY system property.
            ServiceEngine jarred = new HstpServiceEngine(null, null, null);
            assertEquals("from jar", ServiceClient.create(USL.create("jar@jarred/hi")).request(jarred).getResponseMessageString());
            jarred.stop();
        } finally {
            // The loader and the property are restored in finally, because both are shared with
            // later tests.
            thread.setContextClassLoader(loader);
            System.clearProperty(ServiceEngineConfiguration.CONFIG_PROPERTY_KEY);
        }
    }

    @Test
    void asyncCallThroughBuilderCallsOnResponse() throws Exception {
        CompletableFuture<String> reply = new CompletableFuture<>();
        // engine() with no argument uses the default engine, and the builder is reused, with only
        // its usl and content replaced between calls.
        ServiceRequestBuilder builder = ServiceRequestBuilder.engine().usl("raw@" + DOMAIN);
        assertEquals("raw /", new String(builder.request().response(), StandardCharsets.UTF_8));
        // Worked case: [1, 2, 3] sums to 6, which comes back as data inside the
        // code/status/message/data envelope.
        builder.usl("echo@" + DOMAIN + "/api/sum").content("[1, 2, 3]")
                .request(new ServiceResponseHandler() {
                    @Override
                    public void onResponse(Service service) throws Exception {
                        reply.complete(service.getResponseMessageString());
                    }
                });
        assertEquals("{\"code\":0,\"status\":\"success\",\"message\":null,\"data\":6}", reply.get(5, TimeUnit.SECONDS));
        // After the async call completes, the builder's response() holds the same bytes the
        // handler saw.
        assertEquals(reply.get(), new String(builder.response(), StandardCharsets.UTF_8));
    }

    /**
     * The engine passes each response to the method whose mapping path equals the request path,
     * and binds parameters by annotation: the message as a Map parsed from the envelope, the
     * exception (null on success), the headers, and the Service itself.
     */
    public static class MappedHandler implements ServiceResponseHandler {
        final CompletableFuture<String> reply = new CompletableFuture<>();

        @ServiceResponseMapping(path = "/api/sum")
        public void sum(@ServiceResponseMessage Map<String, Object> message, @ServiceResponseException ServiceException e,
                        @ServiceResponseHeaders ServiceHeaders headers, Service service) {
            reply.complete(message.get("data") + " " + e + " " + (headers != null) + " " + service.getRequestUSL().getPath());
        }

        @ServiceResponseMapping(path = "/api/fail")
        public void fail(@ServiceResponseException ServiceException e) {
            reply.complete(e.getMessage());
        }
    }

    @Test
    void responseMappingMethodsReceiveConvertedResponse() throws Exception {
        MappedHandler handler = new MappedHandler();
        ServiceRequestBuilder.engine(engine).usl("echo@" + DOMAIN + "/api/sum").content("[4, 5]").request(handler);
        // Worked case: 4+5 gives 9, with no exception, headers present, and the request path
        // /api/sum.
        assertEquals("9 null true /api/sum", handler.reply.get(5, TimeUnit.SECONDS));
        MappedHandler failing = new MappedHandler();
        ServiceClient.create(USL.create("echo@" + DOMAIN + "/api/fail")).request(engine, failing);
        assertEquals("broken", failing.reply.get(5, TimeUnit.SECONDS));
    }

    @Test
    void streamRepliesAsDataArrivesUntilClosed() throws Exception {
        // read returns only what has arrived so far, "first ", and write sends more to the open
        // service.
        Service service = call("echo@" + DOMAIN + "/api/stream", null, "");
        byte[] buffer = new byte[64];
        assertEquals("first ", new String(buffer, 0, service.read(buffer, 0, buffer.length), StandardCharsets.UTF_8));
        byte[] more = "more end".getBytes(StandardCharsets.UTF_8);
        service.write(more, 0, more.length);
        // The full message holds everything received, while the next read continues after the 6
        // bytes already read and gets 8, and the one after that gets -1 for end of stream.
        assertEquals("first more end", service.getResponseMessageString());
        assertEquals(more.length, service.read(buffer, 0, buffer.length));
        assertEquals(-1, service.read(buffer, 0, buffer.length));
    }

    @Test
    void diagramCompletesWithoutMessage() throws Exception {
        CompletableFuture<Service> done = new CompletableFuture<>();
        // A one-way call still completes the handler, with success and an empty message, while the
        // content reaches the service through EchoService.ONE_WAY.
        ServiceClient.create(USL.create("echo@" + DOMAIN + "/api/oneway")).content("ping").request(engine, new ServiceResponseHandler() {
            @Override
            public void onResponse(Service service) {
                done.complete(service);
            }
        });
        Service service = done.get(5, TimeUnit.SECONDS);
        assertEquals(Service.SERVICE_SUCCESSFUL, service.getErrorCode());
        assertEquals(0, service.getResponseMessage().length);
        assertEquals("ping", EchoService.ONE_WAY.poll(5, TimeUnit.SECONDS));
    }

    @Test
    void errorsBecomeCodes() throws Exception {
        // An unknown service gives NOT_FOUND with a message, and an exception thrown by a service
        // gives FAILED with the exception's text.
        Service missing = call("nobody@" + DOMAIN + "/api/hello", null, null);
        assertEquals(Service.SERVICE_NOT_FOUND, missing.getErrorCode());
        assertNotNull(missing.getErrorMessage());
        Service failed = call("echo@" + DOMAIN + "/api/fail", null, null);
        assertEquals(Service.SERVICE_FAILED, failed.getErrorCode());
        assertEquals("broken", failed.getErrorMessage());
        // An unclosed JSON body and a non-numeric n both fail during argument conversion and give
        // SERVICE_ERROR.
        assertEquals(Service.SERVICE_ERROR, call("echo@" + DOMAIN + "/api/sum", null, "[\"x\"").getErrorCode());
        assertEquals(Service.SERVICE_ERROR, call("echo@" + DOMAIN + "/api/hello?n=many", null, "").getErrorCode());
    }

    @Test
    void hooksAndAuthentication() throws Exception {
        ServiceHeaders good = new ServiceHeaders();
        good.addHeader("token", "ok");
        good.addHeader("user", "root");
        ServiceHeaders bad = new ServiceHeaders();
        bad.addHeader("token", "no");
        bad.addHeader("user", "root");
        // AFTER is static and shared, so it is cleared before counting the entries the after hook
        // adds.
        GuardService.AFTER.clear();
        assertEquals("open", call("guard@" + DOMAIN + "/open", good, null).getResponseMessageString());
        assertEquals(Service.SERVICE_UNAUTHORIZED, call("guard@" + DOMAIN + "/open", bad, null).getErrorCode());
        Service thrown = call("guard@" + DOMAIN + "/throws", good, null);
        assertEquals(Service.SERVICE_FAILED, thrown.getErrorCode());
        // The hook records "path:exception message" for each call that ran; the refused call adds
        // nothing.
        assertEquals(List.of("open:null", "throwing:not today"), GuardService.AFTER);

        // /admin accepts user root even with a bad token, refuses guest, and adds no entry to
        // AFTER.
        assertEquals("admin", call("guard@" + DOMAIN + "/admin", bad, null).getResponseMessageString());
        ServiceHeaders stranger = new ServiceHeaders();
        stranger.addHeader("user", "guest");
        assertEquals(Service.SERVICE_UNAUTHORIZED, call("guard@" + DOMAIN + "/admin", stranger, null).getErrorCode());
        assertEquals(2, GuardService.AFTER.size());
    }

    @Test
    void describesEndpointsWithSchemas() throws Exception {
        // The description, request schema and response schema come from the endpoint's
        // annotations, and the response schema describes the standard envelope.
        ServiceDescription sum = engine.getServiceDescription("echo", "/api/sum").iterator().next();
        assertEquals("Adds numbers", sum.description);
        assertEquals("{\"type\":\"array\"}", sum.requestSchema);
        Map<String, Object> response = new JSON(sum.responseSchema).createMap();
        assertEquals("object", response.get("type"));
        assertEquals(Map.of("code", Map.of("type", "integer", "description", "Service response status code"),
                "status", Map.of("type", "string", "description", "Service response status"),
                "message", Map.of("type", "string", "description", "Service response status message"),
                "data", Map.of("type", "object", "description", "Service response data")), response.get("properties"));
        assertNull(engine.getServiceDescription("echo", "/api/fail").iterator().next().responseSchema);
        // setServiceDescription replaces the description at runtime; a null path asks for every
        // endpoint of guard, three in all.
        engine.setServiceDescription("echo", "/api/fail", "Always fails", null, null);
        assertEquals("Always fails", engine.getServiceDescription("echo", "/api/fail").iterator().next().description);
        assertEquals(3, engine.getServiceDescription("guard", null).size());
        assertSame(engine.getServiceDescriptionRequestHandler(), engine.getServiceRequestHandler(HstpServiceDescriptionRequestHandler.class));
    }

    @Test
    void broadcastReachesMembersByMask() throws Exception {
        USL room = USL.create("chat@" + DOMAIN + "/room");
        List<String> first = new CopyOnWriteArrayList<>();
        List<String> second = new CopyOnWriteArrayList<>();
        ServiceBroadcastListener firstListener = (event, usl, group, message) -> first.add(event + " " + group + " " + message);
        // The first listener masks both joins and messages, and the second masks joins only.
        engine.joinBroadcastGroup(room, "room", ServiceBroadcastListener.BROADCAST_GROUP_JOIN
                | ServiceBroadcastListener.BROADCAST_GROUP_MESSAGE_RECEIVED, firstListener);
        engine.joinBroadcastGroup(room, "room", ServiceBroadcastListener.BROADCAST_GROUP_JOIN,
                (event, usl, group, message) -> second.add(event + " " + group + " " + message));
        engine.broadcast(room, "hello");
        // The first listener hears only the second join, and the second listener hears nothing, so
        // a join notifies the other members but not the member that joined; the printed 1 and 2
        // are the join and message event values.
        assertEquals(List.of("1 room null", "2 room hello"), first);
        assertEquals(List.of(), second);
        engine.quitBroadcastGroup(room, "room", firstListener);
        engine.broadcast(room, "again");
        // After quitting, the first listener gets nothing from the second broadcast.
        assertEquals(2, first.size());
    }

    @Test
    void stopEndsTheEngineAndUnregisters() throws Exception {
        // A separate named engine is used so the shared default engine stays running.
        ServiceEngineFactory.setServiceEngineConfiguration("stopping", configuration(Map.of()));
        ServiceEngine stopping = ServiceEngineFactory.getServiceEngine("stopping");
        List<String> events = new CopyOnWriteArrayList<>();
        stopping.addServiceRegisterListener((name, domain, path, registered) -> events.add(name + path + " " + registered));
        // A listener added after start is told at once about services already registered.
        assertTrue(events.contains("guard/open true"));
        assertTrue(GuardService.REGISTERED.contains("guard@" + DOMAIN + "/admin true"));
        // GuardService sees only its own registration events, none for echo.
        assertTrue(GuardService.REGISTERED.stream().noneMatch(event -> event.startsWith("echo")));
        int registered = events.size();
        stopping.stop();
        // Stopping reports every registration again with false, which doubles the count.
        assertEquals(2 * registered, events.size());
        assertTrue(events.contains("guard/open false"));
        assertTrue(stopping.isStopped());
        // A stopped engine leaves the factory cache, so the same name gives a new engine, stopped
        // on the last line.
        assertNotSame(stopping, ServiceEngineFactory.getServiceEngine("stopping"));
        assertThrows(ServiceException.class, () -> ServiceClient.create(USL.create("echo@" + DOMAIN + "/api/hello")).request(stopping));
        // Null request arguments are reported as ServiceException.
        assertThrows(ServiceException.class, () -> engine.request(null, null, null, null, null));
        ServiceEngineFactory.getServiceEngine("stopping").stop();
    }
}
