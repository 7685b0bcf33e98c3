package link.qingzhou.entity;

import lombok.Data;

/**
 * The gateway's school; id stays 0 until the gateway is registered to a school.
 */
@Data
public class SchoolInfo {

    private long id;

    private String deptName;
}
