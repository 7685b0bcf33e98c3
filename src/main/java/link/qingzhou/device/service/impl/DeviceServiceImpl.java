/*
 * Manages the devices attached to this gateway. It installs them locally and in the cloud,
 * reconciles users, faces and card permissions between local storage and each device, and pulls
 * names, locations and config back from the cloud. Device-specific work goes through a driver that
 * DeviceManageService finds by model name and version. Queued work is handed to FunctionService
 * against the per-MAC entry in that service's queue map. Door controllers and NVRs are stored as
 * one host row plus one DoorDO per door or channel, and each door or channel is registered in the
 * cloud as a device of its own. Activation flags live in Redis under t_device_activate:<mac> and
 * are refreshed by editDeviceActivateType.
 */
package link.qingzhou.device.service.impl;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.io.File;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import javax.annotation.Resource;

import link.qingzhou.annotations.DeviceAPI;
import link.qingzhou.bo.DeviceBO;
import link.qingzhou.bo.LocationCodeBO;
import link.qingzhou.bo.SubDeviceConfig;
import link.qingzhou.bo.UserFaceBO;
import link.qingzhou.commons.error.BusinessException;
import link.qingzhou.commons.error.EmBussinessError;
import link.qingzhou.constant.BaseFace;
import link.qingzhou.constants.DeviceFactoryEnum;
import link.qingzhou.constants.DeviceTypeEnum;
import link.qingzhou.device.queue.DeviceWorkQueue;
import link.qingzhou.device.queue.FunctionService;
import link.qingzhou.device.service.DeviceManageService;
import link.qingzhou.device.service.DeviceService;
import link.qingzhou.device.service.DeviceWorkerService;
import link.qingzhou.device.service.GuardRuleService;
import link.qingzhou.device.service.SynDataService;
import link.qingzhou.device.service.UserService;
import link.qingzhou.dto.CacheUserAndDeviceUserModel;
import link.qingzhou.entity.DeviceConfigDO;
import link.qingzhou.entity.DeviceDO;
import link.qingzhou.entity.DeviceFactoryDO;
import link.qingzhou.entity.DeviceModelDO;
import link.qingzhou.entity.DeviceTypeDO;
import link.qingzhou.entity.DoorDO;
import link.qingzhou.entity.UserFaceDO;
import link.qingzhou.entity.UserForDeviceDO;
import link.qingzhou.entity.UserLocationDO;
import link.qingzhou.gateway.config.GatewayAppConfig;
import link.qingzhou.gateway.notify.IDeviceService;
import link.qingzhou.gateway.service.DeviceConfigService;
import link.qingzhou.gateway.util.ACache;
import link.qingzhou.gateway.util.DeviceUtils;
import link.qingzhou.mapper.DeviceConfigDOMapper;
import link.qingzhou.mapper.DeviceDOMapper;
import link.qingzhou.mapper.DoorDOMapper;
import link.qingzhou.mapper.UserFaceDOMapper;
import link.qingzhou.mapper.UserForDeviceDOMapper;
import link.qingzhou.mapper.UserLocationDOMapper;
import link.qingzhou.redis.mapper.QueryWrapper;
import link.qingzhou.util.RequestManage;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;
import org.springframework.util.StringUtils;
import org.springframework.web.client.RestTemplate;

@Service
public class DeviceServiceImpl implements DeviceService {

    private static final Logger logger = LoggerFactory.getLogger(DeviceServiceImpl.class);

    @Autowired
    private DeviceDOMapper deviceDOMapper;

    @Autowired
    private DoorDOMapper doorDOMapper;

    /**
     * Cloud client: saveDevice registers or updates a device record, getdeviceByMac reads one
     * back, and getSchoolAllLocations lists a school's locations.
     */
    @Autowired
    private RequestManage requestManage;

    @Autowired
    private DeviceConfigService deviceConfigService;

    /**
     * Supplies the driver (IDeviceService) for a model name and version, the supported model list,
     * and the MAC-keyed map of work queues that every FunctionService call here is given.
     */
    @Autowired
    private DeviceManageService deviceManageService;

    @Autowired
    private DeviceWorkerService deviceWorkerService;

    @Autowired
    private UserForDeviceDOMapper userForDeviceDOMapper;

    @Autowired
    private UserLocationDOMapper userLocationDOMapper;

    @Autowired
    private UserFaceDOMapper userFaceDOMapper;

    @Autowired
    private UserService userService;

    @Autowired
    private DeviceConfigDOMapper deviceConfigDOMapper;

    /**
     * Runs device operations on a device's work queue: register, logout, data refresh, data clear,
     * cache sync and guard-rule sync.
     */
    @Autowired
    private FunctionService functionService;

    /**
     * Holds the per-MAC activation flags written by editDeviceActivateType.
     */
    @Autowired
    private RedisTemplate redisTemplate;

    /**
     * Posts the MAC list to the cloud accredit endpoint in editDeviceActivateType.
     */
    @Autowired
    private RestTemplate restTemplate;

    /**
     * Path appended to the configured http prefix and base URL to form the activation query URL.
     */
    @Value("${k12api.device-accredit}")
    private String accreditApi;

    /**
     * Supplies the http prefix and base URL of the cloud service.
     */
    @Resource
    private GatewayAppConfig gatewayAppConfig;

