/*
 * Extends the base mapping with card, face, face-library upload, alarm-arming and alarm-payload
 * structures plus the two callback types. Because it extends HCNetSDK, one loaded instance of this
 * interface exposes both sets of functions. Card and face transfers run as remote-config sessions:
 * NET_DVR_StartRemoteConfig takes a condition structure and an FRemoteConfigCallback and returns a
 * handle that the base send, get and stop calls use. Alarms arrive through the FMSGCallBack_V31
 * registered with NET_DVR_SetDVRMessageCallBack_V31, where lCommand tells which payload structure
 * pAlarmInfo points to.
 */
package link.qingzhou.core;

import com.sun.jna.Callback;
import com.sun.jna.NativeLong;
import com.sun.jna.Pointer;
import com.sun.jna.Structure;
import com.sun.jna.Union;

import java.util.Arrays;
import java.util.List;

/**
 * JNA 映射: 门禁卡、人脸、人脸库上传、布防与报警回调部分
 */
public interface HCNetSDKExt extends HCNetSDK {

    /** 卡查询/下发/删除条件 (命令 2560/2561/2562), dwCardNum 为 -1 时查询全部 */
    class NET_DVR_CARD_COND extends Structure {
        public int dwSize;
        /**
         * Number of cards the session covers.
         */
        public int dwCardNum;

        @Override
        protected List<String> getFieldOrder() {
            return Arrays.asList("dwSize", "dwCardNum");
        }
    }

    /** 卡参数长连接条件 (命令 2179) */
    class NET_DVR_CARD_CFG_COND extends Structure {
        public int dwSize;
        public int dwCardNum;
        /**
         * One-byte flag set in the condition before the session starts.
         */
        public byte byCheckCardNo;

        @Override
        protected List<String> getFieldOrder() {
            return Arrays.asList("dwSize", "dwCardNum", "byCheckCardNo");
        }
    }

    /** 卡记录; byCardNo 位于偏移 4 */
    class NET_DVR_CARD_RECORD extends Structure {
        /**
         * The int dwSize takes bytes 0 to 3, which puts byCardNo at offset 4; inserting a field
         * before it moves that offset.
         */
        public int dwSize;
        public byte[] byCardNo = new byte[32];
        public byte byCardType;
        public byte byLeaderCard;
        public byte byUserType;
        public byte[] byDoorRight = new byte[32];
        public HCNetSDK.NET_DVR_VALID_PERIOD_CFG struValid;
        public byte[] byCardPassword = new byte[8];
        /**
         * Four shorts stored inline, whereas the base card structure wraps them in
         * NET_DVR_CARD_RIGHT_PLAN.
         */
        public short[] wCardRightPlan = new short[4];
        public int dwEmployeeNo;
        public byte[] byName = new byte[32];

        @Override
        protected List<String> getFieldOrder() {
            return Arrays.asList("dwSize", "byCardNo", "byCardType", "byLeaderCard", "byUserType", "byDoorRight",
                    "struValid", "byCardPassword", "wCardRightPlan", "dwEmployeeNo", "byName");
        }
    }

    /** 按卡号查询/删除 */
    class NET_DVR_CARD_SEND_DATA extends Structure {
        public int dwSize;
        public byte[] byCardNo = new byte[32];

        @Override
        protected List<String> getFieldOrder() {
            return Arrays.asList("dwSize", "byCardNo");
        }
    }

    /** 卡下发/删除结果 */
    class NET_DVR_CARD_STATUS extends Structure {
        public int dwSize;
        public byte[] byCardNo = new byte[32];
        /**
         * Error code the device reports for this card.
         */
        public int dwErrorCode;
        public byte byStatus;

        @Override
        protected List<String> getFieldOrder() {
            return Arrays.asList("dwSize", "byCardNo", "dwErrorCode", "byStatus");
        }
    }

