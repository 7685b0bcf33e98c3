/*
 * Handles HTTP callbacks that access-control hosts push under /callback, and decides whether a
 * verification opens the door. verifyPush maps the pushed DeviceID to a MAC through the GlobalData
 * singleton and loads the DeviceDO by that MAC. It then rejects stale pushes and combines the
 * CheckCanPass whitelist result with the configured temperature rules. A pass is forwarded to
 * INotifyService; a refusal makes the host play sorry.wav. heartbeat calls SysService.getDeviceId
 * for a device whose DeviceID has no MAC mapping, and it clears the device's MAC from
 * YQDeviceMainAPI's shared sleep set.
 */
package link.qingzhou;

import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.Date;

import link.qingzhou.constant.OperatorEnum;
import link.qingzhou.entity.CallBackEntity;
import link.qingzhou.entity.CommonEntity;
import link.qingzhou.entity.DeviceDO;
import link.qingzhou.entity.HeartEntity;
import link.qingzhou.entity.SetAudioEntity;
import link.qingzhou.entity.UserForDeviceDO;
import link.qingzhou.gateway.notify.CheckCanPass;
import link.qingzhou.gateway.notify.INotifyService;
import link.qingzhou.mapper.DeviceDOMapper;
import link.qingzhou.mapper.UserForDeviceDOMapper;
import link.qingzhou.service.SysService;
import link.qingzhou.utils.GlobalData;
import link.qingzhou.utils.YQDeviceEntity;
import link.qingzhou.utils.YQRequestUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.util.StringUtils;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RequestMapping("/callback")
@RestController
public class CallBackController {

    private static final Logger logger = LoggerFactory.getLogger(CallBackController.class);

    @Autowired
    private INotifyService notifyService;

    @Autowired
    private DeviceDOMapper deviceDOMapper;

    @Autowired
    private SysService sysService;

    @Autowired
    private CheckCanPass checkCanPass;

    @Autowired
    private UserForDeviceDOMapper userForDeviceDOMapper;

    /**
     * Injected from max_temperature. The null checks below treat a null value as no limit, which
     * leaves the TemperatureAlarm flag as the only sign of a hot reading.
     */
    @Value(value = "${max_temperature}")
    private Double max_temperature;

    /**
     * When true, verifyPush asks SysService to play a voice prompt chosen from the temperature and
     * the pass result.
     */
    @Value("${haiqing.remote-broadcast}")
    private boolean remote_broadcast;

    /**
     * When true, a hot reading refuses passage. When false, a hot reading only switches the prompt
     * to the abnormal-but-pass audio.
     */
    @Value("${haiqing.temperCtrl}")
    private boolean temperCtrl;

