// Stand-in for the IoT device SDK (com.aliyun.alink), written from the gateway's calls; not the vendor's code.
package com.aliyun.alink.linkkit.api;

public class IoTMqttClientConfig {
    public String productKey;
    public String deviceName;
    public String deviceSecret;
    /** true: keep the broker session (clean session off), so messages sent while offline arrive. */
    public boolean receiveOfflineMsg;
}
