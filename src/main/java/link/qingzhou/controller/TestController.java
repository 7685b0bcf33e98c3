package link.qingzhou.controller;

import com.alibaba.fastjson.JSONObject;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import javax.annotation.Resource;

import link.qingzhou.HKDeviceMainAPI;
import link.qingzhou.YQDeviceMainAPI;
import link.qingzhou.commons.error.BusinessException;
import link.qingzhou.commons.response.CommonReturnType;
import link.qingzhou.commons.utils.PropertyUtil;
import link.qingzhou.device.service.DeviceManageService;
import link.qingzhou.device.service.DeviceService;
import link.qingzhou.device.service.SynDataService;
import link.qingzhou.entity.DeviceDO;
import link.qingzhou.entity.NotifyMessageDO;
import link.qingzhou.entity.SocketEntity;
import link.qingzhou.entity.UserFaceDO;
import link.qingzhou.entity.UserForDeviceDO;
import link.qingzhou.gateway.jwt.annotation.TokenRequired;
import link.qingzhou.gateway.notify.IDeviceService;
import link.qingzhou.gateway.notify.INotifyService;
import link.qingzhou.gateway.service.AliIotService;
import link.qingzhou.gateway.service.CallbackReporter;
import link.qingzhou.gateway.service.ShellService;
import link.qingzhou.gateway.socket.WebSocketService;
import link.qingzhou.job.ScheduledService;
import link.qingzhou.mapper.DeviceDOMapper;
import link.qingzhou.mapper.UserFaceDOMapper;
import link.qingzhou.mapper.UserForDeviceDOMapper;
import link.qingzhou.redis.mapper.QueryWrapper;
import link.qingzhou.service.SysService;

import lombok.Data;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Lazy;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@Api("测试接口")
@RequestMapping("/test")
public class TestController {

    private static final Logger logger = LoggerFactory.getLogger(TestController.class);

    @Autowired
    private DeviceDOMapper deviceDOMapper;
    @Autowired
    private DeviceService deviceService;
    @Autowired
    private DeviceManageService deviceManageService;
    @Autowired
    private UserFaceDOMapper userFaceDOMapper;
    @Autowired
    private YQDeviceMainAPI yqDeviceMainAPI;
    @Resource
    private INotifyService iNotifyService;
    @Autowired
    private CallbackReporter callbackReporter;
    @Autowired
    private SynDataService synDataService;
    @Lazy
    @Autowired
    private HKDeviceMainAPI hkDeviceMainAPI;
    @Autowired
    private UserForDeviceDOMapper userForDeviceDOMapper;

    @ApiOperation(value = "testCacheInsert")
    @PostMapping(value = "/testCacheInsert")
    public CommonReturnType testCacheInsert(@RequestBody DeviceDO deviceDO) throws BusinessException {
        // 插入数据
        int insert = 0;
        insert += deviceDOMapper.insert(deviceDO);
        deviceDO.setQzDeviceId(1919L);
        insert += deviceDOMapper.insert(deviceDO);
        // 查询
        List<DeviceDO> deviceDOS = deviceDOMapper.selectList(new QueryWrapper());
        //查询单个
        DeviceDO oneDeviceDO = deviceDOMapper.selectOne(new QueryWrapper().eq("qzDeviceId", 1919L));
        // 多个查询
        List<Long> qzDeviceIds = Arrays.asList(1919L, 1422L);
        List<DeviceDO> someDeviceDOS = deviceDOMapper
                .selectList(new QueryWrapper().in("qzDeviceId", qzDeviceIds));
        deviceDO.setLocationCodeId(10010L);
        DeviceDO updatedDeviceDO = deviceDOMapper.updateByPrimaryKey(deviceDO);
        deviceDOMapper.deleteByPrimaryKey(deviceDO.getMac());
        return CommonReturnType.create(insert);
    }


    @ApiOperation(value = "installDevice")
    @PostMapping(value = "/installDevice")
    public boolean installDevice(@RequestBody DeviceDO deviceDO) throws BusinessException {
        return deviceService.activationDevice(deviceDO);
    }

    @ApiOperation(value = "hkSendCard")
    @PostMapping(value = "/hkSendCard")
    public boolean hkSendCard() {
        List<UserForDeviceDO> userForDeviceDOS = userForDeviceDOMapper.selectAll();
        List<DeviceDO> deviceDOS = deviceDOMapper.selectAll();
        DeviceDO deviceDO = deviceDOS.get(0);
        IDeviceService deviceService =
                deviceManageService.getDeviceService(deviceDO.getModelName(), deviceDO.getModelVersion());
        return deviceService.addUser(deviceDOS.get(0), userForDeviceDOS);
    }

    /**
     * 将指定用户及其人脸下发到指定设备
     *
     * @param userIds 格式：逗号分隔的用户ID，后接下划线和设备ID
     * @throws BusinessException
     */

