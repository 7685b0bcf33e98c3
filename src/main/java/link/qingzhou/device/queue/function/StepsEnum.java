/*
 * Names the work steps, each with a key and a Chinese description; every key except end's equals
 * the name of a FunctionConstant step field, and end has an empty key and description. The setters
 * change the single shared enum constant for all its users.
 */
package link.qingzhou.device.queue.function;

public enum StepsEnum {
    CACHE_DEVICE_SYN_FUNCTION("CACHE_DEVICE_SYN_FUNCTION", "缓存与设备同步数据"),
    USER_DEVICE_SYN_FUNCTION("USER_DEVICE_SYN_FUNCTION", "单个用户与设备同步数据"),
    USER_LIST_DEVICE_SYN_FUNCTION("USER_LIST_DEVICE_SYN_FUNCTION", "多个用户与设备同步数据"),
    DEVICE_SYN_BLACK_FUNCTION("DEVICE_SYN_BLACK_FUNCTION", "刷新设备的黑白名单"),
    CHECK_TIME_FUNCTION("CHECK_TIME_FUNCTION", "校对设备时间"),
    LOAD_REGISTER_DEVICE("LOAD_REGISTER_DEVICE", "设备重新激活"),
    DEVICE_SYN_GUARD_RULES_FUNCTION("DEVICE_SYN_GUARD_RULES_FUNCTION", "刷新用户的黑白名单属性（需传入属性）"),
    DEVICE_LOGOUT("DEVICE_LOGOUT", "设备登出"),
    end("", "");
    private String key;
    private String desc;

    StepsEnum(String key, String desc) {
        this.key = key;
        this.desc = desc;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getDesc() {
        return desc;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }
}
