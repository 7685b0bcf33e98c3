// Stand-in for the IoT device SDK (com.aliyun.alink), written from the gateway's calls; not the vendor's code.
package com.aliyun.alink.apiclient;

public class CommonRequest {
    private String path;

    public void setPath(String path) { this.path = path; }

    public String getPath() { return path; }
}
