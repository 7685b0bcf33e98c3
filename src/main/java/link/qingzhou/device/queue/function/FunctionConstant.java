/*
 * Defines the work steps run against one device, each a WorkFunction lambda that takes a JSON
 * payload and the device mac and returns a boolean. Most steps load the DeviceDO by mac through
 * the mapper and return true when no row exists. They then resolve the model-specific
 * IDeviceService from DeviceManageService using the device's model name and version, and hand the
 * work to it or to DeviceService. The topic constants pick the branch inside
 * USER_DEVICE_SYN_FUNCTION, and only LOAD_REGISTER_DEVICE writes device state back to the
 * database.
 */
package link.qingzhou.device.queue.function;

import com.alibaba.fastjson.JSONObject;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.annotation.Resource;

import link.qingzhou.commons.utils.BashUtil;
import link.qingzhou.constants.DeviceModelEnum;
import link.qingzhou.device.service.DeviceManageService;
import link.qingzhou.device.service.DeviceService;
import link.qingzhou.device.service.GuardRuleService;
import link.qingzhou.entity.DeviceDO;
import link.qingzhou.entity.UserFaceDO;
import link.qingzhou.entity.UserForDeviceDO;
import link.qingzhou.gateway.notify.IDeviceService;
import link.qingzhou.mapper.DeviceDOMapper;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.util.StringUtils;

/**
 * The step lambdas are instance fields, so they read the injected mapper and services only when
 * apply runs. By then Spring has set those fields, whereas on an instance built with new they stay
 * null.
 */
@Component
public class FunctionConstant {
    private static final Logger logger = LoggerFactory.getLogger(FunctionConstant.class);

    @Autowired
    private DeviceService deviceService;

    /**
     * Device rows are keyed by mac: every lookup here is selectByPrimaryKey(mac) and every write
     * is updateByPrimaryKey.
     */
    @Resource
    private DeviceDOMapper deviceDOMapper;

    @Autowired
    private GuardRuleService guardRuleService;

    @Autowired
    private DeviceManageService deviceManageService;

    /**
     * 用户删除
     */
    public static final String TOPIC_USER_DELETE = "user_delete";

    /**
     * 用户添加
     */
    public static final String TOPIC_USER_ADD = "user_add";

    /**
     * 用户更新
     */
    public static final String TOPIC_USER_CHANGE = "user_change";

    /**
     * 用户检查，当与数据库的数据不符合的时候，传入两个用户信息，一个为数据库数据，一个为底层数据。
     */
    public static final String TOPIC_CHECK_USER = "check_user";

    /**
     * 检查单独人脸
     */
    public static final String TOPIC_CHECK_FACE = "check_face";

    /**
     * 删除单独人脸
     */
    public static final String TOPIC_FACE_DELETE = "face_delete";

    /**
     * 更改卡类型
     */
    public static final String TOPIC_CHANGE_CARD_TYPE = "change_card_type";


    /**
     * 设备与缓存数据同步
     */
    public final WorkFunction<String, String, Boolean> CACHE_DEVICE_SYN_FUNCTION = (json, mac) -> {
        logger.info("【函数执行】开始设备与缓存数据同步，设备：{}", mac);
        // An empty mac or a missing device row returns true, so the step reports no failure when
        // there is nothing to sync; the same guard recurs in the other steps.
        if(StringUtils.isEmpty(mac)){
            logger.warn("mac地址为空！");
            return true;
        }
        DeviceDO deviceDO = deviceDOMapper.selectByPrimaryKey(mac);
        if (deviceDO == null) {
            return true;
        }
        return deviceService.checkDeviceAndCache(deviceDO);
    };

