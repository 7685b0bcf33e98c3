/*
 * Declares through JNA the network SDK functions and C structures the Java code calls. Each
 * Structure subclass names its fields in getFieldOrder, and JNA lays them out in native memory in
 * exactly that order, so field order, types and array lengths must match the native definitions or
 * every later field is read at the wrong offset. The login call returns a user id that the config,
 * XML, gateway and upload calls take as lUserID. Upload and remote-config calls hand back a
 * separate handle used by their follow-up calls until it is closed.
 */
package link.qingzhou.core;

import com.sun.jna.Library;
import com.sun.jna.NativeLong;
import com.sun.jna.Pointer;
import com.sun.jna.Structure;
import com.sun.jna.ptr.IntByReference;

import java.util.Arrays;
import java.util.List;

/**
 * JNA 映射: 设备网络 SDK (libhcnetsdk) 的通用部分, 只含本项目用到的函数与结构体.
 * 门禁/人脸/报警部分见 {@link HCNetSDKExt}.
 */
public interface HCNetSDK extends Library {

    /** 定长字节缓冲 */
    class BYTE_ARRAY extends Structure {
        /**
         * The length is fixed by the constructor argument; JNA maps the array inline with that
         * many bytes.
         */
        public byte[] byValue;

        public BYTE_ARRAY(int iLen) {
            byValue = new byte[iLen];
        }

        @Override
        protected List<String> getFieldOrder() {
            return Arrays.asList("byValue");
        }
    }

    /** 登录参数 */
    class NET_DVR_USER_LOGIN_INFO extends Structure {
        /**
         * Text goes into fixed byte arrays; their lengths are part of the native layout, so a
         * value cannot be longer than the array.
         */
        public byte[] sDeviceAddress = new byte[129];
        public short wPort;
        public byte[] sUserName = new byte[64];
        public byte[] sPassword = new byte[64];
        public int bUseAsynLogin;

        @Override
        protected List<String> getFieldOrder() {
            return Arrays.asList("sDeviceAddress", "wPort", "sUserName", "sPassword", "bUseAsynLogin");
        }
    }

    /** 登录时设备返回的信息 */
    class NET_DVR_DEVICEINFO_V40 extends Structure {
        /**
         * The SDK writes the device serial number here as raw bytes during login.
         */
        public byte[] sSerialNumber = new byte[48];

        @Override
        protected List<String> getFieldOrder() {
            return Arrays.asList("sSerialNumber");
        }
    }

    /** SDK 组件所在目录 */
    class NET_DVR_LOCAL_SDK_PATH extends Structure {
        public byte[] sPath = new byte[256];

        @Override
        protected List<String> getFieldOrder() {
            return Arrays.asList("sPath");
        }
    }

    /** 设备时间 */
    class NET_DVR_TIME extends Structure {
        public int dwYear;
        public int dwMonth;
        public int dwDay;
        public int dwHour;
        public int dwMinute;
        public int dwSecond;

        /** yyyy/MM/dd HH:mm:ss, 可由 new Date(String) 解析 */
        public String toStringTime() {
            // Each part is zero-padded, so month 3 and second 5 print as 03 and 05.
            return String.format("%04d/%02d/%02d %02d:%02d:%02d", dwYear, dwMonth, dwDay, dwHour, dwMinute, dwSecond);
        }

        @Override
        protected List<String> getFieldOrder() {
            return Arrays.asList("dwYear", "dwMonth", "dwDay", "dwHour", "dwMinute", "dwSecond");
        }
    }

    /** 卡有效期的起止时间 */
    class NET_DVR_TIME_EX extends Structure {
        /**
         * Year takes two bytes and each other part one signed byte; month, day, hour, minute and
         * second values all fit below 127.
         */
        public short wYear;
        public byte byMonth;
        public byte byDay;
        public byte byHour;
        public byte byMinute;
        public byte bySecond;

        @Override
        protected List<String> getFieldOrder() {
            return Arrays.asList("wYear", "byMonth", "byDay", "byHour", "byMinute", "bySecond");
        }
    }

