/*
 * Handles the SDK's remote-configuration callbacks while card records are being sent to a device,
 * with one invoke call per reply. Each status reply is decoded into a four-byte little-endian
 * code. Per-card success or failure is passed to the notify service and counted. An
 * overall-success code, or a count that reaches dataSize, ends the session through
 * stopRemoteConfig on lHandle. The caller must set lHandle, changeType and hkNetDeviceService
 * before the first callback arrives, and can poll isCallBackStop and getCallBackNum to follow
 * progress.
 */
package link.qingzhou.callback;

import com.sun.jna.Pointer;

import link.qingzhou.commons.utils.GetBeanFactory;
import link.qingzhou.constants.ChangeTypeEnum;
import link.qingzhou.core.HCNetSDKExt;
import link.qingzhou.core.NET_SDK_CALLBACK_TYPE;
import link.qingzhou.gateway.notify.INotifyService;
import link.qingzhou.service.HkNetDeviceService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 设置卡参数回调
 */
public class FRemoteCfgCallBackCardSet implements HCNetSDKExt.FRemoteConfigCallback{
    private static final Logger logger = LoggerFactory.getLogger(FRemoteCfgCallBackCardSet.class);
    /**
     * Becomes true once the session has been told to stop, either by the success code or by the
     * count limit.
     */
    private boolean callBackStop = false;
    private int lHandle;
    private ChangeTypeEnum changeType;
    private INotifyService notifyService;
    private HkNetDeviceService hkNetDeviceService;
    private String ip;
    private int dataSize;
    /**
     * Counts per-card results, both successes (1001) and failures (1002), and is compared against
     * dataSize after every callback.
     */
    private int callBackNum = 0;
    private void addCallBackNum() {
        callBackNum += 1;
    }
    public int getCallBackNum() {
        return callBackNum;
    }

    /**
     * dataSize is the number of card results expected before the session is stopped. The notify
     * service is taken from the Spring context because this object is created with new.
     */
    public FRemoteCfgCallBackCardSet(int dataSize) {
        notifyService = (INotifyService) GetBeanFactory.getSpringEntry("INotifyService");
        this.dataSize = dataSize;
    }

    /**
     * A single record struct is reused across callbacks, and each invoke overwrites it.
     */
    HCNetSDKExt.NET_DVR_CARD_RECORD struCardRecord = new HCNetSDKExt.NET_DVR_CARD_RECORD();

    @Override
    public void invoke(int dwType, Pointer lpBuffer, int dwBufLen, Pointer pUserData) {
        struCardRecord.write();
        Pointer pointer = struCardRecord.getPointer();
        // Copies no more than the dwBufLen bytes the SDK gives; a status reply is shorter than a
        // card record. The same bytes are read again below as a status struct.
        int recordLen = Math.min(dwBufLen, struCardRecord.size());
        pointer.write(0, lpBuffer.getByteArray(0, recordLen), 0, recordLen);
        struCardRecord.read();

        //通过dwType判断回调类型
        if (dwType == NET_SDK_CALLBACK_TYPE.NET_SDK_CALLBACK_TYPE_STATUS.value) {
            // Status replies are copied into their own struct, again limited to dwBufLen, so the
            // status and card-number fields can be read.
            HCNetSDKExt.REMOTECONFIGSTATUS_CARD struCardStatus = new HCNetSDKExt.REMOTECONFIGSTATUS_CARD();
            struCardStatus.write();
            Pointer pCardStatus = struCardStatus.getPointer();
            int statusLen = Math.min(dwBufLen, struCardStatus.size());
            pCardStatus.write(0, lpBuffer.getByteArray(0, statusLen), 0, statusLen);
            struCardStatus.read();
            int iStatus = 0;
            int ioffset ;
            int iByte;
            // Builds the status code with the lowest byte first: byStatus {0xE8, 0x03, 0, 0} gives
            // 232 + (3 << 8) = 1000.
            for(int i = 0; i < 4; i++) {
                ioffset = i * 8;
                iByte = struCardStatus.byStatus[i] & 0xff;
                iStatus += iByte << ioffset;
            }
            // Code 1000 means the whole send finished, so the session is stopped even if fewer
            // than dataSize results have been counted.
            if (iStatus == 1000) {
                logger.info("下发卡参数成功,dwStatus:"+iStatus);
                setCallBackStop(true);
                hkNetDeviceService.stopRemoteConfig(lHandle);

            } else if (iStatus == 1001) {
                String cardNum = new String(struCardStatus.byCardNum).trim();
                notifyService.userChangeCallBack(cardNum, "CARD", true, changeType, iStatus, "0");
                addCallBackNum();
            } else if (iStatus == 1002) {
                int iErrorCode = 0;
                for(int i = 0; i < 4; i++) {
                    ioffset = i * 8;
                    iByte = struCardStatus.byErrorCode[i] & 0xff;
                    iErrorCode += iByte << ioffset;
                }
                notifyService.userChangeCallBack(new String(struCardStatus.byCardNum).trim(), "CARD", false, changeType, iStatus, "0");
                addCallBackNum();
            } else {
                logger.error("ERROR, dwStatus:" + iStatus);
            }
        } else {
            logger.error("other status" + dwType);
        }
        // Runs after every callback, including non-status ones. With a dataSize of 0, the first
        // callback stops the session.
        if(getCallBackNum() >= dataSize) {
            setCallBackStop(true);
            hkNetDeviceService.stopRemoteConfig(lHandle);
        }
    }

    public void setlHandle(int lHandle) {
        this.lHandle = lHandle;
    }

    public void setChangeType(ChangeTypeEnum changeType) {
        this.changeType = changeType;
    }

    public boolean isCallBackStop() {
        return callBackStop;
    }


    public void setCallBackStop(boolean callBackStop) {
        this.callBackStop = callBackStop;
    }

    public void setHkNetDeviceService(HkNetDeviceService hkNetDeviceService) {
        this.hkNetDeviceService = hkNetDeviceService;
    }

    public String getIp() {
        return ip;
    }

    public void setIp(String ip) {
        this.ip = ip;
    }
}
