/*
 * Drives the running program's /gateway REST and STOMP endpoints over its real port and checks
 * each effect outside the program: in lines appended to the calls log, in the frp ini file, or in
 * frames on the log topic. Each test signs up and signs in first, so every later request can carry
 * a fresh token. It also records the log's size at that point, so calls() returns only what that
 * test caused. The URL upgrades leave the program's upgrading flag set, which clean() resets. The
 * frp test swaps a static ini path and restores it in finally, since all tests share one context.
 */
package link.qingzhou.box;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpServer;

import io.jsonwebtoken.Clock;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Type;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.Arrays;
import java.util.Date;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import link.qingzhou.gateway.jwt.JwtTokenService;
import link.qingzhou.gateway.service.FrpService;
import link.qingzhou.gateway.service.UpLoadService;

import org.apache.commons.codec.digest.DigestUtils;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.boot.test.web.server.LocalServerPort;
import org.springframework.core.io.ByteArrayResource;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;
import org.springframework.messaging.converter.StringMessageConverter;
import org.springframework.messaging.simp.stomp.StompFrameHandler;
import org.springframework.messaging.simp.stomp.StompHeaders;
import org.springframework.messaging.simp.stomp.StompSession;
import org.springframework.messaging.simp.stomp.StompSessionHandlerAdapter;
import org.springframework.test.util.ReflectionTestUtils;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.web.socket.client.standard.StandardWebSocketClient;
import org.springframework.web.socket.messaging.WebSocketStompClient;

