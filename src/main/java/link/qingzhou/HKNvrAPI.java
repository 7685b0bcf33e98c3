/*
 * Connects a Hikvision NVR to the generic device-service interface, with every device identified
 * by its MAC address. Each MAC gets one HkNetDeviceService and one HkAccessHostService, held in
 * two maps that are filled at startup and extended on first use. activeDevice stores the SDK login
 * handle in GlobalData, and most other methods read it back, so the device must be activated
 * before face reads or writes can reach it. Faces live in a single library on the device, named by
 * the hk.nvrFaceLibName property. Reads page through that library in getAllDataProxy; writes
 * delete through delNvrData and upload through one open handle in saveFace and saveOneFace.
 */
package link.qingzhou;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import javax.annotation.PostConstruct;
import javax.annotation.Resource;

import link.qingzhou.annotations.DeviceAPI;
import link.qingzhou.bo.UserFaceBO;
import link.qingzhou.commons.error.EmBussinessError;
import link.qingzhou.constants.ChangeTypeEnum;
import link.qingzhou.constants.DeviceFactoryEnum;
import link.qingzhou.constants.DeviceFeatureEnum;
import link.qingzhou.constants.DeviceModelEnum;
import link.qingzhou.dto.CacheUserAndDeviceUserModel;
import link.qingzhou.entity.DeviceDO;
import link.qingzhou.entity.FaceFeatureDo;
import link.qingzhou.entity.HkDeviceEntity;
import link.qingzhou.entity.NVRFaceData;
import link.qingzhou.entity.NVRFaceLibInfo;
import link.qingzhou.entity.SocketEntity;
import link.qingzhou.entity.UserFaceDO;
import link.qingzhou.entity.UserForDeviceDO;
import link.qingzhou.gateway.notify.IDeviceService;
import link.qingzhou.mapper.DeviceDOMapper;
import link.qingzhou.mapper.UserFaceDOMapper;
import link.qingzhou.mapper.UserForDeviceDOMapper;
import link.qingzhou.service.HkAccessHostService;
import link.qingzhou.service.HkNetDeviceService;
import link.qingzhou.util.GlobalData;
import link.qingzhou.util.UploadFaceUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.cache.annotation.Cacheable;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;

/**
 * 海康NVR主机的相关接口
 */
@Service
@DeviceAPI(factory = DeviceFactoryEnum.HIK_VISION, model = DeviceModelEnum.HK_NVR, version = "1.0")
public class HKNvrAPI implements IDeviceService {
    private static final Logger logger = LoggerFactory.getLogger(HKNvrAPI.class);

    /**
     * Name of the only face library this class manages. activeDevice creates it when it is missing
     * and deletes other libraries, and every face query and upload is scoped to it by this name.
     */
    @Value("${hk.nvrFaceLibName}")
    private String faceLibName;
    /**
     * 设备服务
     */
    private final Map<String, HkNetDeviceService> hkNetDeviceServiceMap = new LinkedHashMap<>();
    /**
     * Keyed by MAC like the map above. It holds one access-host service per device, which
     * getDeviceDetail uses to read channel IPs.
     */
    private final Map<String, HkAccessHostService> hkAccessHostServiceMap = new LinkedHashMap<>();

    /**
     * Only init uses this mapper, to list every stored device when the bean starts.
     */
    @Resource
    private DeviceDOMapper deviceDOMapper;
    /**
     * changeUser uses this to load the stored face record of each cache user so that it can be
     * uploaded again.
     */
    @Autowired
    private UserFaceDOMapper userFaceDOMapper;
    /**
     * saveOneFace uses this to look up the device user that owns the face being sent, by the
     * face's user id.
     */
    @Resource
    private UserForDeviceDOMapper userForDeviceDOMapper;
    /**
     * 初始化海康设备服务
     */
    @PostConstruct
    private void init() {
        // Services are created in advance only for HK_NVR devices with model version
        // "1.0". Other MACs get theirs lazily through the getters below.
        List<DeviceDO> deviceDOS = deviceDOMapper.selectAll();
        // A null or empty result skips filtering entirely.
        if (!CollectionUtils.isEmpty(deviceDOS)) {
            deviceDOS = deviceDOS.parallelStream()
                    .filter(item -> item.getModelName().equals(DeviceModelEnum.HK_NVR.getModel()) && item.getModelVersion().equals("1.0"))
                    .collect(Collectors.toList());
        }
        // Checked again because the filter may have removed every device, which leaves nothing to
        // prepare.
        if (!CollectionUtils.isEmpty(deviceDOS)) {
            deviceDOS.forEach(deviceDO -> {
                // If two rows share a MAC, the later put replaces the earlier services, so each
                // MAC keeps exactly one instance of each.
                hkNetDeviceServiceMap.put(deviceDO.getMac(), new HkNetDeviceService());
                hkAccessHostServiceMap.put(deviceDO.getMac(), new HkAccessHostService());
            });
        }
    }

