/*
 * Two device features, card and face, each storing its own name as a string.
 */
package link.qingzhou.gateway.constant;

public enum DeviceFeatureEnum {
    CARD("CARD"),
    FACE("FACE");

    DeviceFeatureEnum(String feature){
        this.feature = feature;
    }

    private final String feature;
}
