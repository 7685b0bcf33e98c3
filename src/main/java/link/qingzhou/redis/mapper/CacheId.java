/*
 * Runtime-retained field marker that tells RedisBaseMapper which field supplies the key. The
 * mapper requires exactly one marked field among the entity's own declared fields and throws
 * otherwise.
 */
package link.qingzhou.redis.mapper;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 主键ID注解，在实体类ID上使用注解
 */
@Target({ElementType.FIELD})
@Retention(RetentionPolicy.RUNTIME)
@Documented
@Inherited
public @interface CacheId {
    String value() default "";


}
