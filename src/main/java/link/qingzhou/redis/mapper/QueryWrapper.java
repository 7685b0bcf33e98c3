package link.qingzhou.redis.mapper;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.util.CollectionUtils;

public class QueryWrapper<T> {
    private Map<String, Object> eqWapper;
    private Map<String, List<?>> inWapper;

    /**
     * Conditions combine with AND; repeating a key replaces its earlier value. A null value
     * matches only rows whose field is null.
     */
    public QueryWrapper<T> eq(String key, Object velue) {
        if (eqWapper == null) {
            eqWapper = new HashMap<>();
        }
        eqWapper.put(key, velue);
        return this;
    }

    /**
     * A null or empty list adds no condition, leaving that key unconstrained.
     */
    public QueryWrapper<T> in(String key, List<?> velue) {
        if (inWapper == null || inWapper.size() == 0) {
            inWapper = new HashMap<>();
        }
        if (CollectionUtils.isEmpty(velue)) {
            return this;
        }
        inWapper.put(key, velue);
        return this;
    }

    public Map<String, Object> getEqWapper() {
        return eqWapper;
    }

    public Map<String, List<?>> getInWapper() {
        return inWapper;
    }
}
