/*
 * Lombok @Data generates accessors; @CacheId marks id, a primitive long that defaults to 0, as the
 * key.
 */
package link.qingzhou.entity;

import java.util.Date;

import link.qingzhou.redis.mapper.CacheId;
import lombok.Data;

/**
 * 请假记录
 */
@Data
public class LeaveInfoDO {

    @CacheId("id")
    private long id;

    /**
     * 请假人id
     */
    private long leaveerId;

    /**
     * 请假状态，11 生效
     */
    private int leaveState;

    /**
     * Both times are java.util.Date values, carrying date and time together.
     */
    private Date startTime;

    private Date endTime;
}
