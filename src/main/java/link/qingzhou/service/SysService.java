/*
 * Talks to face-recognition access devices over their HTTP API on behalf of a DeviceDO record.
 * Most calls parse the device's JSON config for username and password, check the online flag, post
 * a JSON body through YQRequestUtil and read the reply's code field, with 200 meaning success.
 * getDeviceId is the shared way to get the device's numeric id: it reads GlobalData under the MAC
 * and asks the device only when that gives a negative value. getRemoteConfig fills a DeviceDO's
 * serial, name, model fields and MAC from the device itself. Bulk work is batched: savePersons
 * sends at most 1000 people per request, the list form of deletePerson sends 32 ids per request,
 * and searchPersons pages 10 at a time; the bulk add and delete report progress through
 * INotifyService.
 */
package link.qingzhou.service;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import link.qingzhou.commons.utils.IpUtil;
import link.qingzhou.constant.OperatorEnum;
import link.qingzhou.constants.DeviceModelEnum;
import link.qingzhou.entity.CommonEntity;
import link.qingzhou.entity.DeletePerson;
import link.qingzhou.entity.DeviceDO;
import link.qingzhou.entity.DeviceInfo;
import link.qingzhou.entity.EditPerson;
import link.qingzhou.entity.OpenDoorEntity;
import link.qingzhou.entity.Person;
import link.qingzhou.entity.SearchPerson;
import link.qingzhou.entity.SearchPersonList;
import link.qingzhou.entity.SetAudioEntity;
import link.qingzhou.entity.SocketEntity;
import link.qingzhou.entity.Subscribe;
import link.qingzhou.entity.SysTimeEntity;
import link.qingzhou.gateway.notify.INotifyService;
import link.qingzhou.utils.GlobalData;
import link.qingzhou.utils.YQDeviceEntity;
import link.qingzhou.utils.YQRequestUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.scheduling.annotation.Async;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;
import org.springframework.util.DigestUtils;

@Service
public class SysService {
    private static final Logger logger = LoggerFactory.getLogger(SysService.class);

    /**
     * Receives progress counts from savePersons and from the list form of deletePerson.
     */
    @Autowired
    private INotifyService iNotifyService;

    /**
     * Logging switch that subscribe pushes into YQRequestUtil.
     */
    @Value("${haiqing.is-print-log}")
    private boolean is_print_log;

    /**
     * Chooses the subscription topic in subscribe: true asks for verify events with a snapshot,
     * false for verify events without a picture.
     */
    @Value("${uploadFace}")
    private boolean uploadFace;

    /**
     * Fetches system parameters with the given credentials and maps the reply's info object to
     * DeviceInfo; a null post result gives null, which getDeviceId and getRemoteConfig both treat
     * as failure.
     */
    public DeviceInfo getDeviceInfo(String ip,String username,String password) {
        String post = YQRequestUtil.post(ip, OperatorEnum.GET_SYS_PARAM,username,password,null);
        if(post == null) {
            logger.error("海清api调用异常");
            return null;
        }

        JSONObject jsonObject = JSONObject.parseObject(post);
        // The info value is serialised and parsed again so that the generic JSON value becomes a
        // typed DeviceInfo.
        return JSONObject.parseObject(JSONObject.toJSONString(jsonObject.get("info")), DeviceInfo.class);
    }

