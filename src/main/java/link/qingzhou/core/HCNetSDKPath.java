/*
 * Works out once, when the class loads, where the native network SDK library is, based on the
 * working directory, the OS name and whether PropertyUtil reports a development environment. On
 * Windows the path is the HK-ACCESS-CONTROL/HCNetSDK/win64 DLL in both cases. On Linux it is
 * HK-ACCESS-CONTROL/HCNetSDK/linux64 in development and lib/HCNetSDK/linux64 otherwise, and that
 * directory is also stored in linuxSDKBasePath. The finished path is URL-decoded into dllPath.
 */
package link.qingzhou.core;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

import link.qingzhou.commons.utils.PropertyUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HCNetSDKPath {
    private static final Logger logger = LoggerFactory.getLogger(HCNetSDKPath.class);
    public static String dllPath;
    /**
     * Left null on Windows, because it is only assigned in the non-Windows branches.
     */
    public static String linuxSDKBasePath;

    static {
        String os = System.getProperties().getProperty("os.name");
        String libPath = System.getProperty("user.dir");
        logger.info("===>>sdk环境：系统：{}， 是否开发环境{}", os, PropertyUtil.isDev());
        if (PropertyUtil.isDev()) {
            if(os.toLowerCase().startsWith("win")) {
                libPath = libPath + File.separator + "HK-ACCESS-CONTROL" + File.separator + "HCNetSDK" + File.separator + "win64" + File.separator + "HCNetSDK.dll";
            } else {
                linuxSDKBasePath = libPath + File.separator + "HK-ACCESS-CONTROL" + File.separator + "HCNetSDK" + File.separator + "linux64";
                libPath = libPath + File.separator + "HK-ACCESS-CONTROL" + File.separator + "HCNetSDK" + File.separator + "linux64" + File.separator + "libhcnetsdk.so";
            }
        } else {
            // 服务器端
            if(os.toLowerCase().startsWith("win")) {
                libPath = libPath + File.separator + "HK-ACCESS-CONTROL" + File.separator + "HCNetSDK" + File.separator + "win64" + File.separator + "HCNetSDK.dll";
            } else {
                linuxSDKBasePath = libPath + File.separator + "lib" + File.separator + "HCNetSDK" + File.separator + "linux64";
                libPath = libPath + File.separator + "lib" + File.separator + "HCNetSDK" + File.separator + "linux64" + File.separator + "libhcnetsdk.so";
            }

        }

        try {
            // URL-decoding turns sequences such as "%20" into spaces, and it also turns "+" into a
            // space.
            dllPath = URLDecoder.decode(libPath, "utf-8");
        } catch (UnsupportedEncodingException e) {
            // If this branch runs, dllPath stays null.
            e.printStackTrace();
        }
        logger.info("==>>kh_dllPath = {}", dllPath);
        logger.info("==>>kh_linuxSDKBasePath = {}", linuxSDKBasePath);
    }
}
