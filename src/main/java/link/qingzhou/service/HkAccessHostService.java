/*
 * Drives door-access controllers through a native device SDK loaded with JNA: it reads the door
 * count and expansion IP list, writes, deletes and lists cards, and opens doors remotely.
 * Construction loads and initialises the library once, and every later call goes through the
 * shared hcNetSDK handle with a user id the caller supplies. Each card operation opens a
 * remote-config session with a condition struct, then exchanges structs in a loop driven by a
 * returned state code until it finishes or fails, and stops the session once the loop ends.
 * Structs are filled in Java, written to native memory before each call and read back after it.
 */
package link.qingzhou.service;

import com.sun.jna.Native;
import com.sun.jna.NativeLong;
import com.sun.jna.Pointer;
import com.sun.jna.ptr.IntByReference;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
import java.util.LinkedList;
import java.util.List;

import link.qingzhou.commons.utils.GetBeanFactory;
import link.qingzhou.core.HCNetSDK;
import link.qingzhou.core.HCNetSDKExt;
import link.qingzhou.core.HCNetSDKPath;
import link.qingzhou.entity.DeviceDO;
import link.qingzhou.entity.EmpInfo;
import link.qingzhou.gateway.notify.INotifyService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.StringUtils;

/**
 * 海康威视门禁主机服务
 *
 */
public class HkAccessHostService {
    private static final Logger logger = LoggerFactory.getLogger(HkAccessHostService.class);

    /**
     * Assigned by init, and used by every native call in this class, so init must have run first;
     * the constructor ensures that.
     */
    private HCNetSDKExt hcNetSDK;

    /**
     * Looked up by bean name at the end of init, after the SDK initialisation has been attempted.
     */
    private INotifyService notifyService;//门禁通知服务

    /**
     * Creating an instance loads and initialises the native library at once; init is public and
     * can be called again, which loads the library anew.
     */
    public HkAccessHostService() {
        init();
    }

    public void init() {
        logger.info("hk sdk init");
        // Only a name equal to "linux", ignoring case, takes the path setup below; every other OS
        // goes straight to NET_DVR_Init.
        String property = System.getProperty("os.name");
        logger.info("os.name==>>{}",property);

        // The library path comes from HCNetSDKPath.dllPath, and the proxy is cast to HCNetSDKExt
        // so the extended card and door calls are available.
        hcNetSDK = (HCNetSDKExt) Native.loadLibrary(HCNetSDKPath.dllPath, HCNetSDKExt.class);

        if (property.equalsIgnoreCase("linux")){
            //Linux版本需要设置libcrypto.so、libssl.so所在路径
            HCNetSDK.NET_DVR_LOCAL_SDK_PATH struComPath = new HCNetSDK.NET_DVR_LOCAL_SDK_PATH();
            // Only the path's bytes are copied into sPath; the rest of the Java array stays zero,
            // so the native side sees a NUL-terminated string once it is written.
            System.arraycopy(HCNetSDKPath.linuxSDKBasePath.getBytes(), 0, struComPath.sPath, 0, HCNetSDKPath.linuxSDKBasePath.length());
            // write() copies the Java fields into the struct's native memory; the pointer passed
            // next would otherwise hold no path.
            struComPath.write();
            // These three SetSDKInitCfg calls, with options 2, 3 and 4, all happen before
            // NET_DVR_Init below: option 2 gets the base directory struct, 3 and 4 get full paths
            // to the two libraries.
            hcNetSDK.NET_DVR_SetSDKInitCfg(2, struComPath.getPointer());

            // A 256-byte buffer holds the full path, built as base path plus File.separator plus
            // the library file name.
            HCNetSDK.BYTE_ARRAY ptrByteArrayCrypto = new HCNetSDK.BYTE_ARRAY(256);
            //这里是库的绝对路径，请根据实际情况修改，注意改路径必须有访问权限
            String strPathCrypto = HCNetSDKPath.linuxSDKBasePath + File.separator + "libcrypto.so";
            System.arraycopy(strPathCrypto.getBytes(), 0, ptrByteArrayCrypto.byValue, 0, strPathCrypto.length());
            ptrByteArrayCrypto.write();
            hcNetSDK.NET_DVR_SetSDKInitCfg(3, ptrByteArrayCrypto.getPointer());

            HCNetSDK.BYTE_ARRAY ptrByteArraySsl = new HCNetSDK.BYTE_ARRAY(256);
            //这里是库的绝对路径，请根据实际情况修改，注意改路径必须有访问权限
            String strPathSsl = HCNetSDKPath.linuxSDKBasePath + File.separator + "libssl.so";
            System.arraycopy(strPathSsl.getBytes(), 0, ptrByteArraySsl.byValue, 0, strPathSsl.length());
            ptrByteArraySsl.write();
            hcNetSDK.NET_DVR_SetSDKInitCfg(4, ptrByteArraySsl.getPointer());
        }
        // A failed init is only logged, not thrown, so construction completes either way and the
        // notify service is still looked up.
        boolean status = hcNetSDK.NET_DVR_Init();
        if (!status){
            logger.error("初始化失败：" + hcNetSDK.NET_DVR_GetCardLastError_Card());
        }else {
            logger.info("初始化成功！");
        }
        notifyService = (INotifyService) GetBeanFactory.getSpringEntry("INotifyService");
    }

