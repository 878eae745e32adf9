/*
 * Tests for ServiceEngineFactory: how it chooses the engine class through a system property,
 * shares one engine per configuration name (also across threads), and derives engine ids from
 * seeds. Tests that set ENGINE_CLASS_PROPERTY clear it in finally, because system properties are
 * shared by every test in the JVM. Engines are stopped at the end of each test, so a later call
 * under the same name builds a fresh one.
 */
package appnet.hstp;

import appnet.hstp.engine.HstpServiceEngine;
import appnet.hstp.exception.ServiceEngineException;
import org.junit.jupiter.api.Test;

import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import static org.junit.jupiter.api.Assertions.*;

class ServiceEngineFactoryTest {
    /**
     * The factory builds this class from its name, so it keeps the public (configuration,
     * configName, engineIdSeed) constructor.
     */
    public static class CustomEngine extends HstpServiceEngine {
        public CustomEngine(ServiceEngineConfiguration configuration, String configName, String engineIdSeed)
                throws ServiceEngineException {
            super(configuration, configName, engineIdSeed);
        }
    }

    @Test
    void createsEngineOfConfiguredClassByName() throws Exception {
        System.setProperty(ServiceEngineFactory.ENGINE_CLASS_PROPERTY, CustomEngine.class.getName());
        try {
            ServiceEngine engine = ServiceEngineFactory.getServiceEngine("custom");
            assertInstanceOf(CustomEngine.class, engine);
            // The second call under the same name must return the cached instance, not a new
            // engine.
            assertSame(engine, ServiceEngineFactory.getServiceEngine("custom"));
            engine.stop();
            // Once the engine is stopped nothing is cached, so the next call tries to build a
            // String, which is not an engine, and the factory reports ServiceEngineException.
            System.setProperty(ServiceEngineFactory.ENGINE_CLASS_PROPERTY, String.class.getName());
            assertThrows(ServiceEngineException.class, () -> ServiceEngineFactory.getServiceEngine("custom"));
        } finally {
            System.clearProperty(ServiceEngineFactory.ENGINE_CLASS_PROPERTY);
        }
    }

    /**
     * The 200 ms sleep in the constructor widens the window in which both threads ask for an
     * engine before either is cached.
     */
    public static class SlowEngine extends CustomEngine {
        public SlowEngine(ServiceEngineConfiguration configuration, String configName, String engineIdSeed)
                throws Exception {
            super(configuration, configName, engineIdSeed);
            Thread.sleep(200);
        }
    }

    @Test
    void concurrentCallersShareOneEngine() throws Exception {
        System.setProperty(ServiceEngineFactory.ENGINE_CLASS_PROPERTY, SlowEngine.class.getName());
        ExecutorService pool = Executors.newFixedThreadPool(2);
        try {
            // Covers the default-name overload and a named overload.
            for (Callable<ServiceEngine> get : List.<Callable<ServiceEngine>>of(ServiceEngineFactory::getServiceEngine,
                    () -> ServiceEngineFactory.getServiceEngine("race"))) {
                // invokeAll runs the same callable twice on the two-thread pool and waits for
                // both.
                List<Future<ServiceEngine>> engines = pool.invokeAll(List.of(get, get));
                // Both threads must get one instance, so creation under a name has to be
                // serialized.
                assertSame(engines.get(0).get(), engines.get(1).get());
                engines.get(0).get().stop();
            }
        } finally {
            pool.shutdown();
            System.clearProperty(ServiceEngineFactory.ENGINE_CLASS_PROPERTY);
        }
    }

    @Test
    void engineIdComesFromSeed() throws Exception {
        ServiceEngineFactory.setServiceEngineIdSeed("seeded", "one");
        ServiceEngineFactory.setServiceEngineIdSeed("other", "two");
        String id = ServiceEngineFactory.getEngineId("seeded");
        // An id is all digits, the same on every call, different for a different seed, and null
        // for a name with no seed.
        assertTrue(id.matches("\\d+"));
        assertEquals(id, ServiceEngineFactory.getEngineId("seeded"));
        assertNotEquals(id, ServiceEngineFactory.getEngineId("other"));
        assertNull(ServiceEngineFactory.getEngineId("unseeded"));
        ServiceEngine engine = ServiceEngineFactory.getServiceEngine("seeded");
        // An engine created under a seeded name carries the id computed from that seed.
        assertEquals(id, engine.getEngineId());
        engine.stop();
    }
}
