/*
 * Four device event kinds, each fixed to an integer code from 1 to 4.
 */
package link.qingzhou.gateway.constant;

public enum DeviceEventEnum {
    USER_PASS(1),
    USER_CHANGE(2),
    FACE_CHANGE(3),
    USER_GET(4);
    DeviceEventEnum(int type){
        this.type = type;
    }

    private final int type;
}
