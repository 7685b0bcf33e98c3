/*
 * Holds the gateway device's identity, school and key/value configuration. At startup it loads
 * them from a local ACache, and later it refreshes them from the cloud over HTTP. init must run
 * first: it sets the cache that syncToDisk and loadSchoolInfo write to, restores deviceDo,
 * schoolInfo and config from it, and records the allowed keys. loadConfigFromCloud then fetches
 * the device by MAC address, merges its config into the static configs map shared by every
 * instance, publishes ConfigChangedEvent, and chains the location, school and IP/version updates.
 * Readers use getString, getInt and getAll, and getAll filters configs down to the allowed keys.
 */
package link.qingzhou.gateway.service;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.aliyun.alink.linksdk.tmp.device.payload.ValueWrapper;
import com.google.common.collect.Maps;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import link.qingzhou.bo.DeviceBO;
import link.qingzhou.commons.utils.IpUtil;
import link.qingzhou.entity.LocationInfo;
import link.qingzhou.entity.SchoolInfo;
import link.qingzhou.gateway.event.ConfigChangedEvent;
import link.qingzhou.gateway.util.ACache;
import link.qingzhou.gateway.util.DeviceUtils;
import link.qingzhou.gateway.util.VersionUtils;
import link.qingzhou.util.HttpUtil;
import link.qingzhou.util.RequestManage;

import lombok.Data;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.http.HttpMethod;
import org.springframework.stereotype.Component;
import org.springframework.util.CollectionUtils;
import org.springframework.util.StringUtils;

@Component
public class DeviceConfigService {

    private static final Logger logger = LoggerFactory.getLogger(DeviceConfigService.class);
    private        static DeviceConfigService instance    = null;
    /**
     * Set only by init and null until then, so setConfig, syncToDisk and loadSchoolInfo depend on
     * init having run first.
     */
    private ACache    aCache;
    private final ApplicationContext applicationContext;
    /**
     * Used only by updateDeviceInfoToCloud to save a changed IP or version to the cloud.
     */
    @Autowired
    private RequestManage requestManage;

    @Autowired
    public DeviceConfigService(ApplicationContext context) {
        this.applicationContext = context;
    }

    /**
     * key: 属性名称； value：属性值
     */
    public static Map<String, ValueWrapper> configs = new HashMap<>();
    /**
     * Allowed config keys given to init; when this is null or empty, getAll and jsonString return
     * empty results.
     */
    private String[] validConfig = null;

    /**
     * Starts as an empty object and is only replaced by a successfully parsed cached or cloud
     * copy, so getDevice never returns null.
     */
    private DeviceBO deviceBO = new DeviceBO();
    /**
     * Like deviceBO, this is only ever assigned a non-null value, so the null check in getSchoolId
     * is not reached through this class.
     */
    private SchoolInfo schoolInfo = new SchoolInfo();

    public DeviceBO getDevice() {
        return deviceBO;
    }

    public Long getDeviceId() {
        return deviceBO.getDeviceId();
    }

    /**
     * A key that is absent from configs gives null.
     */
    public String getString(String key) {
        ValueWrapper<String> value = configs.get(key);
        if (value == null) {
            return null;
        }
        return value.getValue();
    }

    /**
     * A key that is absent gives 0.
     */
    public int getInt(String key) {
        ValueWrapper value = configs.get(key);
        if (value == null) {
            return 0;
        }
        // The value is turned into text before parsing, so both the numbers from a cloud load and
        // the strings that init restores from disk work: 5 and "5" both give 5. Text that is not a
        // number throws NumberFormatException.
        String valueStr = value.getValue() + "";
        return Integer.parseInt(valueStr);
    }

    public SchoolInfo getSchoolInfo() {
        return schoolInfo;
    }

    public long getSchoolId() {
        if (schoolInfo == null) {
            return 0;
        }
        return schoolInfo.getId();
    }

