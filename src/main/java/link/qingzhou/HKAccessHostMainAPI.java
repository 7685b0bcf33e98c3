/*
 * Adapts a networked door access controller to the platform's IDeviceService contract. At startup
 * it reads the device table and, for each model-matching device at version "1.0", creates one
 * HkNetDeviceService and one HkAccessHostService keyed by MAC; later devices get them on first
 * use. activeDevice logs in and stores the returned handle in GlobalData under the MAC, and
 * getDeviceAbility, logout, openDoor and setTime read that handle and stop when it is negative, so
 * activeDevice must run first. User, card and face operations never touch the device: writes
 * report success and reads come from the database or return null.
 */
package link.qingzhou;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.annotation.PostConstruct;

import link.qingzhou.annotations.DeviceAPI;
import link.qingzhou.commons.error.EmBussinessError;
import link.qingzhou.constants.DeviceFactoryEnum;
import link.qingzhou.constants.DeviceFeatureEnum;
import link.qingzhou.constants.DeviceModelEnum;
import link.qingzhou.dto.CacheUserAndDeviceUserModel;
import link.qingzhou.entity.CardFeatureDO;
import link.qingzhou.entity.DeviceDO;
import link.qingzhou.entity.HkDeviceEntity;
import link.qingzhou.entity.UserFaceDO;
import link.qingzhou.entity.UserForDeviceDO;
import link.qingzhou.gateway.notify.IDeviceService;
import link.qingzhou.mapper.DeviceDOMapper;
import link.qingzhou.mapper.UserForDeviceDOMapper;
import link.qingzhou.service.HkAccessHostService;
import link.qingzhou.service.HkNetDeviceService;
import link.qingzhou.util.GlobalData;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;

@Service
@DeviceAPI(factory = DeviceFactoryEnum.HIK_VISION, model = DeviceModelEnum.HK_ACCESS_HOST, version = "1.0")

public class HKAccessHostMainAPI implements IDeviceService {

    private static final Logger logger = LoggerFactory.getLogger(HKDeviceMainAPI.class);

    @Autowired
    private UserForDeviceDOMapper userForDeviceDOMapper;
    @Autowired
    private DeviceDOMapper deviceDOMapper;

    /**
     * The injected property value replaces the 1500 initializer; it is passed unchanged as the
     * open duration argument of every remote door opening.
     */
    @Value("${hk.openDoorTime}")
    private int hkOpenDoorTime = 1500;

    /**
     * device mac : HKNetDeviceService
     */
    private final Map<String, HkNetDeviceService> hkNetDeviceServiceMap = new LinkedHashMap<>();

    /**
     * device mac : HKAccessHostService
     */
    private final Map<String, HkAccessHostService> hkAccessHostServiceMap = new LinkedHashMap<>();

    /**
     * Pre-creates helpers only for devices whose model name matches HK_ACCESS_HOST and whose
     * version is exactly "1.0"; any other MAC still gets helpers later through the lazy getters.
     */
    @PostConstruct
    private void init() {
        List<DeviceDO> deviceDOS = deviceDOMapper.selectAll();
        if (!CollectionUtils.isEmpty(deviceDOS)) {
            deviceDOS = deviceDOS.parallelStream().filter(item -> item.getModelName().equals(DeviceModelEnum.HK_ACCESS_HOST.getModel())
                    && item.getModelVersion().equals("1.0")).collect(Collectors.toList());
        }

        // Checked again because the filter can leave an empty list even when the table had rows.
        if (!CollectionUtils.isEmpty(deviceDOS)) {
            deviceDOS.forEach(deviceDO -> {
                hkNetDeviceServiceMap.put(deviceDO.getMac(), new HkNetDeviceService());
                hkAccessHostServiceMap.put(deviceDO.getMac(), new HkAccessHostService());
            });
        }
    }

    /**
     * Returns the one cached instance per MAC, creating and caching it on first request, so every
     * call for the same device shares the same helper object.
     */
    private HkNetDeviceService getHcDeviceUtil(String mac) {
        HkNetDeviceService hkNetDeviceService = hkNetDeviceServiceMap.get(mac);
        if (hkNetDeviceService == null) {
            HkNetDeviceService hkNetDeviceUtil = new HkNetDeviceService();
            hkNetDeviceServiceMap.put(mac, hkNetDeviceUtil);
            return hkNetDeviceUtil;
        }
        return hkNetDeviceService;
    }

    /**
     * Same lazy per-MAC caching as getHcDeviceUtil, applied to the door-control helper.
     */
    private HkAccessHostService getHkAccessHostService(String mac) {
        HkAccessHostService hkAccessHostService = hkAccessHostServiceMap.get(mac);
        if (hkAccessHostService == null) {
            hkAccessHostService = new HkAccessHostService();
            hkAccessHostServiceMap.put(mac, hkAccessHostService);
            return hkAccessHostService;
        }
        return hkAccessHostService;
    }

