/*
 * Translates platform device operations into text commands for an access-control terminal and
 * queues them by device serial number in AFController.CMD_MAP. Each device gets one synchronized
 * list, obtained through checkSNIsInMap. Write operations such as adding users, saving faces or
 * opening the door only add commands and return true without waiting. The two queries, getUserInfo
 * and getAllUser, put their command at the head of the queue, then poll AFController.CMD_RESULT
 * and CMD_USER_RESULT under the command's number until an answer arrives or the timeout passes.
 * The face lookups are built on these queries and read the face ID from the user's password field;
 * liveness and device details come from a config string cached in Redis under the device IP and
 * parsed by strCastMap.
 */
package link.qingzhou;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;

import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import link.qingzhou.annotations.DeviceAPI;
import link.qingzhou.bo.UserFaceBO;
import link.qingzhou.commons.utils.CommonFileUtil;
import link.qingzhou.constants.DeviceFactoryEnum;
import link.qingzhou.constants.DeviceFeatureEnum;
import link.qingzhou.constants.DeviceModelEnum;
import link.qingzhou.constants.DeviceTypeEnum;
import link.qingzhou.controller.AFController;
import link.qingzhou.dto.CacheUserAndDeviceUserModel;
import link.qingzhou.entity.AFDeviceEntity;
import link.qingzhou.entity.AFUser;
import link.qingzhou.entity.CardFeatureDO;
import link.qingzhou.entity.DeviceDO;
import link.qingzhou.entity.FaceFeatureDo;
import link.qingzhou.entity.TempFeatureDO;
import link.qingzhou.entity.UserFaceDO;
import link.qingzhou.entity.UserForDeviceDO;
import link.qingzhou.gateway.notify.IDeviceService;
import link.qingzhou.utils.CMDUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.stereotype.Service;

/**
 * Registered as a Spring bean and tagged through DeviceAPI with the AF_PUSH factory, the
 * AF_ACCESS_CONTROL model and version "3.1.2", the same version string getDeviceDetail writes into
 * the device record.
 */
@Service
@DeviceAPI(factory = DeviceFactoryEnum.AF_PUSH, model = DeviceModelEnum.AF_ACCESS_CONTROL, version = "3.1.2")
public class AFAccessHostMainAPI implements IDeviceService {

    private static final Logger logger = LoggerFactory.getLogger(AFAccessHostMainAPI.class);
    /**
     * Builds every command string, and the command numbers that key the result maps.
     */
    @Autowired
    private CMDUtil cmdUtil;
    /**
     * Reads the per-device config cached under "AF_PUSH_DEVICE_CONFIG:" plus the device IP.
     */
    @Autowired
    private RedisTemplate redisTemplate;
    /**
     * How long getUserInfo and getAllUser wait for the device's answer to their query (ms); no
     * answer in time is taken as a device error.
     */
    private long queryTimeout = 60000;

    /**
     * 设备能力查询 判断人脸，卡片，体温能力
     */
    @Override
    public String getDeviceAbility(DeviceDO deviceDO) {
        // The feature flags come from the device record's own config JSON, mapped onto
        // AFDeviceEntity.
        String config = deviceDO.getConfig();
        AFDeviceEntity afDeviceEntity = JSON.parseObject(config, AFDeviceEntity.class);
        // One entry is added per supported feature, in the order face, card, temperature; a device
        // supporting none yields "[]".
        JSONArray jsonArray = new JSONArray();
        if (afDeviceEntity.isSupportFace()) {
            FaceFeatureDo faceFeatureDo = new FaceFeatureDo();
            faceFeatureDo.setName(DeviceFeatureEnum.FACE.name());
            jsonArray.add(faceFeatureDo);
        }
        if (afDeviceEntity.isSupportCard()) {
            CardFeatureDO cardFeatureDO = new CardFeatureDO();
            cardFeatureDO.setName(DeviceFeatureEnum.CARD.name());
            jsonArray.add(cardFeatureDO);
        }
        if (afDeviceEntity.isSupportTemp()) {
            TempFeatureDO tempFeatureDO = new TempFeatureDO();
            tempFeatureDO.setName(DeviceFeatureEnum.TEMP.name());
            jsonArray.add(tempFeatureDO);
        }
        return JSON.toJSONString(jsonArray);
    }

