package link.qingzhou.mapper;

import link.qingzhou.commons.error.BusinessException;
import link.qingzhou.entity.UserLocationDO;
import link.qingzhou.redis.mapper.RedisBaseMapper;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.cache.annotation.CacheConfig;
import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.stereotype.Component;

@Component
@CacheConfig(cacheNames = "t_UserLocationDO")
public class UserLocationDOMapper extends RedisBaseMapper<UserLocationDO> {

    @Autowired
    public UserLocationDOMapper(RedisTemplate redisTemplate) throws BusinessException {
        super(redisTemplate);
    }
}
