/*
 * Enumerates device categories by numeric id with a description and resolves an id back to its
 * category.
 */
package link.qingzhou.constants;

/**
 *  设备类型
 */
public enum DeviceTypeEnum {
    ACCESS_CONTROL(1,"门禁一体机"),
    ACCESS_HOST(2,"门禁主机（刷卡机）"),
    NVR_DEVICE(3,"监控设备，只同步人脸库，只做实时监控"),
    QL_FK(4,"海康访客机"),
    END(999,"结束");

    private Integer id;
    private String desc;

    DeviceTypeEnum(Integer id, String desc){
        this.id = id;
        this.desc = desc;
    }

    public Integer getId() {
        return id;
    }

    public String getDesc() {
        return desc;
    }

    /**
     * Scans with equals; a null or unlisted id returns null, so 3 gives NVR_DEVICE and 999 gives
     * END.
     */
    public static DeviceTypeEnum getById(Integer id){
        for (DeviceTypeEnum value : values()) {
            if(value.id.equals(id)){
                return value;
            }
        }
        return null;
    }
}
