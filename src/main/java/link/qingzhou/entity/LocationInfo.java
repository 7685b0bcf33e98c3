/*
 * Plain Lombok holder for a single school id value.
 */
package link.qingzhou.entity;

import lombok.Data;

@Data
public class LocationInfo {

    private int schoolId;
}
