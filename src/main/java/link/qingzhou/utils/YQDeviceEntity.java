/*
 * Holds a device's login (username, password, port), its verify mode, and the face, card and
 * temperature switches, each on by default.
 */
package link.qingzhou.utils;

import lombok.Data;

/**
 * 海清设备配置（DeviceDO.config）
 */
@Data
public class YQDeviceEntity {

    private String username;

    private String password;

    private String port;

    /**
     * 校验方式：1、2 时由网关判断是否通行
     */
    private Byte verifyModel;

    private boolean supportFace = true;

    private boolean supportCard = true;

    private boolean supportTemp = true;
}
