package link.qingzhou.entity;

import java.util.List;

import link.qingzhou.redis.mapper.CacheId;
import lombok.Data;

/**
 * The location ids a user may pass, keyed by the user id.
 */
@Data
public class UserLocationDO {

    @CacheId("userId")
    private Long userId;

    private List<Long> locationList;
}
