/*
 * Holds one device's record: identity, model and version, network address, online and login state,
 * JSON config and door count. Lombok @Data generates the accessors, but the name setter and the
 * two Boolean getters are written by hand to cut long names and turn null into false. The mac
 * field carries the CacheId marker, and the constants name config keys, face-search scopes and
 * control types.
 */
package link.qingzhou.entity;

import java.io.Serializable;
import java.util.Date;
import java.util.List;

import link.qingzhou.redis.mapper.CacheId;
import lombok.Data;

@Data
public class DeviceDO implements Serializable {
    /*
     *config  内容
     */
    public static final String DEVICE_CONFIG = "device";
    public static final String DOOR_CONFIG = "door";
    public static final String DEVICE_CONFIG_LOCATION = "location";

    /**面搜模式  - 搜本宿舍人员 */
    public static final String FACESEARCHMODE_DORM  = "dorm";
    /** 面搜模式 - 搜全校人员**/
    public static final String FACESEARCHMODE_SCHOOL = "school";

    private Long qzDeviceId;

    /*
     *设备名称
     */
    private String name;

    /*
     *设备底层开门版本包号
     */
    private String basePackageName;

    /*
     *设备底层开门版本包号
     */
    private String basePackageVersion;

    /*
     *设备安装时间
     */
    private Date installTime;

    /*
     *设备厂商 :工厂名字简写
     */
    private String manufacture;

    /*
     *设备型号  : 如hkws_index
     */
    private String model;

    /*
     *设备序列号
     */
    private String sn;

    /*
     * 设备型号描述
     */
    private String modelName;


    /*
     *设备版本  :如0.1.8
     */
    private String modelVersion;

    /*
     *设备厂商id
     */
    private Integer factoryId;

    /*
     * 设备mac地址
     */
    @CacheId(value = "mac")
    private String mac;

    /*
     * 设备登陆状态
     */
    private Boolean loginStatus;


    /*
     * 面搜模式:学校(school)\宿舍(dorm)
     */
    private String faceSearchMode;

    /*
     *设备是否在线
     */
    private Boolean online;

    /*
     *设备ip
     */
    private String ip;

    /*
     * 设备的config json
     */
    private String config;

    /*
     *设备对应locationCode表中的id
     */
    private Long locationCodeId;

    /*
     * 设备的开门点个数
     */
    private int doorSize;

    /*
     * 通道IP列表，索引和通道对应（索引从0开始）
     */
    private List<String> channelIps;

    /**
     * These are the values of the control field; its comment covers 0 and 1, and 2 is NVR.
     */
    public static final int DEVICE  = 0;
    public static final int DOOR  = 1;
    public static final int NVR  = 2;
    /**设备控制类型，0 设备(直接用ip通讯等)， 1 门(用设备id控制单个门) */
    private int control;

    /** 设备型号类型 */
    private Integer typeId;

    /** 设备是否启用 */
    private Boolean isEnable = true;

    /**
     * Keeps at most the first 16 characters, so a 20-character name keeps only its first 16. A
     * null name throws NullPointerException from length().
     */
    public void setName(String name) {
        if (name.length()>16) {
            this.name = name.substring(0,16);
        }else {
            this.name = name;
        }
    }

    /**
     * Reports a login status that was never set as false, so callers can unbox it without a null
     * check.
     */
    public Boolean getLoginStatus() {
        if (this.loginStatus == null) {
            return false;
        }
        return this.loginStatus;
    }

    /**
     * Uses the same null-to-false rule for the online flag.
     */
    public Boolean getOnline() {
        if (this.online == null) {
            return false;
        }
        return this.online;
    }

    public DeviceDO() {
    }

    /**
     * Only the MAC is set. The other fields keep their defaults, so control is 0 (DEVICE) and
     * isEnable is true.
     */
    public DeviceDO(String mac) {
        this.mac = mac;
    }
}
