/*
 * Gives names to the integer type codes passed to remote-configuration callbacks: 0 for status, 1
 * for progress and 2 for data.
 */
package link.qingzhou.core;

/**
 * 远程下发数据回调类型
 */
public enum NET_SDK_CALLBACK_TYPE {
    NET_SDK_CALLBACK_TYPE_STATUS(0), // 长连接配置时为配置状态返回值
    NET_SDK_CALLBACK_TYPE_PROGRESS(1), // 长连接配置时为进度返回值
    NET_SDK_CALLBACK_TYPE_DATA(2); // 长连接配置时为配置数据返回值

    public final int value;
    private NET_SDK_CALLBACK_TYPE(int value){
        this.value = value;
    }

    /**
     * Searches the three constants in order and returns null for any code other than 0, 1 or 2.
     */
    public static NET_SDK_CALLBACK_TYPE getByValue(int value) {
        final NET_SDK_CALLBACK_TYPE[] arr = NET_SDK_CALLBACK_TYPE.values();
        for (int i = 0; i < arr.length; i++) {
            if (arr[i].value == value) {
                return arr[i];
            }
        }
        return null;
    }
}