    /**
     * Registers this host as the device's event receiver and returns true only on reply code 200;
     * it returns false when no device id can be had, credentials are missing, the device is
     * flagged offline, or the post yields null.
     */
    public boolean subscribe(DeviceDO deviceDO) {
        // isPrintLog is static, so setting it here changes logging for every user of
        // YQRequestUtil, not just this call.
        YQRequestUtil.isPrintLog = is_print_log;

        // A negative id means neither GlobalData nor the device could supply one, so no
        // subscription is attempted.
        int yqDeviceId = getDeviceId(deviceDO);
        if(yqDeviceId < 0)
            return false;

        // The device calls back to this host's connection address on port 10010; the paths below
        // are appended to it per event type.
        String scribeAddr = "http://" + IpUtil.getConnectionIp() + ":10010";

        /**
         * callback接口
         * Verify       验证事件
         * Snap         抓拍结果事件
         * Card         卡事件
         * HeartBeat    心跳事件
         */
        Map<String, String> scribeUrlMap = new HashMap<>();
        scribeUrlMap.put("Verify", "/callback/verify");
        scribeUrlMap.put("Snap", "/callback/snap");
        scribeUrlMap.put("Card", "/callback/card");
        scribeUrlMap.put("HeartBeat", "/callback/heartbeat");

        List<String> topics=new LinkedList<>();

        // Exactly one topic is added on either branch, so the topic count passed to Subscribe is
        // 1.
        if(uploadFace){
            topics.add("VerifyWithSnap");
        }else {
            topics.add("VerifyNoPic");
        }

        Subscribe subscribe = new Subscribe(getDeviceId(deviceDO), topics.size(), topics, scribeAddr, scribeUrlMap, 0);

        subscribe.setBeatInterval(30);
        subscribe.setAuth("none");

        CommonEntity commonEntity = new CommonEntity();
        commonEntity.setOperator(OperatorEnum.SUB_SCRIBE.getOperator());
        commonEntity.setInfo(subscribe);
        // Credentials are parsed from the device's JSON config on each call; a null username or
        // password stops the request before anything is posted.
        YQDeviceEntity yqDeviceEntity = JSONObject.parseObject(deviceDO.getConfig(), YQDeviceEntity.class);
        if(yqDeviceEntity.getPassword() == null || yqDeviceEntity.getUsername() == null){
            logger.error("用户名或密码为空");
            return false;
        }
        // The online check comes after the payload is built, so an offline device still goes
        // through the device id lookup above.
        if (!deviceDO.getOnline()) {
            logger.info("海清设备不在线");
            return false;
        }
        String post = YQRequestUtil.post(deviceDO.getIp(), OperatorEnum.SUB_SCRIBE,yqDeviceEntity.getUsername(),yqDeviceEntity.getPassword(),JSONObject.toJSONString(commonEntity));
        if(post == null) {
            logger.error("海清api调用异常");
            return false;
        }

        JSONObject jsonObj = JSONObject.parseObject(post);
        Integer code = jsonObj.getObject("code", Integer.class);
        if(code == 200)
            return true;
        return false;
    }

    /**
     * 获取海清设备id
     * @param deviceDO
     * @return
     */
    public int getDeviceId(DeviceDO deviceDO) {
        // GlobalData is keyed by MAC; a negative result is treated as unknown and leads to a
        // system-parameter query to the device.
        int yqDeviceId = GlobalData.getInstance().getYQDeviceId(deviceDO.getMac());
        if(yqDeviceId < 0) {
            YQDeviceEntity yqDeviceEntity = JSONObject.parseObject(deviceDO.getConfig(), YQDeviceEntity.class);
            if(yqDeviceEntity.getPassword() == null || yqDeviceEntity.getUsername() == null){
                logger.error("用户名或密码为空");
                return -1;
            }

            DeviceInfo deviceInfo = getDeviceInfo(deviceDO.getIp(),yqDeviceEntity.getUsername(),yqDeviceEntity.getPassword());
            if(deviceInfo == null) {
                return -1;
            }
            yqDeviceId = deviceInfo.getDeviceID();
            // Stored under the same MAC the lookup above uses; every failure path returns -1
            // before this line, so nothing is stored then.
            GlobalData.getInstance().setYqDeviceId(deviceDO.getMac(), yqDeviceId);
        }

        return yqDeviceId;
    }

