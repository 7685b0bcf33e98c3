// Stand-in for the IoT device SDK (com.aliyun.alink), written from the gateway's calls; not the vendor's code.
package com.aliyun.alink.dm.model;

public class ResponseModel<T> {
    public String code;
    public T data;
}
