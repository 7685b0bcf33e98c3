/*
 * Reacts to IoT notices that a user's record or faces changed: it reconciles a local cache of
 * users, faces and locations with remotely fetched data and queues sync commands for the affected
 * devices. The entry points take one or many user ids, and addIotMessage looks up each user's
 * devices and passes them to iotMessageAsyncHandle. That method splits the devices by their online
 * flag and branches on the topic "user" or "face". The add, change and delete helpers write the
 * mapper tables and send a command name and payload to FunctionService for matching online device
 * types. Each command goes with the device's queue, found by MAC in DeviceManageService's queue
 * map.
 */
package link.qingzhou.device.service.impl;

import com.alibaba.fastjson.JSONObject;

import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.annotation.Resource;

import link.qingzhou.bo.IdNameBO;
import link.qingzhou.bo.UserFaceBO;
import link.qingzhou.bo.UserForDeviceBO;
import link.qingzhou.commons.utils.ArrayUtils;
import link.qingzhou.commons.utils.StringUtil;
import link.qingzhou.constants.DeviceTypeEnum;
import link.qingzhou.constants.RoleEnum;
import link.qingzhou.device.queue.FunctionService;
import link.qingzhou.device.service.DeviceManageService;
import link.qingzhou.device.service.IotService;
import link.qingzhou.device.service.SynDataService;
import link.qingzhou.device.service.UserService;
import link.qingzhou.entity.DeviceDO;
import link.qingzhou.entity.UserFaceDO;
import link.qingzhou.entity.UserForDeviceDO;
import link.qingzhou.entity.UserLocationDO;
import link.qingzhou.gateway.service.DeviceConfigService;
import link.qingzhou.mapper.UserFaceDOMapper;
import link.qingzhou.mapper.UserForDeviceDOMapper;
import link.qingzhou.mapper.UserLocationDOMapper;
import link.qingzhou.util.RequestManage;

import lombok.Data;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.aop.framework.AopContext;
import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.scheduling.annotation.Async;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;

@Service
public class IotServiceImpl implements IotService {
    private static final Logger logger = LoggerFactory.getLogger(IotServiceImpl.class);

    @Autowired
    private UserService userService;
    @Autowired
    private DeviceManageService deviceManageService;
    @Autowired
    private UserForDeviceDOMapper userForDeviceDOMapper;
    @Autowired
    private UserFaceDOMapper userFaceDOMapper;
    @Autowired
    private UserLocationDOMapper userLocationDOMapper;
    /**
     * Remote source of user and face data; the local mappers above hold the cached copies that
     * each message is compared against.
     */
    @Autowired
    private RequestManage requestManage;
    @Autowired
    private SynDataService synDataService;
    @Autowired
    private DeviceConfigService deviceConfigService;
    @Resource
    private FunctionService functionService;

    /**
     * Returns the Spring proxy of this bean from AopContext; AopContext.currentProxy throws
     * IllegalStateException unless proxy exposure is enabled.
     */
    private IotServiceImpl getAopProxy() {
        return (IotServiceImpl) AopContext.currentProxy();
    }

    @Override
    public void iotMessageHandle(String topic, Long userId) {
        // Wraps the single id so both overloads share the list path.
        addIotMessage(topic, Collections.singletonList(userId));
    }

    @Override
    public void iotMessageHandle(String topic, List<Long> userIds) {
        addIotMessage(topic, userIds);
    }

    /**
     * 按用户查找对应设备并处理iot消息
     *
     * @param topic
     * @param userIds
     */
    @Override
    public void addIotMessage(String topic, List<Long> userIds) {
        // A null or empty id list does nothing.
        if (CollectionUtils.isEmpty(userIds)) {
            return;
        }
        for (Long userId : userIds) {
            // Users with no devices are skipped, so the handler below only ever receives a
            // non-empty device list from this loop.
            List<DeviceDO> deviceDOS = userService.checkUserToDeviceByIot(userId);
            if (CollectionUtils.isEmpty(deviceDOS)) {
                logger.info("用户没有找的对应的设备，跳过该用户。。");
                continue;
            }
            /** 消息数据处理*/
            iotMessageAsyncHandle(topic, userId, deviceDOS);
        }
    }

