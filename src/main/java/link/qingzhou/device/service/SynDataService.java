/*
 * Pulls school data from the cloud (users, locations, face photos, access rules, leave records)
 * into local mapper caches and pushes it to the devices. init makes sure the face folder exists
 * and then runs syncAllData. That method calls checkTime, checkCacheAndQz, checkDeviceAndCache,
 * syncGuardRules and syncLeaveInfos in that order. The rule push reads the user cache, so users
 * must be refreshed before rules are sent. Each device is reached through the queue that
 * deviceManageService maps by MAC address. Face download also sets the static BaseFace
 * default-face fields, which are shared.
 */
package link.qingzhou.device.service;

import com.google.common.collect.Lists;

import java.io.File;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import link.qingzhou.bo.DepartmentBO;
import link.qingzhou.bo.UserFaceBO;
import link.qingzhou.commons.utils.IpUtil;
import link.qingzhou.constant.BaseFace;
import link.qingzhou.device.queue.FunctionService;
import link.qingzhou.entity.DeviceDO;
import link.qingzhou.entity.GuardRuleDO;
import link.qingzhou.entity.LeaveInfoDO;
import link.qingzhou.entity.UserFaceDO;
import link.qingzhou.entity.UserForDeviceDO;
import link.qingzhou.entity.UserLocationDO;
import link.qingzhou.gateway.service.DeviceConfigService;
import link.qingzhou.mapper.DeviceDOMapper;
import link.qingzhou.mapper.GuardRuleDOMapper;
import link.qingzhou.mapper.LeaveInfoDOMapper;
import link.qingzhou.mapper.UserFaceBOMapper;
import link.qingzhou.mapper.UserFaceDOMapper;
import link.qingzhou.mapper.UserForDeviceDOMapper;
import link.qingzhou.mapper.UserLocationDOMapper;
import link.qingzhou.redis.mapper.QueryWrapper;
import link.qingzhou.util.FileUtils;
import link.qingzhou.util.RequestManage;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.scheduling.annotation.Async;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;
import org.springframework.util.StringUtils;

@Service
public class SynDataService {

    private static final Logger logger = LoggerFactory.getLogger(SynDataService.class);

    @Autowired
    private RequestManage requestManage;

    @Autowired
    private DeviceConfigService deviceConfigService;

    @Autowired
    private UserForDeviceDOMapper userForDeviceDOMapper;

    @Autowired
    private UserLocationDOMapper userLocationDOMapper;

    @Autowired
    private UserFaceDOMapper userFaceDOMapper;

    @Autowired
    private UserService userService;

    @Autowired
    private DeviceDOMapper deviceDOMapper;

    @Autowired
    private DeviceService deviceService;

    @Autowired
    private DeviceWorkerService deviceWorkerService;

    @Autowired
    private GuardRuleDOMapper guardRuleDOMapper;

    @Autowired
    private GuardRuleService guardRuleService;

    @Autowired
    private LeaveInfoDOMapper leaveInfoDOMapper;

    @Autowired
    private FunctionService functionService;

    @Autowired
    private DeviceManageService deviceManageService;

    @Autowired
    private UserFaceBOMapper userFaceBOMapper;

    /**
     * Folder that downloaded face images are written to, including the default face 0.jpg.
     */
    @Value(value = "${k12api.face-location}")
    private String localFacePath;

    @Value(value = "${server.port}")
    private String serverPort;

    /**
     * 初始化
     */
    @Async
    public void init() {
        // mkdir creates only the last folder level and returns false if its parent is missing. The
        // result is only logged, and the sync still runs.
        File file = new File(localFacePath);
        if (!file.exists()) {
            logger.info("没有默认人脸文件夹");
            boolean mkdir = file.mkdir();

            logger.info("创建默认人脸文件夹" + mkdir);
        }
        logger.info("开始同步数据");
        syncAllData();
    }

