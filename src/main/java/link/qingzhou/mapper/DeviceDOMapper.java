/*
 * Stores DeviceDO rows in Redis through RedisBaseMapper and puts a Spring cache in front of
 * lookups by qzDeviceId. Each of the four write methods here delegates to the base class and then
 * clears that cache.
 */
package link.qingzhou.mapper;

import link.qingzhou.commons.error.BusinessException;
import link.qingzhou.entity.DeviceDO;
import link.qingzhou.redis.mapper.QueryWrapper;
import link.qingzhou.redis.mapper.RedisBaseMapper;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.cache.annotation.CacheConfig;
import org.springframework.cache.annotation.CacheEvict;
import org.springframework.cache.annotation.Cacheable;
import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.stereotype.Component;

@Component
@CacheConfig(cacheNames = "t_DeviceDO")
public class DeviceDOMapper extends RedisBaseMapper<DeviceDO> {
    private static final Logger logger = LoggerFactory.getLogger(DeviceDOMapper.class);

    /**
     * 显式注入缓存器
     *
     * @param redisTemplate 默认配置缓存器
     */
    @Autowired(required = true)
    public DeviceDOMapper(RedisTemplate redisTemplate) throws BusinessException {
        // The base constructor finds DeviceDO's single @CacheId field and throws BusinessException
        // if there is none or more than one.
        super(redisTemplate);
    }

    /**
     * Cached under "qzDeviceId" plus the id, e.g. qzDeviceId42, so repeat calls skip the full
     * Redis scan that selectOne does; every write below clears the cache.
     */
    @Cacheable(key = "'qzDeviceId' + #qzDeviceId")
    public DeviceDO selectByQzDeviceId(Long qzDeviceId) throws BusinessException {
        // Returns null both when no device matches and when several do.
        return super.selectOne(new QueryWrapper<DeviceDO>().eq("qzDeviceId", qzDeviceId));
    }

    /**
     * Clears every cached entry, because an update may change any device's qzDeviceId.
     */
    @CacheEvict(allEntries = true)
    public DeviceDO updateByMac(DeviceDO deviceDO) {
        // Works exactly like updateByPrimaryKey: the key comes from the @CacheId field, and the
        // previous stored value is returned.
        return super.updateByPrimaryKey(deviceDO);
    }

    @Override
    @CacheEvict(allEntries = true)
    public DeviceDO updateByPrimaryKey(DeviceDO deviceDO) {
        return super.updateByPrimaryKey(deviceDO);
    }

    @Override
    @CacheEvict(allEntries = true)
    public int insert(DeviceDO deviceDO) {
        return super.insert(deviceDO);
    }

    @Override
    @CacheEvict(allEntries = true)
    public int deleteByPrimaryKey(Object mac) {
        // A null argument returns 1 without calling Redis.
        return super.deleteByPrimaryKey(mac);
    }


}
