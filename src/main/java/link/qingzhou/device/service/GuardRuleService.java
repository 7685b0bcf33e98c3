/*
 * Decides whether a user may pass a given access-control device and wraps that decision per user
 * as an AcrState. checkCanpass first requires the device id to be among the user's bound devices
 * or doors, and requires students to have status 1. It then walks every stored guard rule, deny
 * rules first, and returns the allowedPass flag of the first enabled rule whose device, weekday
 * and daily time window fit now and which names one of the user's roles, derived types, groups or
 * departments. Any failure or lack of a match yields false. Rules, bindings and leave records are
 * fetched from the mappers on each call.
 */
package link.qingzhou.device.service;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import link.qingzhou.bo.IdNameBO;
import link.qingzhou.commons.utils.ArrayUtils;
import link.qingzhou.constants.RoleEnum;
import link.qingzhou.entity.DeviceDO;
import link.qingzhou.entity.DoorDO;
import link.qingzhou.entity.GuardRuleDO;
import link.qingzhou.entity.LeaveInfoDO;
import link.qingzhou.entity.UserForDeviceDO;
import link.qingzhou.gateway.notify.CheckCanPass;
import link.qingzhou.mapper.DoorDOMapper;
import link.qingzhou.mapper.GuardRuleDOMapper;
import link.qingzhou.mapper.LeaveInfoDOMapper;
import link.qingzhou.mapper.UserForDeviceDOMapper;
import link.qingzhou.redis.mapper.QueryWrapper;

import lombok.AllArgsConstructor;
import lombok.Data;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;

/**
 * 门禁 逻辑
 */
@Service
public class GuardRuleService implements CheckCanPass {
    private static final Logger logger = LoggerFactory.getLogger(GuardRuleService.class);
    private static final String TAG_GUARD = "guard-rule";
    @Autowired
    private GuardRuleDOMapper guardRuleDOMapper;
    @Autowired
    private UserForDeviceDOMapper userForDeviceDOMapper;
    @Autowired
    private LeaveInfoDOMapper leaveInfoDOMapper;
    @Autowired
    private UserService userService;
    @Autowired
    private DoorDOMapper doorDOMapper;
    boolean dataChanged = false;
    long lastTimestamp = 0;

    /**
     * 通知数据变化
     */
    public void notifyDataChanged() {
        // Only raises the flag; checkCanpass does not read it and reloads the rules from
        // guardRuleDOMapper on every call anyway.
        dataChanged = true;
    }


    /**
     * Returns one AcrState per user row found, so an id with no matching row is simply absent from
     * the result.
     */
    public List<AcrState> getUserAcrState(List<Long> ids, long deviceId) {
        if (CollectionUtils.isEmpty(ids)) {
            // A null or empty id list gives null, not an empty list.
            return null;
        }

        List<UserForDeviceDO> userForDeviceDOList =
                userForDeviceDOMapper.selectList(new QueryWrapper().in("id", ids));
        // Each user is checked independently, so a parallel stream is used, and each check still
        // does its own mapper queries.
        return userForDeviceDOList.parallelStream()
                .map(userForDeviceDO -> new AcrState(userForDeviceDO.getId(), checkCanpass(userForDeviceDO, deviceId)))
                .collect(Collectors.toList());
    }

    /**
     * If no row matches, checkCanpass receives null and the result is AcrState(userId, false).
     */
    public AcrState getUserAcrState(long userId, long deviceId) {
        UserForDeviceDO userForDeviceDO = userForDeviceDOMapper.selectOne(new QueryWrapper().eq("id",userId));
        return new AcrState(userId, checkCanpass(userForDeviceDO, deviceId));
    }

