/*
 * Connects this gateway device to an IoT platform through the LinkKit SDK. If no device secret is
 * cached, it first gets one by dynamic registration or by a backend lookup, then starts the MQTT
 * link with that secret. Startup goes through init(), which calls registe() or the three-argument
 * init() depending on the cached ali_ds value; both registration paths store the secret and call
 * init() again, so the cached path then runs. Once the SDK reports init done, onQzInitDone()
 * registers one notify listener and subscribes to the topics chosen by topicItem. That listener
 * routes each downlink by topic suffix to local services and answers command topics through
 * responseOk(), while failed connects and registrations are retried on one scheduled thread.
 */
package link.qingzhou.gateway.service;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.TypeReference;
import com.aliyun.alink.apiclient.CommonRequest;
import com.aliyun.alink.apiclient.CommonResponse;
import com.aliyun.alink.apiclient.IoTCallback;
import com.aliyun.alink.dm.api.DeviceInfo;
import com.aliyun.alink.dm.api.InitResult;
import com.aliyun.alink.dm.model.ResponseModel;
import com.aliyun.alink.linkkit.api.ILinkKitConnectListener;
import com.aliyun.alink.linkkit.api.IoTMqttClientConfig;
import com.aliyun.alink.linkkit.api.LinkKit;
import com.aliyun.alink.linkkit.api.LinkKitInitParams;
import com.aliyun.alink.linksdk.channel.core.persistent.mqtt.MqttConfigure;
import com.aliyun.alink.linksdk.cmp.connect.channel.MqttPublishRequest;
import com.aliyun.alink.linksdk.cmp.connect.channel.MqttSubscribeRequest;
import com.aliyun.alink.linksdk.cmp.core.base.AMessage;
import com.aliyun.alink.linksdk.cmp.core.base.ARequest;
import com.aliyun.alink.linksdk.cmp.core.base.AResponse;
import com.aliyun.alink.linksdk.cmp.core.base.ConnectState;
import com.aliyun.alink.linksdk.cmp.core.listener.IConnectNotifyListener;
import com.aliyun.alink.linksdk.cmp.core.listener.IConnectSendListener;
import com.aliyun.alink.linksdk.cmp.core.listener.IConnectSubscribeListener;
import com.aliyun.alink.linksdk.tmp.device.payload.ValueWrapper;
import com.aliyun.alink.linksdk.tools.AError;
import com.aliyun.alink.linksdk.tools.ALog;
import com.google.common.collect.Maps;
import cn.hutool.core.codec.Base64;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import link.qingzhou.bo.DeviceBO;
import link.qingzhou.commons.utils.BashUtil;
import link.qingzhou.commons.utils.PropertyUtil;
import link.qingzhou.device.service.IotService;
import link.qingzhou.device.service.SynDataService;
import link.qingzhou.gateway.util.ACache;
import link.qingzhou.gateway.util.DeviceUtils;
import link.qingzhou.gateway.util.GateWayUpgradeUtil;
import link.qingzhou.util.HttpUtil;

import lombok.Data;
import org.json.simple.JSONValue;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.http.HttpMethod;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;
import org.springframework.util.StringUtils;

/**
 * A Spring singleton, so its fields hold per-process state: the chosen key pair, the topic list
 * and the online flag. The notify listener is kept in a static field so a later init can
 * unregister it.
 */
@Service
public class AliIotService {
    private static final Logger logger = LoggerFactory.getLogger(AliIotService.class);

    @Autowired
    private IotService iotService;
    @Autowired
    private SynDataService synDataService;
    @Autowired
    private DeviceConfigService deviceConfigService;

    /**
     * Read from configuration; the sync_all command starts a full sync only when this is true.
     */
    @Value("${iot.sync_all}")
    private Boolean syncAll;

    /**
     * Replaced after each successful SDK init; onQzInitDone() unregisters the value held here
     * before registering the new listener.
     */
    public static IConnectNotifyListener iConnectNotifyListener;

    /**
     * Local cache that keeps the device secret under the key ali_ds; a non-empty value lets init()
     * skip registration.
     */
    private ACache aCache = ACache.get();

