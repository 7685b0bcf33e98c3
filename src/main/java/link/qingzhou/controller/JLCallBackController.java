/*
 * Answers HTTP callbacks from door devices: openDoor decides whether to open for a card
 * verification request and replies with VerifyStatus 1 or 0, while TACPFace only acknowledges face
 * captures. openDoor checks temperature first, then the required fields, then looks up the device
 * by serial number and the user by card number, and finally asks CheckCanPass. Only a granted pass
 * reaches send, which reports the pass record and temperature through INotifyService. Every reply
 * carries Code 1 and Message 成功; a denial shows only in VerifyStatus.
 */
package link.qingzhou.controller;

import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.Date;

import javax.annotation.Resource;

import link.qingzhou.entity.DeviceDO;
import link.qingzhou.entity.UserForDeviceDO;
import link.qingzhou.gateway.notify.CheckCanPass;
import link.qingzhou.gateway.notify.INotifyService;
import link.qingzhou.mapper.DeviceDOMapper;
import link.qingzhou.mapper.UserForDeviceDOMapper;
import link.qingzhou.redis.mapper.QueryWrapper;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/JL/CallBack")
public class JLCallBackController {

    private static final Logger logger = LoggerFactory.getLogger(JLCallBackController.class);

    /**
     * 是否验证用户体温 true验证 false不验证
     */
    @Value("${julong.temperature-verify}")
    private boolean temperatureVerify = true;

    /**
     * 触发最高体温，超过则不开门
     */
    @Value("${max_temperature}")
    private Double max_temperature;

    @Resource
    private INotifyService notifyService;

    @Resource
    private CheckCanPass checkCanPass;

    @Resource
    private UserForDeviceDOMapper userForDeviceDOMapper;

    @Resource
    private DeviceDOMapper deviceDOMapper;

    /**
     * 开门回调：体温异常、缺少设备或卡信息、平台找不到设备或用户时不开门，
     * 否则按用户权限判断是否通行，通行时上报通行记录和体温
     */
    @PostMapping("/OpenDoor")
    public JSONObject openDoor(@RequestBody JSONObject request) {
        logger.info("设备请求开门{}", request);
        // If the body has no Data object, data is null and the next line throws
        // NullPointerException, so the request fails instead of getting a deny reply.
        JSONObject data = request.getJSONObject("Data");
        JSONObject iCCardInfo = data.getJSONObject("ICCardInfo");
        JSONObject temperaInfo = data.getJSONObject("TemperaInfo");
        //构建回传对象
        JSONObject response = new JSONObject();
        response.put("Name", "verifyInfoResponse");
        // TimeStamp is whole seconds since the epoch.
        response.put("TimeStamp", System.currentTimeMillis() / 1000);
        JSONObject resData = new JSONObject();
        boolean canpass = false;
        //体温异常
        if (temperatureVerify && temperaInfo != null && temperaInfo.get("Temperature") != null && max_temperature < Double.parseDouble(temperaInfo.getString("Temperature"))) {
            logger.error("人员体温异常{}", temperaInfo.getString("Temperature"));
            resData.put("VerifyStatus", 0);
            response.put("Data", resData);
            response.put("Message", "成功");
            response.put("Code", 1);
            return response;
        }
        //无卡信息，不允许开门
        if (request.get("DeviceId") == null || iCCardInfo == null || iCCardInfo.get("ICCardNo") == null) {
            logger.error("设备没有携带序列号或人员身份信息，不开门");
            resData.put("VerifyStatus", 0);
            response.put("Data", resData);
            response.put("Message", "成功");
            response.put("Code", 1);
            return response;
        }
        String deviceId = request.getString("DeviceId");
        // The device is matched on its sn column; the user is matched by the card number, not by
        // the device.
        DeviceDO device = deviceDOMapper.selectOne(new QueryWrapper().eq("sn", deviceId));
        UserForDeviceDO user = userForDeviceDOMapper.selectByCardNo(iCCardInfo.getString("ICCardNo"));
        if (device == null || user == null) {
            logger.error("平台没有找到该设备，设备序列号{}，user{}", deviceId, user);
            resData.put("VerifyStatus", 0);
            response.put("Data", resData);
            response.put("Message", "成功");
            response.put("Code", 1);
            return response;
        }
        // The pass check uses the platform's qz device id rather than the serial number the device
        // sent.
        canpass = checkCanPass.checkCanpass(user, device.getQzDeviceId());
        resData.put("VerifyStatus", canpass ? 1 : 0);
        if (canpass) {
            // When the device sent no temperature, the string "0.0" is reported.
            send(device, user.getId(), new Date(), (temperaInfo != null && temperaInfo.get("Temperature") != null) ? temperaInfo.getString("Temperature") : "0.0", canpass);
        }
        response.put("Data", resData);
        response.put("Message", "成功");
        response.put("Code", 1);
        logger.info("返回开门结果：{},canPass:{}", response, canpass);
        return response;
    }

    /**
     * 人脸抓拍回调，只回复成功
     */
    @PostMapping("/TACPFace")
    public JSONObject TACPFace(@RequestBody JSONObject request) {
        // The capture is only logged; nothing is stored or checked.
        logger.info("设备抓拍到人脸，请求参数{}", request);
        JSONObject response = new JSONObject();
        response.put("Name", "captureInfoResponse");
        response.put("TimeStamp", System.currentTimeMillis() / 1000);
        response.put("Data", new JSONObject());
        response.put("Code", 1);
        response.put("Message", "成功");
        return response;
    }

    /**
     * Reports the pass record first, then the temperature. temperature must be a decimal string,
     * otherwise new BigDecimal throws NumberFormatException after the pass record was already
     * sent. canPass is only logged.
     */
    public void send(DeviceDO deviceDO, Long userId, Date createTime, String temperature, Boolean canPass) {
        //通知通行记录
        notifyService.callBack(deviceDO, true, userId, createTime, null);
        //负责上报体温信息
        BigDecimal bigDecimal = new BigDecimal(temperature);
        // The string goes through BigDecimal to float, so "36.5" becomes 36.5f.
        float tempF = bigDecimal.floatValue();
        notifyService.reportTemperature(deviceDO, tempF, userId, createTime);
        logger.info("【巨龙门禁主机刷卡回调】<<<=== CanPass验证结果：{}", canPass);
    }

}
