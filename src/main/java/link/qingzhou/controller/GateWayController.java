/*
 * Exposes the gateway's REST endpoints under /gateway. Each handler does a short check, hands the
 * work to an injected service, mapper or utility, and wraps the outcome in CommonReturnType.
 * Registration builds a DeviceBO from the host's own identity and saves it through RequestManage;
 * only after that succeeds does it run IoT initialisation and the cache check. The clearing
 * endpoints combine two kinds of deletion: per-device clearing, looked up by MAC in
 * DeviceManageService's queue map, and truncation of five local tables. The upgrade and script
 * endpoints share UpLoadService's in-progress flag and refuse new work while it is set.
 */
package link.qingzhou.controller;

import com.aliyun.alink.linkkit.api.LinkKit;
import com.google.common.collect.Maps;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;

import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;

import javax.annotation.Resource;

import link.qingzhou.bo.DeviceBO;
import link.qingzhou.commons.controller.BaseController;
import link.qingzhou.commons.error.BusinessException;
import link.qingzhou.commons.error.EmBussinessError;
import link.qingzhou.commons.response.CommonReturnType;
import link.qingzhou.commons.utils.BashUtil;
import link.qingzhou.commons.utils.IpUtil;
import link.qingzhou.commons.utils.PropertyUtil;
import link.qingzhou.constant.BaseFace;
import link.qingzhou.device.queue.DeviceWorkQueue;
import link.qingzhou.device.queue.FunctionService;
import link.qingzhou.device.service.DeviceManageService;
import link.qingzhou.device.service.DeviceService;
import link.qingzhou.device.service.DeviceWorkerService;
import link.qingzhou.device.service.SynDataService;
import link.qingzhou.entity.DeviceDO;
import link.qingzhou.entity.SchoolInfo;
import link.qingzhou.gateway.config.GatewayAppConfig;
import link.qingzhou.gateway.config.GatewayIotInit;
import link.qingzhou.gateway.jwt.JwtTokenService;
import link.qingzhou.gateway.jwt.annotation.TokenRequired;
import link.qingzhou.gateway.service.AliIotService;
import link.qingzhou.gateway.service.DeviceConfigService;
import link.qingzhou.gateway.service.FrpService;
import link.qingzhou.gateway.service.UpLoadService;
import link.qingzhou.gateway.service.UserService;
import link.qingzhou.gateway.socket.LogWebSocketService;
import link.qingzhou.gateway.util.ACache;
import link.qingzhou.gateway.util.DeviceUtils;
import link.qingzhou.gateway.util.VersionUtils;
import link.qingzhou.mapper.DeviceDOMapper;
import link.qingzhou.mapper.GuardRuleDOMapper;
import link.qingzhou.mapper.LeaveInfoDOMapper;
import link.qingzhou.mapper.UserFaceDOMapper;
import link.qingzhou.mapper.UserForDeviceDOMapper;
import link.qingzhou.mapper.UserLocationDOMapper;
import link.qingzhou.util.RequestManage;

import lombok.Data;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.util.StringUtils;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.multipart.MultipartFile;

@Api("网关接口")
@RestController
@RequestMapping("/gateway")
public class GateWayController extends BaseController {
    private static final Logger logger = LoggerFactory.getLogger(GateWayController.class);
    @Autowired
    private RequestManage requestManage;
    @Autowired
    private DeviceConfigService deviceConfigService;
    @Autowired
    private GatewayIotInit gatewayIotInit;
    @Autowired
    private GatewayAppConfig gatewayAppConfig;
    @Autowired
    private SynDataService synDataService;
    @Autowired
    private DeviceDOMapper deviceDOMapper;
    @Autowired
    private DeviceManageService deviceManageService;
    @Autowired
    private UserForDeviceDOMapper userForDeviceDOMapper;
    @Autowired
    private UserLocationDOMapper userLocationDOMapper;
    @Autowired
    private UserFaceDOMapper userFaceDOMapper;
    @Autowired
    private LeaveInfoDOMapper leaveInfoDOMapper;
    @Autowired
    private GuardRuleDOMapper guardRuleDOMapper;
    @Autowired
    private DeviceWorkerService deviceWorkerService;
    @Autowired
    private DeviceService deviceService;
    @Autowired
    private UpLoadService upload;
    @Autowired
    private FrpService frpService;
    @Autowired
    private FunctionService functionService;
    @Autowired
    private LogWebSocketService logWebSocketService;
    @Resource
    private JwtTokenService jwtTokenService;
    @Autowired
    private UserService userService;
    /**
     * Read from the qz.server.baseurl property at startup and returned unchanged by getBaseUrl.
     */
    @Value("${qz.server.baseurl}")
    private String baseUrl;
    @Autowired
    private AliIotService aliIotService;