    /**
     * 安装设备
     *
     */
    @Override
    public boolean installDevice(DeviceDO deviceDO) throws BusinessException {

        // The new device is rejected if any stored device already has the same IP (IP_IS_OCCUPIED)
        // or the same MAC (DEVICE_IS_EXIST), before anything is sent to the cloud.
        List<DeviceDO> deviceDOS = deviceDOMapper.selectAll();
        if (!CollectionUtils.isEmpty(deviceDOS)) {
            List<String> deviceIpList = deviceDOS.stream().map(DeviceDO::getIp).collect(Collectors.toList());
            if (deviceIpList.contains(deviceDO.getIp())) {
                throw new BusinessException(EmBussinessError.IP_IS_OCCUPIED);
            }
            List<String> deviceMacList = deviceDOS.stream().map(DeviceDO::getMac).collect(Collectors.toList());
            if (deviceMacList.contains(deviceDO.getMac())) {
                throw new BusinessException(EmBussinessError.DEVICE_IS_EXIST);
            }
        }
        // The cached gateway record supplies the parent id for every cloud registration. If it is
        // absent, nothing is saved or inserted and the method still returns true.
        String gatewayJson = ACache.get().getAsString("deviceDo");
        if (gatewayJson != null) {
            boolean success = false;
            //添加额外的类请求
            List<DoorDO> doorDOS = Lists.newLinkedList();
            DeviceBO gw = JSONObject.parseObject(gatewayJson, DeviceBO.class);
            // A plain device is registered in the cloud as one record. Its config is the full
            // local device JSON wrapped in a SubDeviceConfig, and its base package version comes
            // from the model version.
            if (deviceDO.getControl() == DeviceDO.DEVICE) {
                DeviceBO newDeviceBO = JSON.parseObject(JSON.toJSONString(deviceDO), DeviceBO.class);
                newDeviceBO.setParentId(gw.getId());
                newDeviceBO.setInstallTime(new Date());
                newDeviceBO.setBasePackageVersion(deviceDO.getModelVersion());
                SubDeviceConfig subDeviceConfig = new SubDeviceConfig();
                subDeviceConfig.setSubDeviceConfig(JSON.toJSONString(deviceDO));
                newDeviceBO.setConfig(JSON.toJSONString(subDeviceConfig));
                success = requestManage.saveDevice(newDeviceBO);
            } else if (deviceDO.getControl() == DeviceDO.DOOR) {
                // A door host is registered one door at a time. With doorSize 0 the loop never
                // runs, success stays false and the install fails below.
                int doorSize = deviceDO.getDoorSize();
                for (int i = 0; i < doorSize; i++) {
                    DoorDO doorDO = new DoorDO();
                    doorDO.setParentDeviceMac(deviceDO.getMac());
                    doorDO.setName("门禁主机：门" + (i + 1));
                    doorDO.setMac(DoorDO.returnMac(deviceDO.getMac(), i));
                    doorDO.setSerialNumber(i);
                    doorDO.setIp(deviceDO.getIp());
                    doorDOS.add(doorDO);

                    DeviceBO newDeviceBO = JSON.parseObject(JSON.toJSONString(deviceDO), DeviceBO.class);
                    newDeviceBO.setParentId(gw.getId());
                    newDeviceBO.setInstallTime(new Date());
                    newDeviceBO.setBasePackageVersion(deviceDO.getModelVersion());
                    SubDeviceConfig subDeviceConfig = new SubDeviceConfig();
                    subDeviceConfig.setSubDeviceConfig(JSON.toJSONString(deviceDO));
                    newDeviceBO.setConfig(JSON.toJSONString(subDeviceConfig));
                    newDeviceBO.setIp(doorDO.getIp());
                    newDeviceBO.setMac(doorDO.getMac());
                    newDeviceBO.setName(doorDO.getName());
                    // Each door gets its own cloud serial. For example, host serial S with
                    // doorSize 2 yields S_door_1 and S_door_2, named as doors 1 and 2.
                    newDeviceBO.setSn(deviceDO.getSn() + "_door_" + (i + 1));
                    newDeviceBO.setBasePackageName(deviceDO.getModelName());
                    success = requestManage.saveDevice(newDeviceBO);
                }
            } else if (deviceDO.getControl() == DeviceDO.NVR) {
                // Each NVR channel becomes one DoorDO and one cloud device, using the trimmed
                // channel IP. A null or empty channel list saves nothing and fails the install.
                List<String> channelIps = deviceDO.getChannelIps();
                if (!CollectionUtils.isEmpty(channelIps)) {
                    for (int i = 0; i < channelIps.size(); i++) {
                        DoorDO doorDO = new DoorDO();
                        doorDO.setParentDeviceMac(deviceDO.getMac());
                        doorDO.setName("NVR：通道" + (i + 1));
                        // Channel MACs are the host MAC plus _CAMERA_ and a 1-based index. For
                        // example, host MAC M gives M_CAMERA_1 and M_CAMERA_2.
                        doorDO.setMac(deviceDO.getMac() + "_CAMERA_" + (i + 1));
                        doorDO.setSerialNumber(i);
                        doorDO.setIp(channelIps.get(i).trim());
                        doorDOS.add(doorDO);

                        DeviceBO newDeviceBO = JSON.parseObject(JSON.toJSONString(deviceDO), DeviceBO.class);
                        newDeviceBO.setParentId(gw.getId());
                        newDeviceBO.setInstallTime(new Date());
                        newDeviceBO.setBasePackageVersion(deviceDO.getModelVersion());
                        SubDeviceConfig subDeviceConfig = new SubDeviceConfig();
                        subDeviceConfig.setSubDeviceConfig(JSON.toJSONString(deviceDO));
                        newDeviceBO.setConfig(JSON.toJSONString(subDeviceConfig));
                        newDeviceBO.setIp(doorDO.getIp());
                        newDeviceBO.setMac(doorDO.getMac());
                        newDeviceBO.setName(doorDO.getName());
                        newDeviceBO.setSn(deviceDO.getSn() + "_camera_" + (i + 1));
                        newDeviceBO.setBasePackageName(deviceDO.getModelName());
                        success = requestManage.saveDevice(newDeviceBO);
                    }
                }

            }
            // This path is also taken when the control type is none of DEVICE, DOOR or NVR, since
            // no save ran.
            if (!success) {
                logger.info("设备同步到云端时失败，设备：{}", deviceDO);
                deviceDOMapper.deleteByPrimaryKey(deviceDO.getMac());
                throw new BusinessException(EmBussinessError.QZ_DEICE_SAVE_ERROR);
            } else {
                if (deviceDO.getControl() == DeviceDO.DEVICE) {
                    // The cloud id is read back by MAC after saving, and the returned record is
                    // dereferenced, so the cloud must already hold the device at this point.
                    DeviceBO device = requestManage.getdeviceByMac(deviceDO.getMac());
                    deviceDO.setQzDeviceId(device.getDeviceId());
                    deviceDO.setLoginStatus(true);
                    deviceDO.setOnline(true);
                    deviceDOMapper.insert(deviceDO);
                } else if (deviceDO.getControl() == DeviceDO.DOOR || deviceDO.getControl() == DeviceDO.NVR) {

                    // Each door or channel is looked up in the cloud by its own MAC, and its cloud
                    // id is stored on its door row.
                    doorDOS.forEach(item -> {
                        DeviceBO device = requestManage.getdeviceByMac(item.getMac());
                        item.setQzId(device.getDeviceId());
                        doorDOMapper.updateByPrimaryKey(item);
                    });
                    // The host itself is never registered in the cloud, only its doors or
                    // channels, so it carries cloud id 0.
                    deviceDO.setQzDeviceId(0L);
                    deviceDO.setLoginStatus(true);
                    deviceDO.setOnline(true);
                    deviceDOMapper.insert(deviceDO);
                }
                // The queue map is rebuilt after the insert so that activationDevice finds an
                // entry for this MAC; the new MAC's activation state is fetched first, since its queue
                // only accepts work while t_device_activate:<mac> is true.
                editDeviceActivateType();
                deviceManageService.initDeviceQueue();
                boolean act = activationDevice(deviceDO);
                if (!act) {
                    throw new BusinessException(EmBussinessError.LOGIN_ERROR);
                }
            }
        }
        // Also reached when the gateway record is missing, in which case nothing was installed.
        return true;
    }

