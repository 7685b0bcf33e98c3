/*
 * Turns door, NVR and card-swipe events from gateway hardware into NotifyMessageDO records and
 * passes them to registered EntryReporterService listeners. Each entry path first resolves a
 * device, by IP suffix, by exact door IP or from a passed DeviceDO. It then requires
 * checkDeviceIsActivate to pass for both this gateway and that device. Next it calls every entry
 * reporter and then reportToDevice, which repeats the fan-out with the device's configured
 * callback URL. Temperature readings go only to the temperature reporters. Failed user and face
 * sync results collect in a shared failSet, and notifyToSocket advances a socket step before
 * sending it through SocketService.
 */
package link.qingzhou.gateway.notify;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import link.qingzhou.commons.utils.IpUtil;
import link.qingzhou.constants.ChangeTypeEnum;
import link.qingzhou.entity.DeviceConfigDO;
import link.qingzhou.entity.DeviceDO;
import link.qingzhou.entity.DoorDO;
import link.qingzhou.entity.NotifyMessageDO;
import link.qingzhou.entity.SocketEntity;
import link.qingzhou.entity.UserForDeviceDO;
import link.qingzhou.mapper.DeviceConfigDOMapper;
import link.qingzhou.mapper.DeviceDOMapper;
import link.qingzhou.mapper.DoorDOMapper;
import link.qingzhou.mapper.UserForDeviceDOMapper;
import link.qingzhou.redis.mapper.QueryWrapper;

import lombok.Data;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.scheduling.annotation.Async;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;
import org.springframework.util.StringUtils;

@Service
public class INotifyService {

    private static final Logger logger = LoggerFactory.getLogger(INotifyService.class);
    private Set<Fail> failSet = new LinkedHashSet<>();
    @Autowired
    private DeviceDOMapper deviceDOMapper;
    @Autowired
    private DoorDOMapper doorDOMapper;
    @Autowired
    private UserForDeviceDOMapper userForDeviceDOMapper;

    @Autowired
    private CheckCanPass checkCanPass;
    @Autowired
    private SocketService socketService;

    @Autowired
    private DeviceConfigDOMapper deviceConfigDOMapper;
    @Autowired
    private RedisTemplate redisTemplate;

    /**
     * Read from the hk.nvr.dorm-mode property; when true, nvrCallBack drops events for users not
     * assigned to the door.
     */
    @Value("${hk.nvr.dorm-mode}")
    private Boolean nvrDormMode;

    /**
     * Entry reporters receive events from both callBack overloads and again from reportToDevice;
     * messageTemp reporters receive only temperature reports.
     */
    List<EntryReporterService> messageReporters = new ArrayList<>();
    List<EntryReporterService> messageTemp = new ArrayList<>();

    /**
     * Registration skips a reporter already present by equals, so adding the same instance twice
     * still reports each event once.
     */
    public void addEntryCallBack(EntryReporterService entryReporterService) {
        if (!messageReporters.contains(entryReporterService)) {
            logger.info("add callback service :{}", entryReporterService.getClass().getName());
            this.messageReporters.add(entryReporterService);
        }
    }

    /**
     * Same duplicate check as addEntryCallBack, but for the temperature list.
     */
    public void addTempCallBack(EntryReporterService entryReporterService) {
        if (!messageTemp.contains(entryReporterService)) {
            logger.info("add callback service :{}", entryReporterService.getClass().getName());
            this.messageTemp.add(entryReporterService);
        }
    }

    public void callBack(String ip, boolean notifyStatus, String cardNo, Date date) {
        DeviceDO deviceDO = null;
        if (ip != null) {
            List<DeviceDO> deviceDOS = deviceDOMapper.selectAll();
            deviceDO = deviceDOS.stream().filter(device -> device.getIp().endsWith(ip)).findFirst().orElse(null);
        }
        if (deviceDO == null) {
            return;
        }

        if (!checkDeviceIsActivate(deviceDO.getMac())) {
            return;
        }


        logger.info("【出入回调】device:{}，status:{},cardNo:{},time:{}", deviceDO.getMac(), notifyStatus, cardNo, date);
        // The message goes to every entry reporter, and reportToDevice sends it again to the same
        // reporters together with the device's callback URL.
        NotifyMessageDO notifyMessageDO = new NotifyMessageDO();
        notifyMessageDO.setDeviceDO(deviceDO);
        notifyMessageDO.setCardNum(cardNo);
        notifyMessageDO.setNotifyStatus(notifyStatus);
        notifyMessageDO.setTs(date.getTime());
        for (EntryReporterService messageReporter : messageReporters) {
            messageReporter.report(notifyMessageDO);
        }

        reportToDevice(deviceDO, notifyMessageDO);
    }


