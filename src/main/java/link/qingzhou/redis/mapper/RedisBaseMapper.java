/*
 * Generic Redis store for one entity type per subclass. Each entity is written through the value
 * operations under the key t_<EntitySimpleName>::<idFieldName>::<idValue>, read back by that key,
 * or found by key pattern. The constructor resolves the entity class from the subclass's type
 * argument and caches the @CacheId field and all declared fields. Writes, removals and updates
 * build keys from the id field. selectList and selectOne load the whole table through selectAll
 * and filter it in memory with QueryWrapper conditions, so every query is a full scan.
 */
package link.qingzhou.redis.mapper;

import com.alibaba.fastjson.JSONObject;

import java.lang.reflect.Field;
import java.lang.reflect.ParameterizedType;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import link.qingzhou.commons.error.BusinessException;
import link.qingzhou.commons.error.EmBussinessError;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.data.redis.core.ValueOperations;
import org.springframework.util.CollectionUtils;

/**
 * 缓存层设计
 * 1、表名为 t_实体名：
 * 2、字段名为t_实体名 ::id
 */
public class RedisBaseMapper<T> {
    private static final Logger logger = LoggerFactory.getLogger(RedisBaseMapper.class);

    private final RedisTemplate redisTemplate;
    private final ValueOperations valueOperations;
    private final Class<?> clz;
    private final String tableName;
    private final String cacheId;
    private final Field cacheIdField;

    /**
     * Holds every declared field of the entity by name, made accessible in the constructor;
     * selectList looks up condition keys here.
     */
    private final Map<String, Field> fieldMap = new ConcurrentHashMap<>();

    public RedisBaseMapper(RedisTemplate redisTemplate) throws BusinessException {
        this.valueOperations = redisTemplate.opsForValue();
        this.redisTemplate = redisTemplate;
        // T is read from the subclass declaration, so a mapper must directly extend this class
        // with a concrete type argument; for example, DoorDOMapper yields DoorDO and the prefix
        // "t_DoorDO::". Instantiating RedisBaseMapper itself fails with a ClassCastException.
        this.clz = (Class<?>) ((ParameterizedType) getClass().getGenericSuperclass()).getActualTypeArguments()[0];
        String name = clz.getSimpleName();
        this.tableName = "t_" + name + "::";
        // Only fields declared on the entity class itself are considered, not inherited ones, and
        // an entity with no fields is rejected.
        Field[] fields = clz.getDeclaredFields();
        if (fields.length == 0) {
            throw new BusinessException(EmBussinessError.CACHE_4_ERROR);
        }
        List<Field> collect = Arrays.asList(fields).parallelStream()
                .filter(field -> field.isAnnotationPresent(CacheId.class))
                .collect(Collectors.toList());
        // Exactly one @CacheId field is required; having none and having several are reported with
        // different error codes.
        if (CollectionUtils.isEmpty(collect)) {
            throw new BusinessException(EmBussinessError.CACHE_1_ERROR);
        }
        if (collect.size() > 1) {
            throw new BusinessException(EmBussinessError.CACHE_2_ERROR);
        }
        this.cacheId = collect.get(0).getName();
        this.cacheIdField = collect.get(0);
        // Lets the reflective get calls in insert, remove and updateByPrimaryKey read a private id
        // field.
        cacheIdField.setAccessible(true);

        //初始化字段缓存
        for (Field field : fields) {
            field.setAccessible(true);
            fieldMap.put(field.getName(), field);
        }
    }


    /**
     * 单条或者多条持久化插入
     *
     * @param ts 插入的实体集合
     * @return 插入成功数量
     */
    public int insert(List<T> ts) {
        // Null or empty input writes nothing and returns 0. Otherwise the result equals the list
        // size, because each single insert returns 1.
        if (CollectionUtils.isEmpty(ts)) {
            return 0;
        }
        return ts.stream()
                .mapToInt(this::insert).sum();
    }

    /**
     * Overwrites any entry with the same id, so the last write wins. For example, a DoorDO whose
     * id field "id" holds 7 goes to "t_DoorDO::id::7". Returns 1 even when reading the id fails
     * and only an error is logged.
     */
    public int insert(T t) {
        Object id;
        try {
            id = cacheIdField.get(t);
            String key = tableName + cacheId + "::" + id;
            valueOperations.set(key, t);
        } catch (IllegalAccessException e) {
            logger.error(EmBussinessError.CACHE_3_ERROR.getErrorMsg());
        }
        return 1;
    }

    public int remove(List<T> ts) {
        // Entities whose id cannot be read are left out. The count is what Redis actually deleted,
        // so removing two entities of which only one was stored returns 1.
        List<String> keys = ts.stream()
                .map(item -> {
                    Object id;
                    try {
                        id = cacheIdField.get(item);
                        return tableName + cacheId + "::" + id;
                    } catch (IllegalAccessException e) {
                        logger.error(EmBussinessError.CACHE_3_ERROR.getErrorMsg());
                    }
                    return null;
                }).filter(Objects::nonNull)
                .collect(Collectors.toList());
        Long delete = redisTemplate.delete(keys);
        return delete.intValue();
    }

    /**
     * 通过实体对象删除一条数据
     *
     * @param t 实体
     * @return 删除条数
     */
    public int remove(T t) {
        return remove(Collections.singletonList(t));
    }

    /**
     * 获取所有实体记录（慎用，不安全）
     */
    public List<T> selectAll() {
        // KEYS walks the whole Redis keyspace. multiGet returns values in the order of that key
        // set, with null for any key that disappeared between the two calls.
        String keyPattern = tableName + cacheId + "::" + "*";
        return valueOperations.multiGet(redisTemplate.keys(keyPattern));
    }