    /** 卡有效期 */
    class NET_DVR_VALID_PERIOD_CFG extends Structure {
        public byte byEnable;
        /**
         * Nested structures are laid out inline, not as pointers.
         */
        public NET_DVR_TIME_EX struBeginTime;
        public NET_DVR_TIME_EX struEndTime;

        @Override
        protected List<String> getFieldOrder() {
            return Arrays.asList("byEnable", "struBeginTime", "struEndTime");
        }
    }

    class NET_DVR_IPADDR extends Structure {
        public byte[] sIpV4 = new byte[16];

        @Override
        protected List<String> getFieldOrder() {
            return Arrays.asList("sIpV4");
        }
    }

    class NET_DVR_ETHERNET_V30 extends Structure {
        public NET_DVR_IPADDR struDVRIP;
        public byte[] byMACAddr = new byte[6];

        @Override
        protected List<String> getFieldOrder() {
            return Arrays.asList("struDVRIP", "byMACAddr");
        }
    }

    /** 网络配置 (命令 1000) */
    class NET_DVR_NETCFG_V30 extends Structure {
        public int dwSize;
        /**
         * Two Ethernet structures are stored back to back inside this structure.
         */
        public NET_DVR_ETHERNET_V30[] struEtherNet = new NET_DVR_ETHERNET_V30[2];

        @Override
        protected List<String> getFieldOrder() {
            return Arrays.asList("dwSize", "struEtherNet");
        }
    }

    class NET_DVR_IPDEVINFO extends Structure {
        public int dwEnable;
        public NET_DVR_IPADDR struIP;

        @Override
        protected List<String> getFieldOrder() {
            return Arrays.asList("dwEnable", "struIP");
        }
    }

    /** IP 通道配置 (命令 1048) */
    class NET_DVR_IPPARACFG extends Structure {
        public int dwSize;
        /**
         * Room for 32 IP devices, laid out inline.
         */
        public NET_DVR_IPDEVINFO[] struIPDevInfo = new NET_DVR_IPDEVINFO[32];

        @Override
        protected List<String> getFieldOrder() {
            return Arrays.asList("dwSize", "struIPDevInfo");
        }
    }

    class NET_DVR_CARD_RIGHT_PLAN extends Structure {
        public short[] wRightPlan = new short[4];

        @Override
        protected List<String> getFieldOrder() {
            return Arrays.asList("wRightPlan");
        }
    }

    /** 卡参数 (命令 2179, 按 dwModifyParamType 掩码修改) */
    class NET_DVR_CARD_CFG_V50 extends Structure {
        public int dwSize;
        /**
         * A bit mask telling the SDK which of the following card fields to change.
         */
        public int dwModifyParamType;
        public byte[] byCardNo = new byte[32];
        public byte byCardValid;
        public byte byCardType;
        public byte byLeaderCard;
        public byte[] byDoorRight = new byte[32];
        public NET_DVR_VALID_PERIOD_CFG struValid;
        public byte[] byCardPassword = new byte[8];
        /**
         * Four plan structures of four shorts each, stored inline.
         */
        public NET_DVR_CARD_RIGHT_PLAN[] wCardRightPlan = new NET_DVR_CARD_RIGHT_PLAN[4];
        public int dwMaxSwipeTime;
        public int dwSwipeTime;
        public int dwEmployeeNo;
        public byte[] byName = new byte[32];

        @Override
        protected List<String> getFieldOrder() {
            return Arrays.asList("dwSize", "dwModifyParamType", "byCardNo", "byCardValid", "byCardType", "byLeaderCard",
                    "byDoorRight", "struValid", "byCardPassword", "wCardRightPlan", "dwMaxSwipeTime", "dwSwipeTime",
                    "dwEmployeeNo", "byName");
        }
    }

    /** ISAPI 透传: 请求 */
    class NET_DVR_XML_CONFIG_INPUT extends Structure {
        public int dwSize;
        /**
         * Points to native memory holding the request URL; dwRequestUrlLen gives its byte length,
         * and the input buffer pair works the same way.
         */
        public Pointer lpRequestUrl;
        public int dwRequestUrlLen;
        public Pointer lpInBuffer;
        public int dwInBufferSize;