    /**
     * 同步数据到缓存
     */
    public void syncAllData() {
        // Every device's date is checked first, so devices are handled before any data is sent to
        // them.
        checkTime();
        long start = System.currentTimeMillis();
        //刷新redis和qz
        checkCacheAndQz();
        logger.info("开始云端与缓存同步结束");
        long cacheEnd = System.currentTimeMillis();
        //将qz和redis变了的数据同步下发
        checkDeviceAndCache(null);
        logger.info("刷新设备数据结束");
        long deviceEnd = System.currentTimeMillis();
        //同步门禁规则
        syncGuardRules();
        logger.info("同步门禁规则结束");
        long guardEnd = System.currentTimeMillis();
        //同步请假单
        syncLeaveInfos();
        logger.info("同步请假单结束");
        long end = System.currentTimeMillis();
        // The guard-rule phase time is logged without a unit, but like the others it is in
        // milliseconds.
        logger.info("同步数据完成，总用时：{}ms，刷新用户和人脸缓存用时：{}ms，同步缓存和设备数据用时：{}ms，同步门禁规则用时：{}，同步请假信息用时：{}ms。",
                (end - start), (cacheEnd - start), (deviceEnd - cacheEnd), (guardEnd - deviceEnd), (end - guardEnd));

    }


    /**
     * 刷新平台与本地缓存
     */
    public void checkCacheAndQz() {
        logger.info("开始云端与缓存同步");
        long start = System.currentTimeMillis();
        //云端获取轻舟用户
        List<UserForDeviceDO> userDOList = requestManage.getBaseUserInfoBySchoolId(deviceConfigService.getSchoolId());

        // An empty cloud user list ends the refresh here, so the user, location and face caches
        // keep their previous contents.
        if (CollectionUtils.isEmpty(userDOList)) {
            return;
        }

        logger.info("获取到轻舟用户{}条", userDOList.size());

        // reset replaces the whole cached user set with the cloud list.
        userForDeviceDOMapper.reset(userDOList);
        logger.info("缓存轻舟用户结束");

        long endCache = System.currentTimeMillis();


        // Collectors.toMap throws IllegalStateException if two users share an id, which aborts the
        // rest of this refresh.
        Map<Long, UserForDeviceDO> userForDeviceDOIdMap = userDOList.stream().
                collect(Collectors.toMap(UserForDeviceDO::getId, user -> user));

        //刷新用户位置
        logger.info("开始刷新用户位置");

        List<UserLocationDO> userLocationDOS = userService.checkAllUserLocation(userDOList);

        // Entries without locations are filtered out inside saveLocation before the cache is
        // replaced.
        saveLocation(userLocationDOS);
        logger.info("刷新用户位置结束");

        logger.info("开始缓存用户人脸到设备本地");
        //修改本地缓存图片
        List<UserFaceBO> userFaceBOS = requestManage.getSchoolAllFace(deviceConfigService.getSchoolId());
        //查询所以本地数据
        List<UserFaceBO> localFaceBOS = userFaceBOMapper.selectAll();
        //合并对比
        userFaceBOS = mergeUserFace(userFaceBOS, localFaceBOS);
        //下载图片到本地
        saveFaceToLocal(userFaceBOS);
        //刷新本地缓存
        userFaceBOMapper.reset(userFaceBOS);
        logger.info("缓存用户人脸到设备本地结束");


        // When no faces are left after the merge, the per-user face cache keeps its old contents.
        if (CollectionUtils.isEmpty(userFaceBOS)) {
            return;
        }

        //将人脸按用户分组
        Map<Long, List<UserFaceBO>> userIdAndFaceDOS = userFaceBOS.stream()
                .collect(Collectors.groupingBy(UserFaceBO::getUserId));
        // Faces whose user id is not in the cloud user list are dropped. For example, faces for
        // user 7 with no user 7 produce no UserFaceDO. Each kept group carries that user's school
        // card number. Order does not matter because reset takes the whole list.
        List<UserFaceDO> userFaceDOList = userIdAndFaceDOS.entrySet().parallelStream().map(item -> {
            logger.info("刷新用户{}人脸", item.getKey());
            UserForDeviceDO userForDeviceDO = userForDeviceDOIdMap.get(item.getKey());
            if (userForDeviceDO == null) {
                return null;
            }
            UserFaceDO userFaceDO = new UserFaceDO();
            userFaceDO.setUserId(userForDeviceDO.getId());
            userFaceDO.setSchoolCardNum(userForDeviceDO.getSchoolCardNum());
            userFaceDO.setUserFaceBOList(item.getValue());
            return userFaceDO;
        }).filter(Objects::nonNull).collect(Collectors.toList());

        userFaceDOMapper.reset(userFaceDOList);
    }