    @Override
    public List<DeviceDO> selectAllDevice() {
        return deviceDOMapper.selectAll();
    }

    @Override
    public boolean activationDevice(DeviceDO deviceDO) {
        // 登录
        logger.info("激活设备: {}", deviceDO.getMac());
        // The queue is looked up by the device's MAC, so the map must already hold an entry for
        // it. Registration is only queued, and true is returned without waiting for the outcome.
        functionService.loadRegisterDevice(deviceManageService.getDeviceQueueMap().get(deviceDO.getMac()));
        return true;
    }

    @Override
    public int getDeviceInfo(DeviceDO deviceDO, String model, String version) {
        // Returns -1 when no driver matches the model and version. Otherwise it returns the
        // driver's own result.
        IDeviceService deviceService = deviceManageService.getDeviceService(model, version);
        if (deviceService != null) {
            // Factory id, manufacturer and type id are filled from the driver class's @DeviceAPI
            // annotation. A driver class without it leaves annotation null, and this line throws
            // NullPointerException.
            DeviceAPI annotation = deviceService.getClass().getAnnotation(DeviceAPI.class);
            deviceDO.setFactoryId(annotation.factory().getId());
            deviceDO.setManufacture(annotation.factory().getDesc());
            deviceDO.setTypeId(annotation.model().getTypeEnum().getId());
            return deviceService.getDeviceInfo(deviceDO);
        }
        return -1;
    }

    /**
     * 获取支持的设备型号列表
     *
     */
    @Override
    public List<DeviceModelDO> getDeviceModel() {
        // The list comes straight from DeviceManageService.
        return deviceManageService.getDeviceModelDOList();
    }

    /**
     * 设置网关所属的区域
     *
     */
    @Override
    public boolean setGatewaySchoolInfo(String mac, Long schoolId, Long locationCodeId) throws BusinessException {
        // The gateway must already exist in the cloud, and the school must have at least one
        // location.
        DeviceBO deviceBO = requestManage.getdeviceByMac(mac);
        if (deviceBO == null) {
            throw new BusinessException(EmBussinessError.GATEWAY_DEVICE_NOTFOUND);
        }
        List<LocationCodeBO> schoolAllLocations = requestManage.getSchoolAllLocations(schoolId);
        if (CollectionUtils.isEmpty(schoolAllLocations)) {
            throw new BusinessException(EmBussinessError.LOCATION_NULL);
        }
        // The chosen location must be one of the school's locations. For example, school locations
        // {10, 11} with locationCodeId 12 raise LOCATION_ERROR.
        List<Long> locationIds = schoolAllLocations.parallelStream()
                .map(LocationCodeBO::getId)
                .collect(Collectors.toList());
        if (!locationIds.contains(locationCodeId)) {
            throw new BusinessException(EmBussinessError.LOCATION_ERROR);
        }
        deviceBO.setLocationCodeId(locationCodeId);
        // Gateway config is reloaded from the cloud only after a successful save.
        boolean success = requestManage.saveDevice(deviceBO);
        if (success) {
            deviceConfigService.loadConfigFromCloud(null);
        }
        // True is returned even when saveDevice failed.
        return true;
    }

    /**
     * 登出设备
     *
     */
    @Override
    public boolean logoutDevice(DeviceDO deviceDO) {
        // 登出设备
        functionService.deviceLogout(deviceManageService.getDeviceQueueMap().get(deviceDO.getMac()));
        // Logout is only queued on the device's MAC queue, and true does not reflect its outcome.
        return true;
    }


    /**
     * 检查用户在设备是否正常，并处理设备与缓存数据差异
     *
     */
    @Override
    public boolean checkUser(DeviceDO deviceDO, UserForDeviceDO userForDeviceDO, UserForDeviceDO oldUser) {
        // Two modes share one diff. A null userForDeviceDO compares every local user assigned to
        // this device with every user the device holds. Otherwise only that one user is compared.
        List<UserForDeviceDO> cacheUserList = Lists.newLinkedList();
        List<UserForDeviceDO> deviceUserList = Lists.newLinkedList();
        IDeviceService deviceService = deviceManageService.getDeviceService(deviceDO.getModelName(), deviceDO.getModelVersion());
        if (userForDeviceDO == null) {
            // Local users are kept only if userService.checkUserToDevice assigns them to this
            // device. Null rows are dropped first.
            List<UserForDeviceDO> userForDeviceDOList = userForDeviceDOMapper.selectAll();
            if (!CollectionUtils.isEmpty(userForDeviceDOList)) {
                userForDeviceDOList = userForDeviceDOList.stream().filter(item -> {
                    if (item == null) {
                        return false;
                    }
                    return userService.checkUserToDevice(item, deviceDO);
                }).collect(Collectors.toList());
                if (!CollectionUtils.isEmpty(userForDeviceDOList)) {
                    cacheUserList = userForDeviceDOList;
                }
            }
            // The driver is used without a null check, so the device's model and version must
            // resolve to a driver.
            deviceUserList = deviceService.getAllUser(deviceDO);
        } else {
            cacheUserList.add(userForDeviceDO);
            // When oldUser is given, the device copy is fetched using oldUser, so a user whose
            // stored details changed is found under their old details and then diffed against the
            // new ones.
            if (oldUser != null) {
                UserForDeviceDO userInfo = deviceService.getUserInfo(deviceDO, oldUser);
                if (userInfo != null) {
                    deviceUserList.add(userInfo);
                }
            } else {
                UserForDeviceDO userInfo = deviceService.getUserInfo(deviceDO, userForDeviceDO);
                if (userInfo != null) {
                    deviceUserList.add(userInfo);
                }
            }
        }
        // Short cuts: both sides empty means nothing to do. Device empty means add everything.
        // Cache empty means delete everything the device holds.
        if (CollectionUtils.isEmpty(deviceUserList) && CollectionUtils.isEmpty(cacheUserList)) {
            return true;
        }
        if (CollectionUtils.isEmpty(deviceUserList)) {
            return deviceService.addUser(deviceDO, cacheUserList);
        }
        if (CollectionUtils.isEmpty(cacheUserList)) {
            return deviceService.delUser(deviceDO, deviceUserList);
        }
        // Cache users are keyed by id with no merge function, so two local users with the same id
        // throw IllegalStateException here.
        Map<Long, UserForDeviceDO> cacheUserIdMap = cacheUserList.stream().collect(Collectors.toMap(UserForDeviceDO::getId, user -> user));
        List<Long> cacheUserIds = cacheUserList.stream().map(UserForDeviceDO::getId).collect(Collectors.toList());
        List<Long> deviceUserIds = deviceUserList.stream().map(UserForDeviceDO::getId).collect(Collectors.toList());

        // Diff by user id. For example, cache {1, 2, 3} and device {2, 3, 4} delete 4, add 1 and
        // compare 2 and 3.
        List<UserForDeviceDO> delList = deviceUserList.stream().filter(item -> !cacheUserIds.contains(item.getId())).collect(Collectors.toList());
        List<UserForDeviceDO> addList = cacheUserList.stream().filter(item -> !deviceUserIds.contains(item.getId())).collect(Collectors.toList());
        List<UserForDeviceDO> changeList = deviceUserList.stream().filter(item -> cacheUserIds.contains(item.getId())).collect(Collectors.toList());
        logger.info("海清设备 {} 删除用户数据 {} 条", deviceDO.getMac(), delList.size());
        boolean deleted = deviceService.delUser(deviceDO, delList);
        logger.info("海清设备 {} 新增用户数据 {} 条", deviceDO.getMac(), addList.size());
        boolean added = deviceService.addUser(deviceDO, addList);
        // Each pair present on both sides is compared by the driver. Only pairs the driver reports
        // as different are sent to changeUser, with both the cache and device versions.
        List<CacheUserAndDeviceUserModel> cacheUserAndDeviceUserModels = changeList.stream().map(deviceUser -> {
            UserForDeviceDO cacheUser = cacheUserIdMap.get(deviceUser.getId());
            boolean same = checkCacheUserAndDeviceUserByDevice(deviceDO, cacheUser, deviceUser);
            if (same) {
                return null;
            }
            CacheUserAndDeviceUserModel cacheUserAndDeviceUserModel = new CacheUserAndDeviceUserModel();
            cacheUserAndDeviceUserModel.setCacheUser(cacheUser);
            cacheUserAndDeviceUserModel.setDeviceUser(deviceUser);
            return cacheUserAndDeviceUserModel;
        }).filter(Objects::nonNull).collect(Collectors.toList());
        logger.info("海清设备 {} 修改用户数据 {} 条", deviceDO.getMac(), cacheUserAndDeviceUserModels.size());
        boolean changed = deviceService.changeUser(deviceDO, cacheUserAndDeviceUserModels);
        // All three driver calls have already run, and the result is true only if delete, add and
        // change all reported success.
        return deleted & added & changed;
    }

