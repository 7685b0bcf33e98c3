package link.qingzhou.entity;

import lombok.Data;

/**
 * 海康设备配置 (DeviceDO.config 的 JSON)
 */
@Data
public class HkDeviceEntity {
    private String username;
    private String password;
    private String port;
    /**
     * 1: 远程核验 (设备回调网关的 /httpserver 接口), 不设置 SDK 推送
     */
    private Byte verifyModel;
    private boolean supportFace;
    private boolean supportCard;
    private boolean supportTemp;
}