    /**
     * Builds the face list in cloud order. For each cloud face, local entries with the same id are
     * reused so their saved facePath is kept, and their source URL is set to the cloud image.
     * Otherwise the cloud entry is used as it is. For example, cloud ids {1,2} and local ids {2,3}
     * give cloud 1 and local 2. Local 3 is dropped, and an empty cloud list gives an empty result.
     */
    private List<UserFaceBO> mergeUserFace(List<UserFaceBO> userFaceBOS, List<UserFaceBO> localFace) {
        ArrayList<UserFaceBO> result = new ArrayList<>();
        if (!CollectionUtils.isEmpty(userFaceBOS)) {
            for (UserFaceBO userFaceBO : userFaceBOS) {
                boolean find = false;
                if (!CollectionUtils.isEmpty(localFace)) {
                    for (UserFaceBO localFaceBO : localFace) {
                        if (Objects.equals(userFaceBO.getId(), localFaceBO.getId())) {
                            localFaceBO.setSourcefaceImg(userFaceBO.getUserfaceImg());
                            result.add(localFaceBO);
                            find = true;
                        }
                    }
                }
                if (!find) {
                    userFaceBO.setSourcefaceImg(userFaceBO.getUserfaceImg());
                    result.add(userFaceBO);
                }
            }
        }
        return result;
    }

    /**
     * sourcefaceImg holds the download address. userfaceImg is rewritten to point at this host, so
     * devices load faces from here.
     */
    private void saveFaceToLocal(List<UserFaceBO> userFaceDOList) {
        if (CollectionUtils.isEmpty(userFaceDOList)) {
            logger.error("人脸数量为0，不缓存人脸");
            return;
        }
        //判断默认头像是否存在
        logger.info("缓存默认头像到本地");
        String separator = System.getProperty("file.separator");
        // The default face is always stored as 0.jpg in the face folder and is downloaded only
        // when that file is missing.
        File defaultFace = new File(localFacePath + separator + "0.jpg");
        if (defaultFace.exists()) {
            logger.info("默认头像已存在");
        } else {
            //下载默认头像
            defaultFace = FileUtils.downloadFaceByUrl("http://device-gateway.example/face.jpeg", "jpg",
                    localFacePath, "0.jpg");
        }

        // If the download fails and returns null, the BaseFace fields keep whatever values they
        // had before.
        if (defaultFace != null) {
            BaseFace.DEFAULT_FACE = "http://" + IpUtil.getConnectionIp() + ":" + serverPort + "/device/face/0";
            BaseFace.DEFAULT_FACE_PATH = defaultFace.getAbsolutePath();
            logger.info("缓存默认头像到本地成功，地址1：{}，地址2：{}", BaseFace.DEFAULT_FACE, BaseFace.DEFAULT_FACE_PATH);
        }

        logger.info("开始缓存人脸到本地，人脸数量：{}", userFaceDOList.size());
        for (UserFaceBO userFaceBO : userFaceDOList) {
            // A face is downloaded when it has no saved path or its file is gone. The file is
            // named by face id, but the served URL uses the user id.
            if (StringUtils.isEmpty(userFaceBO.getFacePath()) || !new File(userFaceBO.getFacePath()).exists()) {
                logger.info("下载人脸{}照片到本地", userFaceBO.getUserId());
                File file = FileUtils.downloadFaceByUrl(userFaceBO.getSourcefaceImg(), "jpg", localFacePath, userFaceBO.getId() + ".jpg");
                // If the download fails, the entry keeps its cloud userfaceImg and has no local
                // path.
                if (file != null) {
                    userFaceBO.setFacePath(file.getAbsolutePath());
                    userFaceBO.setUserfaceImg("http://" + IpUtil.getConnectionIp() + ":" + serverPort + "/device/face/" + userFaceBO.getUserId());
                }
            } else {
                logger.info("学生{}照片本地已存在，不下载", userFaceBO.getUserId());
                userFaceBO.setUserfaceImg("http://" + IpUtil.getConnectionIp() + ":" + serverPort + "/device/face/" + userFaceBO.getUserId());
            }
        }
    }

