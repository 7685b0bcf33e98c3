/*
 * Exercises the access-host and NVR drivers, both obtained from DeviceManageService by model name
 * and version, by issuing commands to the device through HikFaceTerminalTest.device() and checking
 * the text of its state. host() builds a device record. registered() then stores that device, its
 * child doors or cameras, users bound to a location, a guard rule naming the child ids, and a
 * reporter that collects entry messages into entries. entered() searches that list, and opens()
 * and within() read and poll the device's door counters. Each test first waits out the startup
 * sync, and forget() deletes the device, rule and child rows once all tests have run.
 */
package link.qingzhou.hik;

import static link.qingzhou.hik.HikFaceTerminalTest.device;
import static link.qingzhou.hik.HikFaceTerminalTest.user;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.jna.NativeLong;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import link.qingzhou.bo.UserFaceBO;
import link.qingzhou.device.service.DeviceManageService;
import link.qingzhou.dto.CacheUserAndDeviceUserModel;
import link.qingzhou.entity.DeviceDO;
import link.qingzhou.entity.DoorDO;
import link.qingzhou.entity.GuardRuleDO;
import link.qingzhou.entity.NVRFaceData;
import link.qingzhou.entity.NotifyMessageDO;
import link.qingzhou.entity.UserFaceDO;
import link.qingzhou.entity.UserForDeviceDO;
import link.qingzhou.entity.UserLocationDO;
import link.qingzhou.gateway.notify.EntryReporterService;
import link.qingzhou.gateway.notify.IDeviceService;
import link.qingzhou.gateway.notify.INotifyService;
import link.qingzhou.mapper.DeviceDOMapper;
import link.qingzhou.mapper.DoorDOMapper;
import link.qingzhou.mapper.GuardRuleDOMapper;
import link.qingzhou.mapper.UserFaceDOMapper;
import link.qingzhou.mapper.UserForDeviceDOMapper;
import link.qingzhou.mapper.UserLocationDOMapper;
import link.qingzhou.service.HkNetDeviceService;
import link.qingzhou.util.GlobalData;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.context.ApplicationContext;
import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.test.util.ReflectionTestUtils;

