package link.qingzhou.bo;

import java.util.Date;
import java.util.List;

import lombok.Data;

/**
 * A device record in the cloud; childs are the gateway's sub-devices.
 */
@Data
public class DeviceBO {

    private Long id;

    private Long deviceId;

    private Long parentId;

    private String name;

    private String mac;

    private String ip;

    private String sn;

    /**
     * JSON 配置
     */
    private String config;

    private Long locationCodeId;

    private String basePackageName;

    private String basePackageVersion;

    private Date installTime;

    private String manufacture;

    private String model;

    private List<DeviceBO> childs;
}
