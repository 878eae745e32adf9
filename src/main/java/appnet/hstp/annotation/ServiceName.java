/*
 * Runtime annotation for types or methods that carries two string arrays, value and name.
 */
package appnet.hstp.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Both arrays default to empty, so a bare use holds no strings.
 */
@Target({ElementType.TYPE, ElementType.METHOD})
@Retention(RetentionPolicy.RUNTIME)
@Documented
public @interface ServiceName {
    /**
     * Service Name Key
     */
    public String[] value() default {};

    /**
     * Service Name
     */
    public String[] name() default {};
}
