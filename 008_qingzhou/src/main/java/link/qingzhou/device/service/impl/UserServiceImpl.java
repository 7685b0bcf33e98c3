package link.qingzhou.device.service.impl;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import link.qingzhou.bo.DepartmentBO;
import link.qingzhou.bo.DeviceBO;
import link.qingzhou.bo.IdNameBO;
import link.qingzhou.bo.LocationCodeBO;
import link.qingzhou.bo.UserForDeviceBO;
import link.qingzhou.commons.utils.ArrayUtils;
import link.qingzhou.constants.RoleEnum;
import link.qingzhou.device.service.UserService;
import link.qingzhou.entity.DeviceDO;
import link.qingzhou.entity.DoorDO;
import link.qingzhou.entity.SchoolInfo;
import link.qingzhou.entity.UserForDeviceDO;
import link.qingzhou.entity.UserLocationDO;
import link.qingzhou.gateway.service.DeviceConfigService;
import link.qingzhou.mapper.DeviceDOMapper;
import link.qingzhou.mapper.DoorDOMapper;
import link.qingzhou.mapper.UserForDeviceDOMapper;
import link.qingzhou.mapper.UserLocationDOMapper;
import link.qingzhou.redis.mapper.QueryWrapper;
import link.qingzhou.util.RequestManage;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;

@Service
public class UserServiceImpl implements UserService {

    private static final Logger logger = LoggerFactory.getLogger(UserServiceImpl.class);

    @Autowired
    private UserLocationDOMapper userLocationDOMapper;

    @Autowired
    private DeviceDOMapper deviceDOMapper;

    @Autowired
    private RedisTemplate redisTemplate;

    @Autowired
    private RequestManage requestManage;

    @Autowired
    private DeviceConfigService deviceConfigService;

    @Autowired
    private UserForDeviceDOMapper userForDeviceDOMapper;

    @Autowired
    private DoorDOMapper doorDOMapper;

    @Override
    public List<DeviceDO> checkUserToDevice(Long userId) {
        //拿到人员位置信息
        UserLocationDO userLocationDO = userLocationDOMapper.selectByPrimaryKey(userId);
        // A stored location list is used first. Only a missing or empty list triggers a remote
        // lookup, and the result is persisted so later calls skip it.
        if (userLocationDO == null || CollectionUtils.isEmpty(userLocationDO.getLocationList())) {
            //拿人员信息及位置
            UserForDeviceBO user = requestManage.getBaseUserInfo(userId, deviceConfigService.getSchoolId());
            if (user == null) {
                return new ArrayList<>();
            }
            UserLocationDO userLocationByQZ = checkUserLocation(user);
            if (userLocationByQZ == null || CollectionUtils.isEmpty(userLocationByQZ.getLocationList())) {
                return new ArrayList<>();
            }
            userLocationDO = userLocationByQZ;
            userLocationDOMapper.insert(userLocationDO);
        }
        return checkLocationToDevice(userLocationDO.getLocationList());
    }

