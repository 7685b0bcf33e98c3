/*
 * Holds one filter rule as a Lombok @Data bean, with generated accessors, equals and hashCode;
 * allowedPass selects between restricting and letting through.
 */
package link.qingzhou.entity;

import com.alibaba.fastjson.annotation.JSONField;

import java.util.Date;
import java.util.List;

import link.qingzhou.redis.mapper.CacheId;
import lombok.Data;

/**
 * 过滤规则
 *
 */
@Data
public class GuardRuleDO {

    @CacheId("schoolPeroidId")
    long schoolPeroidId;

    /**
     * 用户组
     */
    List<Long> userGroupIds;

    /**
     * 角色
     */
    List<Long> roleIds;

    /**
     * 周几
     */
    List<Integer> dayOfWeeks;

    /**
     * 用户类型
     */
    List<String> userTypes;

    /**
     * 部门
     */
    private List<Long> deptIdList;

    /**
     * 限制、放行
     */
    boolean allowedPass;


    /**
     * fastjson reads and writes timeBegin as text in this 24-hour, to-the-second pattern, and
     * timeEnd uses the same one.
     */
    @JSONField(format = "yyyy-MM-dd HH:mm:ss")
    Date timeBegin;

    @JSONField(format = "yyyy-MM-dd HH:mm:ss")
    Date timeEnd;

    List<Long> deviceIds;

    boolean enableFlag;

    String title;
}