/**
 * The HK access host (HKAccessHostMainAPI, HK_ACCESS_HOST 1.0) and NVR (HKNvrAPI, HK_NVR 1.0) drivers against the
 * SDK stand-in library (the same one device, stubs/hcnetsdk/device.conf: 2 doors, cameras 127.0.0.11/.12): each
 * job, then the rules they rest on (door index mapping, certificate numbers U<user>F<face>, the dorm-mode filter).
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.DEFINED_PORT)
class HikAccessHostNvrTest {
    /**
     * The same MAC as the face-terminal tests, so both classes insert and delete the same device
     * row and the same Redis activation key.
     */
    static final String MAC = HikFaceTerminalTest.MAC;

    @Autowired
    DeviceManageService deviceManageService;
    @Autowired
    DeviceDOMapper deviceMapper;
    @Autowired
    DoorDOMapper doorMapper;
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
    RedisTemplate redisTemplate;

    @Autowired
    ApplicationContext context;

    /**
     * A copy-on-write list, because the spy reporter can add to it while the test thread streams
     * over it in entered(). JUnit makes a new instance for each test, so each test starts with an
     * empty list. Spies registered by earlier tests stay attached to notifyService and keep
     * writing to their own instances' lists.
     */
    final List<NotifyMessageDO> entries = new CopyOnWriteArrayList<>();

    /**
     * Uses the wait shared with the face-terminal tests, so these inserts do not race the sync's
     * rewrite of the user tables.
     */
    @BeforeEach
    void afterTheStartupSync() throws InterruptedException {
        HikFaceTerminalTest.waitForStartupSync(context);
    }

    /**
     * Starts from the face terminal's record, with the same address and verify model 0, and swaps
     * in this model. The config is replaced with one that keeps only supportFace, dropping the
     * card, temperature and verifyModel settings.
     */
    static DeviceDO host(String model) {
        DeviceDO dev = HikFaceTerminalTest.terminal(0);
        dev.setModelName(model);
        dev.setModelVersion("1.0");
        dev.setConfig("{\"username\":\"admin\",\"password\":\"admin12345\",\"port\":\"8000\",\"supportFace\":true}");
        return dev;
    }

    /**
     * Parses the counter from the state line for that door. The greedy replaceAll removes
     * everything up to the last "opens=", so the counter must be the last field: a line ending
     * "opens=3" gives 3. If no line matches, the empty string reaches parseInt and a
     * NumberFormatException ends the test.
     */
    static int opens(int door) {
        String line = Arrays.stream(device("state").split("\n")).filter(l -> l.startsWith("door " + door + " "))
                .findFirst().orElse("");
        return Integer.parseInt(line.replaceAll(".*opens=", "").trim());
    }

    /**
     * Polls every 100 ms until the deadline and returns true at the first success. After the loop
     * it checks once more, so a condition that became true during the final sleep still counts.
     * With 5000 ms that is about 50 polls plus the last one.
     */
    static boolean within(long ms, BooleanSupplier ok) throws InterruptedException {
        for (long end = System.currentTimeMillis() + ms; System.currentTimeMillis() < end; Thread.sleep(100)) {
            if (ok.getAsBoolean()) {
                return true;
            }
        }
        return ok.getAsBoolean();
    }

    /** Device, its doors or cameras (qz ids 96xx), users bound to its location, a rule letting them in; a spy reporter. */
    void registered(DeviceDO dev, int control, List<String> doorIps, UserForDeviceDO... users) throws Exception {
        // Control 1 makes the children doors and any other value makes them cameras. This choice
        // sets both the child MACs and their qz ids below.
        dev.setControl(control);
        dev.setQzDeviceId(0L);
        // The same location id is put in every user's location list below, which binds the users
        // to this device's location.
        dev.setLocationCodeId(9103L);
        dev.setLoginStatus(true);
        dev.setOnline(true);
        deviceMapper.insert(dev);
        List<Long> ids = new ArrayList<>();
        for (int i = 0; i < doorIps.size(); i++) {
            DoorDO door = new DoorDO();
            door.setMac(MAC + (control == 1 ? "_DOOR_" : "_CAMERA_") + (i + 1));
            door.setParentDeviceMac(MAC);
            door.setIp(doorIps.get(i));
            door.setSerialNumber(i);
            // Doors get 9601 + i and cameras 9611 + i. For example, control 2 with i = 1 gives
            // 9612 and the MAC suffix _CAMERA_2, which is what the NVR match on channel 2 is
            // checked against.
            door.setQzId(9601L + i + (control == 1 ? 0 : 10));
            door.setName("door " + i);
            // This is an update, not an insert, so it only takes effect on a door row already
            // stored under that MAC.
            doorMapper.updateByPrimaryKey(door);
            ids.add(door.getQzId());
            redisTemplate.opsForValue().set("t_device_activate:" + door.getMac(), true);
        }
        redisTemplate.opsForValue().set("t_device_activate:" + INotifyService.getMac(), true);
        redisTemplate.opsForValue().set("t_device_activate:" + MAC, true);
        for (UserForDeviceDO u : users) {
            userMapper.insert(u);
            UserLocationDO loc = new UserLocationDO();
            loc.setUserId(u.getId());
            loc.setLocationList(Collections.singletonList(9103L));
            locationMapper.insert(loc);
        }
        // The rule admits roles 5 and 6 on every day of the week, from the day's first second to
        // its last, and only at the child ids collected above.
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        GuardRuleDO rule = new GuardRuleDO();
        rule.setSchoolPeroidId(9402L);
        rule.setRoleIds(Arrays.asList(5L, 6L));
        rule.setDayOfWeeks(Arrays.asList(1, 2, 3, 4, 5, 6, 7));
        rule.setTimeBegin(f.parse("2024-09-01 00:00:00"));
        rule.setTimeEnd(f.parse("2024-09-01 23:59:59"));
        rule.setDeviceIds(ids);
        rule.setAllowedPass(true);
        rule.setEnableFlag(true);
        ruleMapper.insert(rule);
        // Only the single-argument report is recorded; the URL overload does nothing. The spy is
        // never removed from notifyService.
        EntryReporterService spy = new EntryReporterService() {
            public void report(NotifyMessageDO m) {
                entries.add(m);
            }

            public void report(String url, NotifyMessageDO m) {
            }
        };
        notifyService.addEntryCallBack(spy);
    }

    boolean entered(long doorQzId, long userId) {
        // Long.valueOf(userId).equals(...) is used so a message without a user id gives false
        // instead of failing on unboxing.
        return entries.stream().anyMatch(m -> m.getDeviceDO().getQzDeviceId() == doorQzId && Long.valueOf(userId).equals(m.getUserId()));
    }

    /**
     * JUnit resolves these parameters from the Spring context. All four child MACs are deleted
     * because different tests register doors or cameras. Users, faces and locations are left in
     * place.
     */
    @AfterAll
    static void forget(@Autowired DeviceDOMapper deviceMapper, @Autowired DoorDOMapper doorMapper,
                       @Autowired GuardRuleDOMapper ruleMapper) {
        deviceMapper.deleteByPrimaryKey(MAC);
        ruleMapper.deleteByPrimaryKey(9402L);
        for (String d : Arrays.asList("_DOOR_1", "_DOOR_2", "_CAMERA_1", "_CAMERA_2")) {
            doorMapper.deleteByPrimaryKey(MAC + d);
        }
    }

    @Test
    void accessHostOpensTheSwipedDoorForAFreshSwipeWithAccessOnly() throws Exception {
        IDeviceService api = deviceManageService.getDeviceService("HK_ACCESS_HOST", "1.0");
        DeviceDO dev = host("HK_ACCESS_HOST");
        assertEquals(0, api.getDeviceInfo(dev));
        api.logout(dev);
        DeviceDO detail = api.getDeviceDetail(dev);
        assertEquals(2, detail.getDoorSize());
        assertEquals(1, detail.getControl());
        assertTrue(api.activeDevice(dev));
        assertTrue(api.setTime(dev));

        // openDoor with index 1 raises the counter of the device's door 2, so the driver's door
        // index is zero-based against the device's one-based door numbers.
        int before = opens(2);
        assertTrue(api.openDoor(dev, 1));
        assertEquals(before + 1, opens(2));
        assertTrue(device("state").contains("door 2 closed"));

        // Both doors share one address. They are stored as _DOOR_1 and _DOOR_2 with qz ids 9601
        // and 9602.
        registered(dev, 1, Arrays.asList("127.0.0.31", "127.0.0.31"),
                user(9411L, "Host A", "9300411", 6, 1), user(9412L, "Host B", "9300412", 5, 0));
        assertEquals("Host A", api.getUserInfo(dev, user(9411L, null, null, 6, 1)).getName());
        assertTrue(api.getAllUser(dev).stream().anyMatch(u -> u.getId() == 9412L));

        int door1 = opens(1);
        int door2 = opens(2);
        // A swipe at device door 2 must open that door and be reported against qz id 9602. Both
        // happen after the command returns, hence the polling.
        device("swipe 9300411 2");
        assertTrue(within(5000, () -> opens(2) == door2 + 1 && entered(9602L, 9411L)));
        // User B (role 5, status 0) swipes at door 1. Then user A swipes at door 1 with the device
        // clock shifted back by 10 and afterwards restored, so that swipe is not fresh.
        device("swipe 9300412 1");
        device("clock -10");
        device("swipe 9300411 1");
        device("clock 10");
        // A negative result cannot be polled for, so the test waits a fixed time for any late
        // opening or report before asserting that none happened.
        Thread.sleep(2500);
        assertEquals(door1, opens(1));
        assertFalse(entered(9601L, 9411L) || entered(9601L, 9412L));
    }

    @Test
    void accessHostOpensNoDoorWhileLoggedOut() {
        IDeviceService api = deviceManageService.getDeviceService("HK_ACCESS_HOST", "1.0");
        DeviceDO dev = host("HK_ACCESS_HOST");
        assertEquals(0, api.getDeviceInfo(dev));
        api.logout(dev);
        int before = opens(2);
        // With the session ended, openDoor returns false and the door counter stays as it was.
        assertFalse(api.openDoor(dev, 1));
        assertEquals(before, opens(2));
    }

    /**
     * Each face id is the user id minus 9350: 9421 gives 71, 9422 gives 72, and 9433 gives 83.
     * Those ids reappear in the certificate numbers. The image URL points at the gateway's face
     * endpoint for that user, and every face is also inserted through faceMapper.
     */
    List<UserFaceDO> faces(UserForDeviceDO... users) {
        List<UserFaceDO> list = new ArrayList<>();
        for (UserForDeviceDO u : users) {
            UserFaceBO bo = new UserFaceBO();
            bo.setId(u.getId() - 9350);
            bo.setUserId(u.getId());
            bo.setUpdateTime(new Date());
            bo.setFacePath("stubs/cloud/faces/user302.jpg");
            bo.setUserfaceImg("http://127.0.0.1:10010/device/face/" + u.getId());
            UserFaceDO face = new UserFaceDO();
            face.setUserId(u.getId());
            face.setUserFaceBOList(Collections.singletonList(bo));
            faceMapper.insert(face);
            list.add(face);
        }
        return list;
    }

    @Test
    void nvrKeepsItsLibraryUploadsFacesAndReportsMatchesAtItsCameras() throws Exception {
        IDeviceService api = deviceManageService.getDeviceService("HK_NVR", "1.0");
        DeviceDO dev = host("HK_NVR");
        assertEquals(0, api.getDeviceInfo(dev));
        api.logout(dev);
        DeviceDO detail = api.getDeviceDetail(dev);
        assertEquals(Arrays.asList("127.0.0.11", "127.0.0.12"), detail.getChannelIps());
        assertTrue(api.activeDevice(dev));
        String state = device("state");
        // After activation, the device must list both expected libraries and no longer list
        // "old-lib".
        assertTrue(state.contains(" 路人库\n") && state.contains(" gateway\n") && !state.contains("old-lib"), state);

        UserForDeviceDO a = user(9421L, "Nvr A", null, 6, 1);
        UserForDeviceDO b = user(9422L, "Nvr B", null, 5, 1);
        UserForDeviceDO x = user(9423L, "Nvr X", null, 5, 1);
        // Control 2 turns the two addresses into cameras 9611 and 9612. The faces then get ids 71,
        // 73 and 72 for a, x and b.
        registered(dev, 2, Arrays.asList("127.0.0.11", "127.0.0.12"), a, x, b);
        List<UserFaceDO> faces = faces(a, x, b);
        // a face that cannot be fetched is skipped: the others go up and the upload is closed
        faces.get(1).getUserFaceBOList().get(0).setUserfaceImg("http://127.0.0.1:10010/device/face/none");
        assertTrue(api.saveFace(dev, faces));
        // The certificate number is U plus the user id plus F plus the face id: user 9421 with
        // face 71 gives U9421F71.
        assertTrue(device("state").contains("name=Nvr A cert=U9421F71 "), device("state"));
        // Reading B's face back yields id 72, which is recovered from its certificate number
        // U9422F72.
        assertEquals(72L, api.getUserFaceInfo(dev, b).getUserFaceBOList().get(0).getId());
        assertTrue(api.getAllUser(dev).stream().anyMatch(u -> u.getId() == 9421L));

        // Takes the device's person id from the state line that names Nvr B, with DOTALL so the
        // pattern spans lines. If nothing matches, replaceAll returns the whole state unchanged.
        String pid = device("state").replaceAll("(?s).*pid=(\\d+) name=Nvr B .*", "$1");
        device("match " + pid + " 2");
        // Not polled: the report must already exist when the match command returns. Channel 2 maps
        // to camera 9612.
        assertTrue(entered(9612L, 9422L));

        // dorm mode: only a user assigned to that camera is reported
        ReflectionTestUtils.setField(notifyService, "nvrDormMode", true);
        try {
            // Cleared so the earlier report at a camera cannot satisfy the checks below.
            entries.clear();
            device("match " + pid + " 1");
            assertFalse(entered(9611L, 9422L));
            // a face whose user has no record here is not reported either
            notifyService.nvrCallBack("127.0.0.11", 9499L, new Date());
            assertFalse(entered(9611L, 9499L));
            // Assigning B to camera 9611 and saving the record is what lets the same match be
            // reported in dorm mode.
            b.setDeviceIds(Collections.singletonList(9611L));
            userMapper.updateByPrimaryKey(b);
            device("match " + pid + " 1");
            assertTrue(entered(9611L, 9422L));
        } finally {
            // The notify bean belongs to the shared Spring context, so the flag is restored even
            // when an assertion fails.
            ReflectionTestUtils.setField(notifyService, "nvrDormMode", false);
        }

        // Deletes only the device faces whose user is 9421. After that, no certificate beginning
        // with U9421F remains.
        assertTrue(api.delFace(dev, api.getAllUserFace(dev).stream().filter(f -> f.getUserId() == 9421L)
                .collect(Collectors.toList())));
        assertFalse(device("state").contains("cert=U9421F"));
        CacheUserAndDeviceUserModel change = new CacheUserAndDeviceUserModel();
        change.setCacheUser(user(9422L, "Nvr B2", null, 5, 1));
        userMapper.updateByPrimaryKey(change.getCacheUser());
        // The device-side user is read back from the NVR and paired with the renamed record. After
        // the change, the name is new but the certificate U9422F72 is unchanged.
        change.setDeviceUser(api.getUserInfo(dev, b));
        assertTrue(api.changeUser(dev, Collections.singletonList(change)));
        assertTrue(device("state").contains("name=Nvr B2 cert=U9422F72 "), device("state"));
        api.delUser(dev, api.getAllUser(dev).stream().filter(u -> u.getId() == 9422L).collect(Collectors.toList()));
    }

    @Test
    void nvrWhoseSessionTheDeviceDroppedReadsNoFacesAndUploadsNone() {
        IDeviceService api = deviceManageService.getDeviceService("HK_NVR", "1.0");
        DeviceDO dev = host("HK_NVR");
        // A MAC of its own, so this entry in the login-status store does not touch the main
        // device's entry.
        dev.setMac("02:00:00:00:94:41");
        HkNetDeviceService sdk = new HkNetDeviceService();
        int login = sdk.loginDevice("127.0.0.31", "8000", "admin", "admin12345");
        // The driver is handed this login handle through GlobalData under the device's MAC. Ending
        // the session directly leaves the handle in the store but dead.
        GlobalData.getInstance().setLoginStatus(dev.getMac(), login);
        // the device ends the session (a restart): its face libraries can no longer be listed
        sdk.getHcNetSDK().NET_DVR_Logout_V30(new NativeLong(login));
        try {
            assertNull(api.getAllUserFace(dev));
            assertFalse(api.saveFace(dev, faces(user(9441L, "Nvr L", null, 6, 1))));
        } finally {
            // Resets the store entry to -1 so later tests do not pick up the dead handle.
            GlobalData.getInstance().setLoginStatus(dev.getMac(), -1);
        }
    }

    @Test
    void faceLibrarySearchIsPagedAndCertificateNumbersGiveUserAndFaceIds() {
        HkNetDeviceService sdk = new HkNetDeviceService();
        int login = sdk.loginDevice("127.0.0.31", "8000", "admin", "admin12345");
        assertTrue(sdk.newFaceLib(login, "paged"));
        // The new library is found by name to get its FDID, which the upload session needs.
        String fdid = sdk.getNvrFaceLibs(login).stream().filter(l -> "paged".equals(l.getName())).findFirst().get().getFDID();
        link.qingzhou.util.UploadFaceUtil upload = new link.qingzhou.util.UploadFaceUtil(sdk.getHcNetSDK());
        int handle = upload.faceupload(login, fdid);
        // Users 9431 to 9433 upload faces 81 to 83. faces() also inserts each face row, and
        // uploadSend receives a fresh user object with the same id.
        for (long id = 9431; id <= 9433; id++) {
            UserFaceBO bo = faces(user(id, "P" + id, null, 6, 1)).get(0).getUserFaceBOList().get(0);
            upload.uploadSend(handle, bo, user(id, "P" + id, null, 6, 1));
        }
        upload.NET_DVR_UploadClose(handle);

        // Page 2 with page size 2 holds only the third face. Its user id 9433 and face id 83 are
        // read from the certificate U9433F83.
        List<NVRFaceData> page2 = sdk.getNvrAllFaceByLib(login, "paged", 2, 2);
        assertEquals(1, page2.size());
        assertEquals(9433L, page2.get(0).getUserId());
        assertEquals(83L, page2.get(0).getFaceId());
        assertEquals(2, sdk.getNvrAllFaceByLib(login, "paged", 1, 2).size());
        // A page past the end gives null, not an empty list.
        assertNull(sdk.getNvrAllFaceByLib(login, "paged", 3, 2));
        sdk.getHcNetSDK().NET_DVR_Logout_V30(new NativeLong(login));
    }
}
