/*
 * Fetches an image over HTTP and either saves it to a file or returns it compressed for a face
 * device. Both public methods get their stream from open and close it through try-with-resources.
 * On any exception they log the URL and message and return null, so callers must check for null.
 */
package link.qingzhou.util;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import link.qingzhou.commons.utils.CommonPicUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 人脸图片下载
 */
public class FileUtils {
    private static final Logger logger = LoggerFactory.getLogger(FileUtils.class);
    /**
     * Size limit passed to compressPicForScale as its second argument; the Javadoc gives it in KB.
     */
    private static final long HK_FACE_MAX_KB = 200;

    /**
     * 下载到 dir/name, 失败返回 null
     */
    public static File downloadFaceByUrl(String url, String ext, String dir, String name) {
        try (InputStream in = open(url)) {
            File folder = new File(dir);
            // The result of mkdirs is ignored: if the folder cannot be made, Files.copy throws and
            // the method returns null.
            folder.mkdirs();
            File file = new File(folder, name);
            // REPLACE_EXISTING lets a second download under the same name overwrite the earlier
            // file instead of failing with FileAlreadyExistsException.
            Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
            return file;
        } catch (Exception e) {
            logger.error("download {} failed: {}", url, e.getMessage());
            return null;
        }
    }

    /**
     * 海康设备用的人脸: 下载并压缩到 200KB 以内, 失败返回 null
     */
    public static byte[] getHkFaceByte(String url) {
        try (InputStream in = open(url)) {
            // The whole body is read into memory before compression. The URL is passed along as
            // the third argument.
            return CommonPicUtil.compressPicForScale(in.readAllBytes(), HK_FACE_MAX_KB, url);
        } catch (Exception e) {
            logger.error("download {} failed: {}", url, e.getMessage());
            return null;
        }
    }

    /**
     * Connect timeout is 5 s and read timeout 10 s. An HTTP error status makes getInputStream
     * throw, which ends in the caller's catch.
     */
    private static InputStream open(String url) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(5000);
        connection.setReadTimeout(10000);
        return connection.getInputStream();
    }
}
