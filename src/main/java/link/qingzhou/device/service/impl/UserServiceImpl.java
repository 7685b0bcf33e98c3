/*
 * Works out which devices a user may use. It turns the user's departments, per-device grants and
 * the school-wide location types into one list of location ids without duplicates, and stores that
 * list through UserLocationDOMapper. Devices are then matched to the user in one of two ways:
 * dorm-mode devices by the user's device ids and their doors' parent MACs, and all other devices
 * by location code. checkUserToDeviceByIot compares the stored role and device ids with fresh
 * remote user info and rebuilds the stored locations when they differ. checkAllUserLocation
 * handles many users in parallel, fetching school devices and locations once and sharing one
 * department cache across threads.
 */
package link.qingzhou.device.service.impl;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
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

/**
 * 处理用户业务的类
 */
@Service
public class UserServiceImpl implements UserService {

    private static final Logger logger = LoggerFactory.getLogger(UserServiceImpl.class);

    @Autowired
    private UserLocationDOMapper userLocationDOMapper;

    @Autowired
    private DeviceDOMapper deviceDOMapper;

    @Autowired
    private RedisTemplate redisTemplate;

    /**
     * Remote source for base user info, the school's devices and locations, and each department's
     * location codes.
     */
    @Autowired
    private RequestManage requestManage;

    @Autowired
    private DeviceConfigService deviceConfigService;

    @Autowired
    private UserForDeviceDOMapper userForDeviceDOMapper;

    @Autowired
    private DoorDOMapper doorDOMapper;

    /**
     * Serves the stored location list when it has entries; otherwise rebuilds it from remote user
     * info. An unknown user or an empty rebuilt list gives an empty list, and nothing is stored in
     * that case.
     */
    @Override
    public List<DeviceDO> checkUserToDevice(Long userId) {
        // 获取用户绑定缓存
        UserLocationDO userLocationDO = userLocationDOMapper.selectByPrimaryKey(userId);
        if (userLocationDO == null || CollectionUtils.isEmpty(userLocationDO.getLocationList())) {
            //没有位置利用弱缓存，查
            UserForDeviceBO user = requestManage.getBaseUserInfo(userId, deviceConfigService.getSchoolId());
            if (user == null) {
                return new ArrayList<>();
            } else {
                UserLocationDO userLocationByQZ = checkUserLocation(user);
                if (userLocationByQZ == null || CollectionUtils.isEmpty(userLocationByQZ.getLocationList())) {
                    return new ArrayList<>();
                } else {
                    userLocationDO = userLocationByQZ;
                    // The rebuilt list is stored so later calls are answered from the mapper
                    // without the remote lookups.
                    userLocationDOMapper.insert(userLocationDO);
                }
            }
        }
        return checkLocationToDevice(userLocationDO.getLocationList());
    }