    /**
     * Entry path for callers that already hold a DeviceDO; nvrCallBack and the card-swipe callback
     * reach it with a DeviceDO built from a door.
     */
    public void callBack(DeviceDO deviceDO, boolean notifyStatus, Long userId, Date date, String faceImg) {
        if (deviceDO == null) {
            return;
        }

        if (!checkDeviceIsActivate(deviceDO.getMac())) {
            return;
        }

        logger.info("【出入回调】device:{}，status:{},userId:{},time:{}", deviceDO.getMac(), notifyStatus, userId, date);
        NotifyMessageDO notifyMessageDO = new NotifyMessageDO();
        notifyMessageDO.setDeviceDO(deviceDO);
        notifyMessageDO.setUserId(userId);
        notifyMessageDO.setNotifyStatus(notifyStatus);
        notifyMessageDO.setTs(date.getTime());
        notifyMessageDO.setFaceImg(faceImg);
        for (EntryReporterService messageReporter : messageReporters) {
            messageReporter.report(notifyMessageDO);
        }

        reportToDevice(deviceDO, notifyMessageDO);
    }


    /**
     * nvr签到回调
     */
    public void nvrCallBack(String ip, Long userId, Date date) {
        // Unlike the suffix lookups, the door must match the trimmed ip exactly. The loop keeps
        // scanning, so if several doors share that ip the last one is used.
        DoorDO doorDO = null;
        if (!StringUtils.isEmpty(ip)) {
            List<DoorDO> doorDOS = doorDOMapper.selectAll();
            if (CollectionUtils.isEmpty(doorDOS)) {
                return;
            }
            for (DoorDO item : doorDOS) {
                if (item.getIp().equals(ip.trim())) {
                    doorDO = item;
                }
            }
        }

        // Logged before the door check, so calls with an unknown or empty ip still leave a trace.
        logger.info("【NVR回调】ip:{},userId:{},time:{}", ip, userId, date);
        if (doorDO == null) {
            return;
        }

        if (!checkDeviceIsActivate(doorDO.getMac())) {
            return;
        }


        // The door is wrapped as a DeviceDO, so activation checks, config lookup and reporters all
        // see the door's MAC and qzId instead of any controller's.
        DeviceDO doorDevice = new DeviceDO();
        doorDevice.setQzDeviceId(doorDO.getQzId());
        doorDevice.setMac(doorDO.getMac());
        doorDevice.setName(doorDO.getName());
        doorDevice.setIp(doorDO.getIp());

        // 如果nvr处于宿舍模式，判断用户是否实际签到该管辖的设备
        if (nvrDormMode) {
            // In dorm mode the event is dropped unless the user's assigned device ids include this
            // door's qzId; a user with no record has none.
            UserForDeviceDO userForDeviceDO = userForDeviceDOMapper.selectByUserId(userId + "");
            List<Long> deviceIds = userForDeviceDO == null ? null : userForDeviceDO.getDeviceIds();
            if (CollectionUtils.isEmpty(deviceIds) || !deviceIds.contains(doorDevice.getQzDeviceId())) {
                logger.info("【出入回调】device:{}，status:{},userId:{},time:{}", doorDevice.getMac(), "跳过上报：不在该设备管辖", userId, date);
                return;
            }
        }

        // NVR sign-ins are always reported as a successful entry with no face image.
        callBack(doorDevice, true, userId, date, null);
    }


