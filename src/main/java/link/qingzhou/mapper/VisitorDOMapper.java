package link.qingzhou.mapper;

import link.qingzhou.commons.error.BusinessException;
import link.qingzhou.entity.VisitorMessageDO;
import link.qingzhou.redis.mapper.RedisBaseMapper;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.stereotype.Component;

/**
 * Keys come from the type argument, so rows live under t_VisitorMessageDO::, not t_VisitorDO::.
 */
@Component
public class VisitorDOMapper  extends RedisBaseMapper<VisitorMessageDO> {

    @Autowired
    public VisitorDOMapper(RedisTemplate redisTemplate) throws BusinessException {
        super(redisTemplate);
    }



}