    @ApiOperation("登录")
    @PostMapping("/sign/in")
    public CommonReturnType login(@RequestBody String passwd) {
        return jwtTokenService.login(passwd);
    }

    @ApiOperation("注册或修改密码")
    @PostMapping("/sign/up")
    public CommonReturnType register(@RequestBody String passwd) {
        return jwtTokenService.register(passwd);
    }

    @ApiOperation("查看网关信息")
    @PostMapping("/get/version")
    @TokenRequired
    public CommonReturnType get() {
        // Builds a flat string map. When no school info is cached, schoolId and schoolName hold
        // the literal text "null", whereas locationCodeId is left out entirely when the device or
        // its location is absent.
        String version = gatewayAppConfig.getVersion();
        String buildTime = gatewayAppConfig.getBuildTime();
        Map<String, String> map = Maps.newHashMap();
        map.put("version", version);
        map.put("buildTime", buildTime);
        SchoolInfo schoolInfo = deviceConfigService.getSchoolInfo();
        map.put("schoolId", schoolInfo != null ? String.valueOf(schoolInfo.getId()) : "null");
        map.put("schoolName", schoolInfo != null ? String.valueOf(schoolInfo.getDeptName()) : "null");
        map.put("ipAddr", IpUtil.getConnectionIp());
        map.put("mac", IpUtil.getConnectionMac());
        map.put("name", "Q-WG-C92");
        DeviceBO device = deviceConfigService.getDevice();
        if (device != null && device.getLocationCodeId() != null) {
            map.put("locationCodeId", device.getLocationCodeId().toString());
        }
        return CommonReturnType.create(map);
    }

    @ApiOperation("注册网关设备")
    @PostMapping("/register")
    public CommonReturnType registerGate(@RequestParam long locationId) throws BusinessException {
        // Registration is refused only when a stored device id is positive. A null, zero or
        // negative id lets the gateway register again.
        if (deviceConfigService.getDeviceId() != null && deviceConfigService.getDeviceId() > 0) {
            return CommonReturnType.failWith(EmBussinessError.GATEWAY_DEVICE_HAS_REGISTER);
        }
        DeviceBO deviceBO = new DeviceBO();
        deviceBO.setSn(DeviceUtils.getSn());
        // os.name is lower-cased before the prefix test, so "Windows 10" becomes "windows 10" and
        // takes the local-IP branch. Any other OS reports the connection IP.
        if (System.getProperty("os.name").toLowerCase().startsWith("win")) {
            deviceBO.setIp(IpUtil.getLocalIP());
        } else {
            deviceBO.setIp(IpUtil.getConnectionIp());
        }
        deviceBO.setMac(DeviceUtils.getMac());
        deviceBO.setName("智能网关");
        deviceBO.setBasePackageName("device-gateway");
        deviceBO.setInstallTime(new Date());
        deviceBO.setBasePackageVersion(VersionUtils.getVersion());
        deviceBO.setLocationCodeId(locationId);
        deviceBO.setManufacture("ACME.EXAMPLE");
        deviceBO.setModel("Q-WG-C92");
        deviceBO.setLocationCodeId(locationId);
        // IoT initialisation and the cache check run only after saveDevice reports success, in
        // that order. On failure neither runs, and an UNKNOW_ERROR result with a fixed message is
        // returned.
        boolean success = requestManage.saveDevice(deviceBO);
        if (success) {
            gatewayIotInit.initInternal();
            synDataService.checkCacheAndQz();
            return CommonReturnType.create("ok");
        }
        return CommonReturnType.failWith(EmBussinessError.UNKNOW_ERROR, "设备注册失败，未知错误");
    }

    @TokenRequired
    @ApiOperation("更新网关的学校属性")
    @PutMapping("/set/gateway/school/info")
    public CommonReturnType setGatewaySchoolInfo(@RequestParam("mac") String mac, @RequestParam("schoolId") Long schoolId, @RequestParam("locationCodeId") Long locationCodeId) throws BusinessException {
        // Only mac and schoolId are checked, so a missing locationCodeId reaches the service as
        // null. A false update is still returned through create rather than failWith, so callers
        // must read the message to tell the two outcomes apart.
        if (mac == null || schoolId == null) {
            return CommonReturnType.failWith(EmBussinessError.PARAMETER_VALIDATION_ERROR);
        }
        boolean updated = deviceService.setGatewaySchoolInfo(mac, schoolId, locationCodeId);
        if (updated) {
            return CommonReturnType.create("修改成功，请手动重启");
        }
        return CommonReturnType.create("修改失败");

    }

