/*
 * Describes a device model: factory, model name and version, description, device type and a
 * string-to-string config template. Lombok generates accessors; setModel is a plain assignment.
 */
package link.qingzhou.entity;

import java.util.Map;

import lombok.Data;

@Data
public class DeviceModelDO {

    private Integer factoryId;
    /**
     * 工厂描述
     */
    private String factoryDesc;

    /**
     * 设备型号 如hkws_index_v1
     */
    private String model;

    /**
     * config Model
     */
    private Map<String, String> deviceConfigModel;

    /**
     * 设备型号版本 如0.0.1
     */
    private String version;

    /**
     * 描述
     */
    private String desc;

    /**
     * 设备类型： 人脸机,灯机。。。
     */
    private String modeDeviceName;


    public void setModel(String model) {
        this.model = model;
    }
}
