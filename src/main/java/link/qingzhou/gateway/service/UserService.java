/*
 * Builds the user list view for the gateway by joining user rows, face rows and the notify
 * service's failure records, and reports failed face pushes per user. getUserByPage and
 * failDataByPage both start from getFailData, which groups the keyed failures by type, and both
 * read the "face" group. Every call reads the full tables through the mappers again, so no data is
 * held between calls. A failure is linked to a user either by numeric id (an "ID" prefix or a
 * USER_ID key type) or by school card number.
 */
package link.qingzhou.gateway.service;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import link.qingzhou.bo.UserFaceBO;
import link.qingzhou.entity.DeviceDO;
import link.qingzhou.entity.UserFaceDO;
import link.qingzhou.entity.UserForDeviceDO;
import link.qingzhou.gateway.notify.INotifyService;
import link.qingzhou.mapper.DeviceDOMapper;
import link.qingzhou.mapper.UserFaceDOMapper;
import link.qingzhou.mapper.UserForDeviceDOMapper;
import link.qingzhou.redis.mapper.QueryWrapper;

import lombok.Data;

import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;
import org.springframework.util.StringUtils;

/**
 * 用户操作
 */
@Service
public class UserService {

    private final UserFaceDOMapper userFaceDOMapper;
    private final UserForDeviceDOMapper userForDeviceDOMapper;
    private final INotifyService notifyService;
    private final DeviceDOMapper deviceDOMapper;

    public UserService(INotifyService notifyService, UserFaceDOMapper userFaceDOMapper, UserForDeviceDOMapper userForDeviceDOMapper, DeviceDOMapper deviceDOMapper) {
        this.notifyService = notifyService;
        this.userFaceDOMapper = userFaceDOMapper;
        this.userForDeviceDOMapper = userForDeviceDOMapper;
        this.deviceDOMapper = deviceDOMapper;
    }


