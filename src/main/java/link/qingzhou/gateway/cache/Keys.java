/*
 * Public string constants that name cache entries: users, access rules, blacklist, leave status,
 * face features, entry reports, config, device, school, a data-source record and a password.
 */
package link.qingzhou.gateway.cache;

public class Keys {
    //用户信息
    public static final String KEY_USER = "user";
    //门禁规则信息
    public static final String KEY_GUARD_RULES = "guard_roles";

    public static final String KEY_BLACK_LIST = "black_list";
    //在离校信息
    public static final String KEY_LEAVE = "leave";

    //特征值
    public static final String KEY_FACE = "face";

    public static final String KEY_ENTRY_REPORTS = "entryReports";

    //配置
    public static final String KEY_CONFIG = "config";

    //设备信息
    public static final String KEY_DEVICE = "deviceDo";

    //学校信息
    public static final String KEY_SCHOOL = "schoolInfo";

    public static final String KEY_ALI_DS = "ali_ds";//阿里数据源记录
    /**
     * PASSWD has no KEY_ prefix but is declared the same way, as a plain literal.
     */
    public static final String PASSWD ="passwd";
}