    @ApiOperation("清理数据")
    @DeleteMapping("/clear")
    @TokenRequired
    public CommonReturnType clear(@ApiParam(name = "清理选择：1,删除缓存和所有设备所有数据,此时不需传mac; " +
            "2,删除所有的设备数据，保留缓存; " +
            "3,只删除一个设备里面的数据; " +
            "4,只删除缓存数据") @RequestBody Req req) {
        // Membership is tested with equals on boxed Integers, so 1 to 4 pass and 0 or 5 are
        // rejected. Rejecting null here also keeps the switch below from unboxing a null
        // clearStatus.
        Integer[] clearStatuses = {1, 2, 3, 4};
        if (req.getClearStatus() == null || !Arrays.asList(clearStatuses).contains(req.getClearStatus())) {
            return CommonReturnType.failWith(EmBussinessError.PARAMETER_VALIDATION_ERROR);
        }
        // Every device row is loaded before the switch, but only cases 1 and 2 iterate over it.
        List<DeviceDO> deviceDOS = deviceDOMapper.selectAll();
        switch (req.getClearStatus()) {
            // Case 1 is case 2's per-device clearing followed by case 4's truncation of the same
            // five tables.
            case 1:
                //删除缓存和所有设备所有数据
                deviceDOS.forEach(device -> {
                    // Whatever the queue map holds for the device's MAC is passed on, which is
                    // null when no queue is registered under that MAC.
                    functionService.clearDeviceData(deviceManageService.getDeviceQueueMap().get(device.getMac()));
                });
                //清理网关数据
                userForDeviceDOMapper.deleteByTable();
                userLocationDOMapper.deleteByTable();
                userFaceDOMapper.deleteByTable();
                leaveInfoDOMapper.deleteByTable();
                guardRuleDOMapper.deleteByTable();
                break;
            case 2:
                //删除所有的设备数据，保留缓存
                deviceDOS.forEach(device -> {
                    functionService.clearDeviceData(deviceManageService.getDeviceQueueMap().get(device.getMac()));
                });
                break;
            case 3:
                //只删除一个设备里面的数据
                if (req.getMac() == null) {
                    return CommonReturnType.failWith(EmBussinessError.PARAMETER_VALIDATION_ERROR);
                }
                // The row is fetched by MAC as primary key, and the row's own MAC is then used as
                // the queue-map key.
                DeviceDO deviceDO = deviceDOMapper.selectByPrimaryKey(req.getMac());
                functionService.clearDeviceData(deviceManageService.getDeviceQueueMap().get(deviceDO.getMac()));
                break;
            case 4:
                //只删除缓存数据
                //清理网关数据
                userForDeviceDOMapper.deleteByTable();
                // Case 4 touches only these local tables and leaves every device queue alone.
                userLocationDOMapper.deleteByTable();
                userFaceDOMapper.deleteByTable();
                leaveInfoDOMapper.deleteByTable();
                guardRuleDOMapper.deleteByTable();
                break;
            default:
        }
        // Every valid status ends here with "ok"; only case 3 without a mac returns early.
        return CommonReturnType.create("ok");
    }

    @TokenRequired
    @ApiOperation("（谨慎调用）清理网关数据，设备数据")
    @DeleteMapping("/rootClear")
    public CommonReturnType rootClear(@RequestBody RootClearReq req) {
        // count adds the rows deleted from the device table to one more if the cache was cleared.
        // For example, a matching mac plus delGatewayConfig true yields "操作结果：2", and an empty
        // request yields "操作结果：0".
        int count = 0;
        logger.info("（谨慎调用）清理网关数据，设备数据===操作数据：{}，{}", req.getMac(), req.getDelGatewayConfig());
        if (!StringUtils.isEmpty(req.getMac())) {
            DeviceDO deviceDO = deviceDOMapper.selectByPrimaryKey(req.getMac());
            // The device is logged out through its queue before its row is deleted, because the
            // queue is found through the row's MAC.
            functionService.deviceLogout(deviceManageService.getDeviceQueueMap().get(deviceDO.getMac()));
            count += deviceDOMapper.deleteByPrimaryKey(req.getMac());
        }
        // Boolean.TRUE.equals treats an omitted (null) flag the same as false, so the cache is
        // cleared only on an explicit true.
        if (Boolean.TRUE.equals(req.getDelGatewayConfig())) {
            ACache.get().clear();
            count++;
        }
        return CommonReturnType.create("操作结果：" + count);
    }

