/*
 * Builds a flatter remote-check result in which the prompt string is stored directly in info and
 * copied into audioPrompt. Passing results attach the nested UserInfo, which identifies the person
 * by name, employee number and card number. Lombok's @Data supplies the accessors.
 */
package link.qingzhou.entity;

import lombok.Data;

@Data
public class RemoteCheck2 {

    public static final String SUCCESS = "success";
    public static final String FAILED = "failed";

    private Integer serialNo;
    private String checkResult;
    private String info;
    private String audioPrompt;
    private UserInfo userInfo;

    /**
     * Both texts are "陌生人", and userInfo stays null.
     */
    public static RemoteCheck2 fail(Integer serialNo) {
        RemoteCheck2 remoteCheck = new RemoteCheck2();
        remoteCheck.setSerialNo(serialNo);
        remoteCheck.setCheckResult(FAILED);
        remoteCheck.setInfo("陌生人");
        remoteCheck.setAudioPrompt("陌生人");
        return remoteCheck;
    }

    /**
     * The prompt follows the same rule as RemoteCheck.creat, and one string is used for both info
     * and audioPrompt.
     */
    public static RemoteCheck2 creat(Boolean canPass, Integer serialNo, String name, String cardNo, String employeeNo) {
        UserInfo userInfo = new UserInfo();
        userInfo.setEmployeeNo(employeeNo);
        userInfo.setCardNo(cardNo);
        userInfo.setName(name);
        String info = name + (canPass ? "请" : "禁止") + "通行";
        RemoteCheck2 remoteCheck = new RemoteCheck2();
        remoteCheck.setInfo(info);
        remoteCheck.setAudioPrompt(info);
        remoteCheck.setSerialNo(serialNo);
        remoteCheck.setCheckResult(canPass ? SUCCESS : FAILED);
        remoteCheck.setUserInfo(userInfo);
        return remoteCheck;
    }

    /**
     * Inside this class, this nested type is the one the name UserInfo refers to. creat never sets
     * filePathType or filePath, so both stay null.
     */
    @Data
    public static class UserInfo {
        private String name;
        private String employeeNo;
        private String cardNo;
        private String filePathType;
        private String filePath;
    }

}
