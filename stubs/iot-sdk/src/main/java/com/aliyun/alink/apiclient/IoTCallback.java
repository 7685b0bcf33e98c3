// Stand-in for the IoT device SDK (com.aliyun.alink), written from the gateway's calls; not the vendor's code.
package com.aliyun.alink.apiclient;

public interface IoTCallback {
    void onFailure(CommonRequest request, Exception e);

    void onResponse(CommonRequest request, CommonResponse response);
}