    @Override
    public List<DeviceDO> checkUserToDeviceByIot(Long userId) {
        List<DeviceDO> deviceDOS = deviceDOMapper.selectAll();
        if(CollectionUtils.isEmpty(deviceDOS)){
            // Returns null rather than an empty list when there are no devices, so callers must
            // handle both.
            return null;
        }

        //拿到人员信息
        UserForDeviceDO userForDeviceDO = userForDeviceDOMapper.selectByUserId(userId + "");
        SchoolInfo schoolInfo = null;
        if (userForDeviceDO == null) {
            //拿人员信息及位置
            schoolInfo = deviceConfigService.getSchoolInfo();
            UserForDeviceBO userForDeviceBO = requestManage.getBaseUserInfo(userId,Long.parseLong(String.valueOf(schoolInfo.getId())));
            UserLocationDO userLocationByQZ = checkUserLocation(userForDeviceBO);
            if (userLocationByQZ == null || CollectionUtils.isEmpty(userLocationByQZ.getLocationList())) {
                return new ArrayList<>();
            }
            userLocationDOMapper.insert(userLocationByQZ);
            return checkLocationToDevice(userLocationByQZ.getLocationList());
        } else {
            schoolInfo = deviceConfigService.getSchoolInfo();
            UserForDeviceBO userForDeviceBO = requestManage.getBaseUserInfo(userId,Long.parseLong(String.valueOf(schoolInfo.getId())));
            // If fresh user info is unavailable, filter with the stored record as it is.
            if (userForDeviceBO == null) {
                //取不到最新人员信息时按本地记录筛选
                return deviceDOS.stream().filter(item -> checkUserToDevice(userForDeviceDO, item)).collect(Collectors.toList());
            }
            //判断角色与权限
            List<IdNameBO> roles = userForDeviceBO.getRoles();
            if (CollectionUtils.isEmpty(roles)) {
                return null;
            }
            List<Long> roleIds = roles.stream().map(IdNameBO::getId).collect(Collectors.toList());
            //判断是否只有学生家长角色
            if (roleIds.size() == 1 && roleIds.contains(RoleEnum.ROLE_STUDENT_PARENT.getValue().longValue())) {
                return null;
            }
            //有变化重刷缓存
            if (!ArrayUtils.checkDiffrent(userForDeviceDO.getRolesIds(), roleIds)
                    || !ArrayUtils.checkDiffrent(userForDeviceDO.getDeviceIds(), userForDeviceBO.getDeviceIds())) {
                logger.info("用户修改了角色或宿舍导致重刷缓存。。");
                // This overwrites same-named properties of the local record with the fresh values.
                // The filter at the end then uses them, but the record is not saved to
                // userForDeviceDOMapper here.
                BeanUtils.copyProperties(userForDeviceBO,userForDeviceDO);
                //拿人员位置信息
                UserLocationDO userLocationByQZ = checkUserLocation(userForDeviceBO);
                // This is an upsert keyed by user id: update when a row exists, otherwise insert.
                UserLocationDO userLocationDO = userLocationDOMapper.selectByPrimaryKey(userLocationByQZ.getUserId());
                if (userLocationDO != null) {
                    userLocationDOMapper.updateByPrimaryKey(userLocationByQZ);
                } else {
                    userLocationDOMapper.insert(userLocationByQZ);
                }
            }
        }
        // Both the refreshed and the unchanged local record reach this filter.
        List<DeviceDO> collect = deviceDOS.stream().filter(item -> checkUserToDevice(userForDeviceDO, item)).collect(Collectors.toList());
        return collect;
    }

    @Override
    public Boolean checkUserToDevice(UserForDeviceDO user, DeviceDO deviceDO) {
        if (user == null) {
            return false;
        }
        // Devices in "dorm" mode match only by the user's own device ids or by a door under the
        // device. Every other mode, including a null mode, matches by location. Comparing against
        // the literal avoids a null dereference on the mode.
        if (deviceDO.getFaceSearchMode() != null && deviceDO.getFaceSearchMode().equals("dorm")) {
            if (!CollectionUtils.isEmpty(user.getDeviceIds())) {
                //判断人员是否在这个设备下面，直接比较设备id或其下门的上级设备mac
                if (user.getDeviceIds().contains(deviceDO.getQzDeviceId())) {
                    return true;
                } else {
                    // These are doors whose qzId is one of the user's device ids. The device
                    // matches when its mac is the parent device mac of any such door.
                    List<DoorDO> doorDOS = doorDOMapper.selectList(new QueryWrapper().in("qzId", user.getDeviceIds()));
                    if (!CollectionUtils.isEmpty(doorDOS)) {
                        return doorDOS.stream().map(DoorDO::getParentDeviceMac).distinct()
                                .collect(Collectors.toList()).contains(deviceDO.getMac());
                    }
                    return false;
                }
            } else {
                return false;
            }
        } else {
            //判断人员是否在这个区域
            List<DeviceDO> deviceDOS = checkUserToDevice(user.getId());
            //筛选
            if (!CollectionUtils.isEmpty(deviceDOS)) {
                return deviceDOS.stream().map(DeviceDO::getMac).collect(Collectors.toList()).contains(deviceDO.getMac());
            }
            return false;
        }
    }

