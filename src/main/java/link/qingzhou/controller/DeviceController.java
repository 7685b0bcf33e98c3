/*
 * Exposes the gateway's device REST endpoints under /device, and each one returns a
 * CommonReturnType built from either a service result or an EmBussinessError code. Most handlers
 * follow the same path: validate the argument, load the DeviceDO row by MAC through
 * DeviceDOMapper, ping the device IP when the operation talks to the device, then hand off to
 * DeviceService, DeviceManageService or FunctionService. The login flag lives on the database row
 * and is written around the activation and logout calls, so the order of those writes matters. Two
 * nested request types carry the bodies for the info and register calls. One endpoint streams a
 * stored face image as JPEG.
 */
package link.qingzhou.controller;

import cn.hutool.core.codec.Base64;
import cn.hutool.crypto.SecureUtil;
import cn.hutool.crypto.symmetric.RC4;
import cn.hutool.crypto.symmetric.SymmetricAlgorithm;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletResponse;

import link.qingzhou.commons.controller.BaseController;
import link.qingzhou.commons.error.BusinessException;
import link.qingzhou.commons.error.EmBussinessError;
import link.qingzhou.commons.response.CommonReturnType;
import link.qingzhou.commons.utils.BashUtil;
import link.qingzhou.device.queue.FunctionService;
import link.qingzhou.device.service.DeviceManageService;
import link.qingzhou.device.service.DeviceService;
import link.qingzhou.device.service.SynDataService;
import link.qingzhou.entity.DeviceDO;
import link.qingzhou.gateway.jwt.annotation.TokenRequired;
import link.qingzhou.mapper.DeviceDOMapper;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.util.StringUtils;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@Api("设备相关业务接口")
@RestController
@RequestMapping("/device")
public class DeviceController extends BaseController {

    /**
     * Does the device-level work for most endpoints: activation, info reads, install, logout,
     * config edits and deletion.
     */
    @Autowired
    private DeviceService deviceService;

    /**
     * Used directly for lookups and updates of the device row keyed by MAC.
     */
    @Autowired
    private DeviceDOMapper deviceDOMapper;

    /**
     * Holds the per-MAC device queue map used by the data sync endpoint and runs the online
     * monitoring.
     */
    @Autowired
    private DeviceManageService deviceManageService;

    @Autowired
    private SynDataService synDataService;

    /**
     * Runs the cache/device data sync and guard-rule sync for a single device queue.
     */
    @Autowired
    private FunctionService functionService;

    @Autowired
    private RedisTemplate redisTemplate;
    /**
     * RC4 cipher built once when the class loads and shared by all requests; only the static block
     * below assigns it.
     */
    private static final RC4 rc4;
    /**
     * Source text for the cipher key. Its UTF-8 bytes feed the key derivation below, so changing
     * it changes every value the cipher produces.
     */
    public static final String KEY = "CHANGE_ME_KEY_16";

    static {
        // 由 KEY 生成 AES 密钥，Base64 编码后作为 RC4 密钥
        byte[] encoded = SecureUtil.generateKey(SymmetricAlgorithm.AES.getValue(), KEY.getBytes(StandardCharsets.UTF_8))
                .getEncoded();

        // The encoded AES key bytes are turned into Base64 text, and that text, not the raw bytes,
        // becomes the RC4 key.
        String key = Base64.encode(encoded);
        rc4 = SecureUtil.rc4(key);
    }