    /**
     * Steps run in order: cache the device, merge its config, publish ConfigChangedEvent, load
     * location and school, report IP and version, then call onLoad. Listeners of the event
     * therefore still see the previous school info. onLoad runs only when the response code is 200
     * and a device is parsed. onFail is called when the cloud does not answer 200 or an exception
     * is thrown; the exception is printed.
     */
    public void loadConfigFromCloud(final LoadConfigCallback callback) {
        System.out.println("开始从轻舟云加载设备配置");
        try {
            Map<String, Object> params = Maps.newHashMap();
            params.put("macAddress", DeviceUtils.getMac());
            params.put("getChild", true);
            // The device is looked up by this machine's MAC address; init uses the same request as
            // its fallback.
            HttpUtil.CommonResult commonResult = HttpUtil.doExecute(HttpUtil.getApi(String.format("/device/get_device_with_mac")), HttpMethod.POST, null, null, params, HttpUtil.CommonResult.class);
            if (commonResult != null && commonResult.getCode() == 200) {
                // The response data is written back out as text and then parsed into DeviceBO.
                DeviceBO device = JSON.parseObject(String.valueOf(commonResult.getData()), DeviceBO.class);
                if (device != null) {
                    this.deviceBO = device;
                    // The device is cached before the config merge, so the next init can restore
                    // it even if a later step throws.
                    ACache.get().put("deviceDo", JSON.toJSONString(this.deviceBO));
                    JSONObject cloudConfig = JSON.parseObject(device.getConfig());
                    if (cloudConfig != null) {
                        Set<Map.Entry<String, Object>> entries = cloudConfig.entrySet();
                        Map<String, ValueWrapper> newConfig = new HashMap<>();
                        for (Map.Entry<String, Object> entry : entries) {
                            // Cloud values are wrapped as they are, so numbers stay numbers in
                            // memory. After syncToDisk and a restart, init brings them back as
                            // strings.
                            newConfig.put(entry.getKey(), new ValueWrapper(entry.getValue()));
                        }
                        // Merges into configs and writes them to disk.
                        setConfig(newConfig);
                    }
                    // Published even when the device has no config, and before the school is
                    // reloaded.
                    applicationContext.publishEvent(new ConfigChangedEvent(this));

                    // Passes the field, which at this point holds the device that was just parsed.
                    loadLocationInfo(deviceBO.getLocationCodeId());

                    updateDeviceInfoToCloud(device);

                    if (callback != null) {
                        callback.onLoad();
                    }
                }
            } else if (callback != null) {
                callback.onFail(commonResult == null ? "云端无响应" : commonResult.getMsg());
            }
        } catch (Exception e) {
            e.printStackTrace();
            if (callback != null) {
                callback.onFail(e.getMessage());
            }
        }

    }

    /**
     * 只更新IP和版本号
     * @param deviceBO
     */
    private void updateDeviceInfoToCloud(DeviceBO deviceBO) {
        DeviceBO deviceDo = new DeviceBO();
        // A missing or zero id stops the update. The log prints the field, which at the single
        // call site is the same object as the argument.
        if(deviceBO.getDeviceId() == null || deviceBO.getDeviceId() == 0){
            logger.error("deviceId is null: {}",JSON.toJSONString(this.deviceBO));
            return;
        }
        // Sends only when the cloud's IP or version differs from the local one. For example, when
        // the IP is unchanged but the package version differs, the update still goes out.
        if (!Objects.equals(deviceBO.getIp(), IpUtil.getConnectionIp())
                || !Objects.equals(deviceBO.getBasePackageVersion(), VersionUtils.getVersion())) {
            // The outgoing DeviceBO carries only the id, IP and version.
            deviceDo.setId(deviceBO.getDeviceId());
            deviceDo.setIp(IpUtil.getConnectionIp());
            deviceDo.setBasePackageVersion(VersionUtils.getVersion());
            DeviceModle deviceModle = new DeviceModle();
            deviceModle.setDeviceDo(deviceDo);
            // The school id comes from the school loaded just before. If that load failed, it is
            // the cached or default school's id.
            requestManage.saveDeviceToSchool(deviceModle,getSchoolId());
        }
    }



    /**
     * Request body for saveDeviceToSchool; only deviceDo is filled in this class.
     */
    @Data
    public static class DeviceModle {

        private DeviceBO    deviceDo;

        private List<IdVO> dormRoomIds;

        @Data
        private static class IdVO {

            private Long id;
        }
    }

    /**
     * 回调
     */
    public interface LoadConfigCallback {

        /**
         * Called after a cloud load that returned 200 and parsed a device.
         */
        void onLoad();

        /**
         * Receives the cloud's message, a fixed text when there is no response, or the exception's
         * message.
         */
        void onFail(String message);
    }

    /**
     * Unwraps each allowed key's ValueWrapper to its raw value and skips keys whose wrapper is
     * null.
     */
    public String jsonString() {
        Map<String, ValueWrapper> all = getAll();
        Map<String, Object>       jsonObj = new HashMap<String, Object>();
        for (Map.Entry<String, ValueWrapper> entry : all.entrySet()) {
            if (entry.getValue() != null) {
                jsonObj.put(entry.getKey(), entry.getValue().getValue());
            }
        }
        return JSON.toJSONString(jsonObj);
    }

    /**
     * Keys listed in validConfig but missing from configs are still put in, with a null value;
     * jsonString drops these.
     */
    public Map<String, ValueWrapper> getAll() {
        Map<String, ValueWrapper> tmp = new HashMap<>();
        if (validConfig == null || validConfig.length == 0) {
            return tmp;
        }
        for (String key : validConfig) {
            tmp.put(key, configs.get(key));
        }
        return tmp;
    }

