/*
 * Uploads one face picture with its person metadata to a device through a native SDK bound by JNA.
 * faceupload opens an upload session and returns a handle. uploadSend pushes the picture and an
 * XML block on that handle. getUploadState is then polled, getUploadResult reads the picture ID
 * the device assigned, and NET_DVR_UploadClose ends the session. Each native struct is filled in
 * Java, written to native memory and passed by pointer.
 */
package link.qingzhou.util;

import com.sun.jna.Pointer;
import com.sun.jna.ptr.IntByReference;

import java.io.ByteArrayInputStream;

import link.qingzhou.bo.UserFaceBO;
import link.qingzhou.core.HCNetSDK;
import link.qingzhou.core.HCNetSDKExt;
import link.qingzhou.entity.UserForDeviceDO;
import link.qingzhou.service.HkNetDeviceService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UploadFaceUtil {
    /**
     * The logger uses HkNetDeviceService's class as its name, so these messages appear under that
     * category.
     */
    private static final Logger logger = LoggerFactory.getLogger(HkNetDeviceService.class);
    private HCNetSDKExt hcNetSDK;

    public UploadFaceUtil(HCNetSDKExt hcNetSDK) {
        this.hcNetSDK = hcNetSDK;
    }

    public int faceupload(int lUserID, String strFDID) {
        HCNetSDKExt.NET_DVR_FACELIB_COND struInput = new HCNetSDKExt.NET_DVR_FACELIB_COND();
        struInput.dwSize = struInput.size();
        struInput.byConcurrent = 0;
        struInput.byCustomFaceLibID = 0;
        struInput.byCover = 1;
        struInput.szFDID = new byte[256];
        // szFDID is a zero-padded 256-byte buffer. An ID whose bytes exceed 256 makes arraycopy
        // throw.
        System.arraycopy(strFDID.getBytes(), 0, struInput.szFDID, 0, strFDID.getBytes().length);
        // write() copies the Java field values into native memory. Without it, the pointer would
        // expose memory the SDK never sees filled.
        struInput.write();
        Pointer m_pFaceLibCond = struInput.getPointer();
        // Returns the session handle, or -1 on failure. Every later method in this class takes
        // this handle.
        int m_lUploadHandle = hcNetSDK.NET_DVR_UploadFile_V40(lUserID, 39, m_pFaceLibCond, struInput.size(), null, null, 0);
        if (m_lUploadHandle == -1) {
            logger.error("上传失败！，错误码为" + hcNetSDK.NET_DVR_GetLastError());
        } else {
            logger.info("上传成功！");
        }
        return m_lUploadHandle;
    }

    /**
     * Returns false if the picture cannot be prepared or the send fails. The XML uses the user and
     * face IDs from userFaceBO and the name from userForDeviceDO.
     */
    public boolean uploadSend(int m_lUploadHandle, UserFaceBO userFaceBO, UserForDeviceDO userForDeviceDO) {
        int picdataLength = 0, xmldataLength = 0;

        HCNetSDK.BYTE_ARRAY ptrpicByte = setFile(userFaceBO.getUserfaceImg());
        if (ptrpicByte == null) {
            return false;
        }
        HCNetSDK.BYTE_ARRAY ptrxmlByte = xmlToByte(userFaceBO.getUserId(), userForDeviceDO.getName(), userFaceBO.getId());

        picdataLength = ptrpicByte.byValue.length;
        xmldataLength = ptrxmlByte.byValue.length;

        HCNetSDKExt.NET_DVR_SEND_PARAM_IN struSendParam = new HCNetSDKExt.NET_DVR_SEND_PARAM_IN();

        struSendParam.byPicType = 1;
        struSendParam.dwPicMangeNo = 0;
        struSendParam.dwPicDisplayTime = 0;
        struSendParam.byPicURL = 0;
        struSendParam.pSendData = ptrpicByte.getPointer();
        struSendParam.dwSendDataLen = picdataLength;
        struSendParam.pSendAppendData = ptrxmlByte.getPointer();
        struSendParam.dwSendAppendDataLen = xmldataLength;
        // The struct must be written after both data pointers and lengths are set, so the SDK
        // reads the final values.
        struSendParam.write();
        Pointer m_pSendParam = struSendParam.getPointer();
        int sendResult = hcNetSDK.NET_DVR_UploadSend(m_lUploadHandle, m_pSendParam, null);
        if (sendResult == -1) {
            logger.error("发送数据失败！，错误码为" + hcNetSDK.NET_DVR_GetLastError());
            return false;
        } else {
            logger.info("发送数据成功！");
        }
        return true;
    }

    /**
     * Fetches the picture, compresses it toward 200 KB, and wraps it in a native buffer of exactly
     * its length. The null check comes after compression because compressPicForScale returns null
     * input unchanged.
     */
    public HCNetSDK.BYTE_ARRAY setFile(String url) {
        byte[] hkFaceByte = FileUtils.getHkFaceByte(url);
        hkFaceByte = PicUtils.compressPicForScale(hkFaceByte, 200,"0");
        if (hkFaceByte == null) {
            logger.warn("人脸数据异常：{}", url);
            return null;
        }
        ByteArrayInputStream picfile = new ByteArrayInputStream(hkFaceByte);
        int picdataLength = 0;
        HCNetSDK.BYTE_ARRAY ptrpicByte = null;
        picdataLength = picfile.available();
        if (picdataLength < 0) {
            logger.error("文件大小 < 0");
            return null;
        }
        // Compression can stop early on an exception, so a result above 204800 bytes is still
        // possible and is rejected here.
        if (picdataLength > 200 * 1024) {
            logger.error("文件大小 >200kb");
            return null;
        }
        ptrpicByte = new HCNetSDK.BYTE_ARRAY(picdataLength);
        picfile.read(ptrpicByte.byValue, 0, ptrpicByte.byValue.length);
        ptrpicByte.write();
        return ptrpicByte;
    }

    /**
     * Builds the append-data XML. certificateNumber joins both IDs, so user 12 with face 34 gives
     * U12F34. A null name is escaped to null and appears as the text "null".
     */
    public HCNetSDK.BYTE_ARRAY xmlToByte(Long id, String name, Long faceId) {
        String strContext = "<FaceAppendData>\n" +
                "    <bornTime>2019-01-01</bornTime>\n" +
                "    <name>" + escapeXml(name) + "</name>\n" +
                "<certificateType>other</certificateType>\n" +
                "<certificateNumber>U" + id + "F" + faceId + "</certificateNumber>\n" +
                "    <PersonInfoExtendList>\n" +
                "        <PersonInfoExtend>\n" +
                "            <id>1</id>\n" +
                "            <enable>true</enable>\n" +
                "            <name>face_id</name>\n" +
                "            <value>" + faceId + "</value>\n" +
                "        </PersonInfoExtend>\n" +
                "        <PersonInfoExtend>\n" +
                "            <id>2</id>\n" +
                "            <enable>true</enable>\n" +
                "            <name>user_id</name>\n" +
                "            <value>" + id + "</value>\n" +
                "        </PersonInfoExtend>\n" +
                "    </PersonInfoExtendList>\n" +
                "</FaceAppendData>";
        // getBytes() uses the platform default charset, so non-ASCII names are encoded according
        // to the JVM's setting.
        byte[] strByte = strContext.getBytes();
        ByteArrayInputStream strContextInput = new ByteArrayInputStream(strByte);
        int datasize = strContextInput.available();
        HCNetSDK.BYTE_ARRAY ptrByte = new HCNetSDK.BYTE_ARRAY(datasize);
        strContextInput.read(ptrByte.byValue, 0, ptrByte.byValue.length);
        ptrByte.write();
        return ptrByte;
    }

    // Escapes XML special characters so the value cannot alter the document structure
    private static String escapeXml(String text) {
        // "&" is replaced first so the entities added by the later replacements are not escaped
        // again. For example, "a<b" becomes "a&lt;b".
        if (text == null) {
            return null;
        }
        return text.replace("&", "&amp;")
                .replace("<", "&lt;")
                .replace(">", "&gt;")
                .replace("\"", "&quot;")
                .replace("'", "&apos;");
    }

    /**
     * Each call waits 500 ms before querying, so a caller looping on it polls at that rate. The
     * log messages treat 1 as finished and 2 as still uploading, and the progress value is read
     * from the IntByReference.
     */
    public int getUploadState(int m_lUploadHandle) throws InterruptedException {
        Thread.sleep(500);
        IntByReference ptrUploadState = new IntByReference(0);
        int state = hcNetSDK.NET_DVR_GetUploadState(m_lUploadHandle, ptrUploadState.getPointer());
        switch (state) {
            case -1:
                logger.error("获取文件上传的进度和状态失败！，错误码为" + hcNetSDK.NET_DVR_GetLastError());
                break;
            case 1:
                logger.info("progress = " + ptrUploadState.getValue());
                logger.info("获取文件上传的进度和状态成功！");
                break;
            case 2:
                logger.info("正在上传!!!!  progress = " + ptrUploadState.getValue());
                break;
            default:
                logger.error("获取文件上传的进度和状态失败！，接口返回值为 = " + state);
                logger.error("获取文件上传的进度和状态失败！，错误码为" + hcNetSDK.NET_DVR_GetLastError());
                break;
        }
        return state;
    }

    public String getUploadResult(int m_lUploadHandle) {
        String picID = null;
        HCNetSDKExt.NET_DVR_UPLOAD_FILE_RET struFileRet = new HCNetSDKExt.NET_DVR_UPLOAD_FILE_RET();
        // The empty struct is written first so the native buffer handed to the SDK starts zeroed.
        struFileRet.write();
        if (!hcNetSDK.NET_DVR_GetUploadResult(m_lUploadHandle, struFileRet.getPointer(), struFileRet.size())) {
            System.out.println("获取结果信息失败！，错误码为" + hcNetSDK.NET_DVR_GetLastError());
        } else {
            struFileRet.read();
            //获取图片PicID
            picID = (new String(struFileRet.sUrl)).trim();
            logger.info("图片上传成功 PicID:" + picID);
        }
        return picID;
    }


    /**
     * This should be called once the result has been read, to release the session that faceupload
     * opened.
     */
    public boolean NET_DVR_UploadClose(int m_lUploadHandle){
        return hcNetSDK.NET_DVR_UploadClose(m_lUploadHandle);
    }
}