    /**
     * 重新激活设备
     *
     * @param mac
     * @return
     * @throws BusinessException
     */
    @TokenRequired
    @ApiOperation(value = "重新激活设备", notes = "重新激活数据库已存在，但取消了激活的设备")
    @PostMapping(value = "/reactivationDevice")
    public CommonReturnType reActivationDevice(@RequestBody String mac) throws BusinessException {
        // The whole request body is taken as the MAC and used as the primary key. A missing row is
        // reported as a parameter error, the same as a null body.
        if (mac == null) {
            return CommonReturnType.failWith(EmBussinessError.PARAMETER_VALIDATION_ERROR);
        }
        DeviceDO deviceDO = this.deviceDOMapper.selectByPrimaryKey(mac);
        if (deviceDO == null) {
            return CommonReturnType.failWith(EmBussinessError.PARAMETER_VALIDATION_ERROR);
        }
        // A device already flagged as logged in is rejected with REPEAT_LOGIN, so reactivation
        // only applies to rows whose flag was cleared, for example by cancelActivationDevice.
        if (deviceDO.getLoginStatus()) {
            return CommonReturnType.failWith(EmBussinessError.REPEAT_LOGIN);
        }
        // Reachability is checked before any state is written, so an unreachable device leaves its
        // row unchanged.
        if (!BashUtil.ping(deviceDO.getIp())) {
            return CommonReturnType.failWith(EmBussinessError.DEVICE_NOT_ONLINE);
        }
        // 激活任务只激活已登录的设备
        deviceDO.setLoginStatus(true);
        // The login flag is saved to the database before activationDevice is called, because
        // activation only handles logged-in devices.
        this.deviceDOMapper.updateByPrimaryKey(deviceDO);
        // Whatever activationDevice returns becomes the response data.
        return CommonReturnType.create(deviceService.activationDevice(deviceDO));
    }

    /**
     * 根据ip获取设备信息
     *
     * @param getDeviceReq
     * @return
     */
    @TokenRequired
    @ApiOperation("获取设备信息")
    @PostMapping(value = "/info")
    public CommonReturnType getDeviceInfo(@RequestBody GetDeviceInfoReq getDeviceReq) throws BusinessException {
        // The ping comes first, so no device read is attempted against an unreachable IP.
        if (!BashUtil.ping(getDeviceReq.getIp())) {
            return CommonReturnType.failWith(EmBussinessError.DEVICE_NOT_ONLINE);
        }
        // 获取设备信息
        int ret = deviceService.getDeviceInfo(getDeviceReq, getDeviceReq.getModelName(),
                getDeviceReq.getModelVersion());
        // Only a return code of exactly 0 counts as success. The request object itself, a DeviceDO
        // subclass passed to the service, is returned as the data. A code of -1, for example,
        // gives UNKNOW_ERROR with "error code: -1".
        if (ret == 0) {
            return CommonReturnType.create(getDeviceReq);
        } else {
            return CommonReturnType.failWith(EmBussinessError.UNKNOW_ERROR, "error code: " + ret);
        }
    }

    /**
     * 注册设备
     *
     * @param req
     * @return
     * @throws BusinessException
     */
    @TokenRequired
    @ApiOperation(value = "注册设备", notes = "将设备添加到数据库，并激活")
    @PostMapping(value = "/register")
    public CommonReturnType register(@RequestBody RegisterReq req) throws BusinessException {
        // Registration checks reachability, then builds a fresh row from the request fields. The
        // MAC is not taken from the request here.
        if (!BashUtil.ping(req.getIp())) {
            return CommonReturnType.failWith(EmBussinessError.DEVICE_NOT_ONLINE);
        }
        // 新建 deviceDO
        DeviceDO deviceDO = new DeviceDO();
        deviceDO.setLocationCodeId(req.getLocationCodeId());
        deviceDO.setModelName(req.getModelName());
        deviceDO.setModelVersion(req.getModelVersion());
        deviceDO.setConfig(req.getConfig());
        deviceDO.setIp(req.getIp());

        // 获取设备信息
        int ret = deviceService.getDeviceInfo(deviceDO, req.getModelName(), req.getModelVersion());
        // Unlike /info, only negative codes fail here, so 0 and any positive code go on to the
        // detail step. A code of 1 passes, while -2 returns "error code: -2".
        if (ret < 0) {
            return CommonReturnType.failWith(EmBussinessError.UNKNOW_ERROR, "error code: " + ret);
        }
        // The object getDeviceDetail returns replaces the local one. That object, not the one
        // built above, is what gets installed and checked.
        deviceDO = deviceService.getDeviceDetail(deviceDO);
        // 设备信息读取失败（如密码错误）
        if (deviceDO == null) {
            return CommonReturnType.failWith(EmBussinessError.LOGIN_ERROR);
        }

        // Only when installDevice reports true is the device checked against the cache, and that
        // check's result becomes the data. False is reported as a login error.
        boolean result = deviceService.installDevice(deviceDO);
        if (result) {
            return CommonReturnType.create(deviceService.checkDeviceAndCacheNotContrast(deviceDO));
        } else {
            // 登录失败
            return CommonReturnType.failWith(EmBussinessError.LOGIN_ERROR);
        }
    }

