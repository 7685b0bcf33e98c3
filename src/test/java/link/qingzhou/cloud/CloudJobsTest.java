package link.qingzhou.cloud;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import link.qingzhou.bo.DeviceBO;
import link.qingzhou.device.queue.DeviceWorkQueue;
import link.qingzhou.commons.utils.IpUtil;
import link.qingzhou.device.service.DeviceManageService;
import link.qingzhou.device.service.DeviceService;
import link.qingzhou.device.service.SynDataService;
import link.qingzhou.entity.DeviceDO;
import link.qingzhou.entity.DoorDO;
import link.qingzhou.entity.SchoolInfo;
import link.qingzhou.gateway.jwt.JwtTokenService;
import link.qingzhou.gateway.jwt.User;
import link.qingzhou.gateway.notify.INotifyService;
import link.qingzhou.gateway.service.AliIotService;
import link.qingzhou.gateway.service.DeviceConfigService;
import link.qingzhou.gateway.service.NetworkStateService;
import link.qingzhou.gateway.util.ACache;
import link.qingzhou.mapper.DeviceConfigDOMapper;
import link.qingzhou.gateway.util.VersionUtils;
import link.qingzhou.mapper.DeviceDOMapper;
import link.qingzhou.mapper.DoorDOMapper;
import link.qingzhou.mapper.GuardRuleDOMapper;
import link.qingzhou.mapper.LeaveInfoDOMapper;
import link.qingzhou.mapper.NotifyMessageDOMepper;
import link.qingzhou.mapper.UserFaceBOMapper;
import link.qingzhou.mapper.UserForDeviceDOMapper;
import link.qingzhou.util.RequestManage;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.test.util.ReflectionTestUtils;