    /**
     * 添加设备用户
     * 如果UserForDeviceDO有学校卡号，则添加卡号，否则使用默认卡号
     * 将用户的部分权限表置为0
     * 例：C:0010:DATA UPDATE userauthorize Pin=2312\tAuthorizeDoorId=0\tAuthorizeTimezoneId=0
     */
    @Override
    public boolean addUser(DeviceDO deviceDO, List<UserForDeviceDO> userForDeviceDOS) {
        // The returned list is the live queue for this serial number, so adding to it enqueues;
        // nothing is sent or awaited here, hence the unconditional true. An empty user list queues
        // nothing but still creates the device's queue.
        List<String> list = checkSNIsInMap(deviceDO.getSn());
        logger.info("设备{}添加用户，此次添加用户人数{}", deviceDO.getSn(), userForDeviceDOS.size());
        userForDeviceDOS.forEach(
                userForDeviceDO -> {
                    // Commands are appended behind anything already queued, two per user: the user
                    // record first, then the door rule for the same pin (the user ID).
                    list.add(cmdUtil.UPDATE_USER_INFO(cmdUtil.generateNum(), userForDeviceDO.getSchoolCardNum() == null ? "0000000" : userForDeviceDO.getSchoolCardNum(), userForDeviceDO.getId().toString(), "", userForDeviceDO.getName()));
                    list.add(cmdUtil.USER_DOOR_RULES(cmdUtil.generateNum(), userForDeviceDO.getId().toString()));
                }
        );
        return true;
    }

    /**
     * 从设备获取指定用户信息
     */
    @Override
    public UserForDeviceDO getUserInfo(DeviceDO deviceDO, UserForDeviceDO userForDeviceDO) {
        // The number is kept because the device's answer is looked up under it in CMD_RESULT and
        // CMD_USER_RESULT.
        String cmdId = cmdUtil.generateNum();
        List<String> list = checkSNIsInMap(deviceDO.getSn());
        // Inserted at index 0, ahead of commands already queued, so the query is not placed behind
        // pending updates.
        list.add(0, cmdUtil.FIND_USER_BY_PIN(cmdId, userForDeviceDO.getId().toString()));
        // Blocks the calling thread until the controller records a result under this command
        // number. A result containing "-", or none within queryTimeout, is treated as a device
        // error.
        long deadline = System.currentTimeMillis() + queryTimeout;
        // The loop ends normally only once a result exists and contains no "-"; it polls
        // repeatedly on the calling thread for up to queryTimeout (60000 ms).
        while (AFController.CMD_RESULT.get(cmdId) == null || AFController.CMD_RESULT.get(cmdId).contains("-")){
            if (System.currentTimeMillis() > deadline || AFController.CMD_RESULT.get(cmdId) != null && AFController.CMD_RESULT.get(cmdId).contains("-")){
                logger.error("设备{}在查询用户{}时返回了{}",deviceDO.getSn(), userForDeviceDO.getId(), AFController.CMD_RESULT.get(cmdId));
                // Every exit path removes the command number from both maps, so a finished query
                // leaves no entries behind.
                AFController.CMD_RESULT.remove(cmdId);
                AFController.CMD_USER_RESULT.remove(cmdId);
                return null;
            }
        }
        // A successful result with no user list, or an empty one, means the pin is not stored on
        // the device and yields null, the same as an error.
        ArrayList<AFUser> users = AFController.CMD_USER_RESULT.get(cmdId);
        if (users == null || users.size() == 0){
            logger.info("设备{}没有查询到用户pin={}", deviceDO.getSn(), userForDeviceDO.getId());
            AFController.CMD_RESULT.remove(cmdId);
            AFController.CMD_USER_RESULT.remove(cmdId);
            return null;
        }
        AFUser afUser = users.get(0);
        // The device pin is parsed back as the user ID, so a non-numeric pin throws
        // NumberFormatException; the passed-in object is overwritten and returned.
        userForDeviceDO.setId(Long.parseLong(afUser.getPin()));
        userForDeviceDO.setName(afUser.getName());
        userForDeviceDO.setSchoolCardNum(afUser.getCardNo() == null? "" : afUser.getCardNo());
        // The device password field carries the face ID, so it is copied into avatarUrl for
        // getUserFaceInfo to parse.
        userForDeviceDO.setAvatarUrl(afUser.getPassword());
        AFController.CMD_RESULT.remove(cmdId);
        AFController.CMD_USER_RESULT.remove(cmdId);
        logger.info("设备{}查询到用户{}",deviceDO.getSn(), userForDeviceDO.toString());
        return userForDeviceDO;
    }

