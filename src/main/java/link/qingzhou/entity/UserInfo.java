/*
 * Person fields for a remote-check reply; JSON keys equal the field names.
 */
package link.qingzhou.entity;

import lombok.Data;

/**
 * 远程核验应答中的人员信息
 */
@Data
public class UserInfo {
    private int faceDateType;
    private String face_picurl;
    private String cardNum;
    private String name;
    private int gender;
}
