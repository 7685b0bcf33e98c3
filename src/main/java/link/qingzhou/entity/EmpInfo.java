package link.qingzhou.entity;

import lombok.Data;

/**
 * 下发到海康设备的人员卡: 卡号、姓名、工号 (用户 id); password 存人脸 id
 */
@Data
public class EmpInfo {
    private String empCode;
    private String empName;
    private int employeeNo;
    private String password;
    private String imgUrl;
}
