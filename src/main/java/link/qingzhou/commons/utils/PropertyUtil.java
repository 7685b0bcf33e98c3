/*
 * Resolves the active profile once, when the class loads, and keeps it in a constant. If no source
 * names a profile, it falls back to "prod". isDev and isProduction compare the whole string, so a
 * list such as "dev,local" matches neither.
 */
package link.qingzhou.commons.utils;

import java.io.InputStream;
import java.util.Properties;

/**
 * 当前运行环境 (spring.profiles.active): 系统属性或环境变量优先, 其次 application.properties
 */
public class PropertyUtil {
    private static final String ACTIVE;

    static {
        Properties properties = new Properties();
        try (InputStream in = PropertyUtil.class.getClassLoader().getResourceAsStream("application.properties")) {
            if (in != null) {
                properties.load(in);
            }
        } catch (Exception ignored) {
            // 没有配置文件时按生产环境
        }
        String active = System.getProperty("spring.profiles.active", System.getenv("SPRING_PROFILES_ACTIVE"));
        ACTIVE = active != null ? active : properties.getProperty("spring.profiles.active", "prod");
    }

    public static String getActive() {
        return ACTIVE;
    }

    public static boolean isDev() {
        return "dev".equals(ACTIVE);
    }

    public static boolean isProduction() {
        return "prod".equals(ACTIVE);
    }
}
