/*
 * Runs the gateway's periodic jobs on Spring cron schedules: heartbeats, guard-rule and leave time
 * checks, retries of failed device pushes, a nightly sync, device time checks and daily activation
 * updates. Most jobs return at once unless the isStart flag is set. start and stop flip the flag,
 * and openCron sets it again every two minutes, so a stop lasts at most two minutes.
 * deviceCheckTime and checkDeviceType ignore the flag. failListHandle does the most work itself,
 * turning queued failures into device deletes or re-checks.
 */
package link.qingzhou.job;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import link.qingzhou.commons.utils.BashUtil;
import link.qingzhou.constants.DeviceTypeEnum;
import link.qingzhou.device.queue.FunctionService;
import link.qingzhou.device.service.DeviceManageService;
import link.qingzhou.device.service.DeviceService;
import link.qingzhou.device.service.DeviceWorkerService;
import link.qingzhou.device.service.GuardRuleService;
import link.qingzhou.device.service.IotService;
import link.qingzhou.device.service.SynDataService;
import link.qingzhou.device.service.UserService;
import link.qingzhou.entity.DeviceDO;
import link.qingzhou.entity.GuardRuleDO;
import link.qingzhou.entity.LeaveInfoDO;
import link.qingzhou.entity.UserFaceDO;
import link.qingzhou.entity.UserForDeviceDO;
import link.qingzhou.gateway.notify.INotifyService;
import link.qingzhou.gateway.service.EntryReporterToQz;
import link.qingzhou.gateway.service.NetworkStateService;
import link.qingzhou.gateway.service.VisitorService;
import link.qingzhou.mapper.DeviceDOMapper;
import link.qingzhou.mapper.GuardRuleDOMapper;
import link.qingzhou.mapper.LeaveInfoDOMapper;
import link.qingzhou.mapper.UserFaceDOMapper;
import link.qingzhou.mapper.UserForDeviceDOMapper;
import link.qingzhou.redis.mapper.QueryWrapper;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;

@Service
public class ScheduledService {
    private static final Logger logger = LoggerFactory.getLogger(ScheduledService.class);
    /**
     * Gate shared by the gated jobs; it is false until start is called or the first openCron tick.
     */
    private boolean isStart = false;

    @Autowired
    private NetworkStateService networkStateService;
    @Autowired
    private DeviceManageService deviceManageService;
    @Autowired
    private DeviceWorkerService deviceWorkerService;
    @Autowired
    private GuardRuleDOMapper guardRuleDOMapper;
    @Autowired
    private GuardRuleService guardRuleService;
    @Autowired
    private INotifyService notifyService;
    @Autowired
    private SynDataService synDataService;
    @Autowired
    private LeaveInfoDOMapper leaveInfoDOMapper;
    @Autowired
    private UserForDeviceDOMapper userForDeviceDOMapper;
    @Autowired
    private IotService iotService;
    @Autowired
    private UserService userService;
    @Autowired
    private DeviceDOMapper deviceDOMapper;
    @Autowired
    private UserFaceDOMapper userFaceDOMapper;
    @Autowired
    private EntryReporterToQz entryReporterToQz;
    @Autowired
    private FunctionService functionService;
    @Autowired
    private DeviceService deviceService;
    @Autowired
    private VisitorService visitorService;

    public void start() {
        isStart = true;
    }

    public void stop() {
        isStart = false;
    }

    /**
     * Cron fields are second, minute, hour, day, month and weekday, so this fires at second 0 of
     * minutes 0, 2, 4 and so on.
     */
    @Scheduled(cron = "0 0/2 * * * ?")
    public void openCron() {
        start();
    }

    /**
     * 心跳检测
     */
    @Scheduled(cron = "0/5 * * * * ?")
    public void testGatewayOnline() {
        // Every gated job returns early like this while stopped; the five-second heartbeat resumes
        // within two minutes through openCron.
        if (!isStart) {
            return;
        }
        networkStateService.testGatewayOnline();
    }

    /**
     * 设备心跳
     */
    @Scheduled(cron = "0/5 * * * * ?")
    public void deviceOnLineMonitoring() {
        if (!isStart) {
            return;
        }
        deviceManageService.deviceOnLineMonitoring();
    }