/**
 * The gateway box's REST jobs (/gateway) through the running program, with the box's commands and scripts
 * replaced by stubs/box (setup.sh laid, stubs/box/bin first on PATH); each job's effect is read back from what
 * the stand-ins recorded in $BOX_STATE/calls.log or from the files they work on.
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.DEFINED_PORT)
class GatewayBoxTest {
    /**
     * Read by calls() from the byte offset held in mark; the folder comes from BOX_STATE, or
     * /tmp/box when that variable is unset.
     */
    static final Path CALLS = Paths.get(System.getenv().getOrDefault("BOX_STATE", "/tmp/box"), "calls.log");
    /**
     * The frp ini that the save job writes; the frp test reads it back to check which sections
     * survive the edit.
     */
    static final Path FRP_TMP = Paths.get("/root/frp_path/frpc_tmp.ini");

    @LocalServerPort
    int port;
    @Autowired
    TestRestTemplate rest;
    @Autowired
    JwtTokenService jwtTokenService;
    @Autowired
    UpLoadService upLoadService;

    /**
     * Size of the calls log when the current test began, set in signIn before any request of that
     * test.
     */
    long mark;
    String token;

    @BeforeEach
    void signIn() throws Exception {
        // Taken before any request of this test, so calls() leaves out whatever earlier tests
        // logged.
        mark = Files.size(CALLS);
        // Sign-up runs before every test with the same password and must answer 200 each time;
        // sign-in with that password then returns the token in data.
        assertEquals(200, call(HttpMethod.POST, "/gateway/sign/up", "box-pass", null).getIntValue("code"));
        token = call(HttpMethod.POST, "/gateway/sign/in", "box-pass", null).getString("data");
    }

    @AfterEach
    void clean() {
        upLoadService.setIsUpIng(false); // the URL upgrades leave it set: on the box start.sh restarts the program
        // Removes files with the names the upload tests use from the working folder, where the
        // uploaded script is shown to run, so they do not carry into the next test.
        new File("work.zip").delete();
        new File("fix-clock.sh").delete();
        new File("fix-clock.txt").delete();
    }

    /**
     * Sends one request through the test's client and parses the body as JSON; the Authorization
     * header is set only for a non-null token, so passing null tests the refusal of calls without
     * one.
     */
    JSONObject call(HttpMethod method, String path, Object body, String token) {
        HttpHeaders headers = new HttpHeaders();
        if (token != null) {
            headers.set(JwtTokenService.AUTHORIZATION, token);
        }
        // A String body is a sign-in password and goes as text/plain; a form map from form() is
        // left for the template to send as multipart, and a null body sends nothing.
        if (body instanceof String) {
            headers.setContentType(MediaType.TEXT_PLAIN);
        }
        return JSON.parseObject(rest.exchange(path, method, new HttpEntity<>(body, headers), String.class).getBody());
    }

    /**
     * Decodes the calls log from mark to its end as UTF-8; the file is read again on every call,
     * which lets the polling loops see new lines.
     */
    String calls() throws Exception {
        byte[] all = Files.readAllBytes(CALLS);
        // The long offset is narrowed to int for the String constructor.
        return new String(all, (int) mark, all.length - (int) mark, StandardCharsets.UTF_8);
    }

    /**
     * Builds a multipart body with one file part under "file" and, when md5 is not null, a text
     * part "md5"; passing null is how the reply to a missing checksum is tested.
     */
    static LinkedMultiValueMap<String, Object> form(String name, byte[] file, String md5) {
        LinkedMultiValueMap<String, Object> form = new LinkedMultiValueMap<>();
        // ByteArrayResource has no filename of its own, and Spring's form writer sends a part as a
        // file upload only when its resource names one, so this subclass returns the given name.
        form.add("file", new ByteArrayResource(file) {
            @Override
            public String getFilename() {
                return name;
            }
        });
        if (md5 != null) {
            form.add("md5", md5);
        }
        return form;
    }

    @Test
    void readsTheBoxInfoAndReboots() throws Exception {
        // mac and ipAddr are read inside the program from the box's commands; these are the values
        // those commands give here.
        JSONObject info = call(HttpMethod.POST, "/gateway/get/version", null, token).getJSONObject("data");
        assertEquals("02:00:00:C9:2A:01", info.getString("mac"));
        assertEquals("127.0.0.1", info.getString("ipAddr"));
        assertEquals(200, call(HttpMethod.POST, "/gateway/reboot", null, token).getIntValue("code"));
        // The spaces and newline around reboot match only an entry for a bare reboot command; the
        // log text is the failure message.
        assertTrue(calls().contains(" reboot \n"), calls());
    }

    @Test
    void refusesAWrongPasswordAndAnExpiredOrMissingToken() {
        // A wrong password at sign-in answers 10007, and a call with no token answers 10003.
        assertEquals(10007, call(HttpMethod.POST, "/gateway/sign/in", "other", null).getIntValue("code"));
        assertEquals(10003, call(HttpMethod.POST, "/gateway/get/version", null, null).getIntValue("code"));
        // The service's clock is swapped by reflection for one running 301 seconds behind, so a
        // token signed now carries an issue time that far in the past.
        Object clock = ReflectionTestUtils.getField(jwtTokenService, "clock");
        ReflectionTestUtils.setField(jwtTokenService, "clock", (Clock) () -> new Date(System.currentTimeMillis() - 301_000));
        String old = call(HttpMethod.POST, "/gateway/sign/in", "box-pass", null).getString("data");
        // The real clock is back before the old token is used, so only its signing ran on the
        // shifted time; the program answers that token with 10005.
        ReflectionTestUtils.setField(jwtTokenService, "clock", clock);
        assertEquals(10005, call(HttpMethod.POST, "/gateway/get/version", null, old).getIntValue("code"));
    }

    @Test
    void upgradesFromAZipOnlyWhenItsMd5Matches() throws Exception {
        // The zip holds upload_url.sh, which appends its working folder and the content of v.txt
        // to the calls log, plus v.txt holding 1.0.1, so one log line shows where the archive was
        // unpacked and that both entries arrived.
        ByteArrayOutputStream zip = new ByteArrayOutputStream();
        try (ZipOutputStream out = new ZipOutputStream(zip)) {
            out.putNextEntry(new ZipEntry("upload_url.sh"));
            out.write(("#!/bin/sh\necho \"upload_url.sh in $(pwd) $(cat v.txt)\" >> " + CALLS + "\n").getBytes());
            out.putNextEntry(new ZipEntry("v.txt"));
            out.write("1.0.1".getBytes());
        }
        byte[] bytes = zip.toByteArray();
        // No md5 part gives 10001; an md5 that does not match the bytes gives 30003.
        assertEquals(10001, call(HttpMethod.POST, "/gateway/upGrade/file", form("gw-1.0.1.zip", bytes, null), token).getIntValue("code"));
        JSONObject bad = call(HttpMethod.POST, "/gateway/upGrade/file", form("gw-1.0.1.zip", bytes, "0123456789abcdef0123456789abcdef"), token);
        assertEquals(30003, bad.getIntValue("code"));
        // a zip cut short in its first entry: it can't be unzipped, so nothing runs and the box is not restarted
        byte[] cut = Arrays.copyOf(bytes, 50);
        // The md5 here is of the cut bytes, so the checksum passes and the failure comes from
        // unpacking, which makes data false.
        assertEquals(false, call(HttpMethod.POST, "/gateway/upGrade/file", form("gw-1.0.1.zip", cut, DigestUtils.md5Hex(cut)), token).get("data"));
        assertFalse(calls().contains("upload_url.sh"), calls());
        assertFalse(calls().contains("start.sh"), calls());

        // With a matching md5 the script runs from /root/server/tmp, where it finds v.txt, and
        // start.sh then runs in /root/server.
        JSONObject ok = call(HttpMethod.POST, "/gateway/upGrade/file", form("gw-1.0.1.zip", bytes, DigestUtils.md5Hex(bytes)), token);
        assertEquals(true, ok.get("data"), ok.toString());
        assertTrue(calls().contains("upload_url.sh in /root/server/tmp 1.0.1"), calls());
        assertTrue(calls().contains("start.sh  (in /root/server)"), calls());
    }

    @Test
    void runsAnUploadedScriptAndTheUrlUpgrades() throws Exception {
        // Local HTTP server on a free port (port 0) that answers any path with the three bytes
        // "jar", declared length 3, as the download the URL upgrades fetch.
        HttpServer jars = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        jars.createContext("/", x -> {
            x.sendResponseHeaders(200, 3);
            x.getResponseBody().write("jar".getBytes());
            x.close();
        });
        jars.start();
        try {
            byte[] sh = ("#!/bin/sh\necho \"fix-clock.sh ran in $(pwd)\" >> " + CALLS + "\n").getBytes();
            // The same script named fix-clock.txt is refused with 30004; only the .sh name runs,
            // in the program's working folder, which is this JVM's current folder since the
            // program runs in the test's process.
            assertEquals(30004, call(HttpMethod.PUT, "/gateway/run/sh", form("fix-clock.txt", sh, null), token).getIntValue("code"));
            assertEquals("ok", call(HttpMethod.PUT, "/gateway/run/sh", form("fix-clock.sh", sh, null), token).getString("data"));
            assertTrue(calls().contains("fix-clock.sh ran in " + new File("").getAbsolutePath()), calls());

            // The last segment of the URL gives the jar name under upgrade/ in the expected log
            // line.
            String url = "http://127.0.0.1:" + jars.getAddress().getPort() + "/gw-1.0.2.jar";
            assertEquals("ok", call(HttpMethod.PUT, "/gateway/upGrade/sh?url=" + url, null, token).getString("data"));
            // The logged md5 is that of the three served bytes, so the entry shows the downloaded
            // content reached the upgrade step intact.
            String md5 = DigestUtils.md5Hex("jar");
            assertTrue(calls().contains("upload_jar " + url + " -> upgrade/gw-1.0.2.jar md5 " + md5), calls());
            // an upgrade is under way until start.sh has restarted the program
            assertEquals("正在升级，请稍后", call(HttpMethod.PUT, "/gateway/upload/v4?path=" + url, null, token).getString("data"));

            // Clearing the flag by hand, as a restart would, lets the next upload/v4 be accepted.
            upLoadService.setIsUpIng(false);
            assertEquals("ok", call(HttpMethod.PUT, "/gateway/upload/v4?path=" + url, null, token).getString("data"));
            // upload/v4 replies before its script runs, so the log is polled every 100 ms for up
            // to 50 rounds, about 5 s.
            for (int i = 0; i < 50 && !calls().contains("upload_by_url.sh " + url); i++) {
                Thread.sleep(100);
            }
            assertTrue(calls().contains("upload_by_url.sh " + url + " -> upgrade/gw-1.0.2.jar md5 " + md5), calls());
        } finally {
            // Stops the server even when an assertion fails, freeing its port.
            jars.stop(0);
        }
    }

    @Test
    void editsTheFrpIniKeepingTheOtherSectionsAndRunsTheTunnel() throws Exception {
        // One tcp proxy named cam; its locationIp shows in the saved ini as local_ip.
        String cam = "{\"name\":\"cam\",\"type\":\"tcp\",\"locationIp\":\"127.0.0.22\",\"locationPort\":\"80\",\"remotePort\":\"6081\"}";
        HttpHeaders json = new HttpHeaders();
        json.setContentType(MediaType.APPLICATION_JSON);
        json.set(JwtTokenService.AUTHORIZATION, token);
        // Sent with its own JSON header rather than through call(), which would mark a String body
        // as text/plain.
        rest.exchange("/gateway/save/frp", HttpMethod.POST, new HttpEntity<>(cam, json), String.class);
        String ini = new String(Files.readAllBytes(FRP_TMP), StandardCharsets.UTF_8);
        // The saved ini must still hold the common section with its server port and the existing
        // web section beside the new cam section.
        assertTrue(ini.contains("[common]") && ini.contains("server_port = 7000") && ini.contains("[web]")
                && ini.contains("[cam]") && ini.contains("local_ip = 127.0.0.22"), ini);

        assertEquals(200, call(HttpMethod.POST, "/gateway/restart/frp", null, token).getIntValue("code"));
        // The tunnel comes up in the background after restart answers, so the log is polled for up
        // to 5 s for the cam proxy.
        for (int i = 0; i < 50 && !calls().contains("proxy cam"); i++) {
            Thread.sleep(100);
        }
        assertTrue(calls().contains("tmpc proxy cam tcp 127.0.0.22:80 -> remote 6081"), calls());
        assertEquals(true, call(HttpMethod.POST, "/gateway/get/frp/status", null, token).get("data"));
        // A stop without a token is refused with 10003 and the tunnel stays up, as the next status
        // shows.
        assertEquals(10003, call(HttpMethod.POST, "/gateway/stop/frp", null, null).getIntValue("code"));
        assertEquals(true, call(HttpMethod.POST, "/gateway/get/frp/status", null, token).get("data"));
        call(HttpMethod.POST, "/gateway/stop/frp", null, token);
        assertEquals(false, call(HttpMethod.POST, "/gateway/get/frp/status", null, token).get("data"));

        // Removing cam leaves only the web entry in the frp list, while get/sys/frp reads a
        // separate list whose first entry is ssh.
        call(HttpMethod.DELETE, "/gateway/delete/frp?name=cam", null, token);
        JSONObject frp = call(HttpMethod.GET, "/gateway/get/frp", null, token).getJSONObject("data");
        assertEquals("relay-server.example", frp.getString("serverAddr"));
        assertEquals(1, frp.getJSONArray("frpClientEntities").size());
        assertEquals("web", frp.getJSONArray("frpClientEntities").getJSONObject(0).getString("name"));
        assertEquals("ssh", call(HttpMethod.GET, "/gateway/get/sys/frp", null, token)
                .getJSONObject("data").getJSONArray("frpClientEntities").getJSONObject(0).getString("name"));

        // an ini that cannot be written (here its folder is missing) is reported as not saved
        String frpPath = FrpService.FRP_PATH;
        // FRP_PATH is a static field shared by the whole context, so it is restored in finally;
        // otherwise later saves would also fail.
        FrpService.FRP_PATH = "/root/frp_path/missing/" + FrpService.FRP_TMP_FILE_NAME;
        try {
            assertEquals(false, JSON.parseObject(rest.exchange("/gateway/save/frp", HttpMethod.POST,
                    new HttpEntity<>(cam, json), String.class).getBody()).get("data"));
        } finally {
            FrpService.FRP_PATH = frpPath;
        }
    }

    @Test
    void streamsNewLogLinesToTheStompTopicUntilStopped() throws Exception {
        // The String converter hands each frame's payload to the handler as text, matching the
        // String payload type declared below.
        WebSocketStompClient stomp = new WebSocketStompClient(new StandardWebSocketClient());
        stomp.setMessageConverter(new StringMessageConverter());
        // Waits up to 5 s for the STOMP session; a failed connection ends the test with an
        // exception.
        StompSession session = stomp.connect("ws://127.0.0.1:" + port + "/ws", new StompSessionHandlerAdapter() {
        }).get(5, TimeUnit.SECONDS);
        BlockingQueue<String> lines = new LinkedBlockingQueue<>();
        session.subscribe("/topic/log/", new StompFrameHandler() {
            @Override
            public Type getPayloadType(StompHeaders headers) {
                return String.class;
            }

            @Override
            public void handleFrame(StompHeaders headers, Object payload) {
                lines.add((String) payload);
            }
        });
        // Gives the subscription time to register before log lines are sent; a frame sent earlier
        // would not reach the queue.
        Thread.sleep(300);
        Path log = Paths.get("/root/server/logs/web-gateway.log");
        call(HttpMethod.POST, "/gateway/start/log/socket", null, token);
        // Lets log streaming begin before the line is appended, since the check expects a line
        // written after start.
        Thread.sleep(500);
        // nanoTime makes the line unique, so frames for lines from earlier runs cannot match it.
        String line = "box line " + System.nanoTime();
        Files.write(log, (line + "\n").getBytes(), StandardOpenOption.APPEND);
        String got;
        // Skips frames for other lines until the expected one arrives; a 5 s gap with no frame
        // yields null and fails the assertion.
        do {
            got = lines.poll(5, TimeUnit.SECONDS);
        } while (got != null && !got.equals(line));
        assertEquals(line, got);

        call(HttpMethod.POST, "/gateway/stop/log/socket", null, token);
        Files.write(log, "after stop\n".getBytes(), StandardOpenOption.APPEND);
        // A line written after stop would have to arrive within these 1.5 s for the check to see
        // it.
        Thread.sleep(1500);
        assertFalse(lines.contains("after stop"));
        session.disconnect();
    }
}
