/*
 * Image helpers that log failures and return null instead of throwing. base64ToFile decodes image
 * data into a new temp file named face*.jpg. getFaceByte downloads a URL and passes the bytes to
 * CommonPicUtil.compressPicForScale to bring them within maxKB.
 */
package link.qingzhou.commons.utils;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.Base64;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 图片文件工具
 */
public class CommonFileUtil {
    private static final Logger logger = LoggerFactory.getLogger(CommonFileUtil.class);

    /**
     * base64 图片 (可带 data:image/...;base64, 前缀) 写入临时 jpg 文件, 失败返回 null
     */
    public static File base64ToFile(String base64) {
        try {
            // Everything up to the first comma is dropped as a data-URI prefix, e.g.
            // "data:image/jpeg;base64,QUJD" keeps "QUJD".
            String data = base64.contains(",") ? base64.substring(base64.indexOf(',') + 1) : base64;
            File file = File.createTempFile("face", ".jpg");
            // The MIME decoder accepts payloads that contain line breaks.
            Files.write(file.toPath(), Base64.getMimeDecoder().decode(data));
            return file;
        } catch (Exception e) {
            logger.error("base64 to file failed: {}", e.getMessage());
            return null;
        }
    }

    /**
     * 下载图片并压缩到 maxKB 以内, 失败返回 null
     */
    public static byte[] getFaceByte(String url, Long maxKB) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            // 5 s to connect and 10 s per read, so an unreachable host fails instead of blocking
            // the caller indefinitely.
            connection.setConnectTimeout(5000);
            connection.setReadTimeout(10000);
            try (InputStream in = connection.getInputStream()) {
                return CommonPicUtil.compressPicForScale(in.readAllBytes(), maxKB, url);
            }
        } catch (Exception e) {
            logger.error("download face {} failed: {}", url, e.getMessage());
            return null;
        }
    }
}