    /**
     * Product key and secret pairs keyed by package name. init() only looks up device-gateway, and
     * the entry it gets is shared and has its deviceName set in place.
     */
    private static final Map<String, IotKS> ksMap = new HashMap<>();

    static {
        ksMap.put("device-gateway", new IotKS("YOUR_PRODUCT_KEY", "YOUR_PRODUCT_SECRET"));
    }

    /**
     * Names of optional topic groups (user, guard_roles, face, leave) filled by setTopicItem().
     * onQzInitDone() subscribes to a group only if its name is present, so the list must be filled
     * before the SDK finishes init.
     */
    private List<String> topicItem = new ArrayList<>();

    private IotKS iotKS;

    /**
     * Set true on init done, then tracks connection state changes.
     */
    private boolean isOnLine = false;
    /**
     * One thread runs every delayed retry, for both SDK init and registration, so the scheduled
     * retry tasks run one at a time.
     */
    private ScheduledExecutorService service = Executors.newSingleThreadScheduledExecutor();

    /**
     * Returns false when no key pair is preset, and true once a login or registration has been
     * started. True does not mean the device is online yet; a missing device name ends the
     * process.
     */
    public boolean init() {
        logger.info("iot开始初始化");
        // Keep-alive is set on the MQTT configuration before the SDK opens its connection in the
        // init below.
        MqttConfigure.setKeepAliveInterval(5);

        String ds = aCache.getAsString("ali_ds");

        DeviceBO deviceBO = deviceConfigService.getDevice();

        String deviceName;

        // The MAC stored in the device configuration wins; DeviceUtils.getMac() is only the
        // fallback.
        if (deviceBO != null && deviceBO.getMac() != null) {
            deviceName = deviceBO.getMac();
        } else {
            deviceName = DeviceUtils.getMac();
        }
        // Without a name the device can neither register nor log in, so the process exits here.
        if (StringUtils.isEmpty(deviceName)) {
            logger.info("deviceName 获取失败");
            System.exit(0);
            return false;
        }
        logger.info("设备mac：{}", deviceName);

            String packageName = "device-gateway";
            iotKS = ksMap.get(packageName);
            if (iotKS == null) {
                logger.info("没有预置Key和Secret");
                return false;
            }
            iotKS.setDeviceName(deviceName);
            // A cached secret means the device was registered before, so it logs in directly.
            // Otherwise it registers with the product secret, and the success path returns here
            // with the secret cached.
            if (ds != null && ds.length() > 0) {
                init(iotKS.productKey, deviceName, ds);
            } else {
                registe(iotKS.productKey, deviceName, iotKS.productSecret);
            }

        return true;
    }

    /**
     * 初始化LinkKit SDK
     *
     * @param productKey    产品的key
     * @param deviceMac 设备的mac地址
     * @param deviceSecret  设备的密钥
     */
    public void init(final String productKey, final String deviceMac, final String deviceSecret) {
        ALog.setLevel((byte) 1);
        DeviceInfo deviceInfo = new DeviceInfo();
        deviceInfo.productKey = productKey;
        deviceInfo.deviceName = deviceMac;
        deviceInfo.deviceSecret = deviceSecret;

        //初始化属性
        Map<String, ValueWrapper> propertyValues = new HashMap<String, ValueWrapper>();

        IoTMqttClientConfig clientConfig = new IoTMqttClientConfig();
        clientConfig.deviceName = deviceMac;
        clientConfig.deviceSecret = deviceSecret;
        clientConfig.productKey = productKey;
        clientConfig.receiveOfflineMsg = true;

        LinkKitInitParams params = new LinkKitInitParams();
        params.deviceInfo = deviceInfo;
        params.propertyValues = propertyValues;
        params.mqttClientConfig = clientConfig;
        // Init is asynchronous. Success leads to onQzInitDone(); failure schedules another attempt
        // with the same arguments through initRetry().
        LinkKit.getInstance().init(params, new ILinkKitConnectListener() {
            /**
             * 初始化失败回调
             * @param error 错误返回值
             */
            @Override
            public void onError(AError error) {
                showToast("连接失败：" + JSONObject.toJSONString(error));
                //失败重连
                initRetry(productKey, deviceMac, deviceSecret);
            }

            /**
             * 初始化成功回调
             * @param initResult 初始化结果
             */
            @Override
            public void onInitDone(InitResult initResult) {
                showToast("设备连接成功");
                // Stored in the static field so the next re-initialization can unregister this
                // listener.
                iConnectNotifyListener = onQzInitDone();
            }
        });
    }