    /**
     * 刷新设备信息与缓存
     */
    public void checkDeviceAndCache(DeviceDO device) {
        logger.info("开始刷新设备数据");
        // A non-null device is synced alone. Otherwise the whole device cache is loaded.
        List<DeviceDO> deviceDOList = Lists.newLinkedList();
        if (device == null) {
            deviceDOList = deviceDOMapper.selectAll();
        } else {
            deviceDOList.add(device);
        }
        if (CollectionUtils.isEmpty(deviceDOList)) {
            return;
        }

        long start = System.currentTimeMillis();

        //设备
        deviceDOList.forEach(deviceDO -> {
            logger.info("设备{}刷新缓存与设备数据", deviceDO);
            // The device's queue is looked up by MAC, so a device registered under a different MAC
            // gets whatever the map holds for that key.
            functionService.cacheAndDeviceSynData(deviceManageService.getDeviceQueueMap().get(deviceDO.getMac()));
        });


        long end = System.currentTimeMillis();

        logger.info("设备数据同步完毕，总耗时：{}ms", (end - start));
    }

    /**
     * 刷新用户位置
     *
     * @param userLocationDOList
     */
    public void saveLocation(List<UserLocationDO> userLocationDOList) {
        if (CollectionUtils.isEmpty(userLocationDOList)) {
            return;
        }
        logger.info("开始刷新用户位置数据，条数：{}", userLocationDOList.size());

        // Users with no locations are dropped. If none remain, the location cache is not reset and
        // the previous locations stay.
        userLocationDOList = userLocationDOList.parallelStream().filter(item -> !CollectionUtils.isEmpty(item.getLocationList())).collect(Collectors.toList());
        if (CollectionUtils.isEmpty(userLocationDOList)) {
            return;
        }

        userLocationDOMapper.reset(userLocationDOList);
    }

    /**
     * 刷新请假信息
     *
     * @param leaveIds
     */
    public void syncLeaveInfos(List<Long> leaveIds) {
        if (CollectionUtils.isEmpty(leaveIds)) {
            return;
        }

        // Fetches the leave records with the given ids (a leave notice carries leave ids, not user
        // ids). The cached list is the full local set.
        List<LeaveInfoDO> leaveInfoDos = requestManage.getLeaveCacheAsync(leaveIds);

        // A null cache is treated as empty, so requested ids only lead to inserts.
        List<LeaveInfoDO> cached = leaveInfoDOMapper.selectAll();
        if (cached == null) {
            cached = new ArrayList<>();
        }
        // If the fetch returns null, the cache is left alone, but the leavers in the whole cache
        // still get their rules pushed below.
        if (leaveInfoDos != null) {
            // Each requested id with no fetched record has its matching cached entries deleted,
            // also when the cloud answers with none of them.
            for (Long leaveId : leaveIds) {
                long id = leaveId;
                boolean found = false;
                for (LeaveInfoDO leaveInfoCache : leaveInfoDos) {
                    if (leaveInfoCache != null && leaveInfoCache.getId() == id) {
                        found = true;
                    }
                }
                if (!found) {
                    Iterator<LeaveInfoDO> infoCacheIterator = cached.iterator();
                    while (infoCacheIterator.hasNext()) {
                        LeaveInfoDO leaveInfoCache = infoCacheIterator.next();
                        if (leaveInfoCache != null && leaveInfoCache.getId() == id) {
                            leaveInfoDOMapper.deleteByPrimaryKey(leaveInfoCache.getId());
                        }
                    }

                }
            }
            // Each fetched record updates the cached entry with the same id (times, leaver and
            // state) or is inserted. For example, ids [5,6], fetched [5] and cached [5,6] mean 6
            // is deleted and 5 is updated.
            for (LeaveInfoDO leaveInfo : leaveInfoDos) {
                boolean find = false;

                for (LeaveInfoDO cacheItem : cached) {
                    if (cacheItem == null || leaveInfo == null) {
                        continue;
                    }
                    if (cacheItem.getId() == leaveInfo.getId()) {
                        find = true;
                        cacheItem.setEndTime(leaveInfo.getEndTime());
                        cacheItem.setStartTime(leaveInfo.getStartTime());
                        cacheItem.setLeaveerId(leaveInfo.getLeaveerId());
                        cacheItem.setLeaveState(leaveInfo.getLeaveState());
                        leaveInfoDOMapper.updateByPrimaryKey(cacheItem);
                    }
                    if (find) {
                        break;
                    }
                }


                if (!find) {
                    leaveInfoDOMapper.insert(leaveInfo);
                }
            }
        }


        //设置下发
        List<LeaveInfoDO> allLeaves = leaveInfoDOMapper.selectAll();
        // The push covers every leaver in the cache, not only the changed records. A user with
        // several leaves appears more than once.
        List<Long> leavers = allLeaves.stream().map(LeaveInfoDO::getLeaveerId).collect(Collectors.toList());
        acrUserHandler(leavers);
    }