    @Override
    public List<DeviceDO> checkLocationToDevice(List<Long> location) {
        if (CollectionUtils.isEmpty(location)) {
            return null;
        }
        // Returns null for an empty list, so no query with an empty IN clause is built.
        return deviceDOMapper.selectList(new QueryWrapper().in("locationCodeId", location));
    }

    /**
     * This overload takes preloaded devices and locations so a batch refresh fetches them once.
     * Its steps match the single-user version.
     */
    public UserLocationDO checkUserLocation(UserForDeviceDO user, List<DeviceBO> deviceBOS, List<LocationCodeBO> schoolAllLocations) {
        if (user == null) {
            return null;
        }
        //全部设备Map
        Map<Long, DeviceBO> deviceBOIdMap = Maps.newHashMap();
        if (!CollectionUtils.isEmpty(deviceBOS)) {
            // Collectors.toMap throws IllegalStateException if two devices share an id.
            deviceBOIdMap.putAll(deviceBOS.parallelStream().collect(Collectors
                    .toMap(DeviceBO::getId, DeviceBO -> DeviceBO)));
        }
        //全校类型为203或15的位置
        Set<Long> schoolAndOtherLocationIds = Sets.newHashSet();
        if (!CollectionUtils.isEmpty(schoolAllLocations)) {
            // Locations whose type id is 203 or 15 are added to every user's list. A null type id
            // throws NullPointerException.
            List<Long> collect = schoolAllLocations.parallelStream().filter(item -> item.getLocationTypeId().equals(203L)
                    || item.getLocationTypeId().equals(15L)).map(LocationCodeBO::getId).collect(Collectors.toList());
            if (!CollectionUtils.isEmpty(collect)) {
                schoolAndOtherLocationIds.addAll(collect);
            }
        }
        // Appended from sequential forEach loops only. The parallel streams inside just build
        // lists that are then added here.
        List<Long> locationIds = Lists.newLinkedList();
        //根据部门去获取位置
        List<IdNameBO> userDepts = user.getDepts();
        if (!CollectionUtils.isEmpty(userDepts)) {
            userDepts.forEach(idNameBO -> {
                List<LocationCodeBO> locationCodeBOS = requestManage.getDeptLocationCodeList(idNameBO.getId());
                if (!CollectionUtils.isEmpty(locationCodeBOS)) {
                    locationIds.addAll(locationCodeBOS.parallelStream().map(LocationCodeBO::getId).collect(Collectors.toList()));
                }
            });
        }
        //个人关联设备所在位置
        List<Long> deviceIds = user.getDeviceIds();
        if (!CollectionUtils.isEmpty(deviceIds)) {
            deviceIds.forEach(deviceId -> {
                DeviceBO deviceBO = deviceBOIdMap.get(deviceId);
                if (deviceBO != null) {
                    locationIds.add(deviceBO.getLocationCodeId());
                }
            });
        }
        //所有位置
        locationIds.addAll(schoolAndOtherLocationIds);
        //组装数据返回
        UserLocationDO userLocationDO = new UserLocationDO();
        userLocationDO.setUserId(user.getId());
        // distinct keeps first-seen order: department locations, then device locations, then
        // school-wide ones. For example, departments [5, 7], device location 7 and school-wide {9}
        // give [5, 7, 9].
        userLocationDO.setLocationList(locationIds.stream().distinct().collect(Collectors.toList()));
        return userLocationDO;
    }