    /**
     * 保存人员
     * 新增及修改
     * @param deviceDO
     * @param operatorEnum
     * @param personList
     * @return
     */
    public boolean savePersons(DeviceDO deviceDO, OperatorEnum operatorEnum,List<Person> personList,SocketEntity socketEntity) {
        // The result list holds a single entry, so the return value equals the outcome of
        // pendingSavePersons.
        List<Boolean> result=new LinkedList<>();
        SocketEntity.Step step = new SocketEntity.Step();
        step.setStepName("USER_ADD");
        step.setStepCount(personList.size());
        // The step is set on the caller's socketEntity before notifying, so notifyToSocket sees
        // step USER_ADD with the full list size as its count.
        socketEntity.setStep(step);
        result.add(pendingSavePersons(deviceDO,operatorEnum,personList));
        // Progress is reported once for the whole list, whether or not the save succeeded.
        iNotifyService.notifyToSocket(socketEntity,personList.size());
        return !result.contains(false);
    }

    /**
     * Sends personList with the caller's operator in batches of at most 1000 and returns false at
     * the first null response; a non-200 code does not stop the loop but makes the final result
     * false. An empty list gives zero batches and true.
     */
    private boolean pendingSavePersons(DeviceDO deviceDO, OperatorEnum operatorEnum,List<Person> personList) {
        // The same map is reused for every batch; only Total and info are replaced inside the
        // loop.
        Map<String,Object> personMap=new HashMap<>();
        personMap.put("operator",operatorEnum.getOperator());
        personMap.put("DeviceID",getDeviceId(deviceDO));

        YQDeviceEntity yqDeviceEntity = JSONObject.parseObject(deviceDO.getConfig(), YQDeviceEntity.class);
        if(yqDeviceEntity.getPassword() == null || yqDeviceEntity.getUsername() == null){
            logger.error("用户名或密码为空");
            return false;
        }
        logger.info("=================================================device.getOnline:{}",deviceDO.getOnline());
        if (!deviceDO.getOnline()) {
            logger.info("海清设备不在线");
            return false;
        }

        boolean isOk = true;
        // Example: 2500 people give ceil(2.5) = 3 groups, which divideList fills with 834, 833 and
        // 833, keeping each request at or under 1000.
        int forNum = (int) Math.ceil(personList.size() / 1000.0);
        List<List<Person>> lists = divideList(personList, forNum);
        for (List<Person> list : lists) {
            personMap.put("Total",list.size());
            personMap.put("info",list);
            String body = JSONObject.toJSONString(personMap);
            String post = YQRequestUtil.post(deviceDO.getIp(), operatorEnum, yqDeviceEntity.getUsername(), yqDeviceEntity.getPassword(), body);
            // A null response stops the remaining batches; batches already sent are not undone.
            if (post == null) {
                logger.error("海清api调用异常");
                return false;
            }
            JSONObject jsonObj = JSONObject.parseObject(post);
            Integer code = jsonObj.getObject("code", Integer.class);
            // A failed batch is recorded, but later batches are still sent.
            if (code != 200) {
                isOk = false;
            }
        }
        return isOk;
    }

    /**
     * 工具类
     * 拆分list
     *
     * @param originalList  原始List
     * @param numContainers 拆分出来的子List个数
     */
    public static List<List<Person>> divideList(List<Person> originalList, int numContainers) {
        // Splits into exactly numContainers consecutive groups whose sizes differ by at most one,
        // with earlier groups taking the extra items and order kept. Example: 7 items into 3 gives
        // 7/3 = 2 with remainder 1, so sizes 3, 2, 2; 2 items into 3 gives 1, 1, 0.
        List<List<Person>> dividedList = new ArrayList<>();
        // Zero groups returns an empty result before the division below; pendingSavePersons
        // reaches this with an empty person list.
        if (numContainers == 0) {
            return dividedList;
        }
        // 容器平均能放多少个元素(至少放这么多个)
        int elementsPerContainer = originalList.size() / numContainers;
        // 按照上取整，容器可以多放1个（用于均分不能整除的元素，否则会被放入到最后一个list导致后面过多）
        // 容器（比elementsPerContainer多放1个）的数量
        int remainder = originalList.size() % numContainers;
        int index = 0;
        for (int i = 0; i < numContainers; i++) {
            List<Person> container = new ArrayList<>();
            // 放N个(比elementsPerContainer多放1个的数量)
            int count = elementsPerContainer + ((i < remainder) ? 1 : 0);
            for (int j = 0; j < count; j++) {
                // index walks the original list once across all groups, so each element lands in
                // exactly one group.
                container.add(originalList.get(index++));
            }
            dividedList.add(container);
        }
        return dividedList;
    }


