/*
 * Carries a cached and a device-side UserForDeviceDO together, with accessors generated by Lombok
 * @Data.
 */
package link.qingzhou.dto;

import link.qingzhou.entity.UserForDeviceDO;
import lombok.Data;

@Data
public class CacheUserAndDeviceUserModel {
    private UserForDeviceDO cacheUser;
    private UserForDeviceDO deviceUser;
}
