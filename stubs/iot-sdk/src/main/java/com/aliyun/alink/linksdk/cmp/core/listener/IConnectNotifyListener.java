// Stand-in for the IoT device SDK (com.aliyun.alink), written from the gateway's calls; not the vendor's code.
package com.aliyun.alink.linksdk.cmp.core.listener;

import com.aliyun.alink.linksdk.cmp.core.base.AMessage;
import com.aliyun.alink.linksdk.cmp.core.base.ConnectState;

public interface IConnectNotifyListener {
    void onNotify(String connectId, String topic, AMessage message);

    boolean shouldHandle(String connectId, String topic);

    void onConnectStateChange(String connectId, ConnectState state);
}
