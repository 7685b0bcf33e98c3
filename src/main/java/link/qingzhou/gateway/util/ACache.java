/*
 * Keeps string values as UTF-8 files, one per key, in the directory named by the gateway.cache-dir
 * system property, or else cache under the working directory. The single instance is created
 * lazily on the first get(). Every read and write locks that instance, so calls from different
 * threads in one JVM do not interleave.
 */
package link.qingzhou.gateway.util;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 文件缓存: 每个键一个文件, 存放在工作目录的 cache 目录 (系统属性 gateway.cache-dir 可改)
 */
public class ACache {
    private static final Logger logger = LoggerFactory.getLogger(ACache.class);
    private static ACache instance;

    private final File dir;

    private ACache(File dir) {
        this.dir = dir;
        dir.mkdirs();
    }

    public static synchronized ACache get() {
        if (instance == null) {
            instance = new ACache(new File(System.getProperty("gateway.cache-dir", "cache")));
        }
        return instance;
    }

    public synchronized void put(String key, String value) {
        try {
            // The directory is created again here in case it was removed after construction. A
            // failed write is only logged, so callers see no error.
            dir.mkdirs();
            Files.write(new File(dir, key).toPath(), value.getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            logger.error("cache put {} failed: {}", key, e.getMessage());
        }
    }

    public synchronized String getAsString(String key) {
        File file = new File(dir, key);
        // Null means either that no file exists for the key or that the read failed.
        if (!file.exists()) {
            return null;
        }
        try {
            return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        } catch (IOException e) {
            logger.error("cache get {} failed: {}", key, e.getMessage());
            return null;
        }
    }

    public synchronized boolean remove(String key) {
        return new File(dir, key).delete();
    }

    public synchronized void clear() {
        File[] files = dir.listFiles();
        if (files != null) {
            for (File file : files) {
                file.delete();
            }
        }
    }
}
