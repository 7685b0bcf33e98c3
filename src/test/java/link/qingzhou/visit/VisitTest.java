/*
 * Drives the gateway, started on its fixed port, over HTTP against Python stub processes: a
 * visitor machine and two camera platforms, plus a cloud stub that this class expects to be
 * running already. It also checks the multipart alert-stream parser by feeding it chunks directly.
 * The @BeforeAll method first gets a JWT, then starts each stub and waits for its port. Every
 * gateway request goes through call, which attaches that token. Registration, storage and the
 * visitor upload job finish asynchronously, so results are polled with waitFor. The @AfterAll
 * method deletes the device from the gateway and the cloud stub, then destroys the stub processes.
 */
package link.qingzhou.visit;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import java.lang.reflect.Method;
import java.net.Socket;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import link.qingzhou.HKVisitAccessHostMainAPI;
import link.qingzhou.commons.error.EmBussinessError;
import link.qingzhou.entity.DeviceDO;
import link.qingzhou.gateway.jwt.JwtTokenService;
import link.qingzhou.gateway.jwt.User;
import link.qingzhou.mapper.DeviceDOMapper;
import link.qingzhou.mapper.VisitorDOMapper;
import link.qingzhou.service.ResponseConsumer;
import org.apache.http.nio.IOControl;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestInstance;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.test.context.SpringBootTest;

