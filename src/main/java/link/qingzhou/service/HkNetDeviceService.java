/*
 * Drives access-control devices and network video recorders through a native SDK bound with JNA:
 * logging in and arming alarms, reading device identity, writing and deleting cards and faces, and
 * sending ISAPI requests. Construction loads and initializes the library and looks up two beans by
 * name; every later operation takes the user handle that loginDevice returns. Card and face
 * transfers share one pattern: open a remote-config connection, fill one reused native struct per
 * record, send it, poll a state code (1000 record done, 1001 wait and resend, 1002 finished,
 * -1/1003/1004 failure), then close through stopRemoteConfig. Per-record outcomes go to
 * notifyService and progress goes to notifyToSocket. The face record id travels in the card
 * password field, so baseGetInfo can read it back. ISAPI calls share commonXmlSend, which turns
 * the reply into a JSONObject.
 */
package link.qingzhou.service;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.sun.jna.Native;
import com.sun.jna.NativeLong;
import com.sun.jna.Pointer;
import com.sun.jna.ptr.IntByReference;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import link.qingzhou.bo.UserFaceBO;
import link.qingzhou.callback.FRemoteCfgCallBackCardSet;
import link.qingzhou.callback.FRemoteCfgCallBackFaceSet;
import link.qingzhou.commons.response.CommonReturnType;
import link.qingzhou.commons.utils.GetBeanFactory;
import link.qingzhou.commons.utils.IpUtil;
import link.qingzhou.commons.utils.XmlTools;
import link.qingzhou.constants.ChangeTypeEnum;
import link.qingzhou.core.FMSGCallBack_V31;
import link.qingzhou.core.HCNetSDK;
import link.qingzhou.core.HCNetSDKExt;
import link.qingzhou.core.HCNetSDKPath;
import link.qingzhou.entity.DeviceDO;
import link.qingzhou.entity.EmpInfo;
import link.qingzhou.entity.FaceInfo;
import link.qingzhou.entity.NVRFaceData;
import link.qingzhou.entity.NVRFaceLibInfo;
import link.qingzhou.entity.SocketEntity;
import link.qingzhou.entity.UserFaceDO;
import link.qingzhou.entity.UserForDeviceDO;
import link.qingzhou.gateway.notify.INotifyService;
import link.qingzhou.util.FileUtils;
import link.qingzhou.util.GlobalData;

import lombok.Data;
import org.dom4j.DocumentException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.CollectionUtils;
import org.springframework.util.StringUtils;

/**
 * Each instance holds the loaded library proxy, one pair of login structs and two handle-keyed
 * callback maps, and every call on the instance shares this state.
 */
public class HkNetDeviceService {
    private static final Logger logger = LoggerFactory.getLogger(HkNetDeviceService.class);

    /**
     * Proxy created by Native.loadLibrary in init and cast to the extended interface. Every SDK
     * call in this class goes through it, and getHcNetSDK hands the same proxy to other code.
     */
    private HCNetSDKExt hcNetSDK;

    /**
     * Reused by every loginDevice call. Each login overwrites the address, user, password and port
     * fields, and m_strDeviceInfo is the output buffer the SDK fills on login, so both hold only
     * the last device logged in.
     */
    HCNetSDK.NET_DVR_USER_LOGIN_INFO m_strLoginInfo;//登录信息
    HCNetSDK.NET_DVR_DEVICEINFO_V40 m_strDeviceInfo;//设备信息

    private static HCNetSDKExt.FMSGCallBack_V31 fMSFCallBack_V31 = null;

    /**
     * Buffer sizes for ISAPI calls: 1 MiB (1048576 bytes) for the reply body, 16384 bytes for the
     * status text, and 1024 bytes for a request line such as "GET /ISAPI/Intelligent/FDLib". A
     * longer request line makes System.arraycopy throw IndexOutOfBoundsException.
     */
    public static final int ISAPI_DATA_LEN = 1024 * 1024;
    public static final int ISAPI_STATUS_LEN = 16384;
    public static final int BYTE_ARRAY_LEN = 1024;

    /**
     * Alarm message callback, looked up as a Spring bean in init and registered with the SDK by
     * setupAlarmChan when asked to.
     */
    private FMSGCallBack_V31 fmsgCallBack_v31;

    /**
     * Receives each card or face result (userChangeCallBack, faceChangeCallBack) and one progress
     * tick per record (notifyToSocket); looked up by bean name in init.
     */
    private INotifyService notifyService;

    /**
     * Callbacks of the asynchronous card and face connections, keyed by the handle
     * NET_DVR_StartRemoteConfig returned. sendUserInfoHeader stores its callback here before
     * sending, then polls the entry for its handle to learn when the device has finished.
     * sendFaceInfo stores its callback in faceSetCallBackMap but waits on its local reference.
     */
    Map<Integer, FRemoteCfgCallBackCardSet> cardSetCallBackMap = new HashMap<>();
    Map<Integer, FRemoteCfgCallBackFaceSet> faceSetCallBackMap = new HashMap<>();

    /**
     * All native setup happens in init, so creating the object loads the library and needs both
     * beans to be resolvable by name at that moment.
     */
    public HkNetDeviceService(){
        this.init();
    }

    public HCNetSDKExt getHcNetSDK() {
        return hcNetSDK;
    }

    /**
     * Order matters: the Linux library paths go to NET_DVR_SetSDKInitCfg before NET_DVR_Init, so
     * they are in place when the library initializes, and the beans are fetched last. An init
     * failure is logged, not thrown, so the object is still constructed.
     */
    public void init(){
        logger.info("hk sdk init");
        String property = System.getProperty("os.name");
        logger.info("os.name==>>{}",property);
        hcNetSDK = (HCNetSDKExt) Native.loadLibrary(HCNetSDKPath.dllPath, HCNetSDKExt.class);
        m_strLoginInfo = new HCNetSDK.NET_DVR_USER_LOGIN_INFO();
        m_strDeviceInfo = new HCNetSDK.NET_DVR_DEVICEINFO_V40();

        // Only an os.name equal to "linux" ignoring case takes this branch; any other system name
        // skips the path setup entirely.
        if (property.equalsIgnoreCase("linux")){
            //设置SDK库所在路径
            HCNetSDK.NET_DVR_LOCAL_SDK_PATH struComPath = new HCNetSDK.NET_DVR_LOCAL_SDK_PATH();
            System.arraycopy(HCNetSDKPath.linuxSDKBasePath.getBytes(), 0, struComPath.sPath, 0, HCNetSDKPath.linuxSDKBasePath.length());
            // Structure.write copies the Java fields into the struct's native memory, and the SDK
            // reads only that memory through getPointer. That is why each struct in this class is
            // written after its fields are set and before its pointer is passed.
            struComPath.write();

            hcNetSDK.NET_DVR_SetSDKInitCfg(2, struComPath.getPointer());

            //设置libcrypto.so所在路径
            HCNetSDK.BYTE_ARRAY ptrByteArrayCrypto = new HCNetSDK.BYTE_ARRAY(256);
            String strPathCrypto = HCNetSDKPath.linuxSDKBasePath + File.separator + "libcrypto.so";
            System.arraycopy(strPathCrypto.getBytes(), 0, ptrByteArrayCrypto.byValue, 0, strPathCrypto.length());
            ptrByteArrayCrypto.write();
            hcNetSDK.NET_DVR_SetSDKInitCfg(3, ptrByteArrayCrypto.getPointer());

            //设置libssl.so所在路径
            HCNetSDK.BYTE_ARRAY ptrByteArraySsl = new HCNetSDK.BYTE_ARRAY(256);
            String strPathSsl = HCNetSDKPath.linuxSDKBasePath + File.separator + "libssl.so";
            System.arraycopy(strPathSsl.getBytes(), 0, ptrByteArraySsl.byValue, 0, strPathSsl.length());
            ptrByteArraySsl.write();
            hcNetSDK.NET_DVR_SetSDKInitCfg(4, ptrByteArraySsl.getPointer());
        }

        // Failure is only logged, with the code from NET_DVR_GetCardLastError_Card; construction
        // continues either way.
        boolean status = hcNetSDK.NET_DVR_Init();
        if (!status){
            logger.error("初始化失败："+hcNetSDK.NET_DVR_GetCardLastError_Card());
        } else {
            logger.info("初始化成功！");
        }
        // Both beans are fetched by name and cast. setupAlarmChan needs the first, and every
        // method that reports results needs the second.
        fmsgCallBack_v31 = (FMSGCallBack_V31) GetBeanFactory.getSpringEntry("FMSGCallBack_V31");
        notifyService = (INotifyService) GetBeanFactory.getSpringEntry("INotifyService");
    }

    /**
     * 用户注册
     *
     * @param ip       设备ip
     * @param port     设备端口
     * @param username 用户名
     * @param password 密码
     * @return int  大于-1返回的就是注册句柄
     */
    public int loginDevice(String ip, String port, String username, String password) {
        //注册时的结构体信息
        m_strLoginInfo.sDeviceAddress = new byte[129];
        // Each field is a fresh zeroed array, so the copied text stays NUL-terminated and nothing
        // from the previous login remains. An ip over 129 characters, or a username or password
        // over 64, makes arraycopy throw IndexOutOfBoundsException.
        System.arraycopy(ip.getBytes(), 0, m_strLoginInfo.sDeviceAddress, 0, ip.length());
        m_strLoginInfo.sUserName = new byte[64];
        System.arraycopy(username.getBytes(), 0, m_strLoginInfo.sUserName, 0, username.length());
        m_strLoginInfo.sPassword = new byte[64];
        System.arraycopy(password.getBytes(), 0, m_strLoginInfo.sPassword, 0, password.length());
        // parseInt throws NumberFormatException on a non-numeric port. The cast keeps the low 16
        // bits, so ports above 32767 are stored as negative shorts with the same bits: 37777
        // becomes -27759, which is still the 16-bit value 0x9391.
        m_strLoginInfo.wPort = (short) Integer.parseInt(port);
        m_strLoginInfo.bUseAsynLogin = 0; //是否异步登录：0- 否，1- 是
        m_strLoginInfo.write();

        //设备信息, 输出参数
        int lUserID = hcNetSDK.NET_DVR_Login_V40(m_strLoginInfo.getPointer(), m_strDeviceInfo.getPointer()).intValue();
        if (lUserID == -1) {
            hcNetSDK.NET_DVR_GetLastError();
            logger.error("登录失败，错误号:" + hcNetSDK.NET_DVR_GetLastError());
        }
        return lUserID;
    }

    /**
     * 根据用户登录句柄lUserID设置报警回调函数并布防，返回是否布防成功
     */
    public boolean setupAlarmChan(int lUserId, boolean setSDKCallBack) {
        Pointer pUser = null;
        if (setSDKCallBack){
            if (!hcNetSDK.NET_DVR_SetDVRMessageCallBack_V31(fmsgCallBack_v31, pUser)) {
                logger.info("跳过设置报警回调函数");
            }
        }

        HCNetSDKExt.NET_DVR_SETUPALARM_PARAM m_strAlarmInfo = new HCNetSDKExt.NET_DVR_SETUPALARM_PARAM();
        m_strAlarmInfo.dwSize = m_strAlarmInfo.size();
        m_strAlarmInfo.byLevel = 1;
        m_strAlarmInfo.byAlarmInfoType = 1;//智能交通设备有效，新报警信息类型
        m_strAlarmInfo.byDeployType = 0;  //0-客户端布防；1-实时布防
        m_strAlarmInfo.write();
        int lAlarmHandle = hcNetSDK.NET_DVR_SetupAlarmChan_V41(lUserId, m_strAlarmInfo);
        if (lAlarmHandle < 0) {
            logger.info("布防失败，错误号:" + hcNetSDK.NET_DVR_GetLastError());
            return false;
        } else {
            logger.info("布防成功: " + lAlarmHandle);
        }
        return true;
    }