    /**
     * 取消激活设备
     *
     * @param mac
     * @return
     */
    @ApiOperation("取消激活设备")
    @TokenRequired
    @PostMapping(value = "/cancelActivationDevice")
    public CommonReturnType logoutDevice(@RequestBody String mac) throws BusinessException {
        // Runs the same lookup and reachability checks as reactivation but does not look at the
        // current login flag.
        if (mac == null) {
            return CommonReturnType.failWith(EmBussinessError.PARAMETER_VALIDATION_ERROR);
        }
        DeviceDO deviceDO = this.deviceDOMapper.selectByPrimaryKey(mac);
        if (deviceDO == null) {
            return CommonReturnType.failWith(EmBussinessError.PARAMETER_VALIDATION_ERROR);
        }
        if (!BashUtil.ping(deviceDO.getIp())) {
            return CommonReturnType.failWith(EmBussinessError.DEVICE_NOT_ONLINE);
        }
        boolean logoutDevice = deviceService.logoutDevice(deviceDO);
        // The flag is cleared on the in-memory object before the result is checked, but it is
        // saved only after a successful logout. On failure the stored row keeps its previous login
        // status.
        deviceDO.setLoginStatus(false);
        if (!logoutDevice) {
            return CommonReturnType.failWith(EmBussinessError.LOGOUT_ERROR);
        }
        this.deviceDOMapper.updateByPrimaryKey(deviceDO);
        return CommonReturnType.create("ok");
    }

    /**
     * 查看所有已安装的设备
     *
     * @return
     */
    @TokenRequired
    @ApiOperation("查看所有已安装的设备")
    @PostMapping(value = "/get/all")
    public CommonReturnType getDeviceDOList() {
        // Returns the service's device list as is, with no filtering here.
        return CommonReturnType.create(deviceService.selectAllDevice());
    }

    /**
     * 查看所有的设备厂家
     *
     * @return
     */
    @TokenRequired
    @ApiOperation("查看所有的设备厂家")
    @GetMapping(value = "/get/device/factory")
    public CommonReturnType getDeviceFaceory() {
        // Pass-through to the service; no parameters.
        return CommonReturnType.create(deviceService.selectAllDeviceFactory());
    }

    /**
     * 查看所有的设备类型
     *
     * @return
     */
    @TokenRequired
    @ApiOperation("查看所有的设备类型")
    @GetMapping(value = "/get/device/type")
    public CommonReturnType getDeviceType() {
        // Pass-through to the service; no parameters.
        return CommonReturnType.create(deviceService.getDeviceType());
    }

    /**
     * 子设备在线状态监听
     *
     * @return
     */
    @TokenRequired
    @ApiOperation("子设备在线状态监听，建议使用 linux 服务器的 crontab 定时调用")
    @GetMapping(value = "/device/online/monitoring")
    public CommonReturnType deviceOnLineMonitoring() {
        // Runs the online check synchronously in the request thread and always answers "ok", so
        // the outcome of the check is not returned.
        deviceManageService.deviceOnLineMonitoring();
        return CommonReturnType.create("ok");
    }

