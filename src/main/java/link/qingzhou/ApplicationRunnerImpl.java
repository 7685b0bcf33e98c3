/*
 * Runs once after the Spring context has started and brings the gateway into service. It always
 * runs the gateway IoT initialisation first. It stops early while the school ID is 0, and in that
 * case nothing else starts, scheduled jobs included. When the gateway tests as online, it
 * refreshes sub-devices, activation state, device queues, registered devices and synchronised
 * data, in that order. Scheduled jobs start whether or not the gateway is online.
 */
package link.qingzhou;

import link.qingzhou.device.service.DeviceManageService;
import link.qingzhou.device.service.DeviceService;
import link.qingzhou.device.service.SynDataService;
import link.qingzhou.gateway.config.GatewayIotInit;
import link.qingzhou.gateway.service.DeviceConfigService;
import link.qingzhou.gateway.service.NetworkStateService;
import link.qingzhou.job.ScheduledService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.ApplicationArguments;
import org.springframework.boot.ApplicationRunner;
import org.springframework.stereotype.Component;

@Component
public class ApplicationRunnerImpl implements ApplicationRunner {
    private static final Logger logger = LoggerFactory.getLogger(ApplicationRunnerImpl.class);

    @Autowired
    private DeviceConfigService deviceConfigService;
    @Autowired
    private GatewayIotInit gatewayIotInit;
    @Autowired
    private NetworkStateService networkStateService;
    @Autowired
    private DeviceManageService deviceManageService;
    @Autowired
    private SynDataService synDataService;
    @Autowired
    private ScheduledService scheduledService;
    @Autowired
    private DeviceService deviceService;

    @Override
    public void run(ApplicationArguments args) throws Exception {
        logger.info("app started");
        // Initialisation comes before the activation check, so it runs even on a gateway that has
        // not been activated.
        gatewayIotInit.init();

        // 是否已经激活
        if (deviceConfigService.getSchoolId() == 0L) {
            // Returning here also skips scheduledService.start(), so an unactivated gateway runs
            // no scheduled tasks at all.
            logger.info("网关没有激活");
            return;
        }
        boolean online = networkStateService.testGatewayOnline();
        // Only this branch touches sub-devices, activation state, queues and synchronised data.
        // When the gateway is offline these are left as they were, and startup goes straight to
        // the scheduled jobs.
        if (online) {
            // 更新子设备
            deviceManageService.updateSubDevices(deviceConfigService.getDevice().getChilds());
            // 子设备入库后刷新激活状态
            deviceService.editDeviceActivateType();

            // 初始化工作队列
            deviceManageService.initDeviceQueue();

            // 加载已注册的设备
            deviceManageService.loadRegisterDevice();

            // 数据初始化
            synDataService.init();
        }
        // 启动定时任务
        scheduledService.start();
    }

}