    /**
     * 查询人员
     * 单个人员/人数查询
     * @param deviceDO
     * @param operatorEnum
     * @param searchID
     * @return
     */
    public List<Person> searchPersons(DeviceDO deviceDO, OperatorEnum operatorEnum, Long searchID) {
        // Two modes: SEARCH_PERSON fetches one person by searchID; any other operator first asks
        // for the person count, then pages through the list with that operator. Missing
        // credentials, a missing id or an offline device give null, while a null post result gives
        // an empty list.
        YQDeviceEntity yqDeviceEntity = JSONObject.parseObject(deviceDO.getConfig(), YQDeviceEntity.class);
        if (yqDeviceEntity.getPassword() == null || yqDeviceEntity.getUsername() == null) {
            logger.error("用户名或密码为空");
            return null;
        }

        CommonEntity commonEntity = new CommonEntity();
        commonEntity.setOperator(operatorEnum.getOperator());
        if (operatorEnum.equals(OperatorEnum.SEARCH_PERSON)) {
            if (searchID == null) {
                logger.error("查询单个名单需要用户的id");
                return null;
            }

            SearchPerson searchPerson = new SearchPerson(getDeviceId(deviceDO), 0, searchID.intValue(), 1);
            commonEntity.setInfo(searchPerson);
            if (!deviceDO.getOnline()) {
                logger.info("海清设备不在线");
                return null;
            }

            String response = YQRequestUtil.post(deviceDO.getIp(), operatorEnum, yqDeviceEntity.getUsername(), yqDeviceEntity.getPassword(), JSONObject.toJSONString(commonEntity));
            if (response == null) {
                logger.error("海清api调用异常");
                return new ArrayList<>();
            }
            JSONObject jsonObject = JSONObject.parseObject(response);
            Integer code = jsonObject.getObject("code", Integer.class);
            // A missing code is treated as success, so info is read even when the reply has no
            // code.
            if (code != null && code != 200) {
                return new ArrayList<>();
            }

            // Picture data arrives beside info, not inside it, so Picinfo and picURI are copied
            // onto the person when present.
            Person info = jsonObject.getObject("info", Person.class);
            String picinfo = jsonObject.getObject("Picinfo", String.class);
            if(picinfo!=null){
                info.setPicInfo(picinfo);
            }
            String picURI = jsonObject.getObject("picURI", String.class);
            if(picURI!=null){
                info.setPicURI(picURI);
            }
            return Collections.singletonList(info);
        } else {//search personList
            // The count request reuses commonEntity and searchPersonList; the loop below rewrites
            // the operator and paging fields on these same objects.
            SearchPersonList searchPersonList = new SearchPersonList(getDeviceId(deviceDO), 2);

            commonEntity.setOperator(OperatorEnum.SEARCH_PERSON_NUM.getOperator());
            commonEntity.setInfo(searchPersonList);
            if (!deviceDO.getOnline()) {
                logger.info("海清设备不在线");
                return null;
            }

            String response = YQRequestUtil.post(deviceDO.getIp(), OperatorEnum.SEARCH_PERSON_NUM, yqDeviceEntity.getUsername(), yqDeviceEntity.getPassword(), JSONObject.toJSONString(commonEntity));
            if (response == null) {
                logger.error("海清api调用异常");
                return new ArrayList<>();
            }
            JSONObject jsonObject = JSONObject.parseObject(response);
            JSONObject info = jsonObject.getObject("info", JSONObject.class);
            Integer total = info.getObject("PersonNum", Integer.class);

            int pageSize = 10;
            // Example: 25 people give pageNum 2, so three requests start at 0, 10 and 20 and ask
            // for 10, 10 and 5 entries.
            int pageNum = total / pageSize;
            List<Person> personList = new LinkedList<>();
            for (int i = 0; i <= pageNum; i++) {
                searchPersonList.setBeginNo(i * pageSize);
                // Only the last iteration asks for the remainder total % pageSize.
                if (i == pageNum) {
                    searchPersonList.setRequestCount(total % pageSize);
                } else {
                    searchPersonList.setRequestCount(pageSize);
                }
                commonEntity.setOperator(operatorEnum.getOperator());
                commonEntity.setInfo(searchPersonList);

                // A null response on any page drops the pages already collected and returns an
                // empty list.
                String resp = YQRequestUtil.post(deviceDO.getIp(), operatorEnum, yqDeviceEntity.getUsername(), yqDeviceEntity.getPassword(), JSONObject.toJSONString(commonEntity));
                if (resp == null) {
                    logger.error("海清api调用异常");
                    return new ArrayList<>();
                }
                JSONObject jsonObj = JSONObject.parseObject(resp);
                Integer code = jsonObj.getObject("code", Integer.class);
                // A non-200 page is logged by its code and skipped; its people are missing from
                // the result, but later pages are still fetched.
                if (code != null && code != 200) {
                    if (code == 468) {
                        logger.info("can't find person");
                    } else if (code == 467) {
                        logger.info("Unknown SearchID");
                    }else{
                        logger.warn("Unknown Error");
                    }
                    continue;
                }

                JSONObject infoJson = jsonObj.getObject("info", JSONObject.class);
                // List arrives as a JSON string; all spaces are removed before it is parsed as a
                // Person array.
                String list = infoJson.getObject("List", String.class).replace(" ","");
                List<Person> people = JSONObject.parseArray(list, Person.class);
                if (!CollectionUtils.isEmpty(people))
                    personList.addAll(people);
            }

            return personList;
        }
    }

