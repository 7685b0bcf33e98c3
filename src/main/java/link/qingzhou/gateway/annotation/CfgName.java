/*
 * Field annotation giving a config key its display name, kept at runtime so reflection can read
 * it.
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
public @interface CfgName {
    String value() default "";
}
