/*
 * Sends authenticated JSON POST requests to a device over plain HTTP. The two public entry points
 * differ only in URL prefix, "/action/" or "/webs/", and both pass the resulting URL to one shared
 * request routine. That routine builds a new RestTemplate per call, adds Basic authentication, and
 * returns the response body as a string, or null on failure.
 */
package link.qingzhou.utils;

import java.nio.charset.StandardCharsets;

import link.qingzhou.constant.OperatorEnum;

import org.apache.tomcat.util.codec.binary.Base64;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;
import org.springframework.http.client.SimpleClientHttpRequestFactory;
import org.springframework.http.converter.StringHttpMessageConverter;
import org.springframework.util.StringUtils;
import org.springframework.web.client.RestTemplate;

public class YQRequestUtil {

  private static final Logger logger = LoggerFactory.getLogger(YQRequestUtil.class);

  private static final String BASE_URI = "http://%s/action/%s";
  private static final String WEB_BASE_URI = "http://%s/webs/%s";

  /**
   * A public static flag shared by every caller; when true, each request and response is logged
   * with its elapsed time.
   */
  public static boolean isPrintLog = false;

  public static String post(String ip, OperatorEnum operator, String user, String pwd,
      String body) {
    String url = build(ip, operator.getOperator());
    return request(url, user, pwd, body);
  }

  public static String websPost(String ip, OperatorEnum operator, String user, String pwd,
      String body) {
    String url = buildWebUrl(ip, operator.getOperator());
    return request(url, user, pwd, body);
  }


  private static String request(String url, String user, String pwd, String body) {
    long startTime = System.currentTimeMillis();
    if (isPrintLog) {
      logger.info("yq http request ==>> url:{},body:{}", url, body);
    }
    SimpleClientHttpRequestFactory requestFactory = new SimpleClientHttpRequestFactory();
    // The connection timeout is 60 seconds and the read timeout is 120 seconds, so a silent device
    // can block the caller for up to three minutes.
    requestFactory.setConnectTimeout(1000 * 60);
    requestFactory.setReadTimeout(1000 * 120);
    RestTemplate restTemplate = new RestTemplate(requestFactory);
    // Replaces the converter at index 1 of the default converter list with a UTF-8 string
    // converter, so String bodies are written and read as UTF-8.
    restTemplate.getMessageConverters().set(1, new StringHttpMessageConverter(StandardCharsets.UTF_8));
    MediaType type = MediaType
        .parseMediaType("application/json;charset=UTF-8");

    //请求认证
    String authStr = user + ":" + pwd;
    // For example, user "admin" and pwd "123" become "admin:123", which is Base64 encoded and sent
    // as "Basic " followed by the encoded text.
    byte[] encodedAuth = Base64.encodeBase64(authStr.getBytes(StandardCharsets.UTF_8));
    String authHeader = "Basic " + new String(encodedAuth);

    HttpHeaders headers = new HttpHeaders();

    headers.setContentType(type);
    headers.add("Accept", MediaType.APPLICATION_JSON.toString());
    //请求认证头
    headers.set("authorization", authHeader);

    // A null or empty body is sent as an empty JSON object.
    if (StringUtils.isEmpty(body)) {
      body = "{}";
    }

    HttpEntity requestBody = new HttpEntity(body, headers);

    String response = null;

    try {
      response = restTemplate.postForObject(url, requestBody, String.class);
      if (isPrintLog) {
        logger.info("yq http response <<== {},time:{}",
            response.replace("\n", "").replace("\r", ""),
            System.currentTimeMillis() - startTime);
      }
    } catch (Exception e) {
      // Any failure is swallowed after printing the stack trace, and the method then returns null,
      // so callers must check for null.
      e.printStackTrace();
    }

    return response;

  }

  private static String buildWebUrl(String ip, String operator) {
    return String.format(WEB_BASE_URI, ip, operator);
  }

  private static String build(String ip, String operator) {
    return String.format(BASE_URI, ip, operator);
  }

}
