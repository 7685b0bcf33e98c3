// Stand-in for the IoT device SDK (com.aliyun.alink), written from the gateway's calls; not the vendor's code.
package com.aliyun.alink.linksdk.channel.core.persistent.mqtt;

public class MqttConfigure {
    private static volatile int keepAliveInterval = 60;

    /** MQTT keep-alive in seconds, used by the next connect. */
    public static void setKeepAliveInterval(int seconds) { keepAliveInterval = seconds; }

    public static int getKeepAliveInterval() { return keepAliveInterval; }
}