    /**
     * Fills deviceDO with two SDK queries. Returns 0 when both succeed, -1 when the first (serial,
     * name, model) fails, and -2 when the second (MAC) fails; on -2 the fields from the first
     * query are already set. basePackageName is copied from the model name deviceDO carries on
     * entry.
     */
    public int getRemoteConfig(int lUserId, DeviceDO deviceDO) {
        // 获取设备序列号
        HCNetSDKExt.NET_DVR_DEVICECFG_V40 devicecfg = new HCNetSDKExt.NET_DVR_DEVICECFG_V40();
        devicecfg.dwSize = devicecfg.size();
        devicecfg.write();
        IntByReference intByReference = new IntByReference(2048);
        boolean result = hcNetSDK.NET_DVR_GetDVRConfig(new NativeLong(lUserId), 1100,
                new NativeLong(-1L), devicecfg.getPointer(), devicecfg.size(), intByReference);
        if(result) {
            // read copies the native memory the SDK filled back into the Java fields; without it
            // the fields would keep their pre-call values.
            devicecfg.read();
            // trim removes every leading and trailing char at or below U+0020, NUL included, which
            // strips the zero padding of the fixed byte arrays: "A123" followed by zeros becomes
            // "A123". The serial is decoded with the platform charset, the device name with UTF-8.
            logger.info("sn: " + new String(devicecfg.sSerialNumber).trim());
            deviceDO.setSn(new String(devicecfg.sSerialNumber).trim());
            deviceDO.setName(new String(devicecfg.sDVRName, StandardCharsets.UTF_8).trim());
            deviceDO.setBasePackageName(deviceDO.getModelName());
            deviceDO.setModelName(deviceDO.getModelName());
            deviceDO.setModel(new String(devicecfg.byDevTypeName).trim());

            // 获取mac
            HCNetSDK.NET_DVR_NETCFG_V30 netDvrNetcfgV30 = new HCNetSDK.NET_DVR_NETCFG_V30();
            netDvrNetcfgV30.dwSize = netDvrNetcfgV30.size();
            netDvrNetcfgV30.write();
            IntByReference intByReference2 = new IntByReference(2048);
            boolean getNetResult = hcNetSDK.NET_DVR_GetDVRConfig(new NativeLong(lUserId), 1000,
                    new NativeLong(-1L), netDvrNetcfgV30.getPointer(), netDvrNetcfgV30.size(), intByReference2);
            if(getNetResult) {
                netDvrNetcfgV30.read();
                // Only the first ethernet entry supplies the MAC. Its IPv4 address is printed but
                // not stored.
                if (netDvrNetcfgV30.struEtherNet.length > 0) {
                    HCNetSDK.NET_DVR_ETHERNET_V30 net_dvr_ethernet_v30 = netDvrNetcfgV30.struEtherNet[0];
                    System.out.println("ip: " + new String(net_dvr_ethernet_v30.struDVRIP.sIpV4));
                    System.out.println("mac: " + toMacString(net_dvr_ethernet_v30.byMACAddr));
                    deviceDO.setMac(toMacString(net_dvr_ethernet_v30.byMACAddr));
                }
            } else {
                int iErr = hcNetSDK.NET_DVR_GetLastError();
                System.out.println("get mac fail, err: " + iErr);
                return -2;
            }
        } else {
            int iErr = hcNetSDK.NET_DVR_GetLastError();
            System.out.println("get sn fail, err: " + iErr);
            return -1;
        }
        return 0;
    }

    /**
     * Two lower-case hex digits per byte, as the device itself reports its MAC: 0x0A and 0xFF give "0a:ff".
     */
    private String toMacString(byte[] addr) {
        StringBuilder stringBuilder = new StringBuilder();
        for (int i = 0; i < addr.length; i++) {
            if (i > 0) {
                stringBuilder.append(":");
            }
            // The mask widens the signed byte to an int in 0..255: byte -1 becomes 255 and prints
            // "ff". An empty array yields an empty string.
            stringBuilder.append(String.format("%02x", addr[i] & 0xFF));
        }
        return stringBuilder.toString();
    }

    /**
     * The login status kept in GlobalData under the device MAC is set to -1 before the logout
     * call, whatever its outcome; the SDK result is returned as is.
     */
    public boolean logout(DeviceDO deviceDO, int lUserID) {
        GlobalData.getInstance().setLoginStatus(deviceDO.getMac(),-1);
        return this.hcNetSDK.NET_DVR_Logout_V30(new NativeLong(lUserID));
    }

    /**
     * Returns null for a null or empty list, otherwise one Boolean per batch. Up to 10 faces form
     * a single batch. Above that, pageNum = size / 32 and pages 0..pageNum inclusive are sent: 70
     * faces give [0,32), [32,64), [64,70), while 11 to 31 faces give one page holding everything.
     * Each batch uploads faces one by one, then rewrites the card passwords of the faces that were
     * stored.
     */
    public List<Boolean> saveFaceShard(int lUserID, String ip, String mac, List<UserFaceDO> userFaceDOS,
                                       SocketEntity socketEntity, Map<Long, UserForDeviceDO> userIdMap) {
        if (CollectionUtils.isEmpty(userFaceDOS)) return null;
        List<Boolean> result = new LinkedList<>();
        if (userFaceDOS.size() <= 10) {
            List<EmpInfo> empInfos = saveFaceHandler(lUserID,ip,mac,userFaceDOS,socketEntity, userIdMap);
            result.add(sendUserInfoHeader(lUserID, ip, mac, empInfos, ChangeTypeEnum.FACE_CHANGE, false,socketEntity));
        }else{
            int pageSize = 32;
            int pageNum = (userFaceDOS.size()/ pageSize);
            for (int i = 0; i <= pageNum; i++) {
                List<UserFaceDO> pendingPersonList;
                // When the size is a multiple of 32 the last page is empty: 64 faces end with
                // subList(64, 64), for which sendUserInfoHeader returns true without opening a
                // connection.
                if (i != pageNum){
                    pendingPersonList = userFaceDOS.subList(i * pageSize, i * pageSize + pageSize);
                }else{
                    pendingPersonList = userFaceDOS.subList(i * pageSize, userFaceDOS.size());
                }

                List<EmpInfo> empInfos = saveFaceHandler(lUserID,ip,mac,pendingPersonList,socketEntity, userIdMap);
                result.add(sendUserInfoHeader(lUserID, ip, mac, empInfos, ChangeTypeEnum.FACE_CHANGE, false,socketEntity));
            }
        }
        return result;
    }

    /**
     * For each user, the face with the latest updateTime is chosen by sorting descending and
     * taking the first, so an empty face list throws IndexOutOfBoundsException. The card number is
     * the school card number, or createCardNum(userId) when that is empty. Each face goes through
     * setOneFace, which opens and closes its own connection, and only faces it stored produce an
     * EmpInfo.
     */
    public List<EmpInfo> saveFaceHandler(int lUserID, String ip, String mac, List<UserFaceDO> userFaceDOS,
                                         SocketEntity socketEntity, Map<Long, UserForDeviceDO> userIdMap){
        List<EmpInfo> empInfos = new LinkedList<>();
        for (UserFaceDO userFaceDO : userFaceDOS) {
            FaceInfo faceInfo = new FaceInfo();
            List<UserFaceBO> userFaceBOList = userFaceDO.getUserFaceBOList();
            UserFaceBO userFaceBO = userFaceBOList.stream().sorted(Comparator.comparing(UserFaceBO::getUpdateTime).reversed()).collect(Collectors.toList()).get(0);
            faceInfo.setFaceId(userFaceBO.getId());
            faceInfo.setImgUrl(userFaceBO.getUserfaceImg());
            faceInfo.setEmpCode(StringUtils.isEmpty(userFaceDO.getSchoolCardNum()) ? UserForDeviceDO.createCardNum(userFaceDO.getUserId()) : userFaceDO.getSchoolCardNum());
            faceInfo.setUserId(userFaceDO.getUserId());
            boolean saved = setOneFace(lUserID,ip,mac, faceInfo);
            logger.info("-->>设置人脸：{} ：{}",faceInfo.getUserId(),saved);
            if (saved) {
                EmpInfo empInfo = new EmpInfo();
                empInfo.setEmpCode(StringUtils.isEmpty(userFaceDO.getSchoolCardNum()) ? UserForDeviceDO.createCardNum(userFaceDO.getUserId()) : userFaceDO.getSchoolCardNum());
                empInfo.setImgUrl(userFaceBO.getUserfaceImg());
                empInfo.setEmployeeNo(userFaceBO.getUserId().intValue());
                // The face record id travels as the card password. sendUserInfoHeader writes it
                // for FACE_CHANGE and baseGetInfo parses it back with Long.parseLong, so face id
                // 4021 is stored as "4021".
                empInfo.setPassword(String.valueOf(userFaceBO.getId()));
                // userIdMap must hold every user in the list; a missing entry makes get return
                // null and getName throw NullPointerException.
                empInfo.setEmpName(userIdMap.get(userFaceBO.getUserId()).getName());
                empInfos.add(empInfo);
            }
        }

        return empInfos;
    }

    /**
     * A null or empty list succeeds at once. Lists of up to 10 go through sendUserInfoHeader in
     * one call; longer ones are paged by 32 as in saveFaceShard, so 40 entries give pages of 32
     * and 8. Returns true only when no page returned false.
     */
    public boolean sendUserInfo(int lUserID, String ip, String mac, List<EmpInfo> empInfoList, ChangeTypeEnum changeType,boolean isBlacklist,
                                SocketEntity socketEntity) {
        if (CollectionUtils.isEmpty(empInfoList)) return true;
        if (empInfoList.size() <= 10) {
            return sendUserInfoHeader(lUserID, ip, mac, empInfoList,changeType, isBlacklist,socketEntity);
        }
        int pageSize = 32;
        int pageNum = (empInfoList.size()/ pageSize);
        List<Boolean> result = new LinkedList<>();
        for (int i = 0; i <= pageNum; i++) {
            List<EmpInfo> pendingPersonList;
            if (i != pageNum){
                pendingPersonList = empInfoList.subList(i * pageSize, i * pageSize + pageSize);
            }else{
                pendingPersonList = empInfoList.subList(i * pageSize, empInfoList.size());
            }

            result.add(sendUserInfoHeader(lUserID,ip,mac,pendingPersonList,changeType,isBlacklist,socketEntity));
        }
        return !(result.contains(false));
    }

