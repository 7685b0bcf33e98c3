/*
 * Drives the running gateway end to end over HTTP, STOMP and its own Spring beans, with a Python
 * YQ terminal process on port 18331 that the tests read and change through its /_stub and /action
 * endpoints. start() launches that process, gets a JWT and subscribes to /topic/operate/<mac> for
 * both MACs, adding every progress frame to the shared progress queue that steps() filters; tests
 * clear the queue just before the action whose messages they inspect. The ordered tests share one
 * device row keyed by MAC: order 2 registers it, later tests sync, disconnect, fail, disable and
 * delete it, and order 11 registers it again, so a later test run alone finds no row. stop()
 * removes what remains from the gateway, the cloud, the database and Redis.
 */
package link.qingzhou.devmgmt;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.lang.reflect.Type;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import link.qingzhou.YQDeviceMainAPI;
import link.qingzhou.device.queue.DeviceWorkQueue;
import link.qingzhou.device.queue.function.FunctionData;
import link.qingzhou.device.service.DeviceManageService;
import link.qingzhou.entity.DeviceDO;
import link.qingzhou.entity.GuardRuleDO;
import link.qingzhou.entity.LeaveInfoDO;
import link.qingzhou.gateway.jwt.JwtTokenService;
import link.qingzhou.gateway.jwt.User;
import link.qingzhou.gateway.util.DeviceUtils;
import link.qingzhou.job.ScheduledService;
import link.qingzhou.mapper.DeviceDOMapper;
import link.qingzhou.mapper.GuardRuleDOMapper;
import link.qingzhou.mapper.LeaveInfoDOMapper;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestInstance;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.extension.ExtendWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.system.CapturedOutput;
import org.springframework.boot.test.system.OutputCaptureExtension;
import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.messaging.converter.MappingJackson2MessageConverter;
import org.springframework.messaging.simp.stomp.StompFrameHandler;
import org.springframework.messaging.simp.stomp.StompHeaders;
import org.springframework.messaging.simp.stomp.StompSession;
import org.springframework.messaging.simp.stomp.StompSessionHandlerAdapter;
import org.springframework.web.socket.client.standard.StandardWebSocketClient;
import org.springframework.web.socket.messaging.WebSocketStompClient;