    /**
     * 获取设备上所有用户信息
     */
    @Override
    public List<UserForDeviceDO> getAllUser(DeviceDO deviceDO) {
        // Same query pattern as getUserInfo, but every failure returns an empty list instead of
        // null, so getAllUserFace can test the size alone.
        String cmdId = cmdUtil.generateNum();
        List<String> list = checkSNIsInMap(deviceDO.getSn());
        list.add(0, cmdUtil.ALL_USER_INFO(cmdId));
        long deadline = System.currentTimeMillis() + queryTimeout;
        while (AFController.CMD_RESULT.get(cmdId) == null || AFController.CMD_RESULT.get(cmdId).contains("-")){
            if (System.currentTimeMillis() > deadline || AFController.CMD_RESULT.get(cmdId) != null && AFController.CMD_RESULT.get(cmdId).contains("-")){
                logger.error("设备{}在查询所有用户时返回了{}",deviceDO.getSn(), AFController.CMD_RESULT.get(cmdId));
                AFController.CMD_RESULT.remove(cmdId);
                AFController.CMD_USER_RESULT.remove(cmdId);
                return new ArrayList<>();
            }
        }
        ArrayList<AFUser> users = AFController.CMD_USER_RESULT.get(cmdId);

        if (users == null || users.size() == 0){
            logger.info("设备{}没有存储用户", deviceDO.getSn());
            AFController.CMD_RESULT.remove(cmdId);
            AFController.CMD_USER_RESULT.remove(cmdId);
            return new ArrayList<>();
        }
        ArrayList<UserForDeviceDO> userForDeviceDOS = new ArrayList<>();
        // Each device user is mapped field for field as in getUserInfo: a missing card number
        // becomes "" and the password (face ID) goes to avatarUrl.
        users.forEach(
                user -> {
                    UserForDeviceDO userForDeviceDO = new UserForDeviceDO();
                    userForDeviceDO.setId(Long.parseLong(user.getPin()));
                    userForDeviceDO.setName(user.getName());
                    userForDeviceDO.setSchoolCardNum(user.getCardNo() == null? "" : user.getCardNo());
                    userForDeviceDO.setAvatarUrl(user.getPassword());
                    userForDeviceDOS.add(userForDeviceDO);
                }
        );
        AFController.CMD_RESULT.remove(cmdId);
        AFController.CMD_USER_RESULT.remove(cmdId);
        logger.info("设备{}获取所有用户，用户人数{}",deviceDO.getSn(), userForDeviceDOS.size());
        return userForDeviceDOS;
    }

    /**
     * 获取设备上指定用户的人脸信息（人脸ID保存在用户密码字段中）
     */
    @Override
    public UserFaceDO getUserFaceInfo(DeviceDO deviceDO, UserForDeviceDO userForDeviceDO) {
        // Null from getUserInfo, whether from an error, a timeout or an unknown user, is passed on
        // as null.
        UserForDeviceDO userInfo = getUserInfo(deviceDO, userForDeviceDO);
        if (userInfo != null && userInfo.getId() != null) {
            UserFaceDO userFaceDO = new UserFaceDO();
            userFaceDO.setUserId(userInfo.getId());
            userFaceDO.setSchoolCardNum(userInfo.getSchoolCardNum());
            UserFaceBO userFaceBO = new UserFaceBO();
            // An empty or missing password gives a single UserFaceBO whose ID is null; otherwise,
            // for example with password "305", the face ID is 305.
            userFaceBO.setId(userInfo.getAvatarUrl() == null || userInfo.getAvatarUrl().equals("")? null : Long.parseLong(userInfo.getAvatarUrl()));
            userFaceDO.setUserFaceBOList(Collections.singletonList(userFaceBO));
            return userFaceDO;
        } else {
            return null;
        }

    }

