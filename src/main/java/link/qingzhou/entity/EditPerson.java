/*
 * Each field is boxed, so null stands for unset; @JSONField gives the JSON key fastjson writes for
 * it.
 */
package link.qingzhou.entity;

import com.alibaba.fastjson.annotation.JSONField;

import lombok.Data;

/**
 * 修改单个名单，未设置的字段不发送
 */
@Data
public class EditPerson {

    @JSONField(name = "DeviceID")
    private Integer deviceId;

    @JSONField(name = "IdType")
    private Integer idType;

    @JSONField(name = "CustomizeID")
    private Integer customizeID;

    @JSONField(name = "Name")
    private String name;

    @JSONField(name = "MjCardFrom")
    private Integer mjCardFrom;

    /**
     * Long rather than Integer, so card numbers beyond the int range fit.
     */
    @JSONField(name = "MjCardNo")
    private Long mjCardNo;

    /**
     * Like picURI, its key starts lowercase, unlike the other keys.
     */
    @JSONField(name = "isCheckSimilarity")
    private Integer isCheckSimilarity;

    /**
     * 0 白名单，1 黑名单
     */
    @JSONField(name = "PersonType")
    private Integer personType;

    @JSONField(name = "picURI")
    private String picURI;

    @JSONField(name = "FaceID")
    private Long faceID;
}
