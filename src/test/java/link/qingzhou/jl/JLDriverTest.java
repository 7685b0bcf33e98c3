package link.qingzhou.jl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import java.io.IOException;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Date;
import link.qingzhou.JLAccessHostMainAPI;
import link.qingzhou.commons.utils.IpUtil;
import link.qingzhou.controller.JLCallBackController;
import link.qingzhou.entity.DeviceDO;
import link.qingzhou.entity.UserForDeviceDO;
import link.qingzhou.gateway.notify.CheckCanPass;
import link.qingzhou.gateway.notify.INotifyService;
import link.qingzhou.mapper.DeviceDOMapper;
import link.qingzhou.mapper.UserForDeviceDOMapper;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.test.util.ReflectionTestUtils;

/** JL access host: the driver against the stand-in (stubs/jl), then the card-swipe decision. */
class JLDriverTest {

    static final String HOST = "127.0.0.12";
    static Process host;

    @BeforeAll
    static void startHost() throws Exception {
        host = new ProcessBuilder("python3", "stubs/jl/jl_host.py", "--host", HOST, "--sn", "JLT1",
                "--mac", "02:4A:4C:00:00:09", "--skew", "-86400").inheritIO().start();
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

    @Test
    void registersOpensTheDoorAndSetsTheClockOnTheHost() throws Exception {
        IpUtil.setConnectionIp("127.0.0.1");
        DeviceDO dev = new DeviceDO();
        dev.setIp(HOST);
        dev.setLocationCodeId(42L);
        JLAccessHostMainAPI api = new JLAccessHostMainAPI();

        DeviceDO detail = api.getDeviceDetail(dev);
        assertEquals("JLT1", detail.getSn());
        assertEquals("02:4A:4C:00:00:09", detail.getMac());
        assertEquals(42L, detail.getLocationCodeId());
        assertTrue(api.openDoor(dev, 1));
        assertTrue(api.setTime(dev));

        JSONObject state = JSON.parseObject(new String(new URL("http://" + HOST + ":8011/_stub/state")
                .openStream().readAllBytes(), StandardCharsets.UTF_8));
        assertEquals("http://127.0.0.1:10010/JL/CallBack/OpenDoor",
                state.getJSONObject("http_parameters").getString("VerifyAddress"));
        assertEquals("42", state.getString("device_address"));
        assertEquals(1, state.getIntValue("door_open_count"));
        assertTrue(Math.abs(state.getLongValue("clock_offset")) <= 2, "device clock set");
    }

    // ---- card swipe decision (/JL/CallBack/OpenDoor) ----

    final INotifyService notifyService = mock(INotifyService.class);
    final CheckCanPass checkCanPass = mock(CheckCanPass.class);
    final UserForDeviceDOMapper users = mock(UserForDeviceDOMapper.class);
    final DeviceDOMapper devices = mock(DeviceDOMapper.class);

    JLCallBackController controller(boolean temperatureVerify) {
        JLCallBackController c = new JLCallBackController();
        ReflectionTestUtils.setField(c, "notifyService", notifyService);
        ReflectionTestUtils.setField(c, "checkCanPass", checkCanPass);
        ReflectionTestUtils.setField(c, "userForDeviceDOMapper", users);
        ReflectionTestUtils.setField(c, "deviceDOMapper", devices);
        ReflectionTestUtils.setField(c, "temperatureVerify", temperatureVerify);
        ReflectionTestUtils.setField(c, "max_temperature", 37.3);
        DeviceDO dev = new DeviceDO();
        dev.setSn("JLT1");
        dev.setQzDeviceId(9L);
        when(devices.selectOne(any())).thenReturn(dev);
        UserForDeviceDO known = new UserForDeviceDO();
        known.setId(7L);
        UserForDeviceDO barred = new UserForDeviceDO();
        barred.setId(8L);
        when(users.selectByCardNo("111")).thenReturn(known);
        when(users.selectByCardNo("222")).thenReturn(barred);
        when(checkCanPass.checkCanpass(known, 9L)).thenReturn(true);
        return c;
    }

    static JSONObject swipe(String card, String temperature) {
        JSONObject data = new JSONObject();
        if (card != null) {
            data.put("ICCardInfo", JSON.parseObject("{\"ICCardNo\":\"" + card + "\"}"));
        }
        if (temperature != null) {
            data.put("TemperaInfo", JSON.parseObject("{\"Temperature\":\"" + temperature + "\"}"));
        }
        JSONObject req = new JSONObject();
        req.put("DeviceId", "JLT1");
        req.put("Data", data);
        return req;
    }

    static int status(JSONObject res) {
        assertEquals("verifyInfoResponse", res.getString("Name"));
        assertEquals(1, res.getIntValue("Code"));
        return res.getJSONObject("Data").getIntValue("VerifyStatus");
    }

    @Test
    void knownCardWithAccessOpensAndIsRecordedWithItsTemperature() {
        assertEquals(1, status(controller(true).openDoor(swipe("111", "36.5"))));
        verify(notifyService).callBack(any(DeviceDO.class), eq(true), eq(7L), any(Date.class), eq(null));
        verify(notifyService).reportTemperature(any(DeviceDO.class), eq(36.5f), eq(7L), any(Date.class));
    }

    @Test
    void unknownCardNoAccessAndMissingCardAreRefused() {
        JLCallBackController c = controller(true);
        assertEquals(0, status(c.openDoor(swipe("999", "36.5"))));
        assertEquals(0, status(c.openDoor(swipe("222", "36.5"))));
        assertEquals(0, status(c.openDoor(swipe(null, "36.5"))));
        verify(notifyService, never()).callBack(any(DeviceDO.class), eq(true), any(), any(), any());
    }

    @Test
    void feverRefusedOnlyWhileTemperatureVerifyIsOn() {
        assertEquals(0, status(controller(true).openDoor(swipe("111", "38.2"))));
        verify(notifyService, never()).callBack(any(DeviceDO.class), eq(true), any(), any(), any());
        assertEquals(1, status(controller(false).openDoor(swipe("111", "38.2"))));
    }
}
