/*
 * Id and name pair; Lombok @Data supplies accessors and equality.
 */
package link.qingzhou.entity;

import lombok.Data;

@Data
public class DeviceFactoryDO {

    private Integer id;

    private String name;
}
