/*
 * Unit tests without a Spring context. Collaborators are mocks or plain objects, put into private
 * fields with ReflectionTestUtils. They cover SysService.divideList and savePersons (against a
 * stub process), the card conversion and user comparison in YQDeviceMainAPI, and
 * CallBackController.verifyPush decisions. The GlobalData singleton's MAC-to-device-id mapping,
 * set by setYqDeviceId, is shared JVM-wide and is set again before each use.
 */
package link.qingzhou.yq;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.anyLong;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import com.alibaba.fastjson.JSONObject;
import java.io.File;
import java.io.IOException;
import java.net.Socket;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.IntStream;
import link.qingzhou.CallBackController;
import link.qingzhou.YQDeviceMainAPI;
import link.qingzhou.constant.OperatorEnum;
import link.qingzhou.entity.CommonEntity;
import link.qingzhou.entity.DeviceDO;
import link.qingzhou.entity.Person;
import link.qingzhou.entity.SetAudioEntity;
import link.qingzhou.entity.SocketEntity;
import link.qingzhou.entity.UserForDeviceDO;
import link.qingzhou.gateway.notify.CheckCanPass;
import link.qingzhou.gateway.notify.INotifyService;
import link.qingzhou.mapper.DeviceDOMapper;
import link.qingzhou.mapper.UserForDeviceDOMapper;
import link.qingzhou.service.SysService;
import link.qingzhou.utils.GlobalData;
import org.junit.jupiter.api.Test;
import org.mockito.ArgumentCaptor;
import org.springframework.test.util.ReflectionTestUtils;

/** The rules the YQ jobs rest on: person batching, card-number forms, the verify decision. */
class YQRulesTest {

    // ---- person batching: AddPersons batches of at most 1000, spread evenly ----

    @Test
    void personsAreSplitIntoEvenBatchesOfAtMost1000() {
        // 2500 persons need ceil(2.5) = 3 batches. divideList gives 834, 833 and 833: the one
        // extra person goes to the first list.
        List<Person> persons = IntStream.range(0, 2500).mapToObj(i -> new Person()).collect(Collectors.toList());
        int batches = (int) Math.ceil(persons.size() / 1000.0);
        List<List<Person>> lists = SysService.divideList(persons, batches);
        assertEquals(Arrays.asList(834, 833, 833), lists.stream().map(List::size).collect(Collectors.toList()));
        // Exactly 1000 persons in one batch stay a single list.
        assertEquals(1, SysService.divideList(persons.subList(0, 1000), 1).size());
    }

    @Test
    void aBatchTheTerminalRefusesFailsTheSaveAndNoPersonsSaveAsNothing() throws Exception {
        // A second stub on its own port and DeviceID, so it does not clash with the driver test's
        // terminal.
        Process device = new ProcessBuilder("python3", "stubs/yq/yq_device.py", "--host", "127.0.0.31", "--port", "18192",
                "--device-id", "4343").redirectErrorStream(true)
                .redirectOutput(new File(System.getProperty("java.io.tmpdir"), "yq-device-18192.log")).start();
        try {
            SysService service = new SysService();
            // Only the notify service is injected; nothing else is set on this SysService.
            ReflectionTestUtils.setField(service, "iNotifyService", mock(INotifyService.class));
            DeviceDO dev = new DeviceDO("02:59:51:00:00:98");
            dev.setIp("127.0.0.31:18192");
            dev.setOnline(true);
            dev.setConfig("{\"username\":\"admin\",\"password\":\"admin\"}");
            // Maps the MAC to 4343, the DeviceID the stub was started with.
            GlobalData.getInstance().setYqDeviceId(dev.getMac(), 4343);
            // 1001 persons exceed one batch of 1000, so two batches are sent; the first holds
            // person 1.
            List<Person> persons = IntStream.rangeClosed(1, 1001).mapToObj(i -> {
                Person p = new Person();
                p.setCustomizeID(i);
                return p;
            }).collect(Collectors.toList());
            // the first of two batches holds a face the terminal cannot fetch (478); the second is saved
            persons.get(0).setPicURI("http://127.0.0.1:1/face.jpg");
            // Checked before the stub's port is awaited: an empty list must return true.
            assertTrue(service.savePersons(dev, OperatorEnum.ADD_PERSONS, new ArrayList<>(), new SocketEntity()), "nothing to save");
            // Waits up to about 10 s for the stub; break ends the wait at the first connect.
            for (int i = 0; i < 100; i++) {
                try (Socket s = new Socket("127.0.0.31", 18192)) {
                    break;
                } catch (IOException starting) {
                    Thread.sleep(100);
                }
            }
            // One refused batch makes the whole save false, even though the other batch was saved.
            assertFalse(service.savePersons(dev, OperatorEnum.ADD_PERSONS, persons, new SocketEntity()));
        } finally {
            device.destroy();
        }
    }

