/*
 * Lists device manufacturers, each with a numeric id and a display description, and looks one up
 * by id.
 */
package link.qingzhou.constants;

/**
 * 设备厂商
 */
public enum DeviceFactoryEnum {

    HIK_VISION(1,"海康威视"),
    QINGZHOU_LINK(2,"云帆"),
    YUN_QI(3,"海清"),
    JU_LONG(4,"巨龙"),
    AF_PUSH(5,"安防中控"),
    ;

    private Integer id;
    private String desc;

    DeviceFactoryEnum(Integer id,String desc ){
        this.id = id; this.desc = desc;
    }

    public Integer getId() {
        return id;
    }

    public String getDesc() {
        return desc;
    }

    /**
     * Compares ids with equals, so a null or unmatched id returns null; for example 4 gives
     * JU_LONG.
     */
    public static DeviceFactoryEnum getById(Integer id){
        for (DeviceFactoryEnum value : values()) {
            if (value.id.equals(id)) {
                return value;
            }
        }
        return null;
    }

}