    /**
     * 同步门禁规则
     */
    public void syncGuardRules() {
        logger.info("同步门禁规则开始");
        List<GuardRuleDO> rules = requestManage.getSchoolAcr(deviceConfigService.getSchoolId());

        // Unlike the leave sync, the rule cache is replaced with whatever the cloud returns.
        guardRuleDOMapper.reset(rules);

        // Every cached user is re-pushed because any rule may affect any user.
        acrSyncAllHandler();

    }

    /**
     * 同步门禁规则到所有设备
     */
    private void acrSyncAllHandler() {
        logger.info("开始刷新用户门禁规则");
        List<UserForDeviceDO> userForDeviceDOList = userForDeviceDOMapper.selectAll();


        acrHandlerUsers(userForDeviceDOList);
    }

    /**
     * 同步指定人门禁
     *
     * @param ids
     */
    @Async
    public void acrUserHandler(List<Long> ids) {
        // Loads only the cached users whose id is in the given list. Ids that are not cached are
        // skipped.
        List<UserForDeviceDO> userForDeviceDOList = userForDeviceDOMapper.selectList(new QueryWrapper().in("id", ids));
        acrHandlerUsers(userForDeviceDOList);
    }

    /**
     * 处理用户权限
     *
     * @param userForDeviceDOList 设备内用户
     */
    private void acrHandlerUsers(List<UserForDeviceDO> userForDeviceDOList) {
        // Returns early when there are no users or no devices.
        if (CollectionUtils.isEmpty(userForDeviceDOList)) {
            return;
        }
        List<DeviceDO> deviceDOS = deviceDOMapper.selectAll();
        if (CollectionUtils.isEmpty(deviceDOS)) {
            return;
        }

        List<Long> userIds = userForDeviceDOList.stream().map(UserForDeviceDO::getId).collect(Collectors.toList());
        // Only devices that are online and whose control value equals DeviceDO.DEVICE receive
        // rules. Each one gets the full id list through its MAC-keyed queue.
        deviceDOS.parallelStream().filter(item -> item.getOnline() && item.getControl() == DeviceDO.DEVICE).forEach(deviceDO -> {
            functionService.synGuardRules(userIds, deviceManageService.getDeviceQueueMap().get(deviceDO.getMac()));
        });
    }

    /**
     * 同步数据至该设备
     *
     * @param deviceDO 设备
     */
    public void syncGuardRulesByDevice(DeviceDO deviceDO) {
        // Devices that are offline or have another control type are skipped without any call.
        if (deviceDO.getOnline() && deviceDO.getControl() == DeviceDO.DEVICE) {
            List<UserForDeviceDO> userForDeviceDOS = userForDeviceDOMapper.selectAll();
            List<Long> userIds = userForDeviceDOS.stream().map(UserForDeviceDO::getId).collect(Collectors.toList());
            // Users are split by whether access is enabled on this device. changeCardType is then
            // called once per group, and a group with no users is passed as null because
            // groupingBy creates no entry for it.
            Map<Boolean, List<GuardRuleService.AcrState>> acrStatesByEnable = guardRuleService.getUserAcrState(userIds, deviceDO.getQzDeviceId())
                    .stream().collect(Collectors.groupingBy(GuardRuleService.AcrState::isEnable));

            deviceService.changeCardType(Collections.singletonList(deviceDO), true
                    , acrStatesByEnable.get(true));
            deviceService.changeCardType(Collections.singletonList(deviceDO), false
                    , acrStatesByEnable.get(false));
        }
    }


    /**
     * 多级组织压扁成一级组织
     *
     * @param departmentBOS
     * @param returnList
     */
    private void flatDeptBO(List<DepartmentBO> departmentBOS, List<DepartmentBO> returnList) {
        // Adds a whole level before going into children. For example, [A (child A1), B] gives A,
        // B, A1. A null or empty list adds nothing.
        if (!CollectionUtils.isEmpty(departmentBOS)) {
            returnList.addAll(departmentBOS);
            departmentBOS.forEach(departmentBO -> {
                flatDeptBO(departmentBO.getChildren(), returnList);
            });
        }
    }