/**
 * The gateway's jobs against the school cloud stand-in (stubs/cloud, started by run-tests.sh on 127.0.0.1:18080
 * with stubs/cloud/sample-school.json): the program as it starts, syncs and reports.
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.DEFINED_PORT)
class CloudJobsTest {
    /**
     * Cloud base URL and the gateway's own MAC, which keys its device record at the cloud.
     */
    static final String CLOUD = "http://127.0.0.1:18080", GW = "02:00:00:C9:2A:01";
    /**
     * One shared client; each send blocks until the whole body is read.
     */
    static final HttpClient HTTP = HttpClient.newHttpClient();

    @Autowired
    private DeviceConfigService deviceConfigService;
    @Autowired
    private SynDataService synDataService;
    @Autowired
    private DeviceManageService deviceManageService;
    @Autowired
    private DeviceService deviceService;
    @Autowired
    private NetworkStateService networkStateService;
    @Autowired
    private INotifyService notifyService;
    @Autowired
    private DeviceDOMapper deviceDOMapper;
    @Autowired
    private DoorDOMapper doorDOMapper;
    @Autowired
    private DeviceConfigDOMapper deviceConfigDOMapper;
    @Autowired
    private UserForDeviceDOMapper userMapper;
    @Autowired
    private UserFaceBOMapper faceMapper;
    @Autowired
    private LeaveInfoDOMapper leaveMapper;
    @Autowired
    private GuardRuleDOMapper guardRuleMapper;
    @Autowired
    private NotifyMessageDOMepper notifyMapper;
    @Autowired
    private JwtTokenService jwtTokenService;
    @Autowired
    private AliIotService aliIotService;

    /**
     * Sends no token: the Authorization header is still set, with an empty value.
     */
    static String call(String method, String url, String body) throws Exception {
        return call(method, url, body, "");
    }

    /**
     * Always sends a JSON content type and the Authorization header, sends a null body as no body,
     * and returns the body text without checking the status.
     */
    static String call(String method, String url, String body, String token) throws Exception {
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(url)).header("Content-Type", "application/json")
                .header(JwtTokenService.AUTHORIZATION, token);
        request.method(method, body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(body));
        return HTTP.send(request.build(), HttpResponse.BodyHandlers.ofString()).body();
    }

    /**
     * Like BooleanSupplier but allowed to throw, so checks can make HTTP calls.
     */
    interface Check {
        boolean holds() throws Exception;
    }

    /**
     * Polls up to 150 times, 100 ms apart (about 15 s), then asserts once more so a condition that
     * never held fails the test.
     */
    static void waitFor(Check condition) throws Exception {
        for (int i = 0; i < 150 && !condition.holds(); i++) {
            Thread.sleep(100);
        }
        assertTrue(condition.holds());
    }

    /**
     * Returns the list the cloud kept for one kind of incoming report, such as entryRecords,
     * temperatures or callbacks; DELETE /_stub/received empties these lists.
     */
    static JSONArray received(String kind) throws Exception {
        return JSON.parseObject(call("GET", CLOUD + "/_stub/received/" + kind, null)).getJSONArray("data");
    }

    static JSONObject cloudData() throws Exception {
        return JSON.parseObject(call("GET", CLOUD + "/_stub/data", null)).getJSONObject("data");
    }

    /**
     * The gateway's own record in the cloud's device list, or null when the cloud has none for GW.
     */
    static JSONObject gatewayAtTheCloud() throws Exception {
        return cloudData().getJSONArray("devices").stream().map(JSONObject.class::cast)
                .filter(d -> GW.equals(d.getString("mac"))).findFirst().orElse(null);
    }

    @Test
    void startOfARegisteredGatewayLoadsItsSchoolAndSubDevices() throws Exception {
        // The school id comes from the gateway's record loaded at startup.
        assertEquals(1001L, deviceConfigService.getSchoolId());
        // the registered gateway answers the register call instead of registering twice
        JSONObject answer = JSON.parseObject(call("POST", "http://127.0.0.1:10010/gateway/register?locationId=102", null));
        // 20014 is the answer to register from a gateway that already has a record.
        assertEquals(20014, answer.getIntValue("code"));
        DeviceDO terminal = deviceDOMapper.selectByPrimaryKey("02:00:00:00:10:01");
        // The sub-devices in the local table carry their cloud ids 502 and 503.
        assertEquals(Long.valueOf(502), terminal.getQzDeviceId());
        assertEquals(Long.valueOf(503), deviceDOMapper.selectByPrimaryKey("02:00:00:00:20:01").getQzDeviceId());
        // the sample terminal (run-tests.sh runs it at 127.0.0.21) is activated: its callbacks point at the gateway
        waitFor(() -> call("GET", "http://127.0.0.21/_stub/state", null).contains("http://127.0.0.1:10010"));
    }

    @Test
    void fullSyncFillsRedisAndServesFacesFromTheGateway() throws Exception {
        // Pulls users, rules and leaves from the cloud into the local store; the counts below are
        // those of the sample school.
        synDataService.syncAllData();
        assertEquals(3, userMapper.selectAll().size());
        assertEquals(2, guardRuleMapper.selectAll().size());
        assertNotNull(leaveMapper.selectByPrimaryKey(701L));
        // The face URL stored for face 601 points at the gateway's own port, which then serves the
        // image itself.
        String url = faceMapper.selectByPrimaryKey(601L).getUserfaceImg();
        assertTrue(url.endsWith(":10010/device/face/301"), url);
        byte[] served = HTTP.send(HttpRequest.newBuilder(URI.create("http://127.0.0.1:10010/device/face/301")).build(),
                HttpResponse.BodyHandlers.ofByteArray()).body();
        // The byte is masked to 0..255 before the compare, since Java bytes are signed.
        assertEquals(0xFF, served[0] & 0xFF);
    }

    @Test
    void entryAndTemperatureRecordsAreFlushedToTheCloudAndRemoved() throws Exception {
        // Empties the cloud's received lists so that only this test's reports are counted.
        call("DELETE", CLOUD + "/_stub/received", null);
        DeviceDO terminal = deviceDOMapper.selectByPrimaryKey("02:00:00:00:10:01");
        notifyService.callBack(terminal, true, 302L, new Date(), null);
        // two people measured in the same second keep a record each
        Date now = new Date();
        notifyService.reportTemperature(terminal, 36.7f, 302L, now);
        notifyService.reportTemperature(terminal, 38.8f, 303L, now);
        // Records stay in the notify table until sent; an empty table means the entry and both
        // temperatures were delivered and removed.
        waitFor(() -> notifyMapper.selectAll().isEmpty());
        JSONObject record = received("entryRecords").getJSONObject(0);
        assertEquals(302, record.getIntValue("userId"));
        // The cloud gets the terminal's cloud id 502, not its MAC.
        assertEquals(502, record.getIntValue("deviceId"));
        // Compared as a set, so delivery order does not matter, but both temperatures must arrive
        // rather than one replacing the other.
        assertEquals(Set.of(36.7f, 38.8f), received("temperatures").stream().map(t -> ((JSONObject) t).getFloat("tempF"))
                .collect(Collectors.toSet()));
    }

    @Test
    void deviceConfigAndActivationComeFromTheCloud() throws Exception {
        // detectUserCbUrl comes from the cloud's config for device 502.
        deviceService.synDeviceConfig(synDataService);
        assertEquals(CLOUD + "/_stub/callback/502", deviceService.geDeviceConfigMap("02:00:00:00:10:01").get("detectUserCbUrl"));
        call("DELETE", CLOUD + "/_stub/received", null);
        // the third party behind the device's callback URL hears of each entry
        notifyService.callBack(deviceDOMapper.selectByPrimaryKey("02:00:00:00:10:01"), true, 303L, new Date(), null);
        // The callback is posted in the background, so the received count is polled; the entry
        // record is then flushed from the notify table as well.
        waitFor(() -> received("callbacks").size() == 1);
        assertTrue(received("callbacks").getJSONObject(0).toJSONString().contains("303"));
        waitFor(() -> notifyMapper.selectAll().isEmpty());

        // Marks the terminal inactive at the cloud; finally sets it back and reloads the
        // activation states so later tests see it active.
        call("POST", CLOUD + "/_stub/data/devices", "{\"mac\":\"02:00:00:00:10:01\",\"activated\":false}");
        try {
            String refresh = "http://127.0.0.1:10010/device/chage/device/activate/type";
            // Without a token the refresh is refused with 10003, and the local state stays active.
            assertEquals(10003, JSON.parseObject(call("GET", refresh, null)).getIntValue("code"));
            assertTrue(notifyService.checkDeviceIsActivate("02:00:00:00:10:01"));
            String token = jwtTokenService.generateToken(new User(JwtTokenService.USER, "test"));
            // With a token the refresh returns a map from each MAC to its newly loaded state.
            assertEquals(Boolean.FALSE, JSON.parseObject(call("GET", refresh, null, token)).getJSONObject("data")
                    .getBoolean("02:00:00:00:10:01"));
            assertFalse(notifyService.checkDeviceIsActivate("02:00:00:00:10:01"));
        } finally {
            call("POST", CLOUD + "/_stub/data/devices", "{\"mac\":\"02:00:00:00:10:01\",\"activated\":true}");
            deviceService.editDeviceActivateType();
        }
        assertTrue(notifyService.checkDeviceIsActivate("02:00:00:00:10:01"));
    }

    private static DoorDO door(String mac, String parentMac, String name) {
        DoorDO door = new DoorDO();
        door.setMac(mac);
        door.setParentDeviceMac(parentMac);
        door.setName(name);
        return door;
    }

    @Test
    void doorsTakeTheirCloudNameInTheConfigSyncAndADoorUpdateIsStored() throws Exception {
        // known gets a cloud record below and unknown does not; both are doors of host.
        String host = "0B:00:00:00:00:01", known = host + "_DOOR_2", unknown = host + "_DOOR_1";
        DeviceDO parent = new DeviceDO(host);
        parent.setName("Host 0B");
        parent.setLocationCodeId(102L);
        parent.setIsEnable(false);
        // The parent is stored disabled, with location 102 like the cloud record of the known
        // door.
        deviceDOMapper.insert(parent);
        deviceManageService.getDeviceQueueMap().put(host, DeviceWorkQueue.getInstance(host));  // one that nothing runs
        doorDOMapper.insert(door(unknown, host, "Door 1"));  // no record at the cloud
        doorDOMapper.insert(door(known, host, "Door 2 here"));
        // Adds a cloud record only for known, with a name different from the local row's.
        call("POST", CLOUD + "/_stub/data/devices", "{\"mac\":\"" + known + "\",\"name\":\"Door 2 at the cloud\","
                + "\"locationCodeId\":102,\"config\":{\"faceSearchMode\":\"school\"}}");
        try {
            deviceService.synDeviceConfig(synDataService);
            assertEquals("Door 2 at the cloud", doorDOMapper.selectByPrimaryKey(known).getName());
            assertEquals("Door 1", doorDOMapper.selectByPrimaryKey(unknown).getName());
            // updateDevice with type "door" stores the door's new name locally.
            deviceService.updateDevice(parent, door(known, host, "Door 2 renamed"), "door", null, synDataService);
            assertEquals("Door 2 renamed", doorDOMapper.selectByPrimaryKey(known).getName());
        } finally {
            // Cleanup removes the cloud record, the config row synced for known, both doors, the
            // host and its queue entry.
            call("DELETE", CLOUD + "/_stub/data/devices/" + known, null);
            deviceConfigDOMapper.deleteByPrimaryKey(known);
            doorDOMapper.deleteByPrimaryKey(known);
            doorDOMapper.deleteByPrimaryKey(unknown);
            deviceDOMapper.deleteByPrimaryKey(host);
            deviceManageService.getDeviceQueueMap().remove(host);
        }
    }

    @Test
    void usersPageBaseUrlAndClearingTheCache() throws Exception {
        String gateway = "http://127.0.0.1:10010/gateway/";
        String token = jwtTokenService.generateToken(new User(JwtTokenService.USER, "test"));
        // Makes sure the cache is filled before the user pages are read.
        synDataService.checkCacheAndQz();
        assertEquals(10003, JSON.parseObject(call("POST", gateway + "get/user", "{\"pageNum\":2,\"pageSize\":2}")).getIntValue("code"));
        // Page 2 of size 2 out of 3 users holds the one user left after the first page's two.
        JSONObject page = JSON.parseObject(call("POST", gateway + "get/user", "{\"pageNum\":2,\"pageSize\":2}", token)).getJSONObject("data");
        assertEquals(3, page.getIntValue("total"));
        assertEquals(1, page.getJSONArray("data").size());
        // baseUrl answers without a token and gives host and port without a scheme.
        assertEquals("127.0.0.1:18080", JSON.parseObject(call("POST", gateway + "get/baseUrl", null)).getString("data"));
        // rootClear with the cache flag false keeps the gateway's cache folder
        assertEquals("操作结果：0", JSON.parseObject(call("DELETE", gateway + "rootClear", "{\"delGatewayConfig\":false}", token)).getString("data"));
        assertNotNull(ACache.get().getAsString("deviceDo"));
        // 4: only the gateway's cache; the next sync fills it again
        assertEquals(200, JSON.parseObject(call("DELETE", gateway + "clear", "{\"clearStatus\":4}", token)).getIntValue("code"));
        // The clear also empties the users and rules tables.
        assertTrue(userMapper.selectAll().isEmpty());
        assertTrue(guardRuleMapper.selectAll().isEmpty());
        // A full sync restores the three users for later tests.
        synDataService.syncAllData();
        assertEquals(3, userMapper.selectAll().size());
    }

    @Test
    void recordsStayWhileTheCloudIsDownAndTheGatewayWorksOn() throws Exception {
        // Turns the cloud's outage on; finally turns it off even when an assertion fails.
        call("POST", CLOUD + "/_stub/outage?on=1", null);
        try {
            assertFalse(networkStateService.testGatewayOnline());
            DeviceDO terminal = deviceDOMapper.selectByPrimaryKey("02:00:00:00:10:01");
            notifyService.callBack(terminal, true, 301L, new Date(), null);
            // After 1.5 s the entry record is still stored, not dropped, while the cloud cannot
            // take it.
            Thread.sleep(1500);
            assertEquals(1, notifyMapper.selectAll().size());
            assertFalse(RequestManage.saveDevice(new DeviceBO()));  // a device is not added to the cloud
        } finally {
            call("POST", CLOUD + "/_stub/outage?on=0", null);
        }
        // Once the outage ends the gateway is online again, and the stored record is delivered and
        // removed.
        assertTrue(networkStateService.testGatewayOnline());
        waitFor(() -> notifyMapper.selectAll().isEmpty());
    }

    @Test
    void configLoadTellsTheCallerOfAFailureAndLoadsARecordWithoutIpVersionOrLocation() throws Exception {
        // The callback logs each outcome in order, so the assertions check both which calls came
        // and their sequence.
        List<String> heard = new ArrayList<>();
        DeviceConfigService.LoadConfigCallback callback = new DeviceConfigService.LoadConfigCallback() {
            @Override
            public void onLoad() {
                heard.add("load");
            }

            @Override
            public void onFail(String message) {
                heard.add("fail");
            }
        };
        call("POST", CLOUD + "/_stub/outage?on=1", null);
        try {
            // With the cloud down the load reports through onFail once and never reaches onLoad.
            deviceConfigService.loadConfigFromCloud(callback);
        } finally {
            call("POST", CLOUD + "/_stub/outage?on=0", null);
        }
        assertEquals(List.of("fail"), heard);
        // as a newly registered box's record: the gateway reports its IP and version
        JSONObject sample = gatewayAtTheCloud();
        // Clears ip, basePackageVersion and locationCodeId on the gateway's cloud record; the load
        // must still succeed and fill in the first two.
        call("POST", CLOUD + "/_stub/data/devices", "{\"mac\":\"" + GW + "\",\"ip\":null,\"basePackageVersion\":null,\"locationCodeId\":null}");
        try {
            deviceConfigService.loadConfigFromCloud(callback);
            assertEquals(List.of("fail", "load"), heard);
            assertEquals(IpUtil.getConnectionIp(), gatewayAtTheCloud().getString("ip"));
            assertEquals(VersionUtils.getVersion(), gatewayAtTheCloud().getString("basePackageVersion"));
        } finally {
            call("POST", CLOUD + "/_stub/data/devices", sample.toJSONString());
            // Reloads from the restored record; a null callback is passed here.
            deviceConfigService.loadConfigFromCloud(null);
        }
    }

    /**
     * Builds a cloud device record for a door of parentMac; its config is a JSON string whose
     * subDeviceConfig is itself a JSON string naming the parent host, its IP, the name "host",
     * control 1 and enabled.
     */
    private static DeviceBO child(long id, String mac, String parentMac) {
        DeviceBO bo = new DeviceBO();
        bo.setDeviceId(id);
        bo.setMac(mac);
        bo.setIp("127.0.0.40");
        bo.setName("device " + id);
        bo.setLocationCodeId(102L);
        bo.setConfig(JSON.toJSONString(Collections.singletonMap("subDeviceConfig", JSON.toJSONString(
                JSON.parseObject("{\"mac\":\"" + parentMac + "\",\"ip\":\"127.0.0.40\",\"name\":\"host\",\"control\":1,\"isEnable\":true}")))));
        return bo;
    }

    @Test
    void subDeviceSyncDeletesInsertsAndKeeps() throws Exception {
        // The current children are kept so finally can sync them back.
        List<DeviceBO> before = deviceConfigService.getDevice().getChilds();
        try {
            // Two doors of host 0A:00:00:00:00:01 create that host from their sub-device config.
            deviceManageService.updateSubDevices(Arrays.asList(child(901, "0A:00:00:00:00:01_DOOR_1", "0A:00:00:00:00:01"),
                    child(902, "0A:00:00:00:00:01_DOOR_2", "0A:00:00:00:00:01")));
            // the host made from its doors' records keeps its own name
            assertEquals("host", deviceDOMapper.selectByPrimaryKey("0A:00:00:00:00:01").getName());
            DoorDO kept = doorDOMapper.selectByPrimaryKey("0A:00:00:00:00:01_DOOR_1");
            kept.setName("renamed here");
            doorDOMapper.updateByPrimaryKey(kept);
            DeviceBO noConfig = child(904, "0A:00:00:00:00:04", "0A:00:00:00:00:04");
            noConfig.setConfig(null);  // a record without config is skipped, the others sync
            // The second list keeps DOOR_1 under the new cloud id 911, adds DOOR_3, and leaves out
            // DOOR_2 and every device of the sample.
            deviceManageService.updateSubDevices(Arrays.asList(child(911, "0A:00:00:00:00:01_DOOR_1", "0A:00:00:00:00:01"),
                    noConfig, child(903, "0A:00:00:00:00:01_DOOR_3", "0A:00:00:00:00:01")));
            // devices not in the cloud list are gone, new doors are in, kept doors only get the cloud id
            assertNull(deviceDOMapper.selectByPrimaryKey("02:00:00:00:10:01"));
            assertNull(doorDOMapper.selectByPrimaryKey("0A:00:00:00:00:01_DOOR_2"));
            assertNull(deviceDOMapper.selectByPrimaryKey("0A:00:00:00:00:04"));
            // DOOR_3 is stored with serial number 2.
            assertEquals(2, doorDOMapper.selectByPrimaryKey("0A:00:00:00:00:01_DOOR_3").getSerialNumber());
            DoorDO door1 = doorDOMapper.selectByPrimaryKey("0A:00:00:00:00:01_DOOR_1");
            // The kept door's cloud id is updated while its local name stays.
            assertEquals(Long.valueOf(911), door1.getQzId());
            assertEquals("renamed here", door1.getName());
        } finally {
            // Syncing the saved children back restores the sample devices; the 0A doors left in
            // the door table are then removed by MAC prefix.
            deviceManageService.updateSubDevices(before);
            doorDOMapper.selectAll().stream().filter(door -> door.getMac().startsWith("0A:")).forEach(doorDOMapper::remove);
        }
    }

    @Test
    void registeringAGatewayTheCloudDoesNotKnowAddsItRegistersItAtIotAndCachesTheUsers() throws Exception {
        // The sample record and the IoT secret are kept to restore in finally.
        JSONObject sample = gatewayAtTheCloud();
        String secret = ACache.get().getAsString("ali_ds");
        call("DELETE", CLOUD + "/_stub/data/devices/" + GW, null);  // with its IoT registration
        // IoT is stopped and its secret dropped from the cache, so registration must obtain a new
        // one.
        aliIotService.unRegisterIot(AliIotService.iConnectNotifyListener);
        ACache.get().remove("ali_ds");
        ReflectionTestUtils.setField(deviceConfigService, "deviceBO", new DeviceBO());  // as a new box starts
        ReflectionTestUtils.setField(deviceConfigService, "schoolInfo", new SchoolInfo());
        // The users table is emptied, so the count of 3 below shows that registration cached them
        // again.
        userMapper.deleteByTable();
        try {
            assertEquals("ok", JSON.parseObject(call("POST", "http://127.0.0.1:10010/gateway/register?locationId=102", null)).getString("data"));
            assertEquals(102, gatewayAtTheCloud().getIntValue("locationCodeId"));
            // The gateway's id is the one the cloud gave its new record.
            assertEquals(gatewayAtTheCloud().getLong("id"), deviceConfigService.getDeviceId());
            assertEquals(1001L, deviceConfigService.getSchoolId());
            assertEquals(3, userMapper.selectAll().size());
            // IoT starts in the background; the wait ends when it is up and the cached secret
            // equals the one the cloud issued for GW.
            waitFor(() -> aliIotService.isInit() && cloudData().getJSONObject("iot").getJSONObject("deviceSecrets").getString(GW)
                    .equals(ACache.get().getAsString("ali_ds")));
        } finally {
            call("POST", CLOUD + "/_stub/data/devices", sample.toJSONString());  // the sample's record (id 501) again
            // Reloads config and rechecks the cache, then restarts IoT with the old secret if
            // registration left it down.
            deviceConfigService.loadConfigFromCloud(null);
            synDataService.checkCacheAndQz();
            if (!aliIotService.isInit()) {
                ACache.get().put("ali_ds", secret);
                aliIotService.init();
            }
        }
    }

    @Test
    void movingTheGatewayTakesOnlyALocationOfItsSchool() throws Exception {
        String token = jwtTokenService.generateToken(new User(JwtTokenService.USER, "test"));
        // The locationCodeId value is appended for each call.
        String move = "http://127.0.0.1:10010/gateway/set/gateway/school/info?mac=" + GW + "&schoolId=1001&locationCodeId=";
        try {
            // 103 is accepted and updates both the cloud record and the gateway's own copy.
            assertEquals(200, JSON.parseObject(call("PUT", move + 103, null, token)).getIntValue("code"));
            assertEquals(103, gatewayAtTheCloud().getIntValue("locationCodeId"));
            assertEquals(Long.valueOf(103), deviceConfigService.getDevice().getLocationCodeId());
            assertEquals(20010, JSON.parseObject(call("PUT", move + 999, null, token)).getIntValue("code"));  // not the school's
            // The refused move leaves the cloud record at 103.
            assertEquals(103, gatewayAtTheCloud().getIntValue("locationCodeId"));
        } finally {
            // Moves back to 102; the assertion after finally checks that the gateway took it.
            call("PUT", move + 102, null, token);
        }
        assertEquals(Long.valueOf(102), deviceConfigService.getDevice().getLocationCodeId());
    }
}