/**
 * HK visitor machine (stubs/hkvisit) and Artemis proxy (stubs/artemis) in the running program, with the cloud
 * stand-in of run-tests.sh, and a machine that does not answer; then the alert stream's multipart rules
 * (ResponseConsumer).
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.DEFINED_PORT)
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class VisitTest {
    /**
     * Identity passed to the visitor-machine stub. The registration test expects the stored row to
     * be keyed by MAC and to carry SERIAL as its sn, so these must match the --mac and --serial
     * flags.
     */
    static final String DEV = "127.0.0.17", MAC = "02:48:4b:56:00:17", SERIAL = "DS-K5603-Z20230101AAWRJ00017";
    /**
     * ARTEMIS2 is on a second loopback address with its own key pair. Concurrent calls can then
     * tell which platform answered from the host inside the returned URL.
     */
    static final String DEVICE = "http://127.0.0.17:8017", ARTEMIS = "127.0.0.17:18447", ARTEMIS2 = "127.0.0.18:18448";
    /**
     * The gateway port matches the DEFINED_PORT context. CLOUD is not started by this class.
     */
    static final String GW = "http://127.0.0.1:10010", CLOUD = "http://127.0.0.1:18080";
    /**
     * One client is shared by every test, including the eight pool threads of the concurrency
     * test; HttpClient may be used from several threads.
     */
    static final HttpClient HTTP = HttpClient.newHttpClient();
    final List<Process> stubs = new ArrayList<>();
    /**
     * Set once in startStubs and sent by call on every gateway request, including cleanup.
     */
    String token;

    @Autowired
    JwtTokenService jwtTokenService;
    @Autowired
    DeviceDOMapper deviceDOMapper;
    @Autowired
    VisitorDOMapper visitorDOMapper;
    @Autowired
    HKVisitAccessHostMainAPI visitApi;
    /**
     * Handed to ResponseConsumer in the multipart test.
     */
    @Value("${qz.server.baseurl}")
    String baseUrl;

    /**
     * Starts a stub, then blocks until a TCP connect to host:port succeeds. It tries at most 100
     * times, 100 ms apart (about 10 s). If the port never opens it returns silently, and the later
     * assertions fail instead.
     */
    void start(String host, int port, String... cmd) throws Exception {
        // The process is recorded before the wait, so @AfterAll destroys it even if it never
        // became ready; inheritIO puts stub output in the test log.
        stubs.add(new ProcessBuilder(cmd).inheritIO().start());
        for (int i = 0; i < 100; i++) {
            try (Socket s = new Socket(host, port)) {
                return;
            } catch (Exception e) {
                Thread.sleep(100);
            }
        }
    }

    @BeforeAll
    void startStubs() throws Exception {
        // The token must exist before any call, since cleanup uses it too.
        token = jwtTokenService.generateToken(new User(JwtTokenService.USER, "test"));
        start(DEV, 8017, "python3", "stubs/hkvisit/hkvisit_device.py", "--host", DEV, "--port", "8017",
                "--mac", MAC, "--serial", SERIAL, "--heartbeat", "0.5");
        start(DEV, 18447, "python3", "stubs/artemis/artemis_platform.py", "--host", DEV, "--port", "18447",
                "--keys", "k17:s17");
        // This platform gets its own keys, media host and refusal code. The concurrency test
        // relies on both the media host in returned URLs and the refusal.
        start("127.0.0.18", 18448, "python3", "stubs/artemis/artemis_platform.py", "--host", "127.0.0.18", "--port", "18448",
                "--keys", "k18:s18", "--media-host", "127.0.0.18", "--refusal-code", "0x02401003");
    }

    @AfterAll
    void removeDeviceAndStopStubs() throws Exception {
        // Also deletes through the gateway in case the registration test failed before its own
        // delete; the response is ignored.
        call("DELETE", GW + "/device/delete/device?mac=" + MAC, null);
        // Removes the cloud stub's record too, so a rerun registers afresh.
        call("DELETE", CLOUD + "/_stub/data/devices/" + MAC, null);
        stubs.forEach(Process::destroy);
    }

    /**
     * Sends any method with a JSON content type and the token; a null body sends no body. The raw
     * text comes back without a status check, so callers read the JSON "code" field.
     */
    String call(String method, String url, String body) throws Exception {
        HttpRequest.Builder r = HttpRequest.newBuilder(URI.create(url)).header("Content-Type", "application/json")
                .header(JwtTokenService.AUTHORIZATION, token);
        r.method(method, body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(body));
        return HTTP.send(r.build(), HttpResponse.BodyHandlers.ofString()).body();
    }

    /**
     * No token is sent. Used to download the pictures that visitor records link to.
     */
    static byte[] fetch(String url) throws Exception {
        return HTTP.send(HttpRequest.newBuilder(URI.create(url)).build(), HttpResponse.BodyHandlers.ofByteArray()).body();
    }

    /**
     * Calls value until done accepts it, rechecking up to 100 times at 100 ms (about 10 s). The
     * last value is returned either way, so the caller's assertion shows what was last seen.
     * Example: stream counts 0, 0, 1 return 1 after two sleeps.
     */
    static <T> T waitFor(Callable<T> value, Predicate<T> done) throws Exception {
        T v = value.call();
        for (int i = 0; i < 100 && !done.test(v); i++) {
            Thread.sleep(100);
            v = value.call();
        }
        return v;
    }

    /**
     * Groups every visitor the cloud stub has received by uuid, so a test can count how often one
     * visitor arrived.
     */
    Map<String, List<JSONObject>> receivedVisitors() throws Exception {
        JSONArray all = JSON.parseObject(call("GET", CLOUD + "/_stub/received/visitors", null)).getJSONArray("data");
        return all.stream().map(JSONObject.class::cast).collect(Collectors.groupingBy(v -> v.getString("uuid")));
    }

    /** Any byte may occur in a picture. */
    static byte[] picture(int seed) {
        // 700 bytes from a seeded Random: the same seed always gives the same bytes, and seeds 1,
        // 2 and 3 give distinct pictures, so a swap between events is caught.
        byte[] b = new byte[700];
        new Random(seed).nextBytes(b);
        return b;
    }

    /**
     * The config field holds text, so the credentials are JSON encoded as a string inside the JSON
     * body. Its port must be the stub's 8017.
     */
    static String register(String password) {
        return JSON.toJSONString(Map.of("ip", DEV, "locationCodeId", 102, "modelName", "HK_VISIT", "modelVersion", "1.0",
                "config", JSON.toJSONString(Map.of("username", "admin", "password", password, "port", "8017"))));
    }

    /**
     * Covers the whole path: a refused login, registration, one alert stream opened, visitor
     * mapping and picture upload, skipping an unusable visitor, and the stream closing on delete.
     */
    @Test
    void visitorMachineRegisteredThroughTheApiSendsItsVisitorsThroughRedisToTheCloud() throws Exception {
        // the device refuses wrong credentials after its challenge: nothing is registered
        assertEquals(EmBussinessError.LOGIN_ERROR.getErrorCode(), JSON.parseObject(call("POST", GW + "/device/register", register("wrong"))).getIntValue("code"));
        // A failed login must leave no device row behind.
        assertNull(deviceDOMapper.selectByPrimaryKey(MAC));

        JSONObject reg = JSON.parseObject(call("POST", GW + "/device/register", register("hik12345")));
        // The whole reply is the failure message, so a non-200 shows why.
        assertEquals(200, reg.getIntValue("code"), reg.toJSONString());
        DeviceDO dev = deviceDOMapper.selectByPrimaryKey(MAC);
        assertEquals(SERIAL, dev.getSn());
        String cloudDev = call("POST", CLOUD + "/device/get_device_with_mac?macAddress=" + MAC, null);
        // The id the cloud stub gave the device must equal the qzDeviceId stored by the gateway.
        assertEquals(dev.getQzDeviceId(), JSON.parseObject(cloudDev).getJSONObject("data").getLong("id"));
        // The stub reports how many alert streams are open to it; activation must open exactly
        // one.
        assertEquals(1, waitFor(() -> JSON.parseObject(call("GET", DEVICE + "/_stub/state", null)).getIntValue("streams"),
                n -> n == 1));

        // a visitor on the stream: picture uploaded, record stored in Redis, sent by the visitor job, removed
        byte[] picture = picture(1);
        JSONObject visitor = JSON.parseObject("{\"name\":\"张三\",\"IDNum\":\"110101199001011234\",\"sex\":\"female\","
                + "\"registerStatus\":\"registered\",\"visitTime\":\"2026-12-17T09:30:00+08:00\"}");
        visitor.put("picture", Base64.getEncoder().encodeToString(picture));
        // The stub returns the uuid it put on the event; the cloud record is then found by that
        // uuid.
        String uuid = JSON.parseObject(call("POST", DEVICE + "/_stub/visitor", visitor.toJSONString())).getString("uuid");
        JSONObject v = waitFor(this::receivedVisitors, m -> m.containsKey(uuid)).get(uuid).get(0);
        assertEquals("张三", v.getString("name"));
        assertEquals("110101199001011234", v.getString("idNum"));
        // The text values arrive as codes: "female" becomes sex 1 and "registered" becomes
        // registerStatus 0.
        assertEquals(1, v.getIntValue("sex"));
        assertEquals(0, v.getIntValue("registerStatus"));
        assertEquals(1001L, v.getLong("schoolId"));
        // Compared as epoch milliseconds, so the event's offset must be applied, not dropped.
        assertEquals(1797471000000L, v.getDate("visitTime").getTime());
        // image is a URL where the picture was stored; fetching it must give back exactly the
        // original bytes.
        assertArrayEquals(picture, fetch(v.getString("image")));
        // Once the job has sent the record, the visitor table empties; the wait ends on the first
        // empty result.
        assertTrue(waitFor(visitorDOMapper::selectAll, List::isEmpty).isEmpty());

        // a visitor without an ID number is not reported and holds up no one after it
        call("POST", DEVICE + "/_stub/visitor", "{\"name\":\"无证\"}");
        // If the visitor without an ID number blocked the queue, this one would never arrive and
        // the wait would time out.
        String next = JSON.parseObject(call("POST", DEVICE + "/_stub/visitor", "{\"name\":\"李四\",\"IDNum\":\"2\"}"))
                .getString("uuid");
        assertTrue(waitFor(this::receivedVisitors, m -> m.containsKey(next)).containsKey(next));

        // deleted, the machine's alert stream ends
        assertEquals(200, JSON.parseObject(call("DELETE", GW + "/device/delete/device?mac=" + MAC, null)).getIntValue("code"));
        // After deletion the stub's open-stream count must fall back to zero.
        assertEquals(0, waitFor(() -> JSON.parseObject(call("GET", DEVICE + "/_stub/state", null)).getIntValue("streams"),
                n -> n == 0));
    }

    /**
     * Counts live threads whose names start with "I/O dispatcher", the prefix used by the async
     * client's I/O threads.
     */
    static long clientThreads() {
        return Thread.getAllStackTraces().keySet().stream().filter(t -> t.getName().startsWith("I/O dispatcher")).count();
    }

    @Test
    void aMachineThatDoesNotAnswerHasNoDetailAndItsStreamLeavesNoClientRunning() throws Exception {
        // Same IP as the visitor stub but port 8099, where nothing answers, and a MAC that is
        // never registered.
        DeviceDO silent = new DeviceDO();
        silent.setIp(DEV);
        silent.setMac("02:48:4b:56:00:99");
        silent.setConfig(JSON.toJSONString(Map.of("username", "admin", "password", "hik12345", "port", "8099")));
        assertNull(visitApi.getDeviceDetail(silent));
        // Baseline taken before activation, so threads from other tests are not counted against
        // this one.
        long before = clientThreads();
        // Activation fails, and any client it started must stop: the thread count has to fall back
        // to the baseline within the wait.
        assertFalse(visitApi.activeDevice(silent));
        assertEquals(before, (long) waitFor(VisitTest::clientThreads, n -> n <= before));
    }

    // ---- Artemis proxy /hik/* through the gateway ----

    String hik(String path, String secret, String... params) throws Exception {
        // Defaults to the first platform and its key k17.
        return hikAt(ARTEMIS, "k17", path, secret, params);
    }

    /**
     * Builds the query string. Platform address, key and secret go as query parameters, and params
     * holds name/value pairs. Values are URL-encoded; names are not.
     */
    String hikAt(String host, String key, String path, String secret, String... params) throws Exception {
        StringBuilder q = new StringBuilder(GW + "/hik/" + path + "?agreement=http://&host=" + host);
        q.append("&appKey=").append(key).append("&appSecret=").append(secret);
        for (int i = 0; i < params.length; i += 2) {
            // Encoding is needed because values such as the API path and the JSON body contain
            // slashes, braces and quotes.
            q.append('&').append(params[i]).append('=').append(URLEncoder.encode(params[i + 1], StandardCharsets.UTF_8));
        }
        return call("POST", q.toString(), "{}");
    }

    @Test
    void hikEndpointsReturnWhatThePlatformAnsweredAndReportItsRefusal() throws Exception {
        // server2 and server3 return the platform's stream URL as plain text, each in its own
        // protocol form.
        assertEquals("ws://127.0.0.1:559/openUrl/cam001_1_t1", hik("server2", "s17", "cameraIndexCode", "cam001"));
        assertEquals("rtmp://127.0.0.1:1935/openUrl/cam002_0_d0", hik("server3", "s17", "cameraIndexCode", "cam002"));
        String cameras = "/artemis/api/resource/v1/cameras";
        // The body is passed on to the platform; pageNo 2 comes back in the answer.
        JSONObject list = JSON.parseObject(hik("server", "s17", "previewURLsApi", cameras, "body", "{\"pageNo\":2}"));
        assertEquals(200, list.getIntValue("code"));
        assertEquals(2, list.getJSONObject("data").getIntValue("total"));
        assertEquals(2, list.getJSONObject("data").getIntValue("pageNo"));

        // With a wrong secret, the platform's 401 code and its message reach the caller unchanged.
        JSONObject refused = JSON.parseObject(hik("server", "bad", "previewURLsApi", cameras, "body", "{}"));
        assertEquals(401, refused.getIntValue("code"));
        assertEquals("unknown appKey or bad signature", refused.getString("msg"));
        // An unknown camera, or a refusal, gives an empty string from server2 and server3 rather
        // than error JSON.
        assertEquals("", hik("server2", "s17", "cameraIndexCode", "cam404", "protocol", "rtsp"));
        assertEquals("", hik("server3", "bad", "cameraIndexCode", "cam001"));
    }

    @Test
    void concurrentHikCallsEachReachTheirOwnPlatformAndAHexCodeOrNoAnswerIsAFailure() throws Exception {
        // 40 calls on 8 threads alternate between the two platforms, each with its own key and
        // secret. If one call's host or key leaked into another, the answer would show the wrong
        // media host or be refused.
        ExecutorService pool = Executors.newFixedThreadPool(8);
        try {
            List<Future<String>> urls = new ArrayList<>();
            for (int i = 0; i < 40; i++) {
                urls.add(pool.submit(i % 2 == 0 ? () -> hik("server2", "s17", "cameraIndexCode", "cam001")
                        : () -> hikAt(ARTEMIS2, "k18", "server2", "s18", "cameraIndexCode", "cam001")));
            }
            for (int i = 0; i < 40; i++) {
                // Even indices expect the first stub's default media host; odd ones expect the
                // host set by --media-host on the second stub.
                assertEquals("ws://127.0.0." + (i % 2 == 0 ? 1 : 18) + ":559/openUrl/cam001_1_t1", urls.get(i).get());
            }
        } finally {
            // In finally, so pool threads do not outlive a failed assertion.
            pool.shutdown();
        }
        JSONObject refused = JSON.parseObject(hikAt(ARTEMIS2, "k18", "server", "bad", "previewURLsApi",
                "/artemis/api/resource/v1/cameras", "body", "{}"));
        // The second stub refuses with the code set by --refusal-code. The gateway reports this as
        // 10002 and keeps the platform's message.
        assertEquals(10002, refused.getIntValue("code"));
        assertEquals("unknown appKey or bad signature", refused.getString("msg"));
        // a platform that does not answer is a failure too
        assertEquals(10002, JSON.parseObject(hikAt("127.0.0.18:18449", "k18", "server", "s18", "previewURLsApi",
                "/artemis/api/resource/v1/cameras", "body", "{}")).getIntValue("code"));
    }

    // ---- alert stream: multipart parsing (ResponseConsumer) ----

    static String part(String type, String body) {
        // One multipart part: boundary line, headers, blank line, body, CRLF. type may carry extra
        // header lines after the content type.
        return "--MIME_boundary\r\nContent-Disposition: form-data\r\nContent-Type: " + type + "\r\n\r\n" + body + "\r\n";
    }

    /**
     * picturesNumber tells the parser whether a picture part follows this event's JSON part; it is
     * 0 when picture is null.
     */
    static String event(String uuid, byte[] picture) {
        String json = part("application/json", "{\"eventType\":\"VisitorEvent\",\"picturesNumber\":" + (picture == null ? 0 : 1)
                + ",\"VisitorEvent\":{\"uuid\":\"" + uuid + "\",\"IDNum\":\"1\",\"sex\":\"male\",\"registerStatus\":\"x\"}}");
        // ISO-8859-1 maps each byte 0–255 to one char, so the later getBytes with the same charset
        // restores the picture exactly; UTF-8 would not.
        return picture == null ? json
                : json + part("image/jpeg\r\nContent-ID: Picture", new String(picture, StandardCharsets.ISO_8859_1));
    }

    @Test
    void alertStreamPartsJoinAcrossChunksAndEachEventKeepsItsOwnPicture() throws Exception {
        // Built directly rather than from a device stream, so chunk boundaries can be chosen.
        ResponseConsumer consumer = new ResponseConsumer(MAC, visitorDOMapper, baseUrl);
        // The parser handles bytes as multipart only once type says so.
        consumer.type = "multipart";
        // onByteReceived is not public; reflection lets the test feed chunks the way the HTTP
        // client would.
        Method feed = ResponseConsumer.class.getDeclaredMethod("onByteReceived", ByteBuffer.class, IOControl.class);
        feed.setAccessible(true);
        // A unique uuid prefix per run, because the cloud stub keeps visitors from earlier runs
        // and would otherwise inflate the counts.
        String run = "p" + System.nanoTime();
        byte[] first = picture(2), second = picture(3);
        // Three events, the last without a picture, then a closing boundary line.
        String stream = event(run + "A", first) + event(run + "B", second) + event(run + "C", null) + "--MIME_boundary\r\n";
        // cuts inside A's and B's pictures and C's JSON, and between the last marker and its line break; a lone
        // Content-Length chunk is skipped
        int cut1 = stream.indexOf("Content-ID") + 200, cut2 = stream.indexOf("Content-ID", stream.indexOf(run + "B")) + 200;
        // cut3 falls at the start of C's uuid, inside C's JSON. cut4 leaves only the final CRLF
        // for the last chunk, splitting the closing boundary from its line break.
        int cut3 = stream.indexOf(run + "C"), cut4 = stream.length() - 2;
        for (String chunk : List.of(stream.substring(0, cut1), "Content-Length: 999\r\n\r\n", stream.substring(cut1, cut2),
                stream.substring(cut2, cut3), stream.substring(cut3, cut4), stream.substring(cut4))) {
            // IOControl is passed as null; each chunk is turned back into bytes with the same
            // single-byte charset.
            feed.invoke(consumer, ByteBuffer.wrap(chunk.getBytes(StandardCharsets.ISO_8859_1)), null);
            Thread.sleep(5); // a stored visitor's key is the millisecond it arrived
        }
        // C is stored last: once it is at the cloud, so is every visitor before it, each once
        Map<String, List<JSONObject>> got = waitFor(this::receivedVisitors, m -> m.containsKey(run + "C"));
        // A visitor stored twice would show a list of size 2 here.
        assertEquals(List.of(1, 1, 1), List.of(got.get(run + "A").size(), got.get(run + "B").size(),
                got.get(run + "C").size()));
        assertArrayEquals(first, fetch(got.get(run + "A").get(0).getString("image")));
        assertArrayEquals(second, fetch(got.get(run + "B").get(0).getString("image")));
        // An event with no picture reaches the cloud with an empty image rather than another
        // event's picture.
        assertEquals("", got.get(run + "C").get(0).getString("image"));
    }
}
