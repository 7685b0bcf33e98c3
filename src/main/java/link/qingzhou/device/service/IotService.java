package link.qingzhou.device.service;

import java.util.List;

import link.qingzhou.entity.DeviceDO;
import link.qingzhou.entity.UserFaceDO;
import link.qingzhou.entity.UserForDeviceDO;

/**
 * Callback messages are handled either by one user id or by a list of user ids. User and face
 * operations each take the target device list and report their outcome as a boolean.
 * iotChangeGuardRules takes no arguments, so the rules to apply are not passed in by the caller.
 */
public interface IotService {
    /**
     * 处理回调消息
     */
    void iotMessageHandle(String topic, Long userId);

    /**
     * 处理回调消息
     */
    void iotMessageHandle(String topic, List<Long> userIds);

    /**
     * 处理回调消息(异步)
     */
    void iotMessageAsyncHandle(String topic,Long userId, List<DeviceDO> devices);

    /**
     * 发送消息
     */
    void addIotMessage(String topic, List<Long> userIds);

    /**
     * 删除用户
     */
    boolean iotDelUser(UserForDeviceDO user, List<DeviceDO> devices);

    /**
     * 添加用户
     */
    boolean iotAddUser(UserForDeviceDO user, List<DeviceDO> devices);

    /**
     * 修改用户
     */
    boolean iotChangeUser(UserForDeviceDO user, List<DeviceDO> devices);

    /**
     * 删除人脸
     */
    boolean iotDelUserFace(UserFaceDO userFace, List<DeviceDO> devices);

    /**
     * 添加人脸
     */
    boolean iotAddUserFace(UserFaceDO userFace, List<DeviceDO> devices);

    /**
     * 修改人脸
     */
    boolean iotChangeUserFace(UserFaceDO userFace, List<DeviceDO> devices);

    /**
     * 检查用户数据
     */
    boolean checkUserData(UserForDeviceDO user,UserForDeviceDO oldUser, List<DeviceDO> devices);

    /**
     * 检查用户人脸数据
     */
    boolean checkUserFaceData(UserFaceDO userFace, List<DeviceDO> devices);

    /**
     * 修改规则
     */
    void iotChangeGuardRules();


}
