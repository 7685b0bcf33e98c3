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

import lombok.Data;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;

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

    public void notifyDataChanged() {
        this.dataChanged = true;
    }

    public List<AcrState> getUserAcrState(List<Long> ids, long deviceId) {
        // A null or empty id list returns null, not an empty list.
        if (CollectionUtils.isEmpty(ids)) {
            return null;
        }

        // Ids with no user row are left out of the result. Collecting to a list keeps the order
        // the mapper returned.
        List<UserForDeviceDO> userForDeviceDOList = userForDeviceDOMapper.selectList(new QueryWrapper().in("id", ids));
        List<AcrState> acrStateList = userForDeviceDOList.parallelStream().map((UserForDeviceDO userForDeviceDO) -> {
            return new AcrState(userForDeviceDO.getId(), checkCanpass(userForDeviceDO, deviceId));
        }).collect(Collectors.toList());

        return acrStateList;
    }


    public AcrState getUserAcrState(long userId, long deviceId) {
        UserForDeviceDO userForDeviceDO = userForDeviceDOMapper.selectOne(new QueryWrapper().eq("id", userId));

        // A user who is not found gets enable = false, but the requested id is still reported.
        return new AcrState(userId, checkCanpass(userForDeviceDO, deviceId));
    }

    public boolean checkCanpass(UserForDeviceDO user, long deviceId) {

        try {

            if (user == null) {
                return false;
            }

            long userId = user.getId();

            //判定绑定的设备和读卡器是否和user交集
            List<Long> deviceIds = Lists.newLinkedList();
            // Allowed devices are the bound devices plus, for devices with control == 1, the doors
            // whose parentDeviceMac is that device's MAC. Null ids are dropped before the
            // membership test.
            List<DeviceDO> deviceDOList = userService.checkUserToDevice(userId);
            if(!CollectionUtils.isEmpty(deviceDOList)){
                deviceIds.addAll(deviceDOList.parallelStream().map(DeviceDO::getQzDeviceId).collect(Collectors.toList()));
                //判定读卡器
                deviceDOList.forEach((deviceDO)->{
                    //读卡器
                    if(deviceDO.getControl() == 1){
                        List<DoorDO> doorDOS = doorDOMapper.selectList(new QueryWrapper().eq("parentDeviceMac",deviceDO.getMac()));
                        if(!CollectionUtils.isEmpty(doorDOS)){
                            deviceIds.addAll(doorDOS.parallelStream().map(DoorDO::getQzId).collect(Collectors.toList()));
                        }
                    }
                });
            }

            List<Long> collect = deviceIds.stream().filter(Objects::nonNull).collect(Collectors.toList());

            if (!ArrayUtils.contain(collect, deviceId)) {
                logger.error("用户不在当前通行设备上");
                return false;
            }



            //state check
            if(hasRole(user, UserForDeviceDO.ROLE_STUDENT) && user.getStuStatus() != 1){
                logger.error("用户状态不为在校状态");
                return false;
            }

            //rule check
            List<GuardRuleDO> rules = guardRuleDOMapper.selectAll();

            // With no rules at all, passage is denied.
            if (CollectionUtils.isEmpty(rules)) {
                logger.error("用户rules集合为空");
                return false;
            }

            // rules that deny passage are checked before rules that allow it
            Collections.sort(rules, new Comparator<GuardRuleDO>() {
                @Override
                public int compare(GuardRuleDO o1, GuardRuleDO o2) {
                    boolean o1Allowed = o1.isAllowedPass();
                    int o1Int = o1Allowed ? 1 : 0;

                    boolean o2Allowed = o2.isAllowedPass();
                    int o2Int = o2Allowed ? 1 : 0;

                    int result = o1Int - o2Int;
                    return result;
                }
            });

            // The first rule that matches decides the result. Because deny rules are sorted first,
            // a deny rule beats an allow rule for the same user. Collections.sort is stable, so
            // rules of the same kind keep the order selectAll returned.
            for (GuardRuleDO rule : rules) {

                //不启用 //设备不匹配
                if (!rule.isEnableFlag() || !ArrayUtils.contain(rule.getDeviceIds(), deviceId)) {
                    continue;
                }

                //判断时间段
                int dayOfWeek = Calendar.getInstance().get(Calendar.DAY_OF_WEEK);
                if (!ArrayUtils.contain(rule.getDayOfWeeks(), dayOfWeek)) {
                    continue;
                }

                long nowTimestamp = System.currentTimeMillis();
                long timeBeginTimestamp = todayDate(rule.getTimeBegin());
                long timeEndTimestamp = todayDate(rule.getTimeEnd());
                // Both bounds are exclusive and are placed on today's date, so a range cannot
                // cross midnight. A request at exactly timeBegin does not match.
                boolean betweenTimeRange = (nowTimestamp > timeBeginTimestamp) && (nowTimestamp < timeEndTimestamp);
                if (!betweenTimeRange) {
                    //不在时间范围内
                    continue;
                }

                //角色匹配
                if (!CollectionUtils.isEmpty(user.getRoles())) {
                    for (IdNameBO role : user.getRoles()) {
                        if(ArrayUtils.contain(rule.getRoleIds(),role.getId())){
                            logger.error("用户角色不符合门禁规定角色");
                            return rule.isAllowedPass();
                        }
                    }
                }

                //用户类型.userTypes
                String[] types = getUserTypes(user);
                for (String type : types) {
                    if(!CollectionUtils.isEmpty(rule.getUserTypes()) && rule.getUserTypes().contains(type)){
                        logger.error("用户type不包含门禁指定type,{},{}", types, rule.getUserTypes());
                        return rule.isAllowedPass();
                    }
                }

                //群组匹配
                if(!CollectionUtils.isEmpty(user.getGroups())){
                    for (IdNameBO group : user.getGroups()) {
                        if(ArrayUtils.contain(rule.getUserGroupIds(),group.getId())){
                            logger.error("用户群组不符合");
                            return rule.isAllowedPass();
                        }
                    }
                }

                //部门组匹配
                if(!CollectionUtils.isEmpty(user.getDepts())){
                    for (IdNameBO dept : user.getDepts()) {
                        if(ArrayUtils.contain(rule.getDeptIdList(),dept.getId())){
                            logger.error("用户部门组不符合");
                            return rule.isAllowedPass();
                        }
                    }
                }
            }

            //no rule
            logger.error("未匹配任何规则，默认不通过");
            // Passage is denied when no enabled rule matches.
            return false;
        }catch (Exception e){
            e.printStackTrace();
            logger.error("canpass异常————————————————————————————————————");
            return false;
        }
    }

    private void logGuardRule(String msg) {
    }

    public boolean hasRole(UserForDeviceDO user , long roleId) {

        // A user with no roles never has any role, whatever getRolesIds holds.
        if (user.getRoles() == null || user.getRoles().size() <= 0) {
            return false;
        }

        if (ArrayUtils.contain(user.getRolesIds(), roleId)) {
            return true;
        }
        return false;
    }

    public String[] getUserTypes(UserForDeviceDO user) {

        List<String> types = new ArrayList<>();

        // Every user always carries this type. A rule listing it therefore matches anyone who
        // reaches the type check.
        types.add("ALLOW_SCHOOL_ALL_USER_PASS");

        if (user.getRolesIds() != null && user.getRolesIds().contains((long) RoleEnum.ROLE_STUDENT.getValue())) {
            // A student with null accommodation gets both accommodation types.
            if (user.getAccommodation() == null || (!user.getAccommodation())) {
                types.add("ALLOW_NOACCOMMODATION_STUDENT_PASS");
            }

            if (user.getAccommodation() == null || user.getAccommodation()) {
                types.add("ALLOW_ACCOMMODATION_STUDENT_PASS");
            }
        }

        if(inLeave(user)){
            types.add("ALLOW_SCHOOL_LEAVE_USER_PASS");
        }

        String[] typeArray = new String[types.size()];

        return types.toArray(typeArray);
    }

    public boolean inLeave(UserForDeviceDO user){
        List<LeaveInfoDO> leaveInfos = leaveInfoDOMapper.selectList(new QueryWrapper().eq("leaveerId",user.getId()));
        if(leaveInfos == null){
            return false;
        }

        Date now = new Date();

        for (LeaveInfoDO leaveInfo : leaveInfos) {
            if(leaveInfo == null){
                continue;
            }

            // Only records with leaveState 11 count. The current time must fall strictly between
            // start and end.
            if(leaveInfo.getLeaveerId() == user.getId() && leaveInfo.getLeaveState() == 11){
                if(now.after(leaveInfo.getStartTime()) && now.before(leaveInfo.getEndTime())){
                    return  true;
                }
            }
        }

        return false;
    }

    private boolean isSecTimeEqual(Date d1, Date d2) {
        // Compares whole seconds only. A null on either side is never equal.
        if (d1 == null || d2 == null) {
            return false;
        }

        long sec1 = d1.getTime() / 1000;
        long sec2 = d2.getTime() / 1000;

        return sec1 == sec2;
    }

    /**
     * Puts the rule's hour, minute and second onto the current date and drops the milliseconds.
     * For example, 07:30:15 becomes today 07:30:15.000 in epoch millis.
     */
    public long todayDate(Date date){
        Date now = new Date();
        now.setHours(date.getHours());
        now.setMinutes(date.getMinutes());
        now.setSeconds(date.getSeconds());
        return (now.getTime()/1000)*1000;
    }



    /**
     * enable holds the outcome of checkCanpass for userId.
     */
    @Data
    public static class AcrState {
        public AcrState(long userId, boolean enable) {
            this.userId = userId;
            this.enable = enable;
        }



        long userId;
        boolean enable;
    }

}