    /**
     * 查看所有的设备模型
     *
     * @return
     */
    @TokenRequired
    @ApiOperation("查看所有的设备模型")
    @GetMapping(value = "/get/device/model")
    public CommonReturnType getDeviceModel() {
        // Pass-through to the service; no parameters.
        return CommonReturnType.create(deviceService.getDeviceModel());
    }

    /**
     * 刷新设备数据
     *
     * @param mac
     * @return
     */
    @TokenRequired
    @ApiOperation("刷新设备数据")
    @PutMapping(value = "/syn/device")
    public CommonReturnType syncDeviceData(String mac) {
        // The MAC comes from a query or form parameter rather than the body, and null or empty is
        // rejected.
        if (StringUtils.isEmpty(mac)) {
            return CommonReturnType.failWith(EmBussinessError.PARAMETER_VALIDATION_ERROR);
        }
        DeviceDO deviceDO = this.deviceDOMapper.selectByPrimaryKey(mac);
        if (deviceDO == null) {
            return CommonReturnType.failWith(EmBussinessError.PARAMETER_VALIDATION_ERROR);
        }
        // Both calls receive the queue entry stored under the row's MAC in DeviceManageService's
        // map. Data sync runs first, then guard-rule sync with null as its first argument.
        functionService.cacheAndDeviceSynData(deviceManageService.getDeviceQueueMap().get(deviceDO.getMac()));
        // 同步设备的 guard 规则
        functionService.synGuardRules(null, deviceManageService.getDeviceQueueMap().get(deviceDO.getMac()));
        // Answers "ok" once both calls return.
        return CommonReturnType.create("ok");
    }

    /**
     * 禁用/启用设备
     *
     * @param mac    mac 地址
     * @param enable 启用还是禁用 true 启用 false 禁用
     * @return
     */
    @TokenRequired
    @ApiOperation("禁用/启用设备")
    @PutMapping(value = "/enable/device")
    public CommonReturnType enableDevice(String mac, boolean enable) {
        // The device must already exist in the database. enable is true to enable it and false to
        // disable it.
        if (StringUtils.isEmpty(mac)) {
            return CommonReturnType.failWith(EmBussinessError.PARAMETER_VALIDATION_ERROR);
        }
        DeviceDO deviceDO = this.deviceDOMapper.selectByPrimaryKey(mac);
        if (deviceDO == null) {
            return CommonReturnType.failWith(EmBussinessError.PARAMETER_VALIDATION_ERROR);
        }
        // The result of isEnable is returned as the data.
        return CommonReturnType.create(deviceService.isEnable(deviceDO, enable));
    }

    /**
     * 删除设备
     *
     * @param mac mac 地址
     * @return
     */
    @TokenRequired
    @ApiOperation("删除设备")
    @DeleteMapping(value = "/delete/device")
    public CommonReturnType deleteDevice(String mac) {
        // Deletion needs an existing row. The row is handed to deleteDevcie, and its return value
        // becomes the data.
        if (StringUtils.isEmpty(mac)) {
            return CommonReturnType.failWith(EmBussinessError.PARAMETER_VALIDATION_ERROR);
        }
        DeviceDO deviceDO = this.deviceDOMapper.selectByPrimaryKey(mac);
        if (deviceDO == null) {
            return CommonReturnType.failWith(EmBussinessError.PARAMETER_VALIDATION_ERROR);
        }
        return CommonReturnType.create(deviceService.deleteDevcie(deviceDO));
    }

    /**
     * 修改或设置设备配置，指定项目为 device
     *
     * @param deviceDO
     * @return
     */
    @Deprecated
    @ApiOperation("修改或设置设备配置")
    @PutMapping(value = "/update/device")
    @TokenRequired
    public CommonReturnType updateDevice(@RequestBody DeviceDO deviceDO) throws BusinessException {
        // The body must carry a non-empty MAC. The service is called with the fixed key "device"
        // and a null value.
        if (deviceDO == null || StringUtils.isEmpty(deviceDO.getMac())) {
            return CommonReturnType.failWith(EmBussinessError.PARAMETER_VALIDATION_ERROR);
        }
        return CommonReturnType.create(deviceService.updateDevice(deviceDO, null, "device", null, synDataService));
    }

