/*
 * Heartbeat report holding a device's ID, IP, MAC address and time.
 */
package link.qingzhou.entity;

import com.alibaba.fastjson.annotation.JSONField;

import java.util.Date;

import link.qingzhou.entity.serializer.NumDeSerializer;
import lombok.Data;

@Data
public class HeartEntity {

    /**
     * DeviceID is converted by NumDeSerializer instead of fastjson's default handling.
     */
    @JSONField(deserializeUsing= NumDeSerializer.class)
    private Integer DeviceID;

    private String Ip;

    private String MacAddr;

    private Date Time;

}
