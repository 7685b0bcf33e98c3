package link.qingzhou.entity;

import com.alibaba.fastjson.annotation.JSONField;

import java.util.List;
import java.util.stream.Collectors;

import link.qingzhou.bo.IdNameBO;
import link.qingzhou.constants.RoleEnum;
import link.qingzhou.redis.mapper.CacheId;
import lombok.Data;

/**
 * A school user as cached for the devices, keyed by the user id. Users without a school card get
 * the card number "ID" + id on the devices (createCardNum), which parseUserId turns back.
 */
@Data
public class UserForDeviceDO {

    public static final long ROLE_STUDENT = RoleEnum.ROLE_STUDENT.getValue();

    private static final String CARD_PREFIX = "ID";

    @CacheId("id")
    private Long id;

    private String name;

    private String schoolCardNum;

    private String avatarUrl;

    private String telephone;

    private List<IdNameBO> roles;

    private List<IdNameBO> depts;

    private List<IdNameBO> groups;

    /**
     * 宿舍等放行设备id
     */
    private List<Long> deviceIds;

    /**
     * 是否住宿
     */
    private Boolean accommodation;

    /**
     * 学生状态，1 在校
     */
    private Integer stuStatus;

    /**
     * Ids of roles; null when roles is null.
     */
    @JSONField(serialize = false)
    public List<Long> getRolesIds() {
        return roles == null ? null : roles.stream().map(IdNameBO::getId).collect(Collectors.toList());
    }

    /**
     * Name of the first department, or null when the user has none.
     */
    @JSONField(serialize = false)
    public String getSingleDeptName() {
        return depts == null || depts.isEmpty() ? null : depts.get(0).getName();
    }

    public static String createCardNum(Long id) {
        return CARD_PREFIX + id;
    }

    public static boolean isManualSetCardNum(String cardNum) {
        return cardNum != null && cardNum.startsWith(CARD_PREFIX);
    }

    /**
     * The user id in a card number made by createCardNum; 0 for any other card number.
     */
    public static long parseUserId(String cardNum) {
        if (!isManualSetCardNum(cardNum)) {
            return 0;
        }
        try {
            return Long.parseLong(cardNum.substring(CARD_PREFIX.length()));
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