    /**
     * Returns the JSON the host acts on: code, desc, openDoor and showInfo. It returns null in
     * these cases: another operator, a verify status other than 22, a DeviceID with no MAC, a
     * config that is missing or has a verify model other than 1 or 2, or an unknown CustomizeID.
     */
    @PostMapping("/verify")
    public JSONObject verifyPush(@RequestBody CommonEntity commonEntity) {
        String operator = commonEntity.getOperator();
        if (operator.equals(OperatorEnum.VERIFY_PUSH.getOperator())) {
            logger.info(JSONObject.toJSONString(commonEntity.getInfo()));
            // Info arrives as a generic object, so it is serialised back to JSON and parsed as
            // CallBackEntity to get typed fields.
            CallBackEntity callBackEntity = JSONObject.parseObject(JSONObject.toJSONString(commonEntity.getInfo()), CallBackEntity.class);
            if(callBackEntity.getVerifyStatus()!=22){
                logger.info("无效认证");
                return null;
            }
            logger.info(callBackEntity.toString());
            // An empty MAC skips the whole decision, and the method falls through to return null.
            String macAddr = GlobalData.getInstance().getYQDeviceMAC(callBackEntity.getDeviceID());
            if (!StringUtils.isEmpty(macAddr)) {
                JSONObject res = new JSONObject();
                res.put("code", 200);
                res.put("desc", "OK");
                DeviceDO deviceDO = deviceDOMapper.selectByPrimaryKey(macAddr);
                Date createTime = callBackEntity.getCreateTime();
                logger.info("【海清门禁主机刷卡回调】===>>> IP：{}，userId：{}，date：{}，回调service：{}", deviceDO.getIp(), callBackEntity.getCustomizeID(), createTime,
                    sysService);
                // Age in milliseconds of the device's CreateTime, measured against the gateway
                // clock. For example, a push created 6 s ago gives 6000 > 5000, so it gets
                // openDoor 0 and a timeout message without any whitelist check.
                long elapsed = new Date().getTime()-createTime.getTime();
                if(elapsed>5000){
                    logger.info("【海清门禁主机刷卡回调】<<<=== 刷卡验证结果：{}", "超时无效");
                    res.put("openDoor", 0);
                    res.put("showInfo", "超时无效");
                    return res;
                }
                // The device config is a JSON string stored in DeviceDO. Only verify models 1 and
                // 2 reach the pass decision.
                YQDeviceEntity yqDeviceEntity = JSONObject.parseObject(deviceDO.getConfig(), YQDeviceEntity.class);
                if (yqDeviceEntity != null && yqDeviceEntity.getVerifyModel()!=null && (yqDeviceEntity.getVerifyModel().byteValue()==1 || yqDeviceEntity.getVerifyModel().byteValue()==2)) {
                    UserForDeviceDO user = userForDeviceDOMapper.selectByPrimaryKey(callBackEntity.getCustomizeID());
                    if(user==null){
                        return null;
                    }
                    boolean canPass;
                    // Status 2 or 3 reaches the whitelist only when temperCtrl is off and the
                    // alarm flag is 1. Otherwise it is refused outright.
                    if (callBackEntity.getVerifyStatus() == 2 || callBackEntity.getVerifyStatus() == 3) {
                        if (!temperCtrl && callBackEntity.getTemperatureAlarm().equals(1)) {
                            // 温度校验不通过的时候也可以通过
                            canPass = checkCanPass.checkCanpass(user, deviceDO.getQzDeviceId());
                        } else {
                            canPass = false;
                        }
                    } else {
                        canPass = checkCanPass.checkCanpass(user, deviceDO.getQzDeviceId());
                    }
                    // A nonzero reading above max_temperature, or an alarm flag of 1, counts as
                    // hot. With temperCtrl on, a hot reading overrides a whitelist pass, e.g. 37.8
                    // against a limit of 37.3 refuses the door.
                    double temperature = callBackEntity.getTemperature();
                    // 遥清本身没有体温的模块或者体温没打开的情况，temp为0，不需要校验体温。
                    if (temperature!=0 &&
                        (max_temperature!=null && temperature>max_temperature || callBackEntity.getTemperatureAlarm().equals(1))
                        && temperCtrl) {
                        canPass = false;
                    }
                    // The hot test is repeated here, so the prompt reflects the reading even when
                    // temperCtrl is off. When choosing the audio, hot takes precedence over the
                    // pass result.
                    if (remote_broadcast) {
                        // 远程播报：体温异常 / 请通行 / 禁止通行
                        boolean hot = temperature != 0 && (max_temperature != null && temperature > max_temperature || callBackEntity.getTemperatureAlarm().equals(1));
                        sysService.playAudio(hot ? (temperCtrl ? SetAudioEntity.AUDIO_TEMABNORMAL : SetAudioEntity.AUDIO_TEMABNORMAL_PASS)
                                : (canPass ? SetAudioEntity.PASSAGE : SetAudioEntity.NO_THOROUGHFARE), deviceDO);
                    }
                    // Only passes are reported upstream. callBack also receives the snapshot
                    // picture taken from the outer CommonEntity.
                    if(canPass) {
                        notifyService.callBack(deviceDO, canPass, callBackEntity.getCustomizeID(), createTime,
                                commonEntity.getSanpPic());
                        if(temperature!=0){
                            // Converted through its decimal string to the float that
                            // reportTemperature takes, e.g. 36.6 becomes 36.6f.
                            BigDecimal bigDecimal = new BigDecimal(String.valueOf(temperature));
                            float tempF = bigDecimal.floatValue();
                            notifyService.reportTemperature(deviceDO, tempF, callBackEntity.getCustomizeID(), createTime);
                        }
                    }
                    logger.info("【海清门禁主机刷卡回调】<<<=== CanPass验证结果：{}", canPass);
                    // openDoor is 1 or 0, and showInfo carries the message the host displays.
                    res.put("openDoor", canPass ? 1 : 0);
                    res.put("showInfo", canPass ? "请通行" : "禁止通行");
                    if (!canPass) {
                        // 远程播报禁止通行
                        JSONObject data = new JSONObject();
                        // On refusal, a CANT_PASS request asking for sorry.wav is posted straight
                        // to the device IP with the credentials from its config. This is separate
                        // from the SysService prompt and runs whether or not remote_broadcast is
                        // set.
                        data.put("operator", OperatorEnum.CANT_PASS.getOperator());
                        JSONObject info = new JSONObject();
                        // The DeviceID sent back comes from SysService rather than from the
                        // callback.
                        info.put("DeviceID", sysService.getDeviceId(deviceDO));
                        info.put("AudioType", 0);
                        info.put("AudioName", "sorry.wav");
                        data.put("info", info);
                        String post = YQRequestUtil.post(deviceDO.getIp(), OperatorEnum.CANT_PASS, yqDeviceEntity.getUsername(), yqDeviceEntity.getPassword(),
                                data.toJSONString());
                        logger.info("远程播报禁止通行{}", post);
                    }
                    return res;
                }
            }
        } else {
            logger.info("其他回调==>>{}", operator);
        }
        return null;
    }

