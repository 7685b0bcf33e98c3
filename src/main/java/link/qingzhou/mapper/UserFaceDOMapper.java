/*
 * Spring bean that keeps UserFaceDO entities in Redis through the inherited RedisBaseMapper
 * operations. Its keys start with "t_UserFaceDO::", which keeps them apart from the UserFaceBO
 * keys. Creating the bean fails unless UserFaceDO declares exactly one @CacheId field.
 */
package link.qingzhou.mapper;

import link.qingzhou.commons.error.BusinessException;
import link.qingzhou.entity.UserFaceDO;
import link.qingzhou.redis.mapper.RedisBaseMapper;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.cache.annotation.CacheConfig;
import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.stereotype.Component;

@Component
@CacheConfig(cacheNames = "t_UserFaceDO")
public class UserFaceDOMapper extends RedisBaseMapper<UserFaceDO> {

    /**
     * 显式注入缓存器
     *
     * @param redisTemplate 默认配置缓存器
     */
    @Autowired
    public UserFaceDOMapper(RedisTemplate redisTemplate) throws BusinessException {
        super(redisTemplate);
    }

}