    /**
     * 获取门禁数量
     */
    public int getDoorSize(int lUserId, DeviceDO deviceDO) {
        // Reads device config command 1100 on channel -1 and reports byAlarmOutPortNum as the door
        // count; 0 is returned both for a device with no such ports and for a failed call.
        HCNetSDKExt.NET_DVR_DEVICECFG_V40 devicecfg = new HCNetSDKExt.NET_DVR_DEVICECFG_V40();
        // dwSize must hold the struct's own size and be written to native memory before the call,
        // since that memory is what the SDK receives.
        devicecfg.dwSize = devicecfg.size();
        devicecfg.write();
        IntByReference intByReference = new IntByReference(2048);
        if(hcNetSDK.NET_DVR_GetDVRConfig(new NativeLong(lUserId), 1100, new NativeLong(-1), devicecfg.getPointer(), devicecfg.size(), intByReference)){
            // read() pulls the bytes the SDK filled in back into the Java fields; without it
            // byAlarmOutPortNum would still be zero.
            devicecfg.read();
            return devicecfg.byAlarmOutPortNum;
        }else {
            int  iErr = hcNetSDK.NET_DVR_GetLastError();
            logger.error("get sn fail, err: " + iErr);
            return 0;
        }
    }
    /**
     * 获取拓展门禁IP列表
     */
    public List<String> getChannel(int lUserId, DeviceDO deviceDO) {
        // Collects the IPv4 addresses of the device's configured IP entries from config command
        // 1048.
        List<String> channelIp = new LinkedList<>();
        HCNetSDK.NET_DVR_IPPARACFG m_strIpparaCfg=new HCNetSDK.NET_DVR_IPPARACFG();
        m_strIpparaCfg.dwSize = m_strIpparaCfg.size();
        m_strIpparaCfg.write();
        IntByReference intByReference = new IntByReference(0);
        boolean configRead = hcNetSDK.NET_DVR_GetDVRConfig(new NativeLong(lUserId), 1048, new NativeLong(-1), m_strIpparaCfg.getPointer(), m_strIpparaCfg.size(), intByReference);
        if (configRead) {

            // read() must precede the loop so struIPDevInfo reflects what the device returned.
            m_strIpparaCfg.read();
            HCNetSDK.NET_DVR_IPDEVINFO[] struIPDevInfo = m_strIpparaCfg.struIPDevInfo;
            for (HCNetSDK.NET_DVR_IPDEVINFO net_dvr_ipdevinfo : struIPDevInfo) {
                // Only entries whose dwEnable is nonzero are returned. If the call fails, the list
                // is empty rather than null. The address ends at the NUL padding of its buffer.
                if (net_dvr_ipdevinfo.dwEnable != 0) {
                    HCNetSDK.NET_DVR_IPADDR struIP = net_dvr_ipdevinfo.struIP;
                    logger.info("NET_DVR_IPADDR.sIpV4: " + new String(struIP.sIpV4).trim());
                    channelIp.add(new String(struIP.sIpV4).trim());
                }
            }
        }
        return channelIp;

    }

