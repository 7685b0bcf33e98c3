/*
 * Exercises the running gateway's IoT channel end to end: a cloud service on port 18080 publishes
 * service calls and user notices to the gateway, and the tests check its replies, database rows,
 * cached device secret and queued tasks. Static helpers wrap HTTP, polling, calls and notices, and
 * reads of what the cloud recorded. Instance helpers swap shared state (the terminal's queue,
 * online flag and address, a leave record) and restore it in finally blocks. settle works because
 * an answered ping means earlier messages are done. Tests that replace the cached "ali_ds" secret
 * or reconnect the gateway restore both before returning.
 */
package link.qingzhou.iot;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.aliyun.alink.linksdk.cmp.core.listener.IConnectNotifyListener;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpRequest.BodyPublishers;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ThreadLocalRandom;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.stream.Collectors;
import java.util.stream.IntStream;
import java.util.stream.Stream;
import link.qingzhou.device.queue.DeviceWorkQueue;
import link.qingzhou.device.queue.function.FunctionData;
import link.qingzhou.device.service.DeviceManageService;
import link.qingzhou.entity.DeviceDO;
import link.qingzhou.entity.UserFaceDO;
import link.qingzhou.entity.UserForDeviceDO;
import link.qingzhou.gateway.service.AliIotService;
import link.qingzhou.gateway.service.DeviceConfigService;
import link.qingzhou.gateway.service.iotStateJob;
import link.qingzhou.gateway.util.ACache;
import link.qingzhou.mapper.DeviceDOMapper;
import link.qingzhou.mapper.GuardRuleDOMapper;
import link.qingzhou.mapper.LeaveInfoDOMapper;
import link.qingzhou.mapper.UserFaceDOMapper;
import link.qingzhou.mapper.UserForDeviceDOMapper;
import link.qingzhou.mapper.UserLocationDOMapper;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;

