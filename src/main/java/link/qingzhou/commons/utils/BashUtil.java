/*
 * Runs external programs through ProcessBuilder. ping sends one echo request with a one-second
 * reply wait and judges reachability by the exit code. processCmd runs a string through sh -c and
 * returns its standard output decoded as UTF-8.
 */
package link.qingzhou.commons.utils;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 执行系统命令
 */
public class BashUtil {
    private static final Logger logger = LoggerFactory.getLogger(BashUtil.class);

    /**
     * 设备是否可达; ip 可带端口 (host:port), 只取主机部分
     */
    public static boolean ping(String ip) {
        if (ip == null || ip.isEmpty()) {
            return false;
        }
        String host = ip.split(":")[0];
        try {
            Process process = new ProcessBuilder("ping", "-c", "1", "-W", "1", host).redirectErrorStream(true).start();
            // Output is drained before waiting, with stderr merged into it. The wait is capped at
            // 3 seconds, and a timeout counts as unreachable.
            process.getInputStream().readAllBytes();
            return process.waitFor(3, TimeUnit.SECONDS) && process.exitValue() == 0;
        } catch (Exception e) {
            logger.warn("ping {} failed: {}", host, e.getMessage());
            return false;
        }
    }

    /**
     * 通过 sh -c 执行命令, 返回标准输出
     */
    public static String processCmd(String cmd) {
        try {
            Process process = new ProcessBuilder("sh", "-c", cmd).start();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try (InputStream in = process.getInputStream()) {
                in.transferTo(out);
            }
            // Waits with no time limit once stdout closes. Any exception yields an empty string.
            process.waitFor();
            return out.toString("UTF-8");
        } catch (Exception e) {
            logger.error("run {} failed: {}", cmd, e.getMessage());
            return "";
        }
    }
}