    /**
     * 修改人员信息
     * @param deviceDO 海清设备
     * @param person 待更新人员
     * @return
     */
    public boolean editPerson(DeviceDO deviceDO,EditPerson person) {
        // Sends one EditPerson record with the EDIT_PERSON_NEW operator after the usual credential
        // and online checks.
        CommonEntity commonEntity = new CommonEntity();
        commonEntity.setOperator(OperatorEnum.EDIT_PERSON_NEW.getOperator());
        commonEntity.setInfo(person);


        YQDeviceEntity yqDeviceEntity = JSONObject.parseObject(deviceDO.getConfig(), YQDeviceEntity.class);
        if(yqDeviceEntity.getPassword() == null || yqDeviceEntity.getUsername() == null){
            logger.error("用户名或密码为空");
            return false;
        }
        if (!deviceDO.getOnline()) {
            logger.info("海清设备不在线");
            return false;
        }
        String post = YQRequestUtil.post(deviceDO.getIp(), OperatorEnum.EDIT_PERSON_NEW, yqDeviceEntity.getUsername(), yqDeviceEntity.getPassword(), JSONObject.toJSONString(commonEntity));
        if(post == null) {
            logger.error("海清api调用异常");
            return false;
        }
        // Reply code 477 is accepted as success as well as 200; the reply is parsed again for each
        // check.
        if(JSONObject.parseObject(post).getObject("code",Integer.class)==477){
            return true;
        }
        return JSONObject.parseObject(post).getObject("code",Integer.class)==200;
    }

    /**
     * 删除人员
     * @param deviceDO
     * @param commonEntity
     * @return
     */
    public boolean deletePerson(DeviceDO deviceDO,CommonEntity commonEntity) {
        // Posts the caller-built delete payload as given and returns true only on code 200; the
        // list form of deletePerson below calls this once per batch.
        YQDeviceEntity yqDeviceEntity = JSONObject.parseObject(deviceDO.getConfig(), YQDeviceEntity.class);
        if(yqDeviceEntity.getPassword() == null || yqDeviceEntity.getUsername() == null){
            logger.error("用户名或密码为空");
            return false;
        }
        if (!deviceDO.getOnline()) {
            logger.info("海清设备不在线");
            return false;
        }
        String post = YQRequestUtil.post(deviceDO.getIp(), OperatorEnum.DELETE_PERSON, yqDeviceEntity.getUsername(), yqDeviceEntity.getPassword(), JSONObject.toJSONString(commonEntity));
        if(post == null) {
            logger.error("海清api调用异常");
            return false;
        }
        return JSONObject.parseObject(post).getObject("code",Integer.class)==200;
    }

