/*
 * Spring service that receives the SDK's alarm messages from access-control hosts. Only command
 * 20482 is decoded, by copying the raw buffer into an alarm struct. From those alarms, only events
 * with major 0x05 and minor 0x09 become a card-swipe notification, carrying the device IP, door
 * index, card number and event time. Other commands are only logged, and the method returns true
 * in every case.
 */
package link.qingzhou.core;

import com.sun.jna.Pointer;

import java.util.Date;

import link.qingzhou.HKAccessHostMainAPI;
import link.qingzhou.gateway.notify.INotifyService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class AccessHostSGCallBack_V31 implements HCNetSDKExt.FMSGCallBack_V31 {
    private static final Logger logger = LoggerFactory.getLogger(AccessHostSGCallBack_V31.class);
    @Autowired
    private INotifyService notifyService;
    @Autowired
    private HKAccessHostMainAPI hkAccessHostMainAPI;
    @Override
    public boolean invoke(int lCommand, HCNetSDK.NET_DVR_ALARMER pAlarmer, Pointer pAlarmInfo, int dwBufLen, Pointer pUser) {
        if (lCommand == 20482) {//门禁主机报警信息
            HCNetSDKExt.NET_DVR_ACS_ALARM_INFO strACSInfo = new HCNetSDKExt.NET_DVR_ACS_ALARM_INFO();
            strACSInfo.write();
            Pointer pACSInfo = strACSInfo.getPointer();
            // Copies a full struct's worth of bytes from the alarm buffer, then read() fills the
            // Java fields from native memory.
            pACSInfo.write(0, pAlarmInfo.getByteArray(0, strACSInfo.size()), 0, strACSInfo.size());
            strACSInfo.read();
            if (strACSInfo.dwMajor == 0x05 && strACSInfo.dwMinor == 0x09) {//刷卡信息
                String cardNo = new String(strACSInfo.struAcsEventInfo.byCardNo).trim();
                // Subtracting 1 turns the device's dwDoorNo into a zero-based index, so door 1
                // becomes 0.
                int doorNo = strACSInfo.struAcsEventInfo.dwDoorNo - 1;
                String ip = new String(pAlarmer.sDeviceIP).trim();
                String punchTime = strACSInfo.struTime.toStringTime();
                logger.info("【门禁刷卡】cardNo:" + cardNo + "DoorNo:" + doorNo);
                notifyService.callBack(ip, doorNo, cardNo, new Date(punchTime), hkAccessHostMainAPI);
            }
        } else {
            logger.info("lCommand: {}", lCommand);
        }
        return true;
    }
}
