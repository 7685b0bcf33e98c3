/*
 * Relays requests through the Artemis SDK to an API gateway whose host, appKey and appSecret
 * arrive with each call. Each endpoint first writes those three values into the static
 * ArtemisConfig fields. It then builds a one-entry path map keyed by the agreement parameter,
 * posts a JSON body and reads the gateway's reply. /server forwards a path, body and headers given
 * by the caller and wraps the reply's data in CommonReturnType; /server2 and /server3 build the
 * body themselves and return only data.url, or null on any failure. Replies count as successful
 * only when their code field is the string "0".
 */
package link.qingzhou.controller;

import com.alibaba.fastjson.JSONObject;
import com.hikvision.artemis.sdk.ArtemisHttpUtil;
import com.hikvision.artemis.sdk.config.ArtemisConfig;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;

import java.util.HashMap;
import java.util.Map;

import link.qingzhou.commons.error.EmBussinessError;
import link.qingzhou.commons.response.CommonReturnType;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@Api(tags = "海康威视相关接口", description = "海康威视相关接口")
@RestController
@RequestMapping("/hik")
public class HikServerController {

    private static final Logger log = LoggerFactory.getLogger(HikServerController.class);

    /**
     * Plain parameters are bound from request parameters, while the JSON request body is read as
     * the header map sent on to the gateway; body is forwarded untouched. The method is
     * synchronized because the credentials go into static ArtemisConfig fields, so another call on
     * this controller cannot replace them between these assignments and the post.
     */
    @ApiOperation("海康威视服务器辅助Api请求工具")
    @PostMapping("/server")
    public synchronized CommonReturnType camerasPreviewURLs(
            String agreement,
            String host,
            String previewURLsApi,
            String appKey,
            String appSecret,
            String body,
            @RequestBody Map<String, String> header) {
        ArtemisConfig.host = host;       // API网关服务器ip端口
        ArtemisConfig.appKey = appKey;   // 秘钥appkey
        ArtemisConfig.appSecret = appSecret; // 秘钥appSecret
        // An anonymous HashMap subclass whose initializer adds the single entry agreement to
        // previewURLsApi; this is the path map the SDK posts to.
        Map<String, String> path = new HashMap<String, String>(2) {
            {
                put(agreement, previewURLsApi);
            }
        };
        String contentType = "application/json";
        String result = null;
        try {
            result = ArtemisHttpUtil.doPostStringArtemis(path, body, null, null, contentType, header);
            // A null or empty reply skips parsing and falls through to the failure return at the
            // end.
            if (StringUtils.isNotEmpty(result)) {
                JSONObject jsonObject = JSONObject.parseObject(result);
                String code = jsonObject.getString("code");
                if (StringUtils.isNotEmpty(code) && code.equals("0")) {
                    JSONObject data = jsonObject.getJSONObject("data");
                    return CommonReturnType.create(data);
                } else {
                    // A missing or non-numeric code falls back to UNKNOW_ERROR's code, e.g. "abc"
                    // gives that default while "-1" is passed on as -1; the gateway's msg becomes
                    // the message.
                    return CommonReturnType.failWith(NumberUtils.toInt(code, EmBussinessError.UNKNOW_ERROR.getErrorCode()), jsonObject.getString("msg"));
                }
            }
        } catch (Exception e) {
            log.warn("海康api异常：{}", e.getMessage());
            // Parse errors land here with result holding the raw reply; if the post itself threw,
            // result is still null and the message ends in "null".
            return CommonReturnType.failWith(EmBussinessError.UNKNOW_ERROR, "海康Api调用异常: " + result);
        }
        return CommonReturnType.failWith(EmBussinessError.UNKNOW_ERROR, "海康Api调用异常: " + result);
    }