/**
 * Device management as the gateway runs it, with a YQ face terminal stand-in (stubs/yq) on 127.0.0.1:18331 and
 * the cloud stand-in: the catalogue, register/lifecycle through /device, the device's work queue and its STOMP
 * progress, online monitoring, the realtime leave/rule job and failed pushes.
 * The tests run in order on the one registered device.
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.DEFINED_PORT)
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
@ExtendWith(OutputCaptureExtension.class)
class DeviceManagementJobsTest {
    /**
     * GW also hosts the /ws STOMP endpoint used in start(); CLOUD is read for the devices the
     * gateway pushed there and is told to forget MAC in stop().
     */
    static final String GW = "http://127.0.0.1:10010", CLOUD = "http://127.0.0.1:18080";
    static final int PORT = 18331;
    /**
     * MAC is given to the terminal script and is what /device/info reports back; AF_MAC names a
     * second device that exists only as a database row inserted in the order-7 test, with no
     * process behind it.
     */
    static final String DEV = "http://127.0.0.1:" + PORT, MAC = "02:59:51:00:13:31", AF_MAC = "02:41:46:00:13:39";
    /**
     * Its four keys are the ones the catalogue test expects in the YQ model's deviceConfigModel,
     * and its credentials match the Basic header that action() sends.
     */
    static final String CONFIG = "{\"username\":\"admin\",\"password\":\"admin\",\"port\":\"" + PORT + "\",\"verifyModel\":\"1\"}";
    static final HttpClient HTTP = HttpClient.newHttpClient();

    @Autowired
    private JwtTokenService jwtTokenService;
    @Autowired
    private DeviceDOMapper devices;
    @Autowired
    private GuardRuleDOMapper rules;
    @Autowired
    private LeaveInfoDOMapper leaves;
    @Autowired
    private DeviceManageService deviceManageService;
    @Autowired
    private ScheduledService jobs;
    @Autowired
    private RedisTemplate redis;

    private Process device;
    private String token;
    private StompSession stomp;
    /**
     * Starts at 0, so the first beat() call always sends a heartbeat.
     */
    private long lastBeat;
    /**
     * Concurrent because STOMP frames are added from the client's thread while test code streams
     * over it.
     */
    private final Queue<Map<?, ?>> progress = new ConcurrentLinkedQueue<>();

    // ---- helpers ----

    static String send(String method, String url, String body, String type, String token) throws Exception {
        // Returns the body whatever the status code; the 30-second timeout is per request, and a
        // null token sends no authorization header at all.
        HttpRequest.Builder r = HttpRequest.newBuilder(URI.create(url)).timeout(Duration.ofSeconds(30)).header("Content-Type", type);
        if (token != null) {
            r.header("authorization", token);
        }
        r.method(method, body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(body));
        return HTTP.send(r.build(), HttpResponse.BodyHandlers.ofString()).body();
    }

    /**
     * A String body goes out unchanged as text/plain, which the activation endpoints take as a
     * bare MAC; any other non-null body is serialised to JSON, and the reply is always parsed as a
     * JSON object.
     */
    JSONObject api(String method, String path, Object body) throws Exception {
        boolean text = body instanceof String;
        return JSON.parseObject(send(method, GW + path, body == null ? null : text ? (String) body : JSON.toJSONString(body),
                text ? "text/plain" : "application/json", token));
    }

    /**
     * GET when body is null, else POST of the body as JSON, with no authorization.
     */
    static JSONObject device(String path, Object body) throws Exception {
        return JSON.parseObject(send(body == null ? "GET" : "POST", DEV + path, body == null ? null : JSON.toJSONString(body),
                "application/json", null));
    }

    /** the device protocol, as another client of the terminal */
    static void action(String op, Object info) throws Exception {
        // Uses the same admin credentials as CONFIG, so a test can change the terminal's persons
        // without the gateway knowing; the response is ignored.
        HttpRequest r = HttpRequest.newBuilder(URI.create(DEV + "/action/" + op)).header("Content-Type", "application/json")
                .header("authorization", "Basic " + java.util.Base64.getEncoder().encodeToString("admin:admin".getBytes()))
                .POST(HttpRequest.BodyPublishers.ofString(JSON.toJSONString(Map.of("operator", op, "info", info)))).build();
        HTTP.send(r, HttpResponse.BodyHandlers.ofString());
    }

    /** CustomizeID -> FaceID (0 without face) of the persons on the device */
    static Map<Integer, Integer> persons() {
        // Any failure, including the process not answering, yields an empty map, so waiting for
        // persons().isEmpty() also passes once the terminal is gone.
        try {
            return device("/_stub/state", null).getJSONArray("persons").stream().map(JSONObject.class::cast)
                    .collect(Collectors.toMap(p -> p.getIntValue("CustomizeID"), p -> p.getIntValue("FaceID")));
        } catch (Exception e) {
            return Collections.emptyMap();
        }
    }

    static void waitFor(BooleanSupplier condition, int seconds) throws InterruptedException {
        // Polls every 200 ms until the deadline, then asserts once more, so a condition that turns
        // true on the last poll still passes.
        long end = System.currentTimeMillis() + seconds * 1000L;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            Thread.sleep(200);
        }
        assertTrue(condition.getAsBoolean());
    }

    /** "INIT method" / "RETURN method" progress messages for one MAC, in arrival order */
    List<String> steps(String mac) {
        // Frames of other MACs are dropped; a frame with msgStat INIT and method addUser becomes
        // "INIT addUser", and since the queue keeps arrival order, the tests compare indexOf
        // positions to check ordering.
        return progress.stream().filter(m -> mac.equals(m.get("mac"))).map(m -> m.get("msgStat") + " " + m.get("method"))
                .collect(Collectors.toList());
    }

    DeviceDO row() {
        return devices.selectByPrimaryKey(MAC);
    }

    /**
     * Changes only the stored ip; the order-5 test uses it to make the terminal unreachable and
     * then reachable again.
     */
    void setIp(String ip) {
        DeviceDO d = row();
        d.setIp(ip);
        devices.updateByPrimaryKey(d);
    }

    /** the device re-sends its heartbeat (the gateway lets a logged-out YQ terminal back in on one) */
    boolean beat(BooleanSupplier condition) {
        // Sends at most one heartbeat every 2 seconds although waitFor calls this every 200 ms; a
        // failed heartbeat is ignored and the condition is evaluated either way.
        if (System.currentTimeMillis() - lastBeat > 2000) {
            lastBeat = System.currentTimeMillis();
            try {
                device("/_stub/heartbeat", Collections.emptyMap());
            } catch (Exception ignored) {
            }
        }
        return condition.getAsBoolean();
    }

    /**
     * Body for both /device/info and /device/register; callers that register add locationCodeId
     * themselves.
     */
    static JSONObject registration() {
        JSONObject req = new JSONObject();
        req.put("ip", "127.0.0.1:" + PORT);
        req.put("modelName", "YQ_ACCESS_CONTROL");
        req.put("modelVersion", "1.0");
        req.put("config", CONFIG);
        return req;
    }

    /**
     * An enabled rule for role 5 on all seven weekdays and one device; the title embeds the id,
     * which the guard rule log line checked in the order-7 test contains.
     */
    static GuardRuleDO rule(long id, boolean allow, long deviceId, Date begin, Date end) {
        GuardRuleDO r = new GuardRuleDO();
        r.setSchoolPeroidId(id);
        r.setTitle("rule " + id);
        r.setAllowedPass(allow);
        r.setEnableFlag(true);
        r.setRoleIds(Collections.singletonList(5L));
        r.setDayOfWeeks(Arrays.asList(1, 2, 3, 4, 5, 6, 7));
        r.setDeviceIds(Collections.singletonList(deviceId));
        r.setTimeBegin(begin);
        r.setTimeEnd(end);
        return r;
    }

    // ---- setup ----

    @BeforeAll
    void start() throws Exception {
        device = new ProcessBuilder("python3", "stubs/yq/yq_device.py", "--port", String.valueOf(PORT), "--mac", MAC,
                "--device-id", "1331").inheritIO().start();
        // Sent as is, without a scheme prefix, as the authorization header of every api() call.
        token = jwtTokenService.generateToken(new User("admin", ""));
        WebSocketStompClient client = new WebSocketStompClient(new StandardWebSocketClient());
        client.setMessageConverter(new MappingJackson2MessageConverter());
        // Blocks up to 10 seconds; the subscriptions that follow collect frames for both MACs
        // before any test runs.
        stomp = client.connect("ws://127.0.0.1:10010/ws", new StompSessionHandlerAdapter() {
        }).get(10, TimeUnit.SECONDS);
        for (String mac : Arrays.asList(MAC, AF_MAC)) {
            stomp.subscribe("/topic/operate/" + mac, new StompFrameHandler() {
                @Override
                public Type getPayloadType(StompHeaders headers) {
                    return Map.class;
                }

                @Override
                public void handleFrame(StompHeaders headers, Object payload) {
                    // The payload arrives as a Map because getPayloadType returns Map.class and
                    // the Jackson converter decodes into it.
                    progress.add((Map<?, ?>) payload);
                }
            });
        }
        // Waits up to 10 seconds for the terminal to answer, so the first test does not race the
        // process startup.
        waitFor(() -> {
            try {
                return device("/_stub/state", null) != null;
            } catch (Exception e) {
                return false;
            }
        }, 10);
    }

    @AfterAll
    void stop() throws Exception {
        // Only a row that still exists is deleted through the gateway, which also clears the
        // terminal's persons; the process is destroyed after that wait.
        if (row() != null) {
            api("DELETE", "/device/delete/device?mac=" + URLEncoder.encode(MAC, StandardCharsets.UTF_8), null);
            waitFor(() -> persons().isEmpty(), 10);
        }
        stomp.disconnect();
        device.destroy();
        // The cloud entry, the AF row and both activation keys are removed directly, whichever
        // tests ran.
        send("DELETE", CLOUD + "/_stub/data/devices/" + MAC, null, "application/json", null);
        devices.deleteByPrimaryKey(AF_MAC);
        redis.delete(Arrays.asList("t_device_activate:" + MAC, "t_device_activate:" + AF_MAC));
    }

    // ---- jobs ----

    @Test
    @Order(1)
    void catalogueListsTheDriversFoundByTheirAnnotation() throws Exception {
        // orElseThrow fails the test if the catalogue has no YQ_ACCESS_CONTROL model.
        JSONObject yq = api("GET", "/device/get/device/model", null).getJSONArray("data").stream().map(JSONObject.class::cast)
                .filter(m -> "YQ_ACCESS_CONTROL".equals(m.getString("model"))).findFirst().orElseThrow();
        assertEquals("1.0", yq.getString("version"));
        // The values of deviceConfigModel, not its keys, are compared as a set, so their order
        // does not matter.
        assertEquals(Set.of("username", "password", "port", "verifyModel"), new HashSet<>(yq.getJSONObject("deviceConfigModel").values()));
        // The model's factoryId must appear in the factory list, and type 1 in the type list.
        assertTrue(api("GET", "/device/get/device/factory", null).getJSONArray("data").stream()
                .anyMatch(f -> ((JSONObject) f).getIntValue("id") == yq.getIntValue("factoryId")));
        assertTrue(api("GET", "/device/get/device/type", null).getJSONArray("data").stream()
                .anyMatch(t -> ((JSONObject) t).getIntValue("id") == 1));
        // a model version the catalogue lacks has no features
        DeviceDO unknown = new DeviceDO("0E:00:00:00:13:3B");
        unknown.setModelName("YQ_ACCESS_CONTROL");
        unknown.setModelVersion("0.9");
        assertFalse(deviceManageService.hasFeature("face", unknown));
    }

    @Test
    @Order(2)
    void registerAddsTheDeviceToTheCloudAndRedisActivatesItAndFillsIt() throws Exception {
        JSONObject req = registration();
        // The gateway asks the terminal at the given ip for its identity; the MAC returned is the
        // one the script was started with.
        assertEquals(MAC, api("POST", "/device/info", req).getJSONObject("data").getString("mac"));
        req.put("locationCodeId", 102);
        assertEquals(200, api("POST", "/device/register", req).getIntValue("code"));

        // The cloud id stored in the row must equal the deviceId the cloud holds for this MAC.
        Long qzId = row().getQzDeviceId();
        JSONObject inCloud = JSON.parseObject(send("GET", CLOUD + "/_stub/data", null, "application/json", null))
                .getJSONObject("data").getJSONArray("devices").stream().map(JSONObject.class::cast)
                .filter(d -> MAC.equals(d.getString("mac"))).findFirst().orElseThrow();
        assertEquals(qzId, inCloud.getLong("deviceId"));
        // The activation key holds Boolean TRUE; the work queue reads keys of this form in the
        // order-4 test.
        assertEquals(Boolean.TRUE, redis.opsForValue().get("t_device_activate:" + MAC));
        assertTrue(api("POST", "/device/get/all", null).getJSONArray("data").stream().anyMatch(d -> MAC.equals(((JSONObject) d).getString("mac"))));
        // the users of location 102, with the one face
        waitFor(() -> persons().equals(Map.of(302, 602, 303, 0)), 30);
    }

    @Test
    @Order(3)
    void syncRunsThroughTheDeviceQueueWithItsProgressOnStomp() throws Exception {
        // Removes person 303 on the terminal so the sync has exactly one user to add back.
        action("DeletePerson", Map.of("CustomizeID", List.of(303), "TotalNum", 1));
        progress.clear();
        assertEquals("ok", api("PUT", "/device/syn/device?mac=" + URLEncoder.encode(MAC, StandardCharsets.UTF_8), null).getString("data"));
        waitFor(() -> persons().containsKey(303), 15);
        // Progress frames can arrive after the terminal's state changes, so RETURN addUser is
        // awaited separately.
        waitFor(() -> steps(MAC).contains("RETURN addUser"), 5);
        List<String> steps = steps(MAC);
        // read the device, then add what it lacks; each call INIT before RETURN
        assertTrue(steps.indexOf("RETURN getAllUser") < steps.indexOf("INIT addUser"), steps.toString());
        assertTrue(steps.indexOf("INIT addUser") < steps.indexOf("RETURN addUser"), steps.toString());
        // A dataSize of 1 shows only the missing person was pushed, not the whole user list.
        assertTrue(progress.stream().anyMatch(m -> "addUser".equals(m.get("method")) && Integer.valueOf(1).equals(m.get("dataSize"))));
    }

    @Test
    @Order(4)
    void queueTakesWorkOnlyWhileGatewayAndDeviceAreActivated() {
        // The device MAC here is never registered; the gateway's own activation key is built from
        // DeviceUtils.getMac().
        String mac = "0E:00:00:00:13:3A", deviceKey = "t_device_activate:" + mac, gatewayKey = "t_device_activate:" + DeviceUtils.getMac();
        DeviceWorkQueue queue = DeviceWorkQueue.getInstance(mac);
        FunctionData work = new FunctionData();
        work.setStep("probe");
        // Saved so the finally block can restore it for the later tests.
        Object gateway = redis.opsForValue().get(gatewayKey);
        try {
            // With no activation key for the device, goOut yields null even right after goIn.
            queue.goIn(work);
            assertNull(queue.goOut(), "device unknown to the activation table");
            redis.opsForValue().set(deviceKey, false);
            queue.goIn(work);
            assertNull(queue.goOut(), "device not activated");
            redis.opsForValue().set(deviceKey, true);
            queue.goIn(work);
            // The same object put in comes out, not a copy.
            assertSame(work, queue.goOut());
            redis.opsForValue().set(gatewayKey, false);
            queue.goIn(work);
            assertNull(queue.goOut(), "gateway not activated");
        } finally {
            // Runs even when an assertion fails, so the gateway's activation and the missing
            // device key are left as before.
            redis.opsForValue().set(gatewayKey, gateway);
            redis.delete(deviceKey);
        }
    }

    @Test
    @Order(5)
    void aDeviceThatStopsAnsweringIsLoggedOutAndSyncedWhenBack() throws Exception {
        // 255.255.255.255 fails ping on any machine without a packet sent
        setIp("255.255.255.255:" + PORT);
        // The monitor first marks the row offline, then puts the MAC in SLEEP_DEVICE_MAC_SET.
        waitFor(() -> !row().getOnline(), 20);
        waitFor(() -> YQDeviceMainAPI.SLEEP_DEVICE_MAC_SET.contains(MAC), 5);
        // Removed while the device is asleep, so only a resync on return can restore it.
        action("DeletePerson", Map.of("CustomizeID", List.of(303), "TotalNum", 1));
        setIp("127.0.0.1:" + PORT);
        // Heartbeats keep being sent because the gateway lets a logged-out terminal back in on
        // one; the wait ends only once the row is online and 303 is back.
        waitFor(() -> beat(() -> row().getOnline() && persons().containsKey(303)), 45);
        assertFalse(YQDeviceMainAPI.SLEEP_DEVICE_MAC_SET.contains(MAC));
    }

    @Test
    @Order(7)
    void leaveAndRuleEdgesRunTheirHandlersOnTheSecond(CapturedOutput output) throws Exception {
        // a push device (AF) that takes card types, online and activated
        DeviceDO af = new DeviceDO(AF_MAC);
        af.setName("AF 1339");
        af.setIp("127.0.0.1:18339");
        af.setSn("AF1339");
        af.setOnline(true);
        af.setLoginStatus(true);
        af.setModelName("AF_ACCESS_CONTROL");
        af.setModelVersion("3.1.2");
        af.setBasePackageName("AF_ACCESS_CONTROL");
        af.setQzDeviceId(91339L);
        af.setLocationCodeId(91338L);
        af.setTypeId(1);
        // Inserted with online, login status and an activation key so the jobs treat it as usable
        // without any terminal behind it.
        devices.insert(af);
        redis.opsForValue().set("t_device_activate:" + AF_MAC, true);
        DeviceWorkQueue queue = deviceManageService.getDeviceQueueMap().get(MAC);
        // Initialising again must keep the existing queue for MAC rather than start a second
        // worker.
        deviceManageService.initDeviceQueue();
        assertSame(queue, deviceManageService.getDeviceQueueMap().get(MAC), "one worker per device");
        // The next whole second at least 2 s ahead: at 10.4 s, (10 + 3) * 1000 gives 13000 ms, 2.6
        // s away; the leave spans start to start+2 s and the rule start+1 s to start+3 s.
        long start = (System.currentTimeMillis() / 1000 + 3) * 1000;
        LeaveInfoDO leave = new LeaveInfoDO();
        leave.setId(91336);
        leave.setLeaveerId(302);
        leave.setLeaveState(11);
        leave.setStartTime(new Date(start));
        leave.setEndTime(new Date(start + 2000));
        leaves.insert(leave);
        rules.insert(rule(91337, true, 91339L, new Date(start + 1000), new Date(start + 3000)));
        progress.clear();
        try {
            // at the leave's start and end second the user's blacklist state goes to the device
            waitFor(() -> steps(AF_MAC).stream().filter("RETURN setCardType"::equals).count() >= 2, 15);
            assertTrue(output.getOut().contains("user leave event. user: 302, id: 91336"));
            assertTrue(output.getOut().contains("guard rule event.  name: rule 91337"));
        } finally {
            // The AF row stays until stop().
            leaves.deleteByPrimaryKey(91336L);
            rules.deleteByPrimaryKey(91337L);
        }
    }

    @Test
    @Order(8)
    void aPushTheDeviceRefusedIsKeptAndRepushedByTheFailureJob() throws Exception {
        // Removed on the terminal so the next sync must push 302 again.
        action("DeletePerson", Map.of("CustomizeID", List.of(302), "TotalNum", 1));
        // The moment the terminal is back, 8 s after the power-off request below.
        long back = System.currentTimeMillis() + 8000;
        device("/_stub/power", Map.of("off", 8));
        // The sync runs while the terminal is off, so its push of 302 fails and is kept in the
        // gateway's failure list for this MAC.
        api("PUT", "/device/syn/device?mac=" + URLEncoder.encode(MAC, StandardCharsets.UTF_8), null);
        // True when id 302 is listed for MAC; any error counts as not kept.
        BooleanSupplier kept = () -> {
            try {
                return api("POST", "/gateway/get/fail", Map.of("mac", MAC)).getJSONArray("data").stream()
                        .anyMatch(f -> ((JSONObject) f).getIntValue("id") == 302);
            } catch (Exception e) {
                return false;
            }
        };
        waitFor(kept, 15);
        // Waits until power returns plus 500 ms, then runs failListHandle directly instead of
        // waiting for its schedule.
        Thread.sleep(Math.max(0, back - System.currentTimeMillis()) + 500);
        jobs.failListHandle();
        waitFor(() -> Integer.valueOf(602).equals(persons().get(302)), 30);
        // Once the repush lands, the entry must leave the failure list.
        waitFor(() -> !kept.getAsBoolean(), 10);
    }

    @Test
    @Order(10)
    void disableEnableCancelReactivateUpdateAndDelete() throws Exception {
        // Later parameters are appended with &.
        String q = "?mac=" + URLEncoder.encode(MAC, StandardCharsets.UTF_8);
        Long qzId = row().getQzDeviceId();
        // The lookup by cloud id reads the same row; it is checked again after each change made by
        // MAC.
        assertTrue(devices.selectByQzDeviceId(qzId).getIsEnable());
        // Disabling also marks the row offline and, shortly after, puts the MAC to sleep.
        assertTrue(api("PUT", "/device/enable/device" + q + "&enable=false", null).getBooleanValue("data"));
        assertFalse(row().getIsEnable());
        assertFalse(row().getOnline());
        // the lookup by cloud id sees the change as well
        assertFalse(devices.selectByQzDeviceId(qzId).getIsEnable());
        waitFor(() -> YQDeviceMainAPI.SLEEP_DEVICE_MAC_SET.contains(MAC), 10);
        // Cleared so the RETURN activeDevice awaited below comes from the re-enable.
        progress.clear();
        // enabled again, the monitor brings it back
        api("PUT", "/device/enable/device" + q + "&enable=true", null);
        assertTrue(row().getIsEnable());
        waitFor(() -> beat(() -> steps(MAC).contains("RETURN activeDevice") && row().getOnline()), 45);

        DeviceDO renamed = row();
        renamed.setName("Gate 1331");
        assertEquals(MAC, devices.selectByQzDeviceId(qzId).getMac());
        // The whole row, with its new name, is the body of the update call.
        assertTrue(api("PUT", "/device/update/device", renamed).getBooleanValue("data"));
        assertEquals("Gate 1331", row().getName());
        assertEquals("Gate 1331", devices.selectByQzDeviceId(qzId).getName());
        // The same URL saves the key with PUT and, without a value, removes it with DELETE.
        String config = "/device/save/device/config/" + URLEncoder.encode(MAC, StandardCharsets.UTF_8) + "?key=detectUserCbUrl";
        assertTrue(api("PUT", config + "&value=" + CLOUD + "/_stub/callback/1331", null).getBooleanValue("data"));
        assertEquals(CLOUD + "/_stub/callback/1331", api("GET", "/device/get/device/config/" + MAC, null).getJSONObject("data")
                .getString("detectUserCbUrl"));
        assertEquals(200, api("DELETE", config, null).getIntValue("code"));
        assertFalse(api("GET", "/device/get/device/config/" + MAC, null).getJSONObject("data").containsKey("detectUserCbUrl"));

        // The MAC is sent as a text/plain body by api().
        assertEquals("ok", api("POST", "/device/cancelActivationDevice", MAC).getString("data"));
        assertFalse(row().getLoginStatus());
        waitFor(() -> YQDeviceMainAPI.SLEEP_DEVICE_MAC_SET.contains(MAC), 10);
        progress.clear();
        assertTrue(api("POST", "/device/reactivationDevice", MAC).getBooleanValue("data"));
        assertTrue(row().getLoginStatus());
        waitFor(() -> beat(() -> steps(MAC).contains("RETURN activeDevice")), 30);
        // The pause lets writes after activation settle before the exact compare: 302 with face
        // 602 from the order-8 test, 303 without a face.
        Thread.sleep(500);
        assertEquals(Map.of(302, 602, 303, 0), persons());

        assertEquals(MAC, devices.selectByQzDeviceId(qzId).getMac());
        assertTrue(api("DELETE", "/device/delete/device" + q, null).getBooleanValue("data"));
        assertNull(row());
        assertNull(devices.selectByQzDeviceId(qzId));
        // Deleting the device also clears its persons on the terminal.
        waitFor(() -> persons().isEmpty(), 15);
    }

    @Test
    @Order(11)
    void aDeviceDeletedWhileItActivatesStaysDeleted() throws Exception {
        // Registering the same MAC again works because the order-10 test deleted it.
        JSONObject req = registration();
        req.put("locationCodeId", 102);
        progress.clear();
        assertEquals(200, api("POST", "/device/register", req).getIntValue("code"));
        // the terminal's activation takes some seconds; the device is deleted meanwhile
        waitFor(() -> steps(MAC).contains("INIT activeDevice"), 20);
        // Deleted between INIT and RETURN of activeDevice.
        assertTrue(api("DELETE", "/device/delete/device?mac=" + URLEncoder.encode(MAC, StandardCharsets.UTF_8), null)
                .getBooleanValue("data"));
        waitFor(() -> steps(MAC).contains("RETURN activeDevice"), 20);
        Thread.sleep(500);
        // The finished activation must not bring the row back.
        assertNull(row());
        assertFalse(api("POST", "/device/get/all", null).getJSONArray("data").stream()
                .anyMatch(d -> MAC.equals(((JSONObject) d).getString("mac"))));
    }
}