    /**
     * 注册一个下行通知处理的回调(这一步最关键）
     */
    private IConnectNotifyListener onQzInitDone() {
        // Marks the device online, builds the downlink listener, swaps it in for the previous one
        // and subscribes to the configured topics; the returned listener becomes
        // iConnectNotifyListener.
        setOnLine(true);
        IConnectNotifyListener notifyListener = new IConnectNotifyListener() {
            /**
             *
             * @param aConnectId  连接的唯一标识
             * @param aTopic  topic
             * @param aMessage  消息体
             */
            @Override
            public void onNotify(String aConnectId, String aTopic, final AMessage aMessage) {
                // The payload is read as raw bytes and turned into a String with the platform
                // default charset, both here and in each branch below.
                String msg = "connectId: " + aConnectId + ", topic: " + aTopic + ", message: "

                        + new String(((byte[])(aMessage.getData()))
                );
                showToast("========>>" + msg);
                showToast(msg);
                // Topics are matched by suffix in this order. qzc carries Base64-wrapped commands
                // that get a reply, config_change also replies, and user, leave, face and user/acr
                // pushes get none. A topic ending in user/acr ends in none of the earlier
                // suffixes, so it reaches the last branch.
                if (!StringUtils.isEmpty(aTopic) && aTopic.endsWith("qzc")) {
                    // Expected shape is a JSON object whose params.data is a Base64 string;
                    // decoding that gives a JSON object with a command name and an optional data
                    // object.
                    NotifyMessage notifyMessage = JSON.parseObject(
                            new String(((byte[])(aMessage.getData()))
                            ), NotifyMessage.class);
                    Map<String, Object> params = notifyMessage.getParams();
                    String data = (String) params.get("data");
                    String dataStr = new String(Base64.decode(data));
                    JSONObject jsonObject = JSON.parseObject(dataStr);
                    String command = jsonObject.getString("command");
                    JSONObject commandData = jsonObject.getJSONObject("data");

                    // Unknown commands fall to the empty default and get no reply.
                    switch (command) {
                        // The reply is published first, and the restart script runs only from the
                        // publish callback, so the caller gets its answer before the restart; in
                        // dev mode nothing is run.
                        case "reboot":
                            //重启
                            responseOk(aTopic,
                                new HttpUtil.CommonResult(200, "重启命令发送成功", null),
                                new ResponseCB() {
                                    @Override
                                    public void onResponseSuccess() {
                                        logger.info("系统重启");
                                        if (!PropertyUtil.isDev()) {
                                            BashUtil.processCmd("./start.sh");
                                        }
                                    }
                                });
                            break;
                        case "ping":
                            responseOk(aTopic,
                                new HttpUtil.CommonResult(200, "设备连接成功", null), null);
                            break;
                        case "device_upgrade":
                            //升级
                            final String url = commandData.getString("url");
                            // The upgrade runs on its own thread, so the reply below goes out at
                            // once instead of waiting for GateWayUpgradeUtil.upgrade() to return.
                            new Thread() {
                                @Override
                                public void run() {
                                    super.run();
                                    logger.info("系统升级");
                                    GateWayUpgradeUtil.upgrade(url);

                                }
                            }.start();


                            responseOk(aTopic,
                                new HttpUtil.CommonResult(200, "升级已启动", null), null);
                            break;
                        case "sync_all":
                            //同步设备
                            showToast("start sync all, iot command");
                            // Both outcomes reply with 200 and only the message text differs; when
                            // allowed, the sync itself runs on a new thread.
                            if (syncAll) {
                                new Thread() {
                                    @Override
                                    public void run() {
                                        super.run();
                                        synDataService.init();
                                    }
                                }.start();
                                responseOk(aTopic,
                                    new HttpUtil.CommonResult(200, "已启动同步", null), null);
                            } else {
                                responseOk(aTopic,
                                    new HttpUtil.CommonResult(200, "设备禁止Iot同步", null), null);
                            }
                            break;
                        // The reply waits for the cloud config load, then carries 200 on success
                        // or 201 on failure.
                        case "config_change":
                            //设备配置变更，需要重新拿配置
                            deviceConfigService.loadConfigFromCloud(new DeviceConfigService.LoadConfigCallback() {
                                @Override
                                public void onLoad() {
                                    responseOk(aTopic , new HttpUtil.CommonResult(200, "配置更新成功", null), null);
                                }

                                @Override
                                public void onFail(String msg) {
                                    responseOk(aTopic, new HttpUtil.CommonResult(201, "配置更新失败", null), null);
                                }
                            });
                            break;
                        default:
                    }

                } else if (!StringUtils.isEmpty(aTopic) && aTopic.endsWith("config_change")) {
                    // Same reload as the config_change command, reached by a dedicated topic
                    // instead of the Base64 command envelope.
                    deviceConfigService.loadConfigFromCloud(new DeviceConfigService.LoadConfigCallback() {
                        @Override
                        public void onLoad() {
                            responseOk(aTopic, new HttpUtil.CommonResult(200, "配置更新成功", null), null);
                        }

                        @Override
                        public void onFail(String msg) {
                            responseOk(aTopic, new HttpUtil.CommonResult(201, "配置更新失败", null), null);
                        }
                    });
                } else if (!StringUtils.isEmpty(aTopic) && aTopic.endsWith("user")) {
                    //用户消息
                    String payload = new String((byte[])(aMessage.getData()));
                    // The payload is a JSON array of ids, for example [12, 34]; a null or empty
                    // list skips the handler but completion is still logged.
                    List<Long> ids = JSONObject.parseArray(payload, Long.class);
                    if (!CollectionUtils.isEmpty(ids)) {
                        //用户同步
                        iotService.iotMessageHandle("user", ids);
                    }
                    showToast("调用处理完毕！");
                } else if (!StringUtils.isEmpty(aTopic) && aTopic.endsWith("leave")) {
                    //离校消息
                    String payload = new String((byte[])(aMessage.getData()));
                    // Leave ids go to SynDataService rather than IotService; the array format is
                    // the same as for user pushes.
                    List<Long> ids = JSONObject.parseArray(payload, Long.class);
                    if (!CollectionUtils.isEmpty(ids)) {
                        //离校同步
                        synDataService.syncLeaveInfos(ids);
                    }
                    showToast("调用处理完毕！");
                } else if (!StringUtils.isEmpty(aTopic) && aTopic.endsWith("face")) {
                    //人脸同步消息
                    String payload = new String((byte[])(aMessage.getData()));
                    // Face ids use the same IotService entry as users and are told apart only by
                    // the type string.
                    List<Long> ids = JSONObject.parseArray(payload, Long.class);
                    if (!CollectionUtils.isEmpty(ids)) {
                        //人脸同步
                        iotService.iotMessageHandle("face", ids);
                    }
                    showToast("调用处理完毕！");
                } else if (!StringUtils.isEmpty(aTopic) && aTopic.endsWith("user/acr")) {
                    //门禁规则更改
                    showToast("门禁规则更新");
                    // The message body is not read; IotService is only told that the rules
                    // changed.
                    iotService.iotChangeGuardRules();
                }
            }

            /**
             * @param connectId
             * @return 是否处理这个topic ,如果传true,则IOTSDK会去获取这个topic的qos和subscribe request信息去订阅通道
             */
            @Override
            public boolean shouldHandle(String connectId, String topic) {
                // Returning true for every topic lets every incoming message reach onNotify.
                return true;
            }

            /**
             * 长链接状态回调
             */
            @Override
            public void onConnectStateChange(String connectId, ConnectState connectState) {
                // Any state other than CONNECTED counts as offline.
                setOnLine(connectState == ConnectState.CONNECTED);
                showToast("onConnectStateChange: " + connectState.toString());
            }
        };

        //再次初始化(/gateway/initIot)时先注销上一个回调, 否则每条消息处理多次
        LinkKit.getInstance().unRegisterOnNotifyListener(iConnectNotifyListener);
        LinkKit.getInstance().registerOnNotifyListener(notifyListener);

        // Each optional group maps to a fixed topic under /productKey/deviceName/user/;
        // guard_roles maps to user/acr, the topic handled by the last branch of onNotify.
        if (topicItem.contains("user")) {
            showToast("subscribe KEY_USER");
            subscribe(String.format("/%s/%s/user/user", iotKS.productKey, iotKS.deviceName));
        }
        if (topicItem.contains("guard_roles")) {
            showToast("subscribe KEY_GUARD_RULES");
            subscribe(String.format("/%s/%s/user/acr", iotKS.productKey, iotKS.deviceName));
        }
        if (topicItem.contains("face")) {
            showToast("subscribe KEY_FACE");
            subscribe(String.format("/%s/%s/user/face", iotKS.productKey, iotKS.deviceName));
        }
        if (topicItem.contains("leave")) {
            showToast("subscribe KEY_LEAVE");
            subscribe(String.format("/%s/%s/user/leave", iotKS.productKey, iotKS.deviceName));
        }

        // The secure tunnel notify topic is subscribed whatever topicItem holds.
        showToast("subscribe ssh server");
        //订阅物联网ssh命令通知
        subscribe(String.format("/sys/%s/%s/secure_tunnel/notify", iotKS.productKey, iotKS.deviceName));

        return notifyListener;
    }

