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
import java.util.stream.Collectors;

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
    private final static Logger logger = LoggerFactory.getLogger(SysService.class);
    @Autowired
    private INotifyService iNotifyService;

    @Value("${haiqing.is-print-log}")
    private boolean is_print_log;

    public DeviceInfo getDeviceInfo(String ip, String username, String password) {
        String post = YQRequestUtil.post(ip, OperatorEnum.GET_SYS_PARAM, username, password, null);
        if (post == null) {
            logger.error("海清api调用异常");
            return null;
        }

        JSONObject jsonObject = JSONObject.parseObject(post);

        DeviceInfo deviceINfo = JSONObject.parseObject(JSONObject.toJSONString(jsonObject.get("info")), DeviceInfo.class);

        return deviceINfo;
    }


    /**
     * 设置订阅
     */
    public boolean subscribe(DeviceDO deviceDO) {

        // This copies the setting into a static field of YQRequestUtil, so it affects every later
        // request from any caller, not just this one.
        YQRequestUtil.isPrintLog = is_print_log;
        int yqDeviceId = getDeviceId(deviceDO);
        if (yqDeviceId < 0) {
            return false;
        }

        // The device pushes its callbacks to this host on port 10010, using the paths in the map
        // below.
        String scribeAddr = "http://" + IpUtil.getConnectionIp() + ":10010";

        Map<String, String> scribeUrlMap = new HashMap<>();
        scribeUrlMap.put("Verify", "/callback/verify"); //认证记录
        scribeUrlMap.put("Snap", "/callback/snap"); //抓拍事件
        scribeUrlMap.put("Card", "/callback/card"); //卡片事件
        scribeUrlMap.put("HeartBeat", "/callback/heartbeat"); //心跳包

        List<String> topics = new LinkedList<>();
        topics.add("VerifyNoPic");

        // The count passed here is the topic list size, so the two stay in step when topics are
        // added. This second getDeviceId call is served from the cache filled above.
        Subscribe subscribe = new Subscribe(getDeviceId(deviceDO), topics.size(), topics, scribeAddr, scribeUrlMap, 0);
        subscribe.setBeatInterval(30);
        subscribe.setAuth("none");

        CommonEntity commonEntity = new CommonEntity();
        commonEntity.setOperator(OperatorEnum.SUB_SCRIBE.getOperator());
        commonEntity.setInfo(subscribe);


        YQDeviceEntity yqDeviceEntity = JSONObject.parseObject(deviceDO.getConfig(), YQDeviceEntity.class);
        if (yqDeviceEntity.getPassword() == null || yqDeviceEntity.getUsername() == null) {
            logger.error("用户名或密码为空");
            return false;
        }

        if (!deviceDO.getOnline()) {
            logger.info("海清设备不在线");
            return false;
        }

        String post = YQRequestUtil.post(deviceDO.getIp(), OperatorEnum.SUB_SCRIBE, yqDeviceEntity.getUsername(), yqDeviceEntity.getPassword(), JSONObject.toJSONString(commonEntity));
        if (post == null) {
            logger.error("海清api调用异常");
            return false;
        }

        JSONObject jsonObj = JSONObject.parseObject(post);
        Integer code = jsonObj.getObject("code", Integer.class);

        // Only code 200 counts as a successful subscription.
        if (code == 200) {
            return true;
        }
        return false;
    }


    /**
     * 获取海清设备id
     */
    public int getDeviceId(DeviceDO deviceDO) {
        // Device IDs are cached per MAC in GlobalData, and a negative value means none is cached.
        // A failed lookup returns -1 and stores nothing, so the next call asks the device again.
        int yqDeviceId = GlobalData.getInstance().getYQDeviceId(deviceDO.getMac());

        if (yqDeviceId < 0) {
            YQDeviceEntity yqDeviceEntity = JSONObject.parseObject(deviceDO.getConfig(), YQDeviceEntity.class);
            if (yqDeviceEntity.getPassword() == null || yqDeviceEntity.getUsername() == null) {
                logger.error("用户名或密码为空");
                return -1;
            }

            DeviceInfo deviceInfo = getDeviceInfo(deviceDO.getIp(), yqDeviceEntity.getUsername(), yqDeviceEntity.getPassword());
            if (deviceInfo == null) {
                return -1;
            }
            yqDeviceId = deviceInfo.getDeviceID();
            // Only a successful lookup is cached, so later calls for the same MAC skip the network
            // round trip.
            GlobalData.getInstance().setYqDeviceId(deviceDO.getMac(), yqDeviceId);
        }
        return yqDeviceId;
    }


    /**
     * 批量保存用户
     */
    public boolean savePersons(DeviceDO deviceDO, OperatorEnum operatorEnum, List<Person> personList, SocketEntity socketEntity) {

        int pageSize = 32;

        int pageNum = personList.size() / pageSize;

        List<Person> pendingPersonList;

        List<Boolean> result = new LinkedList<>();


        SocketEntity.Step step = new SocketEntity.Step();
        step.setStepName("USER_ADD");
        step.setStepCount(personList.size());
        socketEntity.setStep(step);
        for (int i = 0; i <= pageNum; i++) {
            if (i != pageNum) {
                // subList returns views of the caller's list, so that list must not be
                // structurally changed while this loop runs.
                pendingPersonList = personList.subList(i * pageSize, i * pageSize + 32);
            } else {
                pendingPersonList = personList.subList(i * pageSize, personList.size());
            }
            result.add(pendingSavePersons(deviceDO, operatorEnum, pendingPersonList));

            //通知socket
            iNotifyService.notifyToSocket(socketEntity, pendingPersonList.size());
        }
        return !result.contains(false);

    }


    /**
     * 批量保存用户
     */
    private boolean pendingSavePersons(DeviceDO deviceDO, OperatorEnum operatorEnum, List<Person> personList) {
        Map<String, Object> personMap = new HashMap<>();

        personMap.put("operator", operatorEnum.getOperator());
        personMap.put("DeviceID", getDeviceId(deviceDO));
        personMap.put("Total", personList.size());

        for (int i = 0; i < personList.size(); i++) {
            personMap.put("Personinfo_" + i, personList.get(i));
        }
        YQDeviceEntity yqDeviceEntity = JSONObject.parseObject(deviceDO.getConfig(), YQDeviceEntity.class);
        if (yqDeviceEntity.getPassword() == null || yqDeviceEntity.getUsername() == null) {
            logger.error("用户名或密码为空");
            return false;
        }
        String s = JSONObject.toJSONString(personMap);
        // This logs the full payload, including every person's data.
        logger.info(s);
        logger.info("=================================================device.getOnline:{}", deviceDO.getOnline());

        if (!deviceDO.getOnline()) {
            logger.info("海清设备不在线");
            return false;
        }

        String post = YQRequestUtil.post(deviceDO.getIp(), operatorEnum, yqDeviceEntity.getUsername(), yqDeviceEntity.getPassword(), s);

        if (post == null) {
            logger.error("海清api调用异常");
            return false;
        }

        JSONObject jsonObj = JSONObject.parseObject(post);
        Integer code = jsonObj.getObject("code", Integer.class);
        if (code == 200) {
            return true;
        }
        return false;
    }


    /**
     * 查询海清用户
     *
     * @param searchID(不需要传默认为null)
     */
    public List<Person> searchPersons(DeviceDO deviceDO, OperatorEnum operatorEnum, Long searchID) {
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
            if (code != null && code != 200) {
                return new ArrayList<>();
            }

            Person info = jsonObject.getObject("info", Person.class);

            // The picture fields arrive at the top level of the response rather than inside
            // "info", so they are copied onto the person here.
            String picinfo = jsonObject.getObject("Picinfo", String.class);
            String picURI = jsonObject.getObject("picURI", String.class);

            if (picinfo != null) {
                info.setPicInfo(picinfo);
            }

            if (picURI != null) {
                info.setPicURI(picURI);
            }

            return Collections.singletonList(info);

        } else {
            // The list mode first asks for the person count with SEARCH_PERSON_NUM, then pages
            // through with the caller's operator.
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
            // Pages hold 10 persons each. For example, total 25 gives pageNum 2, so the requests
            // use begin 0, 10 and 20 with counts 10, 10 and 5.
            int pageNum = total / pageSize;

            List<Person> personList = new LinkedList<>();

            for (int i = 0; i <= pageNum; i++) {
                searchPersonList.setBeginNo(i * 10);
                if (i == pageNum) {
                    searchPersonList.setRequestCount(total % pageSize);
                } else {
                    searchPersonList.setRequestCount(pageSize);
                }
                commonEntity.setOperator(operatorEnum.getOperator());
                commonEntity.setInfo(searchPersonList);

                String resp = YQRequestUtil.post(deviceDO.getIp(), operatorEnum, yqDeviceEntity.getUsername(), yqDeviceEntity.getPassword(), JSONObject.toJSONString(commonEntity));
                if (resp == null) {
                    logger.error("海清api调用异常");
                    return new ArrayList<>();
                }

                JSONObject jsonObj = JSONObject.parseObject(resp);
                Integer code = jsonObj.getObject("code", Integer.class);
                // Codes 468 and 467 are only logged. The page is skipped and paging carries on
                // with the next one.
                if (code != null && code != 200) {
                    if (code == 468) {
                        logger.info("can't find person");
                    } else if (code == 467) {
                        logger.info("Unknown SearchID");
                    } else {
                        logger.warn("Unknown Error");
                    }
                } else {
                    JSONObject infoJson = jsonObj.getObject("info", JSONObject.class);
                    // "List" comes back as a JSON string, so spaces are removed before it is
                    // parsed into persons.
                    String list = infoJson.getObject("List", String.class).replace(" ", "");
                    List<Person> people = JSONObject.parseArray(list, Person.class);
                    if (!CollectionUtils.isEmpty(people)) {
                        personList.addAll(people);
                    }
                }
            }
            return personList;
        }
    }

    /**
     * 编辑海清单个用户
     */
    public boolean editPerson(DeviceDO deviceDO, EditPerson person) {

        CommonEntity commonEntity = new CommonEntity();
        commonEntity.setOperator(OperatorEnum.EDIT_PERSON.getOperator());
        commonEntity.setInfo(person);
        YQDeviceEntity yqDeviceEntity = JSONObject.parseObject(deviceDO.getConfig(), YQDeviceEntity.class);
        if (yqDeviceEntity.getPassword() == null || yqDeviceEntity.getUsername() == null) {
            logger.error("用户名或密码为空");
            return false;
        }

        if (!deviceDO.getOnline()) {
            logger.info("海清设备不在线");
            return false;
        }

        String post = YQRequestUtil.post(deviceDO.getIp(), OperatorEnum.EDIT_PERSON, yqDeviceEntity.getUsername(), yqDeviceEntity.getPassword(), JSONObject.toJSONString(commonEntity));
        if (post == null) {
            logger.error("海清api调用异常");
            return false;
        }

        // Code 477 is accepted as success here, as well as 200.
        if (JSONObject.parseObject(post).getObject("code", Integer.class) == 477) {
            return true;
        }

        return JSONObject.parseObject(post).getObject("code", Integer.class) == 200;
    }

    public boolean editPersonBatchTest(DeviceDO deviceDO, List<EditPerson> personList) {

        CommonEntity commonEntity = new CommonEntity();
        commonEntity.setOperator(OperatorEnum.EDIT_PERSON.getOperator());

        YQDeviceEntity yqDeviceEntity = JSONObject.parseObject(deviceDO.getConfig(), YQDeviceEntity.class);
        if (yqDeviceEntity.getPassword() == null || yqDeviceEntity.getUsername() == null) {
            logger.error("用户名或密码为空");
            return false;
        }

        // One CommonEntity is shared, and its info is replaced for each person before serialising.
        // This relies on the sequential stream handling one person at a time. Every person is
        // attempted, and an empty list returns true.
        List<Boolean> collect = personList.stream().map(person -> {

            commonEntity.setInfo(person);

            if (!deviceDO.getOnline()) {
                logger.info("海清设备不在线");
                return false;
            }


            String post = YQRequestUtil.post(deviceDO.getIp(), OperatorEnum.EDIT_PERSON, yqDeviceEntity.getUsername(), yqDeviceEntity.getPassword(), JSONObject.toJSONString(commonEntity));
            if (post == null) {
                logger.error("海清api调用异常");
                return false;
            }

            if (JSONObject.parseObject(post).getObject("code", Integer.class) == 477) {
                return true;
            }


            if (JSONObject.parseObject(post).getObject("code", Integer.class) == 200) {
                return true;
            }
            return false;

        }).collect(Collectors.toList());

        return !collect.contains(false);

    }

    /**
     * 删除海清用户
     */
    public boolean deletePerson(DeviceDO deviceDO, CommonEntity commonEntity) {

        YQDeviceEntity yqDeviceEntity = JSONObject.parseObject(deviceDO.getConfig(), YQDeviceEntity.class);

        if (yqDeviceEntity.getPassword() == null || yqDeviceEntity.getUsername() == null) {
            logger.error("用户名或密码为空");
            return false;
        }

        if (!deviceDO.getOnline()) {
            logger.info("海清设备不在线");
            return false;
        }

        String post = YQRequestUtil.post(deviceDO.getIp(), OperatorEnum.DELETE_PERSON, yqDeviceEntity.getUsername(), yqDeviceEntity.getPassword(), JSONObject.toJSONString(commonEntity));
        if (post == null) {
            logger.error("海清api调用异常");
            return false;
        }
        // Only code 200 counts as a deletion.
        return JSONObject.parseObject(post).getObject("code", Integer.class) == 200;
    }


    /**
     * Returns -1 for missing credentials and 0 in every other case. The results are written onto
     * deviceDO: sn, name, model fields and, when found, the MAC.
     */
    public int getRemoteConfig(DeviceDO deviceDO) {
        YQDeviceEntity yqDeviceEntity = JSONObject.parseObject(deviceDO.getConfig(), YQDeviceEntity.class);
        if (yqDeviceEntity.getPassword() == null || yqDeviceEntity.getUsername() == null) {
            logger.error("用户名或密码为空");
            return -1;
        }

        DeviceInfo deviceInfo = getDeviceInfo(deviceDO.getIp(), yqDeviceEntity.getUsername(), yqDeviceEntity.getPassword());

        if (deviceInfo == null) {
            logger.error("海清api调用异常");
            return 0;
        }

        // The sn is the MD5 hex of the device ID joined with the version, so it stays stable for a
        // device until its version changes.
        String sn = DigestUtils.md5DigestAsHex((deviceInfo.getDeviceID() + deviceInfo.getVersion()).getBytes());
        logger.info("sn: {}", sn);
        deviceDO.setSn(sn);

        deviceDO.setName(deviceInfo.getName());

        deviceDO.setBasePackageName(DeviceModelEnum.YQ_FACE_CONTROL.getModel());
        deviceDO.setManufacture(DeviceModelEnum.YQ_FACE_CONTROL.getFactoryEnum().getDesc());
        deviceDO.setModelName(DeviceModelEnum.YQ_FACE_CONTROL.getModel());
        deviceDO.setModel(DeviceModelEnum.YQ_FACE_CONTROL.getModel());

        //web端登录
        String login = YQRequestUtil.websPost(deviceDO.getIp(), OperatorEnum.WEBS_LOGIN,
                yqDeviceEntity.getUsername(), yqDeviceEntity.getPassword(), null);

        //查询网络配置, 从中读取 MAC
        String resp = YQRequestUtil.websPost(deviceDO.getIp(), OperatorEnum.GET_CFG_SYS_NET,
                yqDeviceEntity.getUsername(), yqDeviceEntity.getPassword(), null);


        // The web login must run before the network config query, which reads the MAC through that
        // web session.
        if (resp == null || login == null) {
            logger.error("海清api调用异常");
            return 0;
        }

        resp.split("root.CFGNET.szMac=[0-9a-zA-Z:]{17}");


        // A MAC in colon form, such as AA:BB:CC:DD:EE:FF, is 17 characters long. If several
        // matches appear, the last one wins, and with no match the MAC is left unchanged.
        String pattern = "root.CFGNET.szMac=[0-9a-zA-Z:]{17}";
        Pattern r = Pattern.compile(pattern);
        // 现在创建 matcher 对象
        Matcher m = r.matcher(resp);
        while (m.find()) {
            String group = m.group();
            deviceDO.setMac(group.split("=")[1]);
        }

        return 0;
    }


    /**
     * 开门
     */
    public boolean openDoor(DeviceDO deviceDO, String name, Integer personId, Double temperature, boolean isOpen) {

        CommonEntity commonEntity = new CommonEntity();
        commonEntity.setOperator(OperatorEnum.OPEN_DOOR_SHOW.getOperator());

        OpenDoorEntity openDoorEntity = new OpenDoorEntity();
        openDoorEntity.setChn(0);
        openDoorEntity.setDeviceId(this.getDeviceId(deviceDO));
        openDoorEntity.setStatus(isOpen ? 1 : 0);
        openDoorEntity.setLidId(personId);
        openDoorEntity.setTemperature(temperature);
        // The message is the name followed by the pass or deny text, for example name + "请通行" when
        // the door is opened.
        openDoorEntity.setMsg(name + (isOpen ? "请通行" : "禁止通行"));

        commonEntity.setInfo(openDoorEntity);


        YQDeviceEntity yqDeviceEntity = JSONObject.parseObject(deviceDO.getConfig(), YQDeviceEntity.class);

        if (yqDeviceEntity.getPassword() == null || yqDeviceEntity.getUsername() == null) {
            logger.error("用户名或密码为空");
            return false;
        }

        if (!deviceDO.getOnline()) {
            logger.info("海清设备不在线");
            return false;
        }

        String post = null;
        // Verify model 1 uses the display variant, which shows the message on the device. Any
        // other value switches the same entity to the plain OPEN_DOOR operator before sending.
        if (yqDeviceEntity.getVerifyModel().byteValue() == 1) {
            post = YQRequestUtil.post(deviceDO.getIp(), OperatorEnum.OPEN_DOOR_SHOW, yqDeviceEntity.getUsername(), yqDeviceEntity.getPassword(), JSONObject.toJSONString(commonEntity));

        } else {
            commonEntity.setOperator(OperatorEnum.OPEN_DOOR.getOperator());
            post = YQRequestUtil.post(deviceDO.getIp(), OperatorEnum.OPEN_DOOR, yqDeviceEntity.getUsername(), yqDeviceEntity.getPassword(), JSONObject.toJSONString(commonEntity));

        }
        if (post == null) {
            logger.error("海清api调用异常");
            return false;
        }

        return JSONObject.parseObject(post).getObject("code", Integer.class) == 200;

    }

    /**
     * Plays one of two fixed files with audio type 0. The response is not checked.
     */
    public void playAudio(boolean isOpen, DeviceDO deviceDO) {

        String audioName;

        if (isOpen) {
            audioName = "welcome.wav";
        } else {
            audioName = "sorry.wav";
        }

        CommonEntity commonEntity = new CommonEntity();
        commonEntity.setOperator(OperatorEnum.SET_AUDIO.getOperator());

        SetAudioEntity setAudioEntity = new SetAudioEntity();
        setAudioEntity.setAudioType(0);
        setAudioEntity.setDeviceID(this.getDeviceId(deviceDO));
        setAudioEntity.setAudioName(audioName);

        commonEntity.setInfo(setAudioEntity);


        YQDeviceEntity yqDeviceEntity = JSONObject.parseObject(deviceDO.getConfig(), YQDeviceEntity.class);

        if (yqDeviceEntity.getPassword() == null || yqDeviceEntity.getUsername() == null) {
            logger.error("用户名或密码为空");
            return;
        }

        if (!deviceDO.getOnline()) {
            logger.info("海清设备不在线");
            return;
        }

        YQRequestUtil.post(deviceDO.getIp(), OperatorEnum.SET_AUDIO, yqDeviceEntity.getUsername(), yqDeviceEntity.getPassword(), JSONObject.toJSONString(commonEntity));
    }

    /**
     * Uses audio type 1 with a caller-supplied file name. The call runs asynchronously only when
     * it is made through the Spring proxy, so callers get no result.
     */
    @Async
    public void playAudio(String wav, DeviceDO deviceDO) {
        CommonEntity commonEntity = new CommonEntity();
        commonEntity.setOperator(OperatorEnum.SET_AUDIO.getOperator());

        SetAudioEntity setAudioEntity = new SetAudioEntity();
        setAudioEntity.setAudioType(1);
        setAudioEntity.setDeviceID(this.getDeviceId(deviceDO));
        setAudioEntity.setAudioName(wav);

        commonEntity.setInfo(setAudioEntity);


        YQDeviceEntity yqDeviceEntity = JSONObject.parseObject(deviceDO.getConfig(), YQDeviceEntity.class);

        if (yqDeviceEntity.getPassword() == null || yqDeviceEntity.getUsername() == null) {
            logger.error("用户名或密码为空");
            return;
        }

        if (!deviceDO.getOnline()) {
            logger.info("海清设备不在线");
            return;
        }

        String post = YQRequestUtil.post(deviceDO.getIp(), OperatorEnum.SET_AUDIO, yqDeviceEntity.getUsername(), yqDeviceEntity.getPassword(), JSONObject.toJSONString(commonEntity));
        if (post == null) {
            logger.error("海清api调用异常");
        }
    }


    /**
     * 设置海清系统时间
     */
    public boolean setSysTime(Date date, DeviceDO deviceDO) {

        CommonEntity commonEntity = new CommonEntity();
        commonEntity.setOperator(OperatorEnum.SET_SYS_TIME.getOperator());

        SysTimeEntity sysTimeEntity = new SysTimeEntity();

        Calendar cal = Calendar.getInstance();


        cal.setTime(date);

        sysTimeEntity.setYear(cal.get(Calendar.YEAR));
        // Calendar.MONTH counts from 0, so 1 is added. For example, March gives 2 + 1 = 3. All
        // fields are taken in the JVM's default time zone.
        sysTimeEntity.setMonth(cal.get(Calendar.MONTH) + 1);
        sysTimeEntity.setDay(cal.get(Calendar.DAY_OF_MONTH));
        sysTimeEntity.setHour(cal.get(Calendar.HOUR_OF_DAY));
        sysTimeEntity.setMinute(cal.get(Calendar.MINUTE));
        sysTimeEntity.setSecond(cal.get(Calendar.SECOND));

        commonEntity.setInfo(sysTimeEntity);

        YQDeviceEntity yqDeviceEntity = JSONObject.parseObject(deviceDO.getConfig(), YQDeviceEntity.class);
        if (yqDeviceEntity.getPassword() == null || yqDeviceEntity.getUsername() == null) {
            logger.error("用户名或密码为空");
            return false;
        }


        String post = YQRequestUtil.post(deviceDO.getIp(), OperatorEnum.SET_SYS_TIME, yqDeviceEntity.getUsername(), yqDeviceEntity.getPassword(), JSONObject.toJSONString(commonEntity));
        if (post == null) {
            logger.error("海清api调用异常");
            return false;
        }
        // Success here only means a response arrived. The response code is not read.
        return true;
    }


    /**
     * 根据海清id批量删除用户操作
     */
    public Boolean deletePerson(DeviceDO deviceDO, List<Long> personList, DeletePerson deletePerson, SocketEntity socketEntity) {

        int pageSize = 32;
        int pageNum = personList.size() / pageSize;
        List<Boolean> result = new LinkedList<>();

        SocketEntity.Step step = new SocketEntity.Step();
        step.setStepName("USER-CHANGE");
        step.setStepCount(personList.size());
        socketEntity.setStep(step);

        for (int i = 0; i <= pageNum; i++) {
            CommonEntity commonEntity = new CommonEntity();
            commonEntity.setOperator(OperatorEnum.DELETE_PERSON.getOperator());
            List<Long> pendingPersonList = new ArrayList<>();
            if (i != pageNum) {
                pendingPersonList = personList.subList(i * pageSize, i * pageSize + 32);
            } else {
                pendingPersonList = personList.subList(i * pageSize, personList.size());
            }
            // The caller's DeletePerson is reused and overwritten for each batch, so once this
            // returns it holds only the last batch's IDs and count.
            deletePerson.setCustomizeIDS(pendingPersonList);
            deletePerson.setTotalNum(pendingPersonList.size());
            commonEntity.setInfo(deletePerson);
            result.add(deletePerson(deviceDO, commonEntity));
            //通知socket
            iNotifyService.notifyToSocket(socketEntity, pendingPersonList.size());
        }
        return !result.contains(false);
    }
}
