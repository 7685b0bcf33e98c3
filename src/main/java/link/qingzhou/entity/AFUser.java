/*
 * Plain string fields only; Lombok @Data generates getters, setters, equals and toString.
 */
package link.qingzhou.entity;

import lombok.Data;

/**
 * 安防设备查询返回的用户记录
 */
@Data
public class AFUser {
    private String uid;
    private String name;
    private String pin;
    /**
     * 设备密码字段，保存人脸ID
     */
    private String password;
    private String cardNo;
}
