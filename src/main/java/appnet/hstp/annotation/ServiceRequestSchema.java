/*
 * Gives a field a description that the engine copies into that field's entry of a generated JSON
 * schema. It is read by reflection at runtime.
 */
package appnet.hstp.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(value = {ElementType.FIELD})
@Retention(value = RetentionPolicy.RUNTIME)
@Documented
public @interface ServiceRequestSchema {
    public String description() default "";
}
