// Stand-in for the IoT device SDK (com.aliyun.alink), written from the gateway's calls; not the vendor's code.
package com.aliyun.alink.linksdk.cmp.connect.channel;

import com.aliyun.alink.linksdk.cmp.core.base.ARequest;

public class MqttPublishRequest extends ARequest {
    public boolean isRPC;
    public String topic;
    public String msgId;
    /** String (sent as UTF-8) or byte[]. */
    public Object payloadObj;

    @Override
    public String toString() { return "MqttPublishRequest{topic=" + topic + ", msgId=" + msgId + "}"; }
}
