/*
 * Runs the full Spring application on its defined port next to a Python stub of an AF push device
 * and a cloud stub, talking to both over plain HTTP. The stub starts once for the class; waitFor
 * polls its /state until the expected change shows. Most tests drive AFController and the driver
 * directly through the static CMD_MAP (queued commands per serial number) and CMD_RESULT (replies
 * per command id). They swap the controller's mapper by reflection and remove their serial's entry
 * in finally, so no test leaves commands behind for another.
 */
package link.qingzhou.af;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;
import link.qingzhou.AFAccessHostMainAPI;
import link.qingzhou.controller.AFController;
import link.qingzhou.device.service.DeviceManageService;
import link.qingzhou.device.service.IotService;
import link.qingzhou.device.service.SynDataService;
import link.qingzhou.dto.CacheUserAndDeviceUserModel;
import link.qingzhou.entity.AFUser;
import link.qingzhou.entity.DeviceDO;
import link.qingzhou.entity.UserFaceDO;
import link.qingzhou.entity.UserForDeviceDO;
import link.qingzhou.gateway.jwt.JwtTokenService;
import link.qingzhou.gateway.jwt.User;
import link.qingzhou.gateway.notify.IDeviceService;
import link.qingzhou.mapper.DeviceDOMapper;
import link.qingzhou.mapper.UserFaceDOMapper;
import link.qingzhou.utils.CMDUtil;
import link.qingzhou.utils.TimeUtil;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.test.util.AopTestUtils;
import org.springframework.test.util.ReflectionTestUtils;

