/*
 * Minimal user record of id and name, with Lombok-generated accessors.
 */
package link.qingzhou.bo;

import lombok.Data;

@Data
public class UserBO {

    private Long id;

    private String name;
}