        @Override
        protected List<String> getFieldOrder() {
            return Arrays.asList("dwSize", "lpRequestUrl", "dwRequestUrlLen", "lpInBuffer", "dwInBufferSize");
        }
    }

    /** ISAPI 透传: 应答 */
    class NET_DVR_XML_CONFIG_OUTPUT extends Structure {
        public int dwSize;
        /**
         * The caller supplies both output buffers and their sizes; the SDK writes the reply and
         * the status into them.
         */
        public Pointer lpOutBuffer;
        public int dwOutBufferSize;
        public Pointer lpStatusBuffer;
        public int dwStatusSize;

        @Override
        protected List<String> getFieldOrder() {
            return Arrays.asList("dwSize", "lpOutBuffer", "dwOutBufferSize", "lpStatusBuffer", "dwStatusSize");
        }
    }

    /** 报警设备 */
    class NET_DVR_ALARMER extends Structure {
        public byte[] sDeviceIP = new byte[128];
        public byte[] byMacAddr = new byte[6];

        @Override
        protected List<String> getFieldOrder() {
            return Arrays.asList("sDeviceIP", "byMacAddr");
        }
    }

    boolean NET_DVR_Init();

    boolean NET_DVR_SetSDKInitCfg(int enumType, Pointer lpInBuff);

    int NET_DVR_GetLastError();

    /**
     * Returns the login id as a NativeLong; other calls take it as lUserID.
     */
    NativeLong NET_DVR_Login_V40(Pointer pLoginInfo, Pointer lpDeviceInfo);

    boolean NET_DVR_Logout_V30(NativeLong lUserID);

    /**
     * The SDK writes up to dwOutBufferSize bytes into lpOutBuffer and stores the count it wrote in
     * lpBytesReturned.
     */
    boolean NET_DVR_GetDVRConfig(NativeLong lUserID, int dwCommand, NativeLong lChannel, Pointer lpOutBuffer,
                                 int dwOutBufferSize, IntByReference lpBytesReturned);

    /**
     * Here the user id and channel are plain ints, while GetDVRConfig takes them as NativeLong.
     */
    boolean NET_DVR_SetDVRConfig(int lUserID, int dwCommand, int lChannel, Pointer lpInBuffer, int dwInBufferSize);

    /**
     * lHandle is the handle returned when a remote-config session starts; NET_DVR_StopRemoteConfig
     * closes it.
     */
    boolean NET_DVR_SendRemoteConfig(int lHandle, int dwDataType, Pointer pSendBuf, int dwBufSize);

    int NET_DVR_SendWithRecvRemoteConfig(int lHandle, Pointer lpInBuff, int dwInBuffSize, Pointer lpOutBuff,
                                         int dwOutBuffSize, IntByReference dwOutDataLen);

    int NET_DVR_GetNextRemoteConfig(int lHandle, Pointer lpOutBuff, int dwOutBuffSize);

    boolean NET_DVR_StopRemoteConfig(int lHandle);

    /**
     * JNA passes both Structure arguments by reference, writing their fields before the call and
     * reading them back afterwards.
     */
    boolean NET_DVR_STDXMLConfig(int lUserID, NET_DVR_XML_CONFIG_INPUT lpInputParam, NET_DVR_XML_CONFIG_OUTPUT lpOutputParam);

    boolean NET_DVR_ControlGateway(int lUserID, int lGatewayIndex, int dwStaic);

    /**
     * Returns an upload handle that UploadSend, GetUploadState and GetUploadResult take, and that
     * UploadClose releases.
     */
    int NET_DVR_UploadFile_V40(int lUserID, int dwUploadType, Pointer lpInBuffer, int dwInBufferSize, String sFileName,
                               Pointer lpOutBuffer, int dwOutBufferSize);

    int NET_DVR_UploadSend(int lUploadHandle, Pointer pstruSendParamIN, Pointer lpOutBuffer);

    /**
     * Writes the upload progress through pProgress.
     */
    int NET_DVR_GetUploadState(int lUploadHandle, Pointer pProgress);

    boolean NET_DVR_GetUploadResult(int lUploadHandle, Pointer lpOutBuffer, int dwOutBufferSize);

    boolean NET_DVR_UploadClose(int lUploadHandle);
}
