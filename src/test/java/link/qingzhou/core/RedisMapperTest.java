/*
 * Checks the Redis-backed DoorDO mapper against a live local Redis server. One connection factory
 * and template are built once for the class and closed after all tests. Before each test a fresh
 * mapper empties its table, so counts start from zero. The first test runs a full cycle of insert,
 * key lookup, wrapper query, update and delete. The second test checks that building a mapper
 * fails unless its entity has exactly one @CacheId field.
 */
package link.qingzhou.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.Arrays;
import java.util.List;

import link.qingzhou.commons.error.BusinessException;
import link.qingzhou.commons.error.EmBussinessError;
import link.qingzhou.config.RedisConfig;
import link.qingzhou.entity.DoorDO;
import link.qingzhou.mapper.DoorDOMapper;
import link.qingzhou.redis.mapper.CacheId;
import link.qingzhou.redis.mapper.QueryWrapper;
import link.qingzhou.redis.mapper.RedisBaseMapper;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.data.redis.connection.lettuce.LettuceConnectionFactory;
import org.springframework.data.redis.core.RedisTemplate;

/**
 * The Redis mappers' rules, against the real redis-server on 127.0.0.1:6379.
 */
class RedisMapperTest {
    /**
     * Static so that the one connection is shared by every test and by the nested mapper classes,
     * which pass redis to their super constructors.
     */
    private static LettuceConnectionFactory factory;
    private static RedisTemplate<String, Object> redis;
    private DoorDOMapper mapper;

    @BeforeAll
    static void connect() {
        factory = new LettuceConnectionFactory("127.0.0.1", 6379);
        // Outside a Spring container the factory is not started for us, so it must be initialised
        // here before the template can get connections.
        factory.afterPropertiesSet();
        // Built through the application's own RedisConfig so keys and values are written the way
        // the application writes them.
        redis = new RedisConfig().redisTemplate(factory);
    }

    @AfterAll
    static void close() {
        factory.destroy();
    }

    @BeforeEach
    void clean() throws BusinessException {
        mapper = new DoorDOMapper(redis);
        // Clears what earlier runs or tests stored, so that the selectAll() size of 3 and later
        // counts hold.
        mapper.deleteByTable();
    }

    /**
     * Per the assertions below, door("AA", 0, …) gets mac AA_DOOR_1 and door("AA", 1, …) gets
     * AA_DOOR_2, and qzId is 100 + sn, so serial 1 gives 101.
     */
    private static DoorDO door(String parent, int sn, String ip) {
        DoorDO door = new DoorDO();
        door.setMac(DoorDO.returnMac(parent, sn));
        door.setParentDeviceMac(parent);
        door.setSerialNumber(sn);
        door.setIp(ip);
        door.setQzId(100L + sn);
        return door;
    }

    @Test
    void insertSelectUpdateDeleteByCacheId() {
        assertEquals(3, mapper.insert(Arrays.asList(door("AA", 0, "127.0.0.5"), door("AA", 1, "127.0.0.5"), door("BB", 0, "127.0.0.6"))));
        // stored under t_DoorDO::mac::<mac>, values come back as the entity type
        DoorDO read = mapper.selectByPrimaryKey("AA_DOOR_2");
        assertEquals(1, read.getSerialNumber());
        assertEquals(Long.valueOf(101), read.getQzId());
        assertEquals(3, mapper.selectAll().size());
        assertEquals(1, redis.keys("t_DoorDO::mac::AA_DOOR_1").size());

        List<DoorDO> ofAA = mapper.selectList(new QueryWrapper<DoorDO>().eq("parentDeviceMac", "AA"));
        assertEquals(2, ofAA.size());
        // CC has no rows, so only AA's two doors match.
        assertEquals(2, mapper.selectList(new QueryWrapper<DoorDO>().in("parentDeviceMac", Arrays.asList("AA", "CC"))).size());
        DoorDO one = mapper.selectOne(new QueryWrapper<DoorDO>().eq("parentDeviceMac", "AA").eq("serialNumber", 0));
        assertEquals("AA_DOOR_1", one.getMac());
        // more than one match is treated like none
        assertNull(mapper.selectOne(new QueryWrapper<DoorDO>().eq("parentDeviceMac", "AA")));

        DoorDO changed = door("AA", 0, "127.0.0.9");
        // The update returns the entity stored before it, with ip .5, while the stored one now has
        // .9.
        assertEquals("127.0.0.5", mapper.updateByPrimaryKey(changed).getIp());
        assertEquals("127.0.0.9", mapper.selectByPrimaryKey("AA_DOOR_1").getIp());

        assertEquals(1, mapper.deleteByPrimaryKey("AA_DOOR_1"));
        // The key is already gone, so a second delete counts nothing.
        assertEquals(0, mapper.deleteByPrimaryKey("AA_DOOR_1"));
        // Only the key fields matter here: ip is null, yet AA_DOOR_2 is removed, which leaves BB's
        // door alone.
        assertEquals(1, mapper.remove(door("AA", 1, null)));
        assertEquals(1, mapper.selectAll().size());
    }

    static class NoIdDO {
        private String name;
    }

    static class TwoIdsDO {
        @CacheId
        private String a;
        @CacheId
        private String b;
    }

    static class NoIdMapper extends RedisBaseMapper<NoIdDO> {
        NoIdMapper() throws BusinessException {
            super(redis);
        }
    }

    static class TwoIdsMapper extends RedisBaseMapper<TwoIdsDO> {
        TwoIdsMapper() throws BusinessException {
            super(redis);
        }
    }

    @Test
    void entityNeedsExactlyOneCacheId() {
        // The two cases give different error codes: none maps to CACHE_1_ERROR, more than one to
        // CACHE_2_ERROR.
        assertEquals(EmBussinessError.CACHE_1_ERROR.getErrorCode(), assertThrows(BusinessException.class, NoIdMapper::new).getErrorCode());
        assertEquals(EmBussinessError.CACHE_2_ERROR.getErrorCode(), assertThrows(BusinessException.class, TwoIdsMapper::new).getErrorCode());
    }
}