    /**
     * 获取本机IP
     *
     * @param args
     * @throws UnknownHostException
     * @throws SocketException
     */
    public static void main(String[] args) throws UnknownHostException, SocketException {

        // 获取所有网络接口
        Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();

        // 遍历网络接口，打印每个接口的第一个地址
        while (interfaces.hasMoreElements()) {
            // Only the first address of each active interface is read. If that address is
            // loopback, the whole interface is skipped.
            NetworkInterface networkInterface = interfaces.nextElement();

            // 如果网络接口不是正在使用，则跳过
            if (!networkInterface.isUp()) {
                continue;
            }

            // 获取网络接口的IP地址
            Enumeration<InetAddress> addresses = networkInterface.getInetAddresses();
            InetAddress address = addresses.nextElement();
            if (address.isLoopbackAddress()) {
                continue; // 忽略loopback地址
            }

            System.out.println("Interface: " + networkInterface.getDisplayName());
            System.out.println("IP Address: " + address.getHostAddress());
        }

    }


    /**
     * 同步请假信息
     */
    public void syncLeaveInfos() {
        logger.info("同步请假单开始");
        // Fetches every leave record for the school. An empty or null response leaves the previous
        // cache in place.
        List<LeaveInfoDO> leaveInfoDOS = requestManage.getLeaveCacheAsync(deviceConfigService.getSchoolId());

        if (!CollectionUtils.isEmpty(leaveInfoDOS)) {
            leaveInfoDOMapper.reset(leaveInfoDOS);
        }
    }

    /**
     * Pushes rules for all cached users, but only to online devices of DEVICE control type whose
     * qzDeviceId is in the rule's device list. It returns early when there are no users, no
     * devices, or no such rule.
     */
    public void acrRuleHandler(long guardRuleId) {
        List<UserForDeviceDO> userForDeviceDOList = userForDeviceDOMapper.selectAll();
        if (CollectionUtils.isEmpty(userForDeviceDOList)) {
            return;
        }
        List<DeviceDO> deviceDOS = deviceDOMapper.selectAll();
        if (CollectionUtils.isEmpty(deviceDOS)) {
            return;
        }

        GuardRuleDO guardRuleDo = guardRuleDOMapper.selectByPrimaryKey(guardRuleId);
        if (guardRuleDo == null) {
            return;
        }
        List<Long> userIds = userForDeviceDOList.stream().map(UserForDeviceDO::getId).collect(Collectors.toList());
        deviceDOS = deviceDOS.parallelStream().filter(item -> guardRuleDo.getDeviceIds().contains(item.getQzDeviceId())).collect(Collectors.toList());
        deviceDOS.parallelStream().filter(item -> item.getOnline() && item.getControl() == DeviceDO.DEVICE).forEach(deviceDO -> {
            functionService.synGuardRules(userIds, deviceManageService.getDeviceQueueMap().get(deviceDO.getMac()));
        });
    }

    /**
     * For each online controlled device, the pass decision for this one user is worked out by
     * guardRuleService and sent with the user. An id that is not cached does nothing.
     */
    public void acrUserHandler(long userId) {
        UserForDeviceDO userForDeviceDO = userForDeviceDOMapper.selectByPrimaryKey(userId);
        if (userForDeviceDO == null) {
            return;
        }

        List<DeviceDO> deviceDOS = deviceDOMapper.selectList(new QueryWrapper());
        deviceDOS.parallelStream().filter(deviceDO -> deviceDO.getOnline() && deviceDO.getControl() == DeviceDO.DEVICE).forEach(deviceDO -> {
            boolean acr = guardRuleService.checkCanpass(userForDeviceDO, deviceDO.getQzDeviceId());
            //接口下发门禁规则
            functionService.synGuardRules(Collections.singletonList(userForDeviceDO), acr, deviceManageService.getDeviceQueueMap().get(deviceDO.getMac()));
        });
    }

    /**
     * Checks every cached device one at a time, whether or not it is online.
     */
    public void checkTime() {
        List<DeviceDO> deviceDOS = deviceDOMapper.selectAll();
        if (CollectionUtils.isEmpty(deviceDOS)) {
            return;
        }
        for (DeviceDO deviceDO : deviceDOS) {
            functionService.checkDeviceDate(deviceManageService.getDeviceQueueMap().get(deviceDO.getMac()));
        }
    }
}