    /** 长连接回调状态: 状态(小端 4 字节)、错误码、卡号 */
    class REMOTECONFIGSTATUS_CARD extends Structure {
        /**
         * Bytes 01 00 00 00 read little-endian give status 1; bytes 00 01 00 00 give 256.
         */
        public byte[] byStatus = new byte[4];
        public byte[] byErrorCode = new byte[4];
        /**
         * Card number as raw bytes, 32 bytes long.
         */
        public byte[] byCardNum = new byte[32];

        @Override
        protected List<String> getFieldOrder() {
            return Arrays.asList("byStatus", "byErrorCode", "byCardNum");
        }
    }

    /** 设备参数 (命令 1100) */
    class NET_DVR_DEVICECFG_V40 extends Structure {
        public int dwSize;
        /**
         * Device name, serial number and type name are fixed-length byte arrays filled by the
         * device.
         */
        public byte[] sDVRName = new byte[32];
        public byte[] sSerialNumber = new byte[48];
        public byte byAlarmOutPortNum;
        public byte[] byDevTypeName = new byte[24];

        @Override
        protected List<String> getFieldOrder() {
            return Arrays.asList("dwSize", "sDVRName", "sSerialNumber", "byAlarmOutPortNum", "byDevTypeName");
        }
    }

    /** 人脸下发条件 (命令 2567) */
    class NET_DVR_FACE_COND extends Structure {
        public int dwSize;
        public byte[] byCardNo = new byte[32];
        /**
         * Number of faces in the session and the reader they apply to.
         */
        public int dwFaceNum;
        public int dwEnableReaderNo;

        @Override
        protected List<String> getFieldOrder() {
            return Arrays.asList("dwSize", "byCardNo", "dwFaceNum", "dwEnableReaderNo");
        }
    }

    class NET_DVR_FACE_RECORD extends Structure {
        public int dwSize;
        public byte[] byCardNo = new byte[32];
        /**
         * dwFaceLen must equal the number of image bytes in the native memory pFaceBuffer points
         * to.
         */
        public int dwFaceLen;
        public Pointer pFaceBuffer;

        @Override
        protected List<String> getFieldOrder() {
            return Arrays.asList("dwSize", "byCardNo", "dwFaceLen", "pFaceBuffer");
        }
    }

    /** 人脸下发结果, byRecvStatus 1 为成功 */
    class NET_DVR_FACE_STATUS extends Structure {
        public int dwSize;
        public byte[] byCardNo = new byte[32];
        public byte byRecvStatus;

        @Override
        protected List<String> getFieldOrder() {
            return Arrays.asList("dwSize", "byCardNo", "byRecvStatus");
        }
    }

    class NET_DVR_FACE_PARAM_BYCARD extends Structure {
        /**
         * Card number, enabled readers and face id, used when faces are deleted by card.
         */
        public byte[] byCardNo = new byte[32];
        public byte[] byEnableCardReader = new byte[8];
        public byte[] byFaceID = new byte[2];

        @Override
        protected List<String> getFieldOrder() {
            return Arrays.asList("byCardNo", "byEnableCardReader", "byFaceID");
        }
    }

    /**
     * A JNA Union overlays its members in the same memory; JNA writes a member only after setType
     * selects it.
     */
    class NET_DVR_DEL_FACE_PARAM_MODE extends Union {
        public NET_DVR_FACE_PARAM_BYCARD struByCard;
    }

    /** 删除人脸 (远程控制 2509), byMode 0 为按卡号 */
    class NET_DVR_FACE_PARAM_CTRL extends Structure {
        public int dwSize;
        public byte byMode;
        /**
         * Holds the by-card deletion data chosen by byMode.
         */
        public NET_DVR_DEL_FACE_PARAM_MODE struProcessMode;

        @Override
        protected List<String> getFieldOrder() {
            return Arrays.asList("dwSize", "byMode", "struProcessMode");
        }
    }

    /** 布防参数 */
    class NET_DVR_SETUPALARM_PARAM extends Structure {
        public int dwSize;
        /**
         * Arming level, alarm info format and deploy type, one byte each.
         */
        public byte byLevel;
        public byte byAlarmInfoType;
        public byte byDeployType;