    @Override
    public String getDeviceAbility(DeviceDO deviceDO) {
        // 不支持动态查询能力，直接从config中读取
        int lUserID = GlobalData.getInstance().getLoginStatus(deviceDO.getMac());
        // A negative handle in GlobalData means activeDevice has not stored a successful login;
        // callers get null rather than an empty list.
        if (lUserID < 0) {
            logger.error("查询设备能力失败, device {} 没有登录. ", deviceDO.getQzDeviceId());
            return null;
        }
        String config = deviceDO.getConfig();
        HkDeviceEntity hkDeviceEntity = JSON.parseObject(config, HkDeviceEntity.class);
        JSONArray jsonArray = new JSONArray();
        // Card support is the only capability ever reported: a config with supportCard true yields
        // a one-element array whose name is "CARD", otherwise the result is the string "[]".
        if (hkDeviceEntity.isSupportCard()) {
            CardFeatureDO cardFeatureDO = new CardFeatureDO();
            cardFeatureDO.setName(DeviceFeatureEnum.CARD.name());
            jsonArray.add(cardFeatureDO);
        }
        return JSON.toJSONString(jsonArray);
    }

    @Override
    public int getDeviceInfo(DeviceDO deviceDO) {
        HkDeviceEntity hkDeviceEntity = JSONObject.parseObject(deviceDO.getConfig(), HkDeviceEntity.class);
        // Return codes: 0 when password, username or port is missing, -2 when login gives a
        // negative handle, -1 on any exception, otherwise whatever getRemoteConfig returns for the
        // fresh handle.
        if (hkDeviceEntity.getPassword() != null && hkDeviceEntity.getUsername() != null && hkDeviceEntity.getPort() != null) {
            try {
                HkNetDeviceService hkNetDeviceService = getHcDeviceUtil(deviceDO.getMac());
                int lUserID = hkNetDeviceService.loginDevice(deviceDO.getIp(), hkDeviceEntity.getPort(), hkDeviceEntity.getUsername(), hkDeviceEntity.getPassword());
                if (lUserID < 0) {
                    return -2;
                }

                return hkNetDeviceService.getRemoteConfig(lUserID, deviceDO);
            } catch (Exception e) {
                e.printStackTrace();
                return -1;
            }
        }

        return 0;
    }

    @Override
    public boolean activeDevice(DeviceDO deviceDO) {
        logger.info("海康门禁主机登录: {}", deviceDO.getMac());
        int lUserID = GlobalData.getInstance().getLoginStatus(deviceDO.getMac());
        // Already logged in, so no second login or alarm channel setup is done.
        if (lUserID >= 0) {
            return true;
        }
        HkDeviceEntity hkDeviceEntity = JSONObject.parseObject(deviceDO.getConfig(), HkDeviceEntity.class);
        // Unlike getDeviceInfo and getDeviceDetail, port is not required here; it is passed to
        // login as parsed, possibly null.
        if (hkDeviceEntity.getPassword() == null || hkDeviceEntity.getUsername() == null) {
            logger.error(EmBussinessError.HK_1_ERROR.getErrorMsg());
            return false;
        }
        HkNetDeviceService hkNetDeviceService = getHcDeviceUtil(deviceDO.getMac());
        lUserID = hkNetDeviceService.loginDevice(deviceDO.getIp(), hkDeviceEntity.getPort(), hkDeviceEntity.getUsername(), hkDeviceEntity.getPassword());
        // A failed login is only logged; the negative handle still goes on to setupAlarmChan and
        // is stored in GlobalData.
        if (lUserID < 0) {
            logger.error(EmBussinessError.HK_2_ERROR.getErrorMsg());
        }
        // verifyModel 为 1 时不设置SDK门禁事件回调
        boolean setSDKCallBack = true;
        // verifyModel is compared as a byte, so only a value whose low byte is 1 disables the SDK
        // access-event callback; null keeps it enabled.
        if (hkDeviceEntity.getVerifyModel() != null && hkDeviceEntity.getVerifyModel().byteValue() == 1) {
            logger.info("海康跳过刷新门禁SDK推送");
            setSDKCallBack = false;
        }
        boolean alarmSet = hkNetDeviceService.setupAlarmChan(lUserID, setSDKCallBack);
        // The handle is stored regardless of whether alarm setup succeeded, so later calls see the
        // device as logged in whenever the handle is non-negative.
        GlobalData.getInstance().setLoginStatus(deviceDO.getMac(), lUserID);

        return alarmSet;
    }

    @Override
    public boolean logout(DeviceDO deviceDO) {
        int lUserID = GlobalData.getInstance().getLoginStatus(deviceDO.getMac());
        // A device with no stored login is treated as already logged out, so this reports success.
        if (lUserID < 0) {
            logger.error("登出设备失败，, device {} 没有登录。", deviceDO.getQzDeviceId());
            return true;
        }
        logger.info("Server Logout start！");
        HkNetDeviceService hkNetDeviceService = getHcDeviceUtil(deviceDO.getMac());
        return hkNetDeviceService.logout(deviceDO, lUserID);
    }

    @Override
    public boolean addUser(DeviceDO deviceDO, List<UserForDeviceDO> userForDeviceDOS) {
        // 不下发用户到设备，直接返回成功
        return true;
    }

