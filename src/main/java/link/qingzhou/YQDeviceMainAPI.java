/*
 * Adapts the platform's device operations for one face-control terminal model onto SysService
 * calls. It builds Person, EditPerson and DeletePerson requests from UserForDeviceDO and
 * UserFaceDO records, and maps search results back into those records. Adds and deletes send the
 * whole batch in one SysService call. Card-type changes, user edits, face saves and face removals
 * send one editPerson per item, push one progress tick per item through
 * notifyService.notifyToSocket, and report the collected failed ids in a single callback at the
 * end. logout and activeDevice share the static MAC set: logout adds a MAC, and activeDevice
 * cannot get past its wait until that MAC is removed from the set.
 */
package link.qingzhou;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import link.qingzhou.annotations.DeviceAPI;
import link.qingzhou.bo.UserFaceBO;
import link.qingzhou.commons.utils.StringUtil;
import link.qingzhou.constant.BaseFace;
import link.qingzhou.constant.OperatorEnum;
import link.qingzhou.constants.ChangeTypeEnum;
import link.qingzhou.constants.DeviceFactoryEnum;
import link.qingzhou.constants.DeviceFeatureEnum;
import link.qingzhou.constants.DeviceModelEnum;
import link.qingzhou.dto.CacheUserAndDeviceUserModel;
import link.qingzhou.entity.CardFeatureDO;
import link.qingzhou.entity.DeletePerson;
import link.qingzhou.entity.DeviceDO;
import link.qingzhou.entity.EditPerson;
import link.qingzhou.entity.FaceFeatureDo;
import link.qingzhou.entity.Person;
import link.qingzhou.entity.SocketEntity;
import link.qingzhou.entity.TempFeatureDO;
import link.qingzhou.entity.UserFaceDO;
import link.qingzhou.entity.UserForDeviceDO;
import link.qingzhou.gateway.notify.IDeviceService;
import link.qingzhou.gateway.notify.INotifyService;
import link.qingzhou.service.SysService;
import link.qingzhou.utils.YQDeviceEntity;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;
import org.springframework.util.StringUtils;

/**
 * Adapter for the YUN_QI face-control model. It turns users, cards and faces into Person or
 * EditPerson requests sent through SysService. Failed user ids are reported through notifyService
 * as strings under "USER_ID".
 */
@DeviceAPI(factory = DeviceFactoryEnum.YUN_QI, model = DeviceModelEnum.YQ_FACE_CONTROL, version = "1.0")
@Service
public class YQDeviceMainAPI implements IDeviceService {

    private static final Logger logger = LoggerFactory.getLogger(YQDeviceMainAPI.class);

    /**
     * Receives the per-item progress ticks and the failed-id callbacks for the batch operations
     * below.
     */
    @Autowired
    private INotifyService notifyService;

    /**
     * Carries each device request made in this class; the methods here only build request objects
     * and read its boolean or list results.
     */
    @Autowired
    private SysService sysService;

    /**
     * Holds the MACs marked by logout; activeDevice waits while its device's MAC is in this set.
     * It is static, so every instance shares it.
     */
    public static final Set<String> SLEEP_DEVICE_MAC_SET = Collections.synchronizedSet(new LinkedHashSet<>());

    /**
     * Builds the feature list from the device's stored config JSON alone, without contacting the
     * device. Each supported flag adds one named entry, so a config supporting face and
     * temperature but not card yields a two-element array.
     */
    @Override
    public String getDeviceAbility(DeviceDO deviceDO) {
        String config = deviceDO.getConfig();
        YQDeviceEntity yqDeviceEntity = JSON.parseObject(config,  YQDeviceEntity.class);
        JSONArray jsonArray = new JSONArray();
        if (yqDeviceEntity.isSupportFace()) {
            FaceFeatureDo faceFeatureDo = new FaceFeatureDo();
            faceFeatureDo.setName(DeviceFeatureEnum.FACE.name());
            jsonArray.add(faceFeatureDo);
        }
        if (yqDeviceEntity.isSupportCard()) {
            CardFeatureDO cardFeatureDO = new CardFeatureDO();
            cardFeatureDO.setName(DeviceFeatureEnum.CARD.name());
            jsonArray.add(cardFeatureDO);
        }
        if (yqDeviceEntity.isSupportTemp()) {
            TempFeatureDO tempFeatureDO = new TempFeatureDO();
            tempFeatureDO.setName(DeviceFeatureEnum.TEMP.name());
            jsonArray.add(tempFeatureDO);
        }
        // Entries appear in the order of the checks above: face, then card, then temperature.
        return JSON.toJSONString(jsonArray);
    }

