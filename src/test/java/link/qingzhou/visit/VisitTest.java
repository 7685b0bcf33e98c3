package link.qingzhou.visit;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.times;
import static org.mockito.Mockito.verify;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import javax.imageio.ImageIO;
import link.qingzhou.HKVisitAccessHostMainAPI;
import link.qingzhou.commons.response.CommonReturnType;
import link.qingzhou.config.RedisConfig;
import link.qingzhou.controller.HikServerController;
import link.qingzhou.entity.DeviceDO;
import link.qingzhou.entity.VisitorMessageDO;
import link.qingzhou.mapper.VisitorDOMapper;
import link.qingzhou.service.HKFKJService;
import link.qingzhou.service.ResponseConsumer;
import org.apache.http.nio.IOControl;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.mockito.ArgumentCaptor;
import org.springframework.data.redis.connection.lettuce.LettuceConnectionFactory;
import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.test.util.ReflectionTestUtils;

/** HK visitor machine (stubs/hkvisit) and the Artemis proxy (stubs/artemis): the jobs, then the alert stream's rules. */
class VisitTest {
    static final String DEV = "127.0.0.17", CLOUD = "127.0.0.1:18087", ARTEMIS = "127.0.0.1:18447";
    static final List<Process> stubs = new ArrayList<>();

    static void start(String host, int port, String... cmd) throws Exception {
        stubs.add(new ProcessBuilder(cmd).inheritIO().start());
        for (int i = 0; i < 100; i++) {
            try (Socket s = new Socket(host, port)) {
                return;
            } catch (IOException e) {
                Thread.sleep(100);
            }
        }
    }

    @BeforeAll
    static void startStubs() throws Exception {
        start(DEV, 8017, "python3", "stubs/hkvisit/hkvisit_device.py", "--host", DEV, "--port", "8017",
                "--mac", "02:48:4b:56:00:17", "--serial", "DS-K5603-Z20230101AAWRJ00017", "--heartbeat", "0.3");
        start("127.0.0.1", 18087, "python3", "stubs/cloud/cloud.py", "stubs/cloud/sample-school.json",
                "--port", "18087", "--gateway-mac", "02:00:00:00:00:17");
        start("127.0.0.1", 18447, "python3", "stubs/artemis/artemis_platform.py", "--port", "18447",
                "--keys", "k17:s17", "--cameras", "cam001=Gate,cam002=Hall");
    }

    @AfterAll
    static void stopStubs() {
        stubs.forEach(Process::destroy);
    }

