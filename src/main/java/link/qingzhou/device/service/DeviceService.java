/*
 * Declares the device operations implemented elsewhere, covering install, activation, logout, user
 * and face checks against cached data, configuration sync, and lookups of models, factories and
 * types.
 */
package link.qingzhou.device.service;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import link.qingzhou.commons.error.BusinessException;
import link.qingzhou.entity.DeviceDO;
import link.qingzhou.entity.DeviceFactoryDO;
import link.qingzhou.entity.DeviceModelDO;
import link.qingzhou.entity.DeviceTypeDO;
import link.qingzhou.entity.DoorDO;
import link.qingzhou.entity.UserFaceDO;
import link.qingzhou.entity.UserForDeviceDO;

public interface DeviceService {
    //激活设备
    boolean installDevice(DeviceDO deviceDO) throws BusinessException;

    List<DeviceDO> selectAllDevice();

    /**
     * The online monitor in DeviceManageService calls this when a device answers ping again. A
     * true result there triggers cache and guard-rule sync, and false sets the device back
     * offline.
     */
    boolean activationDevice(DeviceDO deviceDO);
    int getDeviceInfo(DeviceDO deviceDO,String model,String version);

    List<DeviceModelDO> getDeviceModel();

    boolean setGatewaySchoolInfo(String mac,Long schoolId,Long locationCodeId) throws BusinessException;

    /**
     * The online monitor calls this when a device stored as online stops answering ping, and it
     * ignores the boolean result.
     */
    boolean logoutDevice(DeviceDO deviceDO);

    boolean checkUser(DeviceDO deviceDO, UserForDeviceDO userForDeviceDO, UserForDeviceDO userForCacheDO);

    boolean checkFace(DeviceDO deviceDO, UserFaceDO userFaceDO);

    boolean checkDeviceAndCache(DeviceDO deviceDO);

    boolean checkDeviceAndCacheNotContrast(DeviceDO deviceDO);

    /**
     * Two overloads: this one takes a list of GuardRuleService.AcrState values, and the other
     * takes a list of user ids.
     */
    boolean changeCardType(List<DeviceDO> deviceDOList, boolean isWhiteList, List<GuardRuleService.AcrState> acrStateList);

    boolean changeCardType(List<DeviceDO> deviceDOList, List<Long> userIds, boolean isWhiteList);

    List<DeviceFactoryDO> selectAllDeviceFactory();

    List<DeviceTypeDO> getDeviceType();

    boolean checkCacheUserAndDeviceUserByDevice(DeviceDO deviceDO ,UserForDeviceDO cacheDo,UserForDeviceDO deviceDo);

    DeviceDO getDeviceDetail(DeviceDO deviceDO);

    void checkTime(DeviceDO deviceDO);
    //设备使能
    boolean isEnable(DeviceDO deviceDO,boolean isEnable);

    boolean deleteDevcie(DeviceDO deviceDO);

    boolean updateDevice(DeviceDO deviceDO, DoorDO doorDO, String key, String value, SynDataService synDataService) throws BusinessException;

    Map<String,String> geDeviceConfigMap(String mac);

    boolean synDeviceConfig(SynDataService synDataService) throws BusinessException;

    HashMap<String, Boolean> editDeviceActivateType();

    File getFaceImage(Long userId);
}
