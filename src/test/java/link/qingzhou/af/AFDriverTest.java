package link.qingzhou.af;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.anyString;
import static org.mockito.ArgumentMatchers.contains;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.ArgumentMatchers.isNull;
import static org.mockito.Mockito.timeout;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import link.qingzhou.AFAccessHostMainAPI;
import link.qingzhou.controller.AFController;
import link.qingzhou.dto.CacheUserAndDeviceUserModel;
import link.qingzhou.entity.AFUser;
import link.qingzhou.entity.DeviceDO;
import link.qingzhou.entity.UserFaceDO;
import link.qingzhou.entity.UserForDeviceDO;
import link.qingzhou.gateway.notify.CheckCanPass;
import link.qingzhou.gateway.notify.INotifyService;
import link.qingzhou.mapper.DeviceDOMapper;
import link.qingzhou.mapper.UserForDeviceDOMapper;
import link.qingzhou.utils.CMDUtil;
import link.qingzhou.utils.TimeUtil;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.ImportAutoConfiguration;
import org.springframework.boot.autoconfigure.http.HttpMessageConvertersAutoConfiguration;
import org.springframework.boot.autoconfigure.web.servlet.DispatcherServletAutoConfiguration;
import org.springframework.boot.autoconfigure.web.servlet.ServletWebServerFactoryAutoConfiguration;
import org.springframework.boot.autoconfigure.web.servlet.WebMvcAutoConfiguration;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.mock.mockito.MockBean;
import org.springframework.boot.web.server.LocalServerPort;
import org.springframework.context.annotation.Import;
import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.data.redis.core.ValueOperations;
import org.springframework.test.util.ReflectionTestUtils;

/**
 * AF push device: the gateway's /iclock endpoints and driver with the device stand-in (stubs/af),
 * then the command text, the time encoding and the user-record parsing.
 */