    /**
     * 海康门禁机刷卡回调
     */
    @Async
    public void callBack(String ip, int doorSn, String cardNo, Date date, IDeviceService deviceService) {

        // Any exception in the whole flow is caught and logged, so a failed swipe never reaches
        // the caller.
        try {
            logger.info("【海康门禁主机刷卡回调】===>>> IP：{}，doorSn：{}，cardNo：{}，date：{}，回调service：{}", ip, doorSn, cardNo, date, deviceService);
            // 刷卡时间距今超过3秒，则丢弃
            if (new Date().getTime() - date.getTime() > 3000) {
                logger.info("【海康门禁主机刷卡回调】<<<=== 刷卡验证结果：{}", "超时无效");
                return;
            }
            DeviceDO deviceDO = null;
            if (ip != null) {
                List<DeviceDO> deviceDOS = deviceDOMapper.selectAll();
                deviceDO = deviceDOS.stream().filter(device -> device.getIp().endsWith(ip)).findFirst().orElse(null);
            }
            if (deviceDO == null) {
                return;
            }

            // This checks the controller's activation; the door's own MAC is checked again later
            // inside callBack.
            if (!checkDeviceIsActivate(deviceDO.getMac())) {
                return;
            }

            // Candidate doors must carry the swiped serial number and an ip ending with the
            // controller ip; the first of these is taken.
            List<DoorDO> doorDOS = doorDOMapper.selectList(new QueryWrapper<DoorDO>().eq("serialNumber", doorSn));

            if (CollectionUtils.isEmpty(doorDOS)) {
                System.out.println("a");
                return;
            }
            List<DoorDO> matchedDoors = doorDOS.stream().filter(item -> item.getIp().endsWith(ip)).collect(Collectors.toList());
            if (CollectionUtils.isEmpty(matchedDoors)) {
                System.out.println("b");
                return;
            }
            DoorDO doorDO = matchedDoors.get(0);
            if (doorDO == null) {
                System.out.println("c");
                return;
            }
            // The card number must map to a known user before checkCanpass decides against the
            // door's qzId.
            UserForDeviceDO user = userForDeviceDOMapper.selectByCardNo(cardNo);
            if (user == null) {
                System.out.println("d");
                return;
            }
            boolean isOpen = checkCanPass.checkCanpass(user, doorDO.getQzId());
            logger.info("【海康门禁主机刷卡回调】<<<=== 刷卡验证结果：{}", isOpen);

            if (isOpen) {
                // 开门
                deviceService.openDoor(deviceDO, doorDO.getSerialNumber());
                DeviceDO doorDevice = new DeviceDO();
                doorDevice.setQzDeviceId(doorDO.getQzId());
                doorDevice.setMac(doorDO.getMac());
                doorDevice.setName(doorDO.getName());
                doorDevice.setIp(doorDO.getIp());

                // 回调检测
                callBack(doorDevice, true, user.getId(), date, "");
            }

        } catch (Exception e) {
            e.printStackTrace();
            logger.info("【海康门禁主机刷卡回调】<<<=== 刷卡验证结果：{}", "超时无效");
        }
    }


    /**
     * Same IP-suffix lookup and activation check as the entry callback. The reading is always
     * flagged as a successful status and goes only to the temperature reporters, never to
     * reportToDevice.
     */
    public void reportTemperature(String ip, float tempF, Long userId, Date date) {
        DeviceDO deviceDO = null;
        if (ip != null) {
            List<DeviceDO> deviceDOS = deviceDOMapper.selectAll();
            deviceDO = deviceDOS.stream().filter(device -> device.getIp().endsWith(ip)).findFirst().orElse(null);
        }
        if (deviceDO == null) {
            return;
        }
        if (!checkDeviceIsActivate(deviceDO.getMac())) {
            return;
        }

        logger.info("【体温回调】device:{}，temp:{},userid:{},time:{}", deviceDO.getMac(), tempF, userId, date);
        NotifyMessageDO notifyMessageDO = new NotifyMessageDO();
        notifyMessageDO.setUserId(userId);
        notifyMessageDO.setDeviceDO(deviceDO);
        notifyMessageDO.setTempF(tempF);
        notifyMessageDO.setNotifyStatus(true);
        notifyMessageDO.setTs(date.getTime());
        for (EntryReporterService entryReporterService : messageTemp) {
            entryReporterService.report(notifyMessageDO);
        }
    }