    /**
     * After this the SDK is deinitialized, so reconnecting goes back through init().
     */
    public void unRegisterIot(IConnectNotifyListener notifyListener) {
        LinkKit.getInstance().unRegisterOnNotifyListener(notifyListener);
        LinkKit.getInstance().deinit();
    }

    /**
     * Subscribing is asynchronous; a failure is only logged and is not retried.
     */
    private void subscribe(final String topic) {
        showToast("--> subscribe: " + topic);
        final MqttSubscribeRequest request = new MqttSubscribeRequest();
        request.topic = topic;
        request.isSubscribe = true;


        LinkKit.getInstance().subscribe(request, new IConnectSubscribeListener() {
            @Override
            public void onSuccess() {
                showToast("订阅成功：" + request.topic);
            }

            @Override
            public void onFailure(AError aError) {
                showToast("订阅失败：" + request.topic + ", info: " + JSON.toJSONString(aError));
            }
        });
    }



    /**
     * 返回成功， 无数据
     */
    public void responseOk(String topic, final ResponseCB cb) {
        // Overload with no result data; the static version does the publishing.
        responseOk(topic, "", cb);
    }

    /**
     * 返回成功
     */
    public static void responseOk(String topic, Object data, final ResponseCB cb) {
        // Static, so it needs no instance state. It answers on the request topic with request
        // swapped for response, and uses one path segment as the message id.
        MqttPublishRequest request = new MqttPublishRequest();
        request.isRPC = false;
        // Every occurrence of request is replaced, e.g. /a/b/c/request becomes /a/b/c/response.
        request.topic = topic.replace("request", "response");

        // split keeps the empty string before the leading slash, so index 3 is the third path
        // segment. For /a/b/c/request the array is ["", "a", "b", "c", "request"] and resId is c,
        // so the topic needs at least three segments.
        String[] arrays = topic.split("/");
        //消息ID
        String resId = arrays[3];
        request.msgId = resId;

        // data is serialized to JSON, then escaped so it can sit inside the quoted data.data
        // string value of the payload.
        String dataEncode = JSONValue.escape(JSON.toJSONString(data));
        // The outer code field is the fixed string 200 whatever data holds.
        request.payloadObj = String.format("{\"id\":\"" + resId + "\", \"code\":\"200\",\"data\":{\"data\":\"%s\"} }", dataEncode);

        LinkKit.getInstance().publish(request, new IConnectSendListener() {
            @Override
            public void onResponse(ARequest aRequest, AResponse aResponse) {
                logger.info("onResponse() called with: aRequest = {},aResponse = {}", aRequest, aResponse);
                // cb runs only after the publish is acknowledged; on failure it is skipped and the
                // error is only logged.
                if (cb != null) {
                    cb.onResponseSuccess();
                }
            }

            @Override
            public void onFailure(ARequest aRequest, AError aError) {
                logger.info("onFailure() called with: aRequest = {},aError = {}", aRequest, aError);
            }
        });
    }