    /**
     * Returns the cached service for the MAC, or creates one and stores it, so that every later
     * call for the same MAC reuses that instance.
     */
    private HkNetDeviceService getHcDeviceUtil(String mac) {
        HkNetDeviceService hkNetDeviceService = hkNetDeviceServiceMap.get(mac);
        if (hkNetDeviceService == null) {
            HkNetDeviceService hkNetDeviceUtil = new HkNetDeviceService();
            hkNetDeviceServiceMap.put(mac, hkNetDeviceUtil);
            return hkNetDeviceUtil;
        }
        return hkNetDeviceService;
    }
    /**
     * Same get-or-create pattern as getHcDeviceUtil, applied to the access-host services.
     */
    private HkAccessHostService getHkAccessHostService(String mac) {
        HkAccessHostService hkAccessHostService = hkAccessHostServiceMap.get(mac);
        if (hkAccessHostService == null) {
            hkAccessHostService = new HkAccessHostService();
            hkAccessHostServiceMap.put(mac, hkAccessHostService);
            return hkAccessHostService;
        }
        return hkAccessHostService;
    }

    /**
     * 获取设备的能力
     * @param deviceDO
     * @return
     */
    @Override
    public String getDeviceAbility(DeviceDO deviceDO) {
        // 1. 获取登陆状态
        int lUserID = GlobalData.getInstance().getLoginStatus(deviceDO.getMac());
        // A negative handle means GlobalData holds no successful login for this MAC. The method
        // then returns null rather than an empty array.
        if (lUserID < 0) {
            logger.error("查询设备能力失败, device {} 没有登录. ", deviceDO.getQzDeviceId());
            return null;
        }
        // 2. 读取设备能力(能力值在设备配置字段里)
        String config = deviceDO.getConfig();
        // Ability is read from the stored config JSON, not queried from the device, and only the
        // face flag is mapped. With supportFace true the result is a one-element array whose name
        // is FACE; otherwise it is "[]".
        HkDeviceEntity hkDeviceEntity = JSON.parseObject(config, HkDeviceEntity.class);
        JSONArray jsonArray = new JSONArray();
        if (hkDeviceEntity.isSupportFace()) {
            FaceFeatureDo faceFeatureDo = new FaceFeatureDo();
            faceFeatureDo.setName(DeviceFeatureEnum.FACE.name());
            jsonArray.add(faceFeatureDo);
        }
        return JSON.toJSONString(jsonArray);

    }

    /**
     * 获取设备信息
     * @param deviceDO
     * @return -1 获取异常，-2 登陆失败
     */
    @Override
    public int getDeviceInfo(DeviceDO deviceDO) {
        HkDeviceEntity hkDeviceEntity = JSONObject.parseObject(deviceDO.getConfig(), HkDeviceEntity.class);
        // Result codes: 0 when the username, password or port is missing, -2 when login fails, -1
        // on any exception, and otherwise whatever getRemoteConfig returns. This path always logs
        // in anew and does not consult GlobalData.
        if(hkDeviceEntity.getPassword() != null && hkDeviceEntity.getUsername() != null && hkDeviceEntity.getPort() != null) {
            try {
                HkNetDeviceService hkNetDeviceService = getHcDeviceUtil(deviceDO.getMac());
                int lUserID = hkNetDeviceService.loginDevice(deviceDO.getIp(), hkDeviceEntity.getPort(), hkDeviceEntity.getUsername(), hkDeviceEntity.getPassword());
                if (lUserID < 0) {
                   return -2;
                }
                return hkNetDeviceService.getRemoteConfig(lUserID, deviceDO);
            } catch (Exception e) {
                e.printStackTrace();
                return -1;
            }
        }
        return 0;
    }