    /**
     * 修改或设置设备特殊配置
     *
     * @param key    要修改的项目：location（位置）,detectUserCbUrl（上报url）
     * @param value  值
     * @param mac    mac 地址
     * @return
     */
    @Deprecated
    @ApiOperation("修改或设置设备特殊配置")
    @PutMapping(value = "/save/device/config/{mac}")
    @TokenRequired
    public CommonReturnType saveDeviceConfig(@PathVariable("mac") String mac,
                                             @ApiParam("要修改的项目：location（位置）,detectUserCbUrl（上报url）") String key,
                                             String value) throws BusinessException {
        // Both key and value must be non-empty. The key names the config item, such as location or
        // detectUserCbUrl as the parameter doc lists.
        if (StringUtils.isEmpty(key) || StringUtils.isEmpty(value)) {
            return CommonReturnType.failWith(EmBussinessError.PARAMETER_VALIDATION_ERROR);
        }
        DeviceDO deviceDO = this.deviceDOMapper.selectByPrimaryKey(mac);
        if (deviceDO == null) {
            return CommonReturnType.failWith(EmBussinessError.PARAMETER_VALIDATION_ERROR);
        }
        // Uses the same updateDevice entry point as the delete endpoint below; only the value
        // passed differs.
        return CommonReturnType.create(deviceService.updateDevice(deviceDO, null, key, value, synDataService));
    }

    /**
     * 删除设备配置
     *
     * @param key
     * @param mac
     * @return
     * @throws BusinessException
     */
    @Deprecated
    @ApiOperation("删除设备配置")
    @DeleteMapping(value = "/save/device/config/{mac}")
    @TokenRequired
    public CommonReturnType deleteDeviceConfig(@PathVariable("mac") String mac,
                                               @ApiParam("要修改的项目：location（位置）,detectUserCbUrl（上报url）") String key)
            throws BusinessException {
        // Only the key is required for removal.
        if (StringUtils.isEmpty(key)) {
            return CommonReturnType.failWith(EmBussinessError.PARAMETER_VALIDATION_ERROR);
        }
        DeviceDO deviceDO = this.deviceDOMapper.selectByPrimaryKey(mac);
        if (deviceDO == null) {
            return CommonReturnType.failWith(EmBussinessError.PARAMETER_VALIDATION_ERROR);
        }
        // Removal reuses updateDevice with the literal value "DELETE", so one service method
        // handles both setting and removing a config item.
        return CommonReturnType.create(deviceService.updateDevice(deviceDO, null, key, "DELETE", synDataService));
    }

    /**
     * 查看设备配置
     *
     * @param mac 设备 mac 地址
     * @return
     */
    @Deprecated
    @ApiOperation("查看设备配置")
    @GetMapping(value = "/get/device/config/{mac}")
    @TokenRequired
    public CommonReturnType getDeviceConfig(@PathVariable("mac") String mac) {
        // Reads the config map by MAC directly, without first checking that a device row exists.
        if (StringUtils.isEmpty(mac)) {
            return CommonReturnType.failWith(EmBussinessError.PARAMETER_VALIDATION_ERROR);
        }
        return CommonReturnType.create(deviceService.geDeviceConfigMap(mac));
    }

    /**
     * 同步设备配置
     *
     * @return
     * @throws BusinessException
     */
    @ApiOperation("同步设备配置")
    @PostMapping(value = "/syn/device/config")
    @TokenRequired
    public CommonReturnType synDeviceConfig() throws BusinessException {
        // Passes synDataService to the service, which carries out the config sync; no parameters
        // are taken.
        return CommonReturnType.create(deviceService.synDeviceConfig(synDataService));
    }

