/*
 * Finds the gateway's MAC address once and caches it in a static field, then derives the serial
 * number from it.
 */
package link.qingzhou.gateway.util;

import link.qingzhou.commons.utils.BashUtil;
import link.qingzhou.commons.utils.IpUtil;

/**
 * 网关盒子的 MAC 与序列号. MAC 取 nmcli 报告的第一个网卡硬件地址 (大写, 冒号分隔), 没有 nmcli 时取本机网卡.
 */
public class DeviceUtils {
    private static String mac;

    public static synchronized String getMac() {
        if (mac == null) {
            for (String line : BashUtil.processCmd("nmcli device show | grep GENERAL.HWADDR").split("\n")) {
                String value = line.replace("GENERAL.HWADDR:", "").trim();
                // Only a 17-character value other than all zeros is accepted, and the first one
                // found wins.
                if (value.length() == 17 && !value.equals("00:00:00:00:00:00")) {
                    mac = value.toUpperCase();
                    break;
                }
            }
            // If this fallback also gives null, mac stays null and the lookup runs again on the
            // next call.
            if (mac == null) {
                mac = IpUtil.getMacId();
            }
        }
        return mac;
    }

    /**
     * 序列号: 去掉分隔符的 MAC
     */
    public static String getSn() {
        String m = getMac();
        return m == null ? null : m.replace(":", "");
    }
}
