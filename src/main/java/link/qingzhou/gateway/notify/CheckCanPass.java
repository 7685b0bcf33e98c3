package link.qingzhou.gateway.notify;

import link.qingzhou.entity.UserForDeviceDO;

/**
 * 定义接口CheckCanPass —>判断是否允许通行接口
 */
public interface CheckCanPass {

    /**
     * 校验的真正动作
     *
     * @param userForDeviceDO
     * @param deviceId
     * @return boolean
     */
    boolean checkCanpass(UserForDeviceDO userForDeviceDO, long deviceId);
}