    /**
     * pageNum counts from 1 and -1 turns paging off. With 25 matching users and pageSize 10, page
     * 2 gives subList(10, 20), and page 3 gives toIndex 30, which is cut to 25 and so yields users
     * 20 to 24.
     */
    public UserFacePageVO getUserByPage(int pageNum, int pageSize, String name) {

        List<UserFaceDO> userFaceDOS = userFaceDOMapper.selectAll();// 提取出人脸信息
        List<UserForDeviceDO> userForDeviceTotal = userForDeviceDOMapper.selectAll(); //提取出人员信息
        List<UserForDeviceDO> userForDeviceDOS; // 条件过滤后的
        if (StringUtils.isEmpty(name)) {
            userForDeviceDOS = userForDeviceTotal;
        } else {
            // Only this list is narrowed by name. The total count and the face matching still use
            // the unfiltered tables.
            userForDeviceDOS = userForDeviceDOMapper.selectList(new QueryWrapper().eq("name", name));// 按姓名提取人员信息
        }
        // getFailData can return null, and the map can lack a "face" entry, so faceFail can end up
        // null. The isEmpty checks below cover both cases.
        Map<String, List<INotifyService.Fail>> failData = getFailData();// 失败信息
        List<INotifyService.Fail> faceFail = new ArrayList<>();
        if (failData != null) {
            faceFail = failData.get("face");
        }

        List<UserForDeviceDO> userForDeviceDOSPage;

        if (pageNum != -1) {
            int toIndex = pageNum * pageSize;
            if (toIndex >= userForDeviceDOS.size()) {
                toIndex = userForDeviceDOS.size();
            }
            userForDeviceDOSPage = userForDeviceDOS.subList((pageNum - 1) * pageSize,
                    toIndex);// 分页后的人员信息
        } else {
            userForDeviceDOSPage = userForDeviceDOS;// 不分页
        }


        UserFacePageVO userFacePageVO = new UserFacePageVO();
        // totalSize counts the users left after the name filter, while total counts every user
        // row.
        userFacePageVO.setTotalSize(userForDeviceDOS.size());
        userFacePageVO.setTotal(userForDeviceTotal.size());
        // faceNum counts face rows, not users, so a user with several face rows adds more than
        // one.
        userFacePageVO.setFaceNum(userFaceDOS.size());


        // The lambda below needs an effectively final copy of faceFail.
        List<INotifyService.Fail> finalFaceFail = faceFail;
        userFacePageVO.setData(
                userForDeviceDOSPage.stream().map(item -> {
                    UserFaceVO userFaceVO = new UserFaceVO();
                    userFaceVO.setId(item.getId());
                    userFaceVO.setName(item.getName());
                    userFaceVO.setSchoolCardNum(item.getSchoolCardNum());
                    userFaceVO.setDeviceIds(item.getDeviceIds());
                    // Each user scans the whole face list, and only the first face row whose
                    // userId matches is used.
                    List<UserFaceDO> userFacemsg = userFaceDOS.stream().filter(it -> it.getUserId().equals(item.getId())).collect(Collectors.toList());
                    if (!CollectionUtils.isEmpty(userFacemsg)) {
                        userFaceVO.setUserFaceBOList(userFacemsg.get(0).getUserFaceBOList());
                    }
                    // The status stays 1 unless some face failure matches this user. It also stays
                    // 1 when there is no failure data at all.
                    userFaceVO.setStatus(1);  // 1 为成功，0失败
                    if (!CollectionUtils.isEmpty(failData) && !CollectionUtils.isEmpty(finalFaceFail)) {
                        // A key starting with "ID" carries a numeric user id, so "ID42" matches id
                        // 42. Any other key is compared with the school card number, so a user
                        // without a card number never matches it. Text after "ID" that is not
                        // numeric makes Long.valueOf throw. A USER_ID key (the YQ driver's) is the
                        // bare user id.
                        List<INotifyService.Fail> fail = finalFaceFail.stream().filter(el -> {
                            String userKey = el.getUserKey();
                            if (userKey.startsWith("ID") || INotifyService.Fail.USER_KEY_USER_ID.equals(el.getUserKeyType())) {
                                return item.getId().equals(Long.valueOf(el.getUserKey().replace("ID", "")));
                            } else {
                                if (item.getSchoolCardNum() != null) {
                                    return item.getSchoolCardNum().equals(el.getUserKey());
                                }
                            }
                            return false;
                        }).collect(Collectors.toList());
                        if (!CollectionUtils.isEmpty(fail)) {
                            userFaceVO.setStatus(0);
                        }
                    }

                    return userFaceVO;
                }).collect(Collectors.toList())
        );
        return userFacePageVO;
    }

    /**
     * 失败信息
     */
    public Map<String, List<INotifyService.Fail>> getFailData() {
        // Returns null when the notify service holds no failures or none of them has a user key.
        // The LinkedHashSet drops duplicates by equals. The result is keyed by Fail.getType, and
        // callers look up "face".
        Set<INotifyService.Fail> failList = notifyService.getFailList();// 提取出错误日志,只要人员
        LinkedHashSet<INotifyService.Fail> fails = new LinkedHashSet<>();
        if (!CollectionUtils.isEmpty(failList)) {
            List<INotifyService.Fail> keyedFails = failList.stream().filter(item -> item.getUserKey() != null).collect(Collectors.toList());
            if (CollectionUtils.isEmpty(keyedFails)) {
                return null;
            }
            fails.addAll(keyedFails);
            return fails.parallelStream().collect(Collectors.groupingBy(INotifyService.Fail::getType));
        }
        return null;
    }