    /**
     * 获取远程设备配置
     * @param deviceDO 海清设备
     */
    public int getRemoteConfig(DeviceDO deviceDO) {
        // Fills deviceDO from the device: serial, name and model fields from system parameters,
        // then the MAC from the network config. Returns 0 on success and -1 when credentials are
        // missing or either stage yields null; fields set before a later failure remain on
        // deviceDO.
        YQDeviceEntity yqDeviceEntity = JSONObject.parseObject(deviceDO.getConfig(), YQDeviceEntity.class);
        if(yqDeviceEntity.getPassword() == null || yqDeviceEntity.getUsername() == null){
            logger.error("用户名或密码为空");
            return -1;
        }

        DeviceInfo deviceInfo = getDeviceInfo(deviceDO.getIp(),yqDeviceEntity.getUsername(),yqDeviceEntity.getPassword());
        if(deviceInfo == null) {
            logger.error("海清api调用异常");
            return -1;
        }

        // The serial is the MD5 hex digest of deviceID + version, turned into bytes with the
        // platform default charset, so the same id and version always give the same serial.
        String sn = DigestUtils.md5DigestAsHex((deviceInfo.getDeviceID() + deviceInfo.getVersion()).getBytes());
        logger.info("sn: {}",sn);
        deviceDO.setSn(sn);
        deviceDO.setName(deviceInfo.getName());
        // All model-related fields come from the YQ_FACE_CONTROL enum constant, not from the
        // device reply.
        deviceDO.setBasePackageName(DeviceModelEnum.YQ_FACE_CONTROL.getModel());
        deviceDO.setManufacture(DeviceModelEnum.YQ_FACE_CONTROL.getFactoryEnum().getDesc());
        deviceDO.setModelName(DeviceModelEnum.YQ_FACE_CONTROL.getModel());
        deviceDO.setModel(DeviceModelEnum.YQ_FACE_CONTROL.getModel());

        // The web-interface login is sent before the network-config request; its reply is only
        // checked for null together with that request's reply.
        String login = YQRequestUtil.websPost(deviceDO.getIp(), OperatorEnum.WEBS_LOGIN, yqDeviceEntity.getUsername(), yqDeviceEntity.getPassword(),null);
        String resp = YQRequestUtil.websPost(deviceDO.getIp(), OperatorEnum.GET_CFG_SYS_NET, yqDeviceEntity.getUsername(), yqDeviceEntity.getPassword(),null);
        if(resp == null || login == null) {
            logger.error("海清api调用异常");
            return -1;
        }

        // The MAC part is 17 letters, digits or colons, the length of a colon-separated address
        // such as AA:BB:CC:DD:EE:FF.
        String pattern = "root.CFGNET.szMac=[0-9a-zA-Z:]{17}";
        Pattern r = Pattern.compile(pattern);
        Matcher m = r.matcher(resp);
        // With several matches the last one wins; with none, deviceDO keeps the MAC it already
        // had.
        while (m.find()) {
            String group = m.group();
            deviceDO.setMac(group.split("=")[1]);
        }

        return 0;
    }

