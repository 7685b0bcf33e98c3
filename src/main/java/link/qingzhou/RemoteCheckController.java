/*
 * Answers remote-check requests from access-control devices under /httpserver, deciding per event
 * whether the door may open. It accepts two formats: a multipart form whose AccessControllerEvent
 * field carries JSON, and a JSON body. Both resolve the device, look the person up through
 * UserForDeviceDOMapper, apply the temperature rule gated by hk.temperCtrl, and then ask
 * CheckCanPass. Each replies with {"RemoteCheck": ...} built from RemoteCheck2 or RemoteCheck, and
 * only a pass reaches INotifyService through send. Heartbeats in either format get a fixed string
 * reply.
 */
package link.qingzhou;

import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.math.BigDecimal;
import java.util.Date;
import java.util.List;
import java.util.Map;

import javax.annotation.Resource;
import javax.servlet.http.HttpServletRequest;

import link.qingzhou.entity.DeviceDO;
import link.qingzhou.entity.RemoteCheck;
import link.qingzhou.entity.RemoteCheck2;
import link.qingzhou.entity.RemoteCheckReq;
import link.qingzhou.entity.RemoteCheckReq2;
import link.qingzhou.entity.UserForDeviceDO;
import link.qingzhou.gateway.notify.CheckCanPass;
import link.qingzhou.gateway.notify.INotifyService;
import link.qingzhou.mapper.DeviceDOMapper;
import link.qingzhou.mapper.UserForDeviceDOMapper;
import link.qingzhou.util.RedisUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.util.CollectionUtils;
import org.springframework.util.StringUtils;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.multipart.MultipartFile;
import org.springframework.web.multipart.support.StandardMultipartHttpServletRequest;

@RestController
@RequestMapping("/httpserver")
public class RemoteCheckController {

    private static final Logger log = LoggerFactory.getLogger(RemoteCheckController.class);
    @Resource
    private CheckCanPass checkCanPass;

    @Resource
    private DeviceDOMapper deviceDOMapper;
    @Resource
    private UserForDeviceDOMapper userForDeviceDOMapper;

    @Resource
    private INotifyService notifyService;

    @Resource
    private RedisUtil redisUtil;

    /**
     * When true, an abnormal-temperature event is refused before the whitelist check; when false,
     * temperature plays no part in the decision. The injected property replaces the field
     * initializer.
     */
    @Value("${hk.temperCtrl}")
    private Boolean hkTermCtrl = true;

    /**
     * Expects a multipart post, since the request is cast to StandardMultipartHttpServletRequest.
     * A missing or empty AccessControllerEvent field gets "ok", and so does any event that is
     * neither a heartBeat nor a remote-check AccessControllerEvent.
     */
    @PostMapping("/event/remoteCheck")
    private String eventRemoteCheck(HttpServletRequest request, MultipartFile multipartFile) throws IOException {
        StandardMultipartHttpServletRequest httpServletRequest = (StandardMultipartHttpServletRequest) request;
        Map<String, String[]> paramMap = httpServletRequest.getParameterMap();
        String[] params = paramMap.get("AccessControllerEvent");
        if (params != null && params.length > 0) {
            String eventJson = params[0];
            if (StringUtils.isEmpty(eventJson)) {
                return "ok";
            }
            RemoteCheckReq2 remoteCheckReq2 = JSONObject.parseObject(eventJson, RemoteCheckReq2.class);
            if (remoteCheckReq2.getEventType().equals("heartBeat")) {
                log.info("进入heartbeat2 {},{}", remoteCheckReq2.getIpAddress(), remoteCheckReq2.getDateTime());
                return "hello word";
            } else if (remoteCheckReq2.getEventType().equals("AccessControllerEvent") && remoteCheckReq2.getAccessControllerEvent().getRemoteCheck()) {
                log.info("进入remoteCheck2 {}", remoteCheckReq2);
                // Every reply path below carries this serialNo.
                Integer serialNo = remoteCheckReq2.getAccessControllerEvent().getSerialNo();
                RemoteCheck2 remoteCheck = null;
                String employeeNo = remoteCheckReq2.getAccessControllerEvent().getEmployeeNoString();
                // Only an all-digit employee number is used. For example, "1024" gives userId
                // 1024, while "A1024" or null gives null and a fail reply.
                Long userId = employeeNo != null && employeeNo.matches("\\d+") ? Long.valueOf(employeeNo) : null;
                boolean canpass = false;
                String macAddress = remoteCheckReq2.getMacAddress();
                // The device is found by the MAC the event reports, used as the DeviceDO primary
                // key.
                DeviceDO deviceDO = deviceDOMapper.selectByPrimaryKey(macAddress);
                if (StringUtils.isEmpty(userId) || deviceDO == null) {
                    remoteCheck = RemoteCheck2.fail(serialNo);
                } else {
                    //判断白名单
                    UserForDeviceDO userForDeviceDO = userForDeviceDOMapper.selectByPrimaryKey(userId);
                    if (userForDeviceDO == null) {
                        remoteCheck = RemoteCheck2.fail(serialNo);
                    } else {
                        //判断体温
                        if (remoteCheckReq2.getAccessControllerEvent().getIsAbnomalTemperature() && hkTermCtrl) {
                            // An abnormal-temperature flag with the check switched on refuses
                            // without consulting CheckCanPass, and the temperature message goes
                            // where the name would go.
                            remoteCheck = RemoteCheck2.creat(false, serialNo, "体温异常", remoteCheckReq2.getAccessControllerEvent().getCardNo(), remoteCheckReq2.getAccessControllerEvent().getEmployeeNoString());
                        } else {
                            //校验是否允许通行
                            canpass = checkCanPass.checkCanpass(userForDeviceDO, deviceDO.getQzDeviceId());
                            // The reply echoes the person's name, card number and employee number
                            // from the event.
                            remoteCheck = RemoteCheck2.creat(canpass, serialNo, remoteCheckReq2.getAccessControllerEvent().getName(), remoteCheckReq2.getAccessControllerEvent().getCardNo(), remoteCheckReq2.getAccessControllerEvent().getEmployeeNoString());
                        }
                    }
                }
                // canpass stays false on every fail path, so only a whitelist pass reaches send.
                // The time sent is the gateway's current time, not the event's.
                if (canpass) {
                    Double temperature = remoteCheckReq2.getAccessControllerEvent().getCurrTemperature();
                    send(deviceDO, userId, new Date(), temperature, canpass);
                }
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("RemoteCheck", remoteCheck);
                String result = JSONObject.toJSONString(jsonObject);
                log.info("离开 remoteCheck2 {}", result);
                return result;
            }
        }
        return "ok";
    }

