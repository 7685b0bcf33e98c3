/*
 * fastjson reads the capitalized keys into these fields; a missing DeviceID leaves the int at 0.
 */
package link.qingzhou.entity;

import com.alibaba.fastjson.annotation.JSONField;

import lombok.Data;

/**
 * GetSysParam 返回的 info
 */
@Data
public class DeviceInfo {

    @JSONField(name = "DeviceID")
    private int deviceID;

    @JSONField(name = "Version")
    private String version;

    @JSONField(name = "Name")
    private String name;
}