    /**
     * Does nothing when the SDK device thing is already initialized. Otherwise a new init with the
     * same credentials runs after 10 seconds; if it fails too, onError comes back here, so
     * attempts repeat every 10 seconds until one succeeds.
     */
    public void initRetry(final String productKey, final String deviceMac, final String deviceSecret) {
        showToast("尝试重连");
        if (isInit()) {
            showToast("已经初始化过了");
            return;
        }
        service.schedule(new Runnable() {
            @Override
            public void run() {
                showToast("开始重连");
                init(productKey, deviceMac, deviceSecret);
            }
        }, 10, TimeUnit.SECONDS);
    }

    /**
     * True only when the SDK has a device thing and reports it initialized.
     */
    public boolean isInit() {
        return LinkKit.getInstance().getDeviceThing() != null && LinkKit.getInstance().getDeviceThing().isThingInited();
    }


    /**
     * 阿里云设备动态注册
     * @param productKey
     * @param deviceName
     * @param productSecret
     */
    public void registe(String productKey, final String deviceName, String productSecret) {
        // Registers with the product secret at the fixed register path; the response code decides
        // how the device secret is obtained.
        DeviceInfo myDeviceInfo = new DeviceInfo();
        myDeviceInfo.productKey = productKey;
        myDeviceInfo.deviceName = deviceName;
        myDeviceInfo.productSecret = productSecret;

        LinkKitInitParams params = new LinkKitInitParams();
        params.deviceInfo = myDeviceInfo;


        final CommonRequest hubApiRequest = new CommonRequest();

        //动态注册接口是固定的注册路径
        hubApiRequest.setPath("/auth/register/device");

        LinkKit.getInstance().deviceRegister(params, hubApiRequest, new IoTCallback() {
            @Override
            public void onFailure(CommonRequest commonRequest, Exception e) {
                // Failed requests retry the whole registration every 10 seconds with no limit.
                showToast("动态注册失败，信息：" + e.getMessage());
                //失败重试
                service.schedule(new Runnable() {
                    @Override
                    public void run() {
                        registe(productKey, deviceName, productSecret);
                    }
                }, 10, TimeUnit.SECONDS);
            }

            @Override
            public void onResponse(CommonRequest commonRequest, CommonResponse aResponse) {
                // A null response or null data ends the attempt with no retry and no log.
                if (aResponse != null && aResponse.getData() != null) {
                    ResponseModel<Map<String, String>> response = JSONObject.parseObject(aResponse.getData().toString(),
                        new TypeReference<ResponseModel<Map<String, String>>>() {}.getType());
                    //成功返回
                    if (("200").equals(response.code)
                        && response.data != null
                        && response.data.containsKey("deviceSecret")
                        && !StringUtils.isEmpty(response.data.get("deviceSecret"))) {

                        showToast("动态注册成功");
                        // The secret is cached before init() is called, so the no-argument init()
                        // finds it and logs in instead of registering again.
                        aCache.put("ali_ds", response.data.get("deviceSecret"));

                        init();
                    } else if ("6289".equals(response.code)) {
                        //设备重复注册
                        showToast("设备重复注册");
                        // Instead of registering again, the secret is fetched from the backend,
                        // which on success also caches it and calls init().
                        loadDeviceSecureFromQzCloud(deviceName , productKey);
                    } else if ("6100".equals(response.code) ){
                        // No retry is scheduled here; the device stays unconnected until something
                        // calls init() again.
                        showToast("新设备启动，请注册到学校");
                    } else {
                        showToast("设备注册失败,原因：" + JSONObject.toJSONString(response));
                    }
                }
            }
        });
    }


