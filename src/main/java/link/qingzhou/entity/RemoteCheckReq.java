/*
 * Holder for a device's remote verification call. With no JSONField annotations, JSON keys equal
 * the field names, and temperature arrives as text.
 */
package link.qingzhou.entity;

import lombok.Data;

/**
 * 设备远程核验请求 (/httpserver/remoteCheck)
 */
@Data
public class RemoteCheckReq {
    private Integer serialNo;
    /**
     * 设备序列号的末尾部分
     */
    private String sn;
    private String userNo;
    private String cardNo;
    private String name;
    private String temperature;
    /**
     * 0 正常, 1 过高, 其它 过低
     */
    private Integer temperatureAbnormal;
    private String picture;
}