    @TokenRequired
    @ApiOperation("手动同步数据")
    @PostMapping("/synData")
    public CommonReturnType synData() throws BusinessException {
        // Sync runs on a freshly started thread, so "ok" is returned before init finishes and says
        // nothing about whether the sync succeeded.
        new Thread() {
            @Override
            public void run() {
                super.run();
                synDataService.init();
            }
        }.start();
        return CommonReturnType.create("ok");
    }

    @TokenRequired
    @ApiOperation("重启网关")
    @PostMapping("/reboot")
    public CommonReturnType reboot() throws BusinessException {
        logger.info("系统重启");
        // The reboot command is skipped when PropertyUtil reports a dev environment. In both cases
        // the response is built only after processCmd returns.
        if (!PropertyUtil.isDev()) {
            BashUtil.processCmd("reboot");
        }
        return CommonReturnType.create("ok");
    }

    @TokenRequired
    @ApiOperation("系统升级-文件版")
    @PostMapping(value = "/upGrade/file", headers = "content-type=multipart/form-data")
    public CommonReturnType upGrade(GateWayController.UploadReq req) throws Exception {
        logger.info("系统升级");
        if (req == null) {
            return CommonReturnType.failWith(EmBussinessError.PARAMETER_VALIDATION_ERROR);
        }
        // Shares the in-progress flag with the other upgrade and script endpoints, so a busy
        // gateway answers with a wait message through create instead of a failure.
        if (upload.isIsUpIng()) {
            return CommonReturnType.create("正在升级，请稍后");
        }
        return CommonReturnType.create(upload.upload(req.getFile(), req.getMd5()));
    }

    @TokenRequired
    @ApiOperation("系统升级-传入jar地址")
    @PutMapping("/upGrade/sh")
    public CommonReturnType upGradeSh(String url) throws Exception {
        logger.info("传入jar地址以升级");
        if (StringUtils.isEmpty(url)) {
            return CommonReturnType.failWith(EmBussinessError.PARAMETER_VALIDATION_ERROR);
        }
        if (upload.isIsUpIng()) {
            return CommonReturnType.create("正在升级，请稍后");
        }
        upload.runJar(url);
        return CommonReturnType.create("ok");
    }

    @TokenRequired
    @ApiOperation("传入某脚本以执行")
    @PutMapping("/run/sh")
    public CommonReturnType upGrade(MultipartFile file) throws Exception {
        logger.info("执行某脚本");
        if (file == null) {
            return CommonReturnType.failWith(EmBussinessError.PARAMETER_VALIDATION_ERROR);
        }
        if (upload.isIsUpIng()) {
            return CommonReturnType.create("正在升级，请稍后");
        }
        upload.runSh(file);
        return CommonReturnType.create("ok");
    }

    @TokenRequired
    @ApiOperation("传入某版本地址以执行")
    @PutMapping("/upload/v4")
    public CommonReturnType uploadv4(String path) throws Exception {
        logger.info("升级某远程版本：{}", path);
        if (StringUtils.isEmpty(path)) {
            return CommonReturnType.failWith(EmBussinessError.PARAMETER_VALIDATION_ERROR);
        }
        // The test is a plain suffix match, so "a/app.jar" passes and "a/app.zip" is rejected. A
        // path such as "a/appjar" also passes.
        if (!path.endsWith("jar")) {
            return CommonReturnType.failWith(EmBussinessError.PARAMETER_VALIDATION_ERROR);
        }
        if (upload.isIsUpIng()) {
            return CommonReturnType.create("正在升级，请稍后");
        }
        upload.uploadv4(path);
        return CommonReturnType.create("ok");
    }


    /**
     * The frp endpoints from here on wrap FrpService results without any checks of their own.
     */
    @TokenRequired
    @ApiOperation("查看系统支持的frp端口 (临时端口)")
    @GetMapping("/get/frp")
    public CommonReturnType getAllFrp() {
        return CommonReturnType.create(frpService.getAllFrp());
    }

    @TokenRequired
    @ApiOperation("查看系统支持的frp端口 (系统端口)")
    @GetMapping("/get/sys/frp")
    public CommonReturnType getSysFrp() {
        return CommonReturnType.create(frpService.getSysFrp());
    }