    /**
     * 指定人员下发错误信息查看
     */
    public List<UserFileFaceDO> failDataByPage(String name, String mac) {
        // Returns null, not an empty list, when there is no failure data or no face failures. A
        // name or mac filter that removes every row returns an empty list instead.
        Map<String, List<INotifyService.Fail>> failData = getFailData();
        if (CollectionUtils.isEmpty(failData)) {
            return null;
        }
        List<INotifyService.Fail> faceFail = failData.get("face");// 提取出异常人脸
        if (CollectionUtils.isEmpty(faceFail)) {
            return null;
        }
        // 补充异常信息
        List<UserForDeviceDO> userForDeviceDOS = userForDeviceDOMapper.selectAll(); // 人员信息
        List<DeviceDO> deviceDOList = deviceDOMapper.selectAll(); // 设备信息
        List<UserFileFaceDO> userFileFaceAll = new ArrayList<>();
        // Each face failure becomes at most one row, built from the first matching user. A failure
        // whose key matches no user is skipped.
        for (INotifyService.Fail item : faceFail) {
            UserFileFaceDO userFileFaceDO = new UserFileFaceDO();
            List<UserForDeviceDO> matchedUsers;
            // This uses the same key rule as the status check in getUserByPage; a USER_ID key is the
            // bare user id.
            if (item.getUserKey().startsWith("ID") || INotifyService.Fail.USER_KEY_USER_ID.equals(item.getUserKeyType())) {
                Long userId = Long.valueOf(item.getUserKey().replace("ID", ""));
                matchedUsers = userForDeviceDOS.stream().filter(it -> it.getId().equals(userId)).collect(Collectors.toList());
            } else {
                matchedUsers = userForDeviceDOS.stream().filter(it -> {
                    if (it.getSchoolCardNum() != null) {
                        return it.getSchoolCardNum().equals(item.getUserKey());
                    }
                    return false;
                }).collect(Collectors.toList());
            }
            // The device is looked up by exact MAC before the skip check. When no device matches,
            // the row is still added and its device field stays null.
            List<DeviceDO> device = deviceDOList.stream().filter(it -> it.getMac().equals(item.getMac())).collect(Collectors.toList());
            if (CollectionUtils.isEmpty(matchedUsers)) {
                continue;
            }

            userFileFaceDO.setId(matchedUsers.get(0).getId());
            userFileFaceDO.setName(matchedUsers.get(0).getName());
            userFileFaceDO.setMac(item.getMac());
            // failMsg holds the numeric failure code, and opType holds the failure's user key
            // type.
            userFileFaceDO.setFailMsg(item.getFailCode());
            userFileFaceDO.setOpType(item.getUserKeyType());
            userFileFaceAll.add(userFileFaceDO);
            if (!CollectionUtils.isEmpty(device)) {
                userFileFaceDO.setDevice(device.get(0).getQzDeviceId());
            }
        }

        // The name and mac filters are exact matches applied after all rows are built. A null or
        // empty value turns a filter off.
        if (!StringUtils.isEmpty(name)) {
            userFileFaceAll = userFileFaceAll.stream().filter(item -> item.getName().equals(name)).collect(Collectors.toList());
        }
        if (!StringUtils.isEmpty(mac)) {
            userFileFaceAll = userFileFaceAll.stream().filter(item -> item.getMac().equals(mac)).collect(Collectors.toList());
        }
        return userFileFaceAll;
    }


    @Data
    public static class UserFacePageVO {
        private int total; // 人员总数
        private int totalSize; // 条件过滤后的总数
        private int faceNum; // 下发人脸个数
        private List<UserFaceVO> data;
    }


    @Data
    public static class UserFaceVO {
        private Long id;
        private String name;
        private String schoolCardNum;
        private List<Long> deviceIds;
        private List<UserFaceBO> userFaceBOList;
        /**
         * 1 means no face failure matched this user, and 0 means at least one did.
         */
        private int status;
    }


    /**
     * One row per face failure matched to a user, as returned by failDataByPage.
     */
    @Data
    public static class UserFileFaceDO {
        private Long id;
        // 姓名
        private String name;
        // 操作
        private String opType;
        // 设备描述
        private Long device;
        // 错误码
        private int failMsg;
        //设备号
        private String mac;
    }
}