    /**
     * Callers must handle both null and an empty list. Null comes back when there are no devices,
     * when the user has no roles, or when the only role is student parent. An empty list comes
     * back when there is no stored user record and no location is found.
     */
    @Override
    public List<DeviceDO> checkUserToDeviceByIot(Long userId) {
        List<DeviceDO> deviceDOS = deviceDOMapper.selectAll();

        if (CollectionUtils.isEmpty(deviceDOS)) {
            return null;
        }

        // The user record is keyed by the id as a decimal string, for example 42 becomes "42".
        UserForDeviceDO userForDeviceDO = userForDeviceDOMapper.selectByUserId(userId + "");


        // Without a stored user record, devices come from the location route instead of the
        // per-device filter. If the remote user is also missing, checkUserLocation returns null
        // and the result is an empty list.
        if (userForDeviceDO == null) {
            SchoolInfo schoolInfo = deviceConfigService.getSchoolInfo();
            UserForDeviceBO userForDeviceBO = requestManage.getBaseUserInfo(userId, schoolInfo.getId());
            UserLocationDO userLocationByQZ = checkUserLocation(userForDeviceBO);
            if (userLocationByQZ == null || CollectionUtils.isEmpty(userLocationByQZ.getLocationList())) {
                return new ArrayList<>();
            } else {
                userLocationDOMapper.insert(userLocationByQZ);
                return checkLocationToDevice(userLocationByQZ.getLocationList());
            }
        }

        SchoolInfo schoolInfo = deviceConfigService.getSchoolInfo();

        UserForDeviceBO userForDeviceBO = requestManage.getBaseUserInfo(userId, schoolInfo.getId());

        // If the remote info is unavailable, the stored record is used unchanged for filtering.
        if (userForDeviceBO == null) {
            return deviceDOS.stream().filter(item -> checkUserToDevice(userForDeviceDO, item)).collect(Collectors.toList());
        }
        List<IdNameBO> roles = userForDeviceBO.getRoles();

        if (CollectionUtils.isEmpty(roles)) {
            return null;
        }

        List<Long> roleIds = roles.stream().map(IdNameBO::getId).collect(Collectors.toList());

        // Roles [student parent] return null, but roles [student parent, another role] continue,
        // because only a single-role list is rejected.
        if (roleIds.size() == 1 && roleIds.contains(RoleEnum.ROLE_STUDENT_PARENT.getValue().longValue())) {
            return null;
        }

        // When roles or device ids changed, the fresh remote values are copied onto the record
        // object, so the filter at the end of this call uses them. The location list is recomputed
        // and then updated or inserted, depending on whether a row for that user id already
        // exists.
        if (!ArrayUtils.checkSame(userForDeviceDO.getRolesIds(), roleIds) || !ArrayUtils.checkSame(userForDeviceDO.getDeviceIds(), userForDeviceBO.getDeviceIds())) {
            logger.info("用户修改了角色或宿舍导致重刷缓存。。");
            BeanUtils.copyProperties(userForDeviceBO, userForDeviceDO);
            UserLocationDO userLocationByQZ = checkUserLocation(userForDeviceBO);
            UserLocationDO userLocationDO = userLocationDOMapper.selectByPrimaryKey(userLocationByQZ.getUserId());
            if (userLocationDO != null) {
                userLocationDOMapper.updateByPrimaryKey(userLocationByQZ);
            } else {
                userLocationDOMapper.insert(userLocationByQZ);
            }
        }
        // Each device is tested separately. For non-dorm devices, that test loads the user's
        // location devices again for every device in the list.
        return deviceDOS.stream().filter(item -> checkUserToDevice(userForDeviceDO, item)).collect(Collectors.toList());

    }

    /**
     * Dorm-mode devices are decided only from the user's device ids. First the device's own id is
     * checked, then the MACs of the parent devices of doors whose qzId is in that list. Example:
     * device ids [7], device qzDeviceId 9, and a door with qzId 7 whose parent MAC equals the
     * device's MAC, so the result is true.
     */
    @Override
    public Boolean checkUserToDevice(UserForDeviceDO user, DeviceDO deviceDO) {
        if (user == null) {
            return false;
        }
        // 先处理宿舍的，宿舍逻辑独立，根据用户绑定的宿舍和门禁进行对比
        if (deviceDO.getFaceSearchMode() != null && deviceDO.getFaceSearchMode().equals("dorm")) {
            if (!CollectionUtils.isEmpty(user.getDeviceIds())) {
                if (user.getDeviceIds().contains(deviceDO.getQzDeviceId())) {
                    return true;
                }
                // 查出属于用户的设备的门的mac
                List<DoorDO> doorDOS = doorDOMapper.selectList(new QueryWrapper().in("qzId", user.getDeviceIds()));
                if (!CollectionUtils.isEmpty(doorDOS)) {
                    // 获取mac,判断当前门禁是否在用户门禁放行之中
                    return doorDOS.stream().map(DoorDO::getParentDeviceMac).distinct().collect(Collectors.toList()).contains(deviceDO.getMac());
                }
            }
            return false;
        }
        // Other devices pass when their MAC appears among the devices reachable through the user's
        // locations. That lookup may call the remote service and insert a location row.
        List<DeviceDO> deviceDOS = checkUserToDevice(user.getId());
        return !CollectionUtils.isEmpty(deviceDOS) && deviceDOS.stream().map(DeviceDO::getMac).collect(Collectors.toList()).contains(deviceDO.getMac());
    }

    /**
     * Returns null for a null or empty id list; otherwise returns devices whose locationCodeId is
     * in the list.
     */
    @Override
    public List<DeviceDO> checkLocationToDevice(List<Long> locationIds) {
        if (CollectionUtils.isEmpty(locationIds)) {
            return null;
        }
        return deviceDOMapper.selectList(new QueryWrapper().in("locationCodeId", locationIds));
    }


