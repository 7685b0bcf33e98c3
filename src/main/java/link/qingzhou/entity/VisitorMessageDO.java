/*
 * Holds one visitor record as plain fields; Lombok's @Data generates its getters, setters, equals,
 * hashCode and toString.
 */
package link.qingzhou.entity;

import link.qingzhou.redis.mapper.CacheId;
import lombok.Data;

/**
 * 定义类VisitorMessageDO
 */
@Data
public class VisitorMessageDO {
    /**
     * Only this field carries CacheId, and its annotation value matches the field name.
     */
    @CacheId("date")
    private String date;
    private String uuid;
    private String idNum;
    private String image;
    private String name;
    private int sex;
    private String phoneNo;
    /**
     * Lombok accessors share this mutable Date, so changing the returned object changes the
     * record.
     */
    private java.util.Date visitTime;
    private java.util.Date leaveTime;
    private int registerStatus;
    private String address;
    private Long schoolId;
    private String reason;
    private String receptionistName;
    private String customInfoList;
    private String plateNo;
    private String belongings;
    private String remark;
    private String receptionistDepartment;
}