/**
 * AF push device (stubs/af) polling the program as it runs: handshake and init, registered through
 * /device/register, users and faces pushed by the register sync, read back, a face deleted and added again,
 * door, clock and verification; a query queued while the controller sends a command; commands queued or polled
 * at once; a query the device never answers; then the command text, the time encoding and the user-record parsing.
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.DEFINED_PORT)
class AFDriverTest {
    /**
     * IP, MAC and CTL are the stub device's address, MAC and control URL. They must match the
     * arguments in startDevice and the rows checked in the end-to-end test. GW is the gateway
     * under test and CLOUD the cloud stub.
     */
    static final String IP = "127.0.0.13", MAC = "02:41:46:00:00:09", CTL = "http://127.0.0.13:8090";
    static final String GW = "http://127.0.0.1:10010", CLOUD = "http://127.0.0.1:18080";
    /**
     * The one stub process, started before all tests and destroyed after them. Only the end-to-end
     * test talks to it.
     */
    static Process device;

    @Autowired
    DeviceManageService deviceManageService;
    @Autowired
    SynDataService synDataService;
    @Autowired
    DeviceDOMapper deviceDOMapper;
    @Autowired
    JwtTokenService jwtTokenService;
    @Autowired
    RedisTemplate redisTemplate;
    @Autowired
    IotService iotService;
    @Autowired
    UserFaceDOMapper faceMapper;
    @Autowired
    AFController controller;
    @Autowired
    AFAccessHostMainAPI api;
    @Autowired
    CMDUtil cmdUtil;
    @Autowired
    TimeUtil timeUtil;

    @BeforeAll
    static void startDevice() throws Exception {
        // The stub gets the gateway URL, serial AFT1, its IP, MAC and control address. inheritIO
        // sends its output to the test console. start returns at once, before the stub is
        // listening.
        device = new ProcessBuilder("python3", "stubs/af/af_device.py", "--gateway", GW, "--sn", "AFT1", "--ip", IP,
                "--mac", MAC, "--ctl", IP + ":8090").inheritIO().start();
    }

    @AfterAll
    static void stopDevice() {
        device.destroy();
    }

    // HttpURLConnection: the stand-ins answer HTTP/1.0 and close, which a pooling client may trip over
    static String call(String method, String url, Object body, String token) throws Exception {
        // A new connection per call. When a token is given it goes in the
        // JwtTokenService.AUTHORIZATION header.
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        c.setRequestMethod(method);
        c.setRequestProperty("Content-Type", "application/json");
        if (token != null) {
            c.setRequestProperty(JwtTokenService.AUTHORIZATION, token);
        }
        if (body != null) {
            c.setDoOutput(true);
            // The body is fastjson text in UTF-8; the method set above is kept.
            c.getOutputStream().write(JSON.toJSONString(body).getBytes(StandardCharsets.UTF_8));
        }
        // Status 400 and above is read from the error stream, so error bodies come back as text
        // instead of throwing.
        try (InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /**
     * Polls up to 150 times, 200 ms apart, for about 30 s in all. Returns the first reply that
     * passes until. Otherwise it returns the last parsed reply, or null if every call failed, so
     * the caller's assertion shows the final state.
     */
    static JSONObject waitFor(String url, Predicate<JSONObject> until) throws Exception {
        JSONObject got = null;
        for (int i = 0; i < 150; i++) {
            try {
                got = JSON.parseObject(call("GET", url, null, null));
                if (until.test(got)) {
                    return got;
                }
            } catch (IOException notYet) {
                // the stand-in is still starting
            }
            Thread.sleep(200);
        }
        return got;
    }

    static JSONObject verify(String pin) throws Exception {
        // Posts {"pin": pin} to the stub's /verify. The reply carries the auth outcome and
        // door_opened.
        return JSON.parseObject(call("POST", CTL + "/verify", Collections.singletonMap("pin", pin), null));
    }

    @Test
    void deviceRegistersTakesUsersAndFacesAndIsVerified() throws Exception {
        // First wait for the stub's registered flag, then call initDevice for AFT1. Timezone "1"
        // appearing in the state shows the init commands reached the device.
        assertTrue(waitFor(CTL + "/state", s -> s.getBooleanValue("registered")).getBooleanValue("registered"));
        call("GET", GW + "/iclock/initDevice?SN=AFT1", null, null);
        JSONObject state = waitFor(CTL + "/state", s -> s.getJSONObject("timezones").containsKey("1"));
        assertEquals("1", state.getJSONObject("options").getString("AutoServerFunOn"));

        // The cache check runs before registering. The token for user "test" is what lets
        // /device/register accept the call.
        synDataService.checkCacheAndQz();
        String token = jwtTokenService.generateToken(new User(JwtTokenService.USER, "test"));
        JSONObject reg = JSON.parseObject(call("POST", GW + "/device/register", JSON.parseObject("{\"ip\":\"" + IP
                + "\",\"locationCodeId\":102,\"modelName\":\"AF_ACCESS_CONTROL\",\"modelVersion\":\"3.1.2\"}"), token));
        try {
            assertEquals(200, reg.getIntValue("code"), reg.toJSONString());
            // Device rows are keyed by MAC. The qz device id stored here must equal the id the
            // cloud stub holds for that MAC.
            DeviceDO dev = deviceDOMapper.selectByPrimaryKey(MAC);
            assertEquals("AFT1", dev.getSn());
            assertEquals(dev.getQzDeviceId(), JSON.parseObject(call("POST", CLOUD + "/device/get_device_with_mac?macAddress="
                    + MAC, null, null)).getJSONObject("data").getLong("id"));
            // the register sync puts the users of the device's location (302, 303) and 302's face on the device
            state = waitFor(CTL + "/state", s -> s.getJSONObject("faces").containsKey("302")
                    && "602".equals(s.getJSONObject("users").getJSONObject("302").getString("password")));
            assertEquals(Set.of("302", "303"), state.getJSONObject("users").keySet());
            assertEquals("1", state.getJSONObject("authorize").getJSONObject("302").getString("door"));

            // The driver is chosen from the model name and version stored on the row.
            IDeviceService driver = deviceManageService.getDeviceService(dev.getModelName(), dev.getModelVersion());
            UserForDeviceDO probe = new UserForDeviceDO();
            probe.setId(302L);
            // assertTimeoutPreemptively runs the call on another thread and fails after 20 s
            // instead of hanging. The expected list shows the device password "602" coming back in
            // avatarUrl.
            UserForDeviceDO got = assertTimeoutPreemptively(Duration.ofSeconds(20), () -> driver.getUserInfo(dev, probe));
            assertEquals(List.of("Han Meimei", "10000302", "602"), List.of(got.getName(), got.getSchoolCardNum(), got.getAvatarUrl()));
            assertEquals(2, assertTimeoutPreemptively(Duration.ofSeconds(20), () -> driver.getAllUser(dev)).size());

            // the face removed (as a face notice does) is gone from the device and its read-back; added again, it is back
            UserFaceDO face = faceMapper.selectByPrimaryKey(302L);
            // Deleting the face clears user 302's password and biophoto on the stub, and
            // getAllUserFace then reads back an empty list.
            iotService.iotDelUserFace(face, List.of(dev));
            state = waitFor(CTL + "/state", s -> "".equals(s.getJSONObject("users").getJSONObject("302").getString("password")));
            assertEquals("", state.getJSONObject("users").getJSONObject("302").getString("password"));
            assertFalse(state.getJSONObject("faces").containsKey("302"));
            assertEquals(List.of(), assertTimeoutPreemptively(Duration.ofSeconds(20), () -> driver.getAllUserFace(dev)));
            iotService.iotAddUserFace(face, List.of(dev));
            state = waitFor(CTL + "/state", s -> s.getJSONObject("faces").containsKey("302")
                    && "602".equals(s.getJSONObject("users").getJSONObject("302").getString("password")));
            assertEquals("602", state.getJSONObject("users").getJSONObject("302").getString("password"));
            // Door 1 must show one opening. A DateTime command must appear in the stub's command
            // log with return 0.
            assertTrue(driver.openDoor(dev, 1));
            assertTrue(driver.setTime(dev));
            Predicate<Object> clockSet = c -> ((JSONObject) c).getString("cmd").startsWith("SET OPTIONS DateTime=")
                    && ((JSONObject) c).getIntValue("return") == 0;
            state = waitFor(CTL + "/state", s -> s.getJSONObject("door").containsKey("1")
                    && s.getJSONArray("commands").stream().anyMatch(clockSet));
            assertEquals(1, state.getJSONObject("door").getJSONObject("1").getIntValue("count"));
            assertTrue(state.getJSONArray("commands").stream().anyMatch(clockSet), "device clock set");

            // a rule for students at this device all day every day, so the outcome does not depend on the hour
            call("POST", CLOUD + "/_stub/data/guardRules", JSON.parseObject("{\"schoolPeroidId\":499,\"title\":\"test\","
                    + "\"roleIds\":[5],\"userGroupIds\":[],\"userTypes\":[],\"deptIdList\":[],\"dayOfWeeks\":[1,2,3,4,5,6,7],"
                    + "\"timeBegin\":\"2024-09-01 00:00:00\",\"timeEnd\":\"2024-09-01 23:59:59\",\"deviceIds\":["
                    + dev.getQzDeviceId() + "],\"allowedPass\":true,\"enableFlag\":true}"), null);
            // Syncing pulls rule 499 from the cloud stub. Clearing the received records means the
            // entryRecords wait sees only this verification.
            synDataService.syncGuardRules();
            call("DELETE", CLOUD + "/_stub/received", null, null);
            // User 302 passes and opens the door, and a record for 302 at this device reaches the
            // cloud. User 303 is refused.
            JSONObject pass = verify("302");
            assertEquals("AUTH=SUCCESS", pass.getString("auth"));
            assertTrue(pass.getBooleanValue("door_opened"));
            JSONArray records = waitFor(CLOUD + "/_stub/received/entryRecords", r -> !r.getJSONArray("data").isEmpty()).getJSONArray("data");
            assertEquals(302, records.getJSONObject(0).getIntValue("userId"));
            assertEquals(dev.getQzDeviceId(), records.getJSONObject(0).getLong("deviceId"));
            assertEquals("AUTH=FAILED", verify("303").getString("auth"));
        } finally {
            // Undo in reverse: delete the rule and resync, remove the row, the Redis config key
            // and the cloud device, so a rerun starts with the device unregistered.
            call("DELETE", CLOUD + "/_stub/data/guardRules/499", null, null);
            synDataService.syncGuardRules();
            // not /device/delete/device: its queued clear asks the device for its users after the row is gone,
            // and getrequest sends nothing to a device without a row, so the queue thread waits forever
            deviceDOMapper.deleteByPrimaryKey(MAC);
            redisTemplate.delete("AF_PUSH_DEVICE_CONFIG:" + IP);
            call("DELETE", CLOUD + "/_stub/data/devices/" + MAC, null, null);
        }
    }

    // ---- rules ----

    static UserForDeviceDO user(long id, String name, String card) {
        // Null name or card leaves those fields unset.
        UserForDeviceDO u = new UserForDeviceDO();
        u.setId(id);
        u.setName(name);
        u.setSchoolCardNum(card);
        return u;
    }

    static List<String> queued(String sn) {
        List<String> out = new ArrayList<>();
        // Takes and removes the serial's list from CMD_MAP, so the next call starts empty. A
        // nine-digit id is replaced with N: "C:123456789:DATA…" becomes "C:N:DATA…". Other ids,
        // such as "${CmdID}", stay as they are.
        AFController.CMD_MAP.remove(sn).forEach(c -> out.add(c.replaceFirst("^C:\\d{9}:", "C:N:")));
        return out;
    }

    @Test
    void aQueryQueuedWhileTheControllerSendsACommandIsSentNext() throws Exception {
        DeviceDO dev = new DeviceDO();
        dev.setSn("RACE");
        dev.setIp("127.0.0.99");
        // setTime queues the clock command for RACE, so the first poll has something to send.
        api.setTime(dev);
        CompletableFuture<UserForDeviceDO> got = new CompletableFuture<>();
        // Holds the query the driver queues. It starts as "C:0:" so the finally block can still
        // split out id "0" if the mock never runs.
        String[] query = {"C:0:"};
        DeviceDOMapper rows = mock(DeviceDOMapper.class);
        // between the controller's read of the clock command and its removal, the driver asks for user 5
        when(rows.selectOne(any())).thenAnswer(read -> {
            List<String> sending = AFController.CMD_MAP.get("RACE");
            new Thread(() -> got.complete(api.getUserInfo(dev, user(5, null, null)))).start();
            // The wait ends when CMD_MAP holds a different list for RACE or the same list has
            // grown past one command.
            while (AFController.CMD_MAP.get("RACE") == sending && sending.size() == 1) {
                Thread.sleep(10);
            }
            query[0] = AFController.CMD_MAP.get("RACE").get(0);
            return dev;
        }).thenReturn(dev);
        Object mapper = ReflectionTestUtils.getField(controller, "deviceDOMapper");
        // The controller's mapper is replaced by reflection and restored in finally.
        ReflectionTestUtils.setField(controller, "deviceDOMapper", rows);
        try {
            // Poll order: the clock command, then the query, then "OK" for an empty queue, which
            // proves the clock command was not resent.
            assertTrue(controller.getRequest("RACE").contains(":SET OPTIONS DateTime="));
            assertEquals(query[0], controller.getRequest("RACE"));
            assertEquals("OK", controller.getRequest("RACE"), "the clock command is sent once");
            // The id is the second colon-separated field of "C:<id>:…".
            String id = query[0].split(":")[1];
            // Feeds a user record for pin 5 as the device would, then reports Return=1 for the
            // same id. That ends the driver's wait, and password 31 comes back as avatarUrl.
            controller.querydata("user uid=1\tcardno=123\tpin=5\tpassword=31\tname=Tom\tdisable=0\r\n", "RACE", "1", "user", "tabledata", id);
            controller.deviceCmd("ID=" + id + "&Return=1&CMD=DATA QUERY", "RACE");
            assertEquals("31", got.get(5, TimeUnit.SECONDS).getAvatarUrl());
        } finally {
            ReflectionTestUtils.setField(controller, "deviceDOMapper", mapper);
            AFController.CMD_MAP.remove("RACE");
            if (!got.isDone()) {
                // A "-1" result for the query's id lets a still-waiting driver thread return
                // instead of blocking later tests.
                AFController.CMD_RESULT.put(query[0].split(":")[1], "-1");  // ends the driver's wait
            }
        }
    }

    @Test
    void commandsQueuedOrPolledAtOnceAreEachSentOnce() throws Exception {
        DeviceDO dev = new DeviceDO();
        dev.setSn("ATONCE");
        dev.setIp("127.0.0.98");
        // while addUser holds the device's list, a door opening and a user query are queued ahead of it
        CompletableFuture<UserForDeviceDO> asked = new CompletableFuture<>();
        int[] calls = {0};
        // The first getName call, made while addUser builds its commands, queues a door opening
        // and starts a query for user 7 on another thread. It then waits up to 100 × 20 ms = 2 s
        // for DATA QUERY to appear in the list.
        UserForDeviceDO ann = new UserForDeviceDO() {
            @Override
            public String getName() {
                if (calls[0]++ == 0) {
                    api.openDoor(dev, 1);
                    new Thread(() -> asked.complete(api.getUserInfo(dev, user(7, null, null)))).start();
                    for (int i = 0; i < 100 && !AFController.CMD_MAP.get("ATONCE").toString().contains("DATA QUERY"); i++) {
                        try {
                            Thread.sleep(20);
                        } catch (InterruptedException e) {
                            throw new IllegalStateException(e);
                        }
                    }
                }
                return "Ann";
            }
        };
        ann.setId(8L);
        DeviceDOMapper rows = mock(DeviceDOMapper.class);
        Object mapper = ReflectionTestUtils.getField(controller, "deviceDOMapper");
        try {
            // Four commands are expected: the query and door opening queued during getName come
            // first, then Ann's user record and her authorization for Pin=8.
            api.addUser(dev, List.of(ann));
            List<String> cmds = new ArrayList<>(AFController.CMD_MAP.get("ATONCE"));
            assertEquals(4, cmds.size(), cmds.toString());
            assertTrue(cmds.get(0).contains("DATA QUERY") && cmds.get(1).contains("CONTROL DEVICE")
                    && cmds.get(2).contains("Name=Ann") && cmds.get(3).contains("userauthorize Pin=8"), cmds.toString());
            // Answering the query's id with "-1" makes getUserInfo return null, checked on the
            // next line.
            AFController.CMD_RESULT.put(cmds.get(0).split(":")[1], "-1");
            assertNull(asked.get(5, TimeUnit.SECONDS));

            // two polls at once: the second one, while the first looks up the device, reads the same command
            String[] second = new String[1];
            // The first lookup starts a nested poll, which takes the query. The outer poll then
            // gets "OK" rather than the same command again, and the next poll gets the door
            // command.
            when(rows.selectOne(any())).thenAnswer(read -> {
                second[0] = controller.getRequest("ATONCE");
                return dev;
            }).thenReturn(dev);
            ReflectionTestUtils.setField(controller, "deviceDOMapper", rows);
            String first = controller.getRequest("ATONCE");
            assertEquals(List.of(cmds.get(0), "OK", cmds.get(1)), List.of(second[0], first, controller.getRequest("ATONCE")));
        } finally {
            ReflectionTestUtils.setField(controller, "deviceDOMapper", mapper);
            AFController.CMD_MAP.remove("ATONCE");
        }
    }

    @Test
    void aQueryTheDeviceNeverAnswersEndsAsADeviceError() {
        DeviceDO dev = new DeviceDO();
        dev.setSn("SILENT");
        // The field is set on the unwrapped target, since the Spring proxy in api does not carry
        // it. A 300 ms timeout keeps the test short.
        Object target = AopTestUtils.getTargetObject(api);
        Object timeout = ReflectionTestUtils.getField(target, "queryTimeout");
        ReflectionTestUtils.setField(target, "queryTimeout", 300L);
        try {
            // With no device answering, getUserInfo returns null and getAllUser an empty list,
            // both well within 10 s.
            assertNull(assertTimeoutPreemptively(Duration.ofSeconds(10), () -> api.getUserInfo(dev, user(5, null, null))));
            assertEquals(List.of(), assertTimeoutPreemptively(Duration.ofSeconds(10), () -> api.getAllUser(dev)));
        } finally {
            ReflectionTestUtils.setField(target, "queryTimeout", timeout);
            AFController.CMD_MAP.remove("SILENT");
        }
    }

    @Test
    void commandTextForEachOperation() {
        DeviceDO dev = new DeviceDO();
        dev.setSn("RULES");
        // A user with no card is queued with CardNo=0000000 and an empty password, followed by an
        // authorize record for timezone 1 and door 1.
        api.addUser(dev, List.of(user(5, "Tom", null)));
        assertEquals(List.of("C:N:DATA UPDATE user CardNo=0000000\tPin=5\tPassword=\tGroup=1\tStartTime=0\tEndTime=0\tName=Tom\ttPrivilege=0\r\n\r\n",
                "C:N:DATA UPDATE userauthorize Pin=5\tAuthorizeTimezoneId=1\tAuthorizeDoorId=1\r\n\r\n"), queued("RULES"));
        CacheUserAndDeviceUserModel change = new CacheUserAndDeviceUserModel();
        change.setCacheUser(user(5, "Tim", "456"));
        api.changeUser(dev, List.of(change));
        api.delUser(dev, List.of(user(6, "Ann", null)));
        UserFaceDO face = new UserFaceDO();
        face.setUserId(5L);
        api.delFace(dev, List.of(face));
        api.openDoor(dev, 1);
        api.setTime(dev);
        // The door command comes first and keeps its literal ${CmdID} placeholder. After it come
        // the change and the delete. delFace yields two commands: a biophoto delete and a password
        // clear. The clock command is last.
        List<String> cmds = queued("RULES");
        assertEquals("C:${CmdID}:CONTROL DEVICE 01010105\r\n\r\n", cmds.get(0));
        assertEquals(List.of("C:N:DATA UPDATE user Pin=5\tCardNo=456\tName=Tim\r\n\r\n", "C:N:DATA DELETE user Pin=6\r\n\r\n",
                "C:N:DATA DELETE biophoto PIN=5\r\n\r\n", "C:N:DATA UPDATE user Pin=5\tPassword=\r\n\r\n"), cmds.subList(1, 5));
        assertTrue(cmds.get(5).matches("C:N:SET OPTIONS DateTime=\\d+\r\n\r\n"), cmds.get(5));
        // Size equals the length of the content string, here 4.
        assertEquals("C:7:DATA UPDATE biophoto PIN=5\tType=9\tSize=4\tContent=QUJD\tFormat=0\r\n\r\n",
                cmdUtil.UPDATE_USER_FACE("7", "5", "QUJD"));
        assertEquals("C:8:DATA UPDATE user Pin=5\tPassword=31\r\n\r\n", cmdUtil.UPDATE_USER_PWD("8", "5", "31"));
        assertEquals("C:9:DATA QUERY tablename=user,fielddesc=*,filter=Pin=5\r\n\r\n", cmdUtil.FIND_USER_BY_PIN("9", "5"));
        assertEquals("C:9:DATA QUERY tablename=user,fielddesc=*,filter=*\r\n\r\n", cmdUtil.ALL_USER_INFO("9"));
    }

    @Test
    void deviceTimeCountsSecondsFrom2000WithThirtyOneDayMonths() {
        // Trace for 2024-03-05 10:20:30 with 31-day months: (24×12+2)×31 + 4 = 8994 days, which is
        // 777081600 s. Adding 36000 + 1200 + 30 gives 777118830.
        assertEquals(0, (int) ReflectionTestUtils.invokeMethod(timeUtil, "time", 2000, 1, 1, 0, 0, 0));
        assertEquals(777118830, (int) ReflectionTestUtils.invokeMethod(timeUtil, "time", 2024, 3, 5, 10, 20, 30));
        // The time reply carries the device-time number and a fixed +0800 server zone.
        assertTrue(controller.rtdata("time").matches("DateTime=\\d+,ServerTZ=\\+0800"));
    }

    @Test
    void userRecordsAndOptionsAreParsed() {
        // Records are split on CRLF, and each record into tab-separated key=value pairs. Empty
        // values such as cardno= stay as empty strings.
        ArrayList<AFUser> list = controller.castUserList(
                "user uid=1\tcardno=123\tpin=5\tpassword=31\tname=Tom\tdisable=0\r\nuser uid=2\tcardno=\tpin=6\tpassword=\tname=Ann\tdisable=0\r\n");
        assertEquals(2, list.size());
        AFUser tom = list.get(0);
        assertEquals(List.of("1", "123", "5", "31", "Tom"), List.of(tom.getUid(), tom.getCardNo(), tom.getPin(), tom.getPassword(), tom.getName()));
        assertEquals(List.of("", ""), List.of(list.get(1).getCardNo(), list.get(1).getPassword()));
        // Parses the "{k=v, k=v}" form that Map.toString produces.
        Map<String, Object> opts = AFAccessHostMainAPI.strCastMap("{IPAddress=127.0.0.13, MAC=02:41:46:00:00:09, SN=AFT1}");
        assertEquals(List.of(IP, MAC, "AFT1"), List.of(opts.get("IPAddress"), opts.get("MAC"), opts.get("SN")));
        // A piece without "=", here "bad", is dropped.
        assertEquals(Collections.singletonMap("pin", "5"), controller.stringKVtoMap("pin=5\tbad", "\t"));
    }
}