@SpringBootTest(classes = AFDriverTest.Web.class, webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
class AFDriverTest {

    @ImportAutoConfiguration({ServletWebServerFactoryAutoConfiguration.class, DispatcherServletAutoConfiguration.class,
            WebMvcAutoConfiguration.class, HttpMessageConvertersAutoConfiguration.class})
    @Import({AFController.class, AFAccessHostMainAPI.class, CMDUtil.class, TimeUtil.class})
    static class Web {
    }

    @MockBean DeviceDOMapper devices;
    @MockBean UserForDeviceDOMapper users;
    @MockBean CheckCanPass checkCanPass;
    @MockBean INotifyService notifyService;
    @MockBean RedisTemplate<Object, Object> redis;
    @MockBean ValueOperations<Object, Object> values;
    @Autowired AFController controller;
    @Autowired AFAccessHostMainAPI api;
    @Autowired CMDUtil cmdUtil;
    @Autowired TimeUtil timeUtil;
    @LocalServerPort int port;

    static final String IP = "127.0.0.13";
    static Process device;

    @AfterAll
    static void stopDevice() {
        if (device != null) {
            device.destroy();
        }
    }

    static DeviceDO dev(String sn) {
        DeviceDO d = new DeviceDO();
        d.setSn(sn);
        d.setIp(IP);
        d.setQzDeviceId(9L);
        return d;
    }

    static UserForDeviceDO user(long id, String name, String card) {
        UserForDeviceDO u = new UserForDeviceDO();
        u.setId(id);
        u.setName(name);
        u.setSchoolCardNum(card);
        return u;
    }

    static String http(String method, String url, String body) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        c.setRequestMethod(method);
        if (body != null) {
            c.setDoOutput(true);
            c.getOutputStream().write(body.getBytes(StandardCharsets.UTF_8));
        }
        return new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    }

    @Test
    void deviceRegistersTakesUsersAnswersQueriesAndIsVerified() throws Exception {
        when(redis.opsForValue()).thenReturn(values);
        when(devices.selectOne(any())).thenReturn(dev("AFT1"));
        int ctl;
        try (ServerSocket s = new ServerSocket(0)) {
            ctl = s.getLocalPort();
        }
        device = new ProcessBuilder("python3", "stubs/af/af_device.py", "--gateway", "http://127.0.0.1:" + port,
                "--sn", "AFT1", "--ip", IP, "--mac", "02:41:46:00:00:09", "--ctl", IP + ":" + ctl).inheritIO().start();
        verify(values, timeout(15000)).set(eq("AF_PUSH_DEVICE_CONFIG:" + IP), contains("MAC=02:41:46:00:00:09"));

        DeviceDO dev = dev("AFT1");
        api.addUser(dev, List.of(user(5, "Tom", "123")));
        String state = "http://" + IP + ":" + ctl + "/state";
        for (int i = 0; i < 100 && !JSON.parseObject(http("GET", state, null)).getJSONObject("authorize").containsKey("5"); i++) {
            Thread.sleep(200);
        }
        UserForDeviceDO got = assertTimeoutPreemptively(Duration.ofSeconds(20), () -> api.getUserInfo(dev, user(5, null, null)));
        assertEquals("Tom", got.getName());
        assertEquals("123", got.getSchoolCardNum());

        UserForDeviceDO tom = user(5, "Tom", "123");
        when(users.selectByUserId("5")).thenReturn(tom);
        when(checkCanPass.checkCanpass(tom, 9L)).thenReturn(true);
        JSONObject pass = JSON.parseObject(http("POST", "http://" + IP + ":" + ctl + "/verify", "{\"pin\":\"5\"}"));
        assertEquals("AUTH=SUCCESS", pass.getString("auth"));
        assertTrue(pass.getBooleanValue("door_opened"));
        verify(notifyService).callBack(any(DeviceDO.class), eq(true), eq(5L), any(Date.class), isNull());
        when(users.selectByUserId("6")).thenReturn(user(6, "Ann", null));
        JSONObject fail = JSON.parseObject(http("POST", "http://" + IP + ":" + ctl + "/verify", "{\"pin\":\"6\"}"));
        assertEquals("AUTH=FAILED", fail.getString("auth"));
    }

    // ---- rules ----

    static List<String> queued(String sn) {
        List<String> out = new ArrayList<>();
        AFController.CMD_MAP.remove(sn).forEach(c -> out.add(c.replaceFirst("^C:\\d{9}:", "C:N:")));
        return out;
    }

    @Test
    void commandTextForEachOperation() {
        DeviceDO dev = dev("RULES");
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
        List<String> cmds = queued("RULES");
        assertEquals("C:${CmdID}:CONTROL DEVICE 01010105\r\n\r\n", cmds.get(0));
        assertEquals(List.of("C:N:DATA UPDATE user Pin=5\tCardNo=456\tName=Tim\r\n\r\n", "C:N:DATA DELETE user Pin=6\r\n\r\n",
                "C:N:DATA DELETE biophoto PIN=5\r\n\r\n"), cmds.subList(1, 4));
        assertTrue(cmds.get(4).matches("C:N:SET OPTIONS DateTime=\\d+\r\n\r\n"), cmds.get(4));
        assertEquals("C:7:DATA UPDATE biophoto PIN=5\tType=9\tSize=4\tContent=QUJD\tFormat=0\r\n\r\n",
                cmdUtil.UPDATE_USER_FACE("7", "5", "QUJD"));
        assertEquals("C:8:DATA UPDATE user Pin=5\tPassword=31", cmdUtil.UPDATE_USER_PWD("8", "5", "31"));
        assertEquals("C:9:DATA QUERY tablename=user,fielddesc=*,filter=Pin=5\r\n\r\n", cmdUtil.FIND_USER_BY_PIN("9", "5"));
        assertEquals("C:9:DATA QUERY tablename=user,fielddesc=*,filter=*\r\n\r\n", cmdUtil.ALL_USER_INFO("9"));
    }

    @Test
    void getrequestSendsInitFirstAndNothingToUnknownDevices() {
        controller.initDevice("INIT1");
        AFController.CMD_MAP.put("INIT1", new ArrayList<>(List.of("C:1:CONTROL DEVICE 01010105\r\n\r\n")));
        when(devices.selectOne(any())).thenReturn(null);
        assertEquals(cmdUtil.INIT(), controller.getRequest("INIT1"));
        assertEquals("OK", controller.getRequest("INIT1"));
        assertEquals(1, AFController.CMD_MAP.remove("INIT1").size());
    }

    @Test
    void deviceTimeCountsSecondsFrom2000WithThirtyOneDayMonths() {
        assertEquals(0, (int) ReflectionTestUtils.invokeMethod(timeUtil, "time", 2000, 1, 1, 0, 0, 0));
        assertEquals(777118830, (int) ReflectionTestUtils.invokeMethod(timeUtil, "time", 2024, 3, 5, 10, 20, 30));
        assertTrue(controller.rtdata("time").matches("DateTime=\\d+,ServerTZ=\\+0800"));
    }

    @Test
    void userRecordsAndOptionsAreParsed() {
        ArrayList<AFUser> list = controller.castUserList(
                "user uid=1\tcardno=123\tpin=5\tpassword=31\tname=Tom\tdisable=0\r\nuser uid=2\tcardno=\tpin=6\tpassword=\tname=Ann\tdisable=0\r\n");
        assertEquals(2, list.size());
        AFUser tom = list.get(0);
        assertEquals(List.of("1", "123", "5", "31", "Tom"), List.of(tom.getUid(), tom.getCardNo(), tom.getPin(), tom.getPassword(), tom.getName()));
        assertEquals(List.of("", ""), List.of(list.get(1).getCardNo(), list.get(1).getPassword()));
        Map<String, Object> opts = AFAccessHostMainAPI.strCastMap("{IPAddress=127.0.0.13, MAC=02:41:46:00:00:09, SN=AFT1}");
        assertEquals(List.of(IP, "02:41:46:00:00:09", "AFT1"), List.of(opts.get("IPAddress"), opts.get("MAC"), opts.get("SN")));
        assertEquals(Collections.singletonMap("pin", "5"), controller.stringKVtoMap("pin=5\tbad", "\t"));
    }
}