    /**
     * 获取设备上所有用户的人脸信息（人脸ID保存在用户密码字段中）
     */
    @Override
    public List<UserFaceDO> getAllUserFace(DeviceDO deviceDO) {
        List<UserForDeviceDO> users = getAllUser(deviceDO);
        ArrayList<UserFaceDO> list = new ArrayList<>();
        // getAllUser returns an empty list on any error, so this covers both an empty device and a
        // failed query.
        if (users.size() == 0){
            return list;
        }
        users.forEach(
                userForDeviceDO -> {
                    // Users with no password are left out, so the result holds only users with a
                    // face ID; delFace resets the password to "", so a deleted face stops
                    // appearing here.
                    if (userForDeviceDO.getAvatarUrl() != null && !userForDeviceDO.getAvatarUrl().equals("")){
                        UserFaceDO userFaceDO = new UserFaceDO();
                        userFaceDO.setUserId(userForDeviceDO.getId());
                        userFaceDO.setSchoolCardNum(userForDeviceDO.getSchoolCardNum());
                        UserFaceBO userFaceBO = new UserFaceBO();
                        userFaceBO.setId(Long.parseLong(userForDeviceDO.getAvatarUrl()));
                        userFaceDO.setUserFaceBOList(Collections.singletonList(userFaceBO));
                        list.add(userFaceDO);
                    }
                }
        );
        return list;
    }

    /**
     * 保存人脸
     * 按时间降序排序 保存最新的人脸，并将人脸ID写入用户密码
     */
    @Override
    public boolean saveFace(DeviceDO deviceDO, List<UserFaceDO> userFaceDOS) {
        List<String> list = checkSNIsInMap(deviceDO.getSn());
        userFaceDOS.forEach(
                userFaceDO -> {
                    List<UserFaceBO> userFaceBOList = userFaceDO.getUserFaceBOList();
                    //按时间降序排序 保存最新的人脸
                    UserFaceBO userFaceBO = userFaceBOList.stream().sorted(Comparator.comparing(UserFaceBO::getUpdateTime).reversed()).collect(Collectors.toList()).get(0);
                    byte[] faceByte = CommonFileUtil.getFaceByte(userFaceBO.getUserfaceImg(), 50L);
                    // Base64 turns the image bytes into text so the face can travel inside a text
                    // command.
                    String content = Base64.getEncoder().encodeToString(faceByte);
                    logger.info("deviceSn：{}，userID：{}，userFace：{}，base64长度：{}", deviceDO.getSn(), userFaceBO.getUserId(), userFaceBO.getUserfaceImg(), content.length());
                    // Two commands per user, in this order: upload the face, then set the user's
                    // password to the face ID, which getUserFaceInfo and getAllUserFace later read
                    // back.
                    list.add(cmdUtil.UPDATE_USER_FACE(cmdUtil.generateNum(), userFaceDO.getUserId().toString(), content));
                    logger.info("保存人脸后设置用户密码，userFaceId：{}", userFaceBO.getId());
                    list.add(cmdUtil.UPDATE_USER_PWD(cmdUtil.generateNum(), userFaceBO.getUserId().toString(), userFaceBO.getId().toString()));
                }
        );
        AFController.CMD_MAP.put(deviceDO.getSn(), list);
        return true;
    }

    /**
     * 删除用户
     */
    @Override
    public boolean delUser(DeviceDO deviceDO, List<UserForDeviceDO> userForDeviceDOS) {
        List<String> list = checkSNIsInMap(deviceDO.getSn());
        logger.info("设备{}删除用户，此次删除用户人数{}", deviceDO.getSn(), userForDeviceDOS.size());
        userForDeviceDOS.forEach(
                userForDeviceDO -> {
                    list.add(cmdUtil.DELETE_USER_INFO(cmdUtil.generateNum(), userForDeviceDO.getId().toString()));
                }
        );
        return true;
    }

    /**
     * 删除人脸
     */
    @Override
    public boolean delFace(DeviceDO deviceDO, List<UserFaceDO> userFaceDOS) {
        List<String> list = checkSNIsInMap(deviceDO.getSn());
        userFaceDOS.forEach(
                userFaceDO -> {
                    // Mirrors saveFace: the face is deleted and the password reset to "", so the
                    // face lookups no longer report a face ID for this user.
                    list.add(cmdUtil.DELETE_USER_FACE(cmdUtil.generateNum(), userFaceDO.getUserId().toString()));
                    list.add(cmdUtil.UPDATE_USER_PWD(cmdUtil.generateNum(), userFaceDO.getUserId().toString(), ""));
                }
        );
        AFController.CMD_MAP.put(deviceDO.getSn(), list);
        return true;
    }

    /**
     * 设备是否存活  0-设备存活  负数 错误原因
     */
    public int getDeviceInfo(DeviceDO deviceDO) {
        // Liveness is judged only by whether Redis holds the config for this IP: 0 when the key
        // exists, -10086 when it does not; no command is sent to the device.
        Object config = redisTemplate.opsForValue().get("AF_PUSH_DEVICE_CONFIG:" + deviceDO.getIp());
        if (config == null) {
            logger.info("设备getDeviceI  nfo{}在redis中没有找到", deviceDO.getIp());
            return -10086;
        } else {
            return 0;
        }
    }

