/*
 * Catalogues concrete device models, each tying a numeric id and a model string to a device type,
 * a manufacturer, a description and a map of configuration fields. Each constant builds its config
 * map once through the nested fluent builder, and the map keeps insertion order. A stored model
 * string is turned back into its constant through getByModel.
 */
package link.qingzhou.constants;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 *根据设备类型和设备 厂家识别 操作设备适配器
 */
public enum DeviceModelEnum {

    /**
     * Config map keys are display labels and values are field names; the order of the put calls is
     * the order the LinkedHashMap returns them in.
     */
    HK_ACCESS_CONTROL(1,"HK_ACCESS_CONTROL", DeviceTypeEnum.ACCESS_CONTROL,DeviceFactoryEnum.HIK_VISION,"海康人脸门禁业务模块",new MapEntityFactory<String,String>(new LinkedHashMap<>()).put("用户名","username").put("密码","password").put("端口","port").put("校验方式","verifyModel").build()),
    YQ_FACE_CONTROL(2,"YQ_ACCESS_CONTROL", DeviceTypeEnum.ACCESS_CONTROL,DeviceFactoryEnum.YUN_QI,"海清人脸门禁模块",new MapEntityFactory<String,String>(new LinkedHashMap<>()).put("用户名","username").put("密码","password").put("端口","port").put("校验方式","verifyModel").build()),
    HK_ACCESS_HOST(3,"HK_ACCESS_HOST",DeviceTypeEnum.ACCESS_HOST,DeviceFactoryEnum.HIK_VISION,"海康门禁主机",new MapEntityFactory<String,String>(new LinkedHashMap<>()).put("用户名","username").put("密码","password").put("端口","port").build()),
    HK_NVR(4,"HK_NVR", DeviceTypeEnum.NVR_DEVICE,DeviceFactoryEnum.HIK_VISION,"海康NVR",new MapEntityFactory<String,String>(new LinkedHashMap<>()).put("用户名","username").put("密码","password").put("端口","port").build()),
    /**
     * This model declares no config fields, so its map is empty rather than null.
     */
    JL_ACCESS_HOST(5,"JL_ACCESS_HOST",DeviceTypeEnum.ACCESS_HOST,DeviceFactoryEnum.JU_LONG,"巨龙门禁主机",new MapEntityFactory<String,String>(new LinkedHashMap<>()).build()),
    /**
     * Unlike the others, this map holds an SN field and a SEND entry whose value is a path prefix
     * ending in "SN=".
     */
    AF_ACCESS_CONTROL(6,"AF_ACCESS_CONTROL", DeviceTypeEnum.ACCESS_CONTROL,DeviceFactoryEnum.AF_PUSH,"安防门禁一体机      ",new MapEntityFactory<String,String>(new LinkedHashMap<>()).put("SN","SN").put("SEND","/iclock/initDevice?SN=").build()),
    HK_VISIT(7,"HK_VISIT",DeviceTypeEnum.QL_FK,DeviceFactoryEnum.HIK_VISION,"海康访客机",new MapEntityFactory<String,String>(new LinkedHashMap<>()).put("用户名","username").put("密码","password").put("端口","port").build()),
    ;
    private Integer id;
    private String model;
    private DeviceTypeEnum typeEnum;
    private DeviceFactoryEnum factoryEnum;
    private Map<String,String> deviceConfigEntity;
    private String desc;

    public Integer getId() {
        return id;
    }

    public String getModel() {
        return model;
    }

    public DeviceTypeEnum getTypeEnum() {
        return typeEnum;
    }

    public DeviceFactoryEnum getFactoryEnum() {
        return factoryEnum;
    }

    DeviceModelEnum(Integer id, String model, DeviceTypeEnum typeEnum, DeviceFactoryEnum factoryEnum, String desc,Map<String,String> deviceConfigEntity){
        this.id=id;
        this.model=model;
        this.typeEnum=typeEnum;
        this.factoryEnum=factoryEnum;
        this.deviceConfigEntity = deviceConfigEntity;
        this.desc = desc;
    }


    /**
     * Matches on the model field, not the constant name, so "YQ_ACCESS_CONTROL" returns
     * YQ_FACE_CONTROL; an unknown or null string returns null.
     */
    public static DeviceModelEnum getByModel(String model){
        for (DeviceModelEnum value : values()) {
            if(value.model.equals(model)){
                return value;
            }
        }
        return null;
    }

    /**
     * put adds to the supplied map and returns the builder for chaining, and build hands back that
     * same map instance rather than a copy.
     */
    public static class MapEntityFactory<K,V> {
        private Map<K,V> map;
        public MapEntityFactory(Map<K, V> map) {
            this.map = map;
        }

        public MapEntityFactory<K,V> put (K k,V v){
            map.put(k,v);
            return this;
        }

        public Map<K, V> build() {
            return map;
        }
    }

    public Map<String, String> getDeviceConfigEntity() {
        return deviceConfigEntity;
    }

    /**
     * An enum constant is a single shared instance, so replacing its map here changes what every
     * caller of this constant sees.
     */
    public void setDeviceConfigEntity(Map<String, String> deviceConfigEntity) {
        this.deviceConfigEntity = deviceConfigEntity;
    }

    public String getDesc() {
        return desc;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }
}