    /**
     * iot消息数据处理
     */
    @Override
    @Async
    public void iotMessageAsyncHandle(String topic, Long userId, List<DeviceDO> deviceDOS) {
        logger.info("收到iot消息，topic:{}，来自用户userId:{}", topic, userId);
        logger.info("iot消息可发设备：{}", deviceDOS.size());
        if (CollectionUtils.isEmpty(deviceDOS)) {
            return;
        }
        /** 设备在线监测*/
        deviceManageService.deviceOnLineMonitoring();

        /** 设备列表，分为在线和离线*/
        Map<Boolean, List<DeviceDO>> deviceListByIsOnline = deviceDOS.stream().collect(Collectors.groupingBy(DeviceDO::getOnline));
        List<DeviceDO> deviceDOSOnline = deviceListByIsOnline.get(true);
        logger.info("在线设备:{}", deviceDOSOnline==null?0:deviceDOSOnline.size());

        boolean isSend = false;
        /** 本地数据库获取用户信息*/
        UserForDeviceDO cacheUser = userForDeviceDOMapper.selectByPrimaryKey(userId);
        /** 本地数据库获取用户人脸*/
        UserFaceDO cacheUserFace = userFaceDOMapper.selectByPrimaryKey(userId);
        /** 远程获取用户信息*/
        UserForDeviceBO qzUser = requestManage.getBaseUserInfo(userId, deviceConfigService.getSchoolId());
        logger.info("【iotMessageAsyncHandle】qzUser:{}", qzUser);
        switch (topic) {
            case "user":
                // With no remote user, a cached user is deleted locally and from online access
                // devices; with no cached user either, nothing happens.
                if (qzUser == null) {
                    if (cacheUser != null) {
                        isSend = iotDelUser(cacheUser,deviceListByIsOnline.get(true));
                    }
                    break;
                }
                /** 无角色无部门删除用户，仅家长角色跳出*/
                List<IdNameBO> roles = qzUser.getRoles();
                List<IdNameBO> depts = qzUser.getDepts();
                // With neither roles nor departments the user is removed. This path returns
                // instead of breaking, so the cache refresh below and the final log are skipped.
                if (CollectionUtils.isEmpty(roles) && CollectionUtils.isEmpty(depts)) {
                    if (cacheUser != null) {
                        isSend = iotDelUser(cacheUser,deviceListByIsOnline.get(true));
                    }
                    return;
                }
                List<Long> roleIds = roles == null ? Collections.emptyList() : roles.stream().map(IdNameBO::getId).collect(Collectors.toList());
                // Only a user whose sole role is the student-parent role is left untouched. For
                // example, roles [parent] break here, while roles [parent, another role] continue
                // to the sync below.
                if (roleIds.size() == 1 && roleIds.contains(RoleEnum.ROLE_STUDENT_PARENT.getValue().longValue())) {
                    break;
                }
                // No cached user means a new one: it is inserted and pushed to online devices,
                // then its remote faces are stored and sent.
                if (cacheUser == null) {
                    cacheUser = new UserForDeviceDO();
                    BeanUtils.copyProperties(qzUser, cacheUser);
                    isSend = iotAddUser(cacheUser,deviceListByIsOnline.get(true));
                    List<UserFaceBO> qzUserFaceBOS = requestManage.getUserFaceListByUserId(userId);
                    if (qzUserFaceBOS != null) {
                        if (cacheUserFace == null) {
                            cacheUserFace = new UserFaceDO();
                            // The face row is keyed by the id that BeanUtils copied from the
                            // remote user, which is the same user id.
                            cacheUserFace.setUserId(cacheUser.getId());
                            cacheUserFace.setUserFaceBOList(qzUserFaceBOS);
                            cacheUserFace.setSchoolCardNum(qzUser.getSchoolCardNum());
                            userFaceDOMapper.insert(cacheUserFace);
                        } else {
                            cacheUserFace.setUserId(cacheUser.getId());
                            cacheUserFace.setUserFaceBOList(qzUserFaceBOS);
                            cacheUserFace.setSchoolCardNum(qzUser.getSchoolCardNum());
                            userFaceDOMapper.updateByPrimaryKey(cacheUserFace);
                        }
                        // Sends check_face to every online device, without the device type filter
                        // that iotAddUserFace applies.
                        checkUserFaceData(cacheUserFace, deviceListByIsOnline.get(true));
                    }
                }
                else {
                    UserForDeviceDO newUser = new UserForDeviceDO();
                    BeanUtils.copyProperties(qzUser, newUser);
                    // Same card number and name: the code then checks, in this order, for a group
                    // change, unchanged roles and devices, or a role or device change. A card or
                    // name change goes straight to iotChangeUser.
                    if (StringUtil.equals(newUser.getSchoolCardNum(), cacheUser.getSchoolCardNum()) && StringUtil.equals(newUser.getName(), cacheUser.getName())) {
                        // Groups, like departments and device ids below, are compared by their
                        // JSON text, so the same elements in another order count as a change.
                        if (!JSONObject.toJSONString(newUser.getGroups()).equals(JSONObject.toJSONString(cacheUser.getGroups()))) {
                            /** 分组发生变化*/
                            synDataService.acrUserHandler(Collections.singletonList(userId));
                            userForDeviceDOMapper.updateByPrimaryKey(newUser);
                        }else
                        if (ArrayUtils.checkSame(cacheUser.getRolesIds(),roleIds) && ArrayUtils.checkSame(cacheUser.getDeviceIds(),qzUser.getDeviceIds())) {
                            if (!JSONObject.toJSONString(newUser.getDepts()).equals(JSONObject.toJSONString(cacheUser.getDepts())) || !JSONObject.toJSONString(newUser.getDeviceIds()).equals(JSONObject.toJSONString(cacheUser.getDeviceIds()))) {
                                /** 处理发生变化的班级 或者所属设备*/
                                /**获取当前用户位置，筛选需要删除权限的节点*/
                                UserLocationDO userLocationDO = userLocationDOMapper.selectByPrimaryKey(qzUser.getId());
                                UserLocationDO userLocationDONEW =  userService.checkUserLocation(qzUser);
                                if (userLocationDONEW != null) {
                                    List<Long> locationList = userLocationDONEW.getLocationList();
                                    List<Long> oldUserLocations = userLocationDO.getLocationList();
                                    List<Long> delList = oldUserLocations.parallelStream().filter(item -> !locationList.contains(item)).collect(Collectors.toList());
                                    if (!CollectionUtils.isEmpty(delList)) {
                                        /** 筛选需要删除的设备*/
                                        List<DeviceDO> deviceDOList = userService.checkLocationToDevice(delList);
                                        if (!CollectionUtils.isEmpty(deviceDOList)) {
                                            /** 传递数据，删除设备用户*/
                                            deviceDOList = deviceDOList.stream().filter(item -> item.getTypeId().equals(DeviceTypeEnum.ACCESS_CONTROL.getId()) || item.getTypeId().equals(DeviceTypeEnum.ACCESS_HOST.getId()) || item.getTypeId().equals(DeviceTypeEnum.NVR_DEVICE.getId())).collect(Collectors.toList());
                                            if (!CollectionUtils.isEmpty(deviceDOList)) {
                                                deviceDOList.forEach(deviceDO -> {
                                                    functionService.userAndDeviceSynData("user_delete", Collections.singletonList(newUser), deviceManageService.getDeviceQueueMap().get(deviceDO.getMac()));
                                                });
                                            }
                                        }

                                    }
                                    // The stored location row is overwritten with the new list
                                    // only after the removals have been queued.
                                    userLocationDO.setLocationList(locationList);
                                    userLocationDOMapper.updateByPrimaryKey(userLocationDO);
                                }
                                /** 其他数据发生新的变化*/
                                userForDeviceDOMapper.updateByPrimaryKey(newUser);
                            }
                        }else {
                            // Roles or device ids changed: iotChangeUser reads the cached row as
                            // the old user before overwriting it, then the faces are refetched and
                            // resent.
                            isSend = iotChangeUser(newUser,deviceListByIsOnline.get(true));
                            List<UserFaceBO> qzUserFaceBOS = requestManage.getUserFaceListByUserId(userId);
                            if (qzUserFaceBOS != null) {
                                if (cacheUserFace == null) {
                                    cacheUserFace = new UserFaceDO();
                                    cacheUserFace.setUserId(cacheUser.getId());
                                    cacheUserFace.setUserFaceBOList(qzUserFaceBOS);
                                    cacheUserFace.setSchoolCardNum(qzUser.getSchoolCardNum());
                                    userFaceDOMapper.insert(cacheUserFace);
                                } else {
                                    cacheUserFace.setUserId(cacheUser.getId());
                                    cacheUserFace.setUserFaceBOList(qzUserFaceBOS);
                                    cacheUserFace.setSchoolCardNum(qzUser.getSchoolCardNum());
                                    userFaceDOMapper.updateByPrimaryKey(cacheUserFace);
                                }
                                checkUserFaceData(cacheUserFace, deviceListByIsOnline.get(true));
                            }
                        }
                    }else {
                        isSend = iotChangeUser(newUser,deviceListByIsOnline.get(true));
                    }
                }
                // Reached by every "user" path that did not break or return earlier. It overwrites
                // the cached row with a fresh copy of the remote user and calls acrUserHandler,
                // even if a branch above already did both.
                UserForDeviceDO newUser = new UserForDeviceDO();
                BeanUtils.copyProperties(qzUser, newUser);
                userForDeviceDOMapper.updateByPrimaryKey(newUser);
                synDataService.acrUserHandler(Collections.singletonList(userId));
                break;
            case "face":
                // Face messages are ignored for users that are not cached.
                if (cacheUser == null) {
                    break;
                }
                List<UserFaceBO> qzUserFaceBOS = requestManage.getUserFaceListByUserId(userId);
                UserFaceDO qzUserFaceDO = new UserFaceDO();
                qzUserFaceDO.setUserId(userId);
                // The outgoing face record takes its card number from the cached user, not from a
                // remote lookup.
                qzUserFaceDO.setSchoolCardNum(cacheUser.getSchoolCardNum());
                qzUserFaceDO.setUserFaceBOList(qzUserFaceBOS);

                List<UserFaceBO> userFaceBOList = null;
                if (cacheUserFace != null) {
                    userFaceBOList = cacheUserFace.getUserFaceBOList();
                }
                // There are four cases: remote empty with cached faces deletes them; remote faces
                // with none cached adds them; both empty does nothing; both present compares face
                // ids.
                if (CollectionUtils.isEmpty(qzUserFaceBOS) && !CollectionUtils.isEmpty(userFaceBOList)) {
                    isSend = iotDelUserFace(qzUserFaceDO,deviceListByIsOnline.get(true));
                    break;
                }
                if (!CollectionUtils.isEmpty(qzUserFaceBOS) && (cacheUserFace == null || CollectionUtils.isEmpty(cacheUserFace.getUserFaceBOList()))) {
                    isSend = iotAddUserFace(qzUserFaceDO,deviceListByIsOnline.get(true));
                    break;
                }
                /** 本地和远程都没有人脸，无需处理*/
                if (CollectionUtils.isEmpty(qzUserFaceBOS)) {
                    break;
                }
                // When control reaches here, the remote list is non-empty and cacheUserFace holds
                // a non-empty list, since otherwise the add branch above would have broken out.
                List<Long> cache = cacheUserFace.getUserFaceBOList().parallelStream().map(UserFaceBO::getId).collect(Collectors.toList());
                List<Long> qz = qzUserFaceDO.getUserFaceBOList().parallelStream().map(UserFaceBO::getId).collect(Collectors.toList());
                // Face ids are compared as JSON arrays, so order matters. For example, [5,7]
                // against [7,5] counts as a change and resends the faces.
                if (!JSONObject.toJSONString(cache).equals(JSONObject.toJSONString(qz))) {
                    isSend = iotChangeUserFace(qzUserFaceDO,deviceListByIsOnline.get(true));
                }
                break;
        }
        logger.info("iot消息用户数据可发设备数目{}台，不在线{}台，数据是否发送：{}",deviceDOS,deviceListByIsOnline.get(false),isSend);
    }
    /**
     * 删除用户
     * @param userForDeviceDO
     * @return
     */
    @Override
    public boolean iotDelUser(UserForDeviceDO userForDeviceDO, List<DeviceDO> deviceDOS) {
        // The cached user and its location row share the user id as primary key, so both are
        // removed together.
        userForDeviceDOMapper.deleteByPrimaryKey(userForDeviceDO.getId());
        userLocationDOMapper.deleteByPrimaryKey(userForDeviceDO.getId());
        if (!CollectionUtils.isEmpty(deviceDOS)) {
            deviceDOS.forEach(deviceDO -> {
                /** 门禁设备删除用户*/
                if (deviceDO.getTypeId().equals(DeviceTypeEnum.ACCESS_CONTROL.getId()) || deviceDO.getTypeId().equals(DeviceTypeEnum.ACCESS_HOST.getId())) {
                    // The queue is looked up by device MAC; the map entry for a MAC is passed on
                    // as found.
                    functionService.userAndDeviceSynData("user_delete", Collections.singletonList(userForDeviceDO), deviceManageService.getDeviceQueueMap().get(deviceDO.getMac()));
                }
            });
        }
        return true;
    }
    /**
     * 添加用户
     * @param userForDeviceDO
     * @return
     */
    @Override
    public boolean iotAddUser(UserForDeviceDO userForDeviceDO, List<DeviceDO> deviceDOS) {
        // The row is inserted before any dispatch, so the local cache is written even when no
        // device is online.
        userForDeviceDOMapper.insert(userForDeviceDO);
        if (CollectionUtils.isEmpty(deviceDOS)) {
            return true;
        }
        /** 门禁、门禁主机、NVR设备*/
        deviceDOS = deviceDOS.stream().filter(item -> item.getTypeId().equals(DeviceTypeEnum.ACCESS_CONTROL.getId()) || item.getTypeId().equals(DeviceTypeEnum.ACCESS_HOST.getId()) || item.getTypeId().equals(DeviceTypeEnum.NVR_DEVICE.getId())).collect(Collectors.toList());

        // Passes null as the old user, since a newly added user has no previous state to compare
        // with.
        return checkUserData(userForDeviceDO, null,deviceDOS);
    }
    /**
     * 更改用户
     */
    @Override
    public boolean iotChangeUser(UserForDeviceDO userForDeviceDO, List<DeviceDO> deviceDOS) {
        // Reads the stored copy before the update on the last lines, so checkUserData receives the
        // previous state as oldUser; updating first would make the old and new copies identical.
        UserForDeviceDO userForDeviceDOByDB = userForDeviceDOMapper.selectByPrimaryKey(userForDeviceDO.getId());
        logger.info("iotChangeUser:{},userForDeviceDOByDB:{},device:{}",userForDeviceDO,userForDeviceDOByDB,deviceDOS);
        boolean success = true;
        if (!CollectionUtils.isEmpty(deviceDOS)) {
            deviceDOS = deviceDOS.stream().filter(item -> item.getTypeId().equals(DeviceTypeEnum.ACCESS_CONTROL.getId()) || item.getTypeId().equals(DeviceTypeEnum.ACCESS_HOST.getId()) || item.getTypeId().equals(DeviceTypeEnum.NVR_DEVICE.getId())).collect(Collectors.toList());
            success = checkUserData(userForDeviceDO,userForDeviceDOByDB, deviceDOS);
        }

        userForDeviceDOMapper.updateByPrimaryKey(userForDeviceDO);
        return success;
    }

