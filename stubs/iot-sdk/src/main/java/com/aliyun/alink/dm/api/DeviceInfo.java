// Stand-in for the IoT device SDK (com.aliyun.alink), written from the gateway's calls; not the vendor's code.
package com.aliyun.alink.dm.api;

public class DeviceInfo {
    public String productKey;
    public String deviceName;
    public String deviceSecret;
    public String productSecret;
}