    /**
     * 实时事件处理
     */
    @Scheduled(cron = "0/1 * * * * ?")
    public void processRealtimeEvent() {
        if (!isStart) {
            return;
        }
        List<GuardRuleDO> guardRuleDos = guardRuleDOMapper.selectAll();
        // Current epoch second. An event fires only when a boundary falls in this exact second,
        // and the job runs every second so that each second is checked.
        long time = System.currentTimeMillis() / 1000;
        guardRuleDos = guardRuleDos.stream().filter(Objects::nonNull).collect(Collectors.toList());
        if (!CollectionUtils.isEmpty(guardRuleDos)) {
            for (GuardRuleDO guardRuleDo : guardRuleDos) {
                // todayDate's result is divided by 1000 like the clock, so both are compared in
                // whole seconds: a boundary at 90500 ms and a tick at 90999 ms both give 90 and
                // match.
                if (guardRuleService.todayDate(guardRuleDo.getTimeBegin()) / 1000 == time ||
                        guardRuleService.todayDate(guardRuleDo.getTimeEnd()) / 1000 == time) {
                    logger.info("guard rule event.  name: {}", guardRuleDo.getTitle());
                    // Each matching rule makes its own handler call, so two rules of one school
                    // period that cross a boundary in the same second call it twice.
                    synDataService.acrRuleHandler(guardRuleDo.getSchoolPeroidId());
                }
            }
        }
        // 处理人请假通行权限
        List<LeaveInfoDO> leaveInfoDos = leaveInfoDOMapper.selectAll();
        if (leaveInfoDos != null && leaveInfoDos.size() > 0) {
            leaveInfoDos.stream().forEach(leaveInfoDo -> {
                // Both the start and the end of a leave re-evaluate the leaver's access, so the
                // same handler runs at each edge of the leave.
                if (leaveInfoDo.getEndTime().getTime() / 1000 == time ||
                        leaveInfoDo.getStartTime().getTime() / 1000 == time) {
                    logger.info("user leave event. user: {}, id: {}", leaveInfoDo.getLeaveerId(), leaveInfoDo.getId());
                    synDataService.acrUserHandler(leaveInfoDo.getLeaveerId());
                }
            });
        }
    }