    @Override
    public boolean changeUser(DeviceDO deviceDO, List<CacheUserAndDeviceUserModel> cacheUserAndDeviceUserModels) {
        // 不需要修改用户
        return true;
    }

    /**
     * Reads the platform's own record by primary key; the device is not queried and deviceDO is
     * unused.
     */
    @Override
    public UserForDeviceDO getUserInfo(DeviceDO deviceDO, UserForDeviceDO userForDeviceDO) {
        // 从数据库获取用户
        return userForDeviceDOMapper.selectByPrimaryKey(userForDeviceDO.getId());
    }

    /**
     * Returns every row of the user table, not only users bound to this device.
     */
    @Override
    public List<UserForDeviceDO> getAllUser(DeviceDO deviceDO) {
        // 从数据库获取所有的用户
        return userForDeviceDOMapper.selectAll();
    }

    @Override
    public boolean delUser(DeviceDO deviceDO, List<UserForDeviceDO> userForDeviceDOS) {
        // 不删除设备上的用户，直接返回成功
        return true;
    }

    @Override
    public boolean setCardType(DeviceDO deviceDO, List<UserForDeviceDO> userForDeviceDOList, boolean isWhitelist) {
        // 不设置通行权限，直接返回成功
        return true;
    }

    @Override
    public boolean saveFace(DeviceDO deviceDO, List<UserFaceDO> userFaceDOS) {
        // 不下发人脸到设备，直接返回成功
        return true;
    }

    /**
     * Returns null, not an empty result, so callers must handle null for both face lookups.
     */
    @Override
    public UserFaceDO getUserFaceInfo(DeviceDO deviceDO, UserForDeviceDO userForDeviceDO) {
        // 不支持从设备获取人脸信息
        return null;
    }

    @Override
    public List<UserFaceDO> getAllUserFace(DeviceDO deviceDO) {
        // 不支持从设备获取人脸信息
        return null;
    }

    @Override
    public boolean delFace(DeviceDO deviceDO, List<UserFaceDO> userFaceDOS) {
        // 不删除设备上的人脸信息，直接返回成功
        return true;
    }

    @Override
    public boolean checkCacheUserAndDeviceUserByDevice(UserForDeviceDO cacheUser, UserForDeviceDO deviceUser) {
        // 不检测平台上的用户和设备上的用户，视为一致
        return true;
    }

    @Override
    public DeviceDO getDeviceDetail(DeviceDO deviceDO) {
        // Uses its own short login session instead of the stored GlobalData handle, and logs out
        // before returning; the login result is not checked before querying.
        HkDeviceEntity hkDeviceEntity = JSONObject.parseObject(deviceDO.getConfig(), HkDeviceEntity.class);
        if (hkDeviceEntity.getPassword() == null || hkDeviceEntity.getUsername() == null || hkDeviceEntity.getPort() == null) {
            return null;
        }
        HkNetDeviceService hkNetDeviceService = getHcDeviceUtil(deviceDO.getMac());
        int lUserID = hkNetDeviceService.loginDevice(deviceDO.getIp(), hkDeviceEntity.getPort(), hkDeviceEntity.getUsername(), hkDeviceEntity.getPassword());
        HkAccessHostService hkAccessHostService = getHkAccessHostService(deviceDO.getMac());

        // The same deviceDO passed in is mutated with the door count and DOOR control type and
        // then returned.
        int doorSize = hkAccessHostService.getDoorSize(lUserID, deviceDO);
        deviceDO.setDoorSize(doorSize);
        deviceDO.setControl(DeviceDO.DOOR);
        hkNetDeviceService.logout(deviceDO, lUserID);

        return deviceDO;
    }

    @Override
    public boolean openDoor(DeviceDO deviceDO, int doorSN) {
        int lUserID = GlobalData.getInstance().getLoginStatus(deviceDO.getMac());
        if (lUserID < 0) {
            logger.error("登出设备失败，, device {} 没有登录。", deviceDO.getQzDeviceId());
            return false;
        }
        logger.info("远程开门：device{},doorSN:{}", deviceDO.getMac(), doorSN);
        HkAccessHostService hkAccessHostService = getHkAccessHostService(deviceDO.getMac());
        // doorSN is zero-based on the platform side and shifted by one for the device, so doorSN 0
        // opens door 1.
        return hkAccessHostService.openDoor(lUserID, doorSN + 1, hkOpenDoorTime);
    }

    @Override
    public boolean setTime(DeviceDO deviceDO) {
        int lUserID = GlobalData.getInstance().getLoginStatus(deviceDO.getMac());
        if (lUserID < 0) {
            logger.error("设备时间失败, device {} 没有登录. ", deviceDO.getMac());
            return false;
        }

        HkNetDeviceService hkNetDeviceService = getHcDeviceUtil(deviceDO.getMac());
        // Pushes the server's current clock, taken at call time, to the device using the stored
        // login handle.
        return hkNetDeviceService.setDvrTimeCfg(lUserID, new Date());
    }
}
