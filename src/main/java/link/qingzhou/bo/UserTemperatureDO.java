/*
 * Holds the user, time, submitter type and id, plus the reading as a float.
 */
package link.qingzhou.bo;

import java.util.Date;

import lombok.Data;

/**
 * 体温上报记录
 */
@Data
public class UserTemperatureDO {

    private Long userId;

    private Date createTime;

    private String submitterType;

    private Long submitterId;

    private Float tempF;
}
