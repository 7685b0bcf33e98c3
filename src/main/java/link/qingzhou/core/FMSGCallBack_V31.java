/*
 * Spring service that receives the SDK's alarm messages and handles two command types. For command
 * 20482, access-control events are decoded: verification events are forwarded, and a body
 * temperature is reported when the extended V20 block carries one. Card-swipe events are forwarded
 * with a door index. For command 10498, face-match alarms with a positive similarity are logged
 * and reported as an NVR callback, with a user id parsed from the certificate number. Any other
 * command is logged, and invoke returns true in every case.
 */
package link.qingzhou.core;

import com.alibaba.fastjson.JSONObject;
import com.sun.jna.Pointer;

import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import javax.annotation.Resource;

import link.qingzhou.HKAccessHostMainAPI;
import link.qingzhou.entity.DeviceDO;
import link.qingzhou.entity.HkDeviceEntity;
import link.qingzhou.gateway.notify.INotifyService;
import link.qingzhou.mapper.DeviceDOMapper;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.util.StringUtils;

/**
 * 门禁主机/人脸识别相似报警回调接口
 */
@Service
public class FMSGCallBack_V31 implements HCNetSDKExt.FMSGCallBack_V31 {
    private static final Logger logger = LoggerFactory.getLogger(FMSGCallBack_V31.class);
    @Autowired
    private INotifyService notifyService;
    @Autowired
    private HKAccessHostMainAPI hkAccessHostMainAPI;
    @Resource
    private DeviceDOMapper deviceDOMapper;
    @Override
    public boolean invoke(int lCommand, HCNetSDK.NET_DVR_ALARMER pAlarmer, Pointer pAlarmInfo, int dwBufLen, Pointer pUser) {
        if (lCommand == 20482) {//门禁主机报警信息
            HCNetSDKExt.NET_DVR_ACS_ALARM_INFO strACSInfo = new HCNetSDKExt.NET_DVR_ACS_ALARM_INFO();
            strACSInfo.write();
            Pointer pACSInfo = strACSInfo.getPointer();
            pACSInfo.write(0, pAlarmInfo.getByteArray(0, strACSInfo.size()), 0, strACSInfo.size());
            strACSInfo.read();
            //设备支持人脸比对功能
            if ( (strACSInfo.dwMajor == 0x05 && strACSInfo.dwMinor == 0x4b) || strACSInfo.dwMinor == 0X01) {//报警信息
                // This branch is reached for major 0x05 with minor 0x4b, or for minor 0x01 under
                // any major, because the || is grouped that way.
                String ip = new String(pAlarmer.sDeviceIP).trim();
                String punchTime = strACSInfo.struTime.toStringTime();
                String empCode = Integer.toString(strACSInfo.struAcsEventInfo.dwEmployeeNo);
                String cardNo = new String(strACSInfo.struAcsEventInfo.byCardNo).trim();
                String message = "【门禁报警信息(验证成功)】：IP：%s,时间：%s，卡号：%s，工号：%s";
                logger.info(String.format(message, ip, punchTime, empCode, cardNo));
                byte[] byMacAddr = pAlarmer.byMacAddr;
                StringBuilder stringBuilder = new StringBuilder();
                for(int i = 0;i < byMacAddr.length;i++) {
                    if(i > 0) {
                        stringBuilder.append(":");
                    }
                    stringBuilder.append(Integer.toHexString(byMacAddr[i] & 0xFF));
                }

                // Sends the verification event with the device IP, the card number and the
                // device-reported time parsed into a Date.
                notifyService.callBack(ip, true, cardNo, new Date(punchTime));

                Pointer pAcsEventInfoExtendV20 = strACSInfo.pAcsEventInfoExtendV20;
                // The extended block is read only when the device supplied a pointer to it; its
                // struct is filled by copying from that pointer.
                if (pAcsEventInfoExtendV20 != null){
                    HCNetSDKExt.NET_DVR_ACS_EVENT_INFO_EXTEND_V20 v20 = new HCNetSDKExt.NET_DVR_ACS_EVENT_INFO_EXTEND_V20();
                    v20.write();
                    Pointer pV20 = v20.getPointer();
                    pV20.write(0, pAcsEventInfoExtendV20.getByteArray(0, v20.size()), 0, v20.size());
                    v20.read();
                    // A temperature of exactly 0.0 is taken as "not measured", so nothing is
                    // reported in that case.
                    if (v20 != null && v20.fCurrTemperature != 0.0){
                        //上报体温
                        Long userId = ((long) strACSInfo.struAcsEventInfo.dwEmployeeNo);
                        // Finds the first stored device whose IP ends with the reporting IP.
                        // get(0) throws IndexOutOfBoundsException if no device matches.
                        List<DeviceDO> deviceDOS = deviceDOMapper.selectAll();
                        DeviceDO deviceDO = deviceDOS.stream()
                                .filter(device -> device.getIp().endsWith(ip))
                                .collect(Collectors.toList())
                                .get(0);
                        String config = deviceDO.getConfig();
                        HkDeviceEntity hkDeviceEntity = JSONObject.parseObject(config, HkDeviceEntity.class);
                        notifyService.reportTemperature(ip, v20.fCurrTemperature,
                                userId, new Date(punchTime));
                    }
                }
            }
            // This check is separate from the block above, so card-swipe events (major 0x05, minor
            // 0x09) are handled here on their own.
            if (strACSInfo.dwMajor == 0x05 && strACSInfo.dwMinor == 0x09) {//刷卡信息
                String cardNo = new String(strACSInfo.struAcsEventInfo.byCardNo).trim();
                int doorNo = strACSInfo.struAcsEventInfo.dwDoorNo - 1;
                String ip = new String(pAlarmer.sDeviceIP).trim();
                String punchTime = strACSInfo.struTime.toStringTime();
                logger.info("【门禁刷卡】cardNo:" + cardNo + "DoorNo:" + doorNo);
                notifyService.callBack(ip, doorNo, cardNo, new Date(punchTime), hkAccessHostMainAPI);
            }
        } else if (lCommand == 10498) {//DVR/DVS/人脸识别一体机/人脸识别终端，上传实时的人脸抓拍比中结果图片
            HCNetSDKExt.NET_VCA_FACESNAP_MATCH_ALARM strACSInfo = new HCNetSDKExt.NET_VCA_FACESNAP_MATCH_ALARM();
            strACSInfo.write();
            Pointer pACSInfo = strACSInfo.getPointer();
            pACSInfo.write(0, pAlarmInfo.getByteArray(0, strACSInfo.size()), 0, strACSInfo.size());
            strACSInfo.read();
            float fSimilarity = strACSInfo.fSimilarity;
            // Only a similarity above 0 counts as a match against the face library; any other
            // value is ignored.
            if (fSimilarity > 0) {//相似人脸报警
                HCNetSDKExt.NET_VCA_FACESNAP_INFO_ALARM struSnapInfo = strACSInfo.struSnapInfo;
                HCNetSDK.NET_DVR_IPADDR struDevIP = struSnapInfo.struDevInfo.struDevIP;
                HCNetSDKExt.NET_VCA_HUMAN_ATTRIBUTE struAttribute = strACSInfo.struBlackListInfo.struBlackListInfo.struAttribute;
                byte bySex = struAttribute.bySex;//性别 0:男 1:女
                byte byGlasses = struSnapInfo.byGlasses;//是否戴眼睛 0:-- 1:是 2:否
                byte byMask = strACSInfo.byMask;//是否戴口罩 0:无 1:有
                byte bySmile = strACSInfo.bySmile;//是否微笑 0:无(未检测到) 1:不微笑 2:微笑
                byte byAge = struSnapInfo.byAge;//年龄0~100
                byte[] byName = struAttribute.byName;//姓名
                // The name is decoded as UTF-8 and not trimmed, while the certificate number below
                // uses the platform charset and is trimmed.
                String name = new String(byName, StandardCharsets.UTF_8);
                byte[] byCertificateNumber = struAttribute.byCertificateNumber;//证件号码
                String certificateNumber = new String(byCertificateNumber).trim();
                //证件号码不为空时从中解析userId
                Long userId = null;
                // The user id is the part before the first "F" with every "U" removed: "U123F4"
                // gives 123. Any other non-digit text makes Long.valueOf throw
                // NumberFormatException.
                if (!StringUtils.isEmpty(certificateNumber)){
                    String[] fs = certificateNumber.split("F");
                    userId = Long.valueOf(fs[0].replaceAll("U", ""));
                }

                String ip = new String(struDevIP.sIpV4);
                logger.info("NVR设备抓拍到人脸库相似人脸，抓拍设备:{},姓名:{},userId:{}", ip, name, userId);
                logger.info("NVR设备抓拍到人脸信息,年龄:{},是否戴眼镜:{},是否戴口罩:{},是否微笑:{}", byAge, byGlasses, byMask, bySmile);

                // Uses the current server time, not a time sent by the device.
                notifyService.nvrCallBack(ip, userId, new Date());
            }
        } else {
            logger.info("lCommand: {}", lCommand);
        }
        return true;
    }
}
