/*
 * Holds a subscription request as a Lombok data class, and fastjson maps its fields to the
 * PascalCase keys given in each JSONField name. Six fields are marked NonNull and form the
 * required part. The rest are optional and stay null unless set. Static string constants list
 * topic names and are not part of the serialized object.
 */
package link.qingzhou.entity;

import com.alibaba.fastjson.annotation.JSONField;

import java.util.List;
import java.util.Map;

import lombok.Data;
import lombok.NonNull;

/**
 * Lombok builds the constructor from the six NonNull fields in declaration order (deviceId, num,
 * topics, subScribeAddr, subScribeUrl, resumefromBreakpoint) and adds null checks to their
 * setters, so passing null to either throws NullPointerException. The generated equals, hashCode
 * and toString cover every instance field but leave out the static constants.
 */
@Data
public class Subscribe {

    /**
     * 设备ID是根据设备的MAC地址通过一定算法得到的唯一ID
     */
    @NonNull
    @JSONField(name = "DeviceID")
    private Integer deviceId;

    /**
     * 订阅的主题数，固定值为1，表示订阅一个主题
     */
    @NonNull
    @JSONField(name = "Num")
    private Integer num;

    /**
     * 订阅的主题，固定值为[“Record”]
     */
    @NonNull
    @JSONField(name = "Topics")
    private List<String> topics;

    /**
     * SubscribeAddr，下位机的ip地址
     */
    @NonNull
    @JSONField(name = "SubscribeAddr")
    private String subScribeAddr;

    /**
     * 上位机给下位机订阅的地址,key
     */
    @NonNull
    @JSONField(name = "SubscribeUrl")
    private Map<String, String> subScribeUrl;

    /**
     * 心跳包间隔，单位：秒，在订阅时写入，断点续传属性
     */
    @JSONField(name = "BeatInterval")
    private Integer beatInterval;

    /**
     * 标识是否追加时间戳推送，断点续传属性
     */
    @JSONField(name = "bTimedPush")
    private Integer bTimedPush;

    /**
     * 时戳推送间隔，单位为秒，断点续传属性
     */
    @JSONField(name = "PushInterval")
    private Integer pushInterval;

    /**
     * 携带验权Head 如Authorization: Basic &lt;credentials&gt;，断点续传属性
     */
    @JSONField(name = "Auth")
    private String auth;

    /**
     * 用户名，断点续传属性
     */
    @JSONField(name = "User")
    private String user;

    /**
     * 密码，断点续传属性
     */
    @JSONField(name = "Pwd")
    private String pwd;

    /**
     * 是否补传离线数据（也即是携带通行时间补传数据，还是实时数据），断点续传属性，true:ResumefromBreakpoint字段用于记录开始
     * 补传数据时的时间，false:补传离线最近1天数据，false:实时数据
     */
    @NonNull
    @JSONField(name = "ResumefromBreakpoint")
    private Integer resumefromBreakpoint;

    /**
     * 开始时间，ResumefromBreakpoint字段用于记录开始补传数据时的时间
     */
    @JSONField(name = "BeginTime")
    private String beginTime;

    /**
     * Being static, these constants are never serialized as fields. They are candidate topic
     * strings, sent verbatim and compared by exact spelling and case.
     */
    public static final String SNAP = "Snap";

    /**
     * "Verify" is a prefix of the three VERIFY_* strings that follow, so a match on prefix rather
     * than on the whole string would not tell them apart.
     */
    public static final String VERIFY = "Verify";

    public static final String VERIFY_WITH_SNAP = "VerifyWithSnap";

    public static final String VERIFY_WITH_REG = "VerifyWithReg";

    public static final String VERIFY_NO_PIC = "VerifyNoPic";

    public static final String QR_CODE = "QRCode";

    public static final String CARD = "Card";

    public static final String PASS_WORD = "PassWord";

    public static final String ID_CARD = "IDCard";

    public static final String HEART_BEAT = "HeartBeat";

}