    /**
     * 获取摄像机主码流地址，适用于远程调用，需要将海康服务器映射到公网
     */
    @ApiOperation("获取海康摄像头主码流地址（远程调用，需要将海康服务器映射到公网）")
    @PostMapping("/server2")
    public synchronized String getCameraPreviewURL(String agreement,
                                      String host,
                                      String appKey,
                                      String appSecret,
                                      String cameraIndexCode,
                                      String protocol) {
        ArtemisConfig.host = host;       // API网关服务器ip端口
        ArtemisConfig.appKey = appKey;   // 秘钥appkey
        ArtemisConfig.appSecret = appSecret; // 秘钥appSecret
        // 默认使用ws协议
        if (org.springframework.util.StringUtils.isEmpty(protocol)) {
            protocol = "ws";
        }
        final String ARTEMIS_PATH = "/artemis";
        final String previewURLsApi = ARTEMIS_PATH + "/api/video/v2/cameras/previewURLs";  // API接口
        Map<String, String> path = new HashMap<String, String>(2) {
            {
                put(agreement, previewURLsApi);
            }
        };
        String contentType = "application/json";
        // Only the camera index code and protocol vary; streamType, transmode and expand are fixed
        // for every request.
        JSONObject jsonBody = new JSONObject();
        jsonBody.put("cameraIndexCode", cameraIndexCode);
        jsonBody.put("streamType", 1);
        jsonBody.put("protocol", protocol);
        jsonBody.put("transmode", 1);
        jsonBody.put("expand", "transcode=0");
        if (!protocol.equals("ws")) {

        }
        String body = jsonBody.toJSONString();
        try {
            // No extra headers are sent here, unlike /server3 which adds domainId.
            String s = ArtemisHttpUtil.doPostStringArtemis(path, body, null, null, contentType, null);
            if (StringUtils.isEmpty(s)) {
                return null;
            }
            JSONObject jsonObject = JSONObject.parseObject(s);
            String code = jsonObject.getString("code");
            // Any code other than "0", including a missing one, yields null instead of an error
            // object.
            if (StringUtils.isEmpty(code) || !code.equals("0")) {
                return null;
            }
            JSONObject data = jsonObject.getJSONObject("data");
            // If data is absent this throws a NullPointerException, which the catch below turns
            // into a null result.
            return data.getString("url");
        } catch (Exception e) {
            log.warn("海康api异常：{}", e.getMessage());
        }
        return null;
    }


    /**
     * Gateway path for the live-play call in /server3, injected from the hk.api.erm-live-play-url
     * property.
     */
    @Value("${hk.api.erm-live-play-url}")
    private String ermApiLivePlayUrl;

    /**
     * 获取普教平台直播流地址
     */
    @ApiOperation("获取普教平台直播流地址")
    @PostMapping("/server3")
    public synchronized String getErmApiLivePlayUrl(String agreement,
                                       String host,
                                       String appKey,
                                       String appSecret,
                                       String cameraIndexCode,
                                       String protocol) {
        ArtemisConfig.host = host;       // API网关服务器ip端口
        ArtemisConfig.appKey = appKey;   // 秘钥appkey
        ArtemisConfig.appSecret = appSecret; // 秘钥appSecret
        // 默认使用rtmp协议
        if (org.springframework.util.StringUtils.isEmpty(protocol)) {
            protocol = "rtmp";
        }
        // Unlike /server2, the path comes from configuration, not a constant.
        Map<String, String> path = new HashMap<String, String>(2) {
            {
                put(agreement, ermApiLivePlayUrl);
            }
        };
        // Fixed domainId header of "0" sent with every /server3 request.
        Map<String, String> header = new HashMap<String, String>(2) {
            {
                put("domainId", "0");
            }
        };
        String contentType = "application/json";
        JSONObject jsonBody = new JSONObject();
        // This API names the camera indexCode rather than cameraIndexCode and is sent streamType
        // 0, not the 1 used by /server2.
        jsonBody.put("indexCode", cameraIndexCode);
        jsonBody.put("streamType", 0);
        jsonBody.put("protocol", protocol);
        if (!protocol.equals("ws")) {

        }
        String body = jsonBody.toJSONString();
        try {
            String s = ArtemisHttpUtil.doPostStringArtemis(path, body, null, null, contentType, header);
            if (StringUtils.isEmpty(s)) {
                return null;
            }
            JSONObject jsonObject = JSONObject.parseObject(s);
            String code = jsonObject.getString("code");
            // Failure handling matches /server2: no reply, a missing code or any code other than
            // "0" all return null.
            if (StringUtils.isEmpty(code) || !code.equals("0")) {
                return null;
            }
            JSONObject data = jsonObject.getJSONObject("data");
            return data.getString("url");
        } catch (Exception e) {
            log.warn("海康api异常：{}", e.getMessage());
        }
        return null;
    }

}
