/*
 * Adapts one model of access-control device to the IDeviceService contract. It logs each device
 * in, reads its capabilities, and pushes users, cards, faces, card type and time to it. A map
 * keyed by device MAC holds one HkNetDeviceService per device, reused by every call for that
 * device. The login handle is kept in the GlobalData singleton under the same MAC. activeDevice
 * must succeed first: nearly every other operation reads that handle and gives up when it is
 * negative. User-level calls turn UserForDeviceDO rows into EmpInfo entries, using the school card
 * number or, when it is empty, UserForDeviceDO.createCardNum(id). They report progress through a
 * SocketEntity whose Step carries a phase name and item count.
 */
package link.qingzhou;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import javax.annotation.PostConstruct;

import link.qingzhou.annotations.DeviceAPI;
import link.qingzhou.commons.error.EmBussinessError;
import link.qingzhou.commons.utils.StringUtil;
import link.qingzhou.constants.ChangeTypeEnum;
import link.qingzhou.constants.DeviceFactoryEnum;
import link.qingzhou.constants.DeviceFeatureEnum;
import link.qingzhou.constants.DeviceModelEnum;
import link.qingzhou.dto.CacheUserAndDeviceUserModel;
import link.qingzhou.entity.CardFeatureDO;
import link.qingzhou.entity.DeviceDO;
import link.qingzhou.entity.EmpInfo;
import link.qingzhou.entity.FaceFeatureDo;
import link.qingzhou.entity.HkDeviceEntity;
import link.qingzhou.entity.SocketEntity;
import link.qingzhou.entity.TempFeatureDO;
import link.qingzhou.entity.UserFaceDO;
import link.qingzhou.entity.UserForDeviceDO;
import link.qingzhou.gateway.notify.IDeviceService;
import link.qingzhou.mapper.DeviceDOMapper;
import link.qingzhou.mapper.UserFaceDOMapper;
import link.qingzhou.mapper.UserForDeviceDOMapper;
import link.qingzhou.redis.mapper.QueryWrapper;
import link.qingzhou.service.HkNetDeviceService;
import link.qingzhou.util.GlobalData;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;
import org.springframework.util.StringUtils;

/**
 * 海康门禁机接口
 */
@Service
@DeviceAPI(factory = DeviceFactoryEnum.HIK_VISION, model = DeviceModelEnum.HK_ACCESS_CONTROL, version = "2.0")
public class HKDeviceMainAPI implements IDeviceService {

    private static final Logger logger = LoggerFactory.getLogger(HKDeviceMainAPI.class);

    @Autowired
    private UserForDeviceDOMapper userForDeviceDOMapper;
    @Autowired
    private UserFaceDOMapper userFaceDOMapper;
    @Autowired
    private DeviceDOMapper deviceDOMapper;

    /**
     * Set from the hk.isSynchronizedSendFace property. When true, the private saveFace makes its
     * upload inside a lock on this service instance, so such uploads wait for one another even
     * across different devices.
     */
    @Value("${hk.isSynchronizedSendFace}")
    private Boolean isSynchronizedSendFace = false;

    /**
     * Comma-separated serial-number prefixes used only by checkHikCallBackModel to choose which
     * callback address activeDevice registers.
     */
    @Value("${hk.AccessControllerEvent_SN_START}")
    private String accessControllerEventSnStart;

    /**
     * Operators keyed by device MAC, filled by init and lazily by getHcDeviceUtil. Login handles
     * are not kept here but in GlobalData, so an operator existing does not mean the device is
     * logged in.
     */
    private final Map<String, HkNetDeviceService> hkNetDeviceServiceMap = new LinkedHashMap<>();


    @PostConstruct
    private void init() {
        // Runs once after injection. Only rows whose model name matches HK_ACCESS_CONTROL and
        // whose version is exactly "2.0" get an operator up front; any other device gets one on
        // first use through getHcDeviceUtil.
        List<DeviceDO> deviceDOS = deviceDOMapper.selectAll();
        if (!CollectionUtils.isEmpty(deviceDOS)) {
            deviceDOS = deviceDOS.parallelStream().filter(item -> item.getModelName().equals(DeviceModelEnum.HK_ACCESS_CONTROL.getModel()) && item.getModelVersion().equals("2.0")).collect(Collectors.toList());
        }
        // Checked again because the filter can leave nothing even when selectAll returned rows.
        if (!CollectionUtils.isEmpty(deviceDOS)) {
            deviceDOS.forEach(deviceDO -> {
                //初始化每台设备的操作器
                hkNetDeviceServiceMap.put(deviceDO.getMac(), new HkNetDeviceService());
            });
        }
    }

