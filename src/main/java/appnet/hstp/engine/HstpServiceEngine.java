/*
 * At construction the engine loads its configuration, scans the configured packages for service
 * classes, creates one instance of each and registers endpoints for them. It then listens on the
 * configured hosts and connects to the configured gateways. request sends a call to a local
 * endpoint first and otherwise to a connection whose handshake announced a match, as the selection
 * policy allows. serve runs the mapped method with authentication and hooks, binding parameters
 * from annotations or types. Register listeners hear about endpoint changes. Broadcasts reach
 * local group members and every connection. stop closes sockets and connections and clears the
 * endpoints.
 */
package appnet.hstp.engine;

import appnet.hstp.JSON;
import appnet.hstp.Service;
import appnet.hstp.ServiceBroadcastListener;
import appnet.hstp.ServiceDescription;
import appnet.hstp.ServiceDescriptionRequestHandler;
import appnet.hstp.ServiceEngine;
import appnet.hstp.ServiceEngineAccessControl;
import appnet.hstp.ServiceEngineConfiguration;
import appnet.hstp.ServiceEngineFactory;
import appnet.hstp.ServiceEngineRegisterHandler;
import appnet.hstp.ServiceHeaders;
import appnet.hstp.ServiceLocation;
import appnet.hstp.ServiceMode;
import appnet.hstp.ServiceRegisterListener;
import appnet.hstp.ServiceRequest;
import appnet.hstp.ServiceRequestHandler;
import appnet.hstp.ServiceRequestMethodDescription;
import appnet.hstp.ServiceResponseHandler;
import appnet.hstp.ServiceSelectionPolicy;
import appnet.hstp.USL;
import appnet.hstp.annotation.ServiceAttachment;
import appnet.hstp.annotation.ServiceEngineProperty;
import appnet.hstp.annotation.ServiceName;
import appnet.hstp.annotation.ServiceRegister;
import appnet.hstp.annotation.ServiceRequestAfter;
import appnet.hstp.annotation.ServiceRequestAuthentication;
import appnet.hstp.annotation.ServiceRequestBefore;
import appnet.hstp.annotation.ServiceRequestException;
import appnet.hstp.annotation.ServiceRequestHeader;
import appnet.hstp.annotation.ServiceRequestHeaders;
import appnet.hstp.annotation.ServiceRequestInit;
import appnet.hstp.annotation.ServiceRequestMapping;
import appnet.hstp.annotation.ServiceRequestMessage;
import appnet.hstp.annotation.ServiceRequestSchema;
import appnet.hstp.annotation.ServiceResponseException;
import appnet.hstp.annotation.ServiceResponseHeader;
import appnet.hstp.annotation.ServiceResponseHeaders;
import appnet.hstp.annotation.ServiceResponseMapping;
import appnet.hstp.annotation.ServiceResponseMessage;
import appnet.hstp.annotation.ServiceScan;
import appnet.hstp.annotation.USLParameter;
import appnet.hstp.exception.ServiceEngineException;
import appnet.hstp.exception.ServiceException;
import appnet.hstp.exception.ServiceNotFoundException;
import appnet.hstp.exception.ServiceUnauthorizedException;
import appnet.hstp.exception.ServiceUnreachableException;
import com.google.gson.JsonParseException;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.annotation.Annotation;
import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.Type;
import java.net.InetSocketAddress;
import java.net.JarURLConnection;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.jar.JarEntry;
import java.util.stream.Stream;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

/**
 * 默认服务引擎：发布配置中扫描到的服务，按服务选择策略处理请求
 */
public class HstpServiceEngine implements ServiceEngine {
    public static final String VERSION = "1.0.0";
    private final ServiceEngineConfiguration configuration;
    private final String configName;
    private final String engineId;
    /**
     * findLocal returns the first match in this registration order.
     */
    private final List<HstpEndpoint> endpoints = new CopyOnWriteArrayList<>();
    /**
     * One instance per class; publish reuses it when several scan locations find the same class.
     */
    private final Map<Class<?>, Object> services = new LinkedHashMap<>();
    private final List<ServiceRegisterListener> serviceRegisterListeners = new CopyOnWriteArrayList<>();
    /**
     * The key is the USL's service address, then "/", then the group name. Each member's eventMask
     * decides which events it receives.
     */
    private final Map<String, List<BroadcastMember>> broadcastGroups = new ConcurrentHashMap<>();
    private volatile ServiceDescriptionRequestHandler serviceDescriptionRequestHandler = new HstpServiceDescriptionRequestHandler(this);
    private final List<HstpConnection> connections = new CopyOnWriteArrayList<>();
    private final List<ServerSocket> serverSockets = new CopyOnWriteArrayList<>();
    private volatile ServiceEngineRegisterHandler serviceEngineRegisterHandler;
    /**
     * The threads are daemon threads, so accept loops and connection readers do not keep the JVM
     * running.
     */
    private final ExecutorService executor = Executors.newCachedThreadPool(runnable -> {
        Thread thread = new Thread(runnable, "hstp-engine");
        thread.setDaemon(true);
        return thread;
    });
    private volatile boolean stopped;

    public HstpServiceEngine(ServiceEngineConfiguration configuration, String configName, String engineIdSeed)
            throws ServiceEngineException {
        // A null configuration is loaded with loadConfiguration.
        this.configuration = configuration != null ? configuration : loadConfiguration();
        this.configName = configName;
        String id = ServiceEngineFactory.getEngineId(configName);
        // Without an id from the factory, a random UUID is used, which differs on every start.
        this.engineId = id != null ? id : UUID.randomUUID().toString();
        // Publishing happens before listening, so the first handshake sent to any peer already
        // lists every local endpoint.
        publish();
        for (InetSocketAddress host : this.configuration.getHosts()) {
            try {
                Map<String, String> ssl = this.configuration.getHostSSLConfig(host);
                ServerSocket server = ssl == null ? new ServerSocket() : sslContext(ssl).getServerSocketFactory().createServerSocket();
                // The server is recorded before bind so that stop() closes it even if bind fails.
                // Any listening failure stops the engine and aborts construction.
                serverSockets.add(server);
                server.bind(host);
                executor.execute(() -> accept(server));
            } catch (Exception e) {
                stop();
                throw new ServiceEngineException("Cannot listen on " + host, e);
            }
        }
        // Failed gateway connections are only passed to debug. setServiceEngineRegisterHandler
        // retries the gateways that are not connected.
        for (InetSocketAddress gateway : this.configuration.getGateways()) {
            connect(gateway);
        }
    }

