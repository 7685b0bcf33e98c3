/*
 * Spring bean that keeps NotifyMessageDO entities in Redis under keys prefixed
 * "t_NotifyMessageDO::" through the inherited RedisBaseMapper operations. The key prefix comes
 * from the entity's simple name, not from this class's name.
 */
package link.qingzhou.mapper;

import link.qingzhou.commons.error.BusinessException;
import link.qingzhou.entity.NotifyMessageDO;
import link.qingzhou.redis.mapper.RedisBaseMapper;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.stereotype.Component;

@Component
public class NotifyMessageDOMepper extends RedisBaseMapper<NotifyMessageDO> {

    /**
     * 显式注入缓存器
     *
     * @param redisTemplate 默认配置缓存器
     */
    @Autowired
    public NotifyMessageDOMepper(RedisTemplate redisTemplate) throws BusinessException {
        super(redisTemplate);
    }

}