    @GetMapping("/hkAddUser")
    public void hkAddUser(@RequestParam("userIds") String userIds) throws BusinessException {
        logger.info("收到参数{}", userIds);
        // 处理参数变成增加人到设备中
        String[] split = userIds.split("_");
        userIds = split[0];
        String deviceId = split[1];
        List<String> userIdList = Arrays.asList(userIds.split(","));
        ArrayList<UserForDeviceDO> userForDeviceDOS = new ArrayList<>();
        ArrayList<UserFaceDO> userFaceDOS = new ArrayList<>();
        for (String userId : userIdList) {
            UserForDeviceDO userForDeviceDO = userForDeviceDOMapper.selectByUserId(userId);
            userForDeviceDOS.add(userForDeviceDO);
            UserFaceDO userFaceDO = userFaceDOMapper.selectOne(new QueryWrapper().eq("userId", Long.valueOf(userId)));
            userFaceDOS.add(userFaceDO);
        }
        // 获取设备信息
        DeviceDO deviceDO = deviceDOMapper.selectByQzDeviceId(Long.parseLong(deviceId));
        logger.info("设备{}", deviceDO);
        IDeviceService deviceService =
                deviceManageService.getDeviceService(deviceDO.getModelName(), deviceDO.getModelVersion());

        // 将数据推送到设备中
        logger.info("用户{}发送至设备{}", JSONObject.toJSONString(userForDeviceDOS), deviceId);
        boolean userResult = deviceService.addUser(deviceDO, userForDeviceDOS);
        logger.info("用户{}发送至设备{}完成，结果{}", JSONObject.toJSONString(userForDeviceDOS), deviceId, userResult);
        // 推送人脸
        logger.info("用户人脸{}发送至设备{}", JSONObject.toJSONString(userFaceDOS), deviceDO);
        boolean faceResult = deviceService.saveFace(deviceDO, userFaceDOS);
        logger.info("用户人脸{}发送至设备{}完成，结果{}", JSONObject.toJSONString(userFaceDOS), deviceId, faceResult);

    }

    @Autowired
    private AliIotService aliIotService;

    /**
     * 阿里云初始化
     */
    private static String[] topicItem = new String[]{
            "user", "leave", "face", "guard_roles"
    };

    @GetMapping("/initIot")
    public boolean initIot() {
        aliIotService.setTopicItem(topicItem);
        return aliIotService.init();
    }


    @ApiOperation(value = "hkChangeCard")
    @PostMapping(value = "/hkChangeCard")
    public boolean hkChangeCard() {
        List<UserForDeviceDO> userForDeviceDOS = userForDeviceDOMapper.selectAll();
        for (int i = 0;
             i < userForDeviceDOS.size();
             i++) {
            userForDeviceDOS.get(i).setSchoolCardNum("iownono");
            userForDeviceDOS.get(i).setName("新名哈" + i);
        }
        List<DeviceDO> deviceDOS = deviceDOMapper.selectAll();
        DeviceDO deviceDO = deviceDOS.get(0);
        IDeviceService deviceService =
                deviceManageService.getDeviceService(deviceDO.getModelName(), deviceDO.getModelVersion());

        return hkDeviceMainAPI.changeUserBak(deviceDO, userForDeviceDOS);
    }

    @ApiOperation(value = "hkChangeType")
    @PostMapping(value = "/hkChangeType")
    public boolean hkChangeType() {
        List<UserForDeviceDO> userForDeviceDOS = userForDeviceDOMapper.selectAll();
        List<DeviceDO> deviceDOS = deviceDOMapper.selectAll();
        DeviceDO deviceDO = deviceDOS.get(0);
        IDeviceService deviceService =
                deviceManageService.getDeviceService(deviceDO.getModelName(), deviceDO.getModelVersion());
        return deviceService.setCardType(deviceDOS.get(0), Collections.singletonList(userForDeviceDOS.get(0)), true);
    }

    @ApiOperation(value = "hkDelUser")
    @PostMapping(value = "/hkDelUser")
    public boolean hkDelUser() {
        List<UserForDeviceDO> userForDeviceDOS = userForDeviceDOMapper.selectAll();
        List<DeviceDO> deviceDOS = deviceDOMapper.selectAll();
        DeviceDO deviceDO = deviceDOS.get(0);
        IDeviceService deviceService =
                deviceManageService.getDeviceService(deviceDO.getModelName(), deviceDO.getModelVersion());
        return deviceService.delUser(deviceDOS.get(0), userForDeviceDOS);
    }

    @ApiOperation(value = "返回所有用户")
    @GetMapping(value = "/getAllUser")
    public CommonReturnType getAllUser(String mac) {
        DeviceDO deviceDO = deviceDOMapper.selectByPrimaryKey(mac);
        IDeviceService deviceService =
                deviceManageService.getDeviceService(deviceDO.getModelName(), deviceDO.getModelVersion());
        return CommonReturnType.create(deviceService.getAllUser(deviceDO));
    }

