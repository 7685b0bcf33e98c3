package link.qingzhou.device.service;

import java.util.List;

import link.qingzhou.bo.UserForDeviceBO;
import link.qingzhou.entity.DeviceDO;
import link.qingzhou.entity.UserForDeviceDO;
import link.qingzhou.entity.UserLocationDO;

/**
 * @ClassName UserService
 * @Description 用户服务
 **/
public interface UserService {


    /**
     * 获取适合下发的人员信息 所有设备
     * @param userId 用户id
     */
    List<DeviceDO> checkUserToDevice(Long userId);

    /**
     * Same parameter and return types as checkUserToDevice(Long userId). Any further contract
     * is left to implementations.
     */
    List<DeviceDO> checkUserToDeviceByIot(Long userId);

    /**
     * 判断用户是否能下发到设备
     * @param userForDeviceDO
     * @param deviceDO
     */
    Boolean checkUserToDevice(UserForDeviceDO userForDeviceDO, DeviceDO deviceDO);

    /**
     * 获取位置不适合设备的人员信息
     * @param locationIds 位置id
     */
    List<DeviceDO> checkLocationToDevice(List<Long> locationIds);

    /**
     * 更新用戶位置信息且返回最新位置
     * @param userForDeviceBO 用户信息
     */
    UserLocationDO checkUserLocation(UserForDeviceBO userForDeviceBO);

    /**
     * 更新所有人位置信息
     * @param userForDeviceDOList 用戶信息
     */
    List<UserLocationDO> checkAllUserLocation(List<UserForDeviceDO> userForDeviceDOList);
}