    /**
     * 激活设备
     * @param deviceDO
     * @return
     */
    @Override
    public boolean activeDevice(DeviceDO deviceDO) {
        logger.info("海康NVR登录: {}", deviceDO.getMac());
        HkNetDeviceService hkNetDeviceService;

        // 1.判断该设备是否已经登录
        int lUserID = GlobalData.getInstance().getLoginStatus(deviceDO.getMac());
        // An existing login returns true straight away, without running the alarm setup or the
        // face-library reconciliation below again.
        if(lUserID >= 0) {
            return true;
        }

        // 2.激活设备
        // 获取设备配置信息
        HkDeviceEntity hkDeviceEntity = JSONObject.parseObject(deviceDO.getConfig(), HkDeviceEntity.class);
        // Only the password and username are checked here; the port is passed to loginDevice as it
        // stands.
        if (hkDeviceEntity.getPassword() == null || hkDeviceEntity.getUsername() == null) {
            logger.error(EmBussinessError.HK_1_ERROR.getErrorMsg());
            return false;
        }
        hkNetDeviceService = getHcDeviceUtil(deviceDO.getMac());
        lUserID = hkNetDeviceService.loginDevice(deviceDO.getIp(), hkDeviceEntity.getPort(), hkDeviceEntity.getUsername(), hkDeviceEntity.getPassword());
        if (lUserID < 0) {
            logger.error(EmBussinessError.HK_2_ERROR.getErrorMsg());
        }
        boolean setSDKCallBack = true;
        // A verifyModel of exactly 1 sets the callback flag to false for setupAlarmChan. A null
        // value or any other number keeps it true.
        if(hkDeviceEntity.getVerifyModel() != null && hkDeviceEntity.getVerifyModel() == 1) {
            logger.info("海康跳过刷新门禁SDK推送");
            setSDKCallBack = false;
        }

        boolean alarmChanSet = hkNetDeviceService.setupAlarmChan(lUserID, setSDKCallBack);
        // This handle is what every other method in the class reads for this MAC through
        // GlobalData.
        GlobalData.getInstance().setLoginStatus(deviceDO.getMac(), lUserID);


        // Records whether the configured library already exists, so that it is created only once.
        boolean exist = false;
        // 2.1 构建人脸库
        String libName = faceLibName;
        // Reconciles the libraries: the one named "路人库" and the configured one are kept, and every
        // other library is deleted. Example: with "路人库", "A" and the configured "B" present, only
        // "A" is deleted and nothing is created. With only "路人库" present, "B" is created.
        List<NVRFaceLibInfo> nvrFaceLibs = hkNetDeviceService.getNvrFaceLibs(lUserID);
        if (!CollectionUtils.isEmpty(nvrFaceLibs)) {
            for (NVRFaceLibInfo nvrFaceLib : nvrFaceLibs) {
                // 默认不能操作"路人库"
                if (nvrFaceLib.getName().equals("路人库")) continue;
                if (nvrFaceLib.getName().equals(libName)) {
                    exist = true;
                    continue;
                }
                // 删除其他人脸库
                boolean result = hkNetDeviceService.delNvrFaceLibs(lUserID, nvrFaceLib);
                logger.info("删除人脸库：{}，结果：{}", nvrFaceLib.getName(), result);
            }
        }
        // Delete and create results are only logged. The method's result comes solely from the
        // alarm setup.
        if (!exist) {
            boolean result = hkNetDeviceService.newFaceLib(lUserID, libName);
            logger.info("创建人脸库：{}，结果：{}",libName,result);
        }

        return alarmChanSet;
    }