    /**
     * 获取设备信息
     */
    public DeviceDO getDeviceDetail(DeviceDO deviceDO) {
        // The Redis value must exist, since get returns null for a missing key and toString would
        // then throw; getDeviceInfo returning 0 confirms it.
        String conf = redisTemplate.opsForValue().get("AF_PUSH_DEVICE_CONFIG:" + deviceDO.getIp()).toString();
        Map<String, Object> map = strCastMap(conf);
        logger.info("设备{} MAC:{},SN:{},IP:{}", deviceDO.getSn(), map.get("MAC"), map.get("SN"), map.get("IPAddress"));
        deviceDO.setName(DeviceModelEnum.AF_ACCESS_CONTROL.getDesc());
        deviceDO.setBasePackageName(DeviceModelEnum.AF_ACCESS_CONTROL.getModel());
        deviceDO.setTypeId(DeviceTypeEnum.ACCESS_CONTROL.getId());
        // SN, MAC and IP in the passed record are replaced by the parsed values, each becoming ""
        // when its key is missing from the config; the record is changed in place and returned.
        deviceDO.setSn(map.get("SN") == null ? "" : map.get("SN").toString());
        deviceDO.setMac(map.get("MAC") == null ? "" : map.get("MAC").toString());
        deviceDO.setModelVersion("3.1.2");
        deviceDO.setIp(map.get("IPAddress") == null ? "" : map.get("IPAddress").toString());
        return deviceDO;
    }

    /**
     * 远程开闸门
     */
    @Override
    public boolean openDoor(DeviceDO deviceDO, int doorSn) {
        List<String> list = checkSNIsInMap(deviceDO.getSn());
        // The open command carries no command number and goes to the head of the queue, before
        // anything already waiting.
        list.add(0, cmdUtil.OPEN_DOOR());
        logger.info("设备{}远程开门", deviceDO.getSn());
        return true;
    }

    /**
     * 同步时间
     */
    @Override
    public boolean setTime(DeviceDO deviceDO) {
        logger.info("设备{}校时", deviceDO.getSn());
        List<String> list = checkSNIsInMap(deviceDO.getSn());
        // Appended at the tail, so the time sync follows commands already queued.
        list.add(cmdUtil.LOCK_IN_TIME(cmdUtil.generateNum()));
        AFController.CMD_MAP.put(deviceDO.getSn(), list);
        return true;
    }

    /**
     * 激活设备
     */
    @Override
    public boolean activeDevice(DeviceDO deviceDO) {
        // Queues nothing and reports success.
        return true;
    }

    /**
     * 注销设备
     */
    @Override
    public boolean logout(DeviceDO deviceDO) {
        return true;
    }

    /**
     * 修改设备用户信息
     */
    @Override
    public boolean changeUser(DeviceDO deviceDO, List<CacheUserAndDeviceUserModel> cacheUserAndDeviceUserModels) {
        // A null or empty list returns true before CMD_MAP is touched, so no queue is created for
        // the device.
        if (cacheUserAndDeviceUserModels == null || cacheUserAndDeviceUserModels.size() == 0){
            return true;
        }
        List<String> list = checkSNIsInMap(deviceDO.getSn());
        cacheUserAndDeviceUserModels.forEach(
                cacheUserAndDeviceUserModel ->{
                    // Only the cached user is used: the device record with the same pin is
                    // overwritten through a raw DATA UPDATE command whose fields are tab-separated
                    // and which ends with a blank line.
                    UserForDeviceDO cacheUser = cacheUserAndDeviceUserModel.getCacheUser();
                    //按缓存用户更新设备上的卡号和姓名
                    list.add( "C:"+cmdUtil.generateNum()+":DATA UPDATE user Pin="+cacheUser.getId()+"\tCardNo="+cacheUser.getSchoolCardNum()+"\tName="+cacheUser.getName()+ "\r\n\r\n");
                }
        );
        AFController.CMD_MAP.put(deviceDO.getSn(), list);
        return true;
    }

    /**
     * 设置学生卡类型
     */
    @Override
    public boolean setCardType(DeviceDO deviceDO, List<UserForDeviceDO> userForDeviceDOList,
                               boolean isWhitelist) {
        // Takes the list and flag but queues nothing and always returns true.
        return true;
    }

