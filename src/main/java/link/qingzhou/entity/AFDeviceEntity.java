package link.qingzhou.entity;

import lombok.Data;

/**
 * 业务设备实体类
 */
@Data
public class AFDeviceEntity {

    /**
     * 人脸是否可选
     */
    private boolean supportFace = true;
    /**
     * 刷卡是否可选
     */
    private boolean supportCard = true;

    /**
     * 测温是否可选
     */
    private boolean supportTemp = false;
}