    /**
     * 开门
     * @param deviceDO
     * @param isOpen
     * @return
     */
    public boolean openDoor(DeviceDO deviceDO, String name,Integer personId,Double temperature, boolean isOpen){
        // Builds one payload on channel 0 with status 1 or 0 from isOpen and a message made of the
        // name plus a pass or deny suffix; which operator is sent depends on the config's verify
        // model.
        CommonEntity commonEntity = new CommonEntity();
        commonEntity.setOperator(OperatorEnum.OPEN_DOOR_SHOW.getOperator());
        OpenDoorEntity openDoorEntity = new OpenDoorEntity();
        openDoorEntity.setChn(0);
        openDoorEntity.setDeviceId(getDeviceId(deviceDO));
        openDoorEntity.setStatus(isOpen?1:0);
        openDoorEntity.setLidId(personId);
        openDoorEntity.setTemperature(temperature);
        openDoorEntity.setMsg(name+(isOpen?"请通行":"禁止通行"));
        commonEntity.setInfo(openDoorEntity);

        YQDeviceEntity yqDeviceEntity = JSONObject.parseObject(deviceDO.getConfig(), YQDeviceEntity.class);
        if(yqDeviceEntity.getPassword() == null || yqDeviceEntity.getUsername() == null){
            logger.error("用户名或密码为空");
            return false;
        }
        if (!deviceDO.getOnline()) {
            logger.info("海清设备不在线");
            return false;
        }

        String post = null;
        // Verify model 1 uses the display variant; any other value switches the operator to
        // OPEN_DOOR but sends the same info object.
        if(yqDeviceEntity.getVerifyModel()==1){
            post = YQRequestUtil.post(deviceDO.getIp(), OperatorEnum.OPEN_DOOR_SHOW, yqDeviceEntity.getUsername(), yqDeviceEntity.getPassword(), JSONObject.toJSONString(commonEntity));
        }else {
            commonEntity.setOperator(OperatorEnum.OPEN_DOOR.getOperator());
            post = YQRequestUtil.post(deviceDO.getIp(), OperatorEnum.OPEN_DOOR, yqDeviceEntity.getUsername(), yqDeviceEntity.getPassword(), JSONObject.toJSONString(commonEntity));
        }
        if(post == null) {
            logger.error("海清api调用异常");
            return false;
        }
        return JSONObject.parseObject(post).getObject("code",Integer.class)==200;
    }

    /**
     * 播放语音
     * @param isOpen 是否打开通道（是否有权限）
     * @param deviceDO
     */
    public void playAudio(boolean isOpen,DeviceDO deviceDO) {
        // Plays one of two fixed file names with audio type 0; the reply is not inspected, so
        // callers get no sign of failure.
        String audioName;
        if(isOpen) {
            audioName = "welcome.wav";
        } else {
            audioName = "sorry.wav";
        }

        CommonEntity commonEntity = new CommonEntity();
        commonEntity.setOperator(OperatorEnum.SET_AUDIO.getOperator());
        SetAudioEntity setAudioEntity = new SetAudioEntity();
        setAudioEntity.setAudioType(0);
        setAudioEntity.setDeviceID(getDeviceId(deviceDO));
        setAudioEntity.setAudioName(audioName);
        commonEntity.setInfo(setAudioEntity);


        YQDeviceEntity yqDeviceEntity = JSONObject.parseObject(deviceDO.getConfig(), YQDeviceEntity.class);
        if(yqDeviceEntity.getPassword() == null || yqDeviceEntity.getUsername() == null){
            logger.error("用户名或密码为空");
            return ;
        }
        if (!deviceDO.getOnline()) {
            logger.info("海清设备不在线");
            return ;
        }
        YQRequestUtil.post(deviceDO.getIp(), OperatorEnum.SET_AUDIO, yqDeviceEntity.getUsername(), yqDeviceEntity.getPassword(), JSONObject.toJSONString(commonEntity));
    }

    /**
     * Runs on Spring's async executor when called through the bean proxy, so callers do not wait
     * for the device; it uses audio type 1 with the caller's file name and only logs a null reply.
     */
    @Async
    public void playAudio(String wav,DeviceDO deviceDO) {

        CommonEntity commonEntity = new CommonEntity();
        commonEntity.setOperator(OperatorEnum.SET_AUDIO.getOperator());
        SetAudioEntity setAudioEntity = new SetAudioEntity();
        setAudioEntity.setAudioType(1);
        setAudioEntity.setDeviceID(getDeviceId(deviceDO));
        setAudioEntity.setAudioName(wav);
        commonEntity.setInfo(setAudioEntity);


        YQDeviceEntity yqDeviceEntity = JSONObject.parseObject(deviceDO.getConfig(), YQDeviceEntity.class);
        if(yqDeviceEntity.getPassword() == null || yqDeviceEntity.getUsername() == null){
            logger.error("用户名或密码为空");
            return ;
        }
        if (!deviceDO.getOnline()) {
            logger.info("海清设备不在线");
            return ;
        }
        String post = YQRequestUtil.post(deviceDO.getIp(), OperatorEnum.SET_AUDIO, yqDeviceEntity.getUsername(), yqDeviceEntity.getPassword(), JSONObject.toJSONString(commonEntity));
        if(post==null) {
            logger.error("海清api调用异常");
        }
    }