    @Override
    public boolean iotDelUserFace(UserFaceDO userFaceDO, List<DeviceDO> deviceDOS) {
        userFaceDOMapper.deleteByPrimaryKey(userFaceDO.getUserId());
        if (!CollectionUtils.isEmpty(deviceDOS)) {
            /** 人脸设备*/
            deviceDOS = deviceDOS.stream().filter(item -> item.getTypeId().equals(DeviceTypeEnum.ACCESS_CONTROL.getId()) || item.getTypeId().equals(DeviceTypeEnum.NVR_DEVICE.getId())).collect(Collectors.toList());
            if (CollectionUtils.isEmpty(deviceDOS)) {
                return true;
            }
            deviceDOS.forEach(deviceDO -> {
                functionService.userAndDeviceSynData("face_delete", userFaceDO, deviceManageService.getDeviceQueueMap().get(deviceDO.getMac()));
            });
        }
        return true;
    }

    @Override
    public boolean iotAddUserFace(UserFaceDO userFaceDO,List<DeviceDO> deviceDOS) {
        // Inserts before dispatch; the device list passed in is used only after this write.
        userFaceDOMapper.insert(userFaceDO);
        if (CollectionUtils.isEmpty(deviceDOS)) {
            return true;
        }
        /** 人脸设备*/
        deviceDOS = deviceDOS.stream().filter(item -> item.getTypeId().equals(DeviceTypeEnum.ACCESS_CONTROL.getId()) || item.getTypeId().equals(DeviceTypeEnum.NVR_DEVICE.getId())).collect(Collectors.toList());
        return checkUserFaceData(userFaceDO,deviceDOS);
    }

