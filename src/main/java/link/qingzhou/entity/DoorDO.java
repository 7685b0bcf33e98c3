package link.qingzhou.entity;

import link.qingzhou.redis.mapper.CacheId;
import lombok.Data;

/**
 * A door of an access host, or a channel of an NVR, keyed by its own MAC "<parent MAC>_DOOR_<n>"
 * (or "_CAMERA_<n>"), where n = serialNumber + 1.
 */
@Data
public class DoorDO {

    @CacheId("mac")
    private String mac;

    /**
     * 云端设备id
     */
    private Long qzId;

    private String parentDeviceMac;

    private String ip;

    private String name;

    /**
     * 门序号，从0开始
     */
    private int serialNumber;

    public static String returnMac(String parentMac, int i) {
        return parentMac + "_DOOR_" + (i + 1);
    }

    /**
     * The serial number in a door or channel MAC: "AA_DOOR_1" and "AA_CAMERA_1" give 0.
     */
    public static int returnDoorSN(String mac) {
        return Integer.parseInt(mac.substring(mac.lastIndexOf('_') + 1)) - 1;
    }
}
