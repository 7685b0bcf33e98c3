/*
 * Tests the face-terminal driver (found as HK_ACCESS_CONTROL 2.0), the gateway's remote-check HTTP
 * endpoints and one SDK callback. It also provides the static helpers that HikAccessHostNvrTest
 * imports. device() sends a text command through the native library and returns its reply, and
 * most assertions read the "state" reply, often one line at a time through cardLine(). terminal()
 * builds a record, activeTerminal() reads and activates it, and registered() adds the database
 * rows, Redis flags and rule that entry and remote-check decisions need. failed() inspects the
 * notify service's failure list, while post(), check() and event() call the gateway over HTTP on
 * port 10010.
 */
package link.qingzhou.hik;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.sun.jna.Library;
import com.sun.jna.Memory;
import com.sun.jna.Native;
import com.sun.jna.NativeLong;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;

import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

import link.qingzhou.bo.IdNameBO;
import link.qingzhou.RemoteCheckController;
import link.qingzhou.bo.UserFaceBO;
import link.qingzhou.callback.FRemoteCfgCallBackCardSet;
import link.qingzhou.constants.ChangeTypeEnum;
import link.qingzhou.core.HCNetSDKExt;
import link.qingzhou.core.HCNetSDKPath;
import link.qingzhou.device.service.DeviceManageService;
import link.qingzhou.device.service.SynDataService;
import link.qingzhou.dto.CacheUserAndDeviceUserModel;
import link.qingzhou.entity.DeviceDO;
import link.qingzhou.entity.GuardRuleDO;
import link.qingzhou.entity.NVRFaceLibInfo;
import link.qingzhou.entity.NotifyMessageDO;
import link.qingzhou.entity.UserFaceDO;
import link.qingzhou.entity.UserForDeviceDO;
import link.qingzhou.entity.UserLocationDO;
import link.qingzhou.gateway.notify.EntryReporterService;
import link.qingzhou.gateway.notify.IDeviceService;
import link.qingzhou.gateway.notify.INotifyService;
import link.qingzhou.mapper.DeviceDOMapper;
import link.qingzhou.mapper.GuardRuleDOMapper;
import link.qingzhou.mapper.UserFaceDOMapper;
import link.qingzhou.mapper.UserForDeviceDOMapper;
import link.qingzhou.mapper.UserLocationDOMapper;
import link.qingzhou.service.HkNetDeviceService;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.context.ApplicationContext;
import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.test.util.ReflectionTestUtils;

