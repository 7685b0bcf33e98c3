/*
 * Query for the person count or one page of persons, serialized under the capitalized JSONField
 * keys.
 */
package link.qingzhou.entity;

import com.alibaba.fastjson.annotation.JSONField;

import lombok.Data;

/**
 * 查询名单总数/分页查询名单
 */
@Data
public class SearchPersonList {

    @JSONField(name = "DeviceID")
    private int deviceId;

    /**
     * 0 白名单，1 黑名单，2 全部
     */
    @JSONField(name = "PersonType")
    private int personType;

    @JSONField(name = "BeginNo")
    private Integer beginNo;

    @JSONField(name = "RequestCount")
    private Integer requestCount;

    /**
     * The paging fields stay null here. fastjson skips null fields by default, so a count query
     * carries only DeviceID and PersonType.
     */
    public SearchPersonList(int deviceId, int personType) {
        this.deviceId = deviceId;
        this.personType = personType;
    }
}
