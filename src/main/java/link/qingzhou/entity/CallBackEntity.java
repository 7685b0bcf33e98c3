package link.qingzhou.entity;

import com.alibaba.fastjson.annotation.JSONField;
import com.alibaba.fastjson.parser.DefaultJSONParser;
import com.alibaba.fastjson.parser.deserializer.ObjectDeserializer;

import java.lang.reflect.Type;
import java.util.Date;

import lombok.Data;
import org.springframework.util.StringUtils;

@Data
public class CallBackEntity {

    /**
     * 人员唯一标识
     */
    @JSONField(deserializeUsing= NumDeSerializer.class)
    private Integer PersonID;

    /**
     * 记录添加到数据库的时间
     */
    private Date CreateTime;

    /**
     * 活体检测相似度
     */
    private double Similarity1;

    /**
     * 人脸检测相似度
     */
    @JSONField(deserializeUsing= NumDeSerializer.class)
    private Integer Similarity2;

    /**
     * 识别结果
     * 0：无效
     * 1：通行
     * 2：禁行
     */
    @JSONField(deserializeUsing= NumDeSerializer.class)
    private Integer VerifyStatus;

    /**
     * 认证类型: 100: 计算机手动下发开门
     * 1:人脸通行
     * 2：刷卡通行
     * 3：IC 卡号通行
     * 4：密码通行
     * 201:远程开门计算机
     * 202:远程计算机刷卡认证
     */
    @JSONField(deserializeUsing= NumDeSerializer.class)
    private Integer VerfyType;

    /**
     * 名单类型
     * 0：白名单
     * 1：黑名单
     * 2：陌生人
     * 3：尾随人
     */
    @JSONField(deserializeUsing= NumDeSerializer.class)
    private Integer PersonType;

    /**
     * 姓名
     */
    private String Name;

    /**
     * 性别 1: 男，2: 女
     */
    @JSONField(deserializeUsing= NumDeSerializer.class)
    private Integer Gender;

    /**
     * 民族 0: 汉，1: 壮，2: 阿昌，3: 保安，4: 布朗，5: 布依，5: 朝鲜，7: 达斡尔，8: 傣，9: 德昂，10: 东乡，11: 侗，12: 独龙，13: 俄罗斯，
     * 14: 鄂伦春，15: 鄂温克，16: 高山，17: 仡佬，18: 哈尼，19: 哈萨克，20: 赫哲，21: 回，22: 基诺，23: 京，24: 景颇，25: 柯尔克孜，
     * 26: 拉祜，27: 黎，28: 傈僳，29: 珞巴，30: 满，31: 毛南，32: 门巴，33: 蒙古，34: 仫佬，35: 苗，36: 藏，37: 普米，38: 羌，39: 撒拉，
     * 40: 畲，41: 水，42: 塔吉克，43: 塔塔尔，44: 土家，45: 土，46: 佤，47: 维吾尔，48: 乌孜别克，49: 锡伯，50: 瑶，51: 彝，52: 裕固，
     * 53:藏族
     */
    @JSONField(deserializeUsing= NumDeSerializer.class)
    private Integer Nation;

    /**
     * 证件类型: 0: 身份证，1: 护照，2: 士兵证，3: 港澳通行证，4: 台湾通行证，5: 临时身份证，6: 户口本，7: 其它，8: 外国护照，9: 警官证，
     * 10: 社会保障卡，15: 居住证，20: 文化教育证明，21: 律师证书，22: 学生证，23: 离休证，24: 退休证，25: 残疾证
     */
    @JSONField(deserializeUsing= NumDeSerializer.class)
    private Integer CardType;

    /**
     * 证件号
     */
    private String IdCard;

    /**
     * 生日
     */
    private Date Birthday;

    /**
     * 联系方式
     */
    private String Telnum;

    /**
     * 籍贯
     */
    private String Native;

    /**
     * 地址
     */
    private String Address;

    /**
     * 备注
     */
    private String Notes;

    /**
     * 韦根卡号
     */
    private String MjCardFrom;

    /**
     * 是否戴口罩：0-未检测，1-戴口罩，2-未戴口罩)
     */
    @JSONField(deserializeUsing= NumDeSerializer.class)
    private Integer isNoMask;

    /**
     * 体温值 单位(摄氏度)，保留 1 位小数
     */
    private double Temperature;

    /**
     * 标识体温是否正常
     */
    @JSONField(deserializeUsing= NumDeSerializer.class)
    private Integer TemperatureAlarm;

    /**
     * 1 语音播放体温
     * 0 无语音播放体温
     */
    @JSONField(deserializeUsing= NumDeSerializer.class)
    private Integer TemperatureMode;

    /**
     * 设备唯一编号
     */
    @JSONField(deserializeUsing= NumDeSerializer.class)
    private Integer DeviceID;

    /**
     * 卡号的十进制显示
     */
    @JSONField(deserializeUsing= NumDeSerializer.class)
    private Long MjCardNo;

    /**
     * 0：无效
     * 1：有效
     */
    @JSONField(deserializeUsing= NumDeSerializer.class)
    private Integer Tempvalid;

    /**
     * 自定义 ID
     */
    @JSONField(deserializeUsing= NumDeSerializer.class)
    private Long CustomizeID;

    /**
     * 人员 UUID
     */
    private String PersonUUID;

    /**
     * 人员有效时间起始时间
     */
    private String ValidBegin;

    /**
     * 人员有效时间结束时间
     */
    private String ValidEnd;

    /**
     * 识别类型
     * 0-尾随识别
     * 1-记录（记录类型）
     */
    @JSONField(deserializeUsing= NumDeSerializer.class)
    private Integer Sendintime;

    /**
     * 标志出入方向：0 入门,1 出门
     */
    @JSONField(deserializeUsing= NumDeSerializer.class)
    private Integer Direction;

    /**
     * Lets numeric fields arrive as text with embedded spaces. The raw value is read as a string,
     * its spaces are removed, and it is parsed into the field's boxed type, e.g. " 12 3" becomes
     * 123. Text that is not a plain decimal number throws NumberFormatException.
     */
    public static class NumDeSerializer implements ObjectDeserializer{

        @Override
        public <T> T deserialze(DefaultJSONParser parser, Type type, Object fieldName) {
            String value = parser.parseObject(String.class);
            // Only the space character is removed. Tabs and other whitespace stay and make the
            // parse fail.
            if (value != null) {
                value = value.replaceAll(" ", "");
            }
            Object result = null;
            // An empty or all-space value leaves the field null instead of failing to parse.
            if (!StringUtils.isEmpty(value)) {
                // The match is on the exact type name, so only Integer and Long fields get a
                // value. Any other target type, including primitive int or long, gets null.
                if (Integer.class.getName().equals(type.getTypeName())) {
                    // A value beyond the int range, e.g. 3000000000, throws NumberFormatException
                    // here, while Long fields such as MjCardNo accept it.
                    result = Integer.parseInt(value);
                } else if (Long.class.getName().equals(type.getTypeName())) {
                    result = Long.parseLong(value);
                }
            }
            // Unchecked cast. The result is an Integer, a Long or null, matching the two types
            // handled above.
            return (T)result;
        }
        @Override
        public int getFastMatchToken() {
            return 0;
        }


    }

}