    /**
     * 检查人脸在设备是否正常，并处理数据差异
     *
     */
    @Override
    public boolean checkFace(DeviceDO deviceDO, UserFaceDO userFaceDO) {

        // Same two-mode diff as checkUser, but keyed by userId over UserFaceDO records, each
        // holding a list of UserFaceBO faces.
        List<UserFaceDO> cacheFaceList = Lists.newLinkedList();
        List<UserFaceDO> deviceFaceList = Lists.newLinkedList();
        IDeviceService deviceService = deviceManageService.getDeviceService(deviceDO.getModelName(), deviceDO.getModelVersion());

        List<UserForDeviceDO> userForDeviceDOS = userForDeviceDOMapper.selectAll();
        Map<Long, UserForDeviceDO> userIdMap = Maps.newHashMap();
        if (!CollectionUtils.isEmpty(userForDeviceDOS)) {
            // Local users are indexed by id so that each face's owner can be checked against this
            // device.
            userIdMap = userForDeviceDOS.stream().collect(Collectors.toMap(UserForDeviceDO::getId, u -> u));
        }
        if (userFaceDO == null) {
            List<UserFaceDO> userFaceDOS = userFaceDOMapper.selectAll();
            if (!CollectionUtils.isEmpty(userFaceDOS)) {
                // Copied to a final local because userIdMap is reassigned above and a lambda needs
                // an effectively final variable.
                Map<Long, UserForDeviceDO> finalUserIdMap = userIdMap;
                userFaceDOS = userFaceDOS.stream().filter(item -> {
                    if (item == null) {
                        return false;
                    }
                    // A face whose user has no local record passes null to checkUserToDevice.
                    return userService.checkUserToDevice(finalUserIdMap.get(item.getUserId()), deviceDO);
                }).collect(Collectors.toList());
                if (!CollectionUtils.isEmpty(userFaceDOS)) {
                    cacheFaceList = userFaceDOS;
                }
            }
            deviceFaceList = deviceService.getAllUserFace(deviceDO);
        } else {
            cacheFaceList.add(userFaceDO);
            // In single mode the device is queried with a stub user that carries only the user id
            // and school card number.
            UserForDeviceDO userForDeviceDO = new UserForDeviceDO();
            userForDeviceDO.setId(userFaceDO.getUserId());
            userForDeviceDO.setSchoolCardNum(userFaceDO.getSchoolCardNum());
            UserFaceDO userFaceInfo = deviceService.getUserFaceInfo(deviceDO, userForDeviceDO);
            if (userFaceInfo != null) {
                deviceFaceList.add(userFaceInfo);
            }
        }
        // Same short cuts as for users. An empty device side saves all cache faces, and an empty
        // cache side deletes all device faces.
        if (CollectionUtils.isEmpty(deviceFaceList) && CollectionUtils.isEmpty(cacheFaceList)) {
            return true;
        }
        if (CollectionUtils.isEmpty(deviceFaceList)) {
            return deviceService.saveFace(deviceDO, cacheFaceList);
        }
        if (CollectionUtils.isEmpty(cacheFaceList)) {
            return deviceService.delFace(deviceDO, deviceFaceList);
        }
        // Both maps are keyed by userId with no merge function, so two face records for the same
        // user on either side throw IllegalStateException.
        Map<Long, UserFaceDO> cacheFaceDOIdMap = cacheFaceList.stream().collect(Collectors.toMap(UserFaceDO::getUserId, face -> face));
        Map<Long, UserFaceDO> deviceFaceDOIdMap = deviceFaceList.stream().collect(Collectors.toMap(UserFaceDO::getUserId, face -> face));

        // A device face is deleted when the cache has no record for that user, or has one with an
        // empty face list.
        List<UserFaceDO> delList = deviceFaceList.stream().map(item -> {
            UserFaceDO cacheFaceDO = cacheFaceDOIdMap.get(item.getUserId());
            if (cacheFaceDO == null || CollectionUtils.isEmpty(cacheFaceDO.getUserFaceBOList())) {
                return item;
            }
            return null;
        }).filter(Objects::nonNull).collect(Collectors.toList());

        // A cache face is added when the device has nothing for that user, even if its face list
        // is empty.
        List<UserFaceDO> addList = cacheFaceList.stream().map(item -> {
            UserFaceDO deviceFaceDO = deviceFaceDOIdMap.get(item.getUserId());
            if (deviceFaceDO == null) {
                return item;
            }
            return null;
        }).filter(Objects::nonNull).collect(Collectors.toList());

        // Changed records are resent from the cache through saveFace, not updated in place.
        List<UserFaceDO> changeList = deviceFaceList.stream().map(item -> {
            UserFaceDO cacheFaceDO = cacheFaceDOIdMap.get(item.getUserId());
            if (cacheFaceDO == null || CollectionUtils.isEmpty(cacheFaceDO.getUserFaceBOList())) {
                return null;
            }
            // 设备上只有一张人脸时，与缓存中最新的人脸比较
            if (item.getUserFaceBOList().size() == 1) {
                // The newest cache face is picked by updateTime descending. For example, faces 5
                // (older) and 7 (newer) on the cache side and face 5 on the device side resend the
                // cache record.
                UserFaceBO userFaceBO = cacheFaceDO.getUserFaceBOList().stream().sorted(Comparator.comparing(UserFaceBO::getUpdateTime).reversed()).collect(Collectors.toList()).get(0);
                if (!userFaceBO.getId().equals(item.getUserFaceBOList().get(0).getId())) {
                    return cacheFaceDO;
                }
            } else {
                // For more than one face, and also for zero device faces, the id lists are
                // compared as JSON strings, so order matters. For example, [1,2] against [2,1]
                // counts as changed.
                List<Long> deviceFaceIds = item.getUserFaceBOList().stream().map(UserFaceBO::getId).collect(Collectors.toList());
                String device = JSONObject.toJSONString(deviceFaceIds);
                List<Long> cacheFaceIds = cacheFaceDO.getUserFaceBOList().stream().map(UserFaceBO::getId).collect(Collectors.toList());
                String cache = JSONObject.toJSONString(cacheFaceIds);
                if (!device.equals(cache)) {
                    return cacheFaceDO;
                }
            }
            return null;
        }).filter(Objects::nonNull).collect(Collectors.toList());

        // Adds and changes are saved before deletions are sent.
        boolean added = deviceService.saveFace(deviceDO, addList);
        boolean changed = deviceService.saveFace(deviceDO, changeList);
        boolean deleted = deviceService.delFace(deviceDO, delList);
        return added & changed & deleted;
    }