    /**
     * 设备重复注册，则从云端获取设备相关信息
     * @param deviceName
     */
    public void loadDeviceSecureFromQzCloud(String deviceName , String productKey) {
        // Runs a blocking HTTP GET on the thread of the registration callback that calls it.
        Map<String, Object> params = Maps.newHashMap();
        params.put("deviceName", deviceName);
        params.put("productKey" , productKey);
        HttpUtil.CommonResult commonResult = HttpUtil.doExecute(HttpUtil.getApi("/device/iot/queryDeviceDetail"),
            HttpMethod.GET, null, null, params, HttpUtil.CommonResult.class);
        // Only code 200 with data continues; data is turned back into text with String.valueOf and
        // parsed as DeviceDetailData.
        if (commonResult != null && commonResult.getCode() == 200) {
            if (commonResult.getData() != null) {
                DeviceDetailData deviceDetailData = JSONObject.parseObject(String.valueOf(commonResult.getData()), DeviceDetailData.class);

                showToast("=====>>>>" + deviceDetailData.getIotId() + ", " + deviceDetailData.getDeviceName());
                String deviceSecret = deviceDetailData.getDeviceSecret();
                // An empty secret ends the flow with no init and no retry.
                if (!StringUtils.isEmpty(deviceSecret)) {
                    showToast("设备注册成功");
                    ACache.get().put("ali_ds", deviceSecret);
                    init();
                }
            }
        } else {
            showToast("异常，信息" + (commonResult == null ? null : commonResult.getMsg()));
        }
    }