        @Override
        protected List<String> getFieldOrder() {
            return Arrays.asList("dwSize", "byLevel", "byAlarmInfoType", "byDeployType");
        }
    }

    /** 人脸库图片上传条件 (上传类型 39) */
    class NET_DVR_FACELIB_COND extends Structure {
        public int dwSize;
        /**
         * Face library id as a 256-byte string.
         */
        public byte[] szFDID = new byte[256];
        public byte byConcurrent;
        /**
         * byConcurrent, byCover and byCustomFaceLibID are one-byte flags for the upload.
         */
        public byte byCover;
        public byte byCustomFaceLibID;

        @Override
        protected List<String> getFieldOrder() {
            return Arrays.asList("dwSize", "szFDID", "byConcurrent", "byCover", "byCustomFaceLibID");
        }
    }

    /** 上传数据: 图片与附加 XML */
    class NET_DVR_SEND_PARAM_IN extends Structure {
        /**
         * pSendData points to the image bytes and dwSendDataLen gives their count; pSendAppendData
         * and its length carry the extra XML.
         */
        public Pointer pSendData;
        public int dwSendDataLen;
        public byte byPicType;
        public byte byPicURL;
        public int dwPicMangeNo;
        public int dwPicDisplayTime;
        public Pointer pSendAppendData;
        public int dwSendAppendDataLen;

        @Override
        protected List<String> getFieldOrder() {
            return Arrays.asList("pSendData", "dwSendDataLen", "byPicType", "byPicURL", "dwPicMangeNo",
                    "dwPicDisplayTime", "pSendAppendData", "dwSendAppendDataLen");
        }
    }

    /** 上传结果, sUrl 为图片 PID */
    class NET_DVR_UPLOAD_FILE_RET extends Structure {
        /**
         * The SDK writes the returned picture id into these 240 bytes.
         */
        public byte[] sUrl = new byte[240];

        @Override
        protected List<String> getFieldOrder() {
            return Arrays.asList("sUrl");
        }
    }

    class NET_DVR_ACS_EVENT_INFO extends Structure {
        /**
         * Card number, door number and employee number of the event.
         */
        public byte[] byCardNo = new byte[32];
        public int dwDoorNo;
        public int dwEmployeeNo;

        @Override
        protected List<String> getFieldOrder() {
            return Arrays.asList("byCardNo", "dwDoorNo", "dwEmployeeNo");
        }
    }

    /** 门禁报警 (lCommand 0x5002) */
    class NET_DVR_ACS_ALARM_INFO extends Structure {
        /**
         * Major and minor codes classify the event.
         */
        public int dwMajor;
        public int dwMinor;
        public HCNetSDK.NET_DVR_TIME struTime;
        public NET_DVR_ACS_EVENT_INFO struAcsEventInfo;
        /**
         * A raw pointer, not an inline structure; the temperature is read by building
         * NET_DVR_ACS_EVENT_INFO_EXTEND_V20 on this pointer.
         */
        public Pointer pAcsEventInfoExtendV20;

        @Override
        protected List<String> getFieldOrder() {
            return Arrays.asList("dwMajor", "dwMinor", "struTime", "struAcsEventInfo", "pAcsEventInfoExtendV20");
        }
    }

    /** 门禁报警扩展: 体温, 0 为未测温 */
    class NET_DVR_ACS_EVENT_INFO_EXTEND_V20 extends Structure {
        /**
         * A float reading, where 0 means no measurement was taken.
         */
        public float fCurrTemperature;

        @Override
        protected List<String> getFieldOrder() {
            return Arrays.asList("fCurrTemperature");
        }
    }

    class NET_VCA_DEV_INFO extends Structure {
        /**
         * Address of the device that took the snapshot.
         */
        public HCNetSDK.NET_DVR_IPADDR struDevIP;

        @Override
        protected List<String> getFieldOrder() {
            return Arrays.asList("struDevIP");
        }
    }

    class NET_VCA_FACESNAP_INFO_ALARM extends Structure {
        /**
         * Age and glasses attributes of the snapshot, one byte each.
         */
        public byte byAge;
        public byte byGlasses;
        public NET_VCA_DEV_INFO struDevInfo;

