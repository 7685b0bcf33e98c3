/*
 * Device clock as six int fields, each serialized under its capitalized JSONField name, with no
 * range check on any value.
 */
package link.qingzhou.entity;

import com.alibaba.fastjson.annotation.JSONField;

import lombok.Data;

@Data
public class SysTimeEntity {

    @JSONField(name = "Year")
    private int year;

    @JSONField(name = "Month")
    private int month;

    @JSONField(name = "Day")
    private int day;

    @JSONField(name = "Hour")
    private int hour;

    @JSONField(name = "Minute")
    private int minute;

    @JSONField(name = "Second")
    private int second;
}
