/*
 * Carries one notification for a user and device, with card number, temperature, face image,
 * status byte and timestamp, and id marked @CacheId.
 */
package link.qingzhou.entity;

import link.qingzhou.redis.mapper.CacheId;
import lombok.Data;

@Data
public class NotifyMessageDO {

    /**
     * ENTRY and TEMP are byte constants 0 and 1, the same type as status.
     */
    public static final byte ENTRY = 0;

    public static final byte TEMP = 1;

    @CacheId("id")
    private String id;

    private DeviceDO deviceDO;

    private Long userId;

    private boolean notifyStatus;

    private String cardNum;

    private Float tempF;

    private byte status;

    private long ts;

    private String faceImg;

}