/**
 * The HK face terminal driver (HKDeviceMainAPI, found by DeviceManageService as HK_ACCESS_CONTROL 2.0) against the
 * SDK stand-in library (stubs/hcnetsdk, the device in stubs/hcnetsdk/device.conf): each job, and its effect in the
 * device's state. Device commands go in-process through the library's HIKSTUB_Command. Then the rules these rest
 * on: status handling of the remote-config sessions, ISAPI answers read as XML or JSON, the remote-check decision.
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.DEFINED_PORT)
class HikFaceTerminalTest {
    /**
     * The MAC that getDeviceInfo reads from the device. It keys the device row, the Redis
     * activation flag and the final delete.
     */
    static final String MAC = "0a:1b:2c:3d:04:5e";
    /**
     * The qz id that the guard rule names and that reported entries are matched against.
     */
    static final long QZ_ID = 9502L;
    /**
     * The location bound to every registered user.
     */
    static final long LOCATION = 9102L;

    /**
     * JNA mapping of one extra export. It writes its reply into out, which is at most outLen
     * bytes, and returns the number of bytes written.
     */
    interface Stub extends Library {
        int HIKSTUB_Command(String cmd, byte[] out, int outLen);
    }

    /**
     * Loaded on first use and shared by both test classes through device().
     */
    static Stub stub;

    @Autowired
    DeviceManageService deviceManageService;
    @Autowired
    DeviceDOMapper deviceMapper;
    @Autowired
    UserForDeviceDOMapper userMapper;
    @Autowired
    UserFaceDOMapper faceMapper;
    @Autowired
    UserLocationDOMapper locationMapper;
    @Autowired
    GuardRuleDOMapper ruleMapper;
    @Autowired
    INotifyService notifyService;
    @Autowired
    SynDataService synDataService;
    @Autowired
    RedisTemplate redisTemplate;

    @Autowired
    ApplicationContext context;

    /** The sync the program starts with rewrites the user tables: let it finish before a test writes its own. */
    @BeforeEach
    void afterTheStartupSync() throws InterruptedException {
        waitForStartupSync(context);
    }

    /**
     * Sleeps until 5 s after the context started. Math.max turns a deadline already passed into no
     * wait, since Thread.sleep rejects negative values. For example, a context started 3 s ago
     * gives a 2 s sleep.
     */
    static void waitForStartupSync(ApplicationContext context) throws InterruptedException {
        Thread.sleep(Math.max(0, context.getStartupDate() + 5000 - System.currentTimeMillis()));
    }

    static String device(String cmd) {
        if (stub == null) {
            stub = Native.load(HCNetSDKPath.dllPath, Stub.class);
        }
        // Only the first n bytes are decoded, as UTF-8, because the state includes names outside
        // ASCII.
        byte[] out = new byte[60000];
        int n = stub.HIKSTUB_Command(cmd, out, out.length);
        return new String(out, 0, n, StandardCharsets.UTF_8);
    }

    /**
     * Returns null when the device holds no such card. The delete tests depend on this.
     */
    static String cardLine(String cardNo) {
        return Arrays.stream(device("state").split("\n")).filter(l -> l.startsWith("card " + cardNo + " "))
                .findFirst().orElse(null);
    }

    IDeviceService api() {
        return deviceManageService.getDeviceService("HK_ACCESS_CONTROL", "2.0");
    }

    /**
     * No MAC or serial is set here; getDeviceInfo fills in the MAC, serial, model and name read
     * from the device.
     */
    static DeviceDO terminal(int verifyModel) {
        DeviceDO dev = new DeviceDO();
        dev.setIp("127.0.0.31");
        dev.setModelName("HK_ACCESS_CONTROL");
        dev.setModelVersion("2.0");
        dev.setConfig("{\"username\":\"admin\",\"password\":\"admin12345\",\"port\":\"8000\",\"verifyModel\":" + verifyModel
                + ",\"supportFace\":true,\"supportCard\":true,\"supportTemp\":true}");
        return dev;
    }

    /** Reads the device (serial, MAC) and logs in, in the given verify model. */
    DeviceDO activeTerminal(int verifyModel) {
        DeviceDO dev = terminal(verifyModel);
        assertEquals(0, api().getDeviceInfo(dev));
        api().logout(dev);
        assertTrue(api().activeDevice(dev));
        return dev;
    }

    /**
     * Each user gets exactly one role. When the card is null, the device stores the user under
     * card "ID" plus the id, for example ID9312.
     */
    static UserForDeviceDO user(long id, String name, String card, long role, int stuStatus) {
        UserForDeviceDO u = new UserForDeviceDO();
        u.setId(id);
        u.setName(name);
        u.setSchoolCardNum(card);
        IdNameBO r = new IdNameBO();
        r.setId(role);
        u.setRoles(Collections.singletonList(r));
        u.setStuStatus(stuStatus);
        return u;
    }

    /** The device as registered (in Redis, activated), its users bound to its location, and a rule letting them in. */
    DeviceDO registered(DeviceDO dev, UserForDeviceDO... users) throws Exception {
        // Marks both the gateway's MAC and the device's MAC as activated in Redis, then stores
        // each user with the location and adds rule 9401 for QZ_ID only. The returned record is
        // the same object that was passed in.
        dev.setQzDeviceId(QZ_ID);
        dev.setLocationCodeId(LOCATION);
        dev.setLoginStatus(true);
        dev.setOnline(true);
        deviceMapper.insert(dev);
        redisTemplate.opsForValue().set("t_device_activate:" + INotifyService.getMac(), true);
        redisTemplate.opsForValue().set("t_device_activate:" + MAC, true);
        for (UserForDeviceDO u : users) {
            userMapper.insert(u);
            UserLocationDO loc = new UserLocationDO();
            loc.setUserId(u.getId());
            loc.setLocationList(Collections.singletonList(LOCATION));
            locationMapper.insert(loc);
        }
        GuardRuleDO rule = new GuardRuleDO();
        rule.setSchoolPeroidId(9401L);
        rule.setRoleIds(Arrays.asList(5L, 6L));
        rule.setDayOfWeeks(Arrays.asList(1, 2, 3, 4, 5, 6, 7));
        rule.setTimeBegin(new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse("2024-09-01 00:00:00"));
        rule.setTimeEnd(new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse("2024-09-01 23:59:59"));
        rule.setDeviceIds(Collections.singletonList(QZ_ID));
        rule.setAllowedPass(true);
        rule.setEnableFlag(true);
        ruleMapper.insert(rule);
        return dev;
    }

    /**
     * Runs once after all tests. Only the device row and rule 9401 are removed.
     */
    @AfterAll
    static void forgetDevice(@Autowired DeviceDOMapper deviceMapper, @Autowired GuardRuleDOMapper ruleMapper) {
        deviceMapper.deleteByPrimaryKey(MAC);
        ruleMapper.deleteByPrimaryKey(9401L);
    }

    @Test
    void readsTheDeviceAndSetsTheRemoteCheckUrlsOnActivation() {
        DeviceDO dev = terminal(1);
        assertEquals(0, api().getDeviceInfo(dev));
        assertEquals(MAC, dev.getMac());
        assertEquals("DS-K1T671M0120200101E12345678", dev.getSn());
        assertEquals("DS-K1T671M", dev.getModel());
        assertEquals("gate-1", dev.getName());
        DeviceDO wrong = terminal(1);
        wrong.setConfig("{\"username\":\"admin\",\"password\":\"x\",\"port\":\"8000\"}");
        // A wrong password gives -2, where success gives 0.
        assertEquals(-2, api().getDeviceInfo(wrong));

        api().logout(dev);
        assertTrue(api().activeDevice(dev));
        // the serial starts with hk.AccessControllerEvent_SN_START: event mode, device events posted to this gateway
        assertTrue(device("state").contains("httpHosts http://" + link.qingzhou.commons.utils.IpUtil.getConnectionIp()
                + ":10010/httpserver/event/remoteCheck"), device("state"));
        // After logout, setTime fails, so it needs a live session.
        assertTrue(api().logout(dev));
        assertFalse(api().setTime(dev));
    }

    @Test
    void cardsAreAddedTypedChangedReadAndDeleted() {
        DeviceDO dev = activeTerminal(0);
        UserForDeviceDO a = user(9311L, "Card A", "9300311", 6, 1);
        UserForDeviceDO b = user(9312L, "Card B", null, 5, 1);
        assertTrue(api().addUser(dev, Arrays.asList(a, b)));
        // A user with a card number is stored under that card with type=1.
        assertTrue(cardLine("9300311").contains("emp=9311 name=Card A type=1"), cardLine("9300311"));
        assertNotNull(cardLine("ID9312"));

        // With false, the card type changes from 1 to 3.
        assertTrue(api().setCardType(dev, Collections.singletonList(b), false));
        assertTrue(cardLine("ID9312").contains("type=3"), cardLine("ID9312"));

        assertEquals("Card A", api().getUserInfo(dev, a).getName());
        Set<Long> ids = api().getAllUser(dev).stream().map(UserForDeviceDO::getId).collect(Collectors.toSet());
        assertTrue(ids.containsAll(Arrays.asList(9311L, 9312L)), ids.toString());

        UserForDeviceDO renamed = user(9311L, "Card A2", "9300311", 6, 1);
        CacheUserAndDeviceUserModel change = new CacheUserAndDeviceUserModel();
        change.setCacheUser(renamed);
        change.setDeviceUser(api().getUserInfo(dev, a));
        // The change pairs the new record with the one read from the device. The card keeps its
        // number and takes the new name.
        assertTrue(api().changeUser(dev, Collections.singletonList(change)));
        assertTrue(cardLine("9300311").contains("name=Card A2"), cardLine("9300311"));

        assertTrue(api().delUser(dev, Arrays.asList(renamed, b)));
        assertNull(cardLine("9300311"));
        assertNull(cardLine("ID9312"));
    }

    @Test
    void facesAreFetchedFromTheGatewaySavedReadAndDeleted() {
        DeviceDO dev = activeTerminal(0);
        List<UserForDeviceDO> users = Arrays.asList(user(9321L, "Face A", null, 6, 1), user(9322L, "Face B", null, 6, 1));
        List<UserFaceDO> faces = new ArrayList<>();
        long faceId = 100;
        for (UserForDeviceDO u : users) {
            userMapper.insert(u);
            UserFaceBO bo = new UserFaceBO();
            bo.setId(faceId--);
            bo.setUserId(u.getId());
            bo.setUpdateTime(new Date());
            bo.setFacePath("stubs/cloud/faces/user301.jpg");
            bo.setUserfaceImg("http://127.0.0.1:10010/device/face/" + u.getId());
            UserFaceDO face = new UserFaceDO();
            face.setUserId(u.getId());
            face.setUserFaceBOList(Collections.singletonList(bo));
            faceMapper.insert(face);
            faces.add(face);
        }
        assertTrue(api().addUser(dev, users));
        assertTrue(api().saveFace(dev, faces));
        // ids 100 then 99 go into the 8-byte card password one after the other
        assertTrue(cardLine("ID9321").contains("password=100 face=972"), cardLine("ID9321"));
        assertTrue(cardLine("ID9322").contains("password=99 face=972"), cardLine("ID9322"));

        UserFaceDO one = api().getUserFaceInfo(dev, users.get(1));
        assertEquals(99L, one.getUserFaceBOList().get(0).getId());
        assertTrue(api().getAllUserFace(dev).stream().anyMatch(f -> f.getUserId() == 9321L
                && f.getUserFaceBOList().get(0).getId() == 100L));

        assertTrue(api().delFace(dev, faces));
        // Deleting a face empties the password and sets face=0, and afterwards the face can no
        // longer be read back.
        assertTrue(cardLine("ID9321").endsWith("password= face=0"), cardLine("ID9321"));
        assertNull(api().getUserFaceInfo(dev, users.get(0)));
        api().delUser(dev, users);
    }

    @Test
    void setsTheDeviceClock() {
        DeviceDO dev = activeTerminal(0);
        // Moves the device clock back by 3600, so the assertion only passes if setTime wrote the
        // current time. The comparison is at minute resolution, so the seconds taken do not
        // matter.
        device("clock -3600");
        assertTrue(api().setTime(dev));
        String now = LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm"));
        assertTrue(device("state").contains("clock " + now), device("state"));
    }

    @Test
    void cardSwipeBecomesAnEntryRecordWithTheTemperature() throws Exception {
        DeviceDO dev = registered(activeTerminal(0), user(9331L, "Swipe A", "9300331", 6, 1));
        // The user is reloaded from the database before being added to the device, so the device
        // gets the stored record.
        api().addUser(dev, Collections.singletonList(userMapper.selectByPrimaryKey(9331L)));
        List<NotifyMessageDO> seen = new CopyOnWriteArrayList<>();
        EntryReporterService spy = new EntryReporterService() {
            public void report(NotifyMessageDO m) {
                seen.add(m);
            }

            public void report(String url, NotifyMessageDO m) {
            }
        };
        // The same spy listens for entries and for temperatures. The entry is matched by card
        // number and device id, and the temperature by user id and value.
        notifyService.addEntryCallBack(spy);
        notifyService.addTempCallBack(spy);

        // The command returns only after the event has been handled, so the assertions that follow
        // do not poll.
        assertEquals("raised 0x5002\n", device("swipe 9300331 1 36.6"));
        assertTrue(seen.stream().anyMatch(m -> "9300331".equals(m.getCardNum()) && m.getDeviceDO().getQzDeviceId() == QZ_ID));
        assertTrue(seen.stream().anyMatch(m -> Long.valueOf(9331L).equals(m.getUserId()) && Float.valueOf(36.6f).equals(m.getTempF())));
    }

    @Test
    void remoteCheckFromTheDeviceOpensForAUserWithAccessOnly() throws Exception {
        // Verify model 1 makes the terminal ask the gateway through remote check. The "remote"
        // command returns the gateway's JSON answer.
        DeviceDO dev = registered(activeTerminal(1), user(9341L, "Check A", "9300341", 6, 1));
        api().addUser(dev, Collections.singletonList(userMapper.selectByPrimaryKey(9341L)));

        assertTrue(device("remote 9300341 36.5").contains("\"checkResult\":\"success\""));
        assertTrue(device("state").contains("lastRemoteCheck card 9300341"));
    }

    // ---- rules ----

    static boolean failed(INotifyService notify, String type, String key, int code) {
        return notify.getFailList().stream().anyMatch(f -> type.equals(f.getType()) && key.equals(f.getUserKey())
                && f.getFailCode() == code);
    }

    @Test
    void remoteConfigSessionsRecordWhatTheDeviceRefuses() {
        DeviceDO dev = activeTerminal(0);
        UserForDeviceDO ghost = user(9351L, "Ghost", "9300351", 6, 1);
        // The ghost user is never added, so the device has no card for it.
        assertNull(api().getUserInfo(dev, ghost));
        api().delUser(dev, Collections.singletonList(ghost));
        assertTrue(failed(notifyService, INotifyService.Fail.USER, "9300351", 10));
        // setCardType still returns true, but the refusal is recorded against the card with code
        // 1002.
        assertTrue(api().setCardType(dev, Collections.singletonList(ghost), true));
        assertTrue(failed(notifyService, INotifyService.Fail.USER, "9300351", 1002));

        UserForDeviceDO text = user(9352L, "Not a JPEG", null, 6, 1);
        userMapper.insert(text);
        userMapper.insert(ghost);
        api().addUser(dev, Collections.singletonList(text));
        List<UserFaceDO> faces = new ArrayList<>();
        for (UserForDeviceDO u : Arrays.asList(ghost, text)) {
            UserFaceBO bo = new UserFaceBO();
            bo.setId(u.getId());
            bo.setUserId(u.getId());
            bo.setUpdateTime(new Date());
            // The ghost has a real JPEG but no card on the device, and is recorded with FACE code
            // 2 under its card number. The other user has a card but a non-JPEG file, and is
            // recorded with code 3 under ID9352, leaving that card with no face.
            bo.setFacePath(u == ghost ? "stubs/cloud/faces/user301.jpg" : "stubs/hcnetsdk/device.conf");
            bo.setUserfaceImg("http://127.0.0.1:10010/device/face/" + u.getId());
            UserFaceDO face = new UserFaceDO();
            face.setUserId(u.getId());
            face.setSchoolCardNum(u.getSchoolCardNum());
            face.setUserFaceBOList(Collections.singletonList(bo));
            faceMapper.insert(face);
            faces.add(face);
        }
        api().saveFace(dev, faces);
        assertTrue(failed(notifyService, INotifyService.Fail.FACE, "9300351", 2));
        assertTrue(failed(notifyService, INotifyService.Fail.FACE, "ID9352", 3));
        assertTrue(cardLine("ID9352").endsWith("password= face=0"), cardLine("ID9352"));
        api().delUser(dev, Collections.singletonList(text));
    }

    @Test
    void userJobsFailWhenTheDeviceRefusesACard() {
        DeviceDO dev = activeTerminal(0);
        UserForDeviceDO a = user(9381L, "Refused A", "9300381", 6, 1);
        assertTrue(api().addUser(dev, Collections.singletonList(a)));
        // the device keeps one card per employee number, and cannot delete a card it does not have
        assertFalse(api().addUser(dev, Collections.singletonList(user(9381L, "Refused A", "9300382", 6, 1))));
        assertNull(cardLine("9300382"));
        assertTrue(api().delUser(dev, Collections.singletonList(a)));
        // Deleting the already deleted card returns false.
        assertFalse(api().delUser(dev, Collections.singletonList(a)));
    }

    @Test
    void aCardStatusReplyNamesItsCardFromTheStatusStruct() {
        FRemoteCfgCallBackCardSet callBack = new FRemoteCfgCallBackCardSet(2);
        callBack.setChangeType(ChangeTypeEnum.TYPE_CHANGE);
        // the SDK's status reply for a card: status, error code, card number, and no more bytes
        Memory reply = new Memory(new HCNetSDKExt.REMOTECONFIGSTATUS_CARD().size());
        reply.clear();
        reply.setInt(0, 1002);
        reply.setInt(4, 301);
        reply.setString(8, "9300391");
        callBack.invoke(0, reply, (int) reply.size(), null);
        // The failure is recorded under the card number with the status, 1002, as its code, not
        // the error code.
        assertTrue(failed(notifyService, INotifyService.Fail.USER, "9300391", 1002));
    }

    @Test
    void isapiAnswersAreReadAsXmlOrJson() throws Exception {
        HkNetDeviceService sdk = new HkNetDeviceService();
        int login = sdk.loginDevice("127.0.0.31", "8000", "admin", "admin12345");
        // The two ISAPI setup calls must succeed, and a PUT with an XML body still comes back as a
        // JSON object.
        assertEquals(1, sdk.setCallBackUrl(login));
        assertTrue(sdk.setAcsCfg(login));
        JSONObject status = (JSONObject) sdk.commonXmlSend(login, "PUT /ISAPI/Event/notification/httpHosts",
                "<HttpHostNotificationList/>").getData();
        assertEquals("1", status.getString("statusCode"));

        // A library name containing & checks that the name survives the XML request and answer.
        assertTrue(sdk.newFaceLib(login, "rules & lib"));
        List<NVRFaceLibInfo> libs = sdk.getNvrFaceLibs(login);
        assertTrue(libs.stream().anyMatch(l -> "路人库".equals(l.getName())), libs.toString());
        NVRFaceLibInfo made = libs.stream().filter(l -> "rules & lib".equals(l.getName())).findFirst().orElse(null);
        assertNotNull(made.getFDID());
        // A new, empty library gives null rather than an empty list.
        assertNull(sdk.getNvrAllFaceByLib(login, "rules & lib", 1, 100));
        assertTrue(sdk.delNvrFaceLibs(login, made));
        // Deleting the same library again fails.
        assertFalse(sdk.delNvrFaceLibs(login, made));
        sdk.getHcNetSDK().NET_DVR_Logout_V30(new NativeLong(login));
    }

    static String post(String path, String type, String body) throws Exception {
        // Sends to the gateway's own server on port 10010 and returns the raw body, whatever the
        // status code.
        HttpRequest req = HttpRequest.newBuilder(URI.create("http://127.0.0.1:10010" + path)).header("Content-Type", type)
                .POST(HttpRequest.BodyPublishers.ofString(body)).build();
        return HttpClient.newHttpClient().send(req, HttpResponse.BodyHandlers.ofString()).body();
    }

    static JSONObject check(String sn, String userNo, int temperatureAbnormal) throws Exception {
        // The card number is the user number with a "c" in front. Only the RemoteCheck object of
        // the answer is returned.
        String body = "{\"serialNo\":7,\"sn\":\"" + sn + "\",\"userNo\":\"" + userNo + "\",\"cardNo\":\"c" + userNo
                + "\",\"name\":\"N\",\"temperature\":\"36.4\",\"temperatureAbnormal\":" + temperatureAbnormal + "}";
        return JSON.parseObject(post("/httpserver/remoteCheck", "application/json", body)).getJSONObject("RemoteCheck");
    }

    static String event(String mac, String type, String employeeNo, boolean abnormal) throws Exception {
        // The JSON goes in as the single multipart field AccessControllerEvent, between boundaries
        // "b".
        String json = "{\"macAddress\":\"" + mac + "\",\"eventType\":\"" + type + "\",\"AccessControllerEvent\":{"
                + "\"remoteCheck\":true,\"serialNo\":8,\"name\":\"N\",\"cardNo\":\"c\",\"employeeNoString\":\""
                + employeeNo + "\",\"currTemperature\":38.0,\"isAbnomalTemperature\":" + abnormal + "}}";
        String body = "--b\r\nContent-Disposition: form-data; name=\"AccessControllerEvent\"\r\n\r\n" + json + "\r\n--b--\r\n";
        return post("/httpserver/event/remoteCheck", "multipart/form-data; boundary=b", body);
    }

    @Test
    void remoteCheckPassesOnlyAKnownUserWithAccessAndANormalTemperature() throws Exception {
        DeviceDO dev = terminal(1);
        dev.setMac(MAC);
        // The serial ends in E12345678, and check() identifies the device by that suffix.
        dev.setSn("DS-K1T671M0120200101E12345678");
        registered(dev, user(9361L, "R A", "9300361", 6, 1), user(9362L, "R B", "9300362", 5, 0));

        // 9361 (role 6, status 1) passes, and the prompt is the name followed by a fixed suffix.
        // 9362 (role 5, status 0) fails.
        JSONObject pass = check("E12345678", "9361", 0);
        assertEquals("success", pass.getString("checkResult"));
        assertEquals("N请通行", pass.getJSONObject("info").getString("prompts"));
        assertEquals("failed", check("E12345678", "9362", 0).getString("checkResult"));
        // An unknown user number gets the same prompt as a known user checked against an unknown
        // serial.
        assertEquals("陌生人", check("E12345678", "424242", 0).getJSONObject("info").getString("prompts"));
        assertEquals("体温过高", check("E12345678", "9361", 1).getJSONObject("info").getString("prompts").substring(0, 4));
        assertEquals("陌生人", check("NOT-THIS-ONE", "9361", 0).getJSONObject("info").getString("prompts"));

        // A heartbeat event and the heartbeat endpoint answer with the same fixed text, not a
        // RemoteCheck object.
        assertEquals("hello word", event(MAC, "heartBeat", "", false));
        assertEquals("success", JSON.parseObject(event(MAC, "AccessControllerEvent", "9361", false))
                .getJSONObject("RemoteCheck").getString("checkResult"));
        assertEquals("体温异常禁止通行", JSON.parseObject(event(MAC, "AccessControllerEvent", "9361", true))
                .getJSONObject("RemoteCheck").getString("info"));
        // An event from an unknown MAC is answered like one from an unknown user.
        assertEquals("陌生人", JSON.parseObject(event("02:00:00:00:00:99", "AccessControllerEvent", "9361", false))
                .getJSONObject("RemoteCheck").getString("info"));
        assertEquals("hello word", post("/httpserver/heartbeat", "application/x-www-form-urlencoded", "sn=E12345678&timestamp=1"));
    }

    @Test
    void remoteCheckEventsWithoutTemperatureControlOrAnEmployeeNumberStillCheckTheUser() throws Exception {
        DeviceDO dev = terminal(1);
        dev.setMac(MAC);
        registered(dev, user(9381L, "T A", "9300381", 6, 1), user(9382L, "T B", "9300382", 5, 0));
        RemoteCheckController controller = context.getBean(RemoteCheckController.class);
        // The controller flag is cleared so an abnormal temperature no longer decides the answer.
        // It is restored in finally because the controller is shared by every test.
        ReflectionTestUtils.setField(controller, "hkTermCtrl", false);
        try {
            // With temperature control off, 9381 (status 1) passes and 9382 (status 0) fails, even
            // though both events report an abnormal temperature.
            assertEquals("success", JSON.parseObject(event(MAC, "AccessControllerEvent", "9381", true))
                    .getJSONObject("RemoteCheck").getString("checkResult"));
            assertEquals("failed", JSON.parseObject(event(MAC, "AccessControllerEvent", "9382", true))
                    .getJSONObject("RemoteCheck").getString("checkResult"));
        } finally {
            ReflectionTestUtils.setField(controller, "hkTermCtrl", true);
        }
        // a card-only swipe: no employee number
        assertEquals("陌生人", JSON.parseObject(event(MAC, "AccessControllerEvent", "", false))
                .getJSONObject("RemoteCheck").getString("info"));
    }

    @Test
    void aUserWhoMayPassAgainIsWhitelistedWhenTheLeaveEnds() throws Exception {
        DeviceDO dev = activeTerminal(0);
        dev.setControl(0);
        registered(dev, user(9371L, "Leave A", "9300371", 6, 1));
        // Sets up the device job queue, which the job started by acrUserHandler runs on.
        deviceManageService.initDeviceQueue();
        UserForDeviceDO u = userMapper.selectByPrimaryKey(9371L);
        assertTrue(api().addUser(dev, Collections.singletonList(u)));
        // blacklisted at the leave's start
        assertTrue(api().setCardType(dev, Collections.singletonList(u), false));
        // the leave's end: the rules let the user through again, so the card goes back to normal
        synDataService.acrUserHandler(9371L);
        // Polls because the whitelisting happens after acrUserHandler returns. Type 1 is the
        // normal type that addUser gave the card.
        assertTrue(HikAccessHostNvrTest.within(10000, () -> cardLine("9300371").contains("type=1")), cardLine("9300371"));
    }
}
