package link.qingzhou.yq;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import java.io.IOException;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.LongStream;
import link.qingzhou.device.service.DeviceManageService;
import link.qingzhou.entity.DeviceDO;
import link.qingzhou.entity.UserForDeviceDO;
import link.qingzhou.gateway.notify.IDeviceService;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;

/**
 * The YQ driver as the program finds it (@DeviceAPI via DeviceManageService) against the device stand-in
 * (stubs/yq): read the device, open its door, push a roster bigger than one AddPersons batch, black-list one, read all back,
 * delete them all.
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
class YQDriverJobTest {

    static final int PORT = 18191;
    static Process device;

    @Autowired
    private DeviceManageService deviceManageService;

    @BeforeAll
    static void startDevice() throws Exception {
        device = new ProcessBuilder("python3", "stubs/yq/yq_device.py", "--port", String.valueOf(PORT),
                "--device-id", "4242", "--mac", "02:59:51:00:00:42").inheritIO().start();
        for (int i = 0; i < 100; i++) {
            try (Socket s = new Socket("127.0.0.1", PORT)) {
                return;
            } catch (IOException e) {
                Thread.sleep(100);
            }
        }
    }

    @AfterAll
    static void stopDevice() {
        device.destroy();
    }

    static JSONObject state() throws IOException {
        return JSON.parseObject(new String(new URL("http://127.0.0.1:" + PORT + "/_stub/state").openStream()
                .readAllBytes(), StandardCharsets.UTF_8));
    }

    static JSONArray devicePersons() throws IOException {
        return state().getJSONArray("persons");
    }

    @Test
    void rosterReachesTheDeviceInBatchesAndReadsBack() throws IOException {
        IDeviceService api = deviceManageService.getDeviceService("YQ_ACCESS_CONTROL", "1.0");
        DeviceDO dev = new DeviceDO();
        dev.setIp("127.0.0.1:" + PORT);
        dev.setConfig("{\"username\":\"admin\",\"password\":\"admin\",\"port\":\"" + PORT + "\",\"verifyModel\":\"2\"}");
        assertEquals(0, api.getDeviceInfo(dev));
        assertEquals("02:59:51:00:00:42", dev.getMac());
        dev.setOnline(true);
        assertTrue(api.openDoor(dev, 0));
        assertEquals(1, state().getJSONObject("door").getIntValue("open_count"));

        List<UserForDeviceDO> roster = LongStream.rangeClosed(1, 1001).mapToObj(id -> {
            UserForDeviceDO u = new UserForDeviceDO();
            u.setId(id);
            u.setName("user" + id);
            u.setSchoolCardNum("00" + id);
            return u;
        }).collect(Collectors.toList());
        assertTrue(api.addUser(dev, roster));
        assertTrue(api.setCardType(dev, roster.subList(1, 2), false));
        assertEquals(1001, devicePersons().size());
        assertEquals(1, devicePersons().getJSONObject(1).getIntValue("PersonType"));

        UserForDeviceDO probe = new UserForDeviceDO();
        probe.setId(7L);
        UserForDeviceDO one = api.getUserInfo(dev, probe);
        assertNotNull(one);
        assertEquals("7", one.getSchoolCardNum());
        List<UserForDeviceDO> all = api.getAllUser(dev);
        assertEquals(1001, all.size());
        assertTrue(api.checkCacheUserAndDeviceUserByDevice(roster.get(1000), all.get(1000)));

        assertTrue(api.delUser(dev, roster));
        assertEquals(0, devicePersons().size());
    }
}