    @Override
    public boolean iotChangeUserFace(UserFaceDO userFaceDO, List<DeviceDO> deviceDOS) {
        boolean success = true;
        if (!CollectionUtils.isEmpty(deviceDOS)) {
            /** 人脸设备*/
            deviceDOS = deviceDOS.stream().filter(item -> item.getTypeId().equals(DeviceTypeEnum.ACCESS_CONTROL.getId()) || item.getTypeId().equals(DeviceTypeEnum.NVR_DEVICE.getId())).collect(Collectors.toList());
            // Dispatch happens before the face row is overwritten. The result is true when the
            // list is empty or null.
            success = checkUserFaceData(userFaceDO,deviceDOS);
        }
        userFaceDOMapper.updateByPrimaryKey(userFaceDO);
        return success;
    }

    /**
     * 分发用户到设备队列
     *
     * @param userForDeviceDO
     * @param oldUser
     * @param deviceDOS
     */
    @Override
    public boolean checkUserData(UserForDeviceDO userForDeviceDO, UserForDeviceDO oldUser, List<DeviceDO> deviceDOS) {
        if (!CollectionUtils.isEmpty(deviceDOS)) {
            // Each mapped element is true, so the returned value is true for every input; the call
            // queues one check_user command per device.
            List<Boolean> results = deviceDOS.stream().map(deviceDO -> {
                functionService.userAndDeviceSynData("check_user", userForDeviceDO, oldUser, deviceManageService.getDeviceQueueMap().get(deviceDO.getMac()));
                return true;
            }).collect(Collectors.toList());
            return !results.contains(false);
        }
        return true;
    }

