package link.qingzhou.entity;

import java.util.Map;

import link.qingzhou.redis.mapper.CacheId;
import lombok.Data;

/**
 * Per-MAC settings of a device or door, such as detectUserCbUrl.
 */
@Data
public class DeviceConfigDO {

    @CacheId("mac")
    private String mac;

    private Map<String, String> config;
}
