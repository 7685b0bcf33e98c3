package link.qingzhou.entity;

import lombok.Data;

/**
 * NVR 人脸库中的一张图片: PID 图片 id, FDID 人脸库 id
 */
@Data
public class NVRFaceData {
    private String name;
    private String PID;
    private String FDID;
    private Long userId;
    private Long faceId;
}
