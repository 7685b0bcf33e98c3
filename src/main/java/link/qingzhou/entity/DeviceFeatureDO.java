package link.qingzhou.entity;

import lombok.Data;

/**
 * One ability in the JSON array a driver returns from getDeviceAbility.
 */
@Data
public class DeviceFeatureDO {

    private String name;
}