    /**
     * 验证用户归属的位置，使用传入的设备、位置和部门位置缓存
     */
    public UserLocationDO checkUserLocation(UserForDeviceDO user, List<DeviceBO> deviceBOS, List<LocationCodeBO> schoolAllLocations, Map<Long, List<LocationCodeBO>> locationCache) {
        // Same result as the single-user variant, but the school devices, school locations and
        // department cache are supplied by the caller so a batch fetches them once.
        if (user == null) {
            return null;
        }
        // Collectors.toMap throws IllegalStateException if two devices share an id. In the batch
        // call that drops the user being processed.
        Map<Long, DeviceBO> deviceBOIdMap = Maps.newHashMap();
        if (!CollectionUtils.isEmpty(deviceBOS)) {
            deviceBOIdMap.putAll(deviceBOS.parallelStream().collect(Collectors.toMap(DeviceBO::getId, deviceBO -> deviceBO)));
        }

        // 学校级权限
        Set<Long> schoolAndOtherLocationIds = Sets.newHashSet();
        if (!CollectionUtils.isEmpty(schoolAllLocations)) {
            // Locations whose type id is 203 or 15 go to every user, whatever their departments or
            // grants.
            List<Long> schoolAndOtherIds = schoolAllLocations.parallelStream().filter(item -> item.getLocationTypeId().equals(203L) || item.getLocationTypeId().equals(15L)).map(LocationCodeBO::getId).collect(Collectors.toList());
            if (!CollectionUtils.isEmpty(schoolAndOtherIds)) {
                schoolAndOtherLocationIds.addAll(schoolAndOtherIds);
            }
        }
        // Duplicates are allowed while collecting and removed once at the end.
        List<Long> locationIds = Lists.newLinkedList();
        // 1.看用户是否存在部门信息
        List<IdNameBO> userDepts = user.getDepts();
        if (!CollectionUtils.isEmpty(userDepts)) {
            userDepts.forEach(idNameBO -> {
                // computeIfAbsent on the shared ConcurrentHashMap fetches each department's
                // locations once per batch. A null result is not stored, so such a department is
                // fetched again by the next user.
                List<LocationCodeBO> locationCodeBOS = locationCache.computeIfAbsent(idNameBO.getId(), requestManage::getDeptLocationCodeList);
                if (!CollectionUtils.isEmpty(locationCodeBOS)) {
                    locationIds.addAll(locationCodeBOS.parallelStream().map(LocationCodeBO::getId).collect(Collectors.toList()));
                }
            });
        }
        // 2.看用户是否在某些设备门禁放行表中
        List<Long> deviceIds = user.getDeviceIds();
        if (!CollectionUtils.isEmpty(deviceIds)) {
            deviceIds.forEach(deviceId -> {
                DeviceBO deviceBO = deviceBOIdMap.get(deviceId);
                if (deviceBO != null) {
                    // Granted device ids missing from the school device list add no location.
                    locationIds.add(deviceBO.getLocationCodeId());
                }
            });
        }
        // 3.加入校级及两类业务的位置
        locationIds.addAll(schoolAndOtherLocationIds);
        // 4.组装去重后的用户位置
        UserLocationDO userLocationDO = new UserLocationDO();
        userLocationDO.setUserId(user.getId());
        // distinct keeps first-seen order: department locations, then device locations, then
        // school-wide ones. Example: departments give [5, 6], a device gives 6 and the school-wide
        // set is {1}, so the list is [5, 6, 1].
        userLocationDO.setLocationList(locationIds.stream().distinct().collect(Collectors.toList()));
        return userLocationDO;
    }