    @Override
    public boolean checkDeviceAndCache(DeviceDO deviceDO) {
        //设备与缓存数据校验
        if (deviceDO == null) {
            // A null device counts as already in step.
            return true;
        }
        boolean success = true;
        logger.info("【checkDeviceAndCache】====>>>>  device:{}", deviceDO);

        // A device with no type is treated as an access-control unit, and that type is persisted
        // by MAC.
        if (deviceDO.getTypeId() == null) {
            deviceDO.setTypeId(DeviceTypeEnum.ACCESS_CONTROL.getId());
            deviceDOMapper.updateByMac(deviceDO);
        }

        // Access-control units and access hosts both get the user check.
        if (deviceDO.getTypeId().equals(DeviceTypeEnum.ACCESS_CONTROL.getId())
                || deviceDO.getTypeId().equals(DeviceTypeEnum.ACCESS_HOST.getId())) {
            //检查用户数据
            logger.info("开始check user数据,deviceMac:{}", deviceDO.getMac());
            boolean result = this.checkUser(deviceDO, null, null);
            logger.info("check user数据结束：{},mac:{}", result, deviceDO.getMac());
            success = result;
        }
        // Only access-control units also get the face check. Access hosts do not.
        if (deviceDO.getTypeId().equals(DeviceTypeEnum.ACCESS_CONTROL.getId())) {
            //检查人脸数据
            logger.info("开始check face数据, deviceMac:{}", deviceDO.getMac());
            boolean result = this.checkFace(deviceDO, null);
            logger.info("check face数据结束：{},mac:{}", result, deviceDO.getMac());
            success = result;
        }
        // NVRs use their own face-library reconciliation. Types not matched here return true with
        // no check.
        if (deviceDO.getTypeId().equals(DeviceTypeEnum.NVR_DEVICE.getId())) {
            logger.info("开始check nvr人脸库数据, deviceMac:{}", deviceDO.getMac());
            boolean result = this.checkNvrFaceLib(deviceDO);
            logger.info("check face数据结束：{},mac:{}", result, deviceDO.getMac());
            success = result;
        }
        return success;
    }

    @Override
    public boolean checkDeviceAndCacheNotContrast(DeviceDO deviceDO) {
        //设备与缓存数据校验
        if (deviceDO == null) {
            return true;
        }
        // Unlike checkDeviceAndCache, no comparison is done here. A data refresh is queued on the
        // device's MAC queue and true is returned at once.
        functionService.refreshDeviceData(deviceManageService.getDeviceQueueMap().get(deviceDO.getMac()));
        return true;
    }


    /**
     * 修改卡权限
     *
     */
    @Override
    public boolean changeCardType(List<DeviceDO> deviceDOList, boolean isWhiteList, List<GuardRuleService.AcrState> acrStates) {
        // A null or empty rule list changes nothing and reports success.
        if (CollectionUtils.isEmpty(acrStates)) {
            return true;
        }
        // Only the user ids are used. Other rule-state fields do not reach the devices.
        List<Long> userIds = acrStates.parallelStream().map(GuardRuleService.AcrState::getUserId).collect(Collectors.toList());
        return changeCardType(deviceDOList, userIds, isWhiteList);
    }

    /**
     * 修改卡权限
     *
     */
    @Override
    public boolean changeCardType(List<DeviceDO> deviceDOS, List<Long> userIds, boolean isWhiteList) {
        // An empty id list, or ids that match no local user, return true without touching any
        // device.
        if (CollectionUtils.isEmpty(userIds)) {
            return true;
        }
        long start = System.currentTimeMillis();
        // Users are loaded by id from local storage in one query.
        List<UserForDeviceDO> userForDeviceDOS = userForDeviceDOMapper.selectList(new QueryWrapper().in("id", userIds));
        if (CollectionUtils.isEmpty(userForDeviceDOS)) {
            return true;
        }
        // Devices are handled in parallel, and each filters the shared user list in parallel as
        // well.
        deviceDOS.parallelStream().forEach(deviceDO -> {
            List<UserForDeviceDO> userForDeviceDOList = userForDeviceDOS.parallelStream().filter(item -> {
                if (item == null) {
                    return false;
                }
                // Each user's location row must exist, since its location list is read without a
                // null check. A user counts for a device when that list contains the device's
                // location id.
                UserLocationDO userLocationDO = userLocationDOMapper.selectByPrimaryKey(item.getId());
                return userLocationDO.getLocationList().contains(deviceDO.getLocationCodeId());
            }).collect(Collectors.toList());
            if (CollectionUtils.isEmpty(userForDeviceDOList)) {
                return;
            }
            // A device that no longer exists locally by MAC is skipped, even if it was passed in.
            DeviceDO deviceDOCache = deviceDOMapper.selectByPrimaryKey(deviceDO.getMac());
            if (deviceDOCache == null) {
                return;
            }
            IDeviceService deviceService = deviceManageService.getDeviceService(deviceDO.getModelName(), deviceDO.getModelVersion());
            logger.info("set card type, white: {}, device: {}", isWhiteList, deviceDO.getQzDeviceId());
            // The driver sets the card list type for only the users matched to this device.
            deviceService.setCardType(deviceDO, userForDeviceDOList, isWhiteList);
        });

        // Logs elapsed milliseconds. True is returned regardless of any per-device result.
        logger.info("耗时===>>>" + (System.currentTimeMillis() - start));
        return true;
    }