    /**
     * 分发用户人脸到设备队列
     *
     * @param userFaceDO
     * @param deviceDOS
     */
    @Override
    public boolean checkUserFaceData(UserFaceDO userFaceDO, List<DeviceDO> deviceDOS) {
        // An empty or null device list returns true without queuing anything.
        if (CollectionUtils.isEmpty(deviceDOS)) {
            return true;
        }
        if (!CollectionUtils.isEmpty(deviceDOS)) {
            List<Boolean> results = deviceDOS.stream().map(deviceDO -> {
                functionService.userAndDeviceSynData("check_face", userFaceDO, deviceManageService.getDeviceQueueMap().get(deviceDO.getMac()));
                return true;
            }).collect(Collectors.toList());
            return !results.contains(false);
        }
        return true;
    }

    /**
     * 刷新门禁规则
     *
     */
    @Override
    public void iotChangeGuardRules() {
        // Each call starts a new unpooled thread and returns immediately; the rule sync runs on
        // that thread.
        new Thread() {
            @Override
            public void run() {
                super.run();
                logger.info("收到iot，刷新门禁规则");
                /** 数据刷新门禁规则*/
                synDataService.syncGuardRules();
            }
        }.start();
    }

    /**
     * IOT消息（用户或者人脸数据发生变化）
     */
    @Data
    public static class IotMessage {
        /** 消息类型 user 或者 face*/
        private String topic;
        private Long userId;
        private Date date;
    }
}