    @TokenRequired
    @ApiOperation("增加/修改frp端口")
    @PostMapping("/save/frp")
    public CommonReturnType saveFrp(@RequestBody FrpService.FrpClientEntity frpClientEntity) throws BusinessException {
        return CommonReturnType.create(frpService.saveFrpConf(frpClientEntity));
    }

    @TokenRequired
    @ApiOperation("删除frp端口")
    @DeleteMapping("/delete/frp")
    public CommonReturnType deleteFrpConf(String name) {
        // name is bound from a request parameter and is not checked before deletion.
        return CommonReturnType.create(frpService.deleteFrpConf(name));
    }

    @TokenRequired
    @ApiOperation("frp服务重启")
    @PostMapping("/restart/frp")
    public CommonReturnType frpEnable() {
        return CommonReturnType.create(frpService.restart());
    }

    @TokenRequired
    @ApiOperation("frp服务停止")
    @PostMapping("/stop/frp")
    public CommonReturnType frpUnEnable() {
        return CommonReturnType.create(frpService.stop());
    }

    @ApiOperation("frp服务状态查询")
    @PostMapping("/get/frp/status")
    @TokenRequired
    public CommonReturnType frpStatus() {
        return CommonReturnType.create(frpService.getStatus());
    }

    @TokenRequired
    @ApiOperation("开启log输出")
    @PostMapping("/start/log/socket")
    public CommonReturnType startLogSocket() {
        // Calls the socket service's open and close hooks directly from HTTP and returns whatever
        // they report.
        return CommonReturnType.create(logWebSocketService.onOpen());
    }

    @TokenRequired
    @ApiOperation("关闭log输出")
    @PostMapping("/stop/log/socket")
    public CommonReturnType stopLogSocket() {
        return CommonReturnType.create(logWebSocketService.onClose());
    }

    @ApiOperation("获取BaseUrl")
    @PostMapping("/get/baseUrl")
    public CommonReturnType getBaseUrl() {
        return CommonReturnType.create(baseUrl);
    }

    @TokenRequired
    @ApiOperation("获取人员管理数据")
    @PostMapping("/get/user")
    public CommonReturnType getUser(@RequestBody UserPageReq req) {
        // pageNum and pageSize are primitive ints, so fields missing from the JSON arrive as 0.
        return CommonReturnType.create(userService.getUserByPage(req.getPageNum(), req.getPageSize(), req.getName()));
    }

    @TokenRequired
    @ApiOperation("获取下发失败数据")
    @PostMapping("/get/fail")
    public CommonReturnType getFailMsg(@RequestBody UserPageReq req) {
        // Only name and mac are forwarded; the paging fields of the shared request type are not
        // used here.
        return CommonReturnType.create(userService.failDataByPage(req.getName(), req.getMac()));
    }

    @ApiOperation("初始化iot")
    @GetMapping("/initIot")
    public CommonReturnType initIot() {
        // Requires no token and returns the result of AliIotService.init directly.
        return CommonReturnType.create(aliIotService.init());
    }

    @Data
    private static class Req {
        @ApiParam(name = "清理选择：1,删除缓存和所有设备所有数据,此时不需传mac; " +
                "2,删除所有的设备数据，保留缓存; " +
                "3,只删除一个设备里面的数据; " +
                "4,只删除缓存数据")
        private Integer clearStatus;
        @ApiParam(name = "设备mac", required = false)
        private String mac;
    }

    @Data
    private static class RootClearReq {
        @ApiParam(name = "删除网关的配置缓存，即cache文件夹，（不传不删）")
        Boolean delGatewayConfig;
        @ApiParam(name = "删除缓存中的设备，即临时将设备从网关删除，如果想彻底删除请先删除学校下的此设备，在从这删缓存（不传不删）")
        private String mac;
    }

    @Data
    public static class UploadReq {
        private MultipartFile file;//文件
        /**
         * Passed to UpLoadService together with the file.
         */
        private String md5;//文件md5
    }

    @Data
    public static class UserPageReq {
        private int pageNum;
        private int pageSize;
        private String name;
        private String mac;
    }

    @GetMapping("test")
    public CommonReturnType test() {
        // Returns the default face value from BaseFace without any token annotation.
        return CommonReturnType.create(BaseFace.getDefaultFace());
    }

    @GetMapping("/unRegisterIot")
    public void unRegisterIot() {
        // Only asks the LinkKit singleton to reconnect; the handler returns void, so the response
        // has no body.
        LinkKit.getInstance().reconnect();
    }
}
