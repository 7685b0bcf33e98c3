// Stand-in for the IoT device SDK (com.aliyun.alink), written from the gateway's calls; not the vendor's code.
package com.aliyun.alink.linksdk.cmp.core.base;

public class AMessage {
    private final byte[] data;

    public AMessage(byte[] data) { this.data = data; }

    public byte[] getData() { return data; }
}
