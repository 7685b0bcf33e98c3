// Stand-in for the IoT device SDK (com.aliyun.alink), written from the gateway's calls; not the vendor's code.
package com.aliyun.alink.linksdk.tmp.device.payload;

/** A boxed value; serialized by fastjson as {"value": ...}. */
public class ValueWrapper<T> {
    private final T value;

    public ValueWrapper(T value) { this.value = value; }

    public T getValue() { return value; }
}