    static DeviceDO device(String password) {
        DeviceDO dev = new DeviceDO();
        dev.setIp(DEV);
        dev.setConfig("{\"username\":\"admin\",\"password\":\"" + password + "\",\"port\":\"8017\"}");
        return dev;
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

    static byte[] jpeg(int rgb) throws IOException {
        BufferedImage img = new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB);
        img.setRGB(3, 3, rgb);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "jpg", out);
        return out.toByteArray();
    }

    @Test
    void registersTheVisitorMachineFromItsDeviceInfo() {
        HKVisitAccessHostMainAPI api = new HKVisitAccessHostMainAPI();
        DeviceDO dev = api.getDeviceDetail(device("hik12345"));
        assertEquals("02:48:4b:56:00:17", dev.getMac());
        assertEquals("DS-K5603-Z20230101AAWRJ00017", dev.getSn());
        assertEquals("HK_VISIT", dev.getBasePackageName());
        assertEquals(4, dev.getTypeId());
        // the device refuses wrong credentials after its challenge
        assertNull(api.getDeviceDetail(device("wrong")));
    }

    @Test
    void visitorEventOnTheStreamIsUploadedAndStoredInRedis() throws Exception {
        LettuceConnectionFactory factory = new LettuceConnectionFactory("127.0.0.1", 6379);
        factory.afterPropertiesSet();
        RedisTemplate<String, Object> redis = new RedisConfig().redisTemplate(factory);
        VisitorDOMapper visitors = new VisitorDOMapper(redis);
        visitors.deleteByTable();
        HKFKJService service = new HKFKJService();
        ReflectionTestUtils.setField(service, "visitorDOMapper", visitors);
        ReflectionTestUtils.setField(service, "baseUrl", CLOUD);
        HKVisitAccessHostMainAPI api = new HKVisitAccessHostMainAPI();
        ReflectionTestUtils.setField(api, "hkfkjService", service);
        DeviceDO dev = api.getDeviceDetail(device("hik12345"));
        Thread link = new Thread(() -> api.activeDevice(dev));
        link.setDaemon(true);
        link.start();
        for (int i = 0; i < 100 && JSON.parseObject(http("GET", "http://" + DEV + ":8017/_stub/state", null))
                .getIntValue("streams") == 0; i++) {
            Thread.sleep(100);
        }
        byte[] picture = jpeg(0xff0000);
        JSONObject visitor = JSON.parseObject("{\"name\":\"张三\",\"IDNum\":\"110101199001011234\",\"sex\":\"female\","
                + "\"registerStatus\":\"registered\",\"phoneNo\":\"13800000000\",\"visitTime\":\"2026-12-17T09:30:00+08:00\"}");
        visitor.put("picture", Base64.getEncoder().encodeToString(picture));
        JSONObject sent = JSON.parseObject(http("POST", "http://" + DEV + ":8017/_stub/visitor", visitor.toJSONString()));
        assertEquals(1, sent.getIntValue("streams"));

        List<VisitorMessageDO> stored = visitors.selectAll();
        for (int i = 0; i < 100 && stored.isEmpty(); i++) {
            Thread.sleep(100);
            stored = visitors.selectAll();
        }
        factory.destroy();
        assertEquals(1, stored.size());
        VisitorMessageDO v = stored.get(0);
        assertEquals(sent.getString("uuid"), v.getUuid());
        assertEquals("张三", v.getName());
        assertEquals("110101199001011234", v.getIdNum());
        assertEquals(1, v.getSex());
        assertEquals(0, v.getRegisterStatus());
        assertEquals(1797471000000L, v.getVisitTime().getTime());
        assertTrue(v.getImage().startsWith("http://" + CLOUD + "/_stub/uploads/"), v.getImage());
        assertArrayEquals(picture, new URL(v.getImage()).openStream().readAllBytes());
    }

    // ---- alert stream: multipart parsing (ResponseConsumer) ----

    static String part(String headers, String body) {
        return "--MIME_boundary\r\n" + headers + "\r\n" + body + "\r\n";
    }

    static String event(String name, byte[] picture) {
        String json = "{\"eventType\":\"VisitorEvent\",\"picturesNumber\":" + (picture == null ? 0 : 1)
                + ",\"VisitorEvent\":{\"name\":\"" + name + "\",\"IDNum\":\"1\",\"sex\":\"male\",\"registerStatus\":\"x\"}}";
        String s = part("Content-Disposition: form-data; name=\"VisitorEvent\"\r\nContent-Type: application/json\r\n", json);
        return picture == null ? s : s + part("Content-Disposition: form-data; name=\"Picture\"\r\nContent-Type: "
                + "image/jpeg\r\nContent-ID: Picture\r\n", new String(picture, StandardCharsets.ISO_8859_1));
    }

    @Test
    void alertStreamPartsJoinAcrossChunksAndEachEventKeepsItsOwnPicture() throws Exception {
        List<byte[]> uploads = new ArrayList<>();
        VisitorDOMapper visitors = mock(VisitorDOMapper.class);
        ResponseConsumer consumer = new ResponseConsumer("mac", visitors, "unused") {
            @Override
            public String uploadImg(byte[] bytes) {
                uploads.add(bytes);
                return "img" + uploads.size();
            }
        };
        consumer.type = "multipart";
        Method feed = ResponseConsumer.class.getDeclaredMethod("onByteReceived", ByteBuffer.class, IOControl.class);
        feed.setAccessible(true);
        byte[] first = jpeg(0x00ff00), second = jpeg(0x0000ff);
        String beat = part("Content-Disposition: form-data; name=\"heartBeat\"\r\nContent-Type: application/json\r\n",
                "{\"eventType\":\"heartBeat\"}");
        String stream = beat + event("A", first) + event("B", second) + event("C", null) + beat;
        // chunks cut inside the first picture and inside B's JSON; a lone Content-Length chunk is skipped
        int cut1 = stream.indexOf("Content-ID") + 200, cut2 = stream.indexOf("\"B\"");
        List<String> chunks = List.of(stream.substring(0, cut1), "Content-Length: 999\r\n\r\n",
                stream.substring(cut1, cut2), stream.substring(cut2));
        for (String chunk : chunks) {
            feed.invoke(consumer, ByteBuffer.wrap(chunk.getBytes(StandardCharsets.ISO_8859_1)), null);
        }
        assertEquals(2, uploads.size());
        assertArrayEquals(first, uploads.get(0));
        assertArrayEquals(second, uploads.get(1));
        ArgumentCaptor<VisitorMessageDO> stored = ArgumentCaptor.forClass(VisitorMessageDO.class);
        verify(visitors, times(3)).insert(stored.capture());
        List<VisitorMessageDO> rows = stored.getAllValues();
        assertEquals(List.of("A", "B", "C"), List.of(rows.get(0).getName(), rows.get(1).getName(), rows.get(2).getName()));
        assertEquals(List.of("img1", "img2", ""), List.of(rows.get(0).getImage(), rows.get(1).getImage(), rows.get(2).getImage()));
    }

    // ---- Artemis proxy (/hik/server, /hik/server2, /hik/server3) ----

    static HikServerController hik() {
        HikServerController c = new HikServerController();
        ReflectionTestUtils.setField(c, "ermApiLivePlayUrl", "/artemis/api/erm/v1/live/play/url");
        return c;
    }

    @Test
    void hikEndpointsReturnWhatThePlatformAnswered() {
        HikServerController c = hik();
        assertEquals("ws://127.0.0.1:559/openUrl/cam001_1_t1",
                c.getCameraPreviewURL("http://", ARTEMIS, "k17", "s17", "cam001", null));
        assertEquals("rtmp://127.0.0.1:1935/openUrl/cam002_0_d0",
                c.getErmApiLivePlayUrl("http://", ARTEMIS, "k17", "s17", "cam002", null));
        CommonReturnType list = c.camerasPreviewURLs("http://", ARTEMIS, "/artemis/api/resource/v1/cameras", "k17",
                "s17", "{\"pageNo\":2,\"pageSize\":1}", new HashMap<>());
        assertEquals(200, list.getCode());
        JSONObject data = (JSONObject) list.getData();
        assertEquals(2, data.getIntValue("total"));
        assertEquals("cam002", data.getJSONArray("list").getJSONObject(0).getString("cameraIndexCode"));
    }

    @Test
    void hikEndpointsReportThePlatformsRefusal() {
        HikServerController c = hik();
        CommonReturnType badKey = c.camerasPreviewURLs("http://", ARTEMIS, "/artemis/api/resource/v1/cameras", "k17",
                "not-the-secret", "{}", new HashMap<>());
        assertEquals(401, badKey.getCode());
        assertEquals("unknown appKey or bad signature", badKey.getMsg());
        assertNull(c.getCameraPreviewURL("http://", ARTEMIS, "k17", "s17", "cam404", "rtsp"));
        assertNull(c.getErmApiLivePlayUrl("http://", ARTEMIS, "k99", "s17", "cam001", null));
    }
}