    /**
     * 单个用户与设备同步数据
     */
    public final WorkFunction<String, String, Boolean> USER_DEVICE_SYN_FUNCTION = (json, mac) -> {
        logger.info("【函数执行】开始单个用户与设备同步，设备：{}", mac);
        if(StringUtils.isEmpty(json) || StringUtils.isEmpty(mac)){
            logger.warn("参数为空或mac地址为空！");
            return true;
        }
        DeviceDO deviceDO = deviceDOMapper.selectByPrimaryKey(mac);
        if (deviceDO == null) {
            return true;
        }

        // The driver is chosen from the device's model name and version before the payload is
        // parsed.
        IDeviceService iDeviceService = deviceManageService.getDeviceService(deviceDO.getModelName(), deviceDO.getModelVersion());
        JSONObject jsonObject = JSONObject.parseObject(json);
        String topic = jsonObject.getString("topic");
        // The payload's topic field picks the branch, and its other fields depend on the topic,
        // e.g. {"topic":"face_delete","userFaceDO":{...}}. A payload without topic gives a null
        // switch value, which throws NullPointerException.
        switch (topic) {
            case TOPIC_USER_DELETE:
                // userForDeviceDOList holds a JSON array of UserForDeviceDO, and the parsed list
                // is passed whole to the driver's delUser.
                String userForDeviceDOListJson = jsonObject.getString("userForDeviceDOList");
                List<UserForDeviceDO> userForDeviceDOS = JSONObject.parseArray(userForDeviceDOListJson, UserForDeviceDO.class);
                iDeviceService.delUser(deviceDO, userForDeviceDOS);
                break;
            case TOPIC_USER_ADD:
                // 暂不处理
                break;
            case TOPIC_USER_CHANGE:
                // 暂不处理
                break;
            case TOPIC_CHECK_USER:
                userForDeviceDOListJson = jsonObject.getString("userForDeviceDOList");
                String userByDB = jsonObject.getString("userByDB");
                List<UserForDeviceDO> deviceUsers = JSONObject.parseArray(userForDeviceDOListJson, UserForDeviceDO.class);
                // Only the first device-side entry is compared with the single database record
                // parsed from userByDB; an empty list makes get(0) throw
                // IndexOutOfBoundsException.
                deviceService.checkUser(deviceDO, deviceUsers.get(0), JSONObject.parseObject(userByDB, UserForDeviceDO.class));
                break;
            case TOPIC_CHECK_FACE:
                String userFaceDOJson = jsonObject.getString("userFaceDO");
                UserFaceDO userFaceDO = JSONObject.parseObject(userFaceDOJson, UserFaceDO.class);
                deviceService.checkFace(deviceDO, userFaceDO);
                break;
            case TOPIC_FACE_DELETE:
                userFaceDOJson = jsonObject.getString("userFaceDO");
                userFaceDO = JSONObject.parseObject(userFaceDOJson, UserFaceDO.class);
                // The single face is wrapped in a one-element list because the driver's delFace
                // takes a list.
                iDeviceService.delFace(deviceDO, Collections.singletonList(userFaceDO));
                break;
            // Unknown topics, and change_card_type, which has no case here, pass through without
            // action, and the step still returns true.
            default:
                break;
        }

        return true;
    };

    /**
     * 多个用户与设备同步数据，当前不做处理
     */
    public final WorkFunction<String, String, Boolean> USER_LIST_DEVICE_SYN_FUNCTION = (json, mac) -> {

        return true;
    };

    /**
     * 刷新设备的黑白名单
     */
    public final WorkFunction<String, String, Boolean> DEVICE_SYN_BLACK_FUNCTION = (json, mac) -> {
        logger.info("【函数执行】开始刷新设备黑白名单，设备：{}", mac);
        if(StringUtils.isEmpty(json) || StringUtils.isEmpty(mac)){
            logger.warn("参数为空或mac地址为空！");
            return true;
        }
        // The payload here is a bare JSON array of user ids, e.g. [1,2,3], parsed before the
        // device lookup.
        List<Long> userIds = JSONObject.parseArray(json, Long.class);
        DeviceDO deviceDO = deviceDOMapper.selectByPrimaryKey(mac);
        if (deviceDO == null) {
            return true;
        }
        // Devices whose base package matches the YQ_FACE_CONTROL or HK_ACCESS_HOST model skip the
        // rule refresh and report true.
        if(deviceDO.getBasePackageName().equals(DeviceModelEnum.YQ_FACE_CONTROL.getModel()) || deviceDO.getBasePackageName().equals(DeviceModelEnum.HK_ACCESS_HOST.getModel())){
            logger.info("设备：{}，跳过刷新门禁规则", deviceDO.getMac());
            return true;
        }
        // 获取权限
        Map<Boolean, List<GuardRuleService.AcrState>> acrStatesByEnable = guardRuleService.getUserAcrState(userIds, deviceDO.getQzDeviceId()).stream()
                .collect(Collectors.groupingBy(GuardRuleService.AcrState::isEnable));
        List<DeviceDO> deviceDOList = Collections.singletonList(deviceDO);
        // Enabled and disabled states go to the device in two separate changeCardType calls, each
        // with the same one-device list.
        deviceService.changeCardType(deviceDOList, true, acrStatesByEnable.get(true));
        deviceService.changeCardType(deviceDOList, false, acrStatesByEnable.get(false));
        return true;
    };