    /**
     * Called after the entry reporters have run. Nothing is sent when the device has no config row
     * or an empty config. The URL comes from the detectUserCbUrl key and is passed on even when
     * that key is absent.
     */
    public void reportToDevice(DeviceDO deviceDO, NotifyMessageDO notifyMessageDO) {
        if (deviceDO == null) {
            return;
        }
        if (!checkDeviceIsActivate(deviceDO.getMac())) {
            return;
        }
        DeviceConfigDO deviceConfigDO = deviceConfigDOMapper.selectByPrimaryKey(deviceDO.getMac());
        if (deviceConfigDO != null && deviceConfigDO.getConfig() != null) {
            Map<String, String> config = deviceConfigDO.getConfig();
            String url = config.get("detectUserCbUrl");
            for (EntryReporterService messageReporter : messageReporters) {
                messageReporter.report(url, notifyMessageDO);
            }
        }
    }

    /**
     * Same as the IP-based overload, but the caller supplies the DeviceDO, so no lookup happens.
     */
    public void reportTemperature(DeviceDO deviceDO, float tempF, Long userId, Date date) {
        if (deviceDO == null) {
            return;
        }
        if (!checkDeviceIsActivate(deviceDO.getMac())) {
            return;
        }

        logger.info("【体温回调】device:{}，temp:{},userid:{},time:{}", deviceDO.getMac(), tempF, userId, date);
        NotifyMessageDO notifyMessageDO = new NotifyMessageDO();
        notifyMessageDO.setUserId(userId);
        notifyMessageDO.setDeviceDO(deviceDO);
        notifyMessageDO.setTempF(tempF);
        notifyMessageDO.setNotifyStatus(true);
        notifyMessageDO.setTs(date.getTime());
        for (EntryReporterService entryReporterService : messageTemp) {
            entryReporterService.report(notifyMessageDO);
        }
    }


    /**
     * Successful changes are only logged; a failure is stored as a USER entry keyed by userKey,
     * its key type, code and device MAC.
     */
    public void userChangeCallBack(String userKey, String userKeyType, boolean status, ChangeTypeEnum changeType,
            int code, String mac) {
        logger.info("card事件回调：cardNo:{}，status:{},changeType:{}", userKey, status, changeType);
        if (!status) {
            addOneFailDO(userKey, userKeyType, Fail.USER, code, mac);
        }

    }

    public void userChangeCallBack(List<String> userKeyList, String userKeyType, boolean status,
            ChangeTypeEnum changeType, int code, String mac) {
        // Each key in the list becomes its own USER failure with the shared type, code and MAC.
        logger.info("card事件回调：{}:{}，status:{},changeType:{}", userKeyType, userKeyList.toString(), status, changeType);
        if (!status) {
            if (!CollectionUtils.isEmpty(userKeyList)) {
                // Fail objects are built on a parallel stream, but the collected list is added to
                // failSet on the calling thread.
                List<Fail> failList = userKeyList.parallelStream().map(item -> {
                    Fail fail = new Fail();
                    fail.setType(Fail.USER);
                    fail.setUserKey(item);
                    fail.setUserKeyType(userKeyType);
                    fail.setFailCode(code);
                    fail.setMac(mac);
                    return fail;
                }).collect(Collectors.toList());
                failSet.addAll(failList);
            }
        }
    }


    /**
     * Mirrors userChangeCallBack for face sync; only failures are kept, tagged FACE.
     */
    public void faceChangeCallBack(String userKey, String userKeyType, boolean status, ChangeTypeEnum changeType, int failCode, String mac) {

        logger.info("face事件回调：cardNo:{}，status:{},changeType:{}", userKey, status, changeType);
        if (!status) {
            addOneFailDO(userKey, userKeyType, Fail.FACE, failCode, mac);
        }
    }