    private static ServiceEngineConfiguration loadConfiguration() throws ServiceEngineException {
        // The lookup order is system property, environment variable, a file in the working
        // directory, and then a classpath resource. If none is found, an empty default
        // configuration is used.
        String file = System.getProperty(ServiceEngineConfiguration.CONFIG_PROPERTY_KEY);
        if (file == null) {
            file = System.getenv(ServiceEngineConfiguration.ENGINE_CONFIG_ENV);
        }
        if (file != null) {
            return ServiceEngineConfiguration.load(new File(file));
        }
        File local = new File(ServiceEngineConfiguration.CONFIG_FILE);
        if (local.isFile()) {
            return ServiceEngineConfiguration.load(local);
        }
        InputStream in = HstpServiceEngine.class.getClassLoader().getResourceAsStream(ServiceEngineConfiguration.CONFIG_FILE);
        return in != null ? ServiceEngineConfiguration.load(in) : new ServiceEngineConfiguration();
    }

    static void debug(Throwable throwable) {
        // Boolean.getBoolean is true only when the named system property equals "true", ignoring
        // case.
        if (Boolean.getBoolean(ENGINE_DEBUG_PROPERTY)) {
            throwable.printStackTrace();
        }
    }

    // ---- 发布服务 ----

    private void publish() {
        // scans is a copy that grows inside the loop. A class annotated with ServiceScan appends
        // new locations, which the index loop then visits too. The contains check keeps an equal
        // location from being added twice, which also ends cycles.
        List<ServiceLocation> scans = new ArrayList<>(configuration.getServiceScans());
        List<Object[]> found = new ArrayList<>();
        for (int i = 0; i < scans.size(); i++) {
            ServiceLocation location = scans.get(i);
            for (Class<?> clazz : findClasses(location.servicePackage)) {
                // Skips interfaces and abstract classes, and any class that has neither
                // ServiceName nor ServiceRequestMapping and does not implement
                // ServiceRequestHandler.
                if (clazz.isInterface() || Modifier.isAbstract(clazz.getModifiers()) || !(clazz.isAnnotationPresent(ServiceName.class)
                        || clazz.isAnnotationPresent(ServiceRequestMapping.class) || ServiceRequestHandler.class.isAssignableFrom(clazz))) {
                    continue;
                }
                Object service = services.containsKey(clazz) ? services.get(clazz) : createService(clazz);
                // A null result means construction or setup failed, and the class is skipped for
                // this location.
                if (service == null) {
                    continue;
                }
                found.add(new Object[]{location, service});
                ServiceScan scan = clazz.getAnnotation(ServiceScan.class);
                if (scan != null) {
                    for (String servicePackage : names(scan.value(), scan.packages())) {
                        // A new location keeps the service name and path of the location that
                        // found the class; only the package changes.
                        ServiceLocation added = new ServiceLocation(location.serviceName, servicePackage, location.servicePath);
                        if (!scans.contains(added)) {
                            scans.add(added);
                        }
                    }
                }
            }
        }
        // Endpoints are added only after all scans have finished, in the order the services were
        // found.
        for (Object[] pair : found) {
            addEndpoints((ServiceLocation) pair[0], pair[1]);
        }
        for (Object service : services.values()) {
            // Each ServiceRegister method becomes a register listener. With no addresses it hears
            // every change; otherwise it hears only those whose "name@domain" is listed. Because
            // addServiceRegisterListener replays the current endpoints, the method is called at
            // once for each endpoint already registered.
            for (Method method : service.getClass().getMethods()) {
                ServiceRegister serviceRegister = method.getAnnotation(ServiceRegister.class);
                if (serviceRegister != null) {
                    List<String> addresses = names(serviceRegister.value(), serviceRegister.address());
                    method.setAccessible(true);
                    addServiceRegisterListener((name, domain, path, registered) -> {
                        if (addresses.isEmpty() || addresses.contains(name + "@" + domain)) {
                            try {
                                method.invoke(service, name, domain, path, registered);
                            } catch (Exception e) {
                                debug(e);
                            }
                        }
                    });
                }
            }
        }
    }

    /**
     * Lists class files under the package folder in every classpath root, from jar entries or from
     * a file walk, and subpackages are included. Classes are loaded without being initialized.
     * Names ending in "-info.class" are skipped, as are classes that fail to load.
     */
    private List<Class<?>> findClasses(String servicePackage) {
        List<Class<?>> classes = new ArrayList<>();
        String folder = servicePackage.replace('.', '/');
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        try {
            Enumeration<URL> urls = loader.getResources(folder);
            while (urls.hasMoreElements()) {
                URL url = urls.nextElement();
                List<String> files = new ArrayList<>();
                if ("jar".equals(url.getProtocol())) {
                    JarURLConnection connection = (JarURLConnection) url.openConnection();
                    connection.getJarFile().stream().map(JarEntry::getName)
                            .filter(name -> name.startsWith(folder + "/")).forEach(files::add);
                } else {
                    Path root = Path.of(url.toURI());
                    try (Stream<Path> paths = Files.walk(root)) {
                        // Each path is rebuilt relative to the folder. A root ".../example" and
                        // the file ".../example/GreeterService.class" give
                        // "example/GreeterService.class"; the root itself gives "example/", which
                        // the ".class" test filters out.
                        paths.forEach(path -> files.add(folder + "/" + root.relativize(path).toString().replace(File.separatorChar, '/')));
                    }
                }
                for (String file : files) {
                    if (file.endsWith(".class") && !file.endsWith("-info.class")) {
                        try {
                            // Drops the six characters of ".class" and turns slashes into dots, so
                            // "example/GreeterService.class" becomes "example.GreeterService".
                            classes.add(Class.forName(file.substring(0, file.length() - 6).replace('/', '.'), false, loader));
                        } catch (Throwable e) {
                            debug(e);
                        }
                    }
                }
            }
        } catch (Exception e) {
            debug(e);
        }
        return classes;
    }

