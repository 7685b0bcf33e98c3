/*
 * Location code id plus its location type id, with Lombok-generated accessors.
 */
package link.qingzhou.bo;

import lombok.Data;

@Data
public class LocationCodeBO {

    private Long id;

    private Long locationTypeId;
}