    /**
     * 下发卡
     */
    private boolean setCard(int lUserID, Integer doorSN, Integer doorNum, boolean hasAuth, EmpInfo empInfo) {
        // Writes one card for empInfo: a non-null doorSN sets only that door index, otherwise the
        // first doorNum doors are set; when both are null nothing is sent and false is returned.
        if(doorSN == null && doorNum == null){
            return false;
        }
        /**
         * 建立设置卡参数长连接
         */
        HCNetSDKExt.NET_DVR_CARD_COND struCardCond = new HCNetSDKExt.NET_DVR_CARD_COND();
        struCardCond.read();
        struCardCond.dwSize = struCardCond.size();
        struCardCond.dwCardNum = 1;//一次设置多少卡
        struCardCond.write();
        Pointer ptrStruCond = struCardCond.getPointer();
        // Opens remote-config session 2561 for card writing; -1 means no session was opened, so it
        // returns false without a stop call.
        int m_lSetCardCfgHandle = hcNetSDK.NET_DVR_StartRemoteConfig(lUserID, 2561, ptrStruCond, struCardCond.size(), null, null);
        if (m_lSetCardCfgHandle == -1) {
            logger.error("建立下发卡长连接失败，错误码为"+hcNetSDK.NET_DVR_GetLastError());
            return false;
        } else {
            logger.info("建立下发卡长连接成功！");
        }
        /**
         * 发送设置卡参数
         */
        HCNetSDKExt.NET_DVR_CARD_RECORD struCardRecord = new HCNetSDKExt.NET_DVR_CARD_RECORD();
        struCardRecord.read();
        struCardRecord.dwSize = struCardRecord.size();
        struCardRecord.byCardType = 1;//卡类型：普通卡
        struCardRecord.byLeaderCard = 0;//首卡使能：0- 关闭，1- 打开
        struCardRecord.byUserType = 0;//用户类型

        //授权：指定门或前doorNum个门
        if (doorSN != null) {
            // doorSN is used directly as a 0-based index, so doorSN 0 is the first door; with
            // doorNum 3 and hasAuth true, indices 0, 1 and 2 become 1, and false writes 0 to
            // revoke.
            struCardRecord.byDoorRight[doorSN] = (byte) (hasAuth ? 1 : 0);
        } else {
            for (int i=0; i< doorNum;i++) {
                struCardRecord.byDoorRight[i] = (byte) (hasAuth ? 1 : 0);
            }
        }
        struCardRecord.wCardRightPlan[0] = 1;//卡的计划模板为Plan1，表示计划模板1
        struCardRecord.dwEmployeeNo = empInfo.getEmployeeNo();//工号

        String strCardNo = empInfo.getEmpCode();
        // The card number's first 32 bytes are cleared, then its bytes are copied one per
        // character index, so a five-digit card number such as "12345" fills 5 bytes and leaves
        // the rest zero.
        for (int i = 0; i < 32; i++)
            struCardRecord.byCardNo[i] = 0;
        for (int i = 0; i < strCardNo.length(); i++)
            struCardRecord.byCardNo[i] = strCardNo.getBytes()[i];//卡号


        String empName = empInfo.getEmpName();
        byte[] strCardName = new byte[0];
        // The name is encoded as UTF-8, so each Chinese character takes three bytes: a
        // three-character name fills 9 bytes after the 32 are cleared.
        strCardName = empName.getBytes(StandardCharsets.UTF_8);
        for (int i = 0; i < 32; i++)
            struCardRecord.byName[i] = 0;
        for (int i = 0; i < strCardName.length; i++)
            struCardRecord.byName[i] = strCardName[i];
        // All record fields are set before this single write; changes after it would not reach
        // native memory.
        struCardRecord.write();
        HCNetSDKExt.NET_DVR_CARD_STATUS struCardStatus = new HCNetSDKExt.NET_DVR_CARD_STATUS();
        struCardStatus.read();
        struCardStatus.dwSize = struCardStatus.size();
        struCardStatus.write();
        IntByReference pInt = new IntByReference(0);
        // Stays false unless at least one state 1000 arrives.
        boolean success = false;

        // State -1 ends the loop as a call failure, 1001 waits 10 ms and retries, and 1000 marks
        // the card processed but keeps looping. 1002 ends the loop as finished, 1003 and 1004 end
        // it as failures, and any other value simply loops again.
        while (true) {
            int dwState = hcNetSDK.NET_DVR_SendWithRecvRemoteConfig(m_lSetCardCfgHandle, struCardRecord.getPointer(), struCardRecord.size(), struCardStatus.getPointer(), struCardStatus.size(), pInt);
            // The status struct is refreshed after every call so the logs show the card number and
            // error code for this exchange.
            struCardStatus.read();
            if (dwState == -1) {
                logger.error("NET_DVR_SendWithRecvRemoteConfig接口调用失败，错误码：" + hcNetSDK.NET_DVR_GetLastError());
                break;
            } else if (dwState == 1001) {
                logger.info("海康门禁主机发卡配置等待");
                try {
                    Thread.sleep(10);
                    continue;
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            } else if (dwState == 1003) {
                logger.error("下发卡失败, 卡号: " + new String(struCardStatus.byCardNo).trim() + ", 错误码：" + struCardStatus.dwErrorCode);
                break;
            } else if (dwState == 1004) {
                logger.error("下发卡异常, 卡号: " + new String(struCardStatus.byCardNo).trim() + ", 错误码：" + struCardStatus.dwErrorCode);
                break;
            } else if (dwState == 1000) {
                // A nonzero dwErrorCode on state 1000 is still counted as success and only logged
                // as a warning.
                if (struCardStatus.dwErrorCode != 0) {
                    logger.warn("下发卡成功,但是错误码"+ struCardStatus.dwErrorCode+ ", 卡号：" + new String(struCardStatus.byCardNo).trim());
                    success = true;
                } else {
                    logger.info("下发卡成功, 卡号: " + new String(struCardStatus.byCardNo).trim() + ", 状态：" + struCardStatus.byStatus);
                    success = true;
                }
            } else if (dwState == 1002) {
                logger.info("下发卡完成");
                break;
            }
        }
        /**
         * 关闭长连接
         */
        if (!hcNetSDK.NET_DVR_StopRemoteConfig(m_lSetCardCfgHandle)) {
            logger.error("NET_DVR_StopRemoteConfig接口调用失败，错误码：" + hcNetSDK.NET_DVR_GetLastError());
        } else {
            logger.info("NET_DVR_StopRemoteConfig接口成功");
        }
        // True if any 1000 state arrived, even when a later state ended the loop as a failure.
        return success;
    }

    /**
     * 删除一张卡
     */
    private boolean delOneCard(int lUserID, String strCardNo) {
        /**
         * 建立删除卡长连接
         */
        HCNetSDKExt.NET_DVR_CARD_COND struCardCond = new HCNetSDKExt.NET_DVR_CARD_COND();//删除指定卡
        // Deletes the card with number strCardNo through session 2562, with the same open,
        // exchange and stop steps as setCard.
        struCardCond.read();
        struCardCond.dwSize = struCardCond.size();
        struCardCond.dwCardNum = 1;//一次删除多少卡
        struCardCond.write();
        Pointer ptrStruCond = struCardCond.getPointer();
        int m_lSetCardCfgHandle = hcNetSDK.NET_DVR_StartRemoteConfig(lUserID, 2562, ptrStruCond, struCardCond.size(), null, null);
        if (m_lSetCardCfgHandle == -1) {
            logger.error("建立删除卡长连接失败，错误码为"+hcNetSDK.NET_DVR_GetLastError());
            return false;
        } else {
            logger.info("建立删除卡长连接成功！");
        }
        /**
         * 发送删除卡参数
         */
        HCNetSDKExt.NET_DVR_CARD_SEND_DATA struCardData = new HCNetSDKExt.NET_DVR_CARD_SEND_DATA();
        struCardData.read();
        struCardData.dwSize = struCardData.size();
        for (int i = 0; i < 32; i++) {
            struCardData.byCardNo[i] = 0;
        }
        for (int i = 0; i < strCardNo.length(); i++) {
            struCardData.byCardNo[i] = strCardNo.getBytes()[i];
        }
        struCardData.write();
        HCNetSDKExt.NET_DVR_CARD_STATUS struCardStatus = new HCNetSDKExt.NET_DVR_CARD_STATUS();
        struCardStatus.read();
        struCardStatus.dwSize = struCardStatus.size();
        struCardStatus.write();
        IntByReference pInt = new IntByReference(0);
        boolean success = false;

        while (true) {
            // The state codes are handled as in setCard: 1000 sets success, 1002 ends normally,
            // and -1, 1003 and 1004 end with an error log.
            int dwState = hcNetSDK.NET_DVR_SendWithRecvRemoteConfig(m_lSetCardCfgHandle, struCardData.getPointer(), struCardData.size(), struCardStatus.getPointer(), struCardStatus.size(), pInt);
            struCardStatus.read();
            if (dwState == -1) {
                logger.error("NET_DVR_SendWithRecvRemoteConfig接口调用失败，错误码：" + hcNetSDK.NET_DVR_GetLastError());
                break;
            } else if (dwState == 1001) {
                logger.info("海康门禁主机删除卡配置等待");
                try {
                    Thread.sleep(10);
                    continue;
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            } else if (dwState == 1003) {
                logger.error("删除卡失败, 卡号: " + new String(struCardStatus.byCardNo).trim() + ", 错误码：" + struCardStatus.dwErrorCode);
                break;
            } else if (dwState == 1004) {
                logger.error("删除卡异常, 卡号: " + new String(struCardStatus.byCardNo).trim() + ", 错误码：" + struCardStatus.dwErrorCode);
                break;
            } else if (dwState == 1000) {
                // As with writing, a nonzero error code on state 1000 still counts as a successful
                // delete.
                if (struCardStatus.dwErrorCode != 0) {
                    logger.warn("删除卡成功,但是错误码"+ struCardStatus.dwErrorCode + ", 卡号：" + new String(struCardStatus.byCardNo).trim());
                    success = true;
                } else {
                    logger.info("删除卡成功, 卡号: " + new String(struCardStatus.byCardNo).trim() + ", 状态：" + struCardStatus.byStatus);
                    success = true;
                }
            } else if (dwState == 1002) {
                logger.info("删除卡完成");
                break;
            }
        }
        /**
         * 关闭长连接
         */
        if (!hcNetSDK.NET_DVR_StopRemoteConfig(m_lSetCardCfgHandle)) {
            logger.error("NET_DVR_StopRemoteConfig接口调用失败，错误码：" + hcNetSDK.NET_DVR_GetLastError());
        } else {
            logger.info("NET_DVR_StopRemoteConfig接口成功");
        }
        return success;
    }

    /**
     * 获取卡，卡号为空时获取所有卡
     */
    public List<EmpInfo> getCard(int lUserID, String strCardNo) {
        /**
         * 建立获取卡参数长连接
         */
        HCNetSDKExt.NET_DVR_CARD_COND struCardCond = new HCNetSDKExt.NET_DVR_CARD_COND();
        struCardCond.read();
        struCardCond.dwSize = struCardCond.size();
        // StringUtils.isEmpty treats null and "" alike, so both ask the device for every card
        // (dwCardNum -1); any other value asks for that one card.
        if (StringUtils.isEmpty(strCardNo)) {
            struCardCond.dwCardNum = -1;//查询所有
        } else {
            struCardCond.dwCardNum = 1;//获取指定卡
        }
        struCardCond.write();
        Pointer ptrStruCond = struCardCond.getPointer();
        // Session 2560 reads cards; if it cannot be opened the method returns null, not an empty
        // list, so callers must tell the two apart.
        int m_lSetCardCfgHandle = hcNetSDK.NET_DVR_StartRemoteConfig(lUserID, 2560, ptrStruCond, struCardCond.size(), null, null);
        if (m_lSetCardCfgHandle == -1) {
            logger.error("建立下发卡长连接失败，错误码为"+hcNetSDK.NET_DVR_GetLastError());
            return null;
        } else {
            logger.info("建立下发卡长连接成功！");
        }
        HCNetSDKExt.NET_DVR_CARD_SEND_DATA struCardNo = new HCNetSDKExt.NET_DVR_CARD_SEND_DATA();
        // The send-data struct is filled only for a single-card lookup, since listing all cards
        // sends no input.
        if (!StringUtils.isEmpty(strCardNo)) {
            struCardNo.read();
            struCardNo.dwSize = struCardNo.size();
            for (int i = 0; i < 32; i++) {
                struCardNo.byCardNo[i] = 0;
            }
            for (int i = 0; i < strCardNo.length(); i++) {
                struCardNo.byCardNo[i] = strCardNo.getBytes()[i];
            }
            struCardNo.write();
        }
        /**
         * 发送获取卡参数入参
         */
        HCNetSDKExt.NET_DVR_CARD_RECORD struCardRecord = new HCNetSDKExt.NET_DVR_CARD_RECORD();
        struCardRecord.read();
        // In listing mode the record's dwSize is set and written here because GetNextRemoteConfig
        // receives only this buffer.
        if (StringUtils.isEmpty(strCardNo)) {
            struCardRecord.dwSize = struCardRecord.size();
            struCardRecord.write();
        }
        IntByReference pInt = new IntByReference(0);
        List<EmpInfo> empInfoList = new LinkedList<>();

        while (true) {
            int dwState;
            // A lookup sends the card number and receives the record in one call, while listing
            // pulls the next record each time; both fill struCardRecord.
            if (!StringUtils.isEmpty(strCardNo)) {
                dwState = hcNetSDK.NET_DVR_SendWithRecvRemoteConfig(m_lSetCardCfgHandle, struCardNo.getPointer(), struCardNo.size(), struCardRecord.getPointer(), struCardRecord.size(), pInt);
            } else {
                dwState = hcNetSDK.NET_DVR_GetNextRemoteConfig(m_lSetCardCfgHandle, struCardRecord.getPointer(), struCardRecord.size());
            }
            // Each 1000 state overwrites the same record struct, so a fresh EmpInfo is built from
            // it before the next call.
            struCardRecord.read();
            if (dwState == -1) {
                logger.error("NET_DVR_SendWithRecvRemoteConfig接口调用失败，错误码：" + hcNetSDK.NET_DVR_GetLastError());
                break;
            } else if (dwState == 1001) {
                logger.info("海康门禁主机查找用户配置等待");
                try {
                    Thread.sleep(10);
                    continue;
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            } else if (dwState == 1003) {
                logger.error("获取卡参数失败");
                break;
            } else if (dwState == 1004) {
                logger.error("获取卡参数异常");
                break;
            } else if (dwState == 1000) {
                try {
                    // The name is read as UTF-8, the charset setCard writes it in.
                    logger.info("获取卡参数成功, 卡号: " + new String(struCardRecord.byCardNo).trim() + ", 卡类型：" + struCardRecord.byCardType + ", 姓名：" + new String(struCardRecord.byName, "UTF-8").trim());
                    EmpInfo empInfo = new EmpInfo();
                    // trim() drops the NUL padding, so a stored "12345" comes back as "12345"
                    // rather than a 32-character string.
                    empInfo.setEmpCode(new String(struCardRecord.byCardNo).trim());
                    empInfo.setEmployeeNo(struCardRecord.dwEmployeeNo);
                    empInfo.setEmpName(new String(struCardRecord.byName, "UTF-8").trim());
                    empInfoList.add(empInfo);
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
            } else if (dwState == 1002) {
                System.out.println("获取卡参数完成");
                break;
            }
        }
        /**
         * 关闭长连接
         */
        if (!hcNetSDK.NET_DVR_StopRemoteConfig(m_lSetCardCfgHandle)) {
            logger.error("NET_DVR_StopRemoteConfig接口调用失败，错误码：" + hcNetSDK.NET_DVR_GetLastError());
        } else {
            logger.info("NET_DVR_StopRemoteConfig接口成功");
        }
        // Records gathered before a -1, 1003 or 1004 state are still returned, so a partial list
        // can look complete.
        return empInfoList;
    }

    /**
     * 远程开门
     *
     * @param doorNo     门
     * @param delay      开门后等待多久再关门，0表示不关门
     */
    public boolean openDoor(int lUserID, int doorNo, int delay) {
        boolean success = true;
        // The initial true is replaced by the open result; the third argument selects open (1) or
        // close (0).
        success = hcNetSDK.NET_DVR_ControlGateway(lUserID, doorNo, 1);//打开

        // With delay 0 the door is left open and only the open result is returned.
        if (delay != 0) {
            try {
                // delay is in milliseconds and blocks the calling thread: delay 3000 holds the
                // door open for about 3 seconds before the close command.
                Thread.sleep(delay);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            // &= makes the result true only if both the open and the close succeeded; the close is
            // still sent if the sleep is interrupted.
            success &= hcNetSDK.NET_DVR_ControlGateway(lUserID, doorNo, 0);//关闭
        }
        return success;
    }



}
