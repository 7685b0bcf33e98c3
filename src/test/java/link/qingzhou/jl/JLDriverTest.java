/*
 * Tests the JL access host drivers against a python host process started before the tests and
 * destroyed after them. One test registers that host through the program's REST endpoint with a
 * JWT, checks the local row, the cloud record and the work queue, then opens the door and sets the
 * clock through the driver the program returns and reads the host's reported state. Another adds
 * an all-day rule, swipes cards at an already running sample host and checks the VerifyStatus
 * answered and the records the cloud received. A third calls the callback controller directly with
 * incomplete requests.
 */
package link.qingzhou.jl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import link.qingzhou.controller.JLCallBackController;
import link.qingzhou.device.service.DeviceManageService;
import link.qingzhou.device.service.SynDataService;
import link.qingzhou.entity.DeviceDO;
import link.qingzhou.gateway.jwt.JwtTokenService;
import link.qingzhou.gateway.jwt.User;
import link.qingzhou.gateway.notify.IDeviceService;
import link.qingzhou.mapper.DeviceDOMapper;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.test.util.ReflectionTestUtils;

/**
 * JL access host (stubs/jl) joined to the program as it runs: registered through /device/register (cloud add,
 * Redis, queue, activation) and driven through the driver the program finds; and the sample school's host
 * (run-tests.sh runs it at 127.0.0.22, loaded from the cloud at start) asking the gateway on each card.
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.DEFINED_PORT)
class JLDriverTest {
    /**
     * HOST and MAC belong to the host this class starts; SAMPLE_HOST and SAMPLE_MAC to a host
     * already known to the program.
     */
    static final String HOST = "127.0.0.12", MAC = "02:4A:4C:00:00:09", CLOUD = "http://127.0.0.1:18080";
    static final String SAMPLE_HOST = "127.0.0.22", SAMPLE_MAC = "02:00:00:00:20:01";
    static Process host;

    @Autowired
    DeviceManageService deviceManageService;
    @Autowired
    SynDataService synDataService;
    @Autowired
    DeviceDOMapper deviceDOMapper;
    @Autowired
    JwtTokenService jwtTokenService;
    @Autowired
    JLCallBackController callBack;

    @BeforeAll
    static void startHost() throws Exception {
        // The host starts with a skew of -86400 so setTime has a clock to correct; the state check
        // later expects clock_offset within 2.
        host = new ProcessBuilder("python3", "stubs/jl/jl_host.py", "--host", HOST, "--sn", "JLT1", "--mac", MAC,
                "--skew", "-86400").inheritIO().start();
        // Up to 100 tries 100 ms apart for port 8011 to accept; if none does, setup ends silently
        // and the tests fail on their own calls.
        for (int i = 0; i < 100; i++) {
            try (Socket s = new Socket(HOST, 8011)) {
                return;
            } catch (IOException e) {
                Thread.sleep(100);
            }
        }
    }

    @AfterAll
    static void stopHost() {
        host.destroy();
    }

    // HttpURLConnection: the stand-ins answer HTTP/1.0 and close, which a pooling client may trip over
    static JSONObject call(String method, String url, Object body, String token) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        c.setRequestMethod(method);
        c.setRequestProperty("Content-Type", "application/json");
        if (token != null) {
            c.setRequestProperty(JwtTokenService.AUTHORIZATION, token);
        }
        if (body != null) {
            c.setDoOutput(true);
            c.getOutputStream().write(JSON.toJSONString(body).getBytes(StandardCharsets.UTF_8));
        }
        // Codes of 400 and above are read from the error stream so error bodies parse too.
        try (InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream()) {
            return JSON.parseObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }

    /**
     * Returns the VerifyStatus from the answer the host received; the asserts treat 1 as a pass
     * and 0 as a refusal.
     */
    static int swipe(String card, double temperature) throws Exception {
        JSONObject res = call("POST", "http://" + SAMPLE_HOST + ":8011/_stub/swipe", JSON.parseObject(
                "{\"card\":\"" + card + "\",\"temperature\":" + temperature + "}"), null);
        return res.getJSONObject("answer").getJSONObject("Data").getIntValue("VerifyStatus");
    }

    /**
     * Polls up to 100 times, 100 ms apart, keeping records whose deviceKey field equals deviceId;
     * returns an empty array if none arrive.
     */
    static JSONArray received(String kind, String deviceKey, long deviceId) throws Exception {
        for (int i = 0; i < 100; i++) {
            JSONArray all = call("GET", CLOUD + "/_stub/received/" + kind, null, null).getJSONArray("data");
            all.removeIf(r -> ((JSONObject) r).getLongValue(deviceKey) != deviceId);
            if (!all.isEmpty()) {
                return all;
            }
            Thread.sleep(100);
        }
        return new JSONArray();
    }

    @Test
    void registeredHostIsAddedToTheCloudOpensAndSetsItsClock() throws Exception {
        // A token for the USER role that the register and delete endpoints are called with.
        String token = jwtTokenService.generateToken(new User(JwtTokenService.USER, "test"));
        JSONObject reg = call("POST", "http://127.0.0.1:10010/device/register", JSON.parseObject("{\"ip\":\"" + HOST
                + "\",\"locationCodeId\":102,\"modelName\":\"JL_ACCESS_HOST\",\"modelVersion\":\"1.0\"}"), token);
        try {
            assertEquals(200, reg.getIntValue("code"), reg.toJSONString());
            // The row is keyed by the MAC the host reports, which carries the host's serial JLT1.
            DeviceDO dev = deviceDOMapper.selectByPrimaryKey(MAC);
            assertEquals("JLT1", dev.getSn());
            JSONObject cloudDev = call("POST", CLOUD + "/device/get_device_with_mac?macAddress=" + MAC, null, null).getJSONObject("data");
            assertEquals(dev.getQzDeviceId(), cloudDev.getLong("id"));
            assertEquals(501, cloudDev.getIntValue("parentId"));
            assertTrue(deviceManageService.getDeviceQueueMap().containsKey(MAC));

            // The driver is chosen by the model name and version stored at registration.
            IDeviceService api = deviceManageService.getDeviceService(dev.getModelName(), dev.getModelVersion());
            assertTrue(api.openDoor(dev, 1));
            assertTrue(api.setTime(dev));
            JSONObject state = call("GET", "http://" + HOST + ":8011/_stub/state", null, null);
            // Registration configured the host's verify callback to the program's OpenDoor URL and
            // its address to the location code.
            assertEquals("http://127.0.0.1:10010/JL/CallBack/OpenDoor", state.getJSONObject("http_parameters").getString("VerifyAddress"));
            assertEquals("102", state.getString("device_address"));
            assertEquals(1, state.getIntValue("door_open_count"));
            assertTrue(Math.abs(state.getLongValue("clock_offset")) <= 2, "device clock set");
        } finally {
            // The host is removed from the program and the cloud even if an assert failed.
            call("DELETE", "http://127.0.0.1:10010/device/delete/device?mac=" + MAC, null, token);
            call("DELETE", CLOUD + "/_stub/data/devices/" + MAC, null, null);
        }
    }

    @Test
    void aSwipeAtTheSampleHostIsAnsweredByItsRulesAndAPassReachesTheCloud() throws Exception {
        long id = deviceDOMapper.selectByPrimaryKey(SAMPLE_MAC).getQzDeviceId();
        // a rule for teachers at this host all day every day, so the outcome does not depend on the hour
        call("POST", CLOUD + "/_stub/data/guardRules", JSON.parseObject("{\"schoolPeroidId\":499,\"title\":\"test\","
                + "\"roleIds\":[6],\"userGroupIds\":[],\"userTypes\":[],\"deptIdList\":[],\"dayOfWeeks\":[1,2,3,4,5,6,7],"
                + "\"timeBegin\":\"2024-09-01 00:00:00\",\"timeEnd\":\"2024-09-01 23:59:59\",\"deviceIds\":["
                + id + "],\"allowedPass\":true,\"enableFlag\":true}"), null);
        try {
            synDataService.syncGuardRules();
            // Clears the cloud's records so received only finds what these swipes produce.
            call("DELETE", CLOUD + "/_stub/received", null, null);

            assertEquals(1, swipe("10000303", 36.5));
            assertEquals(303, received("entryRecords", "deviceId", id).getJSONObject(0).getIntValue("userId"));
            assertEquals(36.5f, received("temperatures", "submitterId", id).getJSONObject(0).getFloatValue("tempF"));
            // An unknown card is refused.
            assertEquals(0, swipe("99999999", 36.5));
            // student 302 belongs to the main gate, not to this dormitory host
            assertEquals(0, swipe("10000302", 36.5));
            // 38.2 is refused while temperature checking is on; the same swipe passes once it is
            // switched off by reflection and then restored.
            assertEquals(0, swipe("10000303", 38.2));
            Object verify = ReflectionTestUtils.getField(callBack, "temperatureVerify");
            ReflectionTestUtils.setField(callBack, "temperatureVerify", false);
            try {
                assertEquals(1, swipe("10000303", 38.2));
            } finally {
                ReflectionTestUtils.setField(callBack, "temperatureVerify", verify);
            }
        } finally {
            call("DELETE", CLOUD + "/_stub/data/guardRules/499", null, null);
            // Syncing again after the delete removes rule 499 from the gateway.
            synDataService.syncGuardRules();
        }
    }

    @Test
    void aSwipeWithoutCardOrDeviceIdIsRefused() {
        JSONObject noCard = JSON.parseObject("{\"DeviceId\":\"JLT1\",\"Data\":{\"TemperaInfo\":{\"Temperature\":\"36.5\"}}}");
        JSONObject noDevice = JSON.parseObject("{\"Data\":{\"ICCardInfo\":{\"ICCardNo\":\"10000302\"}}}");
        for (JSONObject req : new JSONObject[] {noCard, noDevice}) {
            // Called directly: a request missing either the card number or the DeviceId gets Code
            // 1 and VerifyStatus 0.
            JSONObject res = callBack.openDoor(req);
            assertEquals(1, res.getIntValue("Code"));
            assertEquals(0, res.getJSONObject("Data").getIntValue("VerifyStatus"));
        }
    }
}
