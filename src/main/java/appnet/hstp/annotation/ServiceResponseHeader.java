/*
 * Runtime annotation for method parameters that holds one string.
 */
package appnet.hstp.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(value = {ElementType.PARAMETER})
@Retention(value = RetentionPolicy.RUNTIME)
@Documented
public @interface ServiceResponseHeader {
    // This element has no default, so every use must supply a value.
    public String value();
}
