package link.qingzhou.bo;

import java.util.Date;

import link.qingzhou.redis.mapper.CacheId;
import lombok.Data;

/**
 * One face of a user, keyed by the face id.
 */
@Data
public class UserFaceBO {

    @CacheId("id")
    private Long id;

    private Long userId;

    /**
     * 设备下载人脸的地址（同步后为网关本地地址）
     */
    private String userfaceImg;

    /**
     * 云端原始人脸地址
     */
    private String sourcefaceImg;

    /**
     * 本地人脸文件路径
     */
    private String facePath;

    private String imgMd5;

    private Date updateTime;

    private String faceFeature;
}