    /**
     * Sends the date's fields as seen in the JVM's default time zone; this method skips the online
     * check and counts any non-null reply as success without reading its code.
     */
    public boolean setSysTime(Date date, DeviceDO deviceDO) {
        CommonEntity commonEntity = new CommonEntity();
        commonEntity.setOperator(OperatorEnum.SET_SYS_TIME.getOperator());
        SysTimeEntity sysTimeEntity = new SysTimeEntity();
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        sysTimeEntity.setYear(cal.get(Calendar.YEAR));
        // Calendar months start at 0, so adding 1 gives 1 for January through 12 for December.
        sysTimeEntity.setMonth(cal.get(Calendar.MONTH)+1);
        sysTimeEntity.setDay(cal.get(Calendar.DATE));
        sysTimeEntity.setHour(cal.get(Calendar.HOUR_OF_DAY));
        sysTimeEntity.setMinute(cal.get(Calendar.MINUTE));
        sysTimeEntity.setSecond(cal.get(Calendar.SECOND));
        commonEntity.setInfo(sysTimeEntity);

        YQDeviceEntity yqDeviceEntity = JSONObject.parseObject(deviceDO.getConfig(), YQDeviceEntity.class);
        if(yqDeviceEntity.getPassword() == null || yqDeviceEntity.getUsername() == null){
            logger.error("用户名或密码为空");
            return false;
        }
        String post = YQRequestUtil.post(deviceDO.getIp(), OperatorEnum.SET_SYS_TIME, yqDeviceEntity.getUsername(), yqDeviceEntity.getPassword(), JSONObject.toJSONString(commonEntity));
        if(post==null) {
            logger.error("海清api调用异常");
            return false;
        }
        return true;
    }

    /**
     * Deletes ids in batches of 32, reusing the caller's DeletePerson for each batch by
     * overwriting its id list and count, and notifies progress after each batch with that batch's
     * size. Returns false if any batch failed, but keeps sending the rest.
     */
    public Boolean deletePerson(DeviceDO deviceDO, List<Long> personList,DeletePerson deletePerson,SocketEntity socketEntity){
        int pageSize = 32;
        int pageNum = personList.size() / pageSize;
        List<Boolean> result = new LinkedList<>();
        SocketEntity.Step step = new SocketEntity.Step();
        step.setStepName("USER-CHANGE");
        step.setStepCount(personList.size());
        socketEntity.setStep(step);
        // Example: 70 ids give pageNum 2 and batches covering positions 0–31, 32–63 and 64–69.
        for (int i=0;i<=pageNum;i++) {
            CommonEntity commonEntity = new CommonEntity();
            commonEntity.setOperator(OperatorEnum.DELETE_PERSON.getOperator());
            List<Long> pendingPersonList = new ArrayList<>();
            if(i!= pageNum){
                // subList returns a view of personList, so that list must not be structurally
                // changed while the batches are being sent.
                pendingPersonList = personList.subList(i*pageSize,i*pageSize+pageSize);
            }else {
                pendingPersonList = personList.subList(i*pageSize,personList.size());
            }
            deletePerson.setCustomizeIDS(pendingPersonList);
            deletePerson.setTotalNum(pendingPersonList.size());
            commonEntity.setInfo(deletePerson);

            // The single-payload overload repeats the credential and online checks for each batch.
            result.add(deletePerson(deviceDO,commonEntity));
            iNotifyService.notifyToSocket(socketEntity,pendingPersonList.size());
        }
        return !result.contains(false);
    }
}