    // ---- card-number forms ----

    static UserForDeviceDO user(long id, String name, String card) {
        UserForDeviceDO u = new UserForDeviceDO();
        u.setId(id);
        u.setName(name);
        u.setSchoolCardNum(card);
        return u;
    }

    @Test
    void digitCardsGoAsNumbersOtherCardsAsNoCardAndLeadingZerosStillMatch() {
        // savePersons is stubbed to true, so addUser's result and the captured list depend only on
        // the conversion.
        SysService sysService = mock(SysService.class);
        YQDeviceMainAPI api = new YQDeviceMainAPI();
        ReflectionTestUtils.setField(api, "sysService", sysService);
        ReflectionTestUtils.setField(api, "notifyService", mock(INotifyService.class));
        when(sysService.savePersons(any(), eq(OperatorEnum.ADD_PERSONS), any(), any())).thenReturn(true);
        DeviceDO dev = new DeviceDO("02:59:51:00:00:09");

        // One all-digit card with leading zeros, one with letters, one null.
        assertTrue(api.addUser(dev, Arrays.asList(user(1, "a", "00123"), user(2, "b", "ID2"), user(3, "c", null))));
        @SuppressWarnings("unchecked")
        ArgumentCaptor<List<Person>> sent = ArgumentCaptor.forClass(List.class);
        verify(sysService).savePersons(eq(dev), eq(OperatorEnum.ADD_PERSONS), sent.capture(), any());
        List<Person> p = sent.getValue();
        // Digits become MjCardFrom 2 with the numeric value, so "00123" becomes 123. Letters and
        // null both become MjCardFrom 3 with no card number.
        assertEquals(2, p.get(0).getMjCardFrom());
        assertEquals(123L, p.get(0).getMjCardNo());
        assertEquals(3, p.get(1).getMjCardFrom());
        assertNull(p.get(1).getMjCardNo());
        assertEquals(3, p.get(2).getMjCardFrom());

        // the device gives back 123 for "00123": still the same user; another name is a change
        assertTrue(api.checkCacheUserAndDeviceUserByDevice(user(1, "a", "00123"), user(1, "a", "123")));
        assertFalse(api.checkCacheUserAndDeviceUserByDevice(user(1, "a", "00123"), user(1, "b", "123")));
        // a card changed to one that is not all digits is a change to send
        assertFalse(api.checkCacheUserAndDeviceUserByDevice(user(1, "a", "ID1"), user(1, "a", "123")));
    }

    // ---- the verify decision (/callback/verify) ----

    static final int DEVICE_ID = 991;
    /**
     * Mapped to DEVICE_ID in GlobalData by controller(); each push carries DeviceID 991, so the
     * controller finds this MAC.
     */
    static final String MAC = "02:59:51:00:00:99";
    /**
     * JUnit makes a new instance per test, so these mocks and their verify counts belong to one
     * test.
     */
    final INotifyService notifyService = mock(INotifyService.class);
    final CheckCanPass checkCanPass = mock(CheckCanPass.class);
    final UserForDeviceDOMapper users = mock(UserForDeviceDOMapper.class);
    final DeviceDOMapper devices = mock(DeviceDOMapper.class);
    final SysService sysService = mock(SysService.class);

    /**
     * verifyModel goes into the device config, and temperCtrl switches the fever check. Users 7
     * (allowed) and 8 (barred) exist. Every other id comes back null from the mock mapper.
     * checkCanpass answers true only for user 7 on cloud device 9.
     */
    CallBackController controller(String verifyModel, boolean temperCtrl) {
        GlobalData.getInstance().setYqDeviceId(MAC, DEVICE_ID);
        CallBackController c = new CallBackController();
        ReflectionTestUtils.setField(c, "notifyService", notifyService);
        ReflectionTestUtils.setField(c, "checkCanPass", checkCanPass);
        ReflectionTestUtils.setField(c, "userForDeviceDOMapper", users);
        ReflectionTestUtils.setField(c, "deviceDOMapper", devices);
        ReflectionTestUtils.setField(c, "sysService", sysService);
        ReflectionTestUtils.setField(c, "max_temperature", 37.3);
        ReflectionTestUtils.setField(c, "temperCtrl", temperCtrl);
        ReflectionTestUtils.setField(c, "remote_broadcast", true);
        DeviceDO dev = new DeviceDO(MAC);
        dev.setIp("127.0.0.1:1");
        dev.setQzDeviceId(9L);
        dev.setConfig("{\"username\":\"admin\",\"password\":\"admin\",\"verifyModel\":\"" + verifyModel + "\"}");
        when(devices.selectByPrimaryKey(MAC)).thenReturn(dev);
        when(users.selectByPrimaryKey(7L)).thenReturn(user(7, "allowed", "7"));
        when(users.selectByPrimaryKey(8L)).thenReturn(user(8, "barred", "8"));
        when(checkCanPass.checkCanpass(any(), eq(9L))).thenAnswer(i -> ((UserForDeviceDO) i.getArgument(0)).getId() == 7L);
        return c;
    }

