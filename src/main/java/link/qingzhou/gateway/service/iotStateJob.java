/*
 * Every seven minutes, asks the server to call a ping-style service on this device through Alibaba
 * Cloud IoT and reads back whether the device answered. queryIotState turns the HTTP result into a
 * state code. monitorIotState calls LinkKit reconnect only when that code says the device is
 * offline or timed out.
 */
package link.qingzhou.gateway.service;

import com.alibaba.fastjson.JSONObject;
import com.aliyun.alink.linkkit.api.LinkKit;

import java.util.concurrent.ExecutionException;

import link.qingzhou.commons.response.CommonReturnType;
import link.qingzhou.gateway.util.DeviceUtils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;
import org.springframework.web.client.RestTemplate;

@Component
public class iotStateJob {

    private static final Logger log = LoggerFactory.getLogger(iotStateJob.class);
    @Value("${qz.server.baseurl}")
    private String baseUrl;
    @Autowired
    private RestTemplate restTemplate;

    @Autowired
    private AliIotService aliIotService;

    /**
     * The cron fires at second 0 of minutes 0, 7, 14 and so on up to 56 of each hour, then starts
     * again at minute 0.
     */
    @Scheduled(cron = "0 0/7 * * * ?")
    public void monitorIotState() throws ExecutionException, InterruptedException {
        log.info("定时监测设备连接状态");
        Integer iotState = queryIotState();
        // Only state 1 triggers a reconnect. State 2 (no usable answer) and state 0 (online) leave
        // the connection alone.
        if (iotState == 1) {
            log.info("监测设备IOT离线,开始重连");
            LinkKit.getInstance().reconnect();
        }
    }

    private Integer queryIotState() {
        // 0表示设备在线
        // 1表示离线或超时
        // 2表示没有获取到数据

        JSONObject req = new JSONObject();
        // The device is named by this gateway's MAC, and identifier selects the service to invoke.
        req.put("deviceName", DeviceUtils.getMac());
        req.put("identifier", "qzc");
        req.put("productKey", "YOUR_PRODUCT_KEY");

        JSONObject args = new JSONObject();
        // The payload is sent unchanged as the service's data argument.
        args.put("data", "eyJjb21tYW5kIjoicGluZyIsImRhdGEiOiIifQ==");
        req.put("args", args);

        // baseUrl holds the host part only, and the scheme is added here.
        String url = "http://" + baseUrl + "/device/iot/invokeThingsService";

        try {
            ResponseEntity<CommonReturnType> commonReturnTypeResponseEntity = restTemplate.postForEntity(url, req, CommonReturnType.class);
            if (commonReturnTypeResponseEntity.getStatusCode() == HttpStatus.OK) {
                CommonReturnType body = commonReturnTypeResponseEntity.getBody();
                if (body != null) {
                    if (body.getCode() == CommonReturnType.SUCCESS) {
                        // The data is written to JSON and parsed back, so it can be read as a
                        // JSONObject whatever type it was deserialized to.
                        JSONObject res = JSONObject.parseObject(JSONObject.toJSONString(body.getData()));
                        // If "success" is missing, getBoolean returns null and unboxing it throws,
                        // which the catch below turns into 2.
                        if (res.getBoolean("success")) {
                            log.info("设备IOT在线，{}", JSONObject.toJSONString(res));
                            return 0;
                        } else {
                            log.info("设备IOT离线或超时,{}", JSONObject.toJSONString(res));
                            return 1;
                        }
                    } else {
                        log.info("接口错误，{}", JSONObject.toJSONString(body));
                    }
                } else {
                    log.info("请求错误，未获取到响应体");
                }

            } else {
                log.info("请求错误，{}", commonReturnTypeResponseEntity);
            }
        } catch (Exception e) {
            // Any failure, including connection errors, is printed and ends in state 2.
            e.printStackTrace();
        }
        return 2;

    }

}