    private void setOnLine(boolean onLine) {
        isOnLine = onLine;
    }

    /**
     * Every status message goes only to the info log.
     */
    private void showToast(String msg) {
        logger.info(msg);

    }

    /**
     * Appends rather than replaces, so repeated calls add up; duplicates do not change which
     * topics are subscribed, since only contains() is checked.
     */
    public void setTopicItem(String[] topicItem) {
        this.topicItem.addAll(Arrays.asList(topicItem));
    }


    @lombok.Data
    public static class IotKS {
        private String productKey;
        private String productSecret;
        private String deviceName;

        /**
         * deviceName stays null until init() sets it.
         */
        public IotKS(String productKey, String productSecret) {
            this.productKey = productKey;
            this.productSecret = productSecret;
        }


    }

    /**
     * Envelope of a qzc topic message; only params is read, and its data entry must be a Base64
     * string.
     */
    @Data
    public static class NotifyMessage {
        String method;
        String id;
        Map<String, Object> params;
    }

    /**
     * Target for the backend device detail data. loadDeviceSecureFromQzCloud reads iotId and
     * deviceName for logging and deviceSecret for login.
     */
    @Data
    public static class DeviceDetailData {
        private String iotId; // 设备在物联网平台的唯一标识，用于和创建设备返回的IotID对应
        private String productKey;     // 所属 ProductKey
        private String productName;   // 产品名称
        private String deviceName;    // 自定义的 DeviceName
        private String deviceSecret;  // DeviceName 所对应的密钥，用于对象物理设备进行认证
        private String firmwareVersion;  // 设备当前固件版本
        private String gmtCreate;   //设备创建时间（北京时间）
        private String utcCreate;  // 设备创建时间（UTC 时间）
        private String gmtActive;  // 设备激活时间（北京时间）
        private String utcActive;  // 设备激活时间（UTC 时间）
        private String gmtOnline; // 设备上次上线时间（北京时间）
        private String utcOnline; // 设备上次上线时间（UTC 时间）
        private String status; // 设备状态，包括：INACTIVE：未激活 ONLINE：在线 OFFLINE：离线 DISABLE：禁用
        private String ipAddress; // 设备 IP 地址
        private Integer nodeType;
        private String region;
        private Boolean owner;   //标识该设备是否为您的设备
        private String nickname;    //设备别名
    }

    /**
     * Callback that responseOk runs after the reply publish succeeds; reboot uses it to restart
     * only once the reply has gone out.
     */
    public interface ResponseCB {

        void onResponseSuccess();

    }
}
