/*
 * Jackson-mapped envelope that pairs an operator name with an untyped info payload.
 */
package link.qingzhou.entity;

import com.fasterxml.jackson.annotation.JsonProperty;

import lombok.Data;

@Data
public class CommonEntity {

    /**
     * operator : VisitorRear_0
     * info : {"DeviceID": 1}
     */
    private String operator;

    private Object info;

    /**
     * Without this annotation, Jackson would expect the JSON key sanpPic.
     */
    @JsonProperty(value = "SanpPic")
    private String sanpPic;

}
