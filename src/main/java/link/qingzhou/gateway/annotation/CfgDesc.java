/*
 * Field annotation carrying a free-text description of a config key, kept at runtime so reflection
 * can read it.
 */
package link.qingzhou.gateway.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.FIELD})
public @interface CfgDesc {
    String value() default "";
}
