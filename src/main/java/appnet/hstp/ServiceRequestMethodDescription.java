/*
 * Reflective description of a request method: the Method itself, its parameter classes, generic
 * types, parameter annotations and return type.
 */
package appnet.hstp;

import java.lang.annotation.Annotation;
import java.lang.reflect.Method;
import java.lang.reflect.Type;

public interface ServiceRequestMethodDescription {
    public Method getMethod();

    public Class<?>[] getParameterClasses();

    public Type[] getGenericParameterTypes();

    public Annotation[] getParameterAnnotations();

    public Class<?> getReturnType();
}