    /**
     * 用来检查缓存用户信息与设备用户信息是否一致
     * 同一ID下比较name和School_card_num（缓存卡号为空时不比较）
     * 任一用户或其ID为空时视为一致
     * true为一致 false为用户信息不一致
     */
    @Override
    public boolean checkCacheUserAndDeviceUserByDevice(UserForDeviceDO cacheUser,
                                                       UserForDeviceDO deviceUser) {
        // A missing user or ID short-circuits to true before any field is compared.
        if (cacheUser == null || cacheUser.getId() == null || deviceUser == null || deviceUser.getId() == null){
            logger.info("cacheUser为空或ID为空{}，deviceUser为空或ID为空{}", cacheUser, deviceUser);
            return true;
        }
        int count = 0;
        // Mismatches are counted only when the IDs are equal, so two users with different IDs also
        // count as consistent. For example, same ID with names "Li" and "Wang" makes count 1, and
        // the method returns false.
        if (cacheUser.getId().equals(deviceUser.getId())){
            if (!cacheUser.getName().equals(deviceUser.getName())){
                count++;
            }
        }
        // A null cached card number skips the card check, so in that case the device card number
        // never causes a mismatch.
        if (cacheUser.getSchoolCardNum() != null && cacheUser.getId().equals(deviceUser.getId())){
            if (!cacheUser.getSchoolCardNum().equals(deviceUser.getSchoolCardNum())){
                count++;
            }
        }
        logger.info("cacheUser：{}\ndeviceUser：{}", cacheUser, deviceUser);
        return count == 0;
    }

    /**
     * 用来检查获取设备指令是否有值，无值则新建
     * 返回存在cmdMap中的指令集合
     */
    public List<String> checkSNIsInMap(String sn){
        // computeIfAbsent stores the new list in CMD_MAP and returns the list held there, so
        // callers queue commands by adding to it without a later put; the list is never replaced,
        // so nothing added to it by another thread is lost.
        return AFController.CMD_MAP.computeIfAbsent(sn, k -> Collections.synchronizedList(new ArrayList<>()));
    }

    /**
     * 将设备配置字符串（key=value形式，可嵌套{}）转换为Map
     * @param param 待转换字符串
     * @return 解析得到的Map
     */
    public static Map<String,Object> strCastMap(String param){
        //根据 {  将字符串拆开，集中处理
        Map<String,Object> map = new HashMap<>();
        // str collects the current token, key holds the last name read before '=', and value the
        // last value stored.
        String str = "";
        String key = "";
        Object value = "";
        char[] charList = param.toCharArray();
        // valueBegin is true between '=' and the next ',', so a '{' seen there starts a nested
        // map, while the outer opening brace is ignored.
        boolean valueBegin = false;
        for (int i = 0; i < charList.length ; i++) {
            char c = charList[i];
            if (c == '{'){
                if (valueBegin){
                    //截断{开始的字符串重新解析，得到Map和{}最后的下标
                    value = strCastMap(param.substring(i, param.length()));
                    // The index jumps past the first '}' after this brace, and the loop's i++ then
                    // skips one more character, normally the ',' after the nested map; because the
                    // first '}' is used, only one level of nesting is matched. Trace
                    // "{a=1,b={c=2},d=3}": at i=7 the call returns {c=2}, i becomes 12, the ',' at
                    // 12 is skipped and parsing resumes at 'd', giving a=1, b={c=2}, d=3.
                    i = param.indexOf('}', i)+1;
                    map.put(key, value);
                }
            }
            else if (c == '='){
                // The token read so far becomes the key, and the value starts empty.
                valueBegin = true;
                key = str;
                str = "";
            }
            else if (c == ','){
                // A ',' closes a pair and stores it; for example "SN=A1," stores SN → A1.
                valueBegin = false;
                value = str;
                str = "";
                map.put(key,value);
            }
            else if (c == '}'){
                // On a '}' the pending token, if any, becomes the value of the last key, and the
                // map is returned, ending this level of parsing.
                if (str != ""){
                    value = str;
                }
                map.put(key,value);
                return map;
            }
            else if (c == ' '){
                // Spaces are dropped everywhere, including inside values, so "a b" is read as
                // "ab".
                continue;
            }
            else{
                str += c;
            }
        }
        // Reached only when no '}' closes the input; a trailing pair with no ',' or '}' after it
        // is never stored, so "SN=A1" alone yields an empty map.
        return map;
    }
}
