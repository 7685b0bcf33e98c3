/*
 * Marks a method or type so that Spring evicts the cache entry keyed by 'all_data_device_'
 * followed by the mac property of the first argument.
 */
package link.qingzhou.caching;

import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.springframework.cache.annotation.CacheEvict;
import org.springframework.cache.annotation.Caching;

@Caching(evict = @CacheEvict(key = "'all_data_device_'+#p0.mac"))
@Target({ElementType.METHOD, ElementType.TYPE})
@Retention(RetentionPolicy.RUNTIME)
@Inherited
public @interface ClearNvrCacheEvict {
}