    /**
     * 判断是否允许放行
     *
     * @param deviceId 当前要通行的设备
     */
    @Override
    public boolean checkCanpass(UserForDeviceDO user, long deviceId) {
        // Every exception below is caught and turned into a denial, so callers never see a
        // failure, only false.
        try {
            if (user == null) {
                return false;
            }
            long userId = user.getId();
            // The user's devices are added first, then each door-controller's doors; forEach runs
            // sequentially, so the unsynchronized list is only written from one thread.
            List<Long> deviceIds = Lists.newLinkedList();
            List<DeviceDO> deviceDOList = userService.checkUserToDevice(userId);
            if (!CollectionUtils.isEmpty(deviceDOList)) {
                deviceIds.addAll(deviceDOList.parallelStream().map(DeviceDO::getQzDeviceId)
                        .collect(Collectors.toList()));

                // Doors are tied to their controller by MAC, and only devices whose control equals
                // DeviceDO.DOOR are expanded into doors.
                deviceDOList.forEach(deviceDO -> {
                    if (deviceDO.getControl() == DeviceDO.DOOR) {
                        List<DoorDO> doorDOS = doorDOMapper.selectList(new QueryWrapper().eq("parentDeviceMac", deviceDO.getMac()));
                        if (!CollectionUtils.isEmpty(doorDOS)) {
                            deviceIds.addAll(doorDOS.parallelStream().map(DoorDO::getQzId)
                                    .collect(Collectors.toList()));
                        }
                    }
                });
            }

            // Devices or doors without an id contribute null, which is dropped before the
            // membership test.
            List<Long> boundDeviceIds = deviceIds.stream().filter(Objects::nonNull).collect(Collectors.toList());

            // A device outside the user's bindings is denied before any rule is looked at, and a
            // student whose stuStatus is not 1 is denied next.
            if (!ArrayUtils.contain(boundDeviceIds, deviceId)) {
                logger.error("用户不在当前通行设备上");
                return false;
            }
            //如果是学生，且状态不是在校状态则无法通行
            if (hasRole(user, UserForDeviceDO.ROLE_STUDENT) && user.getStuStatus() != 1) {
                logger.error("用户状态不为在校状态");
                return false;
            }
            // With no rules at all the result is a denial, never a pass.
            List<GuardRuleDO> rules = guardRuleDOMapper.selectAll();
            if (CollectionUtils.isEmpty(rules)) {
                logger.error("用户rules集合为空");
                return false;
            }
            // Orders ascending by allowedPass (false as 0, true as 1), so deny rules are tried
            // before allow rules; the sort is stable, so mapper order is kept within each group.
            Collections.sort(rules, new Comparator<GuardRuleDO>() {
                @Override
                public int compare(GuardRuleDO o1, GuardRuleDO o2) {
                    int o1Int = o1.isAllowedPass() ? 1 : 0;
                    int o2Int = o2.isAllowedPass() ? 1 : 0;
                    return (o1Int - o2Int);
                }
            });

            // Rules that are disabled, name another device, exclude today's weekday or fall
            // outside their time window are skipped, and the loop moves on.
            for (GuardRuleDO rule : rules) {
                if (!rule.isEnableFlag()) {
                    logger.error("门禁规则未使能");
                    continue;
                }
                if (!ArrayUtils.contain(rule.getDeviceIds(), deviceId)) {
                    logger.error("门禁规则设备id不匹配");
                    continue;
                }
                // 校验当前时间 判断当日时间和星期
                {
                    // Calendar numbers the days Sunday=1 through Saturday=7, so a rule's
                    // dayOfWeeks must use that scheme.
                    final int dayOfWeek = Calendar.getInstance().get(Calendar.DAY_OF_WEEK);
                    if (!ArrayUtils.contain(rule.getDayOfWeeks(), dayOfWeek)) {
                        logger.error("门禁规则周天不匹配");
                        continue;
                    }
                }

                {
                    long now = System.currentTimeMillis();
                    // Both bounds are the rule's clock times placed on today's date, truncated to
                    // whole seconds.
                    long begin = todayDate(rule.getTimeBegin());
                    long end = todayDate(rule.getTimeEnd());

                    // Both ends are strict: with begin 08:30:00 and end 17:00:00, 12:00 matches,
                    // but a request at exactly 08:30:00.000 does not. A window that crosses
                    // midnight (begin later than end) can never match.
                    if (now > begin && now < end) // 判断是否在本次时段内
                    {
                        // Within one rule the criteria are tried in a fixed order (roles, derived
                        // types, groups, departments), and the first hit returns that rule's
                        // allowedPass.
                        if (!CollectionUtils.isEmpty(user.getRoles())) {
                            for (IdNameBO role : user.getRoles()) {
                                if (ArrayUtils.contain(rule.getRoleIds(), role.getId())) {
                                    logger.error("用户角色不符合门禁规定角色");
                                    return rule.isAllowedPass();
                                }
                            }
                        }
                        // Types are computed per rule, so the leave lookup in inLeave repeats for
                        // every rule that reaches this point.
                        String[] types = getUserTypes(user);
                        for (String type : types) {
                            if (!CollectionUtils.isEmpty(rule.getUserTypes()) && rule.getUserTypes().contains(type)) {
                                logger.error("用户type不包含门禁指定type,{},{}", types, rule.getUserTypes());
                                return rule.isAllowedPass();

                            }
                        }

                        if (!CollectionUtils.isEmpty(user.getGroups())) {
                            for (IdNameBO userGroup : user.getGroups()) {
                                if (ArrayUtils.contain(rule.getUserGroupIds(), userGroup.getId())) {
                                    logger.error("用户群组不符合");
                                    return rule.isAllowedPass();
                                }
                            }
                        }
                        if (!CollectionUtils.isEmpty(user.getDepts())) {
                            for (IdNameBO dept : user.getDepts()) {
                                if (ArrayUtils.contain(rule.getDeptIdList(), dept.getId())) {
                                    logger.error("用户部门组不符合");
                                    return rule.isAllowedPass();
                                }

                            }
                        }
                    }else {
                        logger.error("门禁规则时段不匹配");
                    }
                }
            }
            // Reached when no rule matched all of its conditions, including when every rule was
            // skipped.
            logger.error("未匹配任何规则，默认不通过");
            return false;
        } catch (Exception e) {
            e.printStackTrace();
            logger.error("canpass\u5f02\u5e38\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014");
            // A pass is never granted on error.
            return false;
        }
    }