    /**
     * Writes the cards over a connection whose results arrive through an
     * FRemoteCfgCallBackCardSet, then blocks until that callback reports it has stopped. Only
     * FACE_CHANGE, USER_ADD, USER_DEL and TYPE_CHANGE are accepted; any other topic returns false
     * without contacting the device. Once the connection is open the method returns true, and
     * per-card outcomes are not read here.
     */
    public boolean sendUserInfoHeader(int lUserID, String ip, String mac, List<EmpInfo> empInfoList, ChangeTypeEnum changeType,
                                      boolean isBlacklist, SocketEntity socketEntity) {
        // 如果用户列表为空，直接成功
        if (CollectionUtils.isEmpty(empInfoList)) {
            return true;
        }
        if (!changeType.getTopic().equals(ChangeTypeEnum.FACE_CHANGE.getTopic()) && !changeType.getTopic().equals(ChangeTypeEnum.USER_ADD.getTopic())
                && !changeType.getTopic().equals(ChangeTypeEnum.USER_DEL.getTopic()) && !changeType.getTopic().equals(ChangeTypeEnum.TYPE_CHANGE.getTopic())) {
            logger.info("方法调用错误");
            return false;
        }
        logger.info("修改卡参数: {}, lUserId: {},changeType :{}", empInfoList.size(), lUserID, changeType.getTopic());

        // 建立发卡的长连接
        HCNetSDKExt.NET_DVR_CARD_CFG_COND m_struCardInputParamSet = new HCNetSDKExt.NET_DVR_CARD_CFG_COND();
        m_struCardInputParamSet.read();
        m_struCardInputParamSet.dwSize = m_struCardInputParamSet.size();
        // dwCardNum announces how many records will follow, one per entry in this batch.
        m_struCardInputParamSet.dwCardNum = empInfoList.size();
        m_struCardInputParamSet.byCheckCardNo = 1;
        m_struCardInputParamSet.write();
        Pointer pointer = m_struCardInputParamSet.getPointer();
        Pointer pUserData = null;

        // The callback is created with the number of cards it should expect. Once the handle is
        // known, it is given the handle, change type, this service and the device ip before being
        // stored under that handle.
        FRemoteCfgCallBackCardSet fRemoteCfgCallBackCardSet = new FRemoteCfgCallBackCardSet(empInfoList.size());
        int lHandle = hcNetSDK.NET_DVR_StartRemoteConfig(lUserID, 2179, pointer,
                m_struCardInputParamSet.size(), fRemoteCfgCallBackCardSet , pUserData);
        if (lHandle < 0) {
            // When the connection cannot be opened, every card number in the batch is reported as
            // failed with the SDK error and the device MAC. collect keeps list order even on a
            // parallel stream.
            notifyService.userChangeCallBack(empInfoList.parallelStream().map(EmpInfo::getEmpCode).collect(Collectors.toList()),"CARD",false, changeType, hcNetSDK.NET_DVR_GetLastError(), mac);
            logger.error("建立发卡长连接失败，错误号：" + hcNetSDK.NET_DVR_GetLastError());
            return false;
        } else {
            // 放入结果回调集合，等待判断结果
            fRemoteCfgCallBackCardSet.setlHandle(lHandle);
            fRemoteCfgCallBackCardSet.setChangeType(changeType);
            fRemoteCfgCallBackCardSet.setHkNetDeviceService(this);
            fRemoteCfgCallBackCardSet.setIp(ip);
            cardSetCallBackMap.put(lHandle, fRemoteCfgCallBackCardSet);
        }
        logger.info("建立发卡长连接成功!");
        // One record struct serves every card of the batch. Fields set before the loop stay the
        // same for all cards; only card number, employee number, name and password are rewritten
        // per card.
        HCNetSDK.NET_DVR_CARD_CFG_V50 struCardInfo = new HCNetSDK.NET_DVR_CARD_CFG_V50();
        struCardInfo.read();
        struCardInfo.dwSize = struCardInfo.size();
        // Exactly one modify mask is chosen per topic. Since the topic was checked above, every
        // accepted topic sets one.
        if (changeType.getTopic().equals(ChangeTypeEnum.USER_ADD.getTopic())) {
            struCardInfo.dwModifyParamType = 0x3fff;
        } else if (changeType.getTopic().equals(ChangeTypeEnum.TYPE_CHANGE.getTopic())) {
            struCardInfo.dwModifyParamType = 0x0004;
        } else if (changeType.getTopic().equals(ChangeTypeEnum.USER_DEL.getTopic())) {
            struCardInfo.dwModifyParamType = 0x0001;
        }else if (changeType.getTopic().equals(ChangeTypeEnum.FACE_CHANGE.getTopic())) {
            struCardInfo.dwModifyParamType = 0x80; //只修改密码
        }

        // TYPE_CHANGE leaves the leader flag, door right and validity untouched. Every other topic
        // grants door 1 and marks the card valid, except USER_DEL, which writes 0 as the validity
        // flag.
        if (!changeType.getTopic().equals(ChangeTypeEnum.TYPE_CHANGE.getTopic())) {
            struCardInfo.byLeaderCard = 0; // 非首卡
            struCardInfo.byDoorRight[0] = 1;
            struCardInfo.byCardValid = (byte) (changeType.getTopic().equals(ChangeTypeEnum.USER_DEL.getTopic()) ? 0 : 1);
        }

        // Card type is written only for USER_ADD and TYPE_CHANGE: 0x03 when isBlacklist is true,
        // 0x01 otherwise. The other sendUserInfo overload uses the opposite sense, where
        // isPermission true gives 0x01.
        if (changeType.getTopic().equals(ChangeTypeEnum.USER_ADD.getTopic()) || changeType.getTopic().equals(ChangeTypeEnum.TYPE_CHANGE.getTopic())) {
            if (isBlacklist) {
                struCardInfo.byCardType = 0x03;
            } else {
                struCardInfo.byCardType = 0x01; // 白卡
            }
        }

        // Only USER_ADD writes right plan 1, enables a fixed validity window built from the
        // hard-coded begin and end fields, and zeroes the swipe limits.
        if (changeType.getTopic().equals(ChangeTypeEnum.USER_ADD.getTopic())) {
            struCardInfo.wCardRightPlan[0].wRightPlan[0] = 0x01;
            struCardInfo.struValid.byEnable = 0x01;
            struCardInfo.struValid.struBeginTime.wYear = 2019;
            struCardInfo.struValid.struBeginTime.byMonth = 12;
            struCardInfo.struValid.struBeginTime.byDay = 1;
            struCardInfo.struValid.struBeginTime.byHour = 0;
            struCardInfo.struValid.struBeginTime.byMinute = 0;
            struCardInfo.struValid.struBeginTime.bySecond = 0;
            struCardInfo.struValid.struEndTime.wYear = 2036;
            struCardInfo.struValid.struEndTime.byMonth = 12;
            struCardInfo.struValid.struEndTime.byDay = 1;
            struCardInfo.struValid.struEndTime.byHour = 0;
            struCardInfo.struValid.struEndTime.byMinute = 0;
            struCardInfo.struValid.struEndTime.bySecond = 0;
            struCardInfo.dwMaxSwipeTime = 0;
            struCardInfo.dwSwipeTime = 0;
        }

        // Progress is ticked once per card before it is sent, so the socket count moves even when
        // the send fails.
        for (int i = 0; i < empInfoList.size(); i++) {
            EmpInfo empInfo = empInfoList.get(i);
            notifyService.notifyToSocket(socketEntity,1);
            String strCardNo = empInfo.getEmpCode();
            // Clearing all 32 bytes first keeps a shorter number from inheriting the tail of the
            // previous card: without it, "12345" written over "1234567" would go out as "1234567".
            for (int k = 0; k < 32; k++) {
                struCardInfo.byCardNo[k] = 0;
            }
            for (int j = 0; j < strCardNo.length(); j++) {
                struCardInfo.byCardNo[j] = strCardNo.getBytes()[j];
            }
            // Only USER_ADD sends employee number and name. The trimmed name is cut to 10
            // characters, and the cut name is written back into the caller's EmpInfo.
            if (changeType.getTopic().equals(ChangeTypeEnum.USER_ADD.getTopic())) {
                struCardInfo.dwEmployeeNo = empInfo.getEmployeeNo();
                int length = empInfo.getEmpName().trim().length();
                if (length > 10){
                    empInfo.setEmpName(empInfo.getEmpName().trim().substring(0,10));
                }
                byte[] strCardName = empInfo.getEmpName().trim().getBytes();
                // Zeroing the name field before copying works like clearing the card number: no
                // bytes of a longer previous name survive.
                Arrays.fill(struCardInfo.byName,(byte) 0);

                for (int j = 0; j < strCardName.length; j++) {
                    struCardInfo.byName[j] = strCardName[j];
                }
            }

            // 人脸更新
            if (changeType.getTopic().equals(ChangeTypeEnum.FACE_CHANGE.getTopic())){
                // With no password the 8 bytes are zeroed, so the previous card's face id is not
                // repeated for this card.
                if (StringUtils.isEmpty(empInfo.getPassword())){
                    for (int j = 0; j < 8; j++){
                        struCardInfo.byCardPassword[j] = 0;
                    }
                }else {
                    // For FACE_CHANGE the card password carries the face record id that
                    // saveFaceHandler put into EmpInfo's password. baseGetInfo reads it back with
                    // Long.parseLong. Padded to the 8-byte field so no digit of the previous card stays.
                    struCardInfo.byCardPassword = Arrays.copyOf(empInfo.getPassword().getBytes(), 8);
                }
            }

            // Written once per card after every field change, so the native copy behind the
            // pointer matches the current card.
            struCardInfo.write();
            Pointer pSendBufSet = struCardInfo.getPointer();
            logger.info("开始卡操作, user: {}", new String(struCardInfo.byName).trim());
            // A failed send is only logged. The loop moves on, and the batch still ends by waiting
            // for the callback.
            if (!hcNetSDK.NET_DVR_SendRemoteConfig(lHandle, 3, pSendBufSet, struCardInfo.size())) {
                logger.error("发送发卡长连接失败："+hcNetSDK.NET_DVR_GetLastError());
            }
            try {
                // 200 ms between cards, so a full page of 32 cards takes at least 6.4 s before the
                // wait below starts.
                Thread.sleep(200);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        // 等待回调结束
        while (true) {
            // Polls the callback stored under this handle every 500 ms and returns true as soon as
            // it reports it has stopped; the loop returns only through that check.
            FRemoteCfgCallBackCardSet callBackCardSet = cardSetCallBackMap.get(lHandle);
            boolean callBackStop = callBackCardSet.isCallBackStop();
            logger.info("等待发卡结束==>>{}",callBackStop);
            if (callBackStop){
                return true;
            }
            try {
                Thread.sleep(500);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Writes cards one at a time over a request/response connection and reports each result
     * through notifyService. USER_DEL is routed to delCard instead. True only when every card was
     * written.
     */
    public boolean sendUserInfo(int lUserID, List<EmpInfo> empInfoList, ChangeTypeEnum changeType,Boolean isPermission,
                             SocketEntity socketEntity) {
        // 删除走删除卡流程
        if (changeType.getTopic().equals(ChangeTypeEnum.USER_DEL.getTopic())) {
            // USER_DEL is handed over entirely, including notifications and progress, with just
            // the card numbers.
            List<String> cardNoList = empInfoList.stream().map(EmpInfo::getEmpCode).collect(Collectors.toList());
            return this.delCard(lUserID, cardNoList,socketEntity);
        }

        HCNetSDKExt.NET_DVR_CARD_COND struCardCond = new HCNetSDKExt.NET_DVR_CARD_COND();
        struCardCond.read();
        struCardCond.dwSize = struCardCond.size();
        struCardCond.dwCardNum = empInfoList.size(); //一次发多少卡
        struCardCond.write();
        Pointer ptrStruCond = struCardCond.getPointer();

        // No callback is passed, so this connection is driven synchronously through
        // NET_DVR_SendWithRecvRemoteConfig below. On failure, every card is reported failed with
        // the SDK error and "0" in the MAC position, since this overload has no MAC.
        int m_lSetCardCfgHandle = hcNetSDK.NET_DVR_StartRemoteConfig(lUserID, 2561, ptrStruCond, struCardCond.size(), null, null);
        if (m_lSetCardCfgHandle == -1) {
            notifyService.userChangeCallBack(empInfoList.parallelStream().map(EmpInfo::getEmpCode).collect(Collectors.toList()),"CARD",false, changeType, hcNetSDK.NET_DVR_GetLastError(), "0");
            logger.error("建立发卡长连接失败，错误号：" + hcNetSDK.NET_DVR_GetLastError());
            return false;
        }
        logger.info("建立设置卡长连接成功！");
        // One record is reused for all cards. Fields set before the loop apply to every card; card
        // number, employee number, name and password are rewritten each time.
        HCNetSDKExt.NET_DVR_CARD_RECORD struCardRecord = new HCNetSDKExt.NET_DVR_CARD_RECORD();
        struCardRecord.read();
        struCardRecord.dwSize = struCardRecord.size(); // 设置结构体大小

        if (!changeType.getTopic().equals(ChangeTypeEnum.TYPE_CHANGE.getTopic())) {
            struCardRecord.byLeaderCard = 0; // 非首卡
            struCardRecord.byDoorRight[0] = 1; // 为 1 号门添加卡权限
        }
        // isPermission is a Boolean unboxed here, so a null value throws NullPointerException for
        // USER_ADD and TYPE_CHANGE. True gives type 0x01, false gives 0x03.
        if (changeType.getTopic().equals(ChangeTypeEnum.USER_ADD.getTopic())||changeType.getTopic().equals(ChangeTypeEnum.TYPE_CHANGE.getTopic())){
            if (isPermission){
                struCardRecord.byCardType = 0x01;
            }else{
                struCardRecord.byCardType = 0x03;
            }
        }
        if (changeType.getTopic().equals(ChangeTypeEnum.USER_ADD.getTopic())) {
            struCardRecord.wCardRightPlan[0] = 0x01;//设置卡权限计划为计划1
            struCardRecord.struValid.byEnable = 0x01;//卡有效期
            struCardRecord.struValid.struBeginTime.wYear = 2019;
            struCardRecord.struValid.struBeginTime.byMonth = 12;
            struCardRecord.struValid.struBeginTime.byDay = 1;
            struCardRecord.struValid.struBeginTime.byHour = 0;
            struCardRecord.struValid.struBeginTime.byMinute = 0;
            struCardRecord.struValid.struBeginTime.bySecond = 0;
            struCardRecord.struValid.struEndTime.wYear = 2036;
            struCardRecord.struValid.struEndTime.byMonth = 12;
            struCardRecord.struValid.struEndTime.byDay = 1;
            struCardRecord.struValid.struEndTime.byHour = 0;
            struCardRecord.struValid.struEndTime.byMinute = 0;
            struCardRecord.struValid.struEndTime.bySecond = 0;
        }
        // Counts cards the device accepted with error code 0. It is an AtomicInteger because a
        // lambda cannot assign a captured local.
        AtomicInteger written = new AtomicInteger();
        empInfoList.forEach(empInfo -> {
            String strCardNo = empInfo.getEmpCode();
            for (int k = 0; k < 32; k++) {
                struCardRecord.byCardNo[k] = 0;
            }
            for (int i = 0; i < strCardNo.length(); i++) {
                struCardRecord.byCardNo[i] = strCardNo.getBytes()[i];
            }
            // Unlike sendUserInfoHeader, employee number and name are sent for every topic here,
            // and a name over 10 characters is shortened in the caller's EmpInfo.
            struCardRecord.dwEmployeeNo = empInfo.getEmployeeNo();
            int length = empInfo.getEmpName().trim().length();
            if (length > 10){
                // 名称截断为10个字符
                empInfo.setEmpName(empInfo.getEmpName().trim().substring(0,10));
            }
            byte[] strCardName = empInfo.getEmpName().trim().getBytes();
            Arrays.fill(struCardRecord.byName,(byte) 0);
            for (int i = 0; i < strCardName.length; i++) {
                struCardRecord.byName[i] = strCardName[i];
            }
            // Each card sends its own password (none when it has none), padded to the 8-byte field.
            struCardRecord.byCardPassword = Arrays.copyOf(StringUtils.isEmpty(empInfo.getPassword()) ? new byte[0] : empInfo.getPassword().getBytes(), 8);
            struCardRecord.write();

            // A fresh status struct per card, so a code left by the previous card cannot be read
            // as this card's result.
            HCNetSDKExt.NET_DVR_CARD_STATUS struCardStatus = new HCNetSDKExt.NET_DVR_CARD_STATUS();
            struCardStatus.read();
            struCardStatus.dwSize = struCardStatus.size();
            struCardStatus.write();
            IntByReference pInt = new IntByReference(0);

            // Resends until a final state. 1001 waits 10 ms and tries again; -1, 1003 and 1004
            // report failure and move to the next card; 1000 reports success only when dwErrorCode
            // is 0. Any other state falls through and the call is repeated at once.
            while (true) {
                int dwState = hcNetSDK.NET_DVR_SendWithRecvRemoteConfig(m_lSetCardCfgHandle, struCardRecord.getPointer(), struCardRecord.size(), struCardStatus.getPointer(), struCardStatus.size(), pInt);
                struCardStatus.read();
                if (dwState == -1) {
                    // Failures are reported under the card number the device put into the status
                    // struct, not the one from empInfo.
                    notifyService.userChangeCallBack(new String(struCardStatus.byCardNo).trim(),"CARD",false, changeType,hcNetSDK.NET_DVR_GetLastError(), "0");
                    logger.error("NET_DVR_SendWithRecvRemoteConfig接口调用失败，错误码：" + hcNetSDK.NET_DVR_GetLastError());
                    break;
                } else if (dwState == 1001) {
                    logger.info("配置等待");
                    try {
                        Thread.sleep(10);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                } else if (dwState == 1003) {
                    notifyService.userChangeCallBack(new String(struCardStatus.byCardNo).trim(),"CARD",false, changeType,struCardStatus.dwErrorCode, "0");
                    logger.error("下发卡失败, 卡号: " + new String(struCardStatus.byCardNo).trim() + ", 错误码：" + struCardStatus.dwErrorCode);
                    break;
                } else if (dwState == 1004) {
                    notifyService.userChangeCallBack(new String(struCardStatus.byCardNo).trim(),"CARD",false, changeType,struCardStatus.dwErrorCode, "0");
                    logger.error("下发卡异常, 卡号: " + new String(struCardStatus.byCardNo).trim() + ", 错误码：" + struCardStatus.dwErrorCode);
                    break;
                } else if (dwState == 1000) {
                    if (struCardStatus.dwErrorCode != 0) {
                        notifyService.userChangeCallBack(new String(struCardStatus.byCardNo).trim(),"CARD",false, changeType,struCardStatus.dwErrorCode, "0");
                        logger.error("下发卡成功,但是错误码" + struCardStatus.dwErrorCode + ", 卡号：" + new String(struCardStatus.byCardNo).trim());
                    } else {
                        notifyService.userChangeCallBack(new String(struCardStatus.byCardNo).trim(),"CARD",true, changeType,0, "0");
                        logger.info("下发卡成功, 卡号: " + new String(struCardStatus.byCardNo).trim() + ", 状态：" + struCardStatus.byStatus);
                        written.incrementAndGet();
                    }
                    break;
                }
            }
            // Progress is ticked once per card after its result, whatever that result was.
            notifyService.notifyToSocket(socketEntity,1);
        });
        // stopRemoteConfig also pauses 1 s when the stop succeeds.
        stopRemoteConfig(m_lSetCardCfgHandle);
        // True only if every card counted: 5 cards with 4 accepted gives 4 != 5, so false.
        return written.get() == empInfoList.size();
    }

    /**
     * Deletes cards one by one over a single connection, notifying each result and advancing the
     * socket progress once per card. If the connection cannot be opened, every card number is
     * reported as failed with the SDK error. True only when every card was deleted.
     */
    public boolean delCard(int lUserID, List<String> strCardNoList, SocketEntity socketEntity) {
        HCNetSDKExt.NET_DVR_CARD_COND struCardCond = new HCNetSDKExt.NET_DVR_CARD_COND();
        struCardCond.read();
        struCardCond.dwSize = struCardCond.size();
        // An empty list opens and closes the connection and returns true, since 0 == 0 at the end.
        struCardCond.dwCardNum = strCardNoList.size();
        struCardCond.write();
        Pointer ptrStruCond = struCardCond.getPointer();

        // Opened without a callback and driven synchronously. On failure, every card number is
        // reported as a failed USER_DEL with the SDK error.
        int m_lSetCardCfgHandle = hcNetSDK.NET_DVR_StartRemoteConfig(lUserID, 2562, ptrStruCond, struCardCond.size(), null, null);
        if (m_lSetCardCfgHandle == -1) {
            notifyService.userChangeCallBack(strCardNoList,"CARD",false, ChangeTypeEnum.USER_DEL, hcNetSDK.NET_DVR_GetLastError(), "0");
            logger.error("建立删除卡长连接失败，错误码为" + hcNetSDK.NET_DVR_GetLastError());
            return false;
        }
        logger.info("建立删除卡长连接成功！");
        // One send struct is reused for every card; only the card number changes, cleared to 32
        // zero bytes first.
        HCNetSDKExt.NET_DVR_CARD_SEND_DATA struCardData = new HCNetSDKExt.NET_DVR_CARD_SEND_DATA();
        struCardData.read();
        struCardData.dwSize = struCardData.size();
        // 一张张删除
        AtomicInteger deleted = new AtomicInteger();
        strCardNoList.forEach(strCardNo -> {
            for (int k = 0; k < 32; k++) {
                struCardData.byCardNo[k] = 0;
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

            // Same state handling as card writing. 1001 waits 10 ms and resends; -1, 1003 and 1004
            // report failure; 1000 counts as deleted only with error code 0; other states repeat
            // the call.
            while (true) {
                int dwState = hcNetSDK.NET_DVR_SendWithRecvRemoteConfig(m_lSetCardCfgHandle, struCardData.getPointer(), struCardData.size(), struCardStatus.getPointer(), struCardStatus.size(), pInt);
                struCardStatus.read();
                if (dwState == -1) {
                    notifyService.userChangeCallBack(new String(struCardStatus.byCardNo).trim(),"CARD",false,ChangeTypeEnum.USER_DEL,hcNetSDK.NET_DVR_GetLastError(), "0");
                    logger.error("NET_DVR_SendWithRecvRemoteConfig接口调用失败，错误码：" + hcNetSDK.NET_DVR_GetLastError());
                    break;
                } else if (dwState == 1001) {
                    logger.info("配置等待");
                    try {
                        Thread.sleep(10);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                } else if (dwState == 1003) {
                    notifyService.userChangeCallBack(new String(struCardStatus.byCardNo).trim(),"CARD",false, ChangeTypeEnum.USER_DEL,struCardStatus.dwErrorCode, "0");
                    logger.error("删除卡失败, 卡号: " + new String(struCardStatus.byCardNo).trim() + ", 错误码：" + struCardStatus.dwErrorCode);
                    break;
                } else if (dwState == 1004) {
                    notifyService.userChangeCallBack(new String(struCardStatus.byCardNo).trim(),"CARD",false, ChangeTypeEnum.USER_DEL,struCardStatus.dwErrorCode, "0");
                    logger.error("删除卡异常, 卡号: " + new String(struCardStatus.byCardNo).trim() + ", 错误码：" + struCardStatus.dwErrorCode);
                    break;
                } else if (dwState == 1000) {
                    if (struCardStatus.dwErrorCode != 0) {
                        notifyService.userChangeCallBack(new String(struCardStatus.byCardNo).trim(),"CARD",false, ChangeTypeEnum.USER_DEL,struCardStatus.dwErrorCode, "0");
                        logger.error("删除卡成功,但是错误码" + struCardStatus.dwErrorCode + ", 卡号：" + new String(struCardStatus.byCardNo).trim());
                    } else {
                        notifyService.userChangeCallBack(new String(struCardStatus.byCardNo).trim(),"CARD",true, ChangeTypeEnum.USER_DEL,0, "0");
                        logger.info("删除卡成功, 卡号: " + new String(struCardStatus.byCardNo).trim() + ", 状态：" + struCardStatus.byStatus);
                        deleted.incrementAndGet();
                    }
                    break;
                }
            }
            notifyService.notifyToSocket(socketEntity,1);
        });
        stopRemoteConfig(m_lSetCardCfgHandle);
        return deleted.get() == strCardNoList.size();
    }

    /**
     * Uploads faces over one connection, one record per person. An image that is missing or larger
     * than 204800 bytes (200 KiB) is skipped without any notification; `return` inside forEach
     * only moves to the next person. Returns the people whose face the device stored.
     */
    public List<EmpInfo> setFaceList(int lUserID, String ip, String mac, List<EmpInfo> empInfos, SocketEntity socketEntity) {
        // dwFaceNum is the full list size, including people later skipped for a missing or
        // oversized image.
        HCNetSDKExt.NET_DVR_FACE_COND struFaceCond = new HCNetSDKExt.NET_DVR_FACE_COND();
        struFaceCond.read();
        struFaceCond.dwSize = struFaceCond.size();
        struFaceCond.dwFaceNum = empInfos.size();
        struFaceCond.dwEnableReaderNo = 1;
        struFaceCond.write();
        Pointer ptrStruFaceCond = struFaceCond.getPointer();
        // A failed connection reports every card as failed and returns null rather than an empty
        // list, so callers must check for null.
        int lHandle = hcNetSDK.NET_DVR_StartRemoteConfig(lUserID, 2567, ptrStruFaceCond, struFaceCond.size(), null, null);
        if (lHandle == -1) {
            notifyService.faceChangeCallBack(empInfos.stream().map(EmpInfo::getEmpCode).collect(Collectors.toList()),"CARD",false, ChangeTypeEnum.FACE_CHANGE, hcNetSDK.NET_DVR_GetLastError(), mac);
            logger.error("建立批量下发人脸长连接失败，错误码为" + hcNetSDK.NET_DVR_GetLastError());
            return null;
        }
        logger.info("建立批量下发人脸长连接成功！");
        HCNetSDKExt.NET_DVR_FACE_RECORD struFaceRecord = new HCNetSDKExt.NET_DVR_FACE_RECORD();
        struFaceRecord.read();
        struFaceRecord.dwSize = struFaceRecord.size();

        List<EmpInfo> succeedList = new LinkedList<>();
        empInfos.forEach(empInfo -> {
            String strCardNo = empInfo.getEmpCode();
            for (int i = 0; i < 32; i++) {
                struFaceRecord.byCardNo[i] = 0;
            }
            for (int i = 0; i < strCardNo.length(); i++) {
                struFaceRecord.byCardNo[i] = strCardNo.getBytes()[i];
            }
            // Skipped people are not notified. Because the return comes before notifyToSocket,
            // they do not advance progress either.
            byte[] hkFaceByte = FileUtils.getHkFaceByte(empInfo.getImgUrl());
            if (hkFaceByte == null){
                logger.warn("人脸数据异常：{}",empInfo.toString());
                return;
            }
            ByteArrayInputStream picfile = new ByteArrayInputStream(hkFaceByte);
            int picdataLength = picfile.available();
            if (picdataLength < 0) {
                logger.error("文件大小 < 0");
                return;
            }
            if (picdataLength > 200 * 1024){
                logger.error("文件大小 >200kb");
                return;
            }
            // A native buffer of exactly the image size. One read copies the whole image, because
            // a ByteArrayInputStream delivers everything it holds when the array is large enough.
            HCNetSDK.BYTE_ARRAY ptrpicByte = new HCNetSDK.BYTE_ARRAY(picdataLength);
            try {
                picfile.read(ptrpicByte.byValue);
            } catch (IOException e) {
                e.printStackTrace();
            }
            ptrpicByte.write();
            struFaceRecord.dwFaceLen = picdataLength; //图片字节大小
            // The struct carries only a pointer to the image. ptrpicByte stays referenced in this
            // lambda until the send loop ends, which keeps its native memory alive while the SDK
            // reads it.
            struFaceRecord.pFaceBuffer = ptrpicByte.getPointer();//图片指针
            struFaceRecord.write();
            HCNetSDKExt.NET_DVR_FACE_STATUS struFaceStatus = new HCNetSDKExt.NET_DVR_FACE_STATUS();
            struFaceStatus.read();
            struFaceStatus.dwSize = struFaceStatus.size();
            struFaceStatus.write();
            IntByReference pInt = new IntByReference(0);

            // 1001 waits 50 ms and resends. 1000 ends this person: byRecvStatus 1 means stored,
            // and any other value is reported as the error code. -1, 1003 and 1004 report failure
            // with the SDK error. Other states repeat the call.
            while (true) {
                int dwFaceState = hcNetSDK.NET_DVR_SendWithRecvRemoteConfig(lHandle, struFaceRecord.getPointer(), struFaceRecord.size(), struFaceStatus.getPointer(), struFaceStatus.size(), pInt);
                struFaceStatus.read();
                if (dwFaceState == -1) {
                    logger.error("批量发脸NET_DVR_SendWithRecvRemoteConfig接口调用失败，错误码：{},IP:{}",hcNetSDK.NET_DVR_GetLastError(), ip);
                    notifyService.faceChangeCallBack(new String(struFaceStatus.byCardNo).trim(),"CARD",false, ChangeTypeEnum.FACE_CHANGE, hcNetSDK.NET_DVR_GetLastError(), mac);
                    break;
                } else if (dwFaceState == 1001) {
                    try {
                        Thread.sleep(50);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                } else if (dwFaceState == 1003) {
                    notifyService.faceChangeCallBack(new String(struFaceStatus.byCardNo).trim(),"CARD",false, ChangeTypeEnum.FACE_CHANGE, hcNetSDK.NET_DVR_GetLastError(), mac);
                    logger.error("批量下发人脸失败, 卡号: {},错误码：{},IP:{}", new String(struFaceStatus.byCardNo).trim(), hcNetSDK.NET_DVR_GetLastError(), ip);
                    break;
                } else if (dwFaceState == 1004) {
                    notifyService.faceChangeCallBack(new String(struFaceStatus.byCardNo).trim(),"CARD",false, ChangeTypeEnum.FACE_CHANGE, hcNetSDK.NET_DVR_GetLastError(), mac);
                    logger.error("批量下发人脸异常, 卡号: {},错误码：{},IP:{}", new String(struFaceStatus.byCardNo).trim(), hcNetSDK.NET_DVR_GetLastError(), ip);
                    break;
                } else if (dwFaceState == 1000){
                    if (struFaceStatus.byRecvStatus != 1){
                        notifyService.faceChangeCallBack(new String(struFaceStatus.byCardNo).trim(),"CARD",false, ChangeTypeEnum.FACE_CHANGE, struFaceStatus.byRecvStatus, mac);
                        logger.error("批量下发人脸失败，人脸读卡器状态：{},卡号：{}，IP:{}", struFaceStatus.byRecvStatus,new String(struFaceStatus.byCardNo).trim(),ip);
                    }else{
                        notifyService.faceChangeCallBack(new String(struFaceStatus.byCardNo).trim(),"CARD",true, ChangeTypeEnum.FACE_CHANGE, 0, mac);
                        logger.info("批量下发人脸成功, 卡号: {},状态：{}，IP:{}", new String(struFaceStatus.byCardNo).trim(), struFaceStatus.byRecvStatus,ip);
                        succeedList.add(empInfo);
                    }
                    break;
                }
            }
            notifyService.notifyToSocket(socketEntity,1);
        });
        stopRemoteConfig(lHandle);
        // Holds only people whose record came back with byRecvStatus 1, in input order.
        return succeedList;
    }

    //获取对应单个卡、人脸的信息。通过开始发送、结束发送持续接收数据
    public List<UserForDeviceDO> getCardInfo(int lUserID, String ip, String empCode) {
        BaseGetInfo baseGetInfo = baseGetInfo(lUserID, ip, empCode);
        if (baseGetInfo == null) return new ArrayList<>();
        return baseGetInfo.getUserForDeviceDOList();
    }

    /**
     * Faces come from the same card read. Only cards with a non-empty password yield a UserFaceDO,
     * whose single UserFaceBO carries the password parsed as the face id.
     */
    public List<UserFaceDO> getFaceInfo(int lUserID, String ip, String empCode) {
        BaseGetInfo baseGetInfo = baseGetInfo(lUserID, ip, empCode);
        if (baseGetInfo == null) return new ArrayList<>();
        return baseGetInfo.getUserFaceDOList();
    }

    /**
     * Two modes share one loop. With empCode, dwCardNum is 1 and each round trip sends that card
     * number and receives its record. Without it, dwCardNum is 0xffffffff and
     * NET_DVR_GetNextRemoteConfig streams every record. Returns null only when the connection
     * cannot be opened; otherwise it returns whatever was collected, possibly nothing.
     */
    private BaseGetInfo baseGetInfo(int lUserID, String ip, String empCode) {
        HCNetSDKExt.NET_DVR_CARD_COND struCardCond = new HCNetSDKExt.NET_DVR_CARD_COND();
        struCardCond.read();
        struCardCond.dwSize = struCardCond.size();

        if (empCode != null) {
            struCardCond.dwCardNum = 1; //获取单个卡参数
        } else {
            // 0xffffffff is the int -1 in Java; the native side receives the all-ones 32-bit
            // value.
            struCardCond.dwCardNum = 0xffffffff; //获取所有卡参数
        }
        struCardCond.write();
        Pointer ptrStruCond = struCardCond.getPointer();

        int lHandle = hcNetSDK.NET_DVR_StartRemoteConfig(lUserID, 2560, ptrStruCond, struCardCond.size(), null, null);
        if (lHandle == -1) {
            logger.error("建立获取卡参数长连接失败，错误码为" + hcNetSDK.NET_DVR_GetLastError());
            return null;
        }
        logger.info("建立获取卡参数长连接成功！");

        // Filled only when one card is requested, with the card number zero-padded to 32 bytes; in
        // all-cards mode it is never sent.
        HCNetSDKExt.NET_DVR_CARD_SEND_DATA struCardNo = new HCNetSDKExt.NET_DVR_CARD_SEND_DATA();
        if (empCode != null) {
            struCardNo.read();
            struCardNo.dwSize = struCardNo.size();
            for (int i = 0; i < 32; i++) {
                struCardNo.byCardNo[i] = 0;
            }
            for (int i = 0; i < empCode.length(); i++) {
                struCardNo.byCardNo[i] = empCode.getBytes()[i];
            }
            struCardNo.write();
        }

        HCNetSDKExt.NET_DVR_CARD_RECORD struCardRecord = new HCNetSDKExt.NET_DVR_CARD_RECORD();
        struCardRecord.read();
        if (empCode == null) {
            struCardRecord.dwSize = struCardRecord.size();
            struCardRecord.write();
        }

        IntByReference pInt = new IntByReference(0);
        BaseGetInfo baseGetInfo = new BaseGetInfo();
        List<UserForDeviceDO> userByDevice = new LinkedList<>();
        List<UserFaceDO> userFaceDOS = new LinkedList<>();
        // Ends only on -1, 1003, 1004 or 1002. 1001 waits 20 ms, and 1000 adds a record and goes
        // round again.
        while (true) {
            logger.info("获取卡参数循环体==>>");
            int dwState;
            if (empCode != null) {
                dwState = hcNetSDK.NET_DVR_SendWithRecvRemoteConfig(lHandle, struCardNo.getPointer(), struCardNo.size(), struCardRecord.getPointer(), struCardRecord.size(), pInt);
            } else {
                dwState = hcNetSDK.NET_DVR_GetNextRemoteConfig(lHandle, struCardRecord.getPointer(), struCardRecord.size());
            }
            struCardRecord.read();

            if (dwState == -1) {
                logger.error("NET_DVR_SendWithRecvRemoteConfig接口调用失败，错误码：" + hcNetSDK.NET_DVR_GetLastError());
                break;
            } else if (dwState == 1001) {
                try {
                    Thread.sleep(20);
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
                // trim drops the NUL padding of the fixed-size fields, so a 32-byte card number
                // "10086" plus zeros becomes "10086".
                String cardNo = new String(struCardRecord.byCardNo).trim();
                int dwEmployeeNo = struCardRecord.dwEmployeeNo;
                String name = new String(struCardRecord.byName).trim();
                String password = new String(struCardRecord.byCardPassword).trim();
                UserForDeviceDO userForDeviceDO = new UserForDeviceDO();
                userForDeviceDO.setId(Long.valueOf(dwEmployeeNo));
                userForDeviceDO.setSchoolCardNum(cardNo);
                userForDeviceDO.setName(name);
                userByDevice.add(userForDeviceDO);
                // A non-empty password must be decimal digits, because sendUserInfoHeader writes
                // the face id there for FACE_CHANGE: "4021" gives face id 4021. Any other text
                // makes Long.parseLong throw NumberFormatException out of the method before the
                // connection is stopped.
                if (!StringUtils.isEmpty(password)){
                    UserFaceDO userFaceDO = new UserFaceDO();
                    userFaceDO.setUserId(userForDeviceDO.getId());
                    userFaceDO.setSchoolCardNum(userForDeviceDO.getSchoolCardNum());
                    UserFaceBO userFaceBO = new UserFaceBO();
                    userFaceBO.setId(Long.parseLong(password));
                    userFaceDO.setUserFaceBOList(Collections.singletonList(userFaceBO));
                    userFaceDOS.add(userFaceDO);
                }
            } else if (dwState == 1002) {
                logger.info("获取卡参数完成");
                break;
            }
        }
        stopRemoteConfig(lHandle);
        baseGetInfo.setUserFaceDOList(userFaceDOS);
        baseGetInfo.setUserForDeviceDOList(userByDevice);
        return baseGetInfo;
    }

    @Data
    private static class BaseGetInfo{
        private List<UserForDeviceDO> userForDeviceDOList;

        private List<UserFaceDO> userFaceDOList;
    }

    /**
     * Uploads faces over a connection whose results arrive through an FRemoteCfgCallBackFaceSet.
     * Returns false only when the connection cannot be opened, without notifying anyone. Otherwise
     * it returns true once the callback reports it has stopped, whatever the per-face outcome.
     * dwFaceNum counts every entry, including ones skipped for their image.
     */
    public boolean sendFaceInfo(int lUserID, List<FaceInfo> faceInfoList) {
        int iErr = 0;
        HCNetSDKExt.NET_DVR_FACE_COND struFaceCond = new HCNetSDKExt.NET_DVR_FACE_COND();
        struFaceCond.dwSize = struFaceCond.size();
        struFaceCond.dwEnableReaderNo = 1;
        struFaceCond.dwFaceNum = faceInfoList.size();
        struFaceCond.write();
        Pointer lpInBuffer = struFaceCond.getPointer();
        Pointer pUserData = null;

        FRemoteCfgCallBackFaceSet fRemoteCfgCallBackFaceSet = new FRemoteCfgCallBackFaceSet();
        int lHandle = hcNetSDK.NET_DVR_StartRemoteConfig(lUserID, 2567, lpInBuffer, struFaceCond.size(), fRemoteCfgCallBackFaceSet, pUserData);
        if (lHandle < 0) {
            iErr = hcNetSDK.NET_DVR_GetLastError();
            logger.info("建立设置人脸长连接失败，错误号：" + iErr);
            return false;
        } else {
            logger.info("建立设置人脸长连接成功!");
            fRemoteCfgCallBackFaceSet.setlHandle(lHandle);
            fRemoteCfgCallBackFaceSet.setChangeType(ChangeTypeEnum.FACE_CHANGE);
            faceSetCallBackMap.put(lHandle, fRemoteCfgCallBackFaceSet);
        }

        // One record is reused. The read at the top of each round reloads the native contents into
        // the Java fields before this face's fields are set.
        HCNetSDKExt.NET_DVR_FACE_RECORD struFaceInfo = new HCNetSDKExt.NET_DVR_FACE_RECORD();
        faceInfoList.forEach(faceInfo -> {
            struFaceInfo.read();
            struFaceInfo.dwSize = struFaceInfo.size();
            for (int j = 0; j < 32; j++) {
                struFaceInfo.byCardNo[j] = 0;
            }
            for (int j = 0; j < faceInfo.getEmpCode().length(); j++) {
                struFaceInfo.byCardNo[j] = faceInfo.getEmpCode().getBytes()[j];
            }
            // Same image rules as setFaceList: a missing image, or one over 204800 bytes, is
            // skipped, and return only moves forEach on to the next face.
            byte[] hkFaceByte = FileUtils.getHkFaceByte(faceInfo.getImgUrl());
            if (hkFaceByte == null) {
                logger.warn("人脸数据异常：{}", faceInfo.toString());
                return;
            }

            ByteArrayInputStream picfile = new ByteArrayInputStream(hkFaceByte);
            int picdataLength = picfile.available();
            if (picdataLength < 0) {
                logger.error("文件大小 < 0");
                return;
            }
            if (picdataLength > 200 * 1024){
                logger.error("文件大小 >200kb");
                return;
            }
            HCNetSDK.BYTE_ARRAY ptrpicByte = new HCNetSDK.BYTE_ARRAY(picdataLength);

            picfile.read(ptrpicByte.byValue, 0, ptrpicByte.byValue.length);
            ptrpicByte.write();

            struFaceInfo.dwFaceLen = picdataLength; //图片字节大小
            struFaceInfo.pFaceBuffer = ptrpicByte.getPointer();//图片指针
            struFaceInfo.write();
            Pointer pSendBufSet = struFaceInfo.getPointer();
            // The send result is only logged; per-face outcomes come through the callback.
            boolean sent = hcNetSDK.NET_DVR_SendRemoteConfig(lHandle, 9, pSendBufSet, struFaceInfo.size());
            if (!sent) {
                logger.error("批量下发人脸失败，错误号：" +hcNetSDK.NET_DVR_GetLastError());
            } else {
                logger.error("批量下发人脸成功，状态号：" + hcNetSDK.NET_DVR_GetLastError());
            }
            try {
                // 50 ms between faces; an interrupt is swallowed and the loop continues.
                Thread.sleep(50);
            } catch (InterruptedException e) {
                // ignore
            }
        });
        // Checks isCallBackStop of the local callback repeatedly with no pause in between, then
        // closes the connection with the usual 1 s pause.
        while (!fRemoteCfgCallBackFaceSet.isCallBackStop()) {
            // 等待回调结束
        }
        logger.info("下发人脸结束");
        stopRemoteConfig(lHandle);
        return true;
    }

    /**
     * Deletes the face of each card with one NET_DVR_RemoteControl call per card, reusing one
     * control struct. Progress is ticked for every card, success or not, but no result
     * notification is sent. Returns true when no call failed, which includes an empty list.
     */
    public boolean delFace(int lUserID, List<String> strCardNoList, SocketEntity socketEntity) {
        HCNetSDKExt.NET_DVR_FACE_PARAM_CTRL struFaceDelCond = new HCNetSDKExt.NET_DVR_FACE_PARAM_CTRL();
        struFaceDelCond.dwSize = struFaceDelCond.size();
        struFaceDelCond.byMode = 0;
        // A JNA union writes only its active member, so setType must select the by-card member
        // before its fields are filled.
        struFaceDelCond.struProcessMode.setType(HCNetSDKExt.NET_DVR_FACE_PARAM_BYCARD.class);
        struFaceDelCond.struProcessMode.struByCard.byEnableCardReader[0] = 1;
        struFaceDelCond.struProcessMode.struByCard.byFaceID[0] = 1;

        // 逐个删除
        List<Boolean> results = strCardNoList.stream().map(strCardNo -> {
            for (int k = 0; k < 32; k++) {
                struFaceDelCond.struProcessMode.struByCard.byCardNo[k] = 0;
            }
            // The card number bytes overwrite the zeroed array; a card number longer than the
            // field makes arraycopy throw IndexOutOfBoundsException.
            System.arraycopy(strCardNo.getBytes(), 0, struFaceDelCond.struProcessMode.struByCard.byCardNo, 0, strCardNo.length());
            struFaceDelCond.write();
            Pointer ptrStruCond = struFaceDelCond.getPointer();
            boolean bRet = hcNetSDK.NET_DVR_RemoteControl(new NativeLong(lUserID), 2509, struFaceDelCond, struFaceDelCond.size());
            notifyService.notifyToSocket(socketEntity,1);
            if (!bRet) {
                logger.error("删除人脸失败，错误码为" + hcNetSDK.NET_DVR_GetLastError());
                return false;
            }
            logger.info("删除人脸成功！cardNo:{}",strCardNo);
            return true;
        }).collect(Collectors.toList());
        return !(results.contains(false));
    }

    /**
     * Uploads a single face over its own connection and returns true once the device has stored
     * it. Every exit after the connection opens, including the image checks, goes through
     * stopRemoteConfig.
     */
    public boolean setOneFace(int lUserID, String ip, String mac, FaceInfo faceInfo) {
        boolean result = false;
        HCNetSDKExt.NET_DVR_FACE_COND struFaceCond = new HCNetSDKExt.NET_DVR_FACE_COND(); //人脸参数信息
        struFaceCond.read();
        struFaceCond.dwSize = struFaceCond.size();
        // The condition carries the card number as its exact bytes, replacing the field's array.
        struFaceCond.byCardNo = faceInfo.getEmpCode().getBytes(); //卡号
        struFaceCond.dwFaceNum = 1; //下发人脸数目
        struFaceCond.dwEnableReaderNo = 1; //需要下发的人脸编号
        struFaceCond.write();
        Pointer ptrStruFaceCond = struFaceCond.getPointer();

        int lHandle = hcNetSDK.NET_DVR_StartRemoteConfig(lUserID, 2567, ptrStruFaceCond, struFaceCond.size(), null, null);
        if (lHandle == -1) {
            notifyService.faceChangeCallBack(faceInfo.getEmpCode(),"CARD",false, ChangeTypeEnum.FACE_CHANGE, hcNetSDK.NET_DVR_GetLastError(), mac);
            logger.error("ip：{}，建立下发人脸长连接失败，错误码为：{}",ip,hcNetSDK.NET_DVR_GetLastError());
            return result;
        }
        logger.info("建立下发人脸长连接成功！ip:{}",ip);
        HCNetSDKExt.NET_DVR_FACE_RECORD struFaceRecord = new HCNetSDKExt.NET_DVR_FACE_RECORD(); //人脸信息
        struFaceRecord.read();
        struFaceRecord.dwSize = struFaceRecord.size();
        for (int j = 0; j < 32; j++) {
            struFaceRecord.byCardNo[j] = 0;
        }
        for (int j = 0; j < faceInfo.getEmpCode().length(); j++) {
            struFaceRecord.byCardNo[j] = faceInfo.getEmpCode().getBytes()[j];
        }

        // Unlike the batch methods, a missing or oversized image ends the call here with false and
        // no notification, after the connection is closed.
        byte[] hkFaceByte = FileUtils.getHkFaceByte(faceInfo.getImgUrl());
        if (hkFaceByte == null) {
            logger.warn("人脸数据异常：{},ip:{}",faceInfo.toString(),ip);
            stopRemoteConfig(lHandle);
            return result;
        }

        ByteArrayInputStream picfile = new ByteArrayInputStream(hkFaceByte);
        int picdataLength = picfile.available();
        if (picdataLength < 0) {
            logger.error("文件大小 < 0,ip:{}",ip);
            stopRemoteConfig(lHandle);
            return result;
        }

        if (picdataLength > 200 * 1024){
            logger.error("文件大小 >200kb,ip:{}",ip);
            stopRemoteConfig(lHandle);
            return result;
        }

        HCNetSDK.BYTE_ARRAY ptrpicByte = new HCNetSDK.BYTE_ARRAY(picdataLength);

        picfile.read(ptrpicByte.byValue, 0, ptrpicByte.byValue.length);
        ptrpicByte.write();

        struFaceRecord.dwFaceLen = picdataLength; //图片字节大小
        struFaceRecord.pFaceBuffer = ptrpicByte.getPointer();//图片指针
        struFaceRecord.write();
        HCNetSDKExt.NET_DVR_FACE_STATUS struFaceStatus = new HCNetSDKExt.NET_DVR_FACE_STATUS();
        struFaceStatus.read();
        struFaceStatus.dwSize = struFaceStatus.size();
        struFaceStatus.write();
        IntByReference pInt = new IntByReference(0);

        // A 1000 with byRecvStatus 1 reports success and keeps looping for the completion state
        // 1002, which ends with true. A 1000 with any other status reports that status as the
        // error code and ends false. -1, 1003 and 1004 report failure with the SDK error, and 1001
        // waits 50 ms.
        while (true) {
            logger.info("下发人脸参数循环体==>>ip:{}", ip);
            int dwFaceState = hcNetSDK.NET_DVR_SendWithRecvRemoteConfig(lHandle, struFaceRecord.getPointer(), struFaceRecord.size(), struFaceStatus.getPointer(), struFaceStatus.size(), pInt);
            struFaceStatus.read();
            if (dwFaceState == -1) {
                logger.error("NET_DVR_SendWithRecvRemoteConfig接口调用失败，错误码：({}), IP:{}",hcNetSDK.NET_DVR_GetLastError(), ip);
                notifyService.faceChangeCallBack(faceInfo.getEmpCode(),"CARD",false, ChangeTypeEnum.FACE_CHANGE, hcNetSDK.NET_DVR_GetLastError(), mac);
                break;
            } else if (dwFaceState == 1001) {
                logger.info("配置等待");
                try {
                    Thread.sleep(50);
                } catch (InterruptedException e) {
                    // ignore
                }
            } else if (dwFaceState == 1003) {
                logger.error("下发人脸失败, 卡号: {}, 错误码：{},IP: {}",faceInfo.getEmpCode(), hcNetSDK.NET_DVR_GetLastError(), ip);
                notifyService.faceChangeCallBack(faceInfo.getEmpCode(),"CARD",false, ChangeTypeEnum.FACE_CHANGE, hcNetSDK.NET_DVR_GetLastError(), mac);
                break;
            } else if (dwFaceState == 1004) {
                logger.error("下发人脸异常, 卡号: {}, 错误码：{},IP:{}", faceInfo.getEmpCode(), hcNetSDK.NET_DVR_GetLastError(), ip);
                notifyService.faceChangeCallBack(faceInfo.getEmpCode(),"CARD",false, ChangeTypeEnum.FACE_CHANGE, hcNetSDK.NET_DVR_GetLastError(), mac);
                break;
            } else if (dwFaceState == 1000) {
                if (struFaceStatus.byRecvStatus != 1) {
                    logger.error("下发人脸失败，人脸读卡器状态:{},卡号：{},IP: {}",struFaceStatus.byRecvStatus, faceInfo.getEmpCode(), ip);
                    notifyService.faceChangeCallBack(faceInfo.getEmpCode(),"CARD",false, ChangeTypeEnum.FACE_CHANGE, struFaceStatus.byRecvStatus, mac);
                    break;
                } else {
                    // 成功后继续等待完成状态
                    logger.info("下发人脸成功, 卡号: {}, 状态：{},IP:{}", faceInfo.getEmpCode(), struFaceStatus.byRecvStatus, ip);
                    notifyService.faceChangeCallBack(faceInfo.getEmpCode(),"CARD",true, ChangeTypeEnum.FACE_CHANGE, 0, mac);
                    result = true;
                }
            } else if (dwFaceState == 1002) {
                logger.info("下发人脸完成:ip:{}", ip);
                result = true;
                break;
            }
        }
        stopRemoteConfig(lHandle);
        return result;
    }

    /**
     * Closes a remote-config connection. The 1 s pause follows only a successful stop; a failed
     * stop logs the handle and error and returns at once. saveFaceShard pays the pause for every
     * face, because each setOneFace closes its own connection, so a page of 32 faces spends at
     * least 32 s here when every stop succeeds.
     */
    public void stopRemoteConfig(int lHandle) {
        if (!hcNetSDK.NET_DVR_StopRemoteConfig(lHandle)) {
            int iErr = hcNetSDK.NET_DVR_GetLastError();
            logger.error("断开长连接失败，错误号：{}, {}",lHandle, iErr);
        } else {
            logger.info("断开长连接成功, {}",lHandle);
            // 断开后等待1秒再建立新的长连接
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Sets the device clock to date, split into fields in the JVM's default time zone by
     * Calendar.getInstance. Calendar.MONTH counts from 0, so January (0) is sent as 1. Returns the
     * SDK result.
     */
    public boolean setDvrTimeCfg(int lUserID, Date date) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        HCNetSDK.NET_DVR_TIME netDvrTime = new HCNetSDK.NET_DVR_TIME();
        netDvrTime.read();
        netDvrTime.dwYear = cal.get(Calendar.YEAR);
        netDvrTime.dwMonth = cal.get(Calendar.MONTH) + 1;
        netDvrTime.dwDay = cal.get(Calendar.DAY_OF_MONTH);
        netDvrTime.dwHour = cal.get(Calendar.HOUR_OF_DAY);
        netDvrTime.dwMinute = cal.get(Calendar.MINUTE);
        netDvrTime.dwSecond = cal.get(Calendar.SECOND);
        netDvrTime.write();
        Pointer ptrStruCond = netDvrTime.getPointer();
        return hcNetSDK.NET_DVR_SetDVRConfig(lUserID, 119, -1, ptrStruCond, netDvrTime.size());
    }

    /**
     * Returns 1 when commonXmlSend reports SUCCESS and 0 otherwise, including on
     * DocumentException. SUCCESS there means the SDK call went through; the device's own status
     * text is not checked.
     */
    public int nvrDelFace(int lUserID, String fdid, String pid) {
        try {
            CommonReturnType commonReturnType = commonXmlSend(lUserID, "DELETE /ISAPI/Intelligent/FDLib/" + fdid + "/picture/" + pid, "");
            if (commonReturnType.getCode() != CommonReturnType.SUCCESS) {
                return 0;
            }
        } catch (DocumentException e) {
            return 0;
        }

        return 1;
    }

    /**
     * Reads one face by card number and saves its image as <card>_FaceCfg.jpg under lib\pic in the
     * working directory. Results are printed to standard output and nothing is returned.
     */
    public void GetFaceCfg(int lUserID, String strCardNo){
        HCNetSDKExt.NET_DVR_FACE_COND struFaceCond = new HCNetSDKExt.NET_DVR_FACE_COND();//人脸参数信息
        struFaceCond.read();
        struFaceCond.dwSize = struFaceCond.size();
        struFaceCond.dwFaceNum = 1; //获取一张人脸
        struFaceCond.dwEnableReaderNo = 1; //需要获取的人脸编号

        for (int j = 0; j < 32; j++) {
            struFaceCond.byCardNo[j] = 0;
        }
        // Here the copy length is the byte count, so a card number longer than 32 bytes makes
        // arraycopy throw.
        System.arraycopy(strCardNo.getBytes(), 0, struFaceCond.byCardNo, 0, strCardNo.getBytes().length);
        struFaceCond.write();

        /*建立查询人脸参数长连接*/
        int m_lHandle = hcNetSDK.NET_DVR_StartRemoteConfig(lUserID, 2566,
                struFaceCond.getPointer(), struFaceCond.size(), null, null);
        if (m_lHandle == -1)
        {
            System.out.println("建立查询人脸参数长连接失败，错误码为"+ hcNetSDK.NET_DVR_GetLastError());
            return;
        }
        System.out.println("建立查询人脸参数长连接成功！");
        /*循环查询人脸参数*/
        HCNetSDKExt.NET_DVR_FACE_RECORD struFaceRecord = new HCNetSDKExt.NET_DVR_FACE_RECORD();//人脸信息
        struFaceRecord.read();
        // 1001 waits 10 ms. 1000 saves the image when both length and pointer are set, then keeps
        // reading. 1002 ends the loop, -1 and 1003 end it with a message, and other states repeat
        // the call.
        while (true){
            int dwState = hcNetSDK.NET_DVR_GetNextRemoteConfig(m_lHandle, struFaceRecord.getPointer(), struFaceRecord.size());
            struFaceRecord.read();
            if (dwState == -1){
                System.out.println("NET_DVR_GetNextRemoteConfig查询人脸调用失败，错误码："+hcNetSDK.NET_DVR_GetLastError());
                break;
            }else if (dwState == 1001) {
                System.out.println("查询中，请等待...");
                try {
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }else if (dwState == 1003){
                System.out.println("获取人脸参数失败, 卡号: " + strCardNo);
                break;
            }else if (dwState == 1000){
                if (struFaceRecord.dwFaceLen > 0 && struFaceRecord.pFaceBuffer != null){
                    try{
                        String filename = System.getProperty("user.dir") + "\\lib\\pic\\" + strCardNo + "_FaceCfg.jpg";//图片保存路径和文件名
                        FileOutputStream fout = new FileOutputStream(filename);
                        //将字节写入文件
                        long offset = 0;
                        // getByteBuffer views dwFaceLen bytes of native memory from the buffer
                        // pointer; the bytes are copied into a Java array before being written to
                        // the file.
                        ByteBuffer buffers = (struFaceRecord.pFaceBuffer.getByteBuffer(offset, struFaceRecord.dwFaceLen));
                        byte [] bytes = new byte[struFaceRecord.dwFaceLen];
                        buffers.rewind();
                        buffers.get(bytes);
                        fout.write(bytes);
                        fout.close();
                        System.out.println("获取人脸参数成功, 卡号: "+ strCardNo + ", 图片保存路径: " +filename);
                    } catch (FileNotFoundException e) {
                        e.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }else if (dwState == 1002){
                System.out.println("获取人脸参数完成");
                break;
            }
        }

        /*停止查询*/
        if (!hcNetSDK.NET_DVR_StopRemoteConfig(m_lHandle)) {
            System.out.println("NET_DVR_StopRemoteConfig接口调用失败，错误码："+hcNetSDK.NET_DVR_GetLastError());
        }
        else {
            System.out.println("NET_DVR_StopRemoteConfig接口成功");
        }
    }

    /**
     * Reads the device's remote authentication settings with a GET and prints the reply and status
     * to standard output. On SDK failure it logs and returns.
     */
    public void getCallBackUrl(int lUserID){
        // 获取设备远程认证回调地址
        String strURL = "GET /ISAPI/AccessControl/httpRemoteAuthCfg?format=json";
        HCNetSDK.BYTE_ARRAY ptrUrl = new HCNetSDK.BYTE_ARRAY(BYTE_ARRAY_LEN);
        System.arraycopy(strURL.getBytes(), 0, ptrUrl.byValue, 0, strURL.length());
        ptrUrl.write();

        HCNetSDK.BYTE_ARRAY ptrInBuffer = new HCNetSDK.BYTE_ARRAY(ISAPI_DATA_LEN);
        ptrInBuffer.read();
        String strInbuffer = "";
        ptrInBuffer.byValue = strInbuffer.getBytes();
        ptrInBuffer.write();

        HCNetSDK.NET_DVR_XML_CONFIG_INPUT struXMLInput = new HCNetSDK.NET_DVR_XML_CONFIG_INPUT();
        struXMLInput.read();
        struXMLInput.dwSize = struXMLInput.size();
        struXMLInput.lpRequestUrl = ptrUrl.getPointer();
        // The URL length passed is the whole 1024-byte array, so the request line reaches the SDK
        // followed by zero bytes.
        struXMLInput.dwRequestUrlLen = ptrUrl.byValue.length;
        // A GET carries no body, so the input pointer is null and its size is 0.
        struXMLInput.lpInBuffer = null;
        struXMLInput.dwInBufferSize = 0;
        struXMLInput.write();

        HCNetSDK.BYTE_ARRAY ptrStatusByte = new HCNetSDK.BYTE_ARRAY(ISAPI_STATUS_LEN);
        ptrStatusByte.read();

        HCNetSDK.BYTE_ARRAY ptrOutByte = new HCNetSDK.BYTE_ARRAY(ISAPI_DATA_LEN);
        ptrOutByte.read();

        HCNetSDK.NET_DVR_XML_CONFIG_OUTPUT struXMLOutput = new HCNetSDK.NET_DVR_XML_CONFIG_OUTPUT();
        struXMLOutput.read();
        struXMLOutput.dwSize = struXMLOutput.size();
        struXMLOutput.lpOutBuffer = ptrOutByte.getPointer();
        struXMLOutput.dwOutBufferSize = ptrOutByte.size();
        struXMLOutput.lpStatusBuffer = ptrStatusByte.getPointer();
        struXMLOutput.dwStatusSize = ptrStatusByte.size();
        struXMLOutput.write();

        if(!hcNetSDK.NET_DVR_STDXMLConfig(lUserID, struXMLInput, struXMLOutput)) {
            int iErr = hcNetSDK.NET_DVR_GetLastError();
            logger.error("NET_DVR_STDXMLConfig失败，错误号：" + iErr);
            return;
        }

        struXMLOutput.read();
        ptrOutByte.read();
        ptrStatusByte.read();

        String strOutXML = new String(ptrOutByte.byValue).trim();
        System.out.println("获取设备能力集输出结果:" + strOutXML);

        String strStatus = new String(ptrStatusByte.byValue).trim();
        System.out.println("获取设备能力集返回状态：" + strStatus);
    }

    /**
     * Points the device's remote authentication and heartbeat at an HTTP server on this host's
     * connection IP, port 10010, under /httpserver. Returns the SDK error code when the call fails
     * and otherwise the statusCode of the JSON reply, so both kinds of number share one return
     * value. A reply that is not JSON makes parseObject throw, and a reply without statusCode
     * makes the unboxing to int throw NullPointerException.
     */
    public int setCallBackUrl(int lUserID){
        String strURL = "PUT /ISAPI/AccessControl/httpRemoteAuthCfg?format=json";
        HCNetSDK.BYTE_ARRAY ptrUrl = new HCNetSDK.BYTE_ARRAY(BYTE_ARRAY_LEN);
        System.arraycopy(strURL.getBytes(), 0, ptrUrl.byValue, 0, strURL.length());
        ptrUrl.write();

        String scribeAddr = "http://"+ IpUtil.getConnectionIp() + ":10010";

        HCNetSDK.BYTE_ARRAY ptrInBuffer = new HCNetSDK.BYTE_ARRAY(ISAPI_DATA_LEN);
        ptrInBuffer.read();
        String strInbuffer =
                "{" +
                        "\"remoteAuthOption\":{" +
                            "\"remoteAuthAddress\":" + "\"" + scribeAddr + "/httpserver/remoteCheck\"," +
                            "\"enableLocal\":1," +
                            "\"enableRemote\":7," +
                            "\"devDirection\":1," +
                            "\"connectTimeOut\":10" +
                        "},\"heartBeatOption\":{" +
                            "\"enableHeartBeat\":0," +
                            "\"heartBeatAddress\":" + "\"" + scribeAddr + "/httpserver/heartbeat\"," +
                            "\"heartBeatInterval\":30" +
                        "},\"doorControlOption\":{" +
                            "\"enableOfflineOpenDoor\":0," +
                            "\"enableOfflineDoorNormallyOpen\":0" +
                        "},\"qrCodeOption\":{" +
                            "\"enable485QRCode\":0" +
                        "},\"localAuthPrompts\":{" +
                            "\"idAuthSucc\":\"\"," +
                            "\"idAuthFail\":\"陌生人\"," +
                            "\"faceAuthSucc\":\"\"," +
                            "\"faceAuthFail\":\"陌生人\"," +
                            "\"cardAuthSucc\":\"\"," +
                            "\"cardAuthFail\":\"陌生人\"" +
                        "}}";
        logger.info("send xml json:{}",strInbuffer);
        // The byte array is replaced by the exact bytes of the JSON in the platform charset, and
        // dwInBufferSize below is taken from their length.
        ptrInBuffer.byValue = strInbuffer.getBytes();
        ptrInBuffer.write();

        HCNetSDK.NET_DVR_XML_CONFIG_INPUT struXMLInput = new HCNetSDK.NET_DVR_XML_CONFIG_INPUT();
        struXMLInput.read();
        struXMLInput.dwSize = struXMLInput.size();
        struXMLInput.lpRequestUrl = ptrUrl.getPointer();
        struXMLInput.dwRequestUrlLen = ptrUrl.byValue.length;
        struXMLInput.lpInBuffer = ptrInBuffer.getPointer();
        struXMLInput.dwInBufferSize = ptrInBuffer.byValue.length;
        struXMLInput.write();

        HCNetSDK.BYTE_ARRAY ptrStatusByte = new HCNetSDK.BYTE_ARRAY(ISAPI_STATUS_LEN);
        ptrStatusByte.read();
        HCNetSDK.BYTE_ARRAY ptrOutByte = new HCNetSDK.BYTE_ARRAY(ISAPI_DATA_LEN);
        ptrOutByte.read();
        HCNetSDK.NET_DVR_XML_CONFIG_OUTPUT struXMLOutput = new HCNetSDK.NET_DVR_XML_CONFIG_OUTPUT();
        struXMLOutput.read();
        struXMLOutput.dwSize = struXMLOutput.size();
        struXMLOutput.lpOutBuffer = ptrOutByte.getPointer();
        struXMLOutput.dwOutBufferSize = ptrOutByte.size();
        struXMLOutput.lpStatusBuffer = ptrStatusByte.getPointer();
        struXMLOutput.dwStatusSize = ptrStatusByte.size();
        struXMLOutput.write();

        if(!hcNetSDK.NET_DVR_STDXMLConfig(lUserID, struXMLInput, struXMLOutput)) {
            int iErr = hcNetSDK.NET_DVR_GetLastError();
            logger.error("NET_DVR_STDXMLConfig失败，错误号：" + iErr);
            return iErr;
        }
        struXMLOutput.read();
        ptrOutByte.read();
        ptrStatusByte.read();
        String strOutXML = new String(ptrOutByte.byValue).trim();
        logger.info("设置设备回调地址输出结果:" + strOutXML);
        String strStatus = new String(ptrStatusByte.byValue).trim();
        logger.info("设置回调地址返回状态：" + strStatus);
        JSONObject jsonObject = JSONObject.parseObject(strOutXML);
        return jsonObject.getInteger("statusCode");
    }

    /**
     * Two steps in order: first the access-control settings, then the HTTP notification host,
     * which is sent only if the first step succeeded. The result is false from the first step, or
     * the second step's result.
     */
    public Boolean setEventCallBackUrl(int lUserID) {
        boolean acsCfgSet = this.setAcsCfg(lUserID);
        if (acsCfgSet) {
            return this.setEventNotificationHttpHosts(lUserID);
        }
        return acsCfgSet;
    }

    /**
     * Sends the fixed access-control settings as JSON with a PUT. True only when commonXmlSend
     * reports SUCCESS; false on any other code and on DocumentException.
     */
    public boolean setAcsCfg(int lUserID) {
        CommonReturnType commonReturnType = null;
        try {
            String str = "{\n" +
                    "  \"AcsCfg\": {\n" +
                    "    \"uploadCapPic\": true,\n" +
                    "    \"saveCapPic\": true,\n" +
                    "    \"voicePrompt\": true,\n" +
                    "    \"showPicture\": true,\n" +
                    "    \"showEmployeeNo\": true,\n" +
                    "    \"showName\": true,\n" +
                    "    \"uploadVerificationPic\": true,\n" +
                    "    \"saveVerificationPic\": true,\n" +
                    "    \"saveFacePic\": true,\n" +
                    "    \"QRCodeEnabled\": false,\n" +
                    "    \"remoteCheckDoorEnabled\": true,\n" +
                    "    \"checkChannelType\": \"ISAPIListen\",\n" +
                    "    \"needDeviceCheck\": true,\n" +
                    "    \"remoteCheckTimeout\": 5,\n" +
                    "    \"remoteCheckVerifyMode\": 7,\n" +
                    "    \"offlineDevCheckOpenDoorEnabled\": true,\n" +
                    "    \"remoteCheckWithISAPIListen\": \"sync\",\n" +
                    "    \"uploadVerificationPicType\": 0\n" +
                    "  }\n" +
                    "}";
            commonReturnType = commonXmlSend(lUserID,"PUT /ISAPI/AccessControl/AcsCfg?format=json",str);
        } catch (DocumentException e) {
            return false;
        }
        return commonReturnType.getCode() == CommonReturnType.SUCCESS;
    }

    /**
     * Registers one HTTP notification host, id 1, at this host's connection IP and port 10010 with
     * path /httpserver/event/remoteCheck, JSON parameters and no authentication, on the same port
     * setCallBackUrl uses. True when commonXmlSend reports SUCCESS.
     */
    public Boolean setEventNotificationHttpHosts(int lUserID) {
        String strInBuffer = new String(
                "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" +
                        "<HttpHostNotificationList>\n" +
                        "    <HttpHostNotification>\n" +
                        "        <id>1</id>\n" +
                        "        <url>/httpserver/event/remoteCheck</url>\n" +
                        "        <protocolType>HTTP</protocolType>\n" +
                        "        <parameterFormatType>JSON</parameterFormatType>\n" +
                        "        <addressingFormatType>ipaddress</addressingFormatType>\n" +
                        "        <ipAddress>"+IpUtil.getConnectionIp()+"</ipAddress>\n" +
                        "        <portNo>10010</portNo>\n" +
                        "        <httpAuthenticationMethod>none</httpAuthenticationMethod>\n" +
                        "    </HttpHostNotification>\n" +
                        "</HttpHostNotificationList>");

        CommonReturnType commonReturnType = null;
        try {
            commonReturnType = commonXmlSend(lUserID, "PUT /ISAPI/Event/notification/httpHosts",strInBuffer);
        } catch (DocumentException e) {
            return false;
        }
        return commonReturnType.getCode() == CommonReturnType.SUCCESS;
    }

    /**
     * Lists the face libraries. The FDLibBaseCfg entry of the parsed reply is read as a string and
     * parsed into NVRFaceLibInfo objects. Returns null on exception, on a non-success code, or
     * when the entry is missing or empty.
     */
    public List<NVRFaceLibInfo> getNvrFaceLibs(int lUserID) {
        CommonReturnType commonReturnType = null;
        try {
            commonReturnType = commonXmlSend(lUserID, "GET /ISAPI/Intelligent/FDLib","");
        } catch (DocumentException e) {
            return null;
        }
        if (commonReturnType.getCode() != CommonReturnType.SUCCESS) {
            return null;
        }
        JSONObject data = (JSONObject)commonReturnType.getData();
        String xmlString = data.getString("FDLibBaseCfg");
        if (!StringUtils.isEmpty(xmlString)) {
            return JSONObject.parseArray(xmlString, NVRFaceLibInfo.class);
        }
        return null;
    }

    /**
     * Deletes the library by FDID with a DELETE request. True on SUCCESS, false on
     * DocumentException.
     */
    public boolean delNvrFaceLibs(int lUserID, NVRFaceLibInfo nvrFaceLib) {
        CommonReturnType commonReturnType = null;
        try {
            commonReturnType = commonXmlSend(lUserID, "DELETE /ISAPI/Intelligent/FDLib/"+nvrFaceLib.getFDID(),"");
        } catch (DocumentException e) {
            return false;
        }

        return commonReturnType.getCode() == CommonReturnType.SUCCESS;
    }

    public boolean newFaceLib(int lUserID, String libName){
        // The escaped name goes into the create request with threshold 1 and autoUpdata true. A
        // null name becomes the text "null" through concatenation.
        String strInBuffer = new String("<CreateFDLibList><CreateFDLib><name>" + escapeXml(libName) + "</name><thresholdValue>1</thresholdValue><autoUpdata>true</autoUpdata></CreateFDLib></CreateFDLibList>");
        CommonReturnType commonReturnType = null;
        try {
            commonReturnType = commonXmlSend(lUserID, "POST /ISAPI/Intelligent/FDLib",strInBuffer);
        } catch (DocumentException e) {
            return false;
        }

        return commonReturnType.getCode() == CommonReturnType.SUCCESS;
    }

    // 转义XML特殊字符
    private String escapeXml(String value) {
        if (value == null) {
            return null;
        }
        // & is replaced first so the entities produced by later replacements are not escaped
        // again: "a<b&c" becomes "a&lt;b&amp;c", while replacing < first would give
        // "a&amp;lt;b&amp;c".
        return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    /**
     * Returns the FDID of the first library whose name matches exactly, or null when none does or
     * the libraries cannot be listed.
     */
    private String getNVRQZFaceLibID(int lUserID, String faceLibName) {
        List<NVRFaceLibInfo> nvrFaceLibs = getNvrFaceLibs(lUserID);
        if (nvrFaceLibs == null) {
            return null;
        }
        for (NVRFaceLibInfo nvrFaceLib : nvrFaceLibs) {
            if (nvrFaceLib.getName().equals(faceLibName)) {
                return nvrFaceLib.getFDID();
            }
        }
        return null;
    }

    /**
     * Pages are 1-based: searchResultPosition is (pageNum - 1) * pageSize, so page 3 of size 20
     * starts at 40 with searchID "GET-20-PAGE-3". When no library has the name, the FDID element
     * holds the text "null". Returns null when the reply has no data, no MatchList or no
     * MatchElement.
     */
    public List<NVRFaceData> getNvrAllFaceByLib(int lUserID, String faceLibName, int pageNum, int pageSize) {
        String nvrqzFaceLibID = getNVRQZFaceLibID(lUserID, faceLibName);

        String strInBuffer = new String(
                "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n" +
                        "<FDSearchDescription>\n" +
                        "<searchID>GET-"+pageSize+"-PAGE-"+pageNum+"</searchID>\n" +
                        "<searchResultPosition>"+(pageNum-1)*pageSize+"</searchResultPosition>\n" +
                        "<maxResults>"+pageSize+"</maxResults>\n" +
                        "<FDID>"+nvrqzFaceLibID+"</FDID>\n" +
                        "</FDSearchDescription>");
        CommonReturnType commonReturnType = null;
        try {
            commonReturnType = commonXmlSend(lUserID, "POST /ISAPI/Intelligent/FDLib/FDSearch",strInBuffer);
            JSONObject data = (JSONObject)commonReturnType.getData();
            if (data == null) {
                return null;
            }
            JSONArray matchList = data.getJSONArray("MatchList");
            if (CollectionUtils.isEmpty(matchList)) {
                return null;
            }
            // Only the first MatchList entry is read.
            JSONObject match = (JSONObject) matchList.get(0);
            JSONArray matchElement = match.getJSONArray("MatchElement");
            if (CollectionUtils.isEmpty(matchElement)) {
                return null;
            }
            return matchElement.stream()
                    .map(item -> {
                        NVRFaceData nvrFaceData = new NVRFaceData();
                        // Each element is serialized and parsed again so that it is a JSONObject
                        // whatever type the array holds.
                        JSONObject jsonObject = JSONObject.parseObject(JSONObject.toJSONString(item));
                        String name = jsonObject.getString("name");
                        String pid = jsonObject.getString("PID");
                        String fdid = jsonObject.getString("FDID");
                        nvrFaceData.setName(name);
                        nvrFaceData.setPID(pid);
                        nvrFaceData.setFDID(fdid);
                        String certificateNumber = jsonObject.getString("certificateNumber");
                        if (!StringUtils.isEmpty(certificateNumber)) {
                            // certificateNumber is read as U<userId>F<faceId>: "U12F34" splits on
                            // F into "U12" and "34", giving user 12 and face 34. Text in any other
                            // form throws NumberFormatException or ArrayIndexOutOfBoundsException,
                            // which the catch below does not handle.
                            String[] idParts = certificateNumber.split("F");
                            Long userId = Long.valueOf(idParts[0].replaceAll("U",""));
                            Long faceId = Long.valueOf(idParts[1]);
                            nvrFaceData.setUserId(userId);
                            nvrFaceData.setFaceId(faceId);
                        }
                        return nvrFaceData;
                    }).collect(Collectors.toList());

        } catch (DocumentException e) {
            // Only DocumentException is caught; it is logged with the library id and turned into
            // null.
            logger.error("nvr查询人脸库数据失败 lib:{},error:{}" , nvrqzFaceLibID, e.getMessage());
            return null;
        }

    }

    /**
     * Sends one ISAPI request, given as method and path such as "GET /ISAPI/Intelligent/FDLib"
     * plus a body (empty for none), through NET_DVR_STDXMLConfig. An SDK failure returns failWith
     * with the SDK error code. Otherwise the result is SUCCESS with the status text and the reply
     * as a JSONObject, so SUCCESS means the call went through, not that the device accepted the
     * request.
     */
    public CommonReturnType commonXmlSend(int lUserID, String strURL, String strInbuffer) throws DocumentException {
        HCNetSDK.BYTE_ARRAY ptrUrl = new HCNetSDK.BYTE_ARRAY(BYTE_ARRAY_LEN);
        System.arraycopy(strURL.getBytes(), 0, ptrUrl.byValue, 0, strURL.length());
        ptrUrl.write();
        HCNetSDK.BYTE_ARRAY ptrInBuffer = new HCNetSDK.BYTE_ARRAY(ISAPI_DATA_LEN);
        ptrInBuffer.read();
        logger.info("send xml json:{}", strInbuffer);
        // The 1 MiB array is replaced by the exact body bytes, so dwInBufferSize is the body
        // length; an empty body gives size 0.
        ptrInBuffer.byValue = strInbuffer.getBytes();
        ptrInBuffer.write();

        HCNetSDK.NET_DVR_XML_CONFIG_INPUT struXMLInput = new HCNetSDK.NET_DVR_XML_CONFIG_INPUT();
        struXMLInput.read();
        struXMLInput.dwSize = struXMLInput.size();
        struXMLInput.lpRequestUrl = ptrUrl.getPointer();
        struXMLInput.dwRequestUrlLen = ptrUrl.byValue.length;
        struXMLInput.lpInBuffer = ptrInBuffer.getPointer();
        struXMLInput.dwInBufferSize = ptrInBuffer.byValue.length;
        struXMLInput.write();

        HCNetSDK.BYTE_ARRAY ptrStatusByte = new HCNetSDK.BYTE_ARRAY(ISAPI_STATUS_LEN);
        ptrStatusByte.read();

        // Replies are read from a 1 MiB buffer and status text from a 16384-byte buffer. Both are
        // decoded with the platform charset and trimmed of their zero padding.
        HCNetSDK.BYTE_ARRAY ptrOutByte = new HCNetSDK.BYTE_ARRAY(ISAPI_DATA_LEN);
        ptrOutByte.read();

        HCNetSDK.NET_DVR_XML_CONFIG_OUTPUT struXMLOutput = new HCNetSDK.NET_DVR_XML_CONFIG_OUTPUT();
        struXMLOutput.read();
        struXMLOutput.dwSize = struXMLOutput.size();
        struXMLOutput.lpOutBuffer = ptrOutByte.getPointer();
        struXMLOutput.dwOutBufferSize = ptrOutByte.size();
        struXMLOutput.lpStatusBuffer = ptrStatusByte.getPointer();
        struXMLOutput.dwStatusSize = ptrStatusByte.size();
        struXMLOutput.write();

        if(!hcNetSDK.NET_DVR_STDXMLConfig(lUserID, struXMLInput, struXMLOutput)) {
            int iErr = hcNetSDK.NET_DVR_GetLastError();
            logger.error("NET_DVR_STDXMLConfig失败，错误号：" + iErr);
            return CommonReturnType.failWith(iErr, "错误");
        }

        struXMLOutput.read();
        ptrOutByte.read();
        ptrStatusByte.read();

        String strOutXML = new String(ptrOutByte.byValue).trim();
        logger.info("输出结果:\n" + strOutXML);
        String strStatus = new String(ptrStatusByte.byValue).trim();
        logger.info("返回状态:\n" + strStatus);
        JSONObject jsonObject = null;
        try {
            // XmlTools converts XML replies. Any exception there, for example on a JSON reply,
            // falls back to fastjson, and a parse failure in fastjson propagates to the caller.
            jsonObject = XmlTools.documentToJSONObject(strOutXML);
        } catch (Exception e) {
            jsonObject = JSONObject.parseObject(strOutXML);
        }
        return CommonReturnType.create(CommonReturnType.SUCCESS,strStatus,jsonObject);
    }
}