    @Override
    public List<DeviceFactoryDO> selectAllDeviceFactory() {
        // One entry per DeviceFactoryEnum constant, in declaration order.
        DeviceFactoryEnum[] values = DeviceFactoryEnum.values();
        List<DeviceFactoryDO> deviceFactoryDOS = Lists.newLinkedList();
        for (DeviceFactoryEnum value : values) {
            DeviceFactoryDO deviceFactoryDO = new DeviceFactoryDO();
            deviceFactoryDO.setId(value.getId());
            deviceFactoryDO.setName(value.getDesc());
            deviceFactoryDOS.add(deviceFactoryDO);
        }
        return deviceFactoryDOS;
    }

    @Override
    public List<DeviceTypeDO> getDeviceType() {
        // One entry per DeviceTypeEnum constant, in declaration order, with the enum description
        // as the type.
        DeviceTypeEnum[] values = DeviceTypeEnum.values();
        List<DeviceTypeDO> deviceTypeDOS = Lists.newLinkedList();
        for (DeviceTypeEnum value : values) {
            DeviceTypeDO deviceTypeDO = new DeviceTypeDO();
            deviceTypeDO.setId(value.getId());
            deviceTypeDO.setType(value.getDesc());
            deviceTypeDOS.add(deviceTypeDO);
        }
        return deviceTypeDOS;
    }

    @Override
    public boolean checkCacheUserAndDeviceUserByDevice(DeviceDO deviceDO, UserForDeviceDO cacheUser, UserForDeviceDO deviceUser) {
        // The comparison is left to the device's driver. checkUser treats true as no change
        // needed.
        IDeviceService deviceService = deviceManageService.getDeviceService(deviceDO.getModelName(), deviceDO.getModelVersion());
        return deviceService.checkCacheUserAndDeviceUserByDevice(cacheUser, deviceUser);
    }

    @Override
    public DeviceDO getDeviceDetail(DeviceDO deviceDO) {
        // Returns null when no driver matches the model and version.
        IDeviceService deviceService = deviceManageService.getDeviceService(deviceDO.getModelName(), deviceDO.getModelVersion());
        if (deviceService != null) {
            return deviceService.getDeviceDetail(deviceDO);
        }
        return null;
    }

    @Override
    public void checkTime(DeviceDO deviceDO) {
        // Asks the driver to set the device's clock.
        IDeviceService deviceService = deviceManageService.getDeviceService(deviceDO.getModelName(), deviceDO.getModelVersion());
        deviceService.setTime(deviceDO);
    }

    /**
     * An NVR face library stores people, not face records, so local faces are compared against the
     * device's users by user id. The device user's telephone field holds the id of the face it was
     * built from. Because failures from driver calls are ignored, this method always returns true.
     */
    private boolean checkNvrFaceLib(DeviceDO deviceDO) {
        IDeviceService deviceService = deviceManageService.getDeviceService(deviceDO.getModelName(), deviceDO.getModelVersion());
        List<UserForDeviceDO> allUser = deviceService.getAllUser(deviceDO);
        List<UserFaceDO> userFaceDOS = userFaceDOMapper.selectAll();
        List<UserForDeviceDO> userDOList = userForDeviceDOMapper.selectAll();

        // With no local faces at all, every user on the device is deleted.
        if (CollectionUtils.isEmpty(userFaceDOS)) {
            if (CollectionUtils.isEmpty(allUser)) {
                return true;
            } else {
                deviceService.delUser(deviceDO, allUser);
            }
        } else {
            // Faces are kept only when their user's assigned devices include this NVR's MAC.
            userFaceDOS = userFaceDOS.stream().filter(item -> {
                Long userId = item.getUserId();
                List<DeviceDO> deviceDOS = userService.checkUserToDevice(userId);
                if (CollectionUtils.isEmpty(deviceDOS)) {
                    return false;
                }
                List<String> macList = deviceDOS.stream().map(DeviceDO::getMac).collect(Collectors.toList());
                if (macList.contains(deviceDO.getMac())) {
                    return true;
                }
                return false;
            }).collect(Collectors.toList());

            // These maps have no merge function, so duplicate user ids in local data throw. The
            // device map below keeps the first of any duplicates.
            Map<Long, UserForDeviceDO> userForDeviceDOIdMap = userDOList.stream().collect(Collectors.toMap(UserForDeviceDO::getId, user -> user));
            Map<Long, UserFaceDO> userFaceDOIdMap = userFaceDOS.stream().collect(Collectors.toMap(UserFaceDO::getUserId, face -> face));

            // An empty library receives every assigned face.
            if (CollectionUtils.isEmpty(allUser)) {
                deviceService.saveFace(deviceDO, userFaceDOS);
            } else {
                Map<Long, UserForDeviceDO> deviceUserIdMap = allUser.stream().collect(Collectors.toMap(UserForDeviceDO::getId, user -> user, (a, b) -> a));

                // Users with a local face but no device entry are added by saving their face
                // record.
                List<UserFaceDO> addList = userFaceDOIdMap.keySet().stream()
                        .filter(item -> !deviceUserIdMap.containsKey(item))
                        .map(userFaceDOIdMap::get).collect(Collectors.toList());
                deviceService.saveFace(deviceDO, addList);


                // Device users with no assigned local face are removed.
                List<UserForDeviceDO> delList = deviceUserIdMap.keySet().stream()
                        .filter(item -> !userFaceDOIdMap.containsKey(item))
                        .map(deviceUserIdMap::get).collect(Collectors.toList());
                deviceService.delUser(deviceDO, delList);

                // A device user is replaced when the local face list is empty, when its telephone
                // (parsed as a Long) differs from the newest local face id, or when its name
                // differs from the local user's name. The name check needs the user to exist in
                // local users.
                List<UserForDeviceDO> deviceChangeList = deviceUserIdMap.keySet().stream().filter(item -> {
                    UserFaceDO userFaceDO = userFaceDOIdMap.get(item);
                    if (userFaceDO == null) {
                        return false;
                    }
                    List<UserFaceBO> userFaceBOList = userFaceDO.getUserFaceBOList();
                    if (CollectionUtils.isEmpty(userFaceBOList)) {
                        return true;
                    }
                    UserFaceBO userFaceBO = userFaceBOList.stream().sorted(Comparator.comparing(UserFaceBO::getUpdateTime).reversed()).collect(Collectors.toList()).get(0);
                    //判断 正常在用的人脸
                    if (!userFaceBO.getId().equals(Long.valueOf(deviceUserIdMap.get(item).getTelephone()))) {
                        return true;
                    }
                    //判断人员和人脸是否是一个人的
                    if (!deviceUserIdMap.get(item).getName().equals(userForDeviceDOIdMap.get(item).getName())) {
                        return true;
                    }
                    return false;
                }).map(deviceUserIdMap::get).collect(Collectors.toList());
                // Replacement is delete then save, using the local face record of each replaced
                // user.
                deviceService.delUser(deviceDO, deviceChangeList);
                if (!CollectionUtils.isEmpty(deviceChangeList)) {
                    List<UserFaceDO> saveList = deviceChangeList.stream().map(item -> userFaceDOIdMap.get(item.getId())).filter(Objects::nonNull).collect(Collectors.toList());
                    deviceService.saveFace(deviceDO, saveList);
                }
            }
        }
        return true;
    }