    /**
     * 刷新用户的黑白名单属性（需传入属性）
     */
    public final WorkFunction<String, String, Boolean> DEVICE_SYN_GUARD_RULES_FUNCTION = (json, mac) -> {
        logger.info("【函数执行】开始刷新用户黑白名单，设备：{}", mac);
        if(StringUtils.isEmpty(json) || StringUtils.isEmpty(mac)){
            logger.warn("参数为空或mac地址为空！");
            return true;
        }
        DeviceDO deviceDO = deviceDOMapper.selectByPrimaryKey(mac);
        if (deviceDO == null) {
            return true;
        }
        if(deviceDO.getBasePackageName().equals(DeviceModelEnum.YQ_FACE_CONTROL.getModel()) || deviceDO.getBasePackageName().equals(DeviceModelEnum.HK_ACCESS_HOST.getModel())){
            logger.info("设备：{}，跳过刷新门禁规则", deviceDO.getMac());
            return true;
        }

        JSONObject jsonObject = JSONObject.parseObject(json);

        // isWhiteList is read from the payload as a Boolean and passed with the whole parsed user
        // list to the driver's setCardType.
        Boolean isWhiteList = jsonObject.getBoolean("isWhiteList");
        String userForDeviceDOListJson = jsonObject.getString("userForDeviceDOList");
        List<UserForDeviceDO> userForDeviceDOList = JSONObject.parseArray(userForDeviceDOListJson, UserForDeviceDO.class);
        IDeviceService iDeviceService = deviceManageService.getDeviceService(deviceDO.getModelName(), deviceDO.getModelVersion());
        logger.info("set card type, white: {}, device: {}", isWhiteList, deviceDO.getQzDeviceId());
        iDeviceService.setCardType(deviceDO, userForDeviceDOList, isWhiteList);
        return true;
    };


    /**
     * 时间校对
     */
    public final WorkFunction<String, String, Boolean> CHECK_TIME_FUNCTION = (json, mac) -> {
        logger.info("【函数执行】开始校对设备时间，设备：{}", mac);
        if(StringUtils.isEmpty(mac)){
            logger.warn("mac地址为空！");
            return true;
        }
        DeviceDO deviceDO = deviceDOMapper.selectByPrimaryKey(mac);
        if (deviceDO == null) {
            return true;
        }
        deviceService.checkTime(deviceDO);

        return true;
    };

