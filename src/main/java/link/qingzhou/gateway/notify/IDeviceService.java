package link.qingzhou.gateway.notify;

import java.util.List;

import link.qingzhou.dto.CacheUserAndDeviceUserModel;
import link.qingzhou.entity.DeviceDO;
import link.qingzhou.entity.UserFaceDO;
import link.qingzhou.entity.UserForDeviceDO;

/**
 * 定义接口IDeviceService
 */
public interface IDeviceService {

    /**
     * 获取设备能力
     *
     * @param deviceDO
     * @return {@link String}
     */
    String getDeviceAbility(DeviceDO deviceDO);

    /**
     * 获取设备信息
     *
     * @param deviceInfo
     * @return int
     */
    int getDeviceInfo(DeviceDO deviceInfo);

    /**
     * 激活设备
     *
     * @param deviceInfo
     * @return boolean
     */
    boolean activeDevice(DeviceDO deviceInfo);

    /**
     * 注销设备
     *
     * @param deviceInfo
     * @return boolean
     */
    boolean logout(DeviceDO deviceInfo);

    /**
     * 添加用户
     *
     * @param deviceInfo
     * @param deviceUserForDeviceDOList
     * @return boolean
     */
    boolean addUser(DeviceDO deviceInfo, List<UserForDeviceDO> deviceUserForDeviceDOList);

    /**
     * 批量修改设备下用户
     *
     * @param deviceInfo
     * @param cacheUserAndDeviceUserModelList 设备用户对象{@link CacheUserAndDeviceUserModel}
     * @return boolean
     */
    boolean changeUser(DeviceDO deviceInfo, List<CacheUserAndDeviceUserModel> cacheUserAndDeviceUserModelList);

    /**
     * 获取用户信息
     *
     * @param deviceInfo
     * @param deviceUserForDeviceDO
     * @return {@link UserForDeviceDO}
     */
    UserForDeviceDO getUserInfo(DeviceDO deviceInfo, UserForDeviceDO deviceUserForDeviceDO);

    /**
     * 获取所有用户
     *
     * @param deviceInfo
     * @return {@link List< UserForDeviceDO>}
     */
    List<UserForDeviceDO> getAllUser(DeviceDO deviceInfo);


    /**
     * 删除用户
     *
     * @param deviceInfo
     * @param deviceUserForDeviceDOList
     * @return boolean
     */
    boolean delUser(DeviceDO deviceInfo, List<UserForDeviceDO> deviceUserForDeviceDOList);

    /**
     * 根据用户的cardType设置Device的CardType
     *
     * @param deviceInfo
     * @param deviceUserForDeviceDOList
     * @param isDel
     * @return boolean
     */
    boolean setCardType(DeviceDO deviceInfo, List<UserForDeviceDO> deviceUserForDeviceDOList, boolean isDel);

    /**
     * 添加人脸
     *
     * @param deviceInfo
     * @param deviceUserFaceDOList
     * @return boolean
     */
    boolean saveFace(DeviceDO deviceInfo, List<UserFaceDO> deviceUserFaceDOList);

    /**
     * 获取指定用户的人脸信息
     *
     * @param deviceInfo
     * @param deviceUserForDeviceDO
     * @return {@link UserFaceDO}
     */
    UserFaceDO getUserFaceInfo(DeviceDO deviceInfo, UserForDeviceDO deviceUserForDeviceDO);

    /**
     * 获取所有用户的人脸
     *
     * @param deviceInfo
     * @return {@link List< UserFaceDO>}
     */
    List<UserFaceDO> getAllUserFace(DeviceDO deviceInfo);

    /**
     * 删除人脸
     *
     * @param deviceInfo
     * @param deviceUserFaceDOList
     * @return boolean
     */
    boolean delFace(DeviceDO deviceInfo, List<UserFaceDO> deviceUserFaceDOList);

    /**
     * 校验用户+设备用户结构是否同步
     *
     * @param userForDeviceDO
     * @param deviceUserForDeviceDO
     * @return boolean
     */
    boolean checkCacheUserAndDeviceUserByDevice(UserForDeviceDO userForDeviceDO, UserForDeviceDO deviceUserForDeviceDO);

    /**
     * 获取设备最新详情
     *
     * @param deviceDO
     * @return {@link DeviceDO}
     */
    DeviceDO getDeviceDetail(DeviceDO deviceDO);

    /**
     * 打开门
     *
     * @param deviceDO
     * @param door
     * @return boolean
     */
    boolean openDoor(DeviceDO deviceDO, int door);

    /**
     * 设置时间
     *
     * @param deviceDO
     * @return boolean
     */
    boolean setTime(DeviceDO deviceDO);
}