    /**
     * Returns the operator registered for the device's MAC, creating and registering one on first
     * use, so every later call with the same MAC reuses that object. Two DeviceDO rows sharing a
     * MAC share one operator.
     */
    private HkNetDeviceService getHcDeviceUtil(DeviceDO deviceDO) {
        HkNetDeviceService hkNetDeviceService = hkNetDeviceServiceMap.get(deviceDO.getMac());
        if (hkNetDeviceService == null) {
            HkNetDeviceService hkNetDeviceUtil = new HkNetDeviceService();
            hkNetDeviceServiceMap.put(deviceDO.getMac(), hkNetDeviceUtil);
            return hkNetDeviceUtil;
        } else {
            return hkNetDeviceService;
        }
    }

    /**
     * Returns null when the device is not logged in. Otherwise it builds a JSON array of feature
     * objects from the config flags, always in the order FACE, CARD, TEMP. For example, a config
     * supporting face and temperature but not card yields two entries, FACE then TEMP; a config
     * supporting none yields an empty array.
     */
    public String getDeviceAbility(DeviceDO deviceDO) {
        int lUserID = GlobalData.getInstance().getLoginStatus(deviceDO.getMac());
        if (lUserID < 0) {
            logger.error("查询设备能力失败, device {} 没有登录. ", deviceDO.getQzDeviceId());
            return null;
        }

        final String config = deviceDO.getConfig();
        HkDeviceEntity hkDeviceEntity = JSON.parseObject(config, HkDeviceEntity.class);
        JSONArray jsonArray = new JSONArray();
        if (hkDeviceEntity.isSupportFace()) {
            FaceFeatureDo faceFeatureDo = new FaceFeatureDo();
            faceFeatureDo.setName(DeviceFeatureEnum.FACE.name());
            jsonArray.add(faceFeatureDo);
        }
        if (hkDeviceEntity.isSupportCard()) {
            CardFeatureDO cardFeatureDO = new CardFeatureDO();
            cardFeatureDO.setName(DeviceFeatureEnum.CARD.name());
            jsonArray.add(cardFeatureDO);
        }
        if (hkDeviceEntity.isSupportTemp()) {
            TempFeatureDO tempFeatureDO = new TempFeatureDO();
            tempFeatureDO.setName(DeviceFeatureEnum.TEMP.name());
            jsonArray.add(tempFeatureDO);
        }
        return JSON.toJSONString(jsonArray);
    }

