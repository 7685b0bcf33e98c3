/*
 * Holds a sub-device's configuration string and its comparison mode, where verifyModel takes the
 * byte codes LOCAL, REMOTE or REMOTE_2.
 */
package link.qingzhou.bo;

import lombok.Data;

@Data
public class SubDeviceConfig {

    /**
     * 使用本地人员数据比对
     */
    public static final byte LOCAL = 0;

    /**
     * 使用设备自带sdk进行人员比对
     */
    public static final byte REMOTE = 1;

    /**
     * 使用远程http接口请求人员比对
     */
    public static final byte REMOTE_2 = 2;

    /**
     * 子设备配置
     */
    String subDeviceConfig;

    /**
     * 比对模式：0-本地 1-远程设备-sdk控制 2-远程设备-http接口控制
     */
    Byte verifyModel;


}