    /**
     * The check reads deviceBO, which at the only call site is the same value as locationId. A
     * null id loads nothing.
     */
    private void loadLocationInfo(Long locationId){
        // A zero or negative id is skipped as well.
        if(deviceBO.getLocationCodeId() != null && deviceBO.getLocationCodeId() > 0){
            HttpUtil.CommonResult commonResult = HttpUtil.doExecute(HttpUtil.getApi(String.format("/locationCode/%d/detail", locationId)), HttpMethod.GET, null, null, null, HttpUtil.CommonResult.class);
            if (commonResult != null && commonResult.getCode() == 200) {
                LocationInfo locationInfo = JSON.parseObject(String.valueOf(commonResult.getData()), LocationInfo.class);
                if (locationInfo != null) {
                    loadSchoolInfo(locationInfo.getSchoolId());
                }
            }
        }
    }

    /**
     * A reply that fails or is not 200 keeps the previous schoolInfo.
     */
    private void loadSchoolInfo(int schoolId) {
        HttpUtil.CommonResult commonResult = HttpUtil.doExecute(HttpUtil.getApi(String.format("/org/%s/info", schoolId)), HttpMethod.GET, null, null, null, HttpUtil.CommonResult.class);
        if (commonResult != null && commonResult.getCode() == 200) {
            SchoolInfo info = JSON.parseObject(String.valueOf(commonResult.getData()), SchoolInfo.class);
            if (info != null) {
                this.schoolInfo = info;
                // Cached so that init can restore the school on the next start.
                aCache.put("schoolInfo", JSON.toJSONString(schoolInfo));
            }
        }
    }

    /**
     * Merges rather than replaces: keys missing from newConfig keep their values, and no key is
     * ever removed. For example, {a:1,b:2} merged with {b:3} gives {a:1,b:3}.
     */
    public void setConfig(Map<String, ValueWrapper> newConfig) {
        //将需要修改的数据合并到原数据中
        configs.putAll(newConfig);
        syncToDisk();
    }

    /**
     * Writes every key in configs, not only the allowed ones. Each value is stored as a
     * ValueWrapper object, which init reads back through its "value" field.
     */
    public void syncToDisk() {
        aCache.put("config", JSON.toJSONString(configs));
    }

    public void init(String[] validConfig, Map<String, ValueWrapper> defaultCfg) {
        this.validConfig = validConfig;
        // Defaults go in first, so values restored from the cached config below overwrite them.
        if (!CollectionUtils.isEmpty(defaultCfg)) {
            configs.putAll(defaultCfg);
        }

        this.aCache = ACache.get();
        String deviceStr = aCache.getAsString("deviceDo");

        if (!StringUtils.isEmpty(deviceStr)) {
            DeviceBO device = null;
            try {
                device = JSON.parseObject(deviceStr, DeviceBO.class);
            } catch (JSONException jsonException) {
                // A cached device that cannot be parsed is fetched again from the cloud by MAC. If
                // that also fails, deviceBO stays the empty default.
                logger.error("/cache/deviceDO文件错误{}，重新拉取k12服务的设备信息，MAC地址：{}", jsonException, DeviceUtils.getMac());
                Map<String, Object> params = Maps.newHashMap();
                params.put("macAddress", DeviceUtils.getMac());
                params.put("getChild", true);
                HttpUtil.CommonResult commonResult = HttpUtil.doExecute(HttpUtil.getApi(String.format("/device/get_device_with_mac")), HttpMethod.POST, null, null, params, HttpUtil.CommonResult.class);
                if (commonResult != null && commonResult.getCode() == 200) {
                    device = JSON.parseObject(String.valueOf(commonResult.getData()), DeviceBO.class);
                }
            }
            if (device != null) {
                this.deviceBO = device;
                // Rewrites the cache, replacing an unreadable entry with the refetched copy.
                ACache.get().put("deviceDo", JSON.toJSONString(this.deviceBO));
            }
        }

        String schoolStr = aCache.getAsString("schoolInfo");
        if (!StringUtils.isEmpty(schoolStr)) {
            SchoolInfo school = JSON.parseObject(schoolStr, SchoolInfo.class);
            if (school != null) {
                this.schoolInfo = school;
            }
        }

        String config = aCache.getAsString("config");
        if (!StringUtils.isEmpty(config)) {
            JSONObject jsonObject = JSON.parseObject(config);
            if (jsonObject != null) {

                Set<Map.Entry<String, Object>> entries = jsonObject.entrySet();
                for (Map.Entry<String, Object> entry : entries) {
                    // entry.getValue():{"value":LOCAL"}
                    JSONObject json = (JSONObject) entry.getValue();
                    // getString turns every restored value into text, so numeric values come back
                    // as strings; getInt still parses them.
                    Object value = json.getString("value");
                    configs.put(entry.getKey(), new ValueWrapper(value));
                }
            }
        }
    }
}
