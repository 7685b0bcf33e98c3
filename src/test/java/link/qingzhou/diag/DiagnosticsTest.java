/*
 * Calls the gateway's /test diagnostic endpoints over HTTP on port 10010 and checks their effects
 * where they land: rows through DeviceDOMapper, a YQ terminal script started on the port taken
 * from test.yq-device-ip, the callbacks the cloud records and the calls.log under $BOX_STATE. Each
 * test creates and removes what it uses, with no order declared between them. The token test
 * checks that calls without a JWT get code 10003 and leave no trace, while the same calls with a
 * token reach their targets.
 */
package link.qingzhou.diag;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.io.IOException;
import java.net.Socket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import link.qingzhou.entity.DeviceDO;
import link.qingzhou.gateway.jwt.JwtTokenService;
import link.qingzhou.gateway.jwt.User;
import link.qingzhou.mapper.DeviceDOMapper;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.context.ApplicationContext;

/**
 * The /test/* diagnostics (TestController) through the program's HTTP port: the YQ terminal stand-in at
 * test.yq-device-ip (started here with the credentials the diagnostics carry), the cloud stand-in, the box's
 * command stand-ins ($BOX_STATE/calls.log) and Redis.
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.DEFINED_PORT)
class DiagnosticsTest {
    /**
     * MAC is both the terminal script's MAC and the key of the row inserted for it.
     */
    static final String TEST = "http://127.0.0.1:10010/test", CLOUD = "http://127.0.0.1:18080", MAC = "02:59:51:00:00:36";
    static final HttpClient HTTP = HttpClient.newHttpClient();

    @Value("${test.yq-device-ip}")
    String yqDeviceIp;
    @Autowired
    DeviceDOMapper deviceDOMapper;
    @Autowired
    ApplicationContext context;
    @Autowired
    JwtTokenService jwtTokenService;

    static JSONObject call(String method, String url, String body) throws Exception {
        return call(method, url, body, "");
    }

    /**
     * The token goes in the header named JwtTokenService.AUTHORIZATION; the three-argument form
     * sends it empty, which the gateway answers as unauthenticated.
     */
    static JSONObject call(String method, String url, String body, String token) throws Exception {
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(url)).header("Content-Type", "application/json")
                .header(JwtTokenService.AUTHORIZATION, token)
                .method(method, body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(body));
        return JSON.parseObject(HTTP.send(request.build(), HttpResponse.BodyHandlers.ofString()).body());
    }

    interface Check {
        boolean ok() throws Exception;
    }

    /**
     * Up to 100 tries 100 ms apart, about 10 s; an exception counts as not yet, and false is
     * returned so the caller asserts.
     */
    static boolean eventually(Check check) throws InterruptedException {
        for (int i = 0; i < 100; i++, Thread.sleep(100)) {
            try {
                if (check.ok()) {
                    return true;
                }
            } catch (Exception e) {
                // not yet
            }
        }
        return false;
    }

    @Test
    void cacheInsertStoresQueriesAndRemovesItsRow() throws Exception {
        // Passes only if the call returns 2 and leaves no DIAG-CACHE row behind.
        assertEquals(2, call("POST", TEST + "/testCacheInsert", "{\"mac\":\"DIAG-CACHE\",\"isEnable\":false}").getIntValue("data"));
        assertNull(deviceDOMapper.selectByPrimaryKey("DIAG-CACHE"));
    }

    @Test
    void terminalDiagnosticsReadPushAndPlayOnTheDevice() throws Exception {
        // the sync the program starts with rewrites the user tables and fetches the faces: let it finish first
        Thread.sleep(Math.max(0, context.getStartupDate() + 5000 - System.currentTimeMillis()));
        // The port part of the host:port value.
        String port = yqDeviceIp.split(":")[1];
        Process device = new ProcessBuilder("python3", "stubs/yq/yq_device.py", "--port", port, "--password", "<password>",
                "--mac", MAC).redirectErrorStream(true).redirectOutput(new File(System.getProperty("java.io.tmpdir"), "yq-diag.log")).start();
        DeviceDO dev = new DeviceDO();
        try {
            // Polls a TCP connect for up to about 10 s; it does not fail by itself if the port
            // never opens, the next call does.
            for (int i = 0; i < 100 && !open(Integer.parseInt(port)); i++) {
                Thread.sleep(100);
            }
            assertEquals(MAC, call("POST", TEST + "/testYqGetDeviceInfo", null).getString("mac"));

            dev.setMac(MAC);
            dev.setIp(yqDeviceIp);
            dev.setQzDeviceId(9936L);
            dev.setModelName("YQ_ACCESS_CONTROL");
            dev.setModelVersion("1.0");
            dev.setConfig("{\"username\":\"admin\",\"password\":\"<password>\",\"verifyModel\":\"2\"}");
            dev.setLocationCodeId(102L);
            dev.setOnline(true);
            dev.setIsEnable(false);
            deviceDOMapper.insert(dev);
            // user 301 of the sample with face 601, which the device fetches from the gateway
            call("GET", TEST + "/hkAddUser?userIds=301_9936", null);
            assertTrue(eventually(() -> state().getJSONArray("persons").stream().map(JSONObject.class::cast)
                    .anyMatch(p -> p.getIntValue("CustomizeID") == 301 && p.getIntValue("FaceID") == 601)));
            assertEquals("Li Lei", call("GET", TEST + "/getUser?mac=" + MAC + "&userId=301", null).getJSONObject("data").getString("name"));
            call("POST", TEST + "/playAudio?mac=" + MAC + "&wav=diag.wav", null);
            assertTrue(eventually(() -> state().getJSONArray("audio").stream().map(JSONObject.class::cast)
                    .anyMatch(a -> "diag.wav".equals(a.getString("AudioName")))));
        } finally {
            // The row is deleted and the process destroyed even when an assertion fails.
            deviceDOMapper.deleteByPrimaryKey(MAC);
            device.destroy();
        }
    }

    JSONObject state() throws Exception {
        return call("GET", "http://" + yqDeviceIp + "/_stub/state", null);
    }

    static boolean open(int port) {
        // True once a connection is accepted; the socket is closed at once.
        try (Socket s = new Socket("127.0.0.1", port)) {
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    @Test
    void entryReportAndShellCommandReachTheirTargetsOnlyWithTheToken() throws Exception {
        String token = jwtTokenService.generateToken(new User(JwtTokenService.USER, "test"));
        String report = "{\"url\":\"" + CLOUD + "/_stub/callback/diag\",\"messageCacheDO\":"
                + "{\"cardNum\":\"10000302\",\"deviceDO\":{\"mac\":\"02:00:00:00:10:01\",\"qzDeviceId\":502}}}";
        // The anonymous calls use their own names so the checks below can show they never arrived.
        assertEquals(10003, call("POST", TEST + "/test/report", report.replace("/diag", "/diag-anonymous")).getIntValue("code"));
        assertEquals(10003, call("GET", TEST + "/send/cmd?cmd=systemctl%20restart%20diag-anonymous", null).getIntValue("code"));
        call("POST", TEST + "/test/report", report, token);
        assertTrue(eventually(() -> call("GET", CLOUD + "/_stub/received/callbacks", null).getJSONArray("data").stream()
                .map(JSONObject.class::cast).anyMatch(c -> c.getString("path").endsWith("/diag")
                        && c.getJSONObject("body").getIntValue("userId") == 302 && c.getJSONObject("body").getIntValue("deviceId") == 502)));
        // the command runs as a program with its arguments, with the box's stand-ins first on PATH
        call("GET", TEST + "/send/cmd?cmd=systemctl%20restart%20diag-unit", null, token);
        // Falls back to /tmp/box when BOX_STATE is unset.
        Path calls = Paths.get(System.getenv().getOrDefault("BOX_STATE", "/tmp/box"), "calls.log");
        assertTrue(eventually(() -> Files.readString(calls).contains("systemctl restart diag-unit")));
        // Checked after the authenticated command was logged, so an anonymous one accepted earlier
        // would show by now.
        assertFalse(Files.readString(calls).contains("diag-anonymous"));
        assertFalse(call("GET", CLOUD + "/_stub/received/callbacks", null).toJSONString().contains("diag-anonymous"));
    }
}