    /**
     * Handles JSON-body checks. The device is the one whose stored sn ends with the request's sn,
     * e.g. stored "ABC12345" matches "12345". If several devices match, the last one in selectAll
     * order wins.
     */
    @PostMapping("/remoteCheck")
    private String remoteCheck(@RequestBody RemoteCheckReq remoteCheckReq) {
        if (remoteCheckReq != null) {
            // The picture is cleared before the request is logged, so image data stays out of the
            // log.
            remoteCheckReq.setPicture(null);
        }
        log.info("进入remoteCheck {}", remoteCheckReq);
        String userNo = remoteCheckReq.getUserNo();
        String sn = remoteCheckReq.getSn();
        List<DeviceDO> deviceDOS = deviceDOMapper.selectAll();
        RemoteCheck remoteCheck = null;
        boolean canpass = false;
        DeviceDO device = null;
        if (CollectionUtils.isEmpty(deviceDOS)) {
            remoteCheck = RemoteCheck.fail(remoteCheckReq.getSerialNo());
        } else {
            for (DeviceDO deviceDO : deviceDOS) {
                if (!StringUtils.isEmpty(deviceDO.getSn())) {
                    if (deviceDO.getSn().endsWith(sn)) {
                        device = deviceDO;
                    }
                }
            }
        }
        // userNo must be non-empty and a device must be found; otherwise the reply is a fail.
        if (!StringUtils.isEmpty(userNo) && device != null) {
            //判断白名单
            UserForDeviceDO userForDeviceDO = userForDeviceDOMapper.selectByPrimaryKey(userNo);
            if (userForDeviceDO == null) {
                remoteCheck = RemoteCheck.fail(remoteCheckReq.getSerialNo());
            } else {
                //判断体温
                if (remoteCheckReq.getTemperatureAbnormal() != null && !remoteCheckReq.getTemperatureAbnormal().equals(0) && hkTermCtrl) {
                    // A TemperatureAbnormal of null or 0 counts as normal. Any other value, with
                    // the check on, refuses: 1 is reported as too high and every other value as
                    // too low.
                    remoteCheck = RemoteCheck.creat(false, remoteCheckReq.getSerialNo(), "体温" + (remoteCheckReq.getTemperatureAbnormal().equals(1) ? "过高" : "过低"), remoteCheckReq.getCardNo(), "");
                } else {
                    //校验是否允许通行
                    canpass = checkCanPass.checkCanpass(userForDeviceDO, device.getQzDeviceId());
                    remoteCheck = RemoteCheck.creat(canpass, remoteCheckReq.getSerialNo(), remoteCheckReq.getName(), remoteCheckReq.getCardNo(), "");
                }
            }
        } else {
            remoteCheck = RemoteCheck.fail(remoteCheckReq.getSerialNo());
        }
        if (canpass) {
            String temperature = remoteCheckReq.getTemperature();
            // A missing temperature becomes 0.0, which send treats as no reading. userNo goes
            // through Long.valueOf here, so it has to be numeric.
            double temperatureValue = Double.parseDouble(temperature == null ? "0.0" : temperature);
            send(device, Long.valueOf(userNo), new Date(), temperatureValue, canpass);
        }
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("RemoteCheck", remoteCheck);
        String result = JSONObject.toJSONString(jsonObject);
        log.info("离开 remoteCheck {}", result);
        return result;
    }

    @PostMapping("/heartbeat")
    private String heartbeat(String sn, Long timestamp) {
        log.info("进入heartbeat {},{}", sn, timestamp);
        return "hello word";
    }


    /**
     * Reports a pass to INotifyService with no picture, always passing true as the pass flag;
     * canPass appears only in the log. A non-null, nonzero temperature is then reported as a float
     * converted through its decimal string.
     */
    public void send(DeviceDO deviceDO, Long userId, Date createTime, Double temperature, Boolean canPass) {
        notifyService.callBack(deviceDO, true, userId, createTime, null);
        //上报体温
        if (temperature != null && temperature != 0) {
            BigDecimal bigDecimal = new BigDecimal(String.valueOf(temperature));
            float tempF = bigDecimal.floatValue();
            notifyService.reportTemperature(deviceDO, tempF, userId, createTime);
        }
        log.info("【海康门禁主机刷卡回调】<<<=== CanPass验证结果：{}", canPass);
    }

}
