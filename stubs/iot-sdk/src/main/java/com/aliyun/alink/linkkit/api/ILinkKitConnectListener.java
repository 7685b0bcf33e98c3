// Stand-in for the IoT device SDK (com.aliyun.alink), written from the gateway's calls; not the vendor's code.
package com.aliyun.alink.linkkit.api;

import com.aliyun.alink.dm.api.InitResult;
import com.aliyun.alink.linksdk.tools.AError;

public interface ILinkKitConnectListener {
    void onError(AError error);

    void onInitDone(InitResult initResult);
}
