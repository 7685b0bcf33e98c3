/*
 * Single-person query body. @AllArgsConstructor takes deviceId, searchType, searchID and picture
 * in declaration order, and each is serialized under its capitalized annotation name.
 */
package link.qingzhou.entity;

import com.alibaba.fastjson.annotation.JSONField;

import lombok.AllArgsConstructor;
import lombok.Data;

/**
 * 查询单个名单
 */
@Data
@AllArgsConstructor
public class SearchPerson {

    @JSONField(name = "DeviceID")
    private int deviceId;

    /**
     * 0 按自定义ID查询
     */
    @JSONField(name = "SearchType")
    private int searchType;

    @JSONField(name = "SearchID")
    private int searchID;

    /**
     * 1 同时返回照片
     */
    @JSONField(name = "Picture")
    private int picture;
}
