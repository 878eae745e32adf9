/*
 * Runtime annotation for types or methods that holds two string arrays, value and path.
 */
package appnet.hstp.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Unlike the request mapping, it has no before, after, mode or description elements.
 */
@Target({ElementType.TYPE, ElementType.METHOD})
@Retention(RetentionPolicy.RUNTIME)
@Documented
public @interface ServiceResponseMapping {
    /**
     * Message Key
     */
    public String[] value() default {};

    /**
     * Message Path
     */
    public String[] path() default {};
}
