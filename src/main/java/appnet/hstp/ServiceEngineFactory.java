package appnet.hstp;

import appnet.hstp.exception.ServiceEngineException;

import java.lang.reflect.Constructor;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.BasicFileAttributes;
import java.nio.file.attribute.FileTime;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ServiceEngineFactory {

  /**
   * A system property key for setting a ServiceEngine specific class name
   *
   * <p>Default engine class is overridden if this system property is set.
   */
  public static final String ENGINE_CLASS_PROPERTY = "appnet.hstp.engine.class";

  private static final String DEFAULT_ENGINE_CLASS = "appnet.hstp.engine.HstpServiceEngine";

  private static ServiceEngine INSTANCE;

  /* Named ServiceEngine instances */
  private static final ConcurrentHashMap<String, ServiceEngine> ENGINES =
          new ConcurrentHashMap<>();

  private static String DEFAULT_CLASSNAME;

  public static void setDefaultServiceEngineClass(String className) {
    DEFAULT_CLASSNAME = className;
  }

  public static String getDefaultServiceEngineClass() {
    return DEFAULT_CLASSNAME;
  }

  private static ServiceEngine _createInstance(ServiceEngineConfiguration configuration, String configName, String engineIdSeed)
      throws ServiceEngineException {
    // Class name precedence is the system property, then setDefaultServiceEngineClass, then the
    // built-in default. An empty string counts as unset.
    String className = System.getProperty(ENGINE_CLASS_PROPERTY);
    if (className == null || className.isEmpty()) {
      className = DEFAULT_CLASSNAME;
    }
    if (className == null || className.isEmpty()) {
      className = DEFAULT_ENGINE_CLASS;
    }
    try {
      Class<?> engineClass = Class.forName(className);
      if (!ServiceEngine.class.isAssignableFrom(engineClass)) {
        throw new ServiceEngineException(className + " not a ServiceEngine class");
      }
      // The engine class must declare a (ServiceEngineConfiguration, String, String) constructor.
      // setAccessible lets it be non-public. Configuration and seed may be null when none was
      // registered.
      Constructor<?> constructor = engineClass.getDeclaredConstructor(ServiceEngineConfiguration.class, String.class, String.class);
      constructor.setAccessible(true);
      return (ServiceEngine) constructor.newInstance(configuration, configName, engineIdSeed);
    } catch (ClassNotFoundException notFoundException) {
      throw new ServiceEngineException("ServiceEngine class not found");
    } catch (Exception e) {
      throw new ServiceEngineException(e);
    }
  }

  private static final Map<String, String> engineIdSeeds = new HashMap<>();

  /**
   * Set ServiceEngine id seed for lazy HstpServiceEngine instantiation with a configuration
   *
   * @param name HstpConnection or HstpService ConfigName or Connection Id
   * @param engineIdSeed ServiceEngine Id seed
   */
  public static void setServiceEngineIdSeed(String name, String engineIdSeed) {
    engineIdSeeds.put(name == null? "": ("_"+name), engineIdSeed);
  }

  /**
   * Set ServiceEngine id seed for lazy HstpServiceEngine instantiation with a configuration
   *
   * @param engineIdSeed ServiceEngine Id seed
   */
  public static void setServiceEngineIdSeed(String engineIdSeed) {
    engineIdSeeds.put("", engineIdSeed);
  }

  private static final Map<String, ServiceEngineConfiguration> engineConfigs = new HashMap<>();

  /**
   * Set ServiceEngineConfiguration for ServiceConnection's configName or configId before ServiceEngine creation
   * @param name Connection's Id or ConfigName
   * @param configuration A ServiceEngineConfiguration
   */
  public static void setServiceEngineConfiguration(String name, ServiceEngineConfiguration configuration) {
    engineConfigs.put(name == null? "": ("_"+name), configuration);
  }

  /**
   * Set ServiceEngineConfiguration for default ServiceEngine creation
   * @param configuration A ServiceEngineConfiguration
   */
  public static void setServiceEngineConfiguration(ServiceEngineConfiguration configuration) {
    engineConfigs.put("", configuration);
  }

  /**
   * Get a shared ServiceEngine instance
   *
   * <p>A default ServiceEngine. If it is not created there are either Properties or Environment
   * Variables to configure resources in constructing Service ServiceEngine. The type of ServiceEngine
   * class are specified by appnet.hstp.engine.class.
   *
   * @return HstpServiceEngine instance
   * @throws ServiceEngineException By if there is problem in construction the resources
   */
  public static synchronized ServiceEngine getServiceEngine() throws ServiceEngineException {
    if (INSTANCE == null) {
      // Configuration and seed are read only on first creation, so they must be set before the
      // first call.
      INSTANCE = _createInstance(engineConfigs.get(""), null, engineIdSeeds.get(""));
    }
    return INSTANCE;
  }

  /**
   * Get a shared ServiceEngine
   *
   * <p>The type of ServiceEngine class are specified by appnet.hstp.engine.class.
   *
   * @param name HstpConnection or HstpService ConfigName or Connection Id
   * @return ServiceEngine instance
   * @throws ServiceEngineException By if there is problem in construction the resources
   */
  public static synchronized ServiceEngine getServiceEngine(String name) throws ServiceEngineException {
    // A null name gives the key "_null", not the default key "" used by the setters.
    String n = "_"+name;
    ServiceEngine engine = ENGINES.get(n);
    if (engine == null) {
      engine = _createInstance(engineConfigs.get(n), name, engineIdSeeds.get(n));
      ENGINES.put(n, engine);
    }
    return engine;
  }

  /**
   * Add a ServiceEngine
   *
   * @param name ServiceEngine Instance name
   * @param instance A ServiceEngine instance
   * @return Last ServiceEngine instance
   */
  public static ServiceEngine addServiceEngine(String name, ServiceEngine instance) {
    ServiceEngine engine;
    // Holding the lock makes reading the old engine and replacing it one step against other
    // callers locking ENGINES. Returns null if the name was unused.
    synchronized (ENGINES) {
      engine = ENGINES.get("_"+name);
      ENGINES.put("_"+name, instance);
    }
    return engine;
  }

  /**
   * Set a default ServiceEngine
   *
   * @param instance A ServiceEngine instance
   * @return Last ServiceEngine instance
   */
  public static ServiceEngine setDefaultServiceEngine(ServiceEngine instance) {
    ServiceEngine engine = INSTANCE;
    INSTANCE = instance;
    return engine;
  }

  /**
   * Remove the shared ServiceEngine
   *
   * @param engine A ServiceEngine instance
   */
  public static void removeServiceEngine(ServiceEngine engine) {
    if (INSTANCE == engine) {
      INSTANCE = null;
    }
    // Removes every name mapped to this engine. Removing while iterating is allowed on a
    // ConcurrentHashMap.
    for (Map.Entry<String, ServiceEngine> entry : ENGINES.entrySet()) {
      if (entry.getValue() == engine) {
        ENGINES.remove(entry.getKey());
      }
    }
  }

  /**
   * Get default engine id. It will use engine id seed set by setServiceEngineIdSeed(String).
   * @return ServiceEngine id
   */
  public static String getEngineId() {
    return getEngineId(null);
  }

  /**
   * Get engine id for a given name. It will use engine id seed set by setServiceEngineIdSeed(String,
   * String)
   *
   * @param name ServiceEngine name
   * @return ServiceEngine id
   */
  public static String getEngineId(String name) {
    // Named keys carry a "_" prefix, so even an empty name ("_") never collides with the default
    // key "". Returns null when no seed was set.
    String engineIdSeed = engineIdSeeds.get(name == null? "" : ("_"+name));
    if(engineIdSeed == null) { return null; }

    String home = System.getProperty("user.home");
    // Adds the home directory's creation time when the file system reports it. Any failure is
    // ignored, and the id is then built from user name, home path and seed only.
    try {
      BasicFileAttributes attrs = Files.readAttributes(Path.of(home), BasicFileAttributes.class);
      FileTime creationTime = attrs.creationTime();
      home += "," + creationTime.toMillis();
    } catch (Exception e) {
      /* ignore */
    }
    String engineIdSource = System.getProperty("user.name") + "," + home + "," + engineIdSeed;
    String engineIdSourceHash = toHex(digest(engineIdSource.getBytes()));
    return Long.toString(id(engineIdSourceHash));
  }

  private static final char[] HEX = new char[] {
      '0', '1', '2', '3', '4', '5', '6', '7',
      '8', '9', 'A', 'B', 'C', 'D', 'E', 'F',
  };

  private static String toHex(byte[] bytes) {
    StringBuilder builder = new StringBuilder();
    for (byte aByte : bytes) {
      // The & 0xf is needed because >> sign-extends a negative byte; for example, byte 0xA5 gives
      // "A5".
      builder.append(HEX[(aByte >> 4) & 0xf]);
      builder.append(HEX[aByte & 0xf]);
    }
    return builder.toString();
  }
  private static byte[] digest(byte[] src) {
    try {
      MessageDigest md5 = MessageDigest.getInstance("MD5");
      md5.update(src);
      return md5.digest();
    } catch (Exception e) {
      return new byte[0];
    }
  }

  /**
   * Derives a non-negative id from a second MD5 over the hex text. The two 8-byte windows at
   * offsets 0 and 8 cover all 16 digest bytes, so this relies on digest returning the full MD5
   * result.
   */
  private static long id(String source) {
    byte[] hashBytes = digest(source.getBytes(StandardCharsets.UTF_8));
    long a = hashCode(hashBytes, 0);
    long b = hashCode(hashBytes, 8);
    // Masking b to 32 bits stops a negative int from sign-extending over a's bits; & binds tighter
    // than |. The final mask clears bit 63, so the result is never negative.
    return (a << 32 | b & 0xFFFFFFFFL) & 0x7FFFFFFFFFFFFFFFL;
  }

  /**
   * Reads exactly 8 bytes starting at offset. The & 0xff makes each byte count as 0–255, and int
   * overflow simply wraps.
   */
  private static int hashCode(byte[] value, int offset) {
    int hash = 0;
    int length = offset + 8;
    for (int i = offset; i < length; i++) {
      hash = 31 * hash + (value[i] & 0xff);
    }
    return hash;
  }
}
