/*
 * One person entry exchanged with the device. fastjson maps each field to the key in its JSONField
 * annotation, so renaming a Java field leaves the JSON unchanged, while editing an annotation
 * changes the wire format.
 */
package link.qingzhou.entity;

import com.alibaba.fastjson.annotation.JSONField;

import lombok.Data;

/**
 * 名单（AddPersons 的 info 项，SearchPerson/SearchPersonList 的返回）
 */
@Data
public class Person {

    @JSONField(name = "IdType")
    private Integer idType;

    @JSONField(name = "CustomizeID")
    private Integer customizeID;

    @JSONField(name = "Name")
    private String name;

    @JSONField(name = "picURI")
    private String picURI;

    /**
     * The wire key Picinfo differs in case from the Java name; only the annotation decides it.
     */
    @JSONField(name = "Picinfo")
    private String picInfo;

    /**
     * 卡号来源：2 数字卡号(MjCardNo)，3 无
     */
    @JSONField(name = "MjCardFrom")
    private Integer mjCardFrom;

    @JSONField(name = "MjCardNo")
    private Long mjCardNo;

    @JSONField(name = "isCheckSimilarity")
    private Integer isCheckSimilarity;

    @JSONField(name = "FaceID")
    private Long faceId;
}
