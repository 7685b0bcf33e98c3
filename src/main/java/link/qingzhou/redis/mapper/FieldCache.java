/*
 * Indexes a class's own declared fields by name, leaving inherited fields out. Callers then pick
 * fields in order through chained add calls, which build two parallel lists: position i in fields
 * belongs to position i in keys.
 */
package link.qingzhou.redis.mapper;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FieldCache  {
    private static final Logger logger = LoggerFactory.getLogger(FieldCache.class);


    public List<Field> fields = new LinkedList<>();

    public List<String> keys = new LinkedList<>();

    private final Class<?> classType;

    private Map<String, Field> fieldMap = new HashMap<>();

    public FieldCache(Class<?> classType) {
        this.classType = classType;
        Field[] fields = this.classType.getDeclaredFields();
        if (fields.length == 0) {
            return;
        }
        for (Field field : fields) {
            String name = field.getName();
            fieldMap.put(name, field);
        }
    }

    /**
     * A name that the class does not declare still adds its name to keys but adds null to fields,
     * so both lists stay the same length.
     */
    public FieldCache add(String fieldName) {
        Field field = fieldMap.get(fieldName);
        fields.add(field);
        keys.add(fieldName);

        return this;
    }


}
