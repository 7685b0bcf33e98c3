/*
 * Declares config keys as string constants, each equal to its own field name. Each key carries a
 * display label through CfgName and, usually, an explanation through CfgDesc. Both annotations are
 * kept at runtime, so reflection over these fields can pair each key with its label and note.
 * Units and ranges exist only in that text; nothing here checks a value against them.
 */
package link.qingzhou.gateway.constant;

import link.qingzhou.gateway.annotation.CfgDesc;
import link.qingzhou.gateway.annotation.CfgName;

public class Cfg {

     @CfgName("定制化标题显示")
     @CfgDesc("仅用于宿舍管理的人脸设备标题的定制化显示，其他设备无效。")
    public static final String mainTitle="mainTitle";
    @CfgName("服务器")
    @CfgDesc("")
    public static final String servier="servier";
    @CfgName("流水服务器")
    @CfgDesc("")
    public static final String detailServer="detailServer";

    /**
     * This key and the next two have no CfgDesc at all, so reflection finds no description
     * annotation, not an empty one.
     */
    @CfgName("解析服务器")
    public static final String extractServer = "extractServer";
    @CfgName("是否开启GPIO门禁控制")
    public static final String needGPIO="needGPIO";

    @CfgName("门禁（GPIO）端口")
    public static final String gpioPin=   "gpioPin";

    /**
     * Milliseconds, so 3000 keeps the port open for three seconds.
     */
    @CfgName("门禁（GPIO）端口开启时长")
    @CfgDesc("单位：毫秒")
    public static final String gpioDuration="gpioDuration";

    @CfgName("头像显示时长")
    @CfgDesc("单位：毫秒")
    public static final String showFaceTime="showFaceTime";

    @CfgName("人脸相似度阈值")
    @CfgDesc("取值范围：0~100")
    public static final String faceSimilar="faceSimilar";


    /**
     * A second threshold on the same 0 to 100 scale as faceSimilar; the labels differ only by the
     * trailing (2).
     */
    @CfgName("人脸相似度阈值（2）")
    @CfgDesc("取值范围：0~100")
    public static final String faceMaybeSimilar="faceMaybeSimilar";

    @CfgName("是否保存人脸头像")
    @CfgDesc("仅用于调试，请勿修改。")
    public static final String storeFaceImage="storeFaceImage";

    /**
     * For example, 23:30 means half past eleven at night.
     */
    @CfgName("自动重启时间")
    @CfgDesc("采用24小时制，配置格式为：11:21。（非精确时间）")
    public static final String rebootTime="rebootTime";


    @CfgName("最大采样率")
    @CfgDesc("")
    public static final String secPerFrame="secPerFrame";


    @CfgName("人脸屏占比")
    @CfgDesc("取值范围：2~32")
    public static final String faceScale="faceScale";


    @CfgName("最大识别人脸数")
    @CfgDesc("单帧画面最多识别的人脸数，最大值为50，数值过大会影响性能。建议值：16")
    public static final String maxFaceNum="maxFaceNum";



    @CfgName("摄像机IP")
    @CfgDesc("")
    public static final String cameraIp="cameraIp";

    @CfgName("摄像机端口")
    @CfgDesc("海康摄像机默认端口8000")
    public static final String cameraPort="cameraPort";

    @CfgName("摄像机用户名")
    @CfgDesc("")
    public static final String cameraUser="cameraUser";

    @CfgName("摄像机密码")
    @CfgDesc("")
    public static final String cameraPw="cameraPw";

    @CfgName("是否开启活体监测")
    @CfgDesc("")
    public static final String checkLive="checkLive";


    /**
     * Liveness uses a 0.0 to 1.0 scale, unlike the 0 to 100 face thresholds above.
     */
    @CfgName("活体监测阈值")
    @CfgDesc("范围：0.0 ~ 1.0")
    public static final String liveness="liveness";


    @CfgName("管理PC IP地址")
    @CfgDesc("仅针对门禁类设备有效。")
    public static final String managerDeviceIp="managerDeviceIp";

    @CfgName("设备URL地址")
    @CfgDesc("仅针对信息显示屏类设备有效。")
    public static final String deviceUrl="deviceUrl";


    @CfgName("识别回调接口")
    @CfgDesc("识别到用户后回调此接口。包括人脸类设备和刷卡类设备")
    public static final String detectUserCbUrl="detectUserCbUrl";

    @CfgName("补光灯模式")
    @CfgDesc(" 0,：常开，1：常闭，2：按时间段开，3：自动开关（传感器判断）。默认为自动。")
    public static final String guardWhiteLedMode="guardWhiteLedMode";

    /**
     * The first four digits are the start and the last four the end, so 06301900 lights from 06:30
     * to 19:00, but only when guardWhiteLedMode is 2.
     */
    @CfgName("补光灯开启时间")
    @CfgDesc(" 仅在补光灯模式为2（按时间段开）时有效。时间为24小时制，格式为：HHmmHHmm, 例如：11221203表示11:22至12:03补光灯开启")
    public static final String guardWhiteLedOnTime="guardWhiteLedOnTime";

    /**
     * Takes the words dorm or school, while extractMode takes the numbers 0 to 2.
     */
    @CfgName("人脸搜索模式")
    @CfgDesc("取值范围：dorm | school，分别表示在宿舍范围内搜索人脸和在学校范围内搜索人脸。搜索的范围越大，速度越慢。")
    public static final String faceSearchMode = "faceSearchMode";

    @CfgName("人脸解析模式")
    @CfgDesc("0：本地模式，全校搜索；1：解析服务器模式，按设备搜索；2：解析服务器模式，全校搜索；")
    public static final String extractMode = "extractMode";

    @CfgName("数据同步间隔")
    @CfgDesc("单位：毫秒")
    public static final String dataSyncDuration = "dataSyncDuration";

    /**
     * Units differ between keys: dataSyncDuration is in milliseconds and this one is in seconds,
     * so one minute is 60000 there and 60 here.
     */
    @CfgName("有效体温时间")
    @CfgDesc("单位：秒")
    public static final String validTempDuration = "validTempDuration";

    @CfgName("是否核验体温")
    @CfgDesc("如果不核验体温，学生可以刷卡直接通过，仅保留进出记录。如果核验体温，只有学生有体温上报数据，且数据正常才允许通过。")
    public static final String checkTemp = "checkTemp";

    @CfgName("是否保存异常人脸数据")
    @CfgDesc("仅用于解析服务器")
    public static final String saveErrFaceImg = "saveErrFaceImg";

    @CfgName("默认网卡")
    @CfgDesc("仅适用于解析服务器。对于双网卡设备，使用默认网卡的MAC来注册设备。")
    public static final String networkInterface = "networkInterface";
}
