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

    @PostMapping("/OpenDoor")
    public JSONObject openDoor(@RequestBody JSONObject req) {
        logger.info("设备请求开门{}", req);
        /*获取请求消息体，用户信息、体温等*/
        JSONObject data = req.getJSONObject("Data");
        JSONObject iCCardInfo = data.getJSONObject("ICCardInfo");
        JSONObject temperaInfo = data.getJSONObject("TemperaInfo");

        /*返回值结构：Name、Data{VerifyStatus}、Code、TimeStamp、Message*/
        JSONObject result = new JSONObject();
        result.put("Name", "verifyInfoResponse");
        result.put("TimeStamp", System.currentTimeMillis() / 1000);
        JSONObject resultData = new JSONObject();
        boolean canpass = false;
        //功能：是否开启体温验证
        if (temperatureVerify && temperaInfo != null && temperaInfo.get("Temperature") != null) {
            Double temperature = Double.parseDouble(temperaInfo.getString("Temperature"));
            //是否触发最高体温
            if (max_temperature < temperature) {
                logger.error("人员体温异常{}", temperaInfo.getString("Temperature"));

                resultData.put("VerifyStatus", 0);
                result.put("Data", resultData);
                result.put("Message", "成功");
                result.put("Code", 1);

                return result;
            }
        }

        if (req.get("DeviceId") != null && iCCardInfo != null && iCCardInfo.get("ICCardNo") != null) {
            //传入的设备序列号
            String serialNo = req.getString("DeviceId");
            DeviceDO deviceDO = deviceDOMapper.selectOne(new QueryWrapper().eq("sn", serialNo));
            //传入的卡号
            String cardNo = iCCardInfo.getString("ICCardNo");
            UserForDeviceDO userForDeviceDO = userForDeviceDOMapper.selectByCardNo(cardNo);
            //验证权限
            if (deviceDO != null && userForDeviceDO != null) {
                canpass = checkCanPass.checkCanpass(userForDeviceDO, deviceDO.getQzDeviceId());
                resultData.put("VerifyStatus", canpass ? 1 : 0);
                // 开门成功，发送开门回调并上报体温
                if (canpass) {
                    //发送回调
                    this.send(deviceDO,userForDeviceDO.getId(), new Date(), temperaInfo != null && temperaInfo.get("Temperature") != null ? temperaInfo.getString("Temperature") : "0.0", canpass);
                }
                result.put("Data", resultData);
                result.put("Message", "成功");
                result.put("Code", 1);
                logger.info("返回开门结果：{},canPass:{}", result,canpass);
                return result;
            }
            logger.error("平台没有找到该设备，设备序列号{}，user{}", serialNo, userForDeviceDO);
            resultData.put("VerifyStatus", 0);
            result.put("Data", resultData);
            result.put("Message", "成功");
            result.put("Code", 1);
            return result;
        } else {
            logger.error("设备没有携带序列号或人员身份信息，不开门");
            resultData.put("VerifyStatus", 0);
            result.put("Data", resultData);
            result.put("Message", "成功");
            result.put("Code", 1);
            return result;
        }
    }

    @PostMapping("/TACPFace")
    public JSONObject TACPFace(@RequestBody JSONObject req) {
        logger.info("设备抓拍到人脸，请求参数{}", req);
        /*返回值结构：Name、Data、Code、TimeStamp、Message*/
        JSONObject result = new JSONObject();
        result.put("Name", "captureInfoResponse");
        result.put("TimeStamp", System.currentTimeMillis() / 1000);
        result.put("Data", new JSONObject());
        result.put("Code", 1);
        result.put("Message", "成功");
        return result;
    }


    public void send(DeviceDO deviceDO, Long userId, Date createTime, String temperature, Boolean canPass) {
        /*门禁开门回调*/
        notifyService.callBack(deviceDO, true,userId,createTime);
        /*体温上报*/
        BigDecimal bigDecimal = new BigDecimal(String.valueOf(temperature));
        float temperatureF = bigDecimal.floatValue();
        notifyService.reportTemperature(deviceDO, temperatureF,userId,createTime);
        logger.info("【巨龙门禁主机刷卡回调】<<<=== CanPass验证结果：{}", canPass);
    }
}
