/*
 * Builds the text commands sent to a door device. Most methods return one command of the form
 * "C:<id>:<verb> ...", with fields split by tabs and ended by a blank line ("\r\n\r\n"), so
 * several commands can be joined, as INIT does. Callers pass the id, except to INIT, OPEN_DOOR and
 * RESTART_DEVICE, which fix their own. PUSH_CONFIG instead returns newline-separated key=value
 * settings, and generateNum gives random nine-digit strings. Only LOCK_IN_TIME uses shared state,
 * the injected TimeUtil.
 */
package link.qingzhou.utils;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class CMDUtil {


    /**
     * Set only when Spring creates this bean; on an instance built with the public constructor it
     * stays null, and LOCK_IN_TIME then throws NullPointerException.
     */
    @Autowired
    private TimeUtil timeUtil;

    public CMDUtil() {
    }

    /**
     * Fixed settings, one key=value per line ended by a bare "\n", not by the blank line that
     * closes the commands below.
     */
    public String PUSH_CONFIG() {
        StringBuffer sb = new StringBuffer();
        sb.append("ServerVersion=3.0.1\n");
        sb.append("ServerName=C92-GATEWAY\n");
        sb.append("PushVersion=3.1.2\n");
        sb.append("ErrorDelay=30\n");
        sb.append("RequestDelay=2\n");
        sb.append("TransTimes=00:0014:00\n");
        sb.append("TransInterval=1\n");
        sb.append("TransTables=User Transaction\n");
        sb.append("Realtime=1\n");
        sb.append("SessionID=30BFB04B2C8AECC72C01C03BFD549D15\n");
        sb.append("TimeoutSec=10\n");
        sb.append("PushOptionsFlag=1\n");
        return sb.toString();
    }

    /**
     * 下发或者更新人员基本信息
     */
    public String UPDATE_USER_INFO(String cmdId, String userIcCard, String userPin, String userPassword, String userName) {
        // Every value is followed by a tab, so a tab inside a value would split it into two
        // fields.
        StringBuilder builder = new StringBuilder("");
        builder.append("C:");
        // cmdId fills the command id slot after "C:", and the person is identified by Pin. A null
        // argument is appended as the text "null".
        builder.append(cmdId);
        builder.append(":DATA UPDATE user ");
        builder.append("CardNo=");
        builder.append(userIcCard + "\t");
        builder.append("Pin=");
        builder.append(userPin + "\t");
        builder.append("Password=");
        builder.append(userPassword + "\t");
        builder.append("Group=1\t");
        builder.append("StartTime=0\t");
        builder.append("EndTime=0\t");
        builder.append("Name=");
        builder.append(userName + "\t");
        builder.append("tPrivilege=0\r\n\r\n");
        return builder.toString();
    }

    /**
     * 更新或下发人员人脸字段
     */
    public String UPDATE_USER_FACE(String cmdId, String userPin, String userFaceTmp) {
        StringBuilder builder = new StringBuilder("");
        builder.append("C:");
        builder.append(cmdId);
        builder.append(":DATA UPDATE biophoto ");
        builder.append("PIN=");
        builder.append(userPin + "\t");
        builder.append("Type=9\t");
        builder.append("Size=");
        // Size is the character count of the template text, e.g. 1200 for a 1200-character
        // template; a null template throws NullPointerException here, before anything is returned.
        builder.append(userFaceTmp.length() + "\t");
        builder.append("Content=");
        builder.append(userFaceTmp + "\t");
        builder.append("Format=0\r\n\r\n");
        return builder.toString();
    }


    /**
     * 删除人员信息
     */
    public String DELETE_USER_INFO(String cmdId, String userPin) {
        StringBuilder builder = new StringBuilder("");
        builder.append("C:");
        builder.append(cmdId);
        builder.append(":DATA DELETE user ");
        builder.append("Pin=");
        builder.append(userPin + "\r\n\r\n");
        return builder.toString();
    }

    /**
     * 设置规则时间段
     */
    public String TIME_RULES(String cmdId) {
        StringBuilder builder = new StringBuilder("");
        builder.append("C:");
        builder.append(cmdId);
        builder.append(":DATA UPDATE timezone ");
        builder.append("TimezoneId=");
        // Defines timezone 1 with Time1=2359 and the other two slots 0 for each weekday and all
        // three holiday rows; INIT's second command is this same text with id 2.
        builder.append("1\tSunTime1=2359\tSunTime2=0\tSunTime3=0\t");
        builder.append("MonTime1=2359\tMonTime2=0\tMonTime3=0\t");
        builder.append("TueTime1=2359\tTueTime2=0\tTueTime3=0\t");
        builder.append("WedTime1=2359\tWedTime2=0\tWedTime3=0\t");
        builder.append("ThuTime1=2359\tThuTime2=0\tThuTime3=0\t");
        builder.append("FriTime1=2359\tFriTime2=0\tFriTime3=0\t");
        builder.append("SatTime1=2359\tSatTime2=0\tSatTime3=0\t");
        builder.append("Hol1Time1=2359\tHol1Time2=0\tHol1Time3=0\t");
        builder.append("Hol2Time1=2359\tHol2Time2=0\tHol2Time3=0\t");
        builder.append("Hol3Time1=2359\tHol3Time2=0\tHol3Time3=0\r\n\r\n");
        return builder.toString();
    }

    public String USER_DOOR_RULES(String cmdId, String userPin) {


        StringBuilder builder = new StringBuilder("");
        builder.append("C:");
        builder.append(cmdId);
        builder.append(":DATA UPDATE userauthorize ");
        builder.append("Pin=");
        builder.append(userPin + "\t");

        // Links the Pin to timezone 1 and door 1, the timezone that TIME_RULES and INIT define.
        builder.append("AuthorizeTimezoneId=");
        builder.append("1\tAuthorizeDoorId=");
        builder.append("1\r\n\r\n");
        return builder.toString();
    }

    /**
     * 开启后台认证模式
     */
    public String OPEN_BACKGROUND_VERIFICATION(String cmdId) {
        return "C:" + cmdId + ":SET OPTIONS AutoServerFunOn=1,AutoServerMode=1\r\n\r\n";

    }

    /**
     * Four commands with fixed ids 1 to 4, run in that order: the same options as
     * OPEN_BACKGROUND_VERIFICATION, the TIME_RULES timezone, more options, then the RESTART_DEVICE
     * command.
     */
    public String INIT() {
        String c1 = "C:1:SET OPTIONS AutoServerFunOn=1,AutoServerMode=1\r\n\r\n";
        String c2 = "C:2:DATA UPDATE timezone TimezoneId=1\tSunTime1=2359\tSunTime2=0\tSunTime3=0\tMonTime1=2359\tMonTime2=0\tMonTime3=0\tTueTime1=2359\tTueTime2=0\tTueTime3=0\tWedTime1=2359\tWedTime2=0\tWedTime3=0\tThuTime1=2359\tThuTime2=0\tThuTime3=0\tFriTime1=2359\tFriTime2=0\tFriTime3=0\tSatTime1=2359\tSatTime2=0\tSatTime3=0\tHol1Time1=2359\tHol1Time2=0\tHol1Time3=0\tHol2Time1=2359\tHol2Time2=0\tHol2Time3=0\tHol3Time1=2359\tHol3Time2=0\tHol3Time3=0\r\n\r\n";
        String c3 = "C:3:SET OPTIONS PushOptionsFlag=1,Reader1OfflineRefuse=1,Door1VerifyType=0\r\n\r\n";
        String c4 = "C:4:CONTROL DEVICE 03000000\r\n\r\n";
        return c1 + c2 + c3 + c4;
    }

    /**
     * 设置设备时间
     */
    public String LOCK_IN_TIME(String cmdId) {
        // Reads the clock when the command is built, so any delay before sending makes the device
        // that much behind.
        int deviceTime = timeUtil.castSJKJTime();
        return "C:" + cmdId + ":SET OPTIONS DateTime=" + deviceTime + "\r\n\r\n";
    }

    public String DELETE_USER_FACE(String cmdId, String userPin) {
        return "C:" + cmdId + ":DATA DELETE biophoto PIN=" + userPin + "\r\n\r\n";
    }

    public String OPEN_DOOR() {
        // Takes no id; the literal text "${CmdID}" is returned as it stands in the id slot.
        return "C:${CmdID}:CONTROL DEVICE 01010105\r\n\r\n";
    }

    public String RESTART_DEVICE() {
        // Same text as INIT's fourth command, including its id 4.
        return "C:4:CONTROL DEVICE 03000000\r\n\r\n";
    }


    public String ALL_USER_INFO(String cmdId) {
        return "C:" + cmdId + ":DATA QUERY tablename=user,fielddesc=*,filter=*\r\n\r\n";
    }

    /**
     * Sends only Pin and Password, unlike UPDATE_USER_INFO, which sends every user field.
     */
    public String UPDATE_USER_PWD(String cmdId,String userPin, String userPassword) {
        return "C:" + cmdId + ":DATA UPDATE user Pin="+userPin+"\tPassword="+ userPassword + "\r\n\r\n";
    }

    public String FIND_USER_BY_PIN(String cmdId,String pin) {
        return "C:" + cmdId + ":DATA QUERY tablename=user,fielddesc=*,filter=Pin="+pin+"\r\n\r\n";
    }

    public String generateNum() {
        // Math.random() is in [0,1), so the product is in [100000000, 1000000000) and the cast
        // gives a nine-digit number, e.g. 0.5 gives 5.5 * 100000000 = 550000000.
        int num = (int)((Math.random() * 9 + 1) * 100000000);
        return String.valueOf(num);
    }
}
