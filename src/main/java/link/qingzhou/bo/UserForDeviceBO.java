package link.qingzhou.bo;

import java.util.List;

import lombok.Data;

/**
 * A user as the cloud returns it; copied into UserForDeviceDO with BeanUtils.copyProperties, so
 * names and types match that class.
 */
@Data
public class UserForDeviceBO {

    private Long id;

    private String name;

    private String schoolCardNum;

    private String avatarUrl;

    private String telephone;

    private List<IdNameBO> roles;

    private List<IdNameBO> depts;

    private List<IdNameBO> groups;

    private List<Long> deviceIds;

    private Boolean accommodation;

    private Integer stuStatus;
}
