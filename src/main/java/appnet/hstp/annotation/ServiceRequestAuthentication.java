/*
 * Runtime annotation for methods or parameters that holds a string, an anonymous flag and integer
 * roles.
 */
package appnet.hstp.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target({ElementType.METHOD, ElementType.PARAMETER})
@Retention(RetentionPolicy.RUNTIME)
@Documented
public @interface ServiceRequestAuthentication {
    public String value() default "";

    // Defaults to false when not set.
    public boolean anonymous() default false;

    // Defaults to an empty int array, so no role numbers are listed.
    public int[] role() default {};
}
