package link.qingzhou.entity;

import link.qingzhou.redis.mapper.CacheId;
import lombok.Data;

@Data
public class NotifyMessageDO {
    // values for status
    public static final byte ENTRY = 0, TEMP = 1;

    @CacheId("id")
    private String id;
    private DeviceDO deviceDO;
    private Long userId;
    private boolean notifyStatus;
    private String cardNum;
    /**
     * Boxed, so it can be null.
     */
    private Float tempF;
    /**
     * Holds ENTRY or TEMP, the constants defined above.
     */
    private byte status;
    private long ts;
}
