// Stand-in for the IoT device SDK (com.aliyun.alink), written from the gateway's calls; not the vendor's code.
package com.aliyun.alink.apiclient;

/** Body of the HTTP answer, as received (a JSON string). */
public class CommonResponse {
    private final String data;

    public CommonResponse(String data) { this.data = data; }

    public String getData() { return data; }
}