    public void faceChangeCallBack(List<String> userKeyList, String userKeyType, boolean status, ChangeTypeEnum changeType, int failCode, String mac) {
        logger.info("face事件回调：cardNo:{}，status:{},changeType:{}", userKeyList.toString(), status, changeType);
        if (!status) {

            if (!CollectionUtils.isEmpty(userKeyList)) {
                List<Fail> failList = userKeyList.parallelStream().map(item -> {
                    Fail fail = new Fail();
                    fail.setType(Fail.FACE);
                    fail.setUserKeyType(userKeyType);
                    fail.setUserKey(item);
                    fail.setFailCode(failCode);
                    fail.setMac(mac);
                    return fail;
                }).collect(Collectors.toList());
                failSet.addAll(failList);
            }

        }
    }


    /**
     * Builds one Fail from the arguments and adds it to failSet, where an identical existing entry
     * absorbs it.
     */
    private void addOneFailDO(String userKey, String userKeyType, String type, int failCode, String mac) {
        Fail fail = new Fail();
        fail.setType(type);
        fail.setUserKey(userKey);
        fail.setUserKeyType(userKeyType);
        fail.setFailCode(failCode);
        fail.setMac(mac);
        failSet.add(fail);
    }


    /**
     * Returns the live set rather than a copy, so callers that clear or edit it change what later
     * failures are added to.
     */
    public Set<Fail> getFailList() {
        return failSet;
    }

    /**
     * Replaces the set that later failures go into.
     */
    public void setFailList(Set<Fail> failSet) {
        this.failSet = failSet;
    }


    /**
     * Describes a single failed sync: type is USER or FACE, and userKeyType is CARD or USER_ID,
     * matching the constants below.
     */
    @Data
    public static class Fail {
        public static final String USER = "user";
        public static final String FACE = "face";

        public static final String USER_KEY_CARD = "CARD";
        public static final String USER_KEY_USER_ID = "USER_ID";

        // user / face
        private String type;
        private String userKey;
        // CARD/ USER_ID
        private String userKeyType;

        private int failCode;
        private String mac;
    }

    /**
     * A SocketEntity without a step is ignored and left unchanged.
     */
    public void notifyToSocket(SocketEntity socketEntity, int stepIncrement) {
        SocketEntity.Step step = socketEntity.getStep();
        if (step == null) {
            return;
        }
        // The step is advanced before the activation check, so the entity changes even when
        // nothing is sent. For example, step 2 with stepIncrement 1 becomes 3.
        int stepNo = step.getStepNo();
        // The step is advanced before the activation check, so the entity changes even when
        // nothing is sent. For example, step 2 with stepIncrement = 1 becomes 3.
        step.setStepNo(stepNo + stepIncrement);
        socketEntity.setStep(step);
        if (!checkDeviceIsActivate(socketEntity.getMac())) {
            return;
        }
        socketService.sendMsg(socketEntity);
    }


    /**
     * Both Redis values under the t_device_activate: prefix must parse as boolean true, ignoring
     * case: first the one for this gateway's own MAC, then the one for the given device MAC. A
     * missing key or any other value logs an error and returns false.
     */
    public boolean checkDeviceIsActivate(String mac) {
        Object gateWay = redisTemplate.opsForValue().get("t_device_activate:" + getMac());
        if (gateWay == null || !Boolean.parseBoolean(gateWay.toString())) {
            logger.error("网关{}不存在于redis或未激活{}", getMac(), gateWay);
            return false;
        }

        Object device = redisTemplate.opsForValue().get("t_device_activate:" + mac);
        if (device == null || !Boolean.parseBoolean(device.toString())) {
            logger.error("设备{}在redis中未找到或未激活{}", mac, device);
            return false;
        }
        return true;
    }

    /**
     * The MAC source depends on whether os.name starts with "win" in lower case. Any exception is
     * printed and the initial value is returned. It is recomputed on every call, and
     * checkDeviceIsActivate calls it again when logging.
     */
    public static String getMac() {
        String mac = "";
        try {
            if (System.getProperty("os.name").toLowerCase().startsWith("win")) {
                mac = IpUtil.getMacId();
            } else {
                mac = IpUtil.getConnectionMac();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return mac;
    }
}
