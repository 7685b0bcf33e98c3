/*
 * Keeps the default face's device address and local file path in shared static fields, which stay
 * null until assigned.
 */
package link.qingzhou.constant;

/**
 * 默认人脸: 设备取图的地址与本地缓存文件, 由人脸同步 (SynDataService) 填写
 */
public class BaseFace {
    public static String DEFAULT_FACE;
    public static String DEFAULT_FACE_PATH;

    public static String getDefaultFace() {
        return DEFAULT_FACE;
    }
}
