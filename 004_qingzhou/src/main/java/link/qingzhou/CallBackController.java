package link.qingzhou;

import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.Date;

import link.qingzhou.constant.OperatorEnum;
import link.qingzhou.entity.CallBackEntity;
import link.qingzhou.entity.CommonEntity;
import link.qingzhou.entity.DeviceDO;
import link.qingzhou.entity.HeartEntity;
import link.qingzhou.entity.UserForDeviceDO;
import link.qingzhou.gateway.notify.CheckCanPass;
import link.qingzhou.gateway.notify.INotifyService;
import link.qingzhou.mapper.DeviceDOMapper;
import link.qingzhou.mapper.UserForDeviceDOMapper;
import link.qingzhou.service.SysService;
import link.qingzhou.utils.GlobalData;
import link.qingzhou.utils.YQDeviceEntity;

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

    @Value("${max_temperature}")
    private Double max_temperature;

    @Value("${haiqing.remote-broadcast}")
    private boolean remote_broadcast;

    @Value("${haiqing.temperCtrl}")
    private boolean temperCtrl;

    @PostMapping("/verify")
    public void verifyPush(@RequestBody CommonEntity commonEntity) {
        String operator = commonEntity.getOperator();
        if (operator.equals(OperatorEnum.VERIFY_PUSH.getOperator())) {

            logger.info(JSONObject.toJSONString(commonEntity.getInfo()));
            CallBackEntity callBackEntity = JSONObject.parseObject(JSONObject.toJSONString(commonEntity.getInfo()),
                    CallBackEntity.class);
            logger.info(callBackEntity.toString());
            String yqDeviceMAC = GlobalData.getInstance().getYQDeviceMAC(callBackEntity.getDeviceID());
            if (!StringUtils.isEmpty(yqDeviceMAC)) {
                DeviceDO deviceDO = deviceDOMapper.selectByPrimaryKey(yqDeviceMAC);
                Date createTime = callBackEntity.getCreateTime();
                logger.info("【海清门禁主机刷卡回调】===>>> IP：{}，userId：{}，date：{}，回调service：{}",
                        deviceDO.getIp(), callBackEntity.getCustomizeID(), createTime, sysService);

                long tt = new Date().getTime() - createTime.getTime();
                if (tt > 5 * 1000) {
                    // 5秒以上完全无效。
                    logger.info("【海清门禁主机刷卡回调】<<<=== 刷卡验证结果：{}", "超时无效");
                    return;
                }
                YQDeviceEntity yqDeviceEntity = JSONObject.parseObject(deviceDO.getConfig(), YQDeviceEntity.class);
                boolean open = false;
                boolean canPass = false;
                boolean hot = false;
                String music = "no_thoroughfare_C.wav";
                if (yqDeviceEntity != null && yqDeviceEntity.getVerifyModel() != null && (yqDeviceEntity.getVerifyModel() == 1 || yqDeviceEntity.getVerifyModel() == 2)) {
                    UserForDeviceDO user = userForDeviceDOMapper.selectByPrimaryKey(callBackEntity.getCustomizeID());
                    if (user == null) {
                        return;
                    }
                    // 验证状态为2或3时，仅在不控制体温且体温告警的情况下校验通行权限
                    if (callBackEntity.getVerifyStatus() != 2 && callBackEntity.getVerifyStatus() != 3) {
                        canPass = checkCanPass.checkCanpass(user, deviceDO.getQzDeviceId());
                    } else if (!temperCtrl && callBackEntity.getTemperatureAlarm().equals(1)) {
                        canPass = checkCanPass.checkCanpass(user, deviceDO.getQzDeviceId());
                    } else {
                        canPass = false;
                    }
                    music = canPass ? "passage_C.wav" : "no_thoroughfare_C.wav";
                    double temperature = callBackEntity.getTemperature();
                    if (temperature != 0 && (max_temperature != null && temperature > max_temperature || callBackEntity.getTemperatureAlarm().equals(1))) {
                        //体温异常
                        //设置播放温度异常音乐
                        //控制体温时设置为不能开门
                        if (temperCtrl) {
                            canPass = false;
                            music = "temabnormal_C.wav";
                        } else {
                            // 当不控制时，温度状态为异常。
                            music = "temabnormal_pass_C.wav";
                        }
                        hot = true;
                    }
                    open = sysService.openDoor(deviceDO, callBackEntity.getName(), callBackEntity.getPersonID(), callBackEntity.getTemperature(), canPass);
                    if (remote_broadcast) {
                        sysService.playAudio(music, deviceDO);
                    }
                }
                // 通行成功才发送通行通知，否则就不发
                if (open && canPass) {
                    //发送通行通知
                    notifyService.callBack(deviceDO, true, callBackEntity.getCustomizeID(), createTime);
                    double temperature = callBackEntity.getTemperature();
                    if (temperature != 0) {
                        BigDecimal bigDecimal = new BigDecimal(String.valueOf(temperature));
                        float tempF = bigDecimal.floatValue();
                        notifyService.reportTemperature(deviceDO, tempF, callBackEntity.getCustomizeID(), createTime);
                    }
                }
                logger.info("【海清门禁主机刷卡回调】<<<=== CanPass验证结果：{},指令发送结果：{}", canPass, open);
            }

        } else {
            logger.info("其他回调==>>{}", operator);
        }
    }

    @PostMapping("/snap")
    public void snapPush(@RequestBody CommonEntity commonEntity) {
        String operator = commonEntity.getOperator();
        if (operator.equals(OperatorEnum.VERIFY_PUSH.getOperator())) {
            CallBackEntity callBackEntity = JSONObject.parseObject(JSONObject.toJSONString(commonEntity.getInfo()),
                    CallBackEntity.class);
            logger.info(callBackEntity.toString());
        }
    }

    /**
     * 刷卡回调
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
        HeartEntity heartEntity = JSONObject.parseObject(JSONObject.toJSONString(commonEntity.getInfo()),
                HeartEntity.class);
        String yqDeviceMAC = GlobalData.getInstance().getYQDeviceMAC(heartEntity.getDeviceID());
        if (yqDeviceMAC == null) {
            logger.warn("收到心跳，监测到登陆状态异常，重新登录");
            DeviceDO deviceDO = deviceDOMapper.selectByPrimaryKey(heartEntity.getMacAddr());
            if (deviceDO != null && deviceDO.getIsEnable()) {
                sysService.getDeviceId(deviceDO);
            }

        }
        if (YQDeviceMainAPI.SLEEP_DEVICE_MAC_SET.contains(heartEntity.getMacAddr())) {
            logger.info("海清黑名单设备{}收到心跳，移出黑名单。", heartEntity.getMacAddr());
            YQDeviceMainAPI.SLEEP_DEVICE_MAC_SET.remove(heartEntity.getMacAddr());
        }
    }
}
