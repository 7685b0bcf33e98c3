package link.qingzhou.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Set;
import java.util.stream.Collectors;

import link.qingzhou.device.service.DeviceManageService;
import link.qingzhou.entity.DeviceModelDO;
import link.qingzhou.gateway.service.AliIotService;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;

/**
 * The program's context with its real classes, against Redis, the MQTT broker and the cloud stand-in: the IoT
 * client connects and the drivers in the build are found by their @DeviceAPI.
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.DEFINED_PORT)
class GatewayContextTest {
    @Autowired
    private AliIotService aliIotService;
    @Autowired
    private DeviceManageService deviceManageService;

    @Test
    void startsAndConnectsToTheBroker() throws InterruptedException {
        for (int i = 0; i < 100 && !aliIotService.isInit(); i++) {
            Thread.sleep(100);
        }
        assertTrue(aliIotService.isInit());
        Set<String> models = deviceManageService.getDeviceModelDOList().stream().map(DeviceModelDO::getModel).collect(Collectors.toSet());
        assertEquals(Set.of("YQ_ACCESS_CONTROL", "JL_ACCESS_HOST", "AF_ACCESS_CONTROL", "HK_ACCESS_CONTROL", "HK_ACCESS_HOST",
                "HK_NVR", "HK_VISIT"), models);
        assertTrue(deviceManageService.getDeviceService("HK_ACCESS_CONTROL", "2.0") != null);
    }
}
