/*
 * Keeps the gateway's connection IP and MAC in volatile static fields, so a value set on one
 * thread is visible to readers on others. It also reads local network data: getLocalIP and
 * getMacId walk NetworkInterface, and getIpByConnectionDevice queries nmcli through BashUtil.
 */
package link.qingzhou.commons.utils;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collections;

/**
 * 网关对外连接的 IP / MAC (由 UdpService 从网络连接中取得), 以及本机网卡信息
 */
public class IpUtil {
    private static volatile String connectionIp;
    private static volatile String connectionMac;

    public static String getConnectionIp() {
        return connectionIp;
    }

    public static void setConnectionIp(String ip) {
        connectionIp = ip;
    }

    public static String getConnectionMac() {
        return connectionMac;
    }

    public static void setConnectionMac(String mac) {
        connectionMac = mac;
    }

    /**
     * 第一个非回环 IPv4 地址, 没有时为 127.0.0.1
     */
    public static String getLocalIP() {
        try {
            // Down and loopback interfaces are skipped. The first IPv4 address on any remaining
            // interface is returned, and any error falls back to the loopback address.
            for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (ni.isLoopback() || !ni.isUp()) {
                    continue;
                }
                for (InetAddress address : Collections.list(ni.getInetAddresses())) {
                    if (address instanceof Inet4Address) {
                        return address.getHostAddress();
                    }
                }
            }
        } catch (Exception ignored) {
            // 取不到网卡时用回环地址
        }
        return "127.0.0.1";
    }

    /**
     * 第一个有硬件地址的网卡的 MAC (AA:BB:CC:DD:EE:FF)
     */
    public static String getMacId() {
        try {
            for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                byte[] mac = ni.getHardwareAddress();
                // Interfaces without a six-byte hardware address are skipped. Each byte becomes
                // two uppercase hex digits.
                if (mac != null && mac.length == 6) {
                    StringBuilder sb = new StringBuilder();
                    for (byte b : mac) {
                        // A colon goes before every byte except the first, since sb is empty only
                        // then.
                        sb.append(sb.length() > 0 ? ":" : "").append(String.format("%02X", b));
                    }
                    return sb.toString();
                }
            }
        } catch (Exception ignored) {
            // 没有网卡
        }
        return null;
    }

    /**
     * 指定网卡的 IPv4 地址 (nmcli 报告的 IP4.ADDRESS[1]), 网卡不存在时为 null
     */
    public static String getIpByConnectionDevice(String device) {
        String ip = BashUtil.processCmd(String.format("nmcli device show \"%s\" | grep 'IP4.ADDRESS\\[1\\]'", device))
                .replace("IP4.ADDRESS[1]:", "").trim().split("/")[0];
        return ip.isEmpty() ? null : ip;
    }
}