    private void logGuardRule(String msg) {
    }

    /**
     * Requires a non-empty role list, then tests the role id against getRolesIds.
     */
    public boolean hasRole(UserForDeviceDO user, long roleId) {
        if (user.getRoles() != null && user.getRoles().size() > 0) {
            if (ArrayUtils.contain(user.getRolesIds(), roleId)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Maps a user to the type strings that rules list in userTypes.
     */
    public String[] getUserTypes(UserForDeviceDO user) {
        List<String> types = new ArrayList<>();
        // Every user carries this type, so a rule listing it matches everyone within its device,
        // day and time window.
        types.add("ALLOW_SCHOOL_ALL_USER_PASS");
        if (user.getRolesIds() != null && user.getRolesIds().contains((long) RoleEnum.ROLE_STUDENT.getValue())) {
            //如果没住宿
            if (user.getAccommodation() == null || !user.getAccommodation()) {
                // A student with null accommodation gets both accommodation types, so either kind
                // of rule can match.
                types.add("ALLOW_NOACCOMMODATION_STUDENT_PASS");
            }
            //如果有住宿
            if (user.getAccommodation() == null || user.getAccommodation()) {
                types.add("ALLOW_ACCOMMODATION_STUDENT_PASS");
            }
        }
        if (inLeave(user)) {
            types.add("ALLOW_SCHOOL_LEAVE_USER_PASS");
        }
        // Example: a boarding student on an active leave yields ALLOW_SCHOOL_ALL_USER_PASS,
        // ALLOW_ACCOMMODATION_STUDENT_PASS and ALLOW_SCHOOL_LEAVE_USER_PASS.
        return types.toArray(new String[types.size()]);
    }

    /**判断当前请假表示是不是允许外出
     */
    public boolean inLeave(UserForDeviceDO user) {
        // A null list means no leave; an empty list falls through the loop to false.
        List<LeaveInfoDO> leaveInfos = leaveInfoDOMapper.selectList(new QueryWrapper().eq("leaveerId", user.getId()));
        if (leaveInfos == null) {
            return false;
        }
        Date now = new Date();
        for (LeaveInfoDO leaveInfo : leaveInfos) {
            if (leaveInfo == null) {
                continue;
            }
            // Only records for this user in leave state 11 count; the id is re-checked against the
            // row as well as in the query.
            if (leaveInfo.getLeaveerId() == user.getId().longValue() && leaveInfo.getLeaveState() == 11) {
                // Start and end are both exclusive, and a null start or end on a matching record
                // throws, which checkCanpass turns into a denial.
                if (now.after(leaveInfo.getStartTime()) && now.before(leaveInfo.getEndTime())) {
                    return true;
                }
            }
        }
        return false;
    }

    private boolean isSecTimeEqual(Date d1, Date d2) {
        if (d1 == null || d2 == null) {
            return false;
        }
        // Milliseconds are dropped from both values, so 12:00:00.100 and 12:00:00.900 compare
        // equal. Null on either side gives false.
        return d1.getTime() / 1000 == d2.getTime() / 1000;
    }

    /**
     * 获取今天日期加上给定时刻（时分秒）的毫秒时间戳，精确到秒
     */
    public long todayDate(Date date) {
        // Uses the default time zone for both the given time and today's date; only the hour,
        // minute and second of the argument are used.
        Date now = new Date();
        now.setHours(date.getHours());
        now.setMinutes(date.getMinutes());
        now.setSeconds(date.getSeconds());
        // Truncates to the second, e.g. a result of 08:30:00.742 becomes 08:30:00.000.
        return (now.getTime() / 1000) * 1000;
    }


    /**
     * Lombok supplies accessors, equals and hashCode, and a constructor taking (userId, enable) in
     * field order.
     */
    @Data
    @AllArgsConstructor
    public static class AcrState {
        long userId;
        boolean enable;
    }
}