    public T selectByPrimaryKey(Object value) {
        if (value == null) {
            return null;
        }
        // The key uses the value's string form, so 5 and "5" reach the same entry; a missing key
        // returns null.
        String key = tableName + cacheId + "::" + value;
        return (T) valueOperations.get(key);
    }

    public int deleteByPrimaryKey(Object value) {
        if (value == null) {
            // A null id deletes nothing but still reports 1.
            return 1;
        }
        String key = tableName + cacheId + "::" + value;
        Boolean delete = redisTemplate.delete(key);
        if (delete) {
            return 1;
        } else {
            return 0;
        }
    }

    /**
     * 删除表内所有元素
     */
    public int deleteByTable() {
        // This pattern is wider than the one selectAll uses: it removes every key that starts with
        // the table prefix, including keys not written under the id-field segment.
        String key = tableName + "*";
        Long delete = redisTemplate.delete(redisTemplate.keys(key));
        return delete.intValue();
    }

    /**
     * 重置表内元素
     */
    public int reset(List<T> ts) {
        // The delete and the insert run as two separate steps. Readers between them see an empty
        // table, and the result counts only the inserted entities.
        this.deleteByTable();
        return insert(ts);
    }

    public List<T> selectList(QueryWrapper<T> queryWrapper) {
        List<T> entityList = selectAll();
        if (CollectionUtils.isEmpty(entityList)) {
            // An empty store returns null rather than an empty list, so callers must check for
            // null.
            return null;
        }
        Map<String, Object> eqWrapper = queryWrapper.getEqWrapper();
        Map<String, List<?>> inWrapper = queryWrapper.getInWrapper();
        // With no conditions, the list from selectAll is returned unfiltered and may include null
        // entries.
        if (eqWrapper == null && inWrapper == null) {
            return entityList;
        }
        entityList = entityList.stream()
                .filter(Objects::nonNull)
                .map(entity -> {
                    List<Boolean> conditionResults = new LinkedList<>();
                    if (eqWrapper != null) {
                        List<Boolean> collect = eqWrapper.entrySet().parallelStream()
                                .map(eq -> {
                                    try {
                                        // Each key must name a declared field. An unknown name
                                        // leaves field null, and the resulting
                                        // NullPointerException escapes because only
                                        // IllegalAccessException is caught.
                                        Field field = fieldMap.get(eq.getKey());
                                        Object eqObj = field.get(entity);
                                        if (eqObj == null && eq.getValue() == null) {
                                            return true;
                                        }
                                        if (eqObj == null || eq.getValue() == null) {
                                            return false;
                                        }
                                        // Values are compared by their JSON text, so the type
                                        // matters: a Long 42 condition matches a numeric field 42
                                        // ("42") but not a String field "42" ("\"42\"").
                                        if (JSONObject.toJSONString(eq.getValue()).equals(JSONObject.toJSONString(eqObj))) {
                                            return true;
                                        }
                                        return false;
                                    } catch (IllegalAccessException e) {
                                        logger.error("获取实体类属性异常");
                                    }
                                    return false;
                                })
                                .collect(Collectors.toList());
                        conditionResults.addAll(collect);
                    }
                    if (inWrapper != null) {
                        List<Boolean> collect = inWrapper.entrySet().parallelStream()
                                .map(in -> {
                                    // List entries compare by toString against the field's
                                    // toString, e.g. list value 7 matches a numeric field of 7.
                                    List<String> valueList = in.getValue().parallelStream().map(Object::toString).collect(Collectors.toList());
                                    try {
                                        Field field = fieldMap.get(in.getKey());
                                        Object inObj = field.get(entity);
                                        // String.valueOf turns a null field value into "null", so
                                        // it matches only a list entry whose toString is "null".
                                        if (valueList.contains(String.valueOf(inObj))) {
                                            return true;
                                        } else {
                                            return false;
                                        }
                                    } catch (IllegalAccessException e) {
                                        logger.error("获取实体类属性异常");
                                    }
                                    return false;
                                })
                                .collect(Collectors.toList());
                        conditionResults.addAll(collect);
                    }
                    // Conditions are combined with AND: one failed eq or in check drops the
                    // entity.
                    if (conditionResults.contains(false)) {
                        return null;
                    }
                    return entity;
                })
                .filter(Objects::nonNull)
                .collect(Collectors.toList());
        return entityList;
    }

    public T selectOne(QueryWrapper<T> queryWrapper) {
        List<T> ts = selectList(queryWrapper);
        logger.info("===>>{}", JSONObject.toJSONString(ts));
        // Returns null for no match, for an empty store, and for more than one match, which is
        // logged rather than thrown, so callers cannot tell these cases apart.
        if (CollectionUtils.isEmpty(ts)) {
            return null;
        }
        if (ts.size() > 1) {
            logger.error(EmBussinessError.CACHE_4_ERROR.getErrorMsg());
            return null;
        }
        return ts.get(0);
    }

    public T updateByPrimaryKey(T entity) {
        try {
            Object id = cacheIdField.get(entity);
            String key = tableName + cacheId + "::" + id;
            // getAndSet writes the entity even when no entry existed, which creates one, and
            // returns the previous value or null when there was none. A failed id read writes
            // nothing and returns null.
            return (T) valueOperations.getAndSet(key, entity);
        } catch (IllegalAccessException e) {
            logger.error(EmBussinessError.CACHE_3_ERROR.getErrorMsg());
        }
        return null;
    }


}