    /**
     * Needs a no-argument constructor of any visibility. ServiceEngineProperty setters run before
     * ServiceRequestInit methods, so init methods see the configured values. Any failure is passed
     * to debug and returns null.
     */
    private Object createService(Class<?> clazz) {
        try {
            Constructor<?> constructor = clazz.getDeclaredConstructor();
            constructor.setAccessible(true);
            Object service = constructor.newInstance();
            services.put(clazz, service);
            for (Method method : clazz.getMethods()) {
                ServiceEngineProperty property = method.getAnnotation(ServiceEngineProperty.class);
                if (property != null && method.getParameterCount() == 1) {
                    method.setAccessible(true);
                    // property converts the configured value to the setter's parameter type; a
                    // missing property passes null.
                    method.invoke(service, property(property.value(), method.getGenericParameterTypes()[0]));
                }
            }
            for (Method method : clazz.getMethods()) {
                if (method.isAnnotationPresent(ServiceRequestInit.class)) {
                    method.setAccessible(true);
                    // The Call here has no service and no endpoint, so only ServiceEngineProperty
                    // parameters and ServiceEngine-typed parameters get values. Every other
                    // parameter gets null, or the default value for a primitive.
                    method.invoke(service, bind(method, new Call(null, null)));
                }
            }
            return service;
        } catch (Exception e) {
            debug(e);
            return null;
        }
    }

    /**
     * 注解中的名称列表：value 为属性键，另一成员为字面值
     */
    private List<String> names(String[] keys, String[] literals) {
        // Property values that are collections add each item as text, missing keys add nothing,
        // and the literals follow. Example: keys {"names"} with the property ["a", "b"] and
        // literals {"c"} give [a, b, c].
        List<String> names = new ArrayList<>();
        for (String key : keys) {
            Object value = getProperty(key);
            if (value instanceof Collection<?> collection) {
                collection.forEach(item -> names.add(String.valueOf(item)));
            } else if (value != null) {
                names.add(value.toString());
            }
        }
        names.addAll(Arrays.asList(literals));
        return names;
    }

    private List<String> orEmptyPath(List<String> paths) {
        // An empty list becomes one empty path so that the loops over paths still run once.
        return paths.isEmpty() ? List.of("") : paths;
    }

    /**
     * Each non-empty part is trimmed and prefixed with "/", then repeated slashes are collapsed,
     * and nothing at all gives "/". Examples: ("api", "/hello") becomes "/api//hello" and then
     * "/api/hello"; (null, "") gives "/".
     */
    static String path(String... parts) {
        StringBuilder builder = new StringBuilder();
        for (String part : parts) {
            if (part != null && !part.isEmpty()) {
                builder.append('/').append(part.trim());
            }
        }
        String path = builder.toString();
        while (path.contains("//")) {
            path = path.replace("//", "/");
        }
        return path.isEmpty() ? "/" : path;
    }

    /**
     * Registers one endpoint for each combination of service name, class path and method path, and
     * the domain is the scanned package. For example, the name "greeter", class path "" and method
     * path "/hello" under a location path "api" give "/api/hello". Method-level ServiceName values
     * replace the class names for that method.
     */
    private void addEndpoints(ServiceLocation location, Object service) {
        Class<?> clazz = service.getClass();
        ServiceName className = clazz.getAnnotation(ServiceName.class);
        List<String> serviceNames = className == null ? List.of() : names(className.value(), className.name());
        if (serviceNames.isEmpty()) {
            // Without ServiceName values, the location's name is used, or "" when that is null.
            serviceNames = List.of(location.serviceName == null ? "" : location.serviceName);
        }
        ServiceRequestMapping classMapping = clazz.getAnnotation(ServiceRequestMapping.class);
        List<String> classPaths = orEmptyPath(classMapping == null ? List.of() : names(classMapping.value(), classMapping.path()));
        boolean mapped = false;
        for (Method method : clazz.getMethods()) {
            ServiceRequestMapping mapping = method.getAnnotation(ServiceRequestMapping.class);
            if (mapping == null) {
                continue;
            }
            mapped = true;
            method.setAccessible(true);
            ServiceName methodName = method.getAnnotation(ServiceName.class);
            List<String> methodNames = methodName == null ? List.of() : names(methodName.value(), methodName.name());
            for (String serviceName : methodNames.isEmpty() ? serviceNames : methodNames) {
                for (String classPath : classPaths) {
                    for (String methodPath : orEmptyPath(names(mapping.value(), mapping.path()))) {
                        HstpEndpoint endpoint = new HstpEndpoint(serviceName, location.servicePackage,
                                path(location.servicePath, classPath, methodPath));
                        endpoint.service = service;
                        endpoint.method = method;
                        mapMethod(endpoint, mapping, classMapping);
                        register(endpoint);
                    }
                }
            }
        }
        // A class without mapped methods gets endpoints only if it implements
        // ServiceRequestHandler; those endpoints have no method and are served by onRequest.
        if (!mapped && service instanceof ServiceRequestHandler) {
            for (String serviceName : serviceNames) {
                for (String classPath : classPaths) {
                    HstpEndpoint endpoint = new HstpEndpoint(serviceName, location.servicePackage, path(location.servicePath, classPath));
                    endpoint.service = service;
                    register(endpoint);
                }
            }
        }
    }

    private void mapMethod(HstpEndpoint endpoint, ServiceRequestMapping mapping, ServiceRequestMapping classMapping) {
        Class<?> clazz = endpoint.service.getClass();
        // A method mode of MESSAGE defers to the class mode, so a method set to MESSAGE under a
        // class set to STREAM runs as STREAM.
        endpoint.serviceMode = classMapping != null && mapping.serviceMode() == ServiceMode.MESSAGE ? classMapping.serviceMode() : mapping.serviceMode();
        // An empty before or after name on the method falls back to the class mapping's name.
        String before = mapping.before().isEmpty() && classMapping != null ? classMapping.before() : mapping.before();
        String after = mapping.after().isEmpty() && classMapping != null ? classMapping.after() : mapping.after();
        // A method-level ServiceRequestAuthentication replaces the class one, and anonymous turns
        // checking off.
        ServiceRequestAuthentication authentication = endpoint.method.getAnnotation(ServiceRequestAuthentication.class);
        if (authentication == null) {
            authentication = clazz.getAnnotation(ServiceRequestAuthentication.class);
        }
        endpoint.authentication = authentication != null && !authentication.anonymous();
        endpoint.roles = authentication == null ? new int[0] : authentication.role();
        // Hooks are matched by name among all public methods, in the order getMethods returns,
        // which Java does not define. An empty chosen name matches hooks whose value is also
        // empty. If several non-mapped methods share the authentication value, the last one found
        // is used.
        for (Method method : clazz.getMethods()) {
            method.setAccessible(true);
            ServiceRequestBefore beforeHook = method.getAnnotation(ServiceRequestBefore.class);
            ServiceRequestAfter afterHook = method.getAnnotation(ServiceRequestAfter.class);
            ServiceRequestAuthentication check = method.getAnnotation(ServiceRequestAuthentication.class);
            if (beforeHook != null && beforeHook.value().equals(before)) {
                endpoint.befores.add(method);
            }
            if (afterHook != null && afterHook.value().equals(after)) {
                endpoint.afters.add(method);
            }
            if (endpoint.authentication && check != null && check.value().equals(authentication.value())
                    && !method.isAnnotationPresent(ServiceRequestMapping.class)) {
                endpoint.authenticationMethod = method;
            }
        }
    }

