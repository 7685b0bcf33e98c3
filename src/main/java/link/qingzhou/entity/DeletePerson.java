/*
 * Fastjson request body for deleting persons on one device. Each @JSONField maps a field to the
 * device's capitalized key, such as DeviceID.
 */
package link.qingzhou.entity;

import com.alibaba.fastjson.annotation.JSONField;

import java.util.List;

import lombok.Data;

@Data
public class DeletePerson {

    /**
     * 设备ID
     */
    @JSONField(name = "DeviceID")
    private Integer deviceId;

    /**
     * 批量删除人员时使用，一次的个数
     */
    @JSONField(name = "TotalNum")
    private Integer totalNum;

    /**
     * 根据何种ID删除    2自定义id LibID 1的编号
     */
    @JSONField(name = "IdType")
    private Integer idType;

    /**
     * 长整型数据（LONG）  删除操作的  自定义ID  一维数组
     * 删除数据时使用，总数：≤100
     */
    @JSONField(name = "CustomizeID")
    private List<Long> customizeIDS;

    /**
     * Serialized as LibID, alongside CustomizeID and PersonUUID, as another list of longs.
     */
    @JSONField(name = "LibID")
    private List<Long> libIDS;

    /**
     * 设备端内部数据ID，若要携带此字段，即删除人员的ID
     */
    @JSONField(name = "PersonUUID")
    private List<Long> personUUIDS;

}
