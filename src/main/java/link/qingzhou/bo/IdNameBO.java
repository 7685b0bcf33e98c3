/*
 * Plain id-and-name pair with accessors generated by Lombok @Data.
 */
package link.qingzhou.bo;

import lombok.Data;

@Data
public class IdNameBO {

    private Long id;

    private String name;
}