    @ApiOperation(value = "返回某一个用户")
    @GetMapping(value = "/getUser")
    public CommonReturnType getUser(String mac, String cardNo, Long userId) {
        DeviceDO deviceDO = deviceDOMapper.selectByPrimaryKey(mac);
        IDeviceService deviceService =
                deviceManageService.getDeviceService(deviceDO.getModelName(), deviceDO.getModelVersion());
        UserForDeviceDO userForDeviceDO = new UserForDeviceDO();
        userForDeviceDO.setSchoolCardNum(cardNo);
        userForDeviceDO.setId(userId);
        return CommonReturnType.create(deviceService.getUserInfo(deviceDO, userForDeviceDO));
    }

    @ApiOperation(value = "setFace")
    @PostMapping(value = "/setFace")
    public boolean setFace(String mac) {
        List<UserFaceDO> userFaceDOS = userFaceDOMapper.selectAll();

        IDeviceService deviceService =
                deviceManageService.getDeviceService("HK_ACCESS_CONTROL", "2.0");
        DeviceDO deviceDO = deviceDOMapper.selectByPrimaryKey(mac);
        return deviceService.saveFace(deviceDO, userFaceDOS.subList(0, Math.min(10, userFaceDOS.size())));
    }

    @ApiOperation(value = "delFace")
    @PostMapping(value = "/delFace")
    public boolean delFace() {
        List<DeviceDO> deviceDOS = deviceDOMapper.selectAll();
        DeviceDO deviceDO = deviceDOS.get(0);

        List<UserFaceDO> userFaceDOS = userFaceDOMapper.selectAll();
        userFaceDOS = userFaceDOS.subList(0, 2);
        IDeviceService deviceService =
                deviceManageService.getDeviceService(deviceDO.getModelName(), deviceDO.getModelVersion());
        return deviceService.delFace(deviceDOS.get(0), userFaceDOS);
    }

    @ApiOperation(value = "返回所有人脸")
    @PostMapping(value = "/getAllFace")
    public CommonReturnType getAllFace(String mac) {
        DeviceDO deviceDO = deviceDOMapper.selectByPrimaryKey(mac);
        IDeviceService deviceService =
                deviceManageService.getDeviceService(deviceDO.getModelName(), deviceDO.getModelVersion());
        return CommonReturnType.create(deviceService.getAllUserFace(deviceDO));
    }

    @ApiOperation(value = "返回某一个用户的人脸")
    @PostMapping(value = "/getUserFace")
    public CommonReturnType getUserFace(String mac, String cardNo) {
        DeviceDO deviceDO = deviceDOMapper.selectByPrimaryKey(mac);
        IDeviceService deviceService =
                deviceManageService.getDeviceService(deviceDO.getModelName(), deviceDO.getModelVersion());
        UserForDeviceDO userForDeviceDO = new UserForDeviceDO();
        userForDeviceDO.setSchoolCardNum(cardNo);

        return CommonReturnType.create(deviceService.getUserFaceInfo(deviceDO, userForDeviceDO));
    }

    @ApiOperation(value = "changeUserType")
    @PostMapping(value = "/changeUserType")
    public String changeUserType(boolean isWhiteList) {
        List<DeviceDO> deviceDOS = deviceDOMapper.selectAll();
        List<UserForDeviceDO> userForDeviceDOS = userForDeviceDOMapper.selectAll();
        deviceService.changeCardType(deviceDOS,
                userForDeviceDOS.parallelStream().map(UserForDeviceDO::getId).collect(Collectors.toList()),
                isWhiteList);

        return "ok";
    }

    @ApiOperation(value = "testPropertyUtil")
    @PostMapping(value = "/testPropertyUtil")
    public String testPropertyUtil() {
        boolean production = PropertyUtil.isProduction();
        System.out.println("isProduction===>>>"+production);
        boolean dev = PropertyUtil.isDev();
        System.out.println("isDev===>>>"+dev);
        return PropertyUtil.getActive();
    }

    /**
     * 诊断接口使用的设备地址
     */
    @Value("${test.hk-device-ip}")
    private String hkDeviceIp;
    @Value("${test.yq-device-ip}")
    private String yqDeviceIp;

    @ApiOperation(value = "testHkSDK")
    @PostMapping(value = "/testHkSDK")
    public boolean testHkSDK() {
        IDeviceService deviceService = deviceManageService.getDeviceService("HK_NVR", "1.0");

        DeviceDO deviceDO = new DeviceDO();
        deviceDO.setIp(hkDeviceIp);
        deviceDO.setConfig("{\"username\":\"admin\",\"password\":\"<password>\",\"port\":\"8000\"}");

        return deviceService.activeDevice(deviceDO);
    }