    /**
     * Only logs verify pushes on this path and sends no body back.
     */
    @PostMapping("/snap")
    public void snapPush(@RequestBody CommonEntity commonEntity) {
        String operator = commonEntity.getOperator();
        if (operator.equals(OperatorEnum.VERIFY_PUSH.getOperator())) {
            CallBackEntity callBackEntity = JSONObject.parseObject(JSONObject.toJSONString(commonEntity.getInfo()), CallBackEntity.class);
            logger.info(callBackEntity.toString());
        }
    }

    /**
     * Logs the raw info of card-verify pushes and ignores every other operator.
     */
    @PostMapping("/card")
    public void cardPush(@RequestBody CommonEntity commonEntity) {
        String operator = commonEntity.getOperator();
        if (operator.equals(OperatorEnum.CARD_VERIFY.getOperator())) {
            logger.info(JSONObject.toJSONString(commonEntity.getInfo()));
        }
    }

    @PostMapping("/heartbeat")
    public void heartbeat(@RequestBody CommonEntity commonEntity) {
        logger.info("收到心跳，{}", commonEntity.getInfo());
        HeartEntity heartEntity = JSONObject.parseObject(JSONObject.toJSONString(commonEntity.getInfo()), HeartEntity.class);
        // A null MAC means the mapping is gone. The device is then looked up by the heartbeat's
        // MacAddr, and SysService.getDeviceId is called only if that device exists and is enabled.
        String macAddr = GlobalData.getInstance().getYQDeviceMAC(heartEntity.getDeviceID());
        if (macAddr == null) {
            logger.warn("收到心跳，监测到登陆状态异常，重新登录");
            DeviceDO deviceDO = deviceDOMapper.selectByPrimaryKey(heartEntity.getMacAddr());
            if (deviceDO != null && deviceDO.getIsEnable()) {
                sysService.getDeviceId(deviceDO);
            }
        }
        // 如果主机在黑名单里，从黑名单移出
        if (YQDeviceMainAPI.SLEEP_DEVICE_MAC_SET.contains(heartEntity.getMacAddr())) {
            // Runs for every heartbeat, including those that triggered the lookup above.
            logger.info("海清黑名单设备{}收到心跳，移出黑名单。", heartEntity.getMacAddr());
            YQDeviceMainAPI.SLEEP_DEVICE_MAC_SET.remove(heartEntity.getMacAddr());
        }
    }

}