    @Override
    public boolean isEnable(DeviceDO deviceDO, boolean enable) {
        // Disabling marks the device offline and queues a logout. Enabling only stores the flag
        // and does not log the device in.
        if (!enable) {
            deviceDO.setOnline(false);
            logoutDevice(deviceDO);
        }
        // The enable flag, and the online flag when disabling, are persisted by MAC.
        deviceDO.setIsEnable(enable);
        deviceDOMapper.updateByMac(deviceDO);
        return true;
    }


    @Override
    public boolean deleteDevcie(DeviceDO deviceDO) {
        // Device data is cleared through the queue, which is still found by MAC; the task carries
        // the device, since the row is deleted before it runs.
        functionService.clearDeviceData(deviceManageService.getDeviceQueueMap().get(deviceDO.getMac()), deviceDO);
        deviceDOMapper.deleteByPrimaryKey(deviceDO.getMac());
        return true;
    }

    @Override
    public boolean updateDevice(DeviceDO deviceDO, DoorDO doorDO, String key, String value, SynDataService synDataService) throws BusinessException {
        // The key selects the action. A known key returns true once its change is stored;
        // unknown keys do nothing and return false.
        switch (key) {
            case "device":
                // The full device row is stored, then a cache-to-device data sync and a guard-rule
                // sync are queued on the device's MAC queue.
                deviceDOMapper.updateByPrimaryKey(deviceDO);
                logger.info("子设备信息变动，{}", deviceDO);
                functionService.cacheAndDeviceSynData(deviceManageService.getDeviceQueueMap().get(deviceDO.getMac()));
                //清除已经不在适用场所的规则
                functionService.synGuardRules(null, deviceManageService.getDeviceQueueMap().get(deviceDO.getMac()));
                return true;
            case "door":
                String parentDeviceMac = doorDO.getParentDeviceMac();
                // The passed door is stored, then every door under the same parent is rewritten,
                // because all doors of one host share a location.
                doorDOMapper.updateByPrimaryKey(doorDO);
                List<DoorDO> doorDOS = doorDOMapper.selectList(new QueryWrapper().eq("parentDeviceMac", parentDeviceMac));
                for (DoorDO door : doorDOS) {
                    doorDOMapper.updateByPrimaryKey(door);
                    logger.info("门设备位置变动，一门修改，全部修改 {}", door);
                }
                // The queue is looked up by deviceDO's MAC, so for a door change the caller passes
                // the door's parent device.
                functionService.cacheAndDeviceSynData(deviceManageService.getDeviceQueueMap().get(deviceDO.getMac()));
                //清除已经不在适用场所的规则
                functionService.synGuardRules(null, deviceManageService.getDeviceQueueMap().get(deviceDO.getMac()));
                return true;
            case "detectUserCbUrl":
                // Config rows are keyed by the door's MAC when a door is given, otherwise by the
                // device's MAC. A missing row is first inserted with an empty map.
                DeviceConfigDO deviceConfigDO = null;
                if (doorDO != null) {
                    deviceConfigDO = deviceConfigDOMapper.selectByPrimaryKey(doorDO.getMac());
                } else {
                    deviceConfigDO = deviceConfigDOMapper.selectByPrimaryKey(deviceDO.getMac());
                }
                if (deviceConfigDO == null) {
                    deviceConfigDO = new DeviceConfigDO();
                    if (doorDO != null) {
                        deviceConfigDO.setMac(doorDO.getMac());
                    } else {
                        deviceConfigDO.setMac(deviceDO.getMac());
                    }
                    deviceConfigDO.setConfig(new HashMap<>());
                    deviceConfigDOMapper.insert(deviceConfigDO);
                }
                // The value DELETE removes the key from the config map, and any other value is
                // stored under the key. The value must not be null, since equals is called on it.
                if (value.equals("DELETE")) {
                    deviceConfigDO.getConfig().remove(key);
                } else {
                    deviceConfigDO.getConfig().put(key, value);
                }
                logger.info("子设备配置项变动：{}", deviceConfigDO);
                deviceConfigDOMapper.updateByPrimaryKey(deviceConfigDO);
                return true;
        }
        return false;
    }

    @Override
    public Map<String, String> geDeviceConfigMap(String mac) {
        // An unknown MAC yields a new empty map, so callers never receive null.
        DeviceConfigDO deviceConfigDO = deviceConfigDOMapper.selectByPrimaryKey(mac);
        if (deviceConfigDO == null) {
            return new HashMap<>();
        }
        return deviceConfigDO.getConfig();
    }