        @Override
        protected List<String> getFieldOrder() {
            return Arrays.asList("byAge", "byGlasses", "struDevInfo");
        }
    }

    class NET_VCA_HUMAN_ATTRIBUTE extends Structure {
        public byte bySex;
        /**
         * Name and certificate number are 32-byte arrays.
         */
        public byte[] byName = new byte[32];
        public byte[] byCertificateNumber = new byte[32];

        @Override
        protected List<String> getFieldOrder() {
            return Arrays.asList("bySex", "byName", "byCertificateNumber");
        }
    }

    class NET_VCA_BLACKLIST_INFO extends Structure {
        public NET_VCA_HUMAN_ATTRIBUTE struAttribute;

        @Override
        protected List<String> getFieldOrder() {
            return Arrays.asList("struAttribute");
        }
    }

    class NET_VCA_BLACKLIST_INFO_ALARM extends Structure {
        public NET_VCA_BLACKLIST_INFO struBlackListInfo;

        @Override
        protected List<String> getFieldOrder() {
            return Arrays.asList("struBlackListInfo");
        }
    }

    /** 人脸比对报警 (lCommand 0x2902) */
    class NET_VCA_FACESNAP_MATCH_ALARM extends Structure {
        /**
         * Similarity score of the match, as a float.
         */
        public float fSimilarity;
        public NET_VCA_FACESNAP_INFO_ALARM struSnapInfo;
        public NET_VCA_BLACKLIST_INFO_ALARM struBlackListInfo;
        /**
         * Mask and smile attributes, one byte each.
         */
        public byte byMask;
        public byte bySmile;

        @Override
        protected List<String> getFieldOrder() {
            return Arrays.asList("fSimilarity", "struSnapInfo", "struBlackListInfo", "byMask", "bySmile");
        }
    }

    /** 报警回调 */
    interface FMSGCallBack_V31 extends Callback {
        /**
         * The SDK calls this for each alarm; lCommand picks the structure pAlarmInfo points to and
         * dwBufLen gives its size. The Java callback object must stay strongly referenced while
         * registered, or JNA lets it be garbage-collected.
         */
        boolean invoke(int lCommand, HCNetSDK.NET_DVR_ALARMER pAlarmer, Pointer pAlarmInfo, int dwBufLen, Pointer pUser);
    }

    /** 长连接配置回调, dwType 0 为状态 */
    interface FRemoteConfigCallback extends Callback {
        /**
         * As with any JNA callback, the object passed in must stay referenced for the whole
         * session.
         */
        void invoke(int dwType, Pointer lpBuffer, int dwBufLen, Pointer pUserData);
    }

    /**
     * Error code for the last card operation.
     */
    int NET_DVR_GetCardLastError_Card();

    boolean NET_DVR_SetDVRMessageCallBack_V31(FMSGCallBack_V31 fMessageCallBack, Pointer pUser);

    /**
     * Arms alarm upload for a login and returns an alarm handle; the parameter structure is passed
     * by reference.
     */
    int NET_DVR_SetupAlarmChan_V41(int lUserID, NET_DVR_SETUPALARM_PARAM lpSetupParam);

    /**
     * Returns the handle taken by SendRemoteConfig, GetNextRemoteConfig and
     * SendWithRecvRemoteConfig; lpInBuffer holds a condition structure such as NET_DVR_CARD_COND,
     * with dwInBufferLen its byte length.
     */
    int NET_DVR_StartRemoteConfig(int lUserID, int dwCommand, Pointer lpInBuffer, int dwInBufferLen,
                                  FRemoteConfigCallback cbStateCallBack, Pointer pUserData);

    /**
     * Sends NET_DVR_FACE_PARAM_CTRL for face deletion; here the user id is a NativeLong, while
     * StartRemoteConfig takes it as an int.
     */
    boolean NET_DVR_RemoteControl(NativeLong lUserID, int dwCommand, NET_DVR_FACE_PARAM_CTRL lpInBuffer, int dwInBufferSize);
}