    /**
     * The first endpoint with a given address wins. Later duplicates are dropped without a
     * description or a notice to listeners.
     */
    private void register(HstpEndpoint endpoint) {
        for (HstpEndpoint other : endpoints) {
            if (other.sameAddress(endpoint)) {
                return;
            }
        }
        endpoints.add(endpoint);
        describe(endpoint, serviceDescriptionRequestHandler);
        registerChanged(endpoint, true);
    }

    void registerChanged(HstpEndpoint endpoint, boolean registered) {
        // Shares a lock with addServiceRegisterListener, so notices and a new listener's initial
        // replay never run at the same time.
        synchronized (serviceRegisterListeners) {
            for (ServiceRegisterListener listener : serviceRegisterListeners) {
                tell(listener, endpoint, registered);
            }
        }
    }

    private static void tell(ServiceRegisterListener listener, HstpEndpoint endpoint, boolean registered) {
        // A failing listener is only passed to debug and does not stop the other listeners.
        try {
            listener.onServiceRegisterChanged(endpoint.serviceName, endpoint.domain, endpoint.path, registered);
        } catch (Exception e) {
            debug(e);
        }
    }

    @Override
    public void addServiceRegisterListener(ServiceRegisterListener serviceRegisterListener) {
        synchronized (serviceRegisterListeners) {
            // Before it is added, the new listener is told of every local endpoint and every
            // endpoint announced by the current connections, each as registered.
            for (HstpEndpoint endpoint : endpoints) {
                tell(serviceRegisterListener, endpoint, true);
            }
            for (HstpConnection connection : connections) {
                for (HstpEndpoint endpoint : connection.endpoints) {
                    tell(serviceRegisterListener, endpoint, true);
                }
            }
            serviceRegisterListeners.add(serviceRegisterListener);
        }
    }

    @Override
    public boolean removeServiceRegisterListener(ServiceRegisterListener serviceRegisterListener) {
        return serviceRegisterListeners.remove(serviceRegisterListener);
    }

    // ---- 服务描述 ----

    private static void describe(HstpEndpoint endpoint, ServiceDescriptionRequestHandler handler) {
        // The description comes from the mapping, or else from a ServiceRequestMessage parameter,
        // and an empty result becomes null. The request schema comes from the last such
        // parameter's type and the response schema from the return type. Endpoints without a
        // method get null for all three.
        String description = null;
        String requestSchema = null;
        String responseSchema = null;
        Method method = endpoint.method;
        if (method != null) {
            description = method.getAnnotation(ServiceRequestMapping.class).description();
            Annotation[][] annotations = method.getParameterAnnotations();
            for (int i = 0; i < annotations.length; i++) {
                for (Annotation annotation : annotations[i]) {
                    if (annotation instanceof ServiceRequestMessage message) {
                        description = description.isEmpty() ? message.description() : description;
                        requestSchema = schema(method.getParameterTypes()[i]);
                    }
                }
            }
            responseSchema = schema(method.getReturnType());
            description = description.isEmpty() ? null : description;
        }
        handler.addServiceDescription(endpoint.serviceName, endpoint.path, description, requestSchema, responseSchema);
    }

    /**
     * 类型的 JSON Schema：类型、描述与各字段
     */
    static String schema(Class<?> type) {
        // Only a ServiceRequestMessage annotation on the type itself supplies the top-level
        // description. Object types list their declared non-static fields one level deep. For
        // example, a class with fields String name and int age gives
        // {"type":"object","properties":{"name":{"type":"string"},"age":{"type":"integer"}}}.
        if (type == void.class || type == Void.class) {
            return null;
        }
        ServiceRequestMessage message = type.getAnnotation(ServiceRequestMessage.class);
        Map<String, Object> schema = schemaOf(type, message == null ? null : message.description());
        if ("object".equals(schema.get("type"))) {
            Map<String, Object> properties = new LinkedHashMap<>();
            for (Field field : type.getDeclaredFields()) {
                if (!Modifier.isStatic(field.getModifiers()) && !field.isSynthetic()) {
                    ServiceRequestSchema fieldSchema = field.getAnnotation(ServiceRequestSchema.class);
                    properties.put(field.getName(), schemaOf(field.getType(), fieldSchema == null ? null : fieldSchema.description()));
                }
            }
            schema.put("properties", properties);
        }
        return JSON.toString(schema);
    }

    private static Map<String, Object> schemaOf(Class<?> type, String description) {
        Map<String, Object> schema = new LinkedHashMap<>();
        String kind = "object";
        // Whole-number types are tested before the general number test, so int gives "integer"
        // while double or BigDecimal give "number". char and enums give "string", arrays and
        // collections give "array", and everything else gives "object".
        if (type == String.class || type == char.class || type == Character.class || type.isEnum()) {
            kind = "string";
        } else if (type == boolean.class || type == Boolean.class) {
            kind = "boolean";
        } else if (List.of(int.class, long.class, short.class, byte.class, Integer.class, Long.class, Short.class, Byte.class).contains(type)) {
            kind = "integer";
        } else if (type.isPrimitive() || Number.class.isAssignableFrom(type)) {
            kind = "number";
        } else if (type.isArray() || Collection.class.isAssignableFrom(type)) {
            kind = "array";
        }
        schema.put("type", kind);
        if (description != null && !description.isEmpty()) {
            schema.put("description", description);
        }
        return schema;
    }

    @Override
    public void setServiceDescriptionRequestHandler(ServiceDescriptionRequestHandler serviceDescriptionRequestHandler) {
        // Existing endpoints are described into the new handler before it takes over. The old
        // handler keeps its entries.
        for (HstpEndpoint endpoint : endpoints) {
            describe(endpoint, serviceDescriptionRequestHandler);
        }
        this.serviceDescriptionRequestHandler = serviceDescriptionRequestHandler;
    }

    @Override
    public ServiceDescriptionRequestHandler getServiceDescriptionRequestHandler() {
        return serviceDescriptionRequestHandler;
    }

    @Override
    public Collection<ServiceDescription> getServiceDescription(String serviceName, String servicePath) {
        return serviceDescriptionRequestHandler.getServiceDescriptions(serviceName, servicePath);
    }

