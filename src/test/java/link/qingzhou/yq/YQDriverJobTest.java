/*
 * Runs the YQ terminal end to end through a Spring context on the fixed gateway port. The flow is:
 * read and register the terminal through REST, wait until its users and one face reach the stub,
 * correct a wrong clock, open the door, then sync a guard rule from the cloud stub. A verify
 * pushed by the stub must then open the door and produce entry and temperature records at the
 * cloud. The device process is static and started once, with its output in a temp-dir log file. A
 * finally block always removes the rule, the device and the cloud record, so reruns start clean.
 */
package link.qingzhou.yq;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import java.io.File;
import java.io.IOException;
import java.net.Socket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.LocalDateTime;
import java.time.temporal.ChronoUnit;
import link.qingzhou.device.service.DeviceManageService;
import link.qingzhou.device.service.SynDataService;
import link.qingzhou.entity.DeviceDO;
import link.qingzhou.mapper.DeviceDOMapper;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.context.ApplicationContext;

/**
 * The YQ terminal as the program joins it, against the device stand-in (stubs/yq) and the cloud stand-in: read and
 * register it through the REST API, its users and faces arrive through the device queue, the clock job and the door,
 * then a person with access at the door (VerifyPush to /callback/verify) is let in and recorded at the cloud. The
 * device fetches every picURI (default face, faces) from the gateway at server.port, so the context's port is 10010.
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.DEFINED_PORT)
class YQDriverJobTest {

    /**
     * MAC must equal the stub's --mac: /device/info is asserted to return it, and the device row
     * is keyed by it.
     */
    static final String HOST = "127.0.0.31", MAC = "02:59:51:00:00:42";
    static final int PORT = 18191;
    /**
     * CLOUD is a stub that this class expects to be running already.
     */
    static final String DEVICE = "http://" + HOST + ":" + PORT, GATEWAY = "http://127.0.0.1:10010", CLOUD = "http://127.0.0.1:18080";
    static final HttpClient HTTP = HttpClient.newHttpClient();
    static Process device;

    @Autowired
    private DeviceManageService deviceManageService;
    @Autowired
    private SynDataService synDataService;
    @Autowired
    private DeviceDOMapper deviceDOMapper;
    @Autowired
    private ApplicationContext context;

    @BeforeAll
    static void startDevice() throws Exception {
        // a DeviceID of its own: callbacks find the terminal by it, and the sample terminal has the default
        device = new ProcessBuilder("python3", "stubs/yq/yq_device.py", "--host", HOST, "--port", String.valueOf(PORT),
                "--device-id", "4242", "--mac", MAC).redirectErrorStream(true)
                .redirectOutput(new File(System.getProperty("java.io.tmpdir"), "yq-device-" + PORT + ".log")).start();
        // Waits up to about 10 s for the port; on timeout it continues, and the test fails later.
        for (int i = 0; i < 100; i++) {
            try (Socket s = new Socket(HOST, PORT)) {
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

    /**
     * A String body goes as text/plain (the sign-up and sign-in password); anything else is
     * serialized to JSON. The authorization header is added only when a token is given. The reply
     * is parsed as a JSON object, so a non-JSON reply throws.
     */
    static JSONObject call(String method, String url, Object body, String token) throws Exception {
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(url)).header("Content-Type",
                body instanceof String ? "text/plain" : "application/json");
        if (token != null) {
            request.header("authorization", token);
        }
        String text = body == null ? null : body instanceof String ? (String) body : JSON.toJSONString(body);
        request.method(method, text == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(text));
        return JSON.parseObject(HTTP.send(request.build(), HttpResponse.BodyHandlers.ofString()).body());
    }

    static JSONObject state() throws Exception {
        return call("GET", DEVICE + "/_stub/state", null, null);
    }

    /**
     * Unlike Supplier<Boolean>, a check may throw, which eventually treats as not ready yet.
     */
    interface Check {
        boolean ok() throws Exception;
    }

    /**
     * Tries up to 300 times, 100 ms apart (about 30 s). An exception, such as a missing field in
     * the stub state, counts as not yet. It returns false instead of throwing, so the caller's
     * assertTrue fails.
     */
    static boolean eventually(Check check) throws InterruptedException {
        for (int i = 0; i < 300; i++) {
            try {
                if (check.ok()) {
                    return true;
                }
            } catch (Exception e) {
                // not yet
            }
            Thread.sleep(100);
        }
        return false;
    }

    /**
     * True if the cloud stub holds a record of this kind for userId, with deviceKey naming the
     * field that holds the device id: deviceId for entry records, submitterId for temperatures.
     */
    static boolean received(String kind, long userId, String deviceKey, long deviceId) throws Exception {
        return call("GET", CLOUD + "/_stub/received/" + kind, null, null).getJSONArray("data").stream().map(JSONObject.class::cast)
                .anyMatch(r -> r.getLongValue("userId") == userId && r.getLongValue(deviceKey) == deviceId);
    }

    @Test
    void registeredTerminalGetsItsUsersFacesAndClockAndLetsAUserWithAccessIn() throws Exception {
        // the sync the program starts with rewrites the user tables: let it finish first
        Thread.sleep(Math.max(0, context.getStartupDate() + 5000 - System.currentTimeMillis()));
        // The sign-up reply is ignored, since the account may already exist; sign-in returns the
        // token in data.
        call("POST", GATEWAY + "/gateway/sign/up", "box-pass", null);
        String token = call("POST", GATEWAY + "/gateway/sign/in", "box-pass", null).getString("data");
        JSONObject req = new JSONObject();
        req.put("ip", HOST + ":" + PORT);
        req.put("modelName", "YQ_ACCESS_CONTROL");
        req.put("modelVersion", "1.0");
        req.put("config", "{\"username\":\"admin\",\"password\":\"admin\",\"verifyModel\":\"2\"}");
        // /device/info reads the terminal without registering it; locationCodeId is added only for
        // the register call.
        assertEquals(MAC, call("POST", GATEWAY + "/device/info", req, token).getJSONObject("data").getString("mac"));
        req.put("locationCodeId", 102);
        assertEquals(200, call("POST", GATEWAY + "/device/register", req, token).getIntValue("code"));
        try {
            DeviceDO dev = deviceDOMapper.selectByPrimaryKey(MAC);
            // activation subscribes the callbacks; the device queue brings the main gate's users (302, 303) and 302's face
            assertTrue(eventually(() -> {
                JSONObject s = state();
                JSONArray persons = s.getJSONArray("persons");
                return persons.size() == 2
                        && persons.getJSONObject(0).getIntValue("CustomizeID") == 302 && persons.getJSONObject(0).getIntValue("FaceID") == 602
                        && persons.getJSONObject(0).getString("picNote").contains("bytes") && persons.getJSONObject(1).getIntValue("CustomizeID") == 303;
            }));
            // The terminal's subscription address must be the gateway itself.
            assertEquals(GATEWAY, state().getJSONObject("subscribe").getString("SubscribeAddr"));

            // a clock gone wrong is set right by the clock job; the door opens
            call("POST", DEVICE + "/action/SetSysTime", JSON.parseObject("{\"operator\":\"SetSysTime\",\"info\":{\"Year\":2020,\"Month\":1,"
                    + "\"Day\":1,\"Hour\":0,\"Minute\":0,\"Second\":0}}"), null);
            // Called directly instead of waiting for its schedule.
            synDataService.checkTime();
            // The terminal clock must come within 2 seconds of the local time.
            assertTrue(eventually(() -> Math.abs(ChronoUnit.SECONDS.between(
                    LocalDateTime.parse(state().getJSONObject("device").getString("clock")), LocalDateTime.now())) <= 2));
            // Opened through the device service looked up by model name and version; open_count 1
            // shows this was the first opening.
            assertTrue(deviceManageService.getDeviceService("YQ_ACCESS_CONTROL", "1.0").openDoor(deviceDOMapper.selectByPrimaryKey(MAC), 0));
            assertEquals(1, state().getJSONObject("door").getIntValue("open_count"));

            // an all-day rule (bounds exclusive) for teachers on this terminal; the sample's rules hold for other devices
            JSONObject rule = JSON.parseObject("{\"schoolPeroidId\":4909,\"title\":\"YQ test: teachers all day\",\"roleIds\":[6],"
                    + "\"dayOfWeeks\":[1,2,3,4,5,6,7],\"timeBegin\":\"2024-09-01 00:00:00\",\"timeEnd\":\"2024-09-01 23:59:59\","
                    + "\"allowedPass\":true,\"enableFlag\":true}");
            // deviceIds limits the rule to this terminal's cloud id.
            rule.put("deviceIds", new long[] {dev.getQzDeviceId()});
            call("POST", CLOUD + "/_stub/data/guardRules", rule, null);
            // Pulls the rules from the cloud stub now instead of on schedule.
            synDataService.syncGuardRules();
            // The stub sends a verify push for user 303 and returns the gateway's answer to it.
            JSONObject verify = call("POST", DEVICE + "/_stub/verify", JSON.parseObject("{\"CustomizeID\":303,\"Temperature\":36.5}"), null);
            assertEquals(1, verify.getJSONObject("answer").getIntValue("openDoor"), verify.toString());
            // The verify opened the door a second time.
            assertEquals(2, state().getJSONObject("door").getIntValue("open_count"));
            // Both records must carry this terminal's cloud id: the entry record under deviceId,
            // the temperature under submitterId.
            assertTrue(eventually(() -> received("entryRecords", 303, "deviceId", dev.getQzDeviceId())
                    && received("temperatures", 303, "submitterId", dev.getQzDeviceId())));
        } finally {
            // The rule is removed and resynced first, so later tests do not see it. Then the
            // device is deleted, the test waits (result unchecked) until the terminal has no
            // persons, and finally the cloud stub's record is removed.
            call("DELETE", CLOUD + "/_stub/data/guardRules/4909", null, null);
            synDataService.syncGuardRules();
            call("DELETE", GATEWAY + "/device/delete/device?mac=" + MAC, null, token);
            eventually(() -> state().getJSONArray("persons").isEmpty());
            call("DELETE", CLOUD + "/_stub/data/devices/" + MAC, null, null);
        }
    }
}