    /**
     * 登出设备
     * @param deviceDO
     * @return
     */
    @Override
    public boolean logout(DeviceDO deviceDO) {
        int lUserID = GlobalData.getInstance().getLoginStatus(deviceDO.getMac());
        // A device that is not logged in counts as already logged out, so the method reports
        // success.
        if (lUserID < 0) {
            logger.error("登出设备失败，, device {} 没有登录。", deviceDO.getQzDeviceId());
            return true;
        }
        logger.info("Server Logout start！");
        HkNetDeviceService hkNetDeviceService = getHcDeviceUtil(deviceDO.getMac());
        return hkNetDeviceService.logout(deviceDO, lUserID);
    }

    /**
     * 增加设备用户
     * @param deviceDO
     * @param userForDeviceDOS
     * @return
     */
    @Override
    public boolean addUser(DeviceDO deviceDO, List<UserForDeviceDO> userForDeviceDOS) {
        return true;
    }

    private boolean saveUser(DeviceDO deviceDO, List<UserForDeviceDO> userForDeviceDOS, ChangeTypeEnum changeTypeEnum, boolean isBlackList, SocketEntity socketEntity) {
        return true;
    }
    /**
     * 修改设备用户
     * @param deviceDO
     * @param cacheUserAndDeviceUserModels :需要更改的用户集合
     * @return
     */
    @Override
    public boolean changeUser(DeviceDO deviceDO, List<CacheUserAndDeviceUserModel> cacheUserAndDeviceUserModels) {
        if (CollectionUtils.isEmpty(cacheUserAndDeviceUserModels)) {
            return true;
        }
        List<UserFaceDO> userFaceDOS = new LinkedList<>();
        // For each pair, the device-side record is queued for deletion, with PID taken from
        // schoolCardNum and FDID from avatarUrl. The cache user's stored face is collected for
        // re-upload. A cache user with no stored face is removed from the device but nothing is
        // uploaded for it.
        List<NVRFaceData> delList = cacheUserAndDeviceUserModels.stream().map(item -> {
            UserForDeviceDO deviceUser = item.getDeviceUser();
            NVRFaceData nvrFaceData = new NVRFaceData();
            nvrFaceData.setPID(deviceUser.getSchoolCardNum());
            nvrFaceData.setFDID(deviceUser.getAvatarUrl());
            UserFaceDO userFaceDO = userFaceDOMapper.selectByPrimaryKey(item.getCacheUser().getId());
            if (userFaceDO != null) {
                userFaceDOS.add(userFaceDO);
            }
            return nvrFaceData;
        }).collect(Collectors.toList());
        // Deletion runs before the upload, and its count is ignored. The result is that of the
        // two-argument saveFace, which deletes matching user ids once more before sending.
        delNvrData(deviceDO, delList);
        return saveFace(deviceDO, userFaceDOS);
    }

    /**
     * 上传人脸到设备
     * @param deviceDO
     * @param userFaceDOS
     * @return
     */
    public boolean saveFace(DeviceDO deviceDO, List<UserFaceDO> userFaceDOS,SocketEntity socketEntity) {
        int lUserID = GlobalData.getInstance().getLoginStatus(deviceDO.getMac());
        // 2. 获取人脸库
        HkNetDeviceService hkNetDeviceService = getHcDeviceUtil(deviceDO.getMac());
        // Uploads go through the SDK instance of this MAC's service, so they share its state with
        // the login.
        UploadFaceUtil uploadFaceUtil = new UploadFaceUtil(hkNetDeviceService.getHcNetSDK());

        List<NVRFaceLibInfo> nvrFaceLibs = hkNetDeviceService.getNvrFaceLibs(lUserID);
        // 获取设备人脸库id
        NVRFaceLibInfo nvrFaceLibInfo = CollectionUtils.isEmpty(nvrFaceLibs) ? null : nvrFaceLibs.stream()
                .filter(item -> item.getName().equals(faceLibName))
                .findFirst().orElse(null);
        // Without the library (missing on the device, or the device not logged in) no face can be sent.
        if (nvrFaceLibInfo == null) return false;

        // 3. 上传人脸到设备
        int m_lUploadHandle = uploadFaceUtil.faceupload(lUserID, nvrFaceLibInfo.getFDID());
        // A handle of -1 means no upload session was opened, and no face is sent.
        if (m_lUploadHandle == -1) return false;

        // 3.1 循环添加用户人脸
        if (!CollectionUtils.isEmpty(userFaceDOS)) {
            // A failure on one face is only logged and the loop moves on. The method's result
            // reflects only whether the shared handle closed.
            for (UserFaceDO userFaceDO : userFaceDOS) {
                boolean saved = saveOneFace(m_lUploadHandle, userFaceDO, uploadFaceUtil);
                logger.info("设置人脸结果：{}，userface:{}",saved, userFaceDO.getUserId());
            }
        }

        // One handle serves every face in the batch and is closed here after the last one.
        return uploadFaceUtil.NET_DVR_UploadClose(m_lUploadHandle);
    }