    @ApiOperation(value = "testHkXmlSend,key = -1：查，-2：改")
    @PostMapping(value = "/testHkXmlSend")
    public String testHkXmlSend(@RequestParam String mac, @RequestParam Integer key) {
        // 获取设备信息(xml解析测试)
        DeviceDO deviceDO = new DeviceDO();
        deviceDO.setIp(hkDeviceIp);
        deviceDO.setConfig("{\"username\":\"admin\",\"password\":\"<password>\",\"port\":\"8000\"}");
        IDeviceService deviceService = deviceManageService.getDeviceService("HK_NVR", "1.0");
        deviceService.getDeviceDetail(deviceDO);
        return "ok";
    }

    @ApiOperation(value = "testYqGetDeviceInfo")
    @PostMapping(value = "/testYqGetDeviceInfo")
    public DeviceDO testYqGetDeviceInfo() {
        DeviceDO deviceDO = new DeviceDO();
        deviceDO.setConfig("{\"username\":\"admin\",\"password\":\"<password>\",\"port\":\"8000\"}");
        deviceDO.setIp(yqDeviceIp);
        int ret = yqDeviceMainAPI.getDeviceInfo(deviceDO);

        System.out.println(ret);

        return deviceDO;
    }

    @Autowired
    private WebSocketService socketService;

    @ApiOperation(value = "测试webSocket发送消息")
    @PostMapping(value = "/sendSocketMsg")
    public CommonReturnType sendSocketMsg(@RequestBody SocketEntity socketEntity) {
        socketService.sendMsg(socketEntity);
        return CommonReturnType.create("ok");
    }

    @Autowired
    private ScheduledService scheduledService;
    @ApiOperation(value = "定时任务状态设置")
    @PostMapping(value = "/set/job")
    @TokenRequired
    public CommonReturnType setJob(boolean enable) {
        if (enable) {
            scheduledService.start();
        } else {
            scheduledService.stop();
        }

        logger.info("定时任务状态设置：{}", enable);


        return CommonReturnType.create("ok");
    }

    @Autowired
    private ShellService shellService;

    @ApiOperation(value = "发送命令")
    @GetMapping(value = "/send/cmd")
    @TokenRequired
    public CommonReturnType sendCmd(String cmd) {
        shellService.send(cmd);
        return CommonReturnType.create("ok");
    }

    @ApiOperation(value = "测试出入上报到大屏")
    @PostMapping(value = "/test/report")
    @TokenRequired
    public CommonReturnType reportTest(@RequestBody ReportClass reportClass) {
        callbackReporter.report(reportClass.getUrl(), reportClass.getMessageCacheDO());
        return CommonReturnType.create("ok");
    }

    @Data
    public static class ReportClass {
        private String url;

        private NotifyMessageDO messageCacheDO;
    }

    @ApiOperation(value = "测试接收大屏推送")
    @PostMapping(value = "/report")
    public CommonReturnType testReport(@RequestBody CallbackReporter.SimpleUserInfo simpleUserInfo) {
        logger.info(JSONObject.toJSONString(simpleUserInfo));
        return CommonReturnType.create(simpleUserInfo);
    }

    @Autowired
    private SysService sysService;

    @ApiOperation(value = "测试海清播音")
    @PostMapping(value = "/playAudio")
    public CommonReturnType testPlayAudio(String mac, String wav) {
        DeviceDO deviceDO = deviceDOMapper.selectByPrimaryKey(mac);
        sysService.playAudio(wav, deviceDO);
        return CommonReturnType.create("ok");
    }

    @ApiOperation(value = "测试海康远程开门")
    @GetMapping(value = "/test/hkopen")
    public CommonReturnType testHkOpen(String ip,int doorSn,String cardNo,String mac){
        DeviceDO deviceDO = deviceDOMapper.selectByPrimaryKey(mac);
        IDeviceService deviceService = deviceManageService.getDeviceService(deviceDO.getModelName(), deviceDO.getModelVersion());
        iNotifyService.callBack(ip,doorSn, cardNo, new Date(), deviceService);
        return CommonReturnType.create("ok");
    }

    @ApiOperation("用卡号在数据库找人")
    @GetMapping("/selectUserByCardNo")
    public CommonReturnType selectUserByCardNo(String cardNo) {
        return CommonReturnType.create(userForDeviceDOMapper.selectByCardNo(cardNo));
    }

    /**
     * 全量同步请假单
     */
    @ApiOperation("全量同步请假单")
    @GetMapping("/syncLeaveInfos")
    public CommonReturnType syncLeaveInfos() {
        logger.info("收到触发请假单开始");
        synDataService.syncLeaveInfos();
        return CommonReturnType.create("全量同步请假单完成") ;
    }
}
