/*
 * Tests engines that talk over sockets. A host engine listens on an address from its hosts
 * setting, and a client engine names that address as a gateway; requests, service registration
 * events and broadcasts then cross between them. The host's register handler decides whether a
 * connecting engine is accepted, and access succeeds only once the client's handler returns the
 * same authorization as the host's. The last test makes a PKCS12 key store with the JDK keytool
 * and repeats a request over TLS.
 */
package appnet.hstp.engine;

import appnet.hstp.Service;
import appnet.hstp.ServiceBroadcastListener;
import appnet.hstp.ServiceClient;
import appnet.hstp.ServiceEngine;
import appnet.hstp.ServiceEngineConfiguration;
import appnet.hstp.ServiceEngineRegisterHandler;
import appnet.hstp.ServiceHeaders;
import appnet.hstp.ServiceResponseHandler;
import appnet.hstp.USL;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.net.ServerSocket;
import java.net.SocketAddress;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import static appnet.hstp.engine.HstpServiceEngineTest.DOMAIN;
import static org.junit.jupiter.api.Assertions.*;

class HstpRemoteTest {

    /**
     * Port 0 lets the OS choose a free port, and the socket is closed at once so an engine can
     * bind it.
     */
    static int freePort() throws Exception {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    /** A register handler that records what it is asked and answers with the given authorization and verdict. */
    static class Handler implements ServiceEngineRegisterHandler {
        /**
         * The queue lets tests wait, with a timeout, for callbacks made on engine threads.
         */
        final BlockingQueue<String> events = new LinkedBlockingQueue<>();
        final String authorization;
        final boolean accept;

        Handler(String authorization, boolean accept) {
            this.authorization = authorization;
            this.accept = accept;
        }

        /**
         * The returned verdict decides acceptance: false refuses the connecting engine.
         */
        public boolean engineRegister(SocketAddress engineAddress, String engineId, String engineName, String version) {
            events.add("register " + engineName + " " + version);
            return accept;
        }

        public void engineUnregister(SocketAddress engineAddress, String engineId) {
            events.add("unregister");
        }

        public String engineRegisterAuthorization(String nodeId) {
            return authorization;
        }
    }

    /**
     * The host scans the test services through the shared configuration, so echo is served from
     * this engine; the null name and seed leave those to the engine.
     */
    static ServiceEngine host(String address, Handler handler) throws Exception {
        ServiceEngine engine = new HstpServiceEngine(HstpServiceEngineTest.configuration(Map.of("hosts", List.of(address))), null, null);
        engine.setServiceEngineRegisterHandler(handler);
        return engine;
    }

    /**
     * The client scans nothing, so any echo service it reaches must be remote; the host sees its
     * name "client" in engineRegister.
     */
    static ServiceEngine client(String gateway, String policy) throws Exception {
        return new HstpServiceEngine(ServiceEngineConfiguration.load(Map.of("gateways", List.of(gateway),
                "serviceSelectionPolicy", policy)), "client", null);
    }

    /**
     * Compared with the local test, lang=fr, content "far" and n=1 give "hi far fr 2 null ..." in
     * the reply, with null because no attachment is sent.
     */
    static Service hello(ServiceEngine engine) throws Exception {
        ServiceHeaders headers = new ServiceHeaders();
        headers.addHeader("lang", "fr");
        return ServiceClient.create(USL.create("echo@" + DOMAIN + "/api/hello?n=1")).headers(headers).content("far").request(engine);
    }

    @Test
    void requestReachesServiceOnOtherEngine() throws Exception {
        String address = "127.0.0.1:" + freePort();
        Handler handler = new Handler(null, true);
        ServiceEngine first = host(address, handler);
        ServiceEngine second = client(address, "localFirst|remoteEnable|routerResolve");
        BlockingQueue<String> heard = new LinkedBlockingQueue<>();
        second.addServiceRegisterListener((name, domain, path, registered) -> heard.add(name + path + " " + registered));
        try {
            // The handshake reports the client's engine name together with the engine VERSION.
            assertEquals("register client " + HstpServiceEngine.VERSION, handler.events.poll(5, TimeUnit.SECONDS));
            assertTrue(heard.contains("echo/api/hello true"));
            Service service = hello(second);
            assertEquals(Service.SERVICE_SUCCESSFUL, service.getErrorCode());
            assertEquals("hi far fr 2 null mem@true true", service.getResponseMessageString());
            // localOnly forbids remote lookup, so this client finds nothing although the host has
            // echo; it still registers, giving the second "register client" event.
            ServiceEngine localOnly = client(address, "localOnly");
            assertEquals(Service.SERVICE_NOT_FOUND, hello(localOnly).getErrorCode());
            localOnly.stop();
        } finally {
            second.stop();
        }
        // Events arrive in this order: the localOnly client's register, then two unregisters, one
        // as it stops and one as the second client stops.
        assertEquals("register client " + HstpServiceEngine.VERSION, handler.events.poll(5, TimeUnit.SECONDS));
        assertEquals("unregister", handler.events.poll(5, TimeUnit.SECONDS));
        assertEquals("unregister", handler.events.poll(5, TimeUnit.SECONDS));
        // Losing the connection makes the client report the remote service as unregistered.
        assertTrue(heard.contains("echo/api/hello false"));
        first.stop();
    }

    @Test
    void refusedOrUnauthorizedEnginesGetNoEndpoints() throws Exception {
        String address = "127.0.0.1:" + freePort();
        ServiceEngine refusing = host(address, new Handler(null, false));
        // A host handler that returns false leaves the client with no remote endpoints.
        assertEquals(Service.SERVICE_NOT_FOUND, hello(client(address, "remoteOnly|routerResolve")).getErrorCode());
        refusing.stop();

        address = "127.0.0.1:" + freePort();
        ServiceEngine guarded = host(address, new Handler("secret", true));
        ServiceEngine second = client(address, "remoteOnly|routerResolve");
        // The host demands an authorization: no client handler, or a wrong value, gives NOT_FOUND,
        // and only the matching value succeeds.
        assertEquals(Service.SERVICE_NOT_FOUND, hello(second).getErrorCode());
        second.setServiceEngineRegisterHandler(new Handler("wrong", true));
        assertEquals(Service.SERVICE_NOT_FOUND, hello(second).getErrorCode());
        second.setServiceEngineRegisterHandler(new Handler("secret", true));
        assertEquals(Service.SERVICE_SUCCESSFUL, hello(second).getErrorCode());
        guarded.stop();
        second.stop();
    }

    @Test
    void broadcastCrossesAndStoppingEngineAnswersUnavailable() throws Exception {
        String address = "127.0.0.1:" + freePort();
        // With no handler the host accepts the client without checks.
        ServiceEngine first = host(address, null);
        ServiceEngine second = client(address, "localFirst|remoteEnable|routerResolve");
        USL room = USL.create("chat@" + DOMAIN + "/room");
        BlockingQueue<String> received = new LinkedBlockingQueue<>();
        // The mask asks only for received messages, so join events are not delivered here.
        first.joinBroadcastGroup(room, "room", ServiceBroadcastListener.BROADCAST_GROUP_MESSAGE_RECEIVED,
                (event, usl, group, message) -> received.add(group + " " + message));
        second.broadcast(room, "over there");
        assertEquals("room over there", received.poll(5, TimeUnit.SECONDS));

        CompletableFuture<Integer> pending = new CompletableFuture<>();
        // The stream request stays open, and stopping the host must finish it with
        // SERVICE_UNAVAILABLE instead of leaving it hanging.
        ServiceClient.create(USL.create("echo@" + DOMAIN + "/api/stream")).request(second, new ServiceResponseHandler() {
            @Override
            public void onResponse(Service service) throws Exception {
                pending.complete(service.getErrorCode());
            }
        });
        first.stop();
        assertEquals(Service.SERVICE_UNAVAILABLE, pending.get(5, TimeUnit.SECONDS));
        // Once the host is gone its endpoints are dropped, so the request now finds nothing.
        assertEquals(Service.SERVICE_NOT_FOUND, hello(second).getErrorCode());
        second.stop();
    }

    @Test
    void tlsConnectionCarriesRequests(@TempDir Path dir) throws Exception {
        String store = dir.resolve("engine.p12").toString();
        // Generates a self-signed EC key for CN=localhost, valid for two days, in a PKCS12 file
        // that serves as the host's key store and the client's trust store, so the client trusts
        // the host's certificate.
        Process keytool = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "keytool").toString(),
                "-genkeypair", "-keyalg", "EC", "-alias", "engine", "-dname", "CN=localhost", "-validity", "2",
                "-storetype", "PKCS12", "-keystore", store, "-storepass", "secret").inheritIO().start();
        // Exit code 0 means keytool wrote the store.
        assertEquals(0, keytool.waitFor());
        int port = freePort();
        ServiceEngine first = host("ssl://127.0.0.1:" + port + "?keyStore=" + store + "&keyStorePassword=secret", null);
        ServiceEngine second = client("ssl://127.0.0.1:" + port + "?trustStore=" + store + "&trustStorePassword=secret",
                "remoteOnly|routerResolve");
        assertEquals(Service.SERVICE_SUCCESSFUL, hello(second).getErrorCode());
        second.stop();
        first.stop();
    }
}
