/*
 * Names one service address (service name, domain and path). For endpoints this engine publishes,
 * it also holds the target object, the mapped method, the mode, the hook methods and the
 * authentication settings. Endpoints read from a handshake carry only the address. The reflection
 * accessors describe the mapped method to code that receives a ServiceRequestMethodDescription.
 */
package appnet.hstp.engine;

import appnet.hstp.ServiceMode;
import appnet.hstp.ServiceRequestMethodDescription;
import appnet.hstp.USL;

import java.lang.annotation.Annotation;
import java.lang.reflect.Method;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

/**
 * 服务端点：服务名、服务域与路径；本地端点带有服务对象与映射方法（无方法时由 onRequest 服务）
 */
public class HstpEndpoint implements ServiceRequestMethodDescription {
    final String serviceName;
    final String domain;
    final String path;
    Object service;
    Method method;
    ServiceMode serviceMode = ServiceMode.MESSAGE;
    final List<Method> befores = new ArrayList<>();
    final List<Method> afters = new ArrayList<>();
    boolean authentication;
    Method authenticationMethod;
    int[] roles;

    HstpEndpoint(String serviceName, String domain, String path) {
        this.serviceName = serviceName;
        this.domain = domain;
        this.path = path;
    }

    boolean matches(USL usl, boolean anyService, boolean anyDomain) {
        // Service name and path must be equal exactly, the domain ignoring case, and each flag
        // turns its check into a match for any value. For example, the endpoint ("greeter",
        // "example", "/api/hello") matches a USL whose domain is "EXAMPLE" and whose path is
        // "/api/hello".
        return (anyService || serviceName.equals(usl.getServiceName()))
                && (anyDomain || domain.equalsIgnoreCase(usl.getDomainName()))
                && path.equals(usl.getPath());
    }

    boolean sameAddress(HstpEndpoint other) {
        // The same test with neither flag set; register uses it to drop duplicate addresses.
        return serviceName.equals(other.serviceName) && domain.equalsIgnoreCase(other.domain) && path.equals(other.path);
    }

    @Override
    public Method getMethod() {
        return method;
    }

    /**
     * These accessors need method to be set. Endpoints served by onRequest and endpoints read from
     * a handshake have no method.
     */
    @Override
    public Class<?>[] getParameterClasses() {
        return method.getParameterTypes();
    }

    @Override
    public Type[] getGenericParameterTypes() {
        return method.getGenericParameterTypes();
    }

    /**
     * 每个参数的第一个注解，没有注解的参数为 null
     */
    @Override
    public Annotation[] getParameterAnnotations() {
        Annotation[][] annotations = method.getParameterAnnotations();
        Annotation[] first = new Annotation[annotations.length];
        for (int i = 0; i < annotations.length; i++) {
            first[i] = annotations[i].length > 0 ? annotations[i][0] : null;
        }
        return first;
    }

    @Override
    public Class<?> getReturnType() {
        return method.getReturnType();
    }
}
