// Stand-in for the IoT device SDK (com.aliyun.alink), written from the gateway's calls; not the vendor's code.
package com.aliyun.alink.linkkit.api;

import com.aliyun.alink.dm.api.DeviceInfo;
import com.aliyun.alink.linksdk.tmp.device.payload.ValueWrapper;

import java.util.Map;

public class LinkKitInitParams {
    public DeviceInfo deviceInfo;
    public Map<String, ValueWrapper> propertyValues;
    public IoTMqttClientConfig mqttClientConfig;
}
