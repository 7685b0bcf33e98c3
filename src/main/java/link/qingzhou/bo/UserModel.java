/*
 * Extends UserBO with names, roles, department, dormitory, face and WeChat fields; equals and
 * hashCode ignore the parent's fields, and Jackson leaves out null fields.
 */
package link.qingzhou.bo;

import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString
@EqualsAndHashCode(callSuper = false)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class UserModel extends UserBO {

    private String genderName;

    /**
     * Starts as an empty list, so it is serialised even when no roles are set, unlike the null
     * fields.
     */
    private List userRoles = new ArrayList();

    private String roleNames;

    private List roles;

    private String password;

    private Long deptId;

    private String deptName;

    @Deprecated
    private Long userFaceId;

    private List<Long> userFaceIds;

    private List<DepartmentBO> depts;

    private Long dormRoom;

    private Long dormitorie;

    private Byte studentStatus;

    private Date stateUpdateTime;

    private List<UserFaceBO> faces;

    private String wxOpenId;

    private Object wxAccountDO;

    private List schools;
}
