/*
 * Builds cloud URLs and sends JSON requests through RestTemplate, parsing the text reply with
 * fastjson into the requested class. doGet and doPost fill in defaults and delegate to doExecute.
 * doExecute appends query parameters, expands URI variables, sets timeouts and the JSON content
 * type, then runs the exchange. baseUrl is static but set through the instance setter by Spring,
 * so getApi depends on the bean having been created first.
 */
package link.qingzhou.util;

import com.alibaba.fastjson.JSON;

import java.util.Collection;
import java.util.Collections;
import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;
import org.springframework.http.client.SimpleClientHttpRequestFactory;
import org.springframework.stereotype.Component;
import org.springframework.web.client.RestTemplate;
import org.springframework.web.util.UriComponentsBuilder;

/**
 * 云端 HTTP 调用: 请求体与应答都用 fastjson 转换; 失败返回 null
 */
@Component
public class HttpUtil {
    private static final Logger logger = LoggerFactory.getLogger(HttpUtil.class);
    private static final int DEFAULT_TIMEOUT = 10000;

    private static String baseUrl;

    @Value("${qz.server.baseurl}")
    public void setBaseUrl(String url) {
        baseUrl = url;
    }

    public static String getApi(String path) {
        return "http://" + baseUrl + path;
    }

    public static <T> T doGet(String url, Map<String, ?> query, Class<T> clz) {
        return doExecute(url, HttpMethod.GET, null, null, query, clz);
    }

    public static <T> T doPost(String url, Object body, Class<T> clz) {
        return doExecute(url, HttpMethod.POST, body, null, null, clz);
    }

    public static <T> T doExecute(String url, HttpMethod method, Object body, Map<String, ?> uriVariables,
                                  Map<String, ?> query, Class<T> clz) {
        return doExecute(url, method, body, uriVariables, query, clz, DEFAULT_TIMEOUT);
    }

    public static <T> T doExecute(String url, HttpMethod method, Object body, Map<String, ?> uriVariables,
                                  Map<String, ?> query, Class<T> clz, int timeout) {
        // This runs before the try, so a URL that fromHttpUrl rejects throws out of the method
        // instead of returning null.
        UriComponentsBuilder builder = UriComponentsBuilder.fromHttpUrl(url);
        if (query != null) {
            query.forEach((key, value) -> {
                // Arrays and collections become repeated parameters, so ids=[1,2] gives
                // ids=1&ids=2. Null values are skipped.
                if (value instanceof Object[]) {
                    builder.queryParam(key, (Object[]) value);
                } else if (value instanceof Collection) {
                    builder.queryParam(key, ((Collection<?>) value).toArray());
                } else if (value != null) {
                    builder.queryParam(key, value);
                }
            });
        }
        // buildAndExpand fills {name} placeholders from uriVariables, using an empty map when none
        // are given. encode then percent-encodes the result. This is also outside the try.
        String uri = builder.buildAndExpand(uriVariables == null ? Collections.emptyMap() : uriVariables).encode().toUriString();
        // A fresh factory per call lets each call use its own timeout, in milliseconds, for both
        // connect and read.
        SimpleClientHttpRequestFactory factory = new SimpleClientHttpRequestFactory();
        factory.setConnectTimeout(timeout);
        factory.setReadTimeout(timeout);
        HttpHeaders headers = new HttpHeaders();
        headers.setContentType(MediaType.APPLICATION_JSON);
        // A null body sends no content; any other body is serialized with fastjson.
        HttpEntity<String> entity = new HttpEntity<>(body == null ? null : JSON.toJSONString(body), headers);
        try {
            // RestTemplate's default error handler throws on 4xx and 5xx, which lands in the catch
            // and returns null. A failed parse into clz is caught the same way.
            String response = new RestTemplate(factory).exchange(java.net.URI.create(uri), method, entity, String.class).getBody();
            return JSON.parseObject(response, clz);
        } catch (Exception e) {
            logger.warn("{} {} failed: {}", method, uri, e.getMessage());
            return null;
        }
    }

    /**
     * Generic reply envelope with a code, a message and a typed payload. The no-arg constructor
     * and setters from Lombok let fastjson fill it.
     */
    @Data
    @NoArgsConstructor
    @AllArgsConstructor
    public static class CommonResult<T> {
        private int code;
        private String msg;
        private T data;
    }
}
