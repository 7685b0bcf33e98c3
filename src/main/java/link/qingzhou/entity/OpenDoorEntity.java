/*
 * Body for a remote door-open call. fastjson reads and writes each field under the capitalized key
 * in its JSONField annotation, so DeviceID on the wire maps to deviceId here.
 */
package link.qingzhou.entity;

import com.alibaba.fastjson.annotation.JSONField;

import lombok.Data;

/**
 * 远程开门（OpenDoor / OpenDoorShow）
 */
@Data
public class OpenDoorEntity {

    @JSONField(name = "DeviceID")
    private Integer deviceId;

    @JSONField(name = "Chn")
    private Integer chn;

    /**
     * 1 开门，0 禁止通行
     */
    @JSONField(name = "Status")
    private Integer status;

    @JSONField(name = "LidId")
    private Integer lidId;

    @JSONField(name = "Temperature")
    private Double temperature;

    @JSONField(name = "Msg")
    private String msg;
}