    @Override
    public boolean synDeviceConfig(SynDataService synDataService) throws BusinessException {
        logger.info("同步设备配置信息");
        // Pulls each locally stored device and door from the cloud and copies back its name,
        // location and detectUserCbUrl setting. Devices unknown to the cloud, or with an empty
        // cloud config, are skipped.
        List<DeviceDO> deviceDOS = deviceDOMapper.selectAll();
        List<DoorDO> doorDOS = doorDOMapper.selectAll();

        //更新门禁配置文件
        for (DeviceDO deviceDO : deviceDOS) {
            DeviceBO deviceBO = requestManage.getdeviceByMac(deviceDO.getMac());
            if (deviceBO == null) {
                continue;
            }
            String config = deviceBO.getConfig();
            if (StringUtils.isEmpty(config)) {
                continue;
            }
            // A name or location change is stored through the device case of updateDevice, which
            // also queues data and guard-rule syncs for that device.
            if (!deviceDO.getLocationCodeId().equals(deviceBO.getLocationCodeId()) || !deviceDO.getName().equals(deviceBO.getName())) {
                deviceDO.setName(deviceBO.getName());
                deviceDO.setLocationCodeId(deviceBO.getLocationCodeId());
                updateDevice(deviceDO, null, "device", null, synDataService);
            }
            // The cloud config is parsed as a JSON object. A detectUserCbUrl entry is copied as a
            // string, and its absence removes the local key through the DELETE value.
            Map<String, Object> currentMap = JSONObject.parseObject(config);
            Object url = currentMap.get("detectUserCbUrl");
            if (url == null) {
                updateDevice(deviceDO, null, "detectUserCbUrl", "DELETE", synDataService);
            } else {
                updateDevice(deviceDO, null, "detectUserCbUrl", String.valueOf(url), synDataService);
            }
        }
        // A door's cloud location is written onto its parent device, since doors carry no location
        // of their own here. Doors unknown to the cloud, or with an empty cloud config, are skipped
        // as devices are.
        for (DoorDO doorDO : doorDOS) {
            String parentDeviceMac = doorDO.getParentDeviceMac();
            DeviceBO deviceBO = requestManage.getdeviceByMac(doorDO.getMac());
            if (deviceBO == null) {
                continue;
            }
            String config = deviceBO.getConfig();
            if (StringUtils.isEmpty(config)) {
                continue;
            }
            // The parent host row must exist locally, since its location is read without a null
            // check.
            DeviceDO parentDevice = deviceDOMapper.selectByPrimaryKey(parentDeviceMac);
            if (!parentDevice.getLocationCodeId().equals(deviceBO.getLocationCodeId()) || !doorDO.getName().equals(deviceBO.getName())) {
                doorDO.setName(deviceBO.getName());
                doorDOMapper.updateByPrimaryKey(doorDO);
                parentDevice.setLocationCodeId(deviceBO.getLocationCodeId());
                updateDevice(parentDevice, doorDO, "device", null, synDataService);
            }
            Map<String, Object> currentMap = JSONObject.parseObject(config);
            Object url = currentMap.get("detectUserCbUrl");
            if (url == null) {
                updateDevice(parentDevice, doorDO, "detectUserCbUrl", "DELETE", synDataService);
            } else {
                updateDevice(parentDevice, doorDO, "detectUserCbUrl", String.valueOf(url), synDataService);
            }
        }
        return true;
    }

    @Override
    public HashMap<String, Boolean> editDeviceActivateType() {
        // Builds the MAC list to query: the gateway's own MAC, each plain device's MAC, and for
        // door and NVR hosts the MACs of their doors or channels in place of the host's own.
        String gateWayMac = DeviceUtils.getMac();
        List<String> macs = Lists.newLinkedList();
        macs.add(gateWayMac);
        List<DeviceDO> deviceDOS = deviceDOMapper.selectAll();
        if (!CollectionUtils.isEmpty(deviceDOS)) {
            for (DeviceDO deviceDO : deviceDOS) {
                // A host's doors or channels are found by parentDeviceMac. A host with none adds
                // no MACs.
                if (deviceDO.getControl() == DeviceDO.DOOR || deviceDO.getControl() == DeviceDO.NVR) {
                    List<DoorDO> doors = doorDOMapper.selectList(new QueryWrapper().eq("parentDeviceMac", deviceDO.getMac()));
                    if (!CollectionUtils.isEmpty(doors)) {
                        List<String> doorMacs = doors.stream().map(DoorDO::getMac).collect(Collectors.toList());
                        macs.addAll(doorMacs);
                    }
                    // Door and NVR hosts are marked active directly, since the cloud is not asked
                    // about the host MAC.
                    redisTemplate.opsForValue().set("t_device_activate:" + deviceDO.getMac(), true);
                } else {
                    macs.add(deviceDO.getMac());
                }
            }
        }
        // The URL joins the http prefix, the base URL and the accredit path with no separator
        // added.
        String url = gatewayAppConfig.getHttp() + gatewayAppConfig.getBaseUrl() + accreditApi;
        JSONObject jsonObject = null;
        // Any request failure is logged as offline start and returns null, leaving existing Redis
        // flags as they were.
        try {
            jsonObject = restTemplate.postForObject(url, macs, JSONObject.class);
        } catch (Exception e) {
            logger.warn("服务已离线方式启动！");
        }
        if (jsonObject == null) {
            return null;
        }
        // A response code other than 200 also returns null without writing any flags.
        if (jsonObject.getIntValue("code") != 200) {
            logger.error("查询设备激活状态失败，K12服务返回失败{}", jsonObject.toString());
            return null;
        }
        JSONObject data = jsonObject.getJSONObject("data");
        // The data object is read as a map from MAC to activation flag, and each entry is written
        // to Redis.
        HashMap<String, Boolean> map = JSON.parseObject(data.toJSONString(), HashMap.class);
        for (Map.Entry<String, Boolean> entry : map.entrySet()) {
            logger.info("key = {},value = {}", entry.getKey(), entry.getValue());
            redisTemplate.opsForValue().set("t_device_activate:" + entry.getKey(), entry.getValue());
            // A key containing DOOR also sets its parent's flag from the text before the first
            // underscore. For example, M_DOOR_2 updates t_device_activate:M, so the last such door
            // in iteration order wins. Channel MACs with only the _CAMERA_ suffix do not match, so
            // NVR hosts keep the true set above.
            if (entry.getKey().contains("DOOR")) {
                String parentMac = entry.getKey().split("_")[0];
                redisTemplate.opsForValue().set("t_device_activate:" + parentMac, entry.getValue());
            }
        }
        return map;
    }


    @Override
    public File getFaceImage(Long userId) {
        logger.info("转换用户人员，{}", userId);
        // User id 0 selects the default face file. A null userId throws NullPointerException here.
        if (userId.equals(0L)) {
            logger.info("获取默认人脸");
            return new File(BaseFace.DEFAULT_FACE_PATH);
        } else {
            // Otherwise the newest face by updateTime is used, and only if it has a non-empty file
            // path.
            UserFaceDO userFaceDO = userFaceDOMapper.selectByPrimaryKey(userId);
            if (userFaceDO != null && !CollectionUtils.isEmpty(userFaceDO.getUserFaceBOList())) {
                UserFaceBO userFaceBO = userFaceDO.getUserFaceBOList().stream()
                        .sorted(Comparator.comparing(UserFaceBO::getUpdateTime).reversed())
                        .collect(Collectors.toList()).get(0);
                if (!StringUtils.isEmpty(userFaceBO.getFacePath())) {
                    return new File(userFaceBO.getFacePath());
                }
            }
        }
        // Returned when the user has no face record, an empty face list, or a newest face without
        // a path.
        return null;
    }


}