    /**
     * 失败列表处理
     * 5分钟
     */
    @Scheduled(cron = "0 0/5 * * * ?")
    public void failListHandle() {
        if (!isStart) {
            return;
        }
        Set<INotifyService.Fail> failList = notifyService.getFailList();
        Set<INotifyService.Fail> fails = new LinkedHashSet<>();
        if (CollectionUtils.isEmpty(failList)) {
            return;
        }
        // 排数据库所有设备数
        List<DeviceDO> deviceDOList = deviceDOMapper.selectAll();
        // Only failures that carry a user key can be retried. Unkeyed ones are dropped by the
        // reset below whenever at least one keyed failure exists.
        List<INotifyService.Fail> keyedFails = failList.stream().filter(item -> item.getUserKey() != null)
                .collect(Collectors.toList());
        // With no keyed failures the shared list is left as it is, so unkeyed entries stay for
        // later runs.
        if (CollectionUtils.isEmpty(keyedFails)) {
            return;
        }
        fails.addAll(keyedFails);
        // The shared list is reset before any device is contacted, so from here on this run alone
        // holds the copied failures.
        notifyService.setFailList(new LinkedHashSet<>());

        List<DeviceDO> allDevice = deviceDOMapper.selectAll();
        // 在线设备
        deviceManageService.deviceOnLineMonitoring();
        // A device counts as online only if BashUtil.ping succeeds on its IP. With none online the
        // run ends, and the copied failures are not put back.
        List<DeviceDO> onlineDevice = allDevice.stream().filter(deviceDO -> BashUtil.ping(deviceDO.getIp()))
                .collect(Collectors.toList());
        logger.info("定时任务处理失败数据：{}条,在线设备：{}个", fails.size(), deviceDOList.size());
        if (CollectionUtils.isEmpty(onlineDevice)) {
            return;
        }
        // 按类型分类集合
        Map<String, List<INotifyService.Fail>> failsByType = fails.parallelStream()
                .collect(Collectors.groupingBy(INotifyService.Fail::getType));
        List<INotifyService.Fail> userFails = failsByType.get("user");
        if (!CollectionUtils.isEmpty(userFails)) {
            // Each user failure maps either to a stub to delete or to null after a re-check. A
            // stored user is re-checked against its devices. An unknown card or id yields the
            // stub, and an unrecognised key type yields null and is skipped.
            List<UserForDeviceDO> delUserList = userFails.stream().map(item -> {
                UserForDeviceDO cacheUser, user;
                user = new UserForDeviceDO();
                if (item.getUserKeyType().equals("CARD")) {
                    String cardNo = item.getUserKey();
                    user.setSchoolCardNum(cardNo);
                    if (UserForDeviceDO.isManualSetCardNum(cardNo)) {
                        // Removes every ID and parses the rest as the primary key, e.g. ID123
                        // gives 123; a non-numeric rest throws NumberFormatException.
                        String userIdString = cardNo.replace("ID", "");
                        long userId = Long.parseLong(userIdString);
                        user.setId(userId);
                        cacheUser = userForDeviceDOMapper.selectByPrimaryKey(userId);
                    } else {
                        cacheUser = userForDeviceDOMapper.selectOne(new QueryWrapper().eq("schoolCardNum", cardNo));
                    }
                } else if (item.getUserKeyType().equals("USER_ID")) {
                    cacheUser = userForDeviceDOMapper.selectByPrimaryKey(Long.valueOf(item.getUserKey()));
                } else {
                    return null;
                }
                if (cacheUser == null) {
                    // No stored user matches, so the stub is queued for deletion. It holds the
                    // card number, plus the parsed id for manual card numbers, or nothing at all
                    // for a USER_ID key.
                    return user;
                }
                List<DeviceDO> deviceDOS = userService.checkUserToDeviceByIot(cacheUser.getId());
                if (!CollectionUtils.isEmpty(deviceDOS)) {
                    List<DeviceDO> onlineDeviceByUser = deviceDOS.stream().filter(deviceDO -> BashUtil.ping(deviceDO.getIp())).collect(Collectors.toList());
                    // The user's assigned devices that answer ping are re-checked, and null is
                    // returned so that this user is not deleted.
                    iotService.checkUserData(cacheUser, null, onlineDeviceByUser);
                }
                return null;
            }).filter(Objects::nonNull).collect(Collectors.toList());
            if (!CollectionUtils.isEmpty(delUserList)) {
                // Every online device gets the same user_delete batch through its queue, which is
                // looked up by MAC in the device queue map.
                onlineDevice.forEach(deviceDO -> {
                    functionService.userAndDeviceSynData("user_delete",
                            delUserList, deviceManageService.getDeviceQueueMap().get(deviceDO.getMac()));
                });
            }
        }

        List<INotifyService.Fail> faceFail = failsByType.get("face");
        if (!CollectionUtils.isEmpty(faceFail)) {
            // Each face failure becomes its stored face record or, when none is found, a stub
            // carrying the card number or user id; an unrecognised key type leaves an empty
            // record.
            List<UserFaceDO> userFaceDOS = faceFail.parallelStream().map(fail -> {
                UserFaceDO userFaceDO = new UserFaceDO();
                if (fail.getUserKeyType().equals("CARD")) {
                    userFaceDO = userFaceDOMapper.selectOne(new QueryWrapper().eq("schoolCardNum", fail.getUserKey()));
                    if (userFaceDO == null) {
                        userFaceDO = new UserFaceDO();
                        userFaceDO.setSchoolCardNum(fail.getUserKey());
                    }
                } else if (fail.getUserKeyType().equals("USER_ID")) {
                    // The key string goes straight to selectByPrimaryKey; only the stub converts
                    // it with Long.valueOf, which throws on a non-numeric key.
                    userFaceDO = userFaceDOMapper.selectByPrimaryKey(fail.getUserKey());
                    if (userFaceDO == null) {
                        userFaceDO = new UserFaceDO();
                        userFaceDO.setUserId(Long.valueOf(fail.getUserKey()));
                    }
                }
                return userFaceDO;
            }).collect(Collectors.toList());
            userFaceDOS.forEach(item -> {
                List<DeviceDO> deviceDOS = userService.checkUserToDeviceByIot(item.getUserId());
                if (!CollectionUtils.isEmpty(deviceDOS)) {
                    List<DeviceDO> onlineDeviceByUser = deviceDOS.stream().filter(deviceDO -> BashUtil.ping(deviceDO.getIp())).collect(Collectors.toList());
                    if (!CollectionUtils.isEmpty(onlineDeviceByUser)) {
                        // Face data goes only to reachable access-control devices;
                        // checkUserFaceData is still called when this filter leaves the list
                        // empty.
                        onlineDeviceByUser = onlineDeviceByUser.stream().filter(deviceDO -> deviceDO.getTypeId().equals(DeviceTypeEnum.ACCESS_CONTROL.getId())).collect(Collectors.toList());
                        iotService.checkUserFaceData(item, onlineDeviceByUser);
                    }
                }
            });
        }
    }

    /**
     * 每晚全量同步
     */
    @Scheduled(cron = "0 0 1 * * ?")
    public void sysData() {
        if (!isStart) {
            return;
        }
        synDataService.syncAllData();
    }

    /**
     * Runs every second while started and delegates the whole job to EntryReporterToQz.
     */
    @Scheduled(cron = "0/1 * * * * ?")
    public void cacheNotifyMessageHandel() {
        if (!isStart) {
            return;
        }
        entryReporterToQz.cacheNotifyMessageHandel();
    }

    /**
     * Runs every second while started and delegates the whole job to VisitorService.
     */
    @Scheduled(cron = "0/1 * * * * ?")
    public void cacheVisitorMessageHandel() {
        if (!isStart) {
            return;
        }
        visitorService.cacheVisitorMessageHandel();
    }

    /**
     * 每晚获取设备时间
     */
    @Scheduled(cron = "0 0 2 * * ?")
    public void deviceCheckTime() {
        synDataService.checkTime();
    }

    /**
     * 每天凌晨更新设备激活状态
     */
    @Scheduled(cron = "0 0 0 * * ?")
    public void checkDeviceType() {
        HashMap<String, Boolean> map = deviceService.editDeviceActivateType();
        String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
        logger.info("{}:更新激活设备状态{}", time, map);
    }

}