/**
 * The IoT channel as the program joins it (GatewayIotInit connected the gateway at start): service calls and change
 * notices from the cloud stand-in (stubs/cloud, 127.0.0.1:18080) over mosquitto, and the registration outcomes.
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.DEFINED_PORT)
class IotChannelTest {
    /**
     * PK and PS go into every registration, and PK with GW forms the prefix of every topic used
     * here.
     */
    static final String CLOUD = "http://127.0.0.1:18080", PK = "YOUR_PRODUCT_KEY", PS = "YOUR_PRODUCT_SECRET";
    /**
     * GW is the gateway's device name at the cloud and in its topics; TERMINAL is the MAC whose
     * queue and row the two terminal helpers alter.
     */
    static final String GW = "02:00:00:C9:2A:01", TERMINAL = "02:00:00:00:10:01";

    @Autowired private AliIotService aliIotService;
    @Autowired private DeviceConfigService deviceConfigService;
    @Autowired private DeviceManageService deviceManageService;
    @Autowired private DeviceDOMapper deviceMapper;
    @Autowired private UserForDeviceDOMapper userMapper;
    @Autowired private UserFaceDOMapper faceMapper;
    @Autowired private UserLocationDOMapper locationMapper;
    @Autowired private LeaveInfoDOMapper leaveMapper;
    @Autowired private GuardRuleDOMapper guardRuleMapper;
    @Autowired private iotStateJob stateJob;

    /**
     * Each request uses a fresh HttpClient, sends body as JSON or no body when null, and parses
     * the reply as a JSONObject; any failure is rethrown unchecked so lambdas can call it freely.
     */
    static JSONObject http(String method, String url, Object body) {
        try {
            return JSON.parseObject(HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(url)).header("Content-Type", "application/json")
                    .method(method, body == null ? BodyPublishers.noBody() : BodyPublishers.ofString(JSON.toJSONString(body))).build(),
                    HttpResponse.BodyHandlers.ofString()).body());
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Makes seconds*10 tries 100 ms apart, so 10 seconds gives 100 tries plus the time the checks
     * take; an exception from done counts as not yet, so checks may read files or rows that don't
     * exist yet.
     */
    static void await(int seconds, Callable<Boolean> done) {
        for (int i = 0; i < seconds * 10; i++) {
            try {
                if (done.call()) {
                    return;
                }
                Thread.sleep(100);
            } catch (Exception e) {
                // not there yet
            }
        }
        fail("not in time");
    }

    /** A service call as the cloud makes it: published on its RRPC topic, the gateway's reply returned. */
    static JSONObject rrpc(String command, Object data) {
        // Command and data become {"command","data"} JSON, UTF-8 bytes, then Base64, passed as
        // args.data of service "qzc"; the caller gets the answer's "data" object holding success,
        // messageId and result.
        String call = Base64.getEncoder().encodeToString(JSON.toJSONString(Map.of("command", command, "data", data)).getBytes(StandardCharsets.UTF_8));
        return http("POST", CLOUD + "/device/iot/invokeThingsService", Map.of("productKey", PK, "deviceName", GW,
                "identifier", "qzc", "args", Map.of("data", call))).getJSONObject("data");
    }

    /** The call's reply, which carries the message id of the call's topic; returns the gateway's {code, msg}. */
    static JSONObject invoke(String command, Object data) {
        JSONObject res = rrpc(command, data);
        // success false means no reply reached the cloud; the whole answer becomes the failure
        // message.
        assertTrue(res.getBooleanValue("success"), res.toJSONString());
        JSONObject reply = res.getJSONObject("result");
        // The reply's id must equal the message id the cloud put in the call's topic, so a reply
        // to some other call fails here.
        assertEquals(res.getString("messageId"), reply.getString("id"));
        // The gateway's {code, msg} arrives as a JSON string inside result.data.data and is parsed
        // once more.
        return JSON.parseObject(reply.getJSONObject("data").getString("data"));
    }

    /** The gateway handles its messages one at a time: once a ping is answered, what came before is done. */
    static void settle() {
        // A ping can go unanswered while earlier work still runs, so up to six are sent and
        // anyMatch stops at the first answered one; six misses fail the test.
        assertTrue(IntStream.range(0, 6).anyMatch(i -> rrpc("ping", Map.of()).getBooleanValue("success")), "a ping is answered");
    }

    static void notice(String kind, String payload) {
        // For kind "user" the topic is "/YOUR_PRODUCT_KEY/02:00:00:C9:2A:01/user/user"; payload is
        // the notice body as sent, here a JSON array of ids.
        http("POST", CLOUD + "/_stub/iot/publish", Map.of("topic", "/" + PK + "/" + GW + "/user/" + kind, "payload", payload));
    }

    static String secretAtTheCloud(String deviceName) {
        // Reads the secret the cloud holds for deviceName from its data dump under
        // data.iot.deviceSecrets.
        return http("GET", CLOUD + "/_stub/data", null).getJSONObject("data").getJSONObject("iot").getJSONObject("deviceSecrets").getString(deviceName);
    }

    static List<Integer> registrations(String deviceName) {
        // Result codes of every register request the cloud recorded for deviceName, in recorded
        // order; other operations and devices are filtered out.
        return http("GET", CLOUD + "/_stub/received/iot", null).getJSONArray("data").toJavaList(JSONObject.class).stream()
                .filter(r -> "register".equals(r.getString("op")) && deviceName.equals(r.getString("deviceName")))
                .map(r -> r.getInteger("code")).collect(Collectors.toList());
    }

    /** Runs the job and waits for the gateway's connection that the job starts. */
    void reconnects(Runnable job) {
        // A new connection shows as the static listener holding a different object than before the
        // job, together with isInit, within 10 s.
        IConnectNotifyListener before = AliIotService.iConnectNotifyListener;
        job.run();
        await(10, () -> AliIotService.iConnectNotifyListener != before && aliIotService.isInit());
    }

    /** The tasks a notice queues to the terminal, into a queue of its that nothing runs. No terminal answers at
     *  127.0.0.21, so the program would take it for offline: here it counts as online. */
    List<JSONObject> queuedToTheTerminal(Runnable notice) {
        Map<String, DeviceWorkQueue> queues = deviceManageService.getDeviceQueueMap();
        // The fresh queue has no worker draining it, so tasks the notice creates stay there to be
        // read afterwards.
        DeviceWorkQueue running = queues.get(TERMINAL), idle = DeviceWorkQueue.getInstance(TERMINAL);
        queues.put(TERMINAL, idle);
        settle();  // what the running queue still had is done
        DeviceDO terminal = deviceMapper.selectByPrimaryKey(TERMINAL);
        // The online flag is saved so the finally block can put back exactly this value.
        boolean online = terminal.getOnline();
        terminal.setOnline(true);
        deviceMapper.updateByPrimaryKey(terminal);
        try {
            notice.run();
            settle();
        } finally {
            // The row is read again before restoring, so fields the notice changed are kept and
            // only online is reset; the running queue returns even if the notice or settle throws.
            terminal = deviceMapper.selectByPrimaryKey(TERMINAL);
            terminal.setOnline(online);
            deviceMapper.updateByPrimaryKey(terminal);
            queues.put(TERMINAL, running);
        }
        // goOut is called until it returns null, draining the idle queue; entries whose data is
        // null or not a JSON object are dropped.
        return Stream.generate(idle::goOut).takeWhile(Objects::nonNull).map(FunctionData::getDataJson)
                .filter(json -> json != null && json.startsWith("{")).map(JSON::parseObject).collect(Collectors.toList());
    }

    /** Runs the notices while the terminal is offline: its row says so and its address answers no ping. */
    void withTheTerminalOffline(Runnable notices) {
        // Two copies of the row are read: one is altered, the untouched one is written back
        // afterwards.
        DeviceDO terminal = deviceMapper.selectByPrimaryKey(TERMINAL), offline = deviceMapper.selectByPrimaryKey(TERMINAL);
        // An address where no ping is answered, so a check on the terminal finds it unreachable as
        // well as marked offline.
        offline.setIp("255.255.255.255");
        offline.setOnline(false);
        deviceMapper.updateByPrimaryKey(offline);
        try {
            notices.run();
            settle();
        } finally {
            // Writing back the whole original row undoes ip and online together, even when a
            // notice fails.
            deviceMapper.updateByPrimaryKey(terminal);
        }
    }

    /** Runs the job with leave 703 at the cloud, then takes it out of the cloud and Redis again. */
    void withLeave703(Runnable job) {
        // Leave 703 for user 302 with state 1 and an end time far ahead, so it counts as current
        // while the job runs.
        http("POST", CLOUD + "/_stub/data/leaves", Map.of("id", 703, "leaveerId", 302, "leaveState", 1,
                "startTime", "2024-09-10 08:00:00", "endTime", "2099-09-12 18:00:00"));
        try {
            job.run();
        } finally {
            // Deleted in both places because the job may have copied it into the local store.
            http("DELETE", CLOUD + "/_stub/data/leaves/703", null);
            leaveMapper.deleteByPrimaryKey(703L);
        }
    }

    @Test
    void registrationOutcomesThenReconnectOnRequest() throws Exception {
        ACache cache = ACache.get();
        // own keeps the gateway's secret to restore later; the probe MAC ends in a random byte,
        // e.g. 11 gives "02:00:00:00:0B:0B", so a rerun rarely reuses a probe with old
        // registration records.
        String own = cache.getAsString("ali_ds"), probe = String.format("02:00:00:00:0B:%02X", ThreadLocalRandom.current().nextInt(256));
        // The probe gets location 102 so its registration succeeds, unlike 0A:99, which the cloud
        // has no record of.
        http("POST", CLOUD + "/_stub/data/devices", Map.of("mac", probe, "name", "registration probe", "locationCodeId", 102));
        try {
            aliIotService.registe(PK, "02:00:00:00:0A:99", PS);  // 6100: in no school, nothing stored
            await(10, () -> registrations("02:00:00:00:0A:99").contains(6100));
            // A failed registration must leave the stored secret untouched.
            assertEquals(own, cache.getAsString("ali_ds"));

            // the cloud out of reach: the registration is tried again until it answers 200, and the new secret is stored
            http("POST", CLOUD + "/_stub/outage?on=1", null);
            aliIotService.registe(PK, probe, PS);
            // Four seconds lets several attempts fail during the outage before the cloud answers
            // again.
            Thread.sleep(4000);
            // After the outage ends, reconnects waits until the retried registration has stored
            // the secret and the gateway has connected.
            reconnects(() -> http("POST", CLOUD + "/_stub/outage?on=0", null));
            String secret = secretAtTheCloud(probe);
            assertEquals(secret, cache.getAsString("ali_ds"));

            // With no secret stored, registering the already registered probe again makes the
            // cloud answer 6289.
            cache.remove("ali_ds");
            reconnects(() -> aliIotService.registe(PK, probe, PS));  // 6289: the secret comes from queryDeviceDetail
            assertEquals(secret, cache.getAsString("ali_ds"));
            // Exactly two codes are expected: attempts made during the outage leave no record,
            // only the successful 200 and the repeat 6289.
            assertEquals(List.of(200, 6289), registrations(probe));
        } finally {
            // Cleanup in order: outage off, probe gone from the cloud, own secret back, and a
            // fresh connection under the gateway's own name for later tests.
            http("POST", CLOUD + "/_stub/outage?on=0", null);
            http("DELETE", CLOUD + "/_stub/data/devices/" + probe, null);
            cache.put("ali_ds", own);
            reconnects(aliIotService::init);
        }
        // Calls the program's unRegisterIot endpoint; settle then shows the gateway still answers
        // calls.
        http("GET", "http://127.0.0.1:10010/gateway/unRegisterIot", null);
        settle();
    }

    @Test
    void initIotWithTheSecretGoneGetsItFromTheCloudAndConnects() {
        ACache cache = ACache.get();
        String own = cache.getAsString("ali_ds");
        cache.remove("ali_ds");
        try {
            // The initIot endpoint runs with no secret cached; reconnects waits for the connection
            // it makes.
            reconnects(() -> http("GET", "http://127.0.0.1:10010/gateway/initIot", null));
            assertEquals(secretAtTheCloud(GW), cache.getAsString("ali_ds"));
        } finally {
            // own goes back only if nothing was stored, so a secret fetched from the cloud is
            // kept.
            if (cache.getAsString("ali_ds") == null) {
                cache.put("ali_ds", own);
            }
        }
        settle();
    }

    /**
     * Copies one direction on its own thread until the stream ends or fails; try-with-resources
     * then closes both sockets, which also ends the reverse relay.
     */
    static void relay(Socket from, Socket to) {
        new Thread(() -> {
            try (from; to) {
                from.getInputStream().transferTo(to.getOutputStream());
            } catch (IOException e) {
                // one side closed
            }
        }).start();
    }

    @Test
    void iotStateJobReconnectsOnceTheBrokerIsBack() throws Exception {
        // the gateway reaches the broker through a relay; while the broker is away, the relay drops each connection
        AtomicBoolean away = new AtomicBoolean();
        AtomicInteger relayed = new AtomicInteger();
        AtomicLong lastDrop = new AtomicLong(), longestWait = new AtomicLong();
        List<Socket> open = new CopyOnWriteArrayList<>();
        // Port 0 picks a free port, with backlog 50, bound to loopback; the relay thread ends when
        // this socket closes.
        try (ServerSocket broker = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"))) {
            new Thread(() -> {
                try {
                    while (true) {
                        Socket in = broker.accept();
                        // While away, each connection is closed at once and the gap since the
                        // previous drop is kept as a maximum; the first drop counts 0, so drops at
                        // 1000, 3000 and 7000 ms give longestWait 4000.
                        if (away.get()) {
                            in.close();
                            long now = System.currentTimeMillis(), last = lastDrop.getAndSet(now);
                            longestWait.accumulateAndGet(last == 0 ? 0 : now - last, Math::max);
                            continue;
                        }
                        // Otherwise the connection is relayed both ways to the broker on port
                        // 1883, counted, and its sockets kept so they can be cut.
                        Socket out = new Socket("127.0.0.1", 1883);
                        open.addAll(List.of(in, out));
                        relayed.incrementAndGet();
                        relay(in, out);
                        relay(out, in);
                    }
                } catch (IOException e) {
                    // the relay is closed
                }
            }).start();
            // Set before init below so the gateway connects through the relay instead of to the
            // broker directly.
            System.setProperty("iot.mqtt.url", "tcp://127.0.0.1:" + broker.getLocalPort());
            try {
                reconnects(aliIotService::init);
                away.set(true);
                // Closing the relayed sockets drops the live connection, so the client starts
                // retrying into the dropping relay.
                for (Socket s : open) {
                    s.close();
                }
                // the client retries on its own, waiting twice as long each time: once it has waited 8 s, the next is 16 s off
                await(40, () -> longestWait.get() > 7000);
                away.set(false);
                int before = relayed.get();
                // With the client's own next retry still seconds away, a relayed connection within
                // 1 s shows the job made it.
                stateJob.monitorIotState();  // the cloud's ping gets no answer within 5 s
                await(1, () -> relayed.get() > before);
                settle();
            } finally {
                // The property is cleared before init so the gateway reconnects straight to the
                // broker before the relay socket closes.
                System.clearProperty("iot.mqtt.url");
                reconnects(aliIotService::init);
            }
        }
    }

    @Test
    void pingRebootAndUpgradeAreAnsweredOnTheirCallsTopic() {
        // calls.log under BOX_STATE, or /tmp/box when unset, records each script the box runs.
        Path calls = Path.of(System.getenv().getOrDefault("BOX_STATE", "/tmp/box"), "calls.log");
        // Each call checks the msg text the gateway returns for that command.
        assertEquals("设备连接成功", invoke("ping", Map.of()).getString("msg"));
        assertEquals("重启命令发送成功", invoke("reboot", Map.of()).getString("msg"));
        // the box's start.sh, beside the program (stubs/services.sh links its stand-in into the working folder)
        await(10, () -> Files.readString(calls).contains("start.sh  (in " + Path.of("").toAbsolutePath() + ")"));
        String url = CLOUD + "/files/upgrade/edge-gateway-2.0.jar";  // none there: the box's script records the URL only
        assertEquals("升级已启动", invoke("device_upgrade", Map.of("url", url)).getString("msg"));
        // The upgrade counts as started once the script call with this exact URL is logged.
        await(10, () -> Files.readString(calls).contains("upload_by_url.sh " + url));
    }

    @Test
    void syncAllFetchesTheSchoolAgain() {
        withLeave703(() -> {
            // The reply comes before the sync ends, hence the wait for its last step below.
            assertEquals("已启动同步", invoke("sync_all", Map.of()).getString("msg"));
            await(60, () -> leaveMapper.selectByPrimaryKey(703L) != null);  // the sync's last step
        });
    }

    @Test
    void configChangeReloadsTheGatewaysRecord() {
        // Saved so the finally block can rename the gateway back at the cloud and reload it.
        String name = deviceConfigService.getDevice().getName();
        http("POST", CLOUD + "/_stub/data/devices", Map.of("mac", GW, "name", "Gateway renamed"));
        try {
            // Only the config_change call can have loaded the new name, since the gateway's record
            // is read right after it.
            assertEquals("配置更新成功", invoke("config_change", Map.of()).getString("msg"));
            assertEquals("Gateway renamed", deviceConfigService.getDevice().getName());
        } finally {
            http("POST", CLOUD + "/_stub/data/devices", Map.of("mac", GW, "name", name));
            // Reloads from the cloud after restoring the name, so later tests see the original
            // record.
            deviceConfigService.loadConfigFromCloud(null);
        }
    }

    @Test
    void userNoticeRefetchesEachUserAndQueuesCheckUser() {
        UserForDeviceDO before = userMapper.selectByPrimaryKey(302L);
        http("POST", CLOUD + "/_stub/data/users", Map.of("id", 302, "name", "Han Meimei renamed"));
        try {
            // The notice goes through queuedToTheTerminal, so the check_user task stays readable.
            List<JSONObject> tasks = queuedToTheTerminal(() -> notice("user", "[399,302]"));  // 399: no user, no devices
            assertEquals("Han Meimei renamed", userMapper.selectByPrimaryKey(302L).getName());
            // The task must carry the user list with the new name, showing it was fetched again
            // before queuing.
            assertTrue(tasks.stream().anyMatch(t -> "check_user".equals(t.getString("topic"))
                    && t.getString("userForDeviceDOList").contains("Han Meimei renamed")), tasks.toString());
        } finally {
            // Restored at the cloud and locally, since the notice changed both.
            http("POST", CLOUD + "/_stub/data/users", Map.of("id", 302, "name", before.getName()));
            userMapper.updateByPrimaryKey(before);
        }
    }

    @Test
    void faceNoticeRefetchesTheFacesAndQueuesCheckFace() {
        UserFaceDO before = faceMapper.selectByPrimaryKey(302L);
        // Adds a second face, 603, for user 302 at the cloud.
        http("POST", CLOUD + "/_stub/data/faces", Map.of("id", 603, "userId", 302, "file", "faces/user302.jpg"));
        try {
            List<JSONObject> tasks = queuedToTheTerminal(() -> notice("face", "[302]"));
            assertTrue(faceMapper.selectByPrimaryKey(302L).getUserFaceBOList().stream().anyMatch(f -> f.getId() == 603L));
            // Two faces in the task's list means the existing face and 603 were sent together.
            assertTrue(tasks.stream().anyMatch(t -> "check_face".equals(t.getString("topic"))
                    && t.getJSONObject("userFaceDO").getJSONArray("userFaceBOList").size() == 2), tasks.toString());
        } finally {
            http("DELETE", CLOUD + "/_stub/data/faces/603", null);
            faceMapper.updateByPrimaryKey(before);
        }
    }

    @Test
    void noticesWhileNoDeviceIsOnlineStillKeepRedisInStep() {
        UserFaceDO before = faceMapper.selectByPrimaryKey(302L);
        // a new user with a department and no roles, with a face; and a second face for a cached user
        http("POST", CLOUD + "/_stub/data/users", Map.of("id", 304, "name", "Zhao Lin", "schoolCardNum", "10000304",
                "depts", List.of(Map.of("id", 201, "name", "Grade 1"))));
        http("POST", CLOUD + "/_stub/data/faces", Map.of("id", 604, "userId", 304, "file", "faces/user302.jpg"));
        http("POST", CLOUD + "/_stub/data/faces", Map.of("id", 603, "userId", 302, "file", "faces/user302.jpg"));
        try {
            // Both notices arrive while the terminal is offline; the asserts below show the local
            // store is updated anyway.
            withTheTerminalOffline(() -> {
                notice("user", "[304]");
                notice("face", "[302]");
            });
            assertEquals("Zhao Lin", userMapper.selectByPrimaryKey(304L).getName());
            // The new user has one face, 604; user 302 now has two.
            assertEquals(1, faceMapper.selectByPrimaryKey(304L).getUserFaceBOList().size());
            assertEquals(2, faceMapper.selectByPrimaryKey(302L).getUserFaceBOList().size());
        } finally {
            for (String item : List.of("users/304", "faces/604", "faces/603")) {
                http("DELETE", CLOUD + "/_stub/data/" + item, null);
            }
            // The notice created rows for user 304 in three tables, so all three are removed;
            // 302's faces go back to the saved row.
            userMapper.deleteByPrimaryKey(304L);
            faceMapper.deleteByPrimaryKey(304L);
            locationMapper.deleteByPrimaryKey(304L);
            faceMapper.updateByPrimaryKey(before);
        }
    }

    @Test
    void leaveAndAcrNoticesFetchTheirDataFromTheCloud() {
        withLeave703(() -> {
            notice("leave", "[703]");
            settle();
            assertNotNull(leaveMapper.selectByPrimaryKey(703L));
            http("DELETE", CLOUD + "/_stub/data/leaves/703", null);  // cancelled at the cloud
            // The same notice after the cloud deleted the leave must remove the local copy.
            notice("leave", "[703]");
            settle();
            assertNull(leaveMapper.selectByPrimaryKey(703L));
        });
        // The first cloud rule is copied under period id 403 and posted as a new rule.
        JSONObject rule = http("GET", CLOUD + "/_stub/data", null).getJSONObject("data").getJSONArray("guardRules").getJSONObject(0);
        rule.put("schoolPeroidId", 403);
        http("POST", CLOUD + "/_stub/data/guardRules", rule);
        try {
            // An empty id list still makes the gateway fetch the rules, as the wait for rule 403
            // shows.
            notice("acr", "[]");
            await(10, () -> guardRuleMapper.selectByPrimaryKey(403L) != null);
        } finally {
            http("DELETE", CLOUD + "/_stub/data/guardRules/403", null);
            guardRuleMapper.deleteByPrimaryKey(403L);
        }
    }
}