    /**
     * Returns the int that SysService reports for the remote config, with no mapping done here.
     */
    @Override
    public int getDeviceInfo(DeviceDO deviceDO) {
         return sysService.getRemoteConfig(deviceDO);

    }

    /**
     * Brings a device online. After waiting for its MAC to leave SLEEP_DEVICE_MAC_SET, it pauses
     * five seconds, resolves the device id and returns the result of subscribe.
     */
    @Override
    public boolean activeDevice(DeviceDO deviceDO) {
        logger.info("海清设备登录: {}", deviceDO.getMac());
        // This check only logs; the waiting itself is done by the loop below.
        if (SLEEP_DEVICE_MAC_SET.contains(deviceDO.getMac())){
            logger.info("设备{}正在启动中，稍后操作",deviceDO.getMac());
        }
        // Blocks the calling thread for as long as the MAC stays in the set; this method never
        // removes it.
        while (SLEEP_DEVICE_MAC_SET.contains(deviceDO.getMac())){

        }
        logger.info("设备{}启动成功，开始操作！",deviceDO.getMac());
        try {
            // Fixed five-second pause between the wait and the first device call. An interrupt is
            // printed and swallowed, so the method carries on with the thread's interrupt flag
            // already cleared by the exception.
            Thread.sleep(5000);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        // The id result is not kept here; the call runs ahead of subscribe, whose boolean becomes
        // the method's result.
        sysService.getDeviceId(deviceDO);
        return sysService.subscribe(deviceDO);
    }




    @Override
    public boolean logout(DeviceDO deviceDO) {
        // Adding a MAC that is already present leaves one copy, since this is a set; the method
        // reports success without contacting the device.
        SLEEP_DEVICE_MAC_SET.add(deviceDO.getMac());
        logger.info("海清设备{}掉线，已加入黑名单，直到收到心跳。",deviceDO.getMac());
        return true;
    }

    /**
     * Sends every user in one ADD_PERSONS request, each with the default face picture, which stays
     * in place until saveFace sends a real picURI. The single boolean gives no per-user detail, so
     * on failure every id in the batch is reported as failed.
     */
    @Override
    public boolean addUser(DeviceDO deviceDO, List<UserForDeviceDO> userForDeviceDOS) {
        if (CollectionUtils.isEmpty(userForDeviceDOS)) {
            // A null or empty list does nothing and counts as success.
            return true;
        }
        List<Person> personList = userForDeviceDOS.stream().map(userForDeviceDO -> {
            Person person = new Person();
            person.setIdType(0);
            // The user id is cut to int, so ids above Integer.MAX_VALUE wrap, e.g. 2147483648
            // becomes -2147483648. Every other method that writes customizeID cuts it the same
            // way.
            person.setCustomizeID(userForDeviceDO.getId().intValue());
            person.setName(userForDeviceDO.getName());
            person.setPicURI(BaseFace.getDefaultFace());
            // Card source defaults to 3 and becomes 2 only for an all-digit card number. Parsing
            // drops leading zeros ("00123" is stored as 123). A digit string beyond the long range
            // throws and stops the whole batch.
            person.setMjCardFrom(3);
            String cardNo = userForDeviceDO.getSchoolCardNum();
            if (!StringUtils.isEmpty(cardNo) && cardNo.matches("\\d+")) {
                person.setMjCardFrom(2);
                person.setMjCardNo(Long.parseLong(userForDeviceDO.getSchoolCardNum()));
            }
            person.setIsCheckSimilarity(0);
            return person;
        }).collect(Collectors.toList());

        SocketEntity socketEntity = new SocketEntity();
        // The key joins the MAC with the operation name; each write method here uses the same
        // pattern with its own name.
        socketEntity.setKey(deviceDO.getMac(), "addUser");
        socketEntity.setMac(deviceDO.getMac());

        boolean success = sysService.savePersons(deviceDO, OperatorEnum.ADD_PERSONS, personList, socketEntity);
        if (!success) {
                                    // Failed ids are reported as strings of the full long id, not
                                    // of the int customizeID sent to the device.
                                    List<String> failList = userForDeviceDOS.parallelStream().map(item -> item.getId().toString()).collect(Collectors.toList());

            notifyService.userChangeCallBack(failList,"USER_ID",false , ChangeTypeEnum.USER_ADD, 0,deviceDO.getMac());
        }
        return success;
    }

    /**
     * Edits users one at a time, taking each from the cache side of its pair; the device-side user
     * in the model is not read here. Every item sends one progress tick whether or not it
     * succeeds, so the socket receives exactly stepCount ticks.
     */
    @Override
    public boolean changeUser(DeviceDO deviceDO, List<CacheUserAndDeviceUserModel> cacheUserAndDeviceUserModels) {
        if (CollectionUtils.isEmpty(cacheUserAndDeviceUserModels)) {
            return true;
        }
        SocketEntity socketEntity = new SocketEntity();
        socketEntity.setKey(deviceDO.getMac(), "changeUser");
        SocketEntity.Step step = new SocketEntity.Step();
        socketEntity.setMac(deviceDO.getMac());
        step.setStepCount(cacheUserAndDeviceUserModels.size());
        step.setStepName("USER-CHANGE");
        socketEntity.setStep(step);
        // Fetched once for the whole batch and set on every EditPerson.
        int deviceId = sysService.getDeviceId(deviceDO);
        List<String> failList=  new LinkedList<>();
        // This must stay a sequential stream. failList is a plain LinkedList filled from inside
        // the lambda.
        List<Boolean> results = cacheUserAndDeviceUserModels.stream().map(cacheUserAndDeviceUserModel -> {
            UserForDeviceDO userForDeviceDO = cacheUserAndDeviceUserModel.getCacheUser();
            EditPerson person = new EditPerson();
            person.setDeviceId(deviceId);
            person.setIdType(0);
            person.setCustomizeID(userForDeviceDO.getId().intValue());
            person.setName(userForDeviceDO.getName());
            // Same card rule as addUser: an empty or non-digit card keeps source 3 and leaves
            // mjCardNo unset.
            person.setMjCardFrom(3);
            String cardNo = userForDeviceDO.getSchoolCardNum();
            if (!StringUtils.isEmpty(cardNo) && cardNo.matches("\\d+")) {
                person.setMjCardFrom(2);
                person.setMjCardNo(Long.parseLong(userForDeviceDO.getSchoolCardNum()));
            }
            person.setIsCheckSimilarity(0);
            boolean success = sysService.editPerson(deviceDO, person);

            notifyService.notifyToSocket(socketEntity,1);
            if (!success) {
                failList.add(userForDeviceDO.getId().toString());
            }
            return success;
        }).collect(Collectors.toList());

        if (!CollectionUtils.isEmpty(failList)){
            notifyService.userChangeCallBack(failList ,"USER_ID",false, ChangeTypeEnum.USER_CHANGE, 0,deviceDO.getMac());
        }
        // True only when every edit succeeded. For example, results [true, false, true] give
        // false, while the two successful edits stay applied on the device.
        return !results.contains(false);
    }

    /**
     * Looks the user up by id and overwrites the passed object's id, name and, when present, card
     * number with the device's values, then returns that same instance. Only the first match is
     * used, and null means the device has no match.
     */
    @Override
    public UserForDeviceDO getUserInfo(DeviceDO deviceDO, UserForDeviceDO userForDeviceDO) {
        List<Person> personList = sysService.searchPersons(deviceDO, OperatorEnum.SEARCH_PERSON, userForDeviceDO.getId());
        if (CollectionUtils.isEmpty(personList)) {
            return null;
        }
        Person person = personList.get(0);
        // The id comes back as the int customizeID widened to long, so user 2147483648, stored as
        // -2147483648, returns as -2147483648L and replaces the caller's id.
        userForDeviceDO.setId((long) person.getCustomizeID());
        userForDeviceDO.setName(person.getName());
        // StringUtils.isEmpty on a Long is true only for null, so a card number of 0 is copied
        // here as "0", unlike in getAllUser, which drops it.
        if (!StringUtils.isEmpty(person.getMjCardNo())) {
            userForDeviceDO.setSchoolCardNum(person.getMjCardNo().toString());
        }
        return userForDeviceDO;
    }

    /**
     * Lists every person on the device and maps each one to a new UserForDeviceDO. A device with
     * no people gives an empty list rather than null.
     */
    @Override
    public List<UserForDeviceDO> getAllUser(DeviceDO deviceDO) {
        List<Person> personList = sysService.searchPersons(deviceDO, OperatorEnum.SEARCH_PERSON_LIST, null);
        if (CollectionUtils.isEmpty(personList)) {
            return new ArrayList<>();
        }
        // Collecting a parallel stream with toList still keeps the order in which the device
        // listed the people.
        return personList.parallelStream().map(person -> {
            UserForDeviceDO userForDeviceDO = new UserForDeviceDO();
            userForDeviceDO.setId( (long)person.getCustomizeID());
            userForDeviceDO.setName(person.getName());
            // A card number of 0 is treated as no card.
            if (person.getMjCardNo() != null && person.getMjCardNo() != 0) {
                userForDeviceDO.setSchoolCardNum(person.getMjCardNo().toString());
            }
            return userForDeviceDO;
        }).collect(Collectors.toList());
    }

    /**
     * Removes the whole batch with one deletePerson call. It passes the long ids as they are
     * instead of cutting them to int here.
     */
    @Override
    public boolean delUser(DeviceDO deviceDO, List<UserForDeviceDO> userForDeviceDOS) {
        if (CollectionUtils.isEmpty(userForDeviceDOS)) {
            return true;
        }

        SocketEntity socketEntity = new SocketEntity();
        socketEntity.setKey(deviceDO.getMac(), "delUser");
        socketEntity.setMac(deviceDO.getMac());
        DeletePerson deletePerson = new DeletePerson();
        deletePerson.setDeviceId(sysService.getDeviceId(deviceDO));
        deletePerson.setIdType(0);

        List<Long> userIds = userForDeviceDOS.parallelStream().map(UserForDeviceDO::getId).collect(Collectors.toList());
        Boolean success = sysService.deletePerson(deviceDO, userIds, deletePerson, socketEntity);
        if (!success) {
            // Same all-or-nothing failure report as in addUser.
            List<String> failList = userForDeviceDOS.parallelStream().map(item -> item.getId().toString()).collect(Collectors.toList());

            notifyService.userChangeCallBack(failList,"USER_ID",false , ChangeTypeEnum.USER_DEL, 0,deviceDO.getMac());
        }

        return success;
    }

    @Override
    public boolean openDoor(DeviceDO deviceDO, int doorSn) {
        // Passes fixed arguments to SysService and returns its boolean.
        return sysService.openDoor(deviceDO, "", null, null, true);
    }


    /**
     * Sets each user's list type through one editPerson per user. Each request carries only
     * deviceId, idType, customizeID and personType, so name, card and face are not sent in these
     * requests.
     */
    @Override
    public boolean setCardType(DeviceDO deviceDO, List<UserForDeviceDO> userForDeviceDOList, boolean isWhitelist) {
        //验证模式为1时跳过黑白名单刷新
        YQDeviceEntity yqDeviceEntity = JSONObject.parseObject(deviceDO.getConfig(), YQDeviceEntity.class);
        // Verify mode 1 returns true before the user list is even checked. A null config parses to
        // null and falls through to the refresh.
        if (yqDeviceEntity != null && yqDeviceEntity.getVerifyModel() != null && yqDeviceEntity.getVerifyModel() == 1) {
            logger.info("海清跳过刷新门禁规则");
            return true;
        }
        logger.info("海清开始刷新门禁规则");
        // The empty-list check comes after the verify-mode check, so an empty list still logs the
        // refresh start before returning true.
        if (CollectionUtils.isEmpty(userForDeviceDOList)) {
            return true;
        }
        SocketEntity socketEntity = new SocketEntity();
        socketEntity.setMac(deviceDO.getMac());
        socketEntity.setKey(deviceDO.getMac(), "setCardType");
        SocketEntity.Step step = new SocketEntity.Step();
        step.setStepCount(userForDeviceDOList.size());
        step.setStepName("TYPE-CHANGE");
        socketEntity.setStep(step);
        int deviceId = sysService.getDeviceId(deviceDO);
        List<String> failList=  new LinkedList<>();
        // For example, isWhitelist false with users 5 and 9 sends two edits with personType 1 and
        // two progress ticks.
        List<Boolean> results = userForDeviceDOList.stream().map(userForDeviceDO -> {
            EditPerson person = new EditPerson();
            person.setDeviceId(deviceId);
            person.setIdType(0);
            person.setCustomizeID(userForDeviceDO.getId().intValue());
            // personType is 0 for whitelist and 1 otherwise.
            person.setPersonType(isWhitelist ? 0 : 1);
            boolean success = sysService.editPerson(deviceDO, person);
            if (!success) {
                failList.add(userForDeviceDO.getId().toString());
            }
            notifyService.notifyToSocket(socketEntity, 1);
            return success;
        }).collect(Collectors.toList());

        if (!CollectionUtils.isEmpty(failList)){
            notifyService.userChangeCallBack(failList ,"USER_ID",false, ChangeTypeEnum.TYPE_CHANGE, 0,deviceDO.getMac());
        }
        return !results.contains(false);
    }

    /**
     * Binds each user's newest face to their device record. For each item it sends the chosen
     * face's image URI and id in one editPerson, then ticks progress and collects failures.
     * Failures go to faceChangeCallBack rather than userChangeCallBack.
     */
    @Override
    public boolean saveFace(DeviceDO deviceDO, List<UserFaceDO> userFaceDOS) {
        if (CollectionUtils.isEmpty(userFaceDOS)) {
            return true;
        }
        int deviceId = sysService.getDeviceId(deviceDO);
        List<String> failList=  new LinkedList<>();
        SocketEntity socketEntity = new SocketEntity();
        socketEntity.setMac(deviceDO.getMac());
        socketEntity.setKey(deviceDO.getMac(), "saveFace");
        SocketEntity.Step step = new SocketEntity.Step();
        step.setStepCount(userFaceDOS.size());
        step.setStepName("FACE-CHANGE");
        socketEntity.setStep(step);
        List<Boolean> results = userFaceDOS.stream().map(userFaceDO -> {
            EditPerson person = new EditPerson();
            person.setDeviceId(deviceId);
            person.setIdType(0);
            person.setCustomizeID(userFaceDO.getUserId().intValue());
            List<UserFaceBO> userFaceBOList = userFaceDO.getUserFaceBOList();
            //筛选出最近的一张面部信息
            UserFaceBO userFaceBO = userFaceBOList.stream().sorted(Comparator.comparing(UserFaceBO::getUpdateTime).reversed()).collect(Collectors.toList()).get(0);

            person.setPicURI(userFaceBO.getUserfaceImg());
            //绑定ID
            person.setFaceID(userFaceBO.getId());
            boolean success = sysService.editPerson(deviceDO, person);
            notifyService.notifyToSocket(socketEntity,1);
            if (!success) {
                failList.add(userFaceDO.getUserId().toString());
            }
            return success;
        }).collect(Collectors.toList());
        if (!CollectionUtils.isEmpty(failList)){
            notifyService.faceChangeCallBack(failList ,"USER_ID",false, ChangeTypeEnum.FACE_CHANGE, 0,deviceDO.getMac());
        }
        return !results.contains(false);
    }

    /**
     * Reports only whether a face is bound and what its id is. The result carries the caller's
     * user id and card number, not the device's, plus a single UserFaceBO that holds just the
     * faceId, with no image or update time. It returns null when the user is missing or has no
     * face.
     */
    @Override
    public UserFaceDO getUserFaceInfo(DeviceDO deviceDO, UserForDeviceDO userForDeviceDO) {
        List<Person> personList = sysService.searchPersons(deviceDO, OperatorEnum.SEARCH_PERSON, userForDeviceDO.getId());
        if (CollectionUtils.isEmpty(personList)) {
            return null;
        }
        Person person = personList.get(0);

        Long faceId = person.getFaceId();
        if (faceId == null) {
            return null;
        }

        UserFaceDO userFaceDO = new UserFaceDO();
        userFaceDO.setUserId(userForDeviceDO.getId());
        userFaceDO.setSchoolCardNum(userForDeviceDO.getSchoolCardNum());
        UserFaceBO userFaceBO = new UserFaceBO();
        userFaceBO.setId(person.getFaceId());
        userFaceDO.setUserFaceBOList(Collections.singletonList(userFaceBO));
        return userFaceDO;
    }

    @Override
    public List<UserFaceDO> getAllUserFace(DeviceDO deviceDO) {
        List<Person> personList = sysService.searchPersons(deviceDO, OperatorEnum.SEARCH_PERSON_LIST, null);
        if (CollectionUtils.isEmpty(personList)) {
            return new ArrayList<>();
        }

        // People without a faceId map to null and are filtered out, so the result lists only users
        // with a bound face.
        return personList.parallelStream().map(person -> {
            if (person.getFaceId() == null) {
                return null;
            }
            UserFaceDO userFaceDO = new UserFaceDO();
            userFaceDO.setUserId( (long)person.getCustomizeID());
            // Same null-only check as in getUserInfo, so a card number of 0 appears as "0".
            if (!StringUtils.isEmpty(person.getMjCardNo())) {
                userFaceDO.setSchoolCardNum(person.getMjCardNo().toString());
            }
            UserFaceBO userFaceBO = new UserFaceBO();
            userFaceBO.setId(person.getFaceId());
            userFaceDO.setUserFaceBOList(Collections.singletonList(userFaceBO));
            return userFaceDO;
        }).filter(Objects::nonNull).collect(Collectors.toList());
    }

    /**
     * Clears a face by editing the person back to the default picture with faceID set to null, one
     * request per item. Progress ticks and failure reporting work as in saveFace.
     */
    @Override
    public boolean delFace(DeviceDO deviceDO, List<UserFaceDO> userFaceDOS) {
        if (CollectionUtils.isEmpty(userFaceDOS)) {
            return true;
        }
        int deviceId = sysService.getDeviceId(deviceDO);

        SocketEntity socketEntity = new SocketEntity();
        socketEntity.setKey(deviceDO.getMac(), "delFace");
        socketEntity.setMac(deviceDO.getMac());
        SocketEntity.Step step = new SocketEntity.Step();
        step.setStepCount(userFaceDOS.size());
        step.setStepName("FACE-DEL");
        socketEntity.setStep(step);
        List<String> failList=  new LinkedList<>();
        List<Boolean> results = userFaceDOS.stream().map(item -> {
            EditPerson editPerson = new EditPerson();
            editPerson.setDeviceId(deviceId);
            editPerson.setFaceID(null);
            editPerson.setCustomizeID(item.getUserId().intValue());
            editPerson.setIdType(0);
            editPerson.setPicURI(BaseFace.getDefaultFace());
            boolean success = sysService.editPerson(deviceDO, editPerson);
            notifyService.notifyToSocket(socketEntity,1);
            if (!success) {
                failList.add(item.getUserId().toString());
            }
            return success;
        }).collect(Collectors.toList());
        if (!CollectionUtils.isEmpty(failList)){
            notifyService.faceChangeCallBack(failList ,"USER_ID",false, ChangeTypeEnum.FACE_DEL, 0,deviceDO.getMac());
        }

        return !results.contains(false);
    }

    /**
     * User ids are not compared, so two different users with the same name and the same card
     * number count as a match.
     */
    @Override
    public boolean checkCacheUserAndDeviceUserByDevice(UserForDeviceDO cacheUser, UserForDeviceDO deviceUser) {
        // Matches when the names are equal and the card numbers are equal under
        // equalsIgnoreStartZero. This suits cards whose leading zeros were lost by Long.parseLong
        // on the way to the device.
        if (StringUtil.equalsIgnoreStartZero(cacheUser.getSchoolCardNum(), deviceUser.getSchoolCardNum()) && StringUtil.equals(cacheUser.getName(), deviceUser.getName())) {
            return true;
        }
        return false;
    }

    /**
     * Writes fixed values into the passed object and returns that same instance: one door and
     * control mode DeviceDO.DEVICE. The device is not contacted.
     */
    @Override
    public DeviceDO getDeviceDetail(DeviceDO deviceDO) {
        deviceDO.setDoorSize(1);
        deviceDO.setControl(DeviceDO.DEVICE);
        return deviceDO;
    }



    @Override
    public boolean setTime(DeviceDO deviceDO) {

        // Pushes the server's current clock to the device.
        return sysService.setSysTime(new Date(), deviceDO);


    }


}
