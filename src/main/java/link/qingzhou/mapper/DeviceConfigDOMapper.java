/*
 * Spring bean that stores and reads DeviceConfigDO entities in Redis using only the inherited
 * RedisBaseMapper operations. Its single constructor is autowired implicitly and passes the
 * template up, where the key field is resolved.
 */
package link.qingzhou.mapper;

import link.qingzhou.commons.error.BusinessException;
import link.qingzhou.entity.DeviceConfigDO;
import link.qingzhou.redis.mapper.RedisBaseMapper;

import org.springframework.cache.annotation.CacheConfig;
import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.stereotype.Component;

@Component
@CacheConfig(cacheNames = "t_DeviceDO_config")
public class DeviceConfigDOMapper extends RedisBaseMapper<DeviceConfigDO> {

    public DeviceConfigDOMapper(RedisTemplate redisTemplate) throws BusinessException {
        super(redisTemplate);
    }


}
