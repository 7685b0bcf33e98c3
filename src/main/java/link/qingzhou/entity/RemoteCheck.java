/*
 * Builds remote-check results made of a serial number, a result string of either SUCCESS or
 * FAILED, and an Info carrying a prompt. The static factories fill these fields. Failure results
 * carry only a prompt and no user details. Lombok's @Data supplies the accessors the factories
 * call.
 */
package link.qingzhou.entity;

import lombok.Data;

@Data
public class RemoteCheck {

    /**
     * These are the only checkResult values the factories set.
     */
    public static final String SUCCESS = "success";
    public static final String FAILED = "failed";

    private Integer serialNo;
    private String checkResult;
    private Info info;

    /**
     * The prompt is "陌生人", and info.getUserInfo() stays null.
     */
    public static RemoteCheck fail(Integer serialNo) {
        RemoteCheck remoteCheck = new RemoteCheck();
        remoteCheck.setSerialNo(serialNo);
        remoteCheck.setCheckResult(FAILED);
        Info info = new Info();
        info.setPrompts("陌生人");
        remoteCheck.setInfo(info);
        return remoteCheck;
    }

    /**
     * This has the same shape as fail; only the prompt text differs.
     */
    public static RemoteCheck fail2(Integer serialNo) {
        RemoteCheck remoteCheck = new RemoteCheck();
        remoteCheck.setSerialNo(serialNo);
        remoteCheck.setCheckResult(FAILED);
        Info info = new Info();
        info.setPrompts("禁止重复校验");
        remoteCheck.setInfo(info);
        return remoteCheck;
    }

    /**
     * canPass picks both the result and the prompt: name "A" with true gives "A请通行" and SUCCESS,
     * with false "A禁止通行" and FAILED. A null canPass throws NullPointerException on unboxing.
     */
    public static RemoteCheck creat(Boolean canPass, Integer serialNo, String name, String cardNo, String faceUrl) {
        UserInfo userInfo = new UserInfo();
        // These two values are fixed and are not taken from the arguments.
        userInfo.setFaceDateType(1);
        userInfo.setFace_picurl(faceUrl);
        userInfo.setCardNum(cardNo);
        userInfo.setName(name);
        userInfo.setGender(0);
        Info info = new Info();
        info.setPrompts(name + (canPass ? "请" : "禁止") + "通行");
        info.setUserInfo(userInfo);
        RemoteCheck remoteCheck = new RemoteCheck();
        remoteCheck.setInfo(info);
        remoteCheck.setSerialNo(serialNo);
        remoteCheck.setCheckResult(canPass ? SUCCESS : FAILED);
        return remoteCheck;
    }

}
