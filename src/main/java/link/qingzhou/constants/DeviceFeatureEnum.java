package link.qingzhou.constants;

/**
 * 设备目前支持的特性 包括 人脸 刷卡 测温
 */
public enum DeviceFeatureEnum {
    /**
     * Each constant's feature string equals its own constant name.
     */
    CARD("CARD"), FACE("FACE"), TEMP("TEMP");
    private final String feature;
    DeviceFeatureEnum(String feature) { this.feature = feature; }
}
