/*
 * Fixed catalogue of error codes with Chinese messages, grouped by range: 1xxxx for parameters,
 * unknown errors, login and tokens; 2xxxx for devices; 3xxxx for gateway, files and configuration;
 * 4xxxx for cache; 5xxxx for SDK errors; END as 0. Each constant supplies its code and message
 * through CommonError, so it can be passed directly to BusinessException.
 */
package link.qingzhou.commons.error;

public enum EmBussinessError implements CommonError {


    PARAMETER_VALIDATION_ERROR(10001, "参数不合法"),
    UNKNOW_ERROR(10002, "未知错误"),
    TOKEN_IS_NULL(10003, "请先登录"),
    TOKEN_1_ERROR(10004, "没有权限"),
    TOKEN_2_ERROR(10005, "token过期"),
    LOGIN_1_ERROR(10006, "请初始化密码"),
    LOGIN_2_ERROR(10007, "密码错误"),


    REPEAT_LOGIN(20001, "请勿重复激活设备"),
    IP_IS_OCCUPIED(20002, "IP被占用"),
    DEVICE_IS_EXIST(20003, "设备已经存在"),
    FACTORY_NOTFOUND(20004, "厂家不存在"),
    TYPE_NOTFOUND(20005, "类型不存在"),
    MODEL_NOTFOUND(20006, "模型不存在"),
    DEVICE_NOT_ONLINE(20007, "设备不在线"),
    LOCATION_NULL(20008, "学校的位置为空"),
    GATEWAY_DEVICE_NOTFOUND(20009, "网关设备找不到"),
    LOCATION_ERROR(20010, "位置不属于学校"),
    LOGIN_ERROR(20011, "设备安装/激活失败"),
    LOGOUT_ERROR(20012, "登出失败"),
    QZ_DEICE_SAVE_ERROR (20013, "设备同步到云端失败"),
    GATEWAY_DEVICE_HAS_REGISTER (20014, "网关设备已注册"),

    GATEWAY_ONT_ONLINE (30001, "网关与远程服务链接失败"),
    GATEWAY_ONT_INIT(30002, "Device Not Init"),
    FILE_MD5_ERROR(30003, "文件签名校验失败"),
    UPLOAD_SH_NOT_FOUND(30004, "升级脚本缺失"),
    CONFIG_NOTFOUND(30005, "不支持的设备配置项"),


    CACHE_1_ERROR(40001, "缓存主键不存在"),
    CACHE_2_ERROR(40002, "缓存主键不唯一"),
    CACHE_3_ERROR(40003, "属性匹配异常"),
    CACHE_4_ERROR(40004, "属性为空"),
    CACHE_5_ERROR(40005, "查询接轨哦不唯一"),

    HK_0_ERROR(50000, "海康sdk内部错误"),
    HK_1_ERROR(50001, "用户名或密码为空"),
    HK_2_ERROR(50002, "登录失败"),
    END(0, "结束")
    ;

    /**
     * These fields are not final. The setters below change them on the enum singleton, so a change
     * is seen by every later use of that constant in the same JVM.
     */
    private int errCode;
    private String errMsg;

    EmBussinessError(int errCode, String errMsg) {
        this.errCode = errCode;
        this.errMsg = errMsg;
    }

    @Override
    public int getErrorCode() {
        return errCode;
    }

    @Override
    public String getErrorMsg() {
        return errMsg;
    }

    @Override
    public CommonError setErrorCode(int errorCode) {
        // Returns the same constant, so a call can be chained straight into a BusinessException
        // constructor.
        this.errCode = errorCode;
        return this;
    }

    @Override
    public CommonError setErrorMsg(String errorMsg) {
        this.errMsg = errorMsg;
        return this;
    }
}