    /**
     * 更新设备/网关激活状态
     *
     * @return
     */
    @ApiOperation("更新设备/网关激活状态")
    @GetMapping(value = "/chage/device/activate/type")
    @TokenRequired
    public CommonReturnType chageType() {
        // Same call the startup runner makes after updating sub-devices; this endpoint lets it be
        // run again on demand.
        return CommonReturnType.create(deviceService.editDeviceActivateType());
    }

    /**
     * Request body for /info. It extends DeviceDO so the same object can be passed to
     * getDeviceInfo and returned, and adds model and modelVersion.
     */
    public static class GetDeviceInfoReq extends DeviceDO {
        private String model;

        private String modelVersion;

        public String getModel() {
            return this.model;
        }

        public String getModelVersion() {
            return this.modelVersion;
        }

        public void setModel(final String model) {
            this.model = model;
        }

        public void setModelVersion(final String modelVersion) {
            this.modelVersion = modelVersion;
        }

        /**
         * Equality compares only the two fields declared in this class, not the inherited DeviceDO
         * fields, and both sides must accept each other through canEqual.
         */
        @Override
        public boolean equals(final Object o) {
            if (o == this)
                return true;
            if (!(o instanceof GetDeviceInfoReq))
                return false;
            final GetDeviceInfoReq other = (GetDeviceInfoReq) o;
            if (!other.canEqual(this))
                return false;
            final Object this$model = this.getModel();
            final Object other$model = other.getModel();
            if (this$model == null ? other$model != null : !this$model.equals(other$model))
                return false;
            final Object this$modelVersion = this.getModelVersion();
            final Object other$modelVersion = other.getModelVersion();
            if (this$modelVersion == null ? other$modelVersion != null : !this$modelVersion.equals(other$modelVersion))
                return false;
            return true;
        }

        /**
         * A subclass can override this to refuse equality with this type, which keeps equals
         * symmetric.
         */
        protected boolean canEqual(final Object other) {
            return other instanceof GetDeviceInfoReq;
        }

        @Override
        public int hashCode() {
            // Each field folds in as result * 59 plus its hash, using 43 for null. With both
            // fields null: (1 * 59 + 43) * 59 + 43 = 6061.
            final int PRIME = 59;
            int result = 1;
            final Object $model = this.getModel();
            result = result * PRIME + ($model == null ? 43 : $model.hashCode());
            final Object $modelVersion = this.getModelVersion();
            result = result * PRIME + ($modelVersion == null ? 43 : $modelVersion.hashCode());
            return result;
        }

        @Override
        public String toString() {
            return "DeviceController.GetDeviceInfoReq(model=" + this.getModel() + ", modelVersion="
                    + this.getModelVersion() + ")";
        }
    }

    /**
     * Request body for /register; register copies its fields one by one into a new DeviceDO.
     */
    public static class RegisterReq {
        private Long locationCodeId;

        private String ip;

        private String modelName;

        private String modelVersion;

        private String config;

        public Long getLocationCodeId() {
            return this.locationCodeId;
        }

        public String getIp() {
            return this.ip;
        }

        public String getModelName() {
            return this.modelName;
        }

        public String getModelVersion() {
            return this.modelVersion;
        }

        public String getConfig() {
            return this.config;
        }

        public void setLocationCodeId(final Long locationCodeId) {
            this.locationCodeId = locationCodeId;
        }

        public void setIp(final String ip) {
            this.ip = ip;
        }

        public void setModelName(final String modelName) {
            this.modelName = modelName;
        }

        public void setModelVersion(final String modelVersion) {
            this.modelVersion = modelVersion;
        }

        public void setConfig(final String config) {
            this.config = config;
        }

