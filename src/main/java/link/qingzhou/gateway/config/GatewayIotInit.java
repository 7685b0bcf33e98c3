/*
 * Starts the gateway. init() collects every static String constant of Cfg as the accepted config
 * keys and hands them to the device config service. It then registers the entry and temperature
 * reporters, sets the IoT topic items and runs initInternal. initInternal loads cloud config,
 * starts the IoT client if it is not yet started, and refreshes device activation; it can be
 * called again on its own.
 */
package link.qingzhou.gateway.config;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Arrays;
import java.util.HashMap;

import link.qingzhou.device.service.DeviceService;
import link.qingzhou.gateway.cache.Keys;
import link.qingzhou.gateway.constant.Cfg;
import link.qingzhou.gateway.notify.INotifyService;
import link.qingzhou.gateway.service.AliIotService;
import link.qingzhou.gateway.service.CallbackReporter;
import link.qingzhou.gateway.service.DeviceConfigService;
import link.qingzhou.gateway.service.EntryReporterToQz;
import link.qingzhou.gateway.service.ReportTemperature;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * 网关启动: 本地配置, 通行记录上报者, 云端配置, IoT 连接, 设备激活状态
 */
@Component
public class GatewayIotInit {
    private static final Logger logger = LoggerFactory.getLogger(GatewayIotInit.class);

    /**
     * Static copy of the app version; it stays null until init runs.
     */
    public static String gateWayVersion;

    @Autowired
    private GatewayAppConfig gatewayAppConfig;
    @Autowired
    private DeviceConfigService deviceConfigService;
    @Autowired
    private INotifyService notifyService;
    @Autowired
    private EntryReporterToQz entryReporterToQz;
    @Autowired
    private CallbackReporter callbackReporter;
    @Autowired
    private ReportTemperature reportTemperature;
    @Autowired
    private AliIotService aliIotService;
    @Autowired
    private DeviceService deviceService;

    public void init() {
        gateWayVersion = gatewayAppConfig.getVersion();
        // Reflection keeps only static fields typed String, so a static int constant is skipped.
        // Each value comes from valueOf.
        String[] validConfig = Arrays.stream(Cfg.class.getDeclaredFields())
                .filter(field -> Modifier.isStatic(field.getModifiers()) && field.getType() == String.class)
                .map(GatewayIotInit::valueOf)
                .toArray(String[]::new);
        deviceConfigService.init(validConfig, new HashMap<>());
        // Entry notifications go to two reporters and temperature notifications to one.
        notifyService.addEntryCallBack(entryReporterToQz);
        notifyService.addEntryCallBack(callbackReporter);
        notifyService.addTempCallBack(reportTemperature);
        aliIotService.setTopicItem(new String[]{Keys.KEY_USER, Keys.KEY_GUARD_RULES, Keys.KEY_FACE, Keys.KEY_LEAVE});
        initInternal();
    }

    /**
     * 注册到学校后 (或启动时) 从云端取配置, 连接 IoT, 刷新设备激活状态
     */
    public void initInternal() {
        deviceConfigService.loadConfigFromCloud(null);
        // The isInit guard keeps a repeated initInternal call from initialising the IoT client
        // twice.
        if (!aliIotService.isInit()) {
            aliIotService.init();
        }
        deviceService.editDeviceActivateType();
        logger.info("gateway init done, school {}", deviceConfigService.getSchoolId());
    }

    /**
     * Reads the static value by passing null as the instance. A field holding null yields null. If
     * access is denied, the field name stands in for the value.
     */
    private static String valueOf(Field field) {
        try {
            return (String) field.get(null);
        } catch (IllegalAccessException e) {
            return field.getName();
        }
    }
}
