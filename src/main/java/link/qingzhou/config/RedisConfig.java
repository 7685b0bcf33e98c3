/*
 * Builds the primary RedisTemplate bean with string serializers for keys and hash keys and one
 * FastJson serializer shared by plain and hash values. The built template is also kept in a field
 * that getRedis hands out.
 */
package link.qingzhou.config;

import com.alibaba.fastjson.support.spring.GenericFastJsonRedisSerializer;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Primary;
import org.springframework.data.redis.connection.RedisConnectionFactory;
import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.data.redis.serializer.StringRedisSerializer;

/**
 * Redis: 字符串键; 值带类型信息存储, 取出时还原为原实体类型
 */
@Configuration
public class RedisConfig {
    private RedisTemplate<String, Object> redisTemplate;

    @Bean
    @Primary
    public RedisTemplate<String, Object> redisTemplate(RedisConnectionFactory factory) {
        RedisTemplate<String, Object> template = new RedisTemplate<>();
        template.setConnectionFactory(factory);
        GenericFastJsonRedisSerializer valueSerializer = new GenericFastJsonRedisSerializer();
        template.setKeySerializer(new StringRedisSerializer());
        template.setHashKeySerializer(new StringRedisSerializer());
        template.setValueSerializer(valueSerializer);
        template.setHashValueSerializer(valueSerializer);
        // Initializes the template after every serializer is set, so it is ready before the method
        // returns it.
        template.afterPropertiesSet();
        // getRedis returns null until Spring has called redisTemplate on this configuration
        // instance.
        this.redisTemplate = template;
        return template;
    }

    public RedisTemplate<String, Object> getRedis() {
        return redisTemplate;
    }
}
