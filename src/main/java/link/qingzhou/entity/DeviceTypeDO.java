/*
 * Id and type name pair; Lombok @Data generates its accessors.
 */
package link.qingzhou.entity;

import lombok.Data;

@Data
public class DeviceTypeDO {

    private Integer id;

    private String type;
}
