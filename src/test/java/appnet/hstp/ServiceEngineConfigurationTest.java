/*
 * Tests for ServiceEngineConfiguration. The first test writes an engine JSON file that points to a
 * separate properties file, loads it, and checks how $$NAME,default$$ variables, service scans,
 * gateways, SSL hosts, properties and the selection policy come out. The second test calls the
 * static helpers for variable substitution and URL building directly, passing an explicit
 * environment map. The first test expects both HSTP_TEST_UNSET_* variables to be absent from the
 * real environment, so the defaults after the comma are used.
 */
package appnet.hstp;

import appnet.hstp.exception.ServiceEngineException;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.*;

class ServiceEngineConfigurationTest {
    @Test
    void loadsFileWithVariablesPropertiesAndSsl(@TempDir Path dir) throws Exception {
        // The properties file is named relatively in engine.json, and the test expects load to
        // find it beside that file.
        Files.writeString(dir.resolve("props.json"), "{\"db\": {\"url\": \"$$HSTP_TEST_UNSET_URL,mem:test$$\"}, \"ports\": [1, 2]}");
        File cfg = dir.resolve("engine.json").toFile();
        Files.writeString(cfg.toPath(), "{\"serviceScans\": [\"echo@demo/api\", \"other\"],"
                + " \"gateways\": [\"127.0.0.1:$$HSTP_TEST_UNSET_PORT,7101$$\"],"
                + " \"hosts\": [\"ssl://127.0.0.1:7443?keyStore=k.jks&keyStorePassword=pw\"],"
                + " \"properties\": \"props.json\", \"serviceSelectionPolicy\": \"| peerResolve\"}");
        ServiceEngineConfiguration conf = ServiceEngineConfiguration.load(cfg);

        // "echo@demo/api" splits into service name, domain and path, while a bare "other" becomes
        // a domain with null name and null path.
        assertTrue(conf.getServiceScans().contains(new ServiceLocation("echo", "demo", "/api")));
        assertTrue(conf.getServiceScans().contains(new ServiceLocation(null, "other", null)));
        // Only the default port 7101 can appear here, because the port variable is unset.
        assertEquals(List.of(new InetSocketAddress("127.0.0.1", 7101)), List.copyOf(conf.getGateways()));
        InetSocketAddress host = new InetSocketAddress("127.0.0.1", 7443);
        assertTrue(conf.getHosts().contains(host));
        assertEquals(Map.of("keyStore", "k.jks", "keyStorePassword", "pw"), conf.getHostSSLConfig(host));
        assertEquals(Map.of("url", "mem:test"), conf.getProperties().get("db"));
        // JSON integers in properties come back as Long, not Integer.
        assertEquals(List.of(1L, 2L), conf.getProperties().get("ports"));
        ServiceSelectionPolicy policy = conf.getServiceSelectionPolicy();
        assertTrue(policy.localFirst() && policy.remoteEnable() && policy.peerResolve());
        assertEquals(policy.getPolicy(), conf.duplicate().getServiceSelectionPolicy().getPolicy());
        // Pointing properties at a file that does not exist must make load fail with
        // ServiceEngineException.
        Files.writeString(cfg.toPath(), "{\"properties\": \"missing.json\"}");
        assertThrows(ServiceEngineException.class, () -> ServiceEngineConfiguration.load(cfg));
    }

    @Test
    void resolvesJsonAndVariables() throws Exception {
        // The path value holds a quote and a backslash so the escaping of inserted strings can be
        // checked.
        Map<String, String> env = Map.of("HSTP_NAME", "zz", "HSTP_NUM", "5", "HSTP_PATH", "a\"b\\c");
        // A value or default that is already valid JSON stays raw ([1,2], 5, true), while plain
        // text is quoted ("hi there", "zz").
        assertEquals("{\"a\": [1,2], \"b\": \"hi there\", \"c\": \"zz\", \"d\": 5, \"e\": true}",
                ServiceEngineConfiguration.resolveJson("{\"a\": $$X,[1,2]$$, \"b\": $$Y,hi there$$,"
                        + " \"c\": $$HSTP_NAME$$, \"d\": $$HSTP_NUM$$, \"e\": $$Z,true$$}", env));
        // Plain-text substitution does no JSON quoting and strips the single quotes around a
        // default, so "$$HSTP_NAME$$-$$Y,'x'$$" becomes "zz-x".
        assertEquals("zz-x", ServiceEngineConfiguration.replaceEnvironmentVariables("$$HSTP_NAME$$-$$Y,'x'$$", env));
        // A variable with neither a value nor a default is an error rather than an empty string.
        assertThrows(IllegalArgumentException.class, () -> ServiceEngineConfiguration.resolveJson("$$HSTP_NONE$$", env));
        // Inserted strings get JSON escaping: a"b\c becomes "a\"b\\c" and the default C:\dir
        // becomes "C:\\dir".
        assertEquals("[\"a\\\"b\\\\c\", \"C:\\\\dir\"]", ServiceEngineConfiguration.resolveJson("[$$HSTP_PATH$$, $$X,C:\\dir$$]", env));
        // toURL accepts classpath: names with or without a leading slash, and jar: URLs; the jar
        // case only needs a URL object back.
        assertNotNull(ServiceEngineConfiguration.toURL("classpath:USL.class"));
        assertNotNull(ServiceEngineConfiguration.toURL("classpath:/appnet/hstp/USL.class"));
        assertNotNull(ServiceEngineConfiguration.toURL("jar:file:/x.jar!/p.json"));
    }
}