    @Override
    public UserLocationDO checkUserLocation(UserForDeviceBO user) {
        if (user == null) {
            return null;
        }
        // The school's device list is fetched remotely on every call. A user's device id missing
        // from it is skipped.
        List<DeviceBO> deviceBOS = requestManage.getSchoolAllDevice(deviceConfigService.getSchoolId());
        //全部设备Map
        Map<Long, DeviceBO> deviceBOIdMap = Maps.newHashMap();
        if (!CollectionUtils.isEmpty(deviceBOS)) {
            deviceBOIdMap.putAll(deviceBOS.parallelStream().collect(Collectors
                    .toMap(DeviceBO::getId, DeviceBO -> DeviceBO)));
        }
        //全校类型为203或15的位置
        List<LocationCodeBO> schoolAllLocations = requestManage.getSchoolAllLocations(deviceConfigService.getSchoolId());
        Set<Long> schoolAndOtherLocationIds = Sets.newHashSet();
        if (!CollectionUtils.isEmpty(schoolAllLocations)) {
            List<Long> collect = schoolAllLocations.parallelStream().filter(item -> item.getLocationTypeId().equals(203L)
                    || item.getLocationTypeId().equals(15L)).map(LocationCodeBO::getId).collect(Collectors.toList());
            if (!CollectionUtils.isEmpty(collect)) {
                schoolAndOtherLocationIds.addAll(collect);
            }
        }
        List<Long> locationIds = Lists.newLinkedList();
        //根据部门去获取位置
        List<IdNameBO> userDepts = user.getDepts();
        if (!CollectionUtils.isEmpty(userDepts)) {
            userDepts.forEach(idNameBO -> {
                List<LocationCodeBO> locationCodeBOS = requestManage.getDeptLocationCodeList(idNameBO.getId());
                if (!CollectionUtils.isEmpty(locationCodeBOS)) {
                    locationIds.addAll(locationCodeBOS.parallelStream().map(LocationCodeBO::getId).collect(Collectors.toList()));
                }
            });
        }
        //个人关联设备所在位置
        List<Long> deviceIds = user.getDeviceIds();
        if (!CollectionUtils.isEmpty(deviceIds)) {
            deviceIds.forEach(deviceId -> {
                DeviceBO deviceBO = deviceBOIdMap.get(deviceId);
                if (deviceBO != null) {
                    locationIds.add(deviceBO.getLocationCodeId());
                }
            });
        }
        //所有位置
        locationIds.addAll(schoolAndOtherLocationIds);
        //组装数据返回
        UserLocationDO userLocationDO = new UserLocationDO();
        userLocationDO.setUserId(user.getId());
        userLocationDO.setLocationList(locationIds.stream().distinct().collect(Collectors.toList()));
        return userLocationDO;
    }

    @Override
    public List<UserLocationDO> checkAllUserLocation(List<UserForDeviceDO> userDOList) {
        List<DeviceBO> deviceBOS = requestManage.getSchoolAllDevice(deviceConfigService.getSchoolId());
        List<LocationCodeBO> schoolAllLocations = requestManage.getSchoolAllLocations(deviceConfigService.getSchoolId());
        // An exception for one user is logged and that user is dropped, so the result can be
        // shorter than the input.
        return userDOList.parallelStream().map(userForDeviceDO -> {
            try {
                return checkUserLocation(userForDeviceDO, deviceBOS, schoolAllLocations);
            } catch (Exception e) {
                e.printStackTrace();
                logger.error("用户{}刷新位置异常", userForDeviceDO);
                return null;
            }
        }).filter(Objects::nonNull).collect(Collectors.toList());
    }

    /**
     * Depth-first: each level is added before its children, and recursion stops at a null or empty
     * child list.
     */
    private void flatDeptBO(List<DepartmentBO> departmentBOS, List<DepartmentBO> returnList) {
        if (!CollectionUtils.isEmpty(departmentBOS)) {
            returnList.addAll(departmentBOS);
            departmentBOS.forEach(departmentBO -> flatDeptBO(departmentBO.getChildren(), returnList));
        }
    }
}