    /**
     * 重新激活设备
     */
    public final WorkFunction<String, String, Boolean> LOAD_REGISTER_DEVICE = (json, mac) -> {
        logger.info("【函数执行】开始激活设备，设备：{}", mac);
        if(StringUtils.isEmpty(mac)){
            logger.warn("mac地址为空！");
            return true;
        }
        DeviceDO deviceDO = deviceDOMapper.selectByPrimaryKey(mac);
        if (deviceDO == null) {
            return true;
        }
        // A device that is not logged in is left untouched; only logged-in devices are pinged and
        // reactivated.
        if (!deviceDO.getLoginStatus()) {
            // 未登录的设备不做激活
            return true;
        } else {
            // 检查设备是否可以连接
            if (!BashUtil.ping(deviceDO.getIp())) {
                // For an unreachable device the row is rewritten as offline only when the stored
                // online flag differs from a second ping, so a row already recorded offline is not
                // written again.
                if(deviceDO.getOnline()!= BashUtil.ping(deviceDO.getIp())){
                    deviceDO.setOnline(false);
                    deviceDOMapper.updateByPrimaryKey(deviceDO);
                }
                return true;
            }
            if (deviceDO.getModelName() == null) {
                // 没有型号信息，不用激活
                return true;
            }
            IDeviceService iDeviceService = deviceManageService.getDeviceService(deviceDO.getModelName(), deviceDO.getModelVersion());
            boolean active = iDeviceService.activeDevice(deviceDO);
            // A device deleted, disabled or logged out while it was activating is not written back.
            DeviceDO stored = deviceDOMapper.selectByPrimaryKey(mac);
            if (stored == null || !stored.getLoginStatus() || !stored.getIsEnable()) {
                return true;
            }
            // The write uses the copy read before activation. Success sets both login and online;
            // failure clears only online and returns false, the one false result in this step.
            if (active) {
                deviceDO.setLoginStatus(true);
                deviceDO.setOnline(true);
                deviceDOMapper.updateByPrimaryKey(deviceDO);
                return true;
            } else {
                logger.info("重新登录失败");
                deviceDO.setOnline(false);
                deviceDOMapper.updateByPrimaryKey(deviceDO);
                return false;
            }
        }
    };

    /**
     * 设备登出，取消激活
     */
    public final WorkFunction<String, String, Boolean> DEVICE_LOGOUT = (json, mac) -> {
        logger.info("【函数执行】设备登出（取消激活），设备：{}", mac);
        DeviceDO deviceDO = deviceDOMapper.selectByPrimaryKey(mac);
        if (deviceDO == null) {
            return true;
        }
        IDeviceService iDeviceService = deviceManageService.getDeviceService(deviceDO.getModelName(), deviceDO.getModelVersion());
        // The driver's logout result is returned directly as the step result.
        return iDeviceService.logout(deviceDO);
    };

    /**
     * 设备数据强制刷新
     */
    public final WorkFunction<String, String, Boolean> REFRESH_DEVICE_DATA = (json, mac) -> {
        logger.info("【函数执行】强制刷新设备数据，设备：{}", mac);
        DeviceDO deviceDO = deviceDOMapper.selectByPrimaryKey(mac);
        if (deviceDO == null) {
            return true;
        }
        IDeviceService iDeviceService = deviceManageService.getDeviceService(deviceDO.getModelName(), deviceDO.getModelVersion());

        // 删除设备上的所有用户
        List<UserForDeviceDO> allUser = iDeviceService.getAllUser(deviceDO);
        // The user list is read from the device itself, not the database, so every user present on
        // the device is deleted. delUser's result is not used here.
        iDeviceService.delUser(deviceDO, allUser);

        // 等待设备
        try {
            // A 10 ms pause between the delete and the resync; an interrupt ends the pause early
            // and the resync still runs.
            Thread.sleep(10L);
        } catch (InterruptedException ignored) {
        }

        // 重新与缓存同步
        return deviceService.checkDeviceAndCache(deviceDO);
    };

    /**
     * 清空设备上的所有数据
     */
    public final WorkFunction<String, String, Boolean> CLEAR_DEVICE_DATA = (json, mac) -> {
        logger.info("【函数执行】强制清空设备数据，设备：{}", mac);
        // A non-empty payload is parsed as the DeviceDO itself and used without a database lookup,
        // so a device given only as JSON can be cleared; an empty payload falls back to the row
        // for mac.
        DeviceDO deviceDO = StringUtils.isEmpty(json) ? deviceDOMapper.selectByPrimaryKey(mac) : JSONObject.parseObject(json, DeviceDO.class);
        if (deviceDO == null) {
            return true;
        }
        IDeviceService iDeviceService = deviceManageService.getDeviceService(deviceDO.getModelName(), deviceDO.getModelVersion());
        List<UserForDeviceDO> allUser = iDeviceService.getAllUser(deviceDO);

        // 删除设备上的所有用户
        return iDeviceService.delUser(deviceDO, allUser);
    };


}