        /**
         * Compares all five fields in declaration order, treating two nulls as equal and stopping
         * at the first mismatch.
         */
        @Override
        public boolean equals(final Object o) {
            if (o == this)
                return true;
            if (!(o instanceof RegisterReq))
                return false;
            final RegisterReq other = (RegisterReq) o;
            if (!other.canEqual(this))
                return false;
            final Object this$locationCodeId = this.getLocationCodeId();
            final Object other$locationCodeId = other.getLocationCodeId();
            if (this$locationCodeId == null ? other$locationCodeId != null
                    : !this$locationCodeId.equals(other$locationCodeId))
                return false;
            final Object this$ip = this.getIp();
            final Object other$ip = other.getIp();
            if (this$ip == null ? other$ip != null : !this$ip.equals(other$ip))
                return false;
            final Object this$modelName = this.getModelName();
            final Object other$modelName = other.getModelName();
            if (this$modelName == null ? other$modelName != null : !this$modelName.equals(other$modelName))
                return false;
            final Object this$modelVersion = this.getModelVersion();
            final Object other$modelVersion = other.getModelVersion();
            if (this$modelVersion == null ? other$modelVersion != null : !this$modelVersion.equals(other$modelVersion))
                return false;
            final Object this$config = this.getConfig();
            final Object other$config = other.getConfig();
            if (this$config == null ? other$config != null : !this$config.equals(other$config))
                return false;
            return true;
        }

        protected boolean canEqual(final Object other) {
            return other instanceof RegisterReq;
        }

        /**
         * Uses the same 59/43 scheme as GetDeviceInfoReq, applied to five fields in declaration
         * order.
         */
        @Override
        public int hashCode() {
            final int PRIME = 59;
            int result = 1;
            final Object $locationCodeId = this.getLocationCodeId();
            result = result * PRIME + ($locationCodeId == null ? 43 : $locationCodeId.hashCode());
            final Object $ip = this.getIp();
            result = result * PRIME + ($ip == null ? 43 : $ip.hashCode());
            final Object $modelName = this.getModelName();
            result = result * PRIME + ($modelName == null ? 43 : $modelName.hashCode());
            final Object $modelVersion = this.getModelVersion();
            result = result * PRIME + ($modelVersion == null ? 43 : $modelVersion.hashCode());
            final Object $config = this.getConfig();
            result = result * PRIME + ($config == null ? 43 : $config.hashCode());
            return result;
        }

        @Override
        public String toString() {
            return "DeviceController.RegisterReq(locationCodeId=" + this.getLocationCodeId() + ", ip=" + this.getIp()
                    + ", modelName=" + this.getModelName() + ", modelVersion=" + this.getModelVersion() + ", config="
                    + this.getConfig() + ")";
        }
    }

    @ApiOperation("获取用户人脸")
    @GetMapping(value = "/face/{userId}")
    public void faceImage(@PathVariable Long userId, HttpServletResponse response) {
        // A null file from the service means there is no face image, so nothing is written and the
        // response body stays empty.
        File file = deviceService.getFaceImage(userId);
        // 没有人脸文件时不输出
        if (file != null) {
            // An IOException from opening, reading or writing is only printed; no error status is
            // set on the response here.
            try {
                // 使用 try-with-resources 语句来确保 FileInputStream 被自动关闭
                try (FileInputStream fileInputStream = new FileInputStream(file)) {
                    // The buffer is sized from file.length() cast to int, and the file is read
                    // with a single read call.
                    byte[] fileContent = new byte[(int) file.length()];
                    fileInputStream.read(fileContent);
                    // The content type is fixed to image/jpeg whatever the stored file's format.
                    response.setContentType("image/jpeg");
                    // 设置响应输出流
                    ServletOutputStream outputStream = response.getOutputStream();
                    // The whole buffer is written to the servlet output stream in one call.
                    outputStream.write(fileContent);
                }
            } catch (IOException e) {
                // 处理异常情况
                e.printStackTrace();
            }
        }
    }

}
