/*
 * Spring bean that keeps GuardRuleDO entities in Redis under keys prefixed "t_GuardRuleDO::"
 * through the inherited RedisBaseMapper operations. Creating the bean fails unless GuardRuleDO
 * declares exactly one @CacheId field.
 */
package link.qingzhou.mapper;

import link.qingzhou.commons.error.BusinessException;
import link.qingzhou.entity.GuardRuleDO;
import link.qingzhou.redis.mapper.RedisBaseMapper;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.stereotype.Component;

@Component
public class GuardRuleDOMapper extends RedisBaseMapper<GuardRuleDO> {

    /**
     * 显式注入缓存器
     *
     * @param redisTemplate 默认配置缓存器
     */
    @Autowired
    public GuardRuleDOMapper(RedisTemplate redisTemplate) throws BusinessException {
        super(redisTemplate);
    }

}