    /**
     * Return codes: 0 when password, username or port is missing from the config; -2 when login
     * returns a negative handle; -1 on any exception; otherwise whatever getRemoteConfig returns.
     * The handle obtained here is not stored in GlobalData, so this call alone does not make the
     * device count as logged in.
     */
    public int getDeviceInfo(DeviceDO deviceDO) {
        final String config = deviceDO.getConfig();
        HkDeviceEntity hkDeviceEntity = JSONObject.parseObject(config, HkDeviceEntity.class);
        if (hkDeviceEntity.getPassword() == null || hkDeviceEntity.getUsername() == null || hkDeviceEntity.getPort() == null) {
            return 0;
        }
        try {
            HkNetDeviceService hkNetDeviceService = getHcDeviceUtil(deviceDO);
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


    /**
     * A device already holding a non-negative handle returns true at once, with no fresh login and
     * no callback registration. Otherwise it logs in, opens the alarm channel, stores the handle,
     * and for verify model 1 registers a callback address.
     */
    public boolean activeDevice(DeviceDO deviceDO) {
        logger.info("海康设备登录: {}", deviceDO.getMac());
        int lUserID = GlobalData.getInstance().getLoginStatus(deviceDO.getMac());
        if (lUserID >= 0) {
            return true;
        }
        final String config = deviceDO.getConfig();
        HkDeviceEntity hkDeviceEntity = JSONObject.parseObject(config, HkDeviceEntity.class);

        // Only username and password are required here. Port is passed through even when null,
        // unlike getDeviceInfo, which refuses a missing port.
        if (hkDeviceEntity.getPassword() == null || hkDeviceEntity.getUsername() == null) {
            logger.error(EmBussinessError.HK_1_ERROR.getErrorMsg());
            return false;
        }

        HkNetDeviceService hkNetDeviceService = getHcDeviceUtil(deviceDO);
        lUserID = hkNetDeviceService.loginDevice(deviceDO.getIp(), hkDeviceEntity.getPort(), hkDeviceEntity.getUsername(), hkDeviceEntity.getPassword());
        if (lUserID < 0) {
            logger.error(EmBussinessError.HK_2_ERROR.getErrorMsg());
            return false;
        }
        boolean setSDKCallBack = true;
        // Verify model 1 turns off the SDK push on the alarm channel. Such devices instead get a
        // callback address registered further down.
        if (hkDeviceEntity.getVerifyModel() != null && hkDeviceEntity.getVerifyModel() == 1) {
            logger.info("海康跳过刷新门禁SDK推送");
            setSDKCallBack = false;
        }

        // The handle is stored even if alarm channel setup failed, so later calls treat the device
        // as logged in. The method's result is alarmChanSet alone; the callback outcome only
        // affects logging.
        boolean alarmChanSet = hkNetDeviceService.setupAlarmChan(lUserID, setSDKCallBack);
        GlobalData.getInstance().setLoginStatus(deviceDO.getMac(), lUserID);

        if (hkDeviceEntity.getVerifyModel() != null && hkDeviceEntity.getVerifyModel() == 1) {
            // checkHikCallBackModel returns 0 or 1. setCallBackUrl already gives an int, while the
            // boolean from setEventCallBackUrl is mapped to 1 or 0 so both paths can be tested
            // against 1.
            int modelType = checkHikCallBackModel(deviceDO);
            int callBackResult = 0;
            if (modelType == 0) {
                callBackResult = hkNetDeviceService.setCallBackUrl(lUserID);
            } else if (modelType == 1) {
                callBackResult = hkNetDeviceService.setEventCallBackUrl(lUserID) ? 1 : 0;
            }
            if (callBackResult == 1) {
                logger.info("设置回调地址成功！");
            }
        }
        return alarmChanSet;
    }


    /**
     * A device with no handle counts as already logged out and returns true. Otherwise the result
     * is the operator's logout result for the stored handle.
     */
    public boolean logout(DeviceDO deviceDO) {
        int lUserID = GlobalData.getInstance().getLoginStatus(deviceDO.getMac());
        if (lUserID < 0) {
            logger.error("登出设备失败，, device {} 没有登录。", deviceDO.getQzDeviceId());
            return true;
        }
        logger.info("Server Logout start！");
        HkNetDeviceService hkNetDeviceService = getHcDeviceUtil(deviceDO);
        return hkNetDeviceService.logout(deviceDO, lUserID);
    }

    /**
     * 设备发卡
     */
    public boolean addUser(DeviceDO deviceDO, List<UserForDeviceDO> userForDeviceDOS) {
        // The step count is read from the list before saveUser's checks, so the list must be
        // non-null. An empty list still yields true once the device is logged in.
        SocketEntity socketEntity = new SocketEntity();
        socketEntity.setKey(deviceDO.getMac(), "addUser");
        SocketEntity.Step step = new SocketEntity.Step();
        socketEntity.setMac(deviceDO.getMac());
        step.setStepCount(userForDeviceDOS.size());
        step.setStepName("USER_ADD");
        socketEntity.setStep(step);
        return saveUser(deviceDO, userForDeviceDOS, ChangeTypeEnum.USER_ADD, false, socketEntity);
    }

    /**
     * Deletes, then re-adds, then re-sends faces. The delete list is rebuilt by reloading each
     * user by id from the database, so it carries the stored values rather than the incoming ones.
     * A failed delete returns false at once without adding. No Step is set on the SocketEntity
     * here.
     */
    @Deprecated
    public boolean changeUserBak(DeviceDO deviceDO, List<UserForDeviceDO> userForDeviceDOS) {
        if (CollectionUtils.isEmpty(userForDeviceDOS)) {
            return true;
        }

        // An id with no stored row maps to null in the delete list.
        List<UserForDeviceDO> delUserList = userForDeviceDOS.parallelStream().map(item -> userForDeviceDOMapper.selectByPrimaryKey(item.getId())).collect(Collectors.toList());
        //先删后加
        SocketEntity socketEntity = new SocketEntity();
        socketEntity.setKey(deviceDO.getMac(), "changeUserBak");
        boolean delResult = saveUser(deviceDO, delUserList, ChangeTypeEnum.USER_DEL, false, socketEntity);
        if (delResult) {
            try {
                // An interrupt during the 10 ms pause is only printed; the add still runs.
                Thread.sleep(10);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            boolean addResult = saveUser(deviceDO, userForDeviceDOS, ChangeTypeEnum.USER_ADD, false, socketEntity);
            // Only users that already have a stored face row are re-sent, with the face's card
            // number updated to the user's current one.
            List<UserFaceDO> faceChangeList = userForDeviceDOS.parallelStream().map(userForDeviceDO -> {
                UserFaceDO userFaceDO = userFaceDOMapper.selectByPrimaryKey(userForDeviceDO.getId());
                if (userFaceDO != null) {
                    //说明修改前有脸，则进行更改
                    String empCode = StringUtils.isEmpty(userForDeviceDO.getSchoolCardNum()) ? UserForDeviceDO.createCardNum(userForDeviceDO.getId()) : userForDeviceDO.getSchoolCardNum();
                    userFaceDO.setSchoolCardNum(empCode);
                    return userFaceDO;
                }
                return null;
            }).filter(Objects::nonNull).collect(Collectors.toList());
            boolean faceResult = saveFace(deviceDO, faceChangeList);
            return addResult & faceResult;
        } else {
            return delResult;
        }
    }


    /**
     * Each model pairs the cached (wanted) user with the user currently on the device. Device
     * users are deleted, cached users are added, then faces are re-sent for cached users that have
     * a stored face. Unlike changeUserBak, the add and face steps run even when the delete failed.
     * The result is true only if all three steps succeed.
     */
    public boolean changeUser(DeviceDO deviceDO, List<CacheUserAndDeviceUserModel> cacheUserAndDeviceUserModels) {
        if (deviceDO == null || CollectionUtils.isEmpty(cacheUserAndDeviceUserModels)) {
            return true;
        }
        // Both users in each pair are modified in place so that each carries a card number. Later
        // steps then find the number already set, and the device entry is deleted by the same
        // number it was stored under.
        cacheUserAndDeviceUserModels = cacheUserAndDeviceUserModels.stream().map(item -> {
            UserForDeviceDO cacheUser = item.getCacheUser();
            String empCode = StringUtils.isEmpty(cacheUser.getSchoolCardNum()) ? UserForDeviceDO.createCardNum(cacheUser.getId()) : cacheUser.getSchoolCardNum();
            cacheUser.setSchoolCardNum(empCode);
            item.setCacheUser(cacheUser);

            UserForDeviceDO deviceUser = item.getDeviceUser();
            String deviceEmpCode = StringUtils.isEmpty(deviceUser.getSchoolCardNum()) ? UserForDeviceDO.createCardNum(deviceUser.getId()) : deviceUser.getSchoolCardNum();
            deviceUser.setSchoolCardNum(deviceEmpCode);
            item.setDeviceUser(deviceUser);
            return item;
        }).collect(Collectors.toList());
        List<UserForDeviceDO> cacheUsers = cacheUserAndDeviceUserModels.stream().map(item -> item.getCacheUser()).collect(Collectors.toList());
        List<UserForDeviceDO> deviceUsers = cacheUserAndDeviceUserModels.stream().map(item -> item.getDeviceUser()).collect(Collectors.toList());

        //先删后加
        SocketEntity socketEntity = new SocketEntity();
        socketEntity.setKey(deviceDO.getMac(), "changeUser");
        socketEntity.setMac(deviceDO.getMac());
        // A single Step object is reused: its name and count are overwritten before the add.
        // Anything reading the SocketEntity therefore sees only the current phase, and the face
        // upload runs while the step still reads USER_ADD.
        SocketEntity.Step step = new SocketEntity.Step();
        step.setStepName("USER_DEL");
        step.setStepCount(deviceUsers.size());
        socketEntity.setStep(step);
        boolean delResult = saveUser(deviceDO, deviceUsers, ChangeTypeEnum.USER_DEL, false, socketEntity);
        step.setStepName("USER_ADD");
        step.setStepCount(cacheUsers.size());
        socketEntity.setStep(step);
        boolean addResult = saveUser(deviceDO, cacheUsers, ChangeTypeEnum.USER_ADD, false, socketEntity);
        List<UserFaceDO> faceChangeList = cacheUsers.parallelStream().map(userForDeviceDO -> {
            // The face row is looked up by primary key using the user id.
            UserFaceDO userFaceDO = userFaceDOMapper.selectByPrimaryKey(userForDeviceDO.getId());
            if (userFaceDO != null) {
                //说明修改前有脸，则进行更改
                String empCode = StringUtils.isEmpty(userForDeviceDO.getSchoolCardNum()) ? UserForDeviceDO.createCardNum(userForDeviceDO.getId()) : userForDeviceDO.getSchoolCardNum();
                userFaceDO.setSchoolCardNum(empCode);
                return userFaceDO;
            }
            return null;
        }).filter(Objects::nonNull).collect(Collectors.toList());
        boolean faceResult = saveFace(deviceDO, faceChangeList, socketEntity);
        return delResult & addResult & faceResult;
    }

    /**
     * Login is checked before the empty-list shortcut, so an empty list returns false on a device
     * that is not logged in. Users are fetched by the faces' userId values and indexed by id for
     * the operator. Collectors.toMap throws if the query returns two rows with the same id.
     */
    private boolean saveFace(DeviceDO deviceDO, List<UserFaceDO> userFaceDOS, SocketEntity socketEntity) {
        int lUserID = GlobalData.getInstance().getLoginStatus(deviceDO.getMac());
        if (lUserID < 0) {
            logger.error("设备用户修改失败, device {} 没有登录. ", deviceDO.getQzDeviceId());
            return false;
        }
        if (CollectionUtils.isEmpty(userFaceDOS)) {
            return true;
        }
        HkNetDeviceService hkNetDeviceService = getHcDeviceUtil(deviceDO);
        List<Boolean> results;
        List<UserForDeviceDO> userList = userForDeviceDOMapper.selectList(new QueryWrapper().in("id", userFaceDOS.stream().map(UserFaceDO::getUserId).collect(Collectors.toList())));
        Map<Long, UserForDeviceDO> userIdMap = userList.stream().collect(Collectors.toMap(UserForDeviceDO::getId, userForDeviceDO -> userForDeviceDO));

        if (isSynchronizedSendFace) {
            logger.info("进入同步锁。。{}", deviceDO.getMac());
            synchronized (this) {
                results = hkNetDeviceService.saveFaceShard(lUserID, deviceDO.getIp(), deviceDO.getMac(), userFaceDOS, socketEntity, userIdMap);
                // True only when the operator returned at least one result and none is false. An
                // empty or null result list counts as failure.
                return !CollectionUtils.isEmpty(results) && !results.contains(false);
            }

        } else {
            results = hkNetDeviceService.saveFaceShard(lUserID, deviceDO.getIp(), deviceDO.getMac(), userFaceDOS, socketEntity, userIdMap);
            return !CollectionUtils.isEmpty(results) && !results.contains(false);
        }
    }


    /**
     * isBlackList  true是黑名单,false是白名单
     */
    private boolean saveUser(DeviceDO deviceDO, List<UserForDeviceDO> userForDeviceDOS, ChangeTypeEnum changeTypeEnum, boolean isBlackList, SocketEntity socketEntity) {
        // Login is checked first, then an empty list succeeds without contacting the device. Each
        // user becomes an EmpInfo whose employee number is id.intValue(), so ids above 2147483647
        // wrap and no longer match one to one.
        int lUserID = GlobalData.getInstance().getLoginStatus(deviceDO.getMac());
        if (lUserID < 0) {
            logger.error("设备用户修改失败, device {} 没有登录. ", deviceDO.getQzDeviceId());
            return false;
        }
        if (CollectionUtils.isEmpty(userForDeviceDOS)) {
            return true;
        }
        List<EmpInfo> empInfoList = userForDeviceDOS.parallelStream().map(userForDeviceDO -> {
            EmpInfo empInfo = new EmpInfo();
            String empCode = StringUtils.isEmpty(userForDeviceDO.getSchoolCardNum()) ? UserForDeviceDO.createCardNum(userForDeviceDO.getId()) : userForDeviceDO.getSchoolCardNum();
            empInfo.setEmpCode(empCode);
            empInfo.setEmpName(userForDeviceDO.getName());
            empInfo.setEmployeeNo(userForDeviceDO.getId().intValue());
            empInfo.setEmpName(userForDeviceDO.getName());
            return empInfo;
        }).collect(Collectors.toList());
        // A single user is logged in full; larger batches log only their count.
        if (empInfoList.size() == 1) {
            logger.info("【发卡】{} == {}", changeTypeEnum.getTopic(), empInfoList);
        } else {
            logger.info("【发卡】{} == {}", changeTypeEnum.getTopic(), empInfoList.size());
        }
        HkNetDeviceService hkNetDeviceService = getHcDeviceUtil(deviceDO);
        // TYPE_CHANGE uses the overload that takes ip and mac, and it passes isBlackList
        // unchanged. Every other change type passes the inverse. For example, addUser and delUser
        // pass false, so sendUserInfo receives true.
        // The result is sendUserInfo's: false when the device could not be reached or refused a card.
        if (changeTypeEnum.getTopic().equals(ChangeTypeEnum.TYPE_CHANGE.getTopic())) {
            return hkNetDeviceService.sendUserInfo(lUserID, deviceDO.getIp(), deviceDO.getMac(), empInfoList, changeTypeEnum, isBlackList, socketEntity);
        } else {
            return hkNetDeviceService.sendUserInfo(lUserID, empInfoList, changeTypeEnum, !isBlackList, socketEntity);
        }
    }


    /**
     * Returns null when the device is not logged in, when no user is given, or when the device
     * reports no card for the user's card number. Otherwise it returns the first match the device
     * reports.
     */
    public UserForDeviceDO getUserInfo(DeviceDO deviceDO, UserForDeviceDO userForDeviceDO) {
        int lUserID = GlobalData.getInstance().getLoginStatus(deviceDO.getMac());
        if (lUserID < 0) {
            logger.error("设备用户修改失败, device {} 没有登录. ", deviceDO.getQzDeviceId());
            return null;
        }
        if (userForDeviceDO == null) {
            return null;
        }
        String empCode = StringUtils.isEmpty(userForDeviceDO.getSchoolCardNum()) ? UserForDeviceDO.createCardNum(userForDeviceDO.getId()) : userForDeviceDO.getSchoolCardNum();
        HkNetDeviceService hkNetDeviceService = getHcDeviceUtil(deviceDO);
        List<UserForDeviceDO> cardInfo = hkNetDeviceService.getCardInfo(lUserID, deviceDO.getIp(), empCode);
        if (!CollectionUtils.isEmpty(cardInfo)) {
            return cardInfo.get(0);
        }
        return null;
    }

    /**
     * Queries with a null card number. When the device is not logged in it returns an empty list
     * rather than null, so callers can iterate without a null check.
     */
    public List<UserForDeviceDO> getAllUser(DeviceDO deviceDO) {
        int lUserID = GlobalData.getInstance().getLoginStatus(deviceDO.getMac());
        if (lUserID < 0) {
            logger.error("设备获取用户失败, device {} 没有登录. ", deviceDO.getQzDeviceId());
            return new ArrayList<>();
        }
        HkNetDeviceService hkNetDeviceService = getHcDeviceUtil(deviceDO);
        return hkNetDeviceService.getCardInfo(lUserID, deviceDO.getIp(), null);
    }

    /**
     * Uses the same flow as addUser but with USER_DEL, so it has the same non-null requirement on
     * the list.
     */
    public boolean delUser(DeviceDO deviceDO, List<UserForDeviceDO> userForDeviceDOS) {
        SocketEntity socketEntity = new SocketEntity();
        socketEntity.setKey(deviceDO.getMac(), "delUser");
        socketEntity.setMac(deviceDO.getMac());
        SocketEntity.Step step = new SocketEntity.Step();
        step.setStepCount(userForDeviceDOS.size());
        step.setStepName("DEL_ADD");
        socketEntity.setStep(step);
        return saveUser(deviceDO, userForDeviceDOS, ChangeTypeEnum.USER_DEL, false, socketEntity);
    }


    /**
     * Verify model 1 skips the update and reports success. Otherwise isBlackList is !isWhitelist,
     * and because the TYPE_CHANGE branch of saveUser passes it unchanged, isWhitelist true reaches
     * sendUserInfo as false and isWhitelist false reaches it as true. Unlike the other config
     * readers, this one tolerates a null parsed config.
     */
    public boolean setCardType(DeviceDO deviceDO, List<UserForDeviceDO> userForDeviceDOList, boolean isWhitelist) {
        HkDeviceEntity hkDeviceEntity = JSONObject.parseObject(deviceDO.getConfig(), HkDeviceEntity.class);
        if (hkDeviceEntity != null && hkDeviceEntity.getVerifyModel() != null && hkDeviceEntity.getVerifyModel() == 1) {
            logger.info("海康跳过刷新门禁规则");
            return true;
        }
        logger.info("海康开始刷新门禁规则");
        SocketEntity socketEntity = new SocketEntity();
        socketEntity.setMac(deviceDO.getMac());
        socketEntity.setKey(deviceDO.getMac(), "setCardType");
        SocketEntity.Step step = new SocketEntity.Step();
        step.setStepCount(userForDeviceDOList.size());
        step.setStepName("TYPE_CHANGE");
        socketEntity.setStep(step);
        return saveUser(deviceDO, userForDeviceDOList, ChangeTypeEnum.TYPE_CHANGE, !isWhitelist, socketEntity);
    }


    /**
     * Entry point for face uploads. The SocketEntity gets a MAC and key but no Step, unlike the
     * user operations.
     */
    public boolean saveFace(DeviceDO deviceDO, List<UserFaceDO> userFaceDOS) {
        SocketEntity socketEntity = new SocketEntity();
        socketEntity.setMac(deviceDO.getMac());
        socketEntity.setKey(deviceDO.getMac(), "saveFace");
        return saveFace(deviceDO, userFaceDOS, socketEntity);
    }


    /**
     * Same lookup pattern as getUserInfo but against face data: null when not logged in, when no
     * user is given, or when nothing matches; otherwise the first match.
     */
    public UserFaceDO getUserFaceInfo(DeviceDO deviceDO, UserForDeviceDO userForDeviceDO) {
        int lUserID = GlobalData.getInstance().getLoginStatus(deviceDO.getMac());
        if (lUserID < 0) {
            logger.error("设备用户修改失败, device {} 没有登录. ", deviceDO.getQzDeviceId());
            return null;
        }
        if (userForDeviceDO == null) {
            return null;
        }
        HkNetDeviceService hkNetDeviceService = getHcDeviceUtil(deviceDO);
        String empCode = StringUtils.isEmpty(userForDeviceDO.getSchoolCardNum()) ? UserForDeviceDO.createCardNum(userForDeviceDO.getId()) : userForDeviceDO.getSchoolCardNum();
        List<UserFaceDO> faceInfo = hkNetDeviceService.getFaceInfo(lUserID, deviceDO.getIp(), empCode);
        if (!CollectionUtils.isEmpty(faceInfo)) {
            return faceInfo.get(0);
        }
        return null;
    }

    /**
     * Like getAllUser, it queries with a null card number and returns an empty list, not null,
     * when the device is not logged in.
     */
    public List<UserFaceDO> getAllUserFace(DeviceDO deviceDO) {
        int lUserID = GlobalData.getInstance().getLoginStatus(deviceDO.getMac());
        if (lUserID < 0) {
            logger.error("设备用户修改失败, device {} 没有登录. ", deviceDO.getQzDeviceId());
            return new ArrayList<>();
        }
        HkNetDeviceService hkNetDeviceService = getHcDeviceUtil(deviceDO);
        return hkNetDeviceService.getFaceInfo(lUserID, deviceDO.getIp(), null);
    }

    /**
     * Removes faces by card number, then sends the same people again as FACE_CHANGE entries with
     * isBlackList false. The card number falls back to createCardNum(userId), not the face row's
     * own id. The re-send runs even if the face deletion failed, and both results must be true.
     */
    public boolean delFace(DeviceDO deviceDO, List<UserFaceDO> userFaceDOS) {
        int lUserID = GlobalData.getInstance().getLoginStatus(deviceDO.getMac());
        if (lUserID < 0) {
            logger.error("设备用户修改失败, device {} 没有登录. ", deviceDO.getQzDeviceId());
            return false;
        }
        if (CollectionUtils.isEmpty(userFaceDOS)) {
            return true;
        }
        SocketEntity socketEntity = new SocketEntity();
        socketEntity.setKey(deviceDO.getMac(), "delFace");
        socketEntity.setMac(deviceDO.getMac());

        SocketEntity.Step step = new SocketEntity.Step();
        step.setStepName("DEL_FACE");
        step.setStepCount(userFaceDOS.size());
        socketEntity.setStep(step);

        HkNetDeviceService hkNetDeviceService = getHcDeviceUtil(deviceDO);
        List<String> cardNoList = userFaceDOS.parallelStream().map(item -> StringUtils.isEmpty(item.getSchoolCardNum()) ? UserForDeviceDO.createCardNum(item.getUserId()) : item.getSchoolCardNum()).collect(Collectors.toList());
        boolean delFaceResult = hkNetDeviceService.delFace(lUserID, cardNoList, socketEntity);
        // These entries set only the password (null), card number and employee number. No name is
        // set, unlike the entries built in saveUser.
        List<EmpInfo> empInfoList = userFaceDOS.parallelStream().map(item -> {
            EmpInfo empInfo = new EmpInfo();
            empInfo.setPassword(null);
            String cardNo = StringUtils.isEmpty(item.getSchoolCardNum()) ? UserForDeviceDO.createCardNum(item.getUserId()) : item.getSchoolCardNum();
            empInfo.setEmpCode(cardNo);
            empInfo.setEmployeeNo(item.getUserId().intValue());
            return empInfo;
        }).collect(Collectors.toList());
        //再次发卡
        step.setStepName("CHANGE_USER_BY_DEL_FACE");
        step.setStepCount(userFaceDOS.size());
        socketEntity.setStep(step);
        boolean sendResult = hkNetDeviceService.sendUserInfo(lUserID, deviceDO.getIp(), deviceDO.getMac(), empInfoList, ChangeTypeEnum.FACE_CHANGE, false, socketEntity);
        return delFaceResult & sendResult;
    }

    /**
     * Writes the card number, with the createCardNum fallback, back into cacheUser, so the
     * caller's object is changed. It returns true only when card number and name both match the
     * device user.
     */
    public boolean checkCacheUserAndDeviceUserByDevice(UserForDeviceDO cacheUser, UserForDeviceDO deviceUser) {
        //先判断人员是否相等 emp_name,schoolCardNum

        String cardNo = StringUtils.isEmpty(cacheUser.getSchoolCardNum()) ? UserForDeviceDO.createCardNum(cacheUser.getId()) : cacheUser.getSchoolCardNum();
        cacheUser.setSchoolCardNum(cardNo);
        if (StringUtil.equals(cacheUser.getSchoolCardNum(), deviceUser.getSchoolCardNum()) && StringUtil.equals(cacheUser.getName(), deviceUser.getName())) {
            return true;
        } else {
            return false;

        }
    }

    /**
     * Reports a fixed door count of 1 and the DEVICE control type, changing and returning the same
     * object that was passed in.
     */
    public DeviceDO getDeviceDetail(DeviceDO deviceDO) {
        deviceDO.setDoorSize(1);
        deviceDO.setControl(DeviceDO.DEVICE);
        return deviceDO;
    }

    /**
     * Forwards doorSn as the callback type to testCallBackUrl and always returns true, whatever
     * that call does.
     */
    public boolean openDoor(DeviceDO deviceDO, int doorSn) {
        testCallBackUrl(deviceDO, doorSn);
        return true;
    }


    /**
     * Pushes the server's current clock to the device. It returns false without contacting the
     * device when no login handle is stored.
     */
    public boolean setTime(DeviceDO deviceDO) {
        int lUserID = GlobalData.getInstance().getLoginStatus(deviceDO.getMac());
        if (lUserID < 0) {
            logger.error("设备时间失败, device {} 没有登录. ", deviceDO.getMac());
            return false;
        }

        HkNetDeviceService hkNetDeviceService = getHcDeviceUtil(deviceDO);
        return hkNetDeviceService.setDvrTimeCfg(lUserID, new Date());
    }


    /**
     * A type of -1 reads the device's callback address and -2 sets it. Any other value does
     * nothing beyond the log lines, and so does a device with no stored handle.
     */
    public void testCallBackUrl(DeviceDO deviceDO, int callBackType) {
        logger.info("===============>>>>测试了");
        int lUserID = GlobalData.getInstance().getLoginStatus(deviceDO.getMac());
        if (lUserID < 0) {
            logger.error("设备时间失败, device {} 没有登录. ", deviceDO.getMac());
            return;
        }
        HkNetDeviceService hkNetDeviceService = getHcDeviceUtil(deviceDO);
        if (callBackType == -1) {
            hkNetDeviceService.getCallBackUrl(lUserID);
        } else if (callBackType == -2) {
            hkNetDeviceService.setCallBackUrl(lUserID);
        }
    }


    /**
     * 返回0: 设置回调地址
     * 返回1: 设备序列号以配置的前缀开头, 设置事件回调地址
     */
    private int checkHikCallBackModel(DeviceDO deviceDO) {
        // A missing or empty serial number always gives 0. For example, with the property set to
        // "AB,CD", the serial "CD123" gives 1 and "XY123" gives 0.
        String sn = deviceDO.getSn();
        if (!StringUtils.isEmpty(sn)) {
            String[] split = accessControllerEventSnStart.split(",");
            if (split != null && split.length > 0) {
                for (String snStart : split) {
                    if (sn.startsWith(snStart)) {
                        return 1;
                    }
                }
            }
        }
        return 0;
    }

}
