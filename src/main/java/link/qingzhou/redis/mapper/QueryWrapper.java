/*
 * Collects equality and membership conditions that RedisBaseMapper.selectList applies in memory
 * and combines with AND. Each map stays null until a condition of its kind is added, and
 * selectList reads null as no condition. Reusing a key replaces its earlier value.
 */
package link.qingzhou.redis.mapper;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.util.CollectionUtils;

public class QueryWrapper<T> {
    private Map<String, Object> eqWrapper;
    private Map<String, List<?>> inWrapper;

    public QueryWrapper<T> eq(String key, Object value) {
        if (eqWrapper == null) {
            eqWrapper = new HashMap<>();
        }
        eqWrapper.put(key, value);
        return this;
    }

    /**
     * A null or empty list is ignored but still leaves an empty map behind. selectList then
     * applies no membership condition, rather than matching nothing.
     */
    public QueryWrapper<T> in(String key, List<?> value) {
        if (inWrapper == null || inWrapper.size() == 0) {
            inWrapper = new HashMap<>();
        }
        if (CollectionUtils.isEmpty(value)) {
            return this;
        }
        inWrapper.put(key, value);
        return this;
    }

    public Map<String, Object> getEqWrapper() {
        return eqWrapper;
    }

    public Map<String, List<?>> getInWrapper() {
        return inWrapper;
    }
}
