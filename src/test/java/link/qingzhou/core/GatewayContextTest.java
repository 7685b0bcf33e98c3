package link.qingzhou.core;

import static org.junit.jupiter.api.Assertions.assertTrue;

import link.qingzhou.gateway.service.AliIotService;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;

/**
 * The program's context with its real classes, against Redis, the MQTT broker and the cloud stand-in: the IoT
 * client connects.
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.DEFINED_PORT)
class GatewayContextTest {
    @Autowired
    private AliIotService aliIotService;

    @Test
    void startsAndConnectsToTheBroker() throws InterruptedException {
        for (int i = 0; i < 100 && !aliIotService.isInit(); i++) {
            Thread.sleep(100);
        }
        assertTrue(aliIotService.isInit());
    }
}