    /**
     * Sends one face over an upload handle that is already open, then polls until the device
     * reports a final state.
     */
    public boolean saveOneFace(int m_lUploadHandle, UserFaceDO userFaceDO, UploadFaceUtil uploadFaceUtil) {
        List<UserFaceBO> userFaceBOList = userFaceDO.getUserFaceBOList();
        // 选取最近上传的一张
        UserFaceBO userFaceBO = userFaceBOList.stream().sorted(Comparator.comparing(UserFaceBO::getUpdateTime).reversed()).collect(Collectors.toList()).get(0);
        // 获取用户信息
        UserForDeviceDO userForDeviceDO = userForDeviceDOMapper.selectByPrimaryKey(userFaceBO.getUserId());
        // With no matching device user, nothing is sent and the face counts as done.
        if (userForDeviceDO == null) {
            return true;
        }
        // A face that cannot be fetched or sent is skipped.
        if (!uploadFaceUtil.uploadSend(m_lUploadHandle, userFaceBO, userForDeviceDO)) {
            return false;
        }
        // The loop ends only on status 1, on -1 or 3 and above, or on an interrupt raised by
        // getUploadState. Statuses 0 and 2 wait 100 ms and poll again.
        int m_UploadStatus = 0;
        while (true) {
            // 轮询上传状态：1 成功，-1 或 >=3 失败，其余继续等待
            try {
                m_UploadStatus = uploadFaceUtil.getUploadState(m_lUploadHandle);
            } catch (InterruptedException e) {
                return false;
            }
            if (m_UploadStatus == 1) {
                String uploadResult = uploadFaceUtil.getUploadResult(m_lUploadHandle);
                logger.info("PicID:" + uploadResult);
                break;
            }
            if (m_UploadStatus >= 3 || m_UploadStatus == -1) {
                logger.info("m_UploadStatus = " + m_UploadStatus);
                m_lUploadHandle = -1;
                return false;
            }
            // An interrupt during the pause is printed, and polling continues.
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        return true;
    }

    /**
     * 获取设备用户信息
     * @param deviceDO
     * @param userForDeviceDO
     * @return
     */
    @Override
    public UserForDeviceDO getUserInfo(DeviceDO deviceDO, UserForDeviceDO userForDeviceDO) {
        // Matches on id against records built from the device. Records without a user id carry -1,
        // so they match only a requested id of -1. The method returns null when nothing matches.
        List<UserForDeviceDO> allUser = getAllUser(deviceDO);
        if (!CollectionUtils.isEmpty(allUser)) {
            for (UserForDeviceDO forDeviceDO : allUser) {
                if (userForDeviceDO.getId().equals(forDeviceDO.getId())) {
                    return forDeviceDO;
                }
            }
        }
        return null;
    }

    /**
     * 获取所有用户信息
     * @param deviceDO
     * @return
     */
    @Override
    public List<UserForDeviceDO> getAllUser(DeviceDO deviceDO) {
        // Returns null, not an empty list, when the device has no records or is not logged in.
        List<NVRFaceData> allData = getAllData(deviceDO);
        if (!CollectionUtils.isEmpty(allData)) {
            return allData.stream().map(item -> {
                UserForDeviceDO userForDeviceDO = new UserForDeviceDO();
                // A device record without a user id is given -1L so that the id is never null.
                userForDeviceDO.setId(item.getUserId() == null ? -1L : item.getUserId());
                userForDeviceDO.setName(item.getName());
                userForDeviceDO.setSchoolCardNum(item.getPID()); // 存储用户图片md5
                userForDeviceDO.setAvatarUrl(item.getFDID()); // 人脸id
                userForDeviceDO.setTelephone(item.getFaceId().toString());// cardNo 设备上数据id
                return userForDeviceDO;
            }).collect(Collectors.toList());
        }
        return null;
    }

    /**
     * 删除设备用户
     * @param deviceDO
     * @param userForDeviceDOS :需要删除的用户集合
     * @return
     */
    @Override
    public boolean delUser(DeviceDO deviceDO, List<UserForDeviceDO> userForDeviceDOS) {
        // Only PID and FDID are set, so delNvrData deletes these directly instead of searching by
        // user id.
        if (!CollectionUtils.isEmpty(userForDeviceDOS)) {
            List<NVRFaceData> delList = userForDeviceDOS.stream().map(item -> {
                NVRFaceData nvrFaceData = new NVRFaceData();
                nvrFaceData.setPID(item.getSchoolCardNum()); // PID
                nvrFaceData.setFDID(item.getAvatarUrl()); // 人脸id
                return nvrFaceData;
            }).collect(Collectors.toList());
            int deletedCount = delNvrData(deviceDO, delList);
            // Success requires the summed nvrDelFace results to equal the number of users
            // requested. Example: three users whose deletions add up to 2 give false.
            return deletedCount == userForDeviceDOS.size();
        }
        return true;
    }

    /**
     * 编辑用户的卡类型
     * @param deviceDO
     * @param userForDeviceDOList
     * @param isWhitelist
     * @return
     */
    @Override
    public boolean setCardType(DeviceDO deviceDO, List<UserForDeviceDO> userForDeviceDOList, boolean isWhitelist) {
        return true;
    }

    /**
     * 上传人脸到设备（首先删除该用户的人脸）
     * @param deviceDO
     * @param userFaceDOS
     * @return
     */
    @Override
    public boolean saveFace(DeviceDO deviceDO, List<UserFaceDO> userFaceDOS) {
        // The entity carries the MAC and the "saveFace" key through to the three-argument
        // saveFace.
        SocketEntity socketEntity = new SocketEntity();
        socketEntity.setMac(deviceDO.getMac());
        socketEntity.setKey(deviceDO.getMac(), "saveFace");
        if (!CollectionUtils.isEmpty(userFaceDOS)) {
            List<Long> userIdsByCache = userFaceDOS.stream().map(UserFaceDO::getUserId).collect(Collectors.toList());
            List<UserForDeviceDO> allUser = getAllUser(deviceDO);
            if (!CollectionUtils.isEmpty(allUser)) {
                // Device records whose id is among the users being uploaded are deleted first, so
                // an upload replaces a user's faces instead of adding to them. Example: uploading
                // users 5 and 7 while the device holds 5 and 9 deletes only the record for 5.
                List<NVRFaceData> delList = allUser.stream().filter(item -> userIdsByCache.contains(item.getId()))
                        .map(item -> {
                            NVRFaceData nvrFaceData = new NVRFaceData();
                            nvrFaceData.setPID(item.getSchoolCardNum());
                            nvrFaceData.setFDID(item.getAvatarUrl());
                            return nvrFaceData;
                        }).collect(Collectors.toList());
                delNvrData(deviceDO, delList);
            }
        }
        // This runs even for an empty list, which opens and then closes an upload handle without
        // sending anything.
        return saveFace(deviceDO, userFaceDOS, socketEntity);
    }

    /**
     * 获取设备上的某一个用户对应的人脸
     * @param deviceDO
     * @param userForDeviceDO
     * @return
     */
    @Override
    public UserFaceDO getUserFaceInfo(DeviceDO deviceDO, UserForDeviceDO userForDeviceDO) {
        // Only the first matching face is returned, and the result is null when there is none.
        List<UserFaceDO> face = getFace(deviceDO, userForDeviceDO.getId());
        if (CollectionUtils.isEmpty(face)) {
            return null;
        }
        return face.get(0);
    }

    /**
     * 获取设备上的所有人脸
     * @param deviceDO
     * @return
     */
    @Override
    public List<UserFaceDO> getAllUserFace(DeviceDO deviceDO) {
        // A null user id turns off the filter in getFace, so every face in the library is
        // returned.
        return getFace(deviceDO, null);
    }

    /**
     * Builds one UserFaceDO per device record, each holding exactly one UserFaceBO. PID goes into
     * imgMd5 and FDID into faceFeature, the same pairing that delFace reads back.
     */
    private List<UserFaceDO> getFace(DeviceDO deviceDO, Long reqUserId) {
        List<NVRFaceData> nvrAllFaceByLib = getAllData(deviceDO);
        // Returns null, not an empty list, when the library is empty or the device is not logged
        // in.
        if (CollectionUtils.isEmpty(nvrAllFaceByLib)) {
            return null;
        }
        List<UserFaceDO> userFaceDOS = nvrAllFaceByLib.stream().map(item -> {
            UserFaceDO userFaceDO = new UserFaceDO();
            userFaceDO.setUserId(item.getUserId());
            UserFaceBO userFaceBO = new UserFaceBO();
            userFaceBO.setUserId(item.getUserId());
            userFaceBO.setId(item.getFaceId());
            userFaceBO.setImgMd5(item.getPID());
            userFaceBO.setFaceFeature(item.getFDID());
            userFaceDO.setUserFaceBOList(Collections.singletonList(userFaceBO));
            return userFaceDO;
        }).collect(Collectors.toList());
        if (reqUserId != null) {
            // The filter compares with equals on the user id, so records without a user id never
            // match a request.
            return userFaceDOS.stream().filter(item -> reqUserId.equals(item.getUserId())).collect(Collectors.toList());
        } else {
            return userFaceDOS;
        }
    }

    public List<NVRFaceData> getAllData(DeviceDO deviceDO) {
        return getAllDataProxy(deviceDO);
    }
    /**
     * The cache key is "all_data_device_" followed by the device MAC, so each device has its own
     * cache entry.
     */
    @Cacheable(key = "'all_data_device_'+#p0.mac")
    public List<NVRFaceData> getAllDataProxy(DeviceDO deviceDO) {
        int lUserID = GlobalData.getInstance().getLoginStatus(deviceDO.getMac());
        // Without a login the result is an empty list, and the device is not queried.
        if (lUserID < 0) {
            logger.error("设备用户修改失败, device {} 没有登录. ", deviceDO.getQzDeviceId());
            return new ArrayList<>();
        }
        HkNetDeviceService hkNetDeviceService = getHcDeviceUtil(deviceDO.getMac());
        // Reads pages of 100 starting from page 1 until a page comes back empty. Example: if the
        // device returns 100, 100 and then 50 records, page 4 comes back empty and 250 records are
        // collected.
        int pageNum = 1;
        List<NVRFaceData> nvrAllFaceByLib = new LinkedList<>();
        while (true) {
            List<NVRFaceData> result = hkNetDeviceService.getNvrAllFaceByLib(lUserID, faceLibName, pageNum, 100);
            if (CollectionUtils.isEmpty(result)) {
                break;
            }
            nvrAllFaceByLib.addAll(result);
            pageNum ++;
        }
        return nvrAllFaceByLib;
    }

    public int delNvrData(DeviceDO deviceDO, List<NVRFaceData> list) {
        // Returns 0 for a null list, an empty list, or a list holding only nulls.
        if (CollectionUtils.isEmpty(list) || list.stream().filter(Objects::nonNull).toArray().length <= 0) {
            return 0;
        }
        // 2. 检查登陆状态
        int lUserID = GlobalData.getInstance().getLoginStatus(deviceDO.getMac());
        if (lUserID < 0) {
            logger.error("设备用户修改失败, device {} 没有登录. ", deviceDO.getQzDeviceId());
            return 0;
        }
        int result = 0;
        HkNetDeviceService hkNetDeviceService = getHcDeviceUtil(deviceDO.getMac());
        for (NVRFaceData nvrFaceData : list) {
            // An entry with both FDID and PID is deleted directly. Otherwise an entry that has a
            // user id is matched against the full library.
            if (nvrFaceData.getFDID() != null && nvrFaceData.getPID() != null) {
                result += hkNetDeviceService.nvrDelFace(lUserID, nvrFaceData.getFDID(), nvrFaceData.getPID());
            } else if (nvrFaceData.getUserId() != null) {
                // The whole library is read again for each entry that is matched by user id. Every
                // record with that id is deleted, so one entry can add several deletions to the
                // count.
                List<NVRFaceData> allData = getAllData(deviceDO);
                if (!CollectionUtils.isEmpty(allData)) {
                   for (NVRFaceData allDatum : allData) {
                       if (nvrFaceData.getUserId().equals(allDatum.getUserId())) {
                           result += hkNetDeviceService.nvrDelFace(lUserID, allDatum.getFDID(), allDatum.getPID());
                       }
                   }
                }
            }
        }
        // The sum of the values nvrDelFace returned, which delUser and delFace compare with the
        // number of items they requested.
        return result;
    }
    /**
     * 删除设备人脸
     * @param deviceDO
     * @param userFaceDOS :需要删除的用户集合
     * @return
     */
    @Override
    public boolean delFace(DeviceDO deviceDO, List<UserFaceDO> userFaceDOS) {
        if (!CollectionUtils.isEmpty(userFaceDOS)) {
            // A face with no BO list is deleted by user id. Otherwise the first BO supplies
            // faceFeature as FDID and imgMd5 as PID, mirroring the mapping in getFace.
            List<NVRFaceData> nvrFaceDataList = userFaceDOS.stream().map(item -> {
                NVRFaceData nvrFaceData = new NVRFaceData();
                List<UserFaceBO> userFaceBOList = item.getUserFaceBOList();
                if (CollectionUtils.isEmpty(userFaceBOList)) {
                    nvrFaceData.setUserId(item.getUserId());
                    return nvrFaceData;
                }
                UserFaceBO userFaceBO = userFaceBOList.get(0);
                nvrFaceData.setFDID(userFaceBO.getFaceFeature());
                nvrFaceData.setPID(userFaceBO.getImgMd5());
                return nvrFaceData;
            }).collect(Collectors.toList());
            int deletedCount = delNvrData(deviceDO, nvrFaceDataList);
            // Only an exact match counts as success. Example: two faces requested, one of them by
            // a user id that matches two records, gives 3 deletions and returns false.
            return deletedCount == userFaceDOS.size();
        }
        return true;
    }

    /**
     * Cache user and device user count as in sync when their names are equal; no other field is
     * compared.
     */
    @Override
    public boolean checkCacheUserAndDeviceUserByDevice(UserForDeviceDO cacheUser, UserForDeviceDO deviceUser) {
        // 1. 对比一下名字
        if (!cacheUser.getName().equals(deviceUser.getName())) {
            return false;
        }
        return true;
    }

    /**
     * Logs in separately, reads the channel IPs through the access-host service, marks the device
     * as NVR, and then logs out. It returns null when the username, password or port is missing.
     */
    @Override
    public DeviceDO getDeviceDetail(DeviceDO deviceDO) {
        HkDeviceEntity hkDeviceEntity = JSONObject.parseObject(deviceDO.getConfig(), HkDeviceEntity.class);
        if(hkDeviceEntity.getPassword() != null && hkDeviceEntity.getUsername() != null && hkDeviceEntity.getPort() != null) {
            HkNetDeviceService hkNetDeviceService = getHcDeviceUtil(deviceDO.getMac());
            int lUserID = hkNetDeviceService.loginDevice(deviceDO.getIp(), hkDeviceEntity.getPort(), hkDeviceEntity.getUsername(), hkDeviceEntity.getPassword());
            HkAccessHostService hkAccessHostService = getHkAccessHostService(deviceDO.getMac());
            List<String> channel = hkAccessHostService.getChannel(lUserID, deviceDO);
            deviceDO.setControl(DeviceDO.NVR);
            deviceDO.setChannelIps(channel);
            // This short session is ended and GlobalData is left untouched, so a login stored by
            // activeDevice is not replaced.
            hkNetDeviceService.logout(deviceDO, lUserID);
            return deviceDO;
        }
        return null;
    }

    @Override
    public boolean openDoor(DeviceDO deviceDO, int doorSn) {
        return true;
    }
    /**
     * 设置设备时间
     * @param deviceDO
     * @return
     */
    @Override
    public boolean setTime(DeviceDO deviceDO) {
        return true;
    }

}
