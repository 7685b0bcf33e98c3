/*
 * Handles the SDK's remote-config callbacks for a face upload. Each call copies the raw buffer
 * into two reused structs, and a status reply is decoded into a status code and an error code.
 * Status 1002 and unknown codes send a failed faceChangeCallBack with the changeType set by its
 * setter, or null if it was never set. Status 1000 only raises callBackStop, which callers read
 * through isCallBackStop. lHandle is only stored and returned.
 */
package link.qingzhou.callback;

import com.sun.jna.Pointer;

import link.qingzhou.commons.utils.GetBeanFactory;
import link.qingzhou.constants.ChangeTypeEnum;
import link.qingzhou.core.HCNetSDKExt;
import link.qingzhou.core.NET_SDK_CALLBACK_TYPE;
import link.qingzhou.gateway.notify.INotifyService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 下发人脸参数回调
 */
public class FRemoteCfgCallBackFaceSet implements HCNetSDKExt.FRemoteConfigCallback {
    public static final Logger logger = LoggerFactory.getLogger(FRemoteCfgCallBackFaceSet.class);
    private boolean callBackStop = false;
    private int lHandle;
    private ChangeTypeEnum changeType;
    private INotifyService notifyService;

    /**
     * Looks up the notify service from the Spring context on construction, so that bean must exist
     * before a callback object is created.
     */
    public FRemoteCfgCallBackFaceSet() {
        notifyService = (INotifyService) GetBeanFactory.getSpringEntry("INotifyService");
    }
    /**
     * Both structs are reused across calls and refilled from lpBuffer on each invoke.
     */
    HCNetSDKExt.REMOTECONFIGSTATUS_CARD struCfgStatus = new HCNetSDKExt.REMOTECONFIGSTATUS_CARD();
    HCNetSDKExt.NET_DVR_CARD_RECORD struCardRecord = new HCNetSDKExt.NET_DVR_CARD_RECORD();

    @Override
    public void invoke(int dwType, Pointer lpBuffer, int dwBufLen, Pointer pUserData) {
        // Filled before the dwType check, from no more than the dwBufLen bytes the SDK gives.
        int recordLen = Math.min(dwBufLen, struCardRecord.size());
        struCardRecord.write();
        Pointer pointer = struCardRecord.getPointer();
        pointer.write(0, lpBuffer.getByteArray(0, recordLen), 0, recordLen);
        struCardRecord.read();

        //通过dwType判断回调类型
        logger.info("dwType:"+dwType);
        if (dwType == NET_SDK_CALLBACK_TYPE.NET_SDK_CALLBACK_TYPE_STATUS.value) {
            struCfgStatus.write();
            Pointer pCfgStatus = struCfgStatus.getPointer();
            // write() first puts the last read values back into native memory, so when a reply is
            // shorter than the struct, the bytes past statusLen keep the previous call's values.
            int statusLen = Math.min(dwBufLen, struCfgStatus.size());
            pCfgStatus.write(0, lpBuffer.getByteArray(0, statusLen), 0, statusLen);
            struCfgStatus.read();
            struCardRecord.write();
            Pointer s_pointer = struCardRecord.getPointer();
            s_pointer.write(0, lpBuffer.getByteArray(0, recordLen), 0, recordLen);
            struCardRecord.read();
            int iStatus = 0;
            int ioffset ;
            int iByte;
            // Little-endian decode: bytes E8 03 00 00 give 1000.
            for(int i = 0; i < 4; i++) {
                ioffset = i * 8;
                iByte = struCfgStatus.byStatus[i] & 0xff;
                iStatus += iByte << ioffset;
            }
            // Decoded like the status, but the notifications below pass the literal "0" instead of
            // this code.
            int iErrorCode = 0;
            for(int i = 0; i < 4; i++) {
                ioffset = i * 8;
                iByte = struCfgStatus.byErrorCode[i] & 0xff;
                iErrorCode += iByte << ioffset;
            }

            // Only status 1000 sets the stop flag; this class never calls stopRemoteConfig itself.
            if (iStatus == 1000) {
                setCallBackStop(true);
            } else if (iStatus == 1001) {
                // Status 1001 sends no notification; it only pauses the SDK callback thread for 10
                // ms.
                try {
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            } else if (iStatus == 1002) {
                // The card number is decoded with the platform charset and trimmed; the type
                // string sent is "CARD".
                notifyService.faceChangeCallBack(new String(struCfgStatus.byCardNum).trim(), "CARD", false, changeType, iStatus, "0");
            } else {
                logger.error("ERROR, dwStatus:" + iStatus);
                // Any status other than 1000 to 1002 is logged and then reported as a failure with
                // its raw code, just like 1002.
                notifyService.faceChangeCallBack(new String(struCfgStatus.byCardNum).trim(), "CARD", false, changeType, iStatus, "0");
            }
        } else {
            // Progress and data callbacks carry no result; only a status reply reports one.
            logger.info("other status" + dwType);
        }
    }

    /**
     * Becomes true only through status 1000 or an outside call to setCallBackStop; nothing here
     * resets it.
     */
    public boolean isCallBackStop() {
        return callBackStop;
    }

    public void setCallBackStop(boolean callBackStop) {
        this.callBackStop = callBackStop;
    }

    public int getlHandle() {
        return lHandle;
    }

    public void setlHandle(int lHandle) {
        this.lHandle = lHandle;
    }

    public ChangeTypeEnum getChangeType() {
        return changeType;
    }

    public void setChangeType(ChangeTypeEnum changeType) {
        this.changeType = changeType;
    }
}
