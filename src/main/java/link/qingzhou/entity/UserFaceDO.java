/*
 * Links a user id, marked @CacheId, to a school card number and that user's list of face records.
 */
package link.qingzhou.entity;

import java.util.List;

import link.qingzhou.bo.UserFaceBO;
import link.qingzhou.redis.mapper.CacheId;
import lombok.Data;

@Data
public class UserFaceDO {

    @CacheId("userId")
    private Long userId;

    private String schoolCardNum;

    private List<UserFaceBO> userFaceBOList;

}