    @Override
    public void setServiceDescription(String serviceName, String servicePath, String description, String requestSchema,
                                      String responseSchema) {
        serviceDescriptionRequestHandler.setServiceDescription(serviceName, servicePath, description, requestSchema, responseSchema);
    }

    // ---- 广播 ----

    private record BroadcastMember(int eventMask, ServiceBroadcastListener listener) {
    }

    @Override
    public void joinBroadcastGroup(USL localServiceUsl, String groupName, int eventMask, ServiceBroadcastListener serviceBroadcastListener) {
        List<BroadcastMember> members = broadcastGroups.computeIfAbsent(localServiceUsl.getServiceAddress() + "/" + groupName,
                key -> new CopyOnWriteArrayList<>());
        // Members already in the group whose mask includes JOIN are told before the new member is
        // added, so the joiner never hears its own join. Joining twice adds two memberships.
        for (BroadcastMember member : members) {
            if ((member.eventMask & ServiceBroadcastListener.BROADCAST_GROUP_JOIN) != 0) {
                member.listener.onServiceBroadcastEvent(ServiceBroadcastListener.BROADCAST_GROUP_JOIN, localServiceUsl, groupName, null);
            }
        }
        members.add(new BroadcastMember(eventMask, serviceBroadcastListener));
    }

    @Override
    public void quitBroadcastGroup(USL localServiceUsl, String groupName, ServiceBroadcastListener serviceBroadcastListener) {
        List<BroadcastMember> members = broadcastGroups.get(localServiceUsl.getServiceAddress() + "/" + groupName);
        if (members != null) {
            // Removes every membership of that exact listener object. A group left empty stays in
            // the map.
            members.removeIf(member -> member.listener == serviceBroadcastListener);
        }
    }

    @Override
    public void broadcast(USL usl, String message) {
        // Local members get the message first, and then each connection is sent a BROADCAST frame;
        // a failed send only goes to debug. A receiving engine passes the message to its own
        // members through deliver and does not forward it.
        deliver(usl, message);
        for (HstpConnection connection : connections) {
            try {
                connection.send(HstpConnection.BROADCAST, usl.serialize(), HstpConnection.bytes(message));
            } catch (IOException e) {
                debug(e);
            }
        }
    }

    void deliver(USL usl, String message) {
        // The group name is the USL path without its leading "/". For example, "/news" gives
        // "news", which matches the key joinBroadcastGroup built.
        String groupName = usl.getPath().substring(1);
        for (BroadcastMember member : broadcastGroups.getOrDefault(usl.getServiceAddress() + "/" + groupName, List.of())) {
            if ((member.eventMask & ServiceBroadcastListener.BROADCAST_GROUP_MESSAGE_RECEIVED) != 0) {
                try {
                    member.listener.onServiceBroadcastEvent(ServiceBroadcastListener.BROADCAST_GROUP_MESSAGE_RECEIVED, usl, groupName, message);
                } catch (Exception e) {
                    debug(e);
                }
            }
        }
    }

    // ---- 请求 ----