    /**
     * Builds a VerifyPush with its fields as strings, except Temperature and TemperatureAlarm. The
     * alarm is 1 above 37.3. CreateTime is moved back by ageSeconds and written as local time with
     * no zone.
     */
    static CommonEntity push(long userId, int status, double temperature, int ageSeconds) {
        JSONObject info = new JSONObject();
        info.put("DeviceID", String.valueOf(DEVICE_ID));
        info.put("CustomizeID", String.valueOf(userId));
        info.put("VerifyStatus", String.valueOf(status));
        info.put("Temperature", temperature);
        info.put("TemperatureAlarm", temperature > 37.3 ? 1 : 0);
        info.put("CreateTime", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
                .format(new Date(System.currentTimeMillis() - ageSeconds * 1000L)));
        CommonEntity e = new CommonEntity();
        e.setOperator("VerifyPush");
        e.setInfo(info);
        // The snap is passed through unchanged to callBack.
        e.setSanpPic("data:image/jpeg;base64,AAAA");
        return e;
    }

    @Test
    void allowedPersonPassesAndIsRecordedWithTemperatureAndSnap() {
        // Fresh push, status 22, 36.5 degrees, user 7 under verifyModel "1".
        JSONObject res = controller("1", false).verifyPush(push(7, 22, 36.5, 0));
        assertEquals(1, res.getIntValue("openDoor"));
        verify(notifyService).callBack(any(DeviceDO.class), eq(true), eq(7L), any(Date.class), eq("data:image/jpeg;base64,AAAA"));
        verify(notifyService).reportTemperature(any(DeviceDO.class), eq(36.5f), eq(7L), any(Date.class));
        verify(sysService).playAudio(eq(SetAudioEntity.PASSAGE), any(DeviceDO.class));
    }

    @Test
    void personWithoutAccessOrWithFeverUnderTemperatureControlIsNotRecorded() {
        // Barred user under verifyModel "2"; the fever case is user 7 at 38.4, above the 37.3
        // limit, with temperCtrl on.
        JSONObject barred = controller("2", false).verifyPush(push(8, 22, 0, 0));
        JSONObject fever = controller("1", true).verifyPush(push(7, 22, 38.4, 0));
        for (JSONObject res : Arrays.asList(barred, fever)) {
            assertEquals(200, res.getIntValue("code"));
            assertEquals(0, res.getIntValue("openDoor"));
            assertEquals("禁止通行", res.getString("showInfo"));
        }
        // Neither refused person may be recorded as a passage.
        verify(notifyService, never()).callBack(any(DeviceDO.class), eq(true), anyLong(), any(), any());
        // Each refusal plays its own audio: no passage for the barred user, abnormal temperature
        // for the fever.
        verify(sysService).playAudio(eq(SetAudioEntity.NO_THOROUGHFARE), any(DeviceDO.class));
        verify(sysService).playAudio(eq(SetAudioEntity.AUDIO_TEMABNORMAL), any(DeviceDO.class));
    }

    @Test
    void staleUnknownOrNonRemoteVerificationsAreRefusedOrIgnored() {
        // A push 6 seconds old is answered, but with the door kept shut.
        JSONObject stale = controller("1", false).verifyPush(push(7, 22, 36.5, 6));
        assertEquals(0, stale.getIntValue("openDoor"));
        assertEquals("超时无效", stale.getString("showInfo"));
        // Status other than 22, user 5 with no row, and verifyModel "0" each give no answer at
        // all.
        assertNull(controller("1", false).verifyPush(push(7, 1, 36.5, 0)), "VerifyStatus other than 22");
        assertNull(controller("1", false).verifyPush(push(5, 22, 36.5, 0)), "unknown user");
        assertNull(controller("0", false).verifyPush(push(7, 22, 36.5, 0)), "device decides by itself");
        verify(notifyService, never()).callBack(any(DeviceDO.class), eq(true), anyLong(), any(), any());
    }
}