    /**
     * Same assembly as the batch variant, except that every call fetches the school devices and
     * locations remotely and fetches each department's locations uncached.
     */
    @Override
    public UserLocationDO checkUserLocation(UserForDeviceBO user) {
        if (user == null) {
            return null;
        }
        List<DeviceBO> deviceBOS = requestManage.getSchoolAllDevice(deviceConfigService.getSchoolId());

        Map<Long, DeviceBO> deviceBOIdMap = Maps.newHashMap();
        if (!CollectionUtils.isEmpty(deviceBOS)) {
            deviceBOIdMap.putAll(deviceBOS.parallelStream().collect(Collectors.toMap(DeviceBO::getId, deviceBO -> deviceBO)));
        }
        List<LocationCodeBO> schoolAllLocations = requestManage.getSchoolAllLocations(deviceConfigService.getSchoolId());

        Set<Long> schoolAndOtherLocationIds = Sets.newHashSet();
        if (!CollectionUtils.isEmpty(schoolAllLocations)) {
            List<Long> schoolAndOtherIds = schoolAllLocations.parallelStream().filter(item -> item.getLocationTypeId().equals(203L) || item.getLocationTypeId().equals(15L)).map(LocationCodeBO::getId).collect(Collectors.toList());
            if (!CollectionUtils.isEmpty(schoolAndOtherIds)) {
                schoolAndOtherLocationIds.addAll(schoolAndOtherIds);
            }
        }
        List<Long> locationIds = Lists.newLinkedList();
        // 1.看用户是否存在部门信息
        List<IdNameBO> userDepts = user.getDepts();
        if (!CollectionUtils.isEmpty(userDepts)) {
            userDepts.forEach(idNameBO -> {
                List<LocationCodeBO> locationCodeBOS = requestManage.getDeptLocationCodeList(idNameBO.getId());
                if (!CollectionUtils.isEmpty(locationCodeBOS)) {
                    locationIds.addAll(locationCodeBOS.parallelStream().map(LocationCodeBO::getId).collect(Collectors.toList()));
                }
            });
        }
        // 2.看用户是否在某些设备门禁放行表中
        List<Long> deviceIds = user.getDeviceIds();
        if (!CollectionUtils.isEmpty(deviceIds)) {
            deviceIds.forEach(deviceId -> {
                DeviceBO deviceBO = deviceBOIdMap.get(deviceId);
                if (deviceBO != null) {
                    locationIds.add(deviceBO.getLocationCodeId());
                }
            });
        }
        // 3.加入校级及两类业务的位置
        locationIds.addAll(schoolAndOtherLocationIds);
        // 4.组装去重后的用户位置
        UserLocationDO userLocationDO = new UserLocationDO();
        userLocationDO.setUserId(user.getId());
        userLocationDO.setLocationList(locationIds.stream().distinct().collect(Collectors.toList()));
        return userLocationDO;
    }


    @Override
    public List<UserLocationDO> checkAllUserLocation(List<UserForDeviceDO> userDOList) {
        List<DeviceBO> deviceBOS = requestManage.getSchoolAllDevice(deviceConfigService.getSchoolId());
        List<LocationCodeBO> schoolAllLocations = requestManage.getSchoolAllLocations(deviceConfigService.getSchoolId());
        Map<Long, List<LocationCodeBO>> locationCache = new ConcurrentHashMap<>();
        // The counter is shared by the parallel workers, so progress follows the order users
        // start, not the order they finish.
        AtomicInteger index = new AtomicInteger();
        return userDOList.parallelStream().map(userForDeviceDO -> {
            try {
                updateProgressBar(index.incrementAndGet(), userDOList.size());
                return checkUserLocation(userForDeviceDO, deviceBOS, schoolAllLocations, locationCache);
            } catch (Exception e) {
                e.printStackTrace();
                logger.error("用户{}刷新位置异常", userForDeviceDO);
                return null;
            }
        }).filter(Objects::nonNull).collect(Collectors.toList());
    }


    /**
     * Draws an integer percentage bar, 50 characters wide, on one console line. Example: 3 of 8
     * gives 37%, so 18 '=' are followed by '>' and 32 spaces, then "(3/8)37%". The leading
     * carriage return overwrites the previous bar.
     */
    private static void updateProgressBar(int currentTask, int totalTasks) {
        int progress = (int) (((double) currentTask / totalTasks) * 100);
        String progressBar = "[" +
                String.join("", Collections.nCopies(progress / 2, "=")) +
                ">" +
                String.join("", Collections.nCopies((50 - (progress / 2)), " ")) +
                "] " +
                String.format("(%s/%s)", currentTask, totalTasks) +
                progress +
                "%";

        // 打印进度条，替换上一行
        System.out.print("\r" + progressBar);
    }

    /**
     * Flattens a department tree into returnList. Each level is appended before its children are
     * walked, so [A with child A1, B] becomes [A, B, A1].
     */
    private void flatDeptBO(List<DepartmentBO> departmentBOS, List<DepartmentBO> returnList) {
        if (!CollectionUtils.isEmpty(departmentBOS)) {
            returnList.addAll(departmentBOS);
            departmentBOS.forEach(departmentBO -> {
                flatDeptBO(departmentBO.getChildren(), returnList);
            });
        }
    }

}