    @Override
    public Service request(USL usl, ServiceHeaders serviceHeaders, byte[] content, Object attachment,
                           ServiceResponseHandler responseHandler) throws ServiceException {
        // Fails fast once the engine has stopped or when the USL is null. A local match is always
        // served first; a remote one is tried only when no local endpoint exists. When nothing
        // matches, the call completes with SERVICE_NOT_FOUND, which also fires the response
        // handler.
        if (stopped) {
            throw new ServiceException("ServiceEngine is stopped");
        }
        if (usl == null) {
            throw new ServiceException("USL is null");
        }
        HstpService service = new HstpService(usl, serviceHeaders, content, attachment, engineId);
        if (responseHandler != null) {
            // With a handler, the finished call is passed to onResponse on the completing thread.
            service.onComplete = () -> onResponse(responseHandler, service);
        }
        ServiceSelectionPolicy policy = configuration.getServiceSelectionPolicy();
        HstpEndpoint endpoint = policy.remoteOnly() ? null : findLocal(usl);
        // Remote lookup happens only if there is no local endpoint, the policy is not localOnly,
        // and either remoteEnable or remoteOnly is set.
        HstpConnection remote = endpoint != null || policy.localOnly() || !(policy.remoteEnable() || policy.remoteOnly())
                ? null : findRemote(usl, policy);
        // Without a handler, a local call runs on the caller's thread and returns completed,
        // except a STREAM call that responded, which waits for Response.close. With a handler, it
        // runs on the executor and returns at once.
        if (endpoint != null && responseHandler == null) {
            serve(endpoint, service);
        } else if (endpoint != null) {
            executor.execute(() -> serve(endpoint, service));
        } else if (remote != null) {
            remote.request(service);
            try {
                if (responseHandler == null) {
                    // Without a handler, the caller waits until the reply arrives or the
                    // connection closes. An interrupt returns the call still incomplete, with the
                    // interrupt flag set again.
                    service.await();
                }
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        } else {
            service.complete(Service.SERVICE_NOT_FOUND, "Service not found: " + usl);
        }
        return service;
    }

    /**
     * 网关连接在 routerResolve 时可用，接入本引擎的连接在 peerResolve 时可用
     */
    private HstpConnection findRemote(USL usl, ServiceSelectionPolicy policy) {
        // The first connection, in the order connections were added, that announced an endpoint
        // with the exact name, domain and path wins.
        for (HstpConnection connection : connections) {
            if (connection.gateway != null ? policy.routerResolve() : policy.peerResolve()) {
                for (HstpEndpoint endpoint : connection.endpoints) {
                    if (endpoint.matches(usl, false, false)) {
                        return connection;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Completing the call sends a RESPONSE frame with the peer's id. Serving always runs on the
     * executor so the connection's reader thread can keep reading. Only local endpoints are
     * searched.
     */
    void serveRemote(HstpConnection connection, String id, USL usl, ServiceHeaders headers, byte[] content, String requestEngineId) {
        HstpService service = new HstpService(usl, headers, content, null, requestEngineId);
        service.onComplete = () -> connection.respond(id, service);
        HstpEndpoint endpoint = findLocal(usl);
        if (endpoint == null) {
            service.complete(Service.SERVICE_NOT_FOUND, "Service not found: " + usl);
        } else {
            executor.execute(() -> serve(endpoint, service));
        }
    }

    /**
     * Returns the first matching endpoint in registration order, using the policy's two flags.
     */
    HstpEndpoint findLocal(USL usl) {
        ServiceSelectionPolicy policy = configuration.getServiceSelectionPolicy();
        for (HstpEndpoint endpoint : endpoints) {
            if (endpoint.matches(usl, policy.localDomainMatch(), policy.localServiceMatch())) {
                return endpoint;
            }
        }
        return null;
    }

    /**
     * 调用上下文：也是鉴权方法与前置方法的访问控制
     */
    private static class Call implements ServiceEngineAccessControl {
        final HstpService service;
        final HstpEndpoint endpoint;
        /**
         * Holds the mapped method's exception so that after hooks can read it through
         * ServiceRequestException.
         */
        Throwable thrown;
        /**
         * A call starts out permitted. One Call is shared by the authentication method and the
         * before hooks, so a deny in any of them makes that check fail.
         */
        boolean permitted = true;

        Call(HstpService service, HstpEndpoint endpoint) {
            this.service = service;
            this.endpoint = endpoint;
        }

        public boolean isPermitted() {
            return permitted;
        }

        public void permit() {
            permitted = true;
        }

        public void deny() {
            permitted = false;
        }
    }

    void serve(HstpEndpoint endpoint, HstpService service) {
        // DIAGRAM completes the call before the method runs, so the caller gets success at once
        // and any later reply writes return -1. STREAM keeps a call that responded open after the
        // method returns. MESSAGE closes the request data, so reading it ends after the initial
        // content.
        ServiceMode mode = endpoint.serviceMode;
        if (mode == ServiceMode.DIAGRAM) {
            service.complete(Service.SERVICE_SUCCESSFUL, null);
        } else if (mode == ServiceMode.STREAM) {
            service.response.setAutoClose(false);
        } else {
            service.requestData.close();
        }
        Call call = new Call(service, endpoint);
        try {
            Object result = null;
            // Endpoints served by onRequest skip authentication and hooks.
            if (endpoint.method == null) {
                ((ServiceRequestHandler) endpoint.service).onRequest(service.request);
            } else {
                // An authenticated endpoint without an authentication method refuses every call.
                if (endpoint.authentication && (endpoint.authenticationMethod == null || !permitted(endpoint.authenticationMethod, call))) {
                    throw new ServiceUnauthorizedException("Unauthorized: " + service.usl);
                }
                for (Method before : endpoint.befores) {
                    if (!permitted(before, call)) {
                        throw new ServiceUnauthorizedException("Unauthorized: " + service.usl);
                    }
                }
                // The mapped method's exception is held while the after hooks run, then rethrown.
                // An after hook that throws ends serving with its own error instead.
                try {
                    result = endpoint.method.invoke(endpoint.service, bind(endpoint.method, call));
                } catch (InvocationTargetException e) {
                    call.thrown = e.getCause();
                }
                for (Method after : endpoint.afters) {
                    after.invoke(endpoint.service, bind(after, call));
                }
                if (call.thrown != null) {
                    throw new InvocationTargetException(call.thrown);
                }
            }
            // If the method did not respond, its return value becomes the reply: byte[] unchanged,
            // String as UTF-8, anything else as JSON, and null as an empty reply. For example,
            // sum's response object is sent as its JSON text. This path completes the call even in
            // STREAM mode.
            if (!service.request.isResponded()) {
                byte[] reply = result == null ? null : result instanceof byte[] bytes ? bytes
                        : (result instanceof String text ? text : JSON.toString(result)).getBytes(StandardCharsets.UTF_8);
                service.request.respond(null, reply);
                service.complete(Service.SERVICE_SUCCESSFUL, null);
            } else if (service.response.isAutoClose()) {
                service.complete(Service.SERVICE_SUCCESSFUL, null);
            }
        } catch (InvocationTargetException e) {
            fail(service, e.getCause());
        } catch (JsonParseException e) {
            debug(e);
            service.complete(Service.SERVICE_ERROR, e.getMessage());
        } catch (Throwable e) {
            fail(service, e);
        }
    }

    /**
     * Passes only when the method returns anything other than Boolean.FALSE and deny has not been
     * called. A void method passes unless it calls deny; a method returning null passes too.
     */
    private boolean permitted(Method method, Call call) throws Exception {
        Object result = method.invoke(call.endpoint.service, bind(method, call));
        return call.permitted && !Boolean.FALSE.equals(result);
    }

    /**
     * Maps exception types to result codes, with any other type becoming SERVICE_FAILED, and uses
     * the exception's message as the message.
     */
    private static void fail(HstpService service, Throwable e) {
        debug(e);
        int code = e instanceof ServiceUnauthorizedException ? Service.SERVICE_UNAUTHORIZED
                : e instanceof ServiceNotFoundException ? Service.SERVICE_NOT_FOUND
                : e instanceof ServiceUnreachableException ? Service.SERVICE_UNAVAILABLE : Service.SERVICE_FAILED;
        service.complete(code, e.getMessage());
    }

    /**
     * Turns a result code back into an exception for ServiceResponseException parameters. Success
     * gives null, and unknown codes give a plain ServiceException.
     */
    static ServiceException exception(int code, String message) {
        switch (code) {
            case Service.SERVICE_SUCCESSFUL:
                return null;
            case Service.SERVICE_UNAUTHORIZED:
                return new ServiceUnauthorizedException(message);
            case Service.SERVICE_NOT_FOUND:
                return new ServiceNotFoundException(message);
            case Service.SERVICE_UNAVAILABLE:
                return new ServiceUnreachableException(message);
            default:
                return new ServiceException(message);
        }
    }

    // ---- 参数绑定 ----

    private Object[] bind(Method method, Call call) throws InterruptedException {
        // Each parameter takes the value of its last annotation, and an annotation the engine does
        // not know gives null. Unannotated parameters are bound by type. A null for a primitive
        // becomes that type's default through a one-element array, so int gives 0 and boolean
        // gives false.
        Class<?>[] types = method.getParameterTypes();
        Type[] genericTypes = method.getGenericParameterTypes();
        Annotation[][] annotations = method.getParameterAnnotations();
        Object[] args = new Object[types.length];
        for (int i = 0; i < types.length; i++) {
            Object value = null;
            for (Annotation annotation : annotations[i]) {
                value = annotated(annotation, call, genericTypes[i]);
            }
            if (annotations[i].length == 0) {
                value = typed(types[i], call);
            }
            args[i] = value == null && types[i].isPrimitive() ? Array.get(Array.newInstance(types[i], 1), 0) : value;
        }
        return args;
    }

    private Object annotated(Annotation annotation, Call call, Type type) throws InterruptedException {
        HstpService service = call.service;
        // ServiceEngineProperty works even without a call, as in init methods; every other
        // annotation needs one.
        if (annotation instanceof ServiceEngineProperty property) {
            return property(property.value(), type);
        }
        if (service == null) {
            return null;
        }
        if (annotation instanceof ServiceRequestMessage) {
            return convert(service.requestMessage, type);
        } else if (annotation instanceof ServiceRequestHeader header) {
            return service.requestHeaders.getHeader(header.value());
        } else if (annotation instanceof ServiceRequestHeaders) {
            return service.requestHeaders;
        } else if (annotation instanceof USLParameter parameter) {
            return convert(service.usl.getParameter(parameter.value()), type);
        } else if (annotation instanceof ServiceAttachment) {
            return service.attachment;
        } else if (annotation instanceof ServiceRequestException) {
            return call.thrown;
        } else if (annotation instanceof ServiceRequestAuthentication) {
            return call.endpoint.roles;
        } else if (annotation instanceof ServiceResponseMessage) {
            // The getters used for response messages and response exceptions block until the call
            // completes.
            return convert(service.getResponseMessage(), type);
        } else if (annotation instanceof ServiceResponseHeader header) {
            return service.responseHeaders.getHeader(header.value());
        } else if (annotation instanceof ServiceResponseHeaders) {
            return service.responseHeaders;
        } else if (annotation instanceof ServiceResponseException) {
            return exception(service.getErrorCode(), service.getErrorMessage());
        }
        return null;
    }

    private Object typed(Class<?> type, Call call) {
        HstpService service = call.service;
        // ServiceEngine is bound even without a call; any other unknown type gets null.
        if (type == ServiceEngine.class) {
            return this;
        }
        if (service == null) {
            return null;
        }
        if (type == ServiceRequest.class) {
            return service.request;
        } else if (type == USL.class) {
            return service.usl;
        } else if (type == ServiceHeaders.class) {
            return service.requestHeaders;
        } else if (type == ServiceEngineAccessControl.class) {
            return call;
        } else if (type == ServiceRequestMethodDescription.class) {
            return call.endpoint;
        } else if (type == Service.class) {
            return service;
        }
        return null;
    }

    /**
     * 消息转换：byte[] 原样，String 按 UTF-8，其它类型按 JSON
     */
    private static Object convert(Object value, Type type) {
        // A byte[] value is decoded as UTF-8 text. A byte[] target gets the original bytes, or the
        // text encoded as UTF-8. For example, "[1, 2, 3]" parsed into List<Long> gives [1, 2, 3].
        if (value == null) {
            return null;
        }
        String text = value instanceof byte[] bytes ? new String(bytes, StandardCharsets.UTF_8) : (String) value;
        if (type == byte[].class) {
            return value instanceof byte[] ? value : text.getBytes(StandardCharsets.UTF_8);
        }
        return type == String.class ? text : new JSON(text).create(type);
    }

    private Object property(String name, Type type) {
        Object value = getProperty(name);
        // A value that is already an instance of the target class is returned unchanged. Anything
        // else goes through JSON; for example, a Long 5 for an int parameter becomes "5" and then
        // 5.
        if (value == null || (type instanceof Class<?> clazz && clazz.isInstance(value))) {
            return value;
        }
        return new JSON(JSON.toString(value)).create(type);
    }

    // ---- 应答处理 ----

    private void onResponse(ServiceResponseHandler handler, HstpService service) {
        // Looks for ServiceResponseMapping methods whose path, joined to a class prefix, equals
        // the call's path. A method without paths matches any path under the prefix; with no
        // prefix, that means every path starting with "/". For example, the prefix "api" and the
        // path "hello" match "/api/hello". Every matching method runs once, and the handler's
        // onResponse runs only if none matched. Errors only go to debug.
        try {
            ServiceResponseMapping classMapping = handler.getClass().getAnnotation(ServiceResponseMapping.class);
            List<String> prefixes = orEmptyPath(classMapping == null ? List.of() : names(classMapping.value(), classMapping.path()));
            String path = service.usl.getPath();
            boolean handled = false;
            for (Method method : handler.getClass().getMethods()) {
                ServiceResponseMapping mapping = method.getAnnotation(ServiceResponseMapping.class);
                if (mapping == null) {
                    continue;
                }
                List<String> paths = names(mapping.value(), mapping.path());
                for (String prefix : prefixes) {
                    if (paths.isEmpty() ? path.startsWith(path(prefix)) : paths.stream().anyMatch(p -> path(prefix, p).equals(path))) {
                        handled = true;
                        method.setAccessible(true);
                        method.invoke(handler, bind(method, new Call(service, null)));
                        break;
                    }
                }
            }
            if (!handled) {
                handler.onResponse(service);
            }
        } catch (Exception e) {
            debug(e);
        }
    }

    // ---- 引擎之间的连接 ----

    private static SSLContext sslContext(Map<String, String> ssl) throws Exception {
        // keyStore and trustStore are file paths opened with their optional passwords. If one is
        // missing, JSSE uses its default for that side.
        KeyManagerFactory keys = null;
        TrustManagerFactory trusts = null;
        if (ssl.get("keyStore") != null) {
            char[] password = ssl.get("keyStorePassword") == null ? null : ssl.get("keyStorePassword").toCharArray();
            keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            keys.init(KeyStore.getInstance(new File(ssl.get("keyStore")), password), password);
        }
        if (ssl.get("trustStore") != null) {
            char[] password = ssl.get("trustStorePassword") == null ? null : ssl.get("trustStorePassword").toCharArray();
            trusts = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            trusts.init(KeyStore.getInstance(new File(ssl.get("trustStore")), password));
        }
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(keys == null ? null : keys.getKeyManagers(), trusts == null ? null : trusts.getTrustManagers(), null);
        return context;
    }

    /**
     * After the type byte, the fields arrive at index 1 (id), 2 (name), 3 (version) and 4
     * (authorization), followed by name, domain and path triples, which is what welcome and
     * HstpConnection.hello read. A null configName is sent as "", and a null authorization as a
     * null field.
     */
    private byte[][] hello(String authorization) {
        List<byte[]> fields = new ArrayList<>(Arrays.asList(HstpConnection.bytes(engineId),
                HstpConnection.bytes(configName == null ? "" : configName), HstpConnection.bytes(VERSION), HstpConnection.bytes(authorization)));
        for (HstpEndpoint endpoint : endpoints) {
            fields.add(HstpConnection.bytes(endpoint.serviceName));
            fields.add(HstpConnection.bytes(endpoint.domain));
            fields.add(HstpConnection.bytes(endpoint.path));
        }
        return fields.toArray(new byte[0][]);
    }

    private void accept(ServerSocket server) {
        // Each accepted socket gets its own task, so a slow handshake does not hold up later
        // accepts. The loop ends when stop closes the server.
        while (!server.isClosed()) {
            try {
                Socket socket = server.accept();
                executor.execute(() -> welcome(socket));
            } catch (Exception e) {
                if (!server.isClosed()) {
                    debug(e);
                }
            }
        }
    }

    /**
     * 接入的引擎先发握手帧：检查授权并由注册处理器同意，然后回应本引擎的握手帧
     */
    private void welcome(Socket socket) {
        // Without a register handler, every peer is accepted. With one, the peer is refused when
        // the handler supplies an authorization that differs from the peer's, or when
        // engineRegister returns false. The connection then runs on this thread until it closes.
        try {
            HstpConnection connection = new HstpConnection(this, socket, null);
            byte[][] hello = connection.read();
            String id = HstpConnection.text(hello[1]);
            ServiceEngineRegisterHandler handler = serviceEngineRegisterHandler;
            String authorization = handler == null ? null : handler.engineRegisterAuthorization(id);
            if (handler != null && (authorization != null && !authorization.equals(HstpConnection.text(hello[4]))
                    || !handler.engineRegister(socket.getRemoteSocketAddress(), id, HstpConnection.text(hello[2]), HstpConnection.text(hello[3])))) {
                socket.close();
                return;
            }
            // Kept so that connectionClosed can report the peer leaving to the same handler.
            connection.registerHandler = handler;
            // The connection is added and its endpoints are registered before the reply goes out,
            // so this engine can already route to the peer when the peer receives it.
            connections.add(connection);
            connection.hello(hello);
            connection.send(HstpConnection.HELLO, hello(null));
            connection.run();
        } catch (Exception e) {
            debug(e);
            try {
                socket.close();
            } catch (IOException ignored) {
            }
        }
    }

    /**
     * The connecting side sends its handshake first. It allows 10 seconds for the TCP connect and
     * 10 seconds for the reply, then clears the read timeout so the reader thread can wait without
     * limit. Any failure closes the socket and leaves the gateway unconnected.
     */
    private void connect(InetSocketAddress gateway) {
        Socket socket = null;
        try {
            Map<String, String> ssl = configuration.getGatewaySSLConfig(gateway);
            socket = ssl == null ? new Socket() : sslContext(ssl).getSocketFactory().createSocket();
            socket.connect(gateway, 10000);
            HstpConnection connection = new HstpConnection(this, socket, gateway);
            ServiceEngineRegisterHandler handler = serviceEngineRegisterHandler;
            connection.send(HstpConnection.HELLO, hello(handler == null ? null : handler.engineRegisterAuthorization(engineId)));
            socket.setSoTimeout(10000);
            byte[][] hello = connection.read();
            socket.setSoTimeout(0);
            connections.add(connection);
            connection.hello(hello);
            executor.execute(connection::run);
        } catch (Exception e) {
            debug(e);
            try {
                if (socket != null) {
                    socket.close();
                }
            } catch (IOException ignored) {
            }
        }
    }

    /**
     * Called once per connection from close. The peer's endpoints are announced as unregistered,
     * and the handler is told if the peer was accepted with one.
     */
    void connectionClosed(HstpConnection connection) {
        connections.remove(connection);
        for (HstpEndpoint endpoint : connection.endpoints) {
            registerChanged(endpoint, false);
        }
        if (connection.registerHandler != null) {
            connection.registerHandler.engineUnregister(connection.socket.getRemoteSocketAddress(), connection.remoteEngineId);
        }
    }

    /**
     * 设置注册处理器，并重试启动时没有连上的网关，使其带上授权
     */
    @Override
    public void setServiceEngineRegisterHandler(ServiceEngineRegisterHandler serviceRegisterHandler) {
        // Only gateways without an open connection are retried, and not after stop. Existing
        // connections keep the handshake they already sent.
        this.serviceEngineRegisterHandler = serviceRegisterHandler;
        for (InetSocketAddress gateway : configuration.getGateways()) {
            if (!stopped && connections.stream().noneMatch(connection -> gateway.equals(connection.gateway))) {
                connect(gateway);
            }
        }
    }

    // ---- 属性与其它 ----

    @Override
    public Properties getProperties() {
        // Null values are skipped because Properties, being a Hashtable, rejects them.
        Properties properties = new Properties();
        configuration.getProperties().forEach((key, value) -> {
            if (value != null) {
                properties.put(key, value);
            }
        });
        return properties;
    }

    /**
     * 以 "/" 开头的名称是嵌套 Map 中的路径，"/" 为整个属性表
     */
    @Override
    public Object getProperty(String name) {
        // For example, "/db/host" returns properties["db"]["host"]. A missing step, or a step that
        // is not a map, gives null.
        Map<String, Object> properties = configuration.getProperties();
        if (name == null || !name.startsWith("/")) {
            return properties.get(name);
        }
        Object value = properties;
        for (String part : name.substring(1).split("/")) {
            if (!part.isEmpty()) {
                value = value instanceof Map<?, ?> map ? map.get(part) : null;
            }
        }
        return value;
    }

    @Override
    public String getEngineId() {
        return engineId;
    }

    @Override
    public <T> T getServiceRequestHandler(Class<T> clazz) {
        // The description handler is checked first, then the services in creation order, and the
        // first instance of the class wins.
        if (clazz.isInstance(serviceDescriptionRequestHandler)) {
            return clazz.cast(serviceDescriptionRequestHandler);
        }
        for (Object service : services.values()) {
            if (clazz.isInstance(service)) {
                return clazz.cast(service);
            }
        }
        return null;
    }

    /**
     * Runs only once. It closes the listeners, then the connections (which fails their pending
     * calls and unregisters their endpoints), then unregisters the local endpoints. Last, it
     * interrupts the executor threads and removes the engine from the factory. After this, request
     * throws.
     */
    @Override
    public void stop() {
        if (stopped) {
            return;
        }
        stopped = true;
        for (ServerSocket server : serverSockets) {
            try {
                server.close();
            } catch (IOException e) {
                debug(e);
            }
        }
        for (HstpConnection connection : connections) {
            connection.close();
        }
        for (HstpEndpoint endpoint : endpoints) {
            registerChanged(endpoint, false);
        }
        endpoints.clear();
        executor.shutdownNow();
        ServiceEngineFactory.removeServiceEngine(this);
    }

    @Override
    public boolean isStopped() {
        return stopped;
    }

}
