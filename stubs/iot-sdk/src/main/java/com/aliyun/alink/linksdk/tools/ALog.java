// Stand-in for the IoT device SDK (com.aliyun.alink), written from the gateway's calls; not the vendor's code.
package com.aliyun.alink.linksdk.tools;

public class ALog {
    private static volatile byte level = 3;

    public static void setLevel(byte newLevel) { level = newLevel; }
}
