/*
 * Drives an access-control host over HTTP by posting JSON commands to port 8011 at path /Request
 * on the device IP. Every request carries a Name, a TimeStamp in epoch seconds and an optional
 * Data object, and a reply counts as success only when its Code is 1. Activation runs two commands
 * in sequence, and getDeviceDetail runs activation before it reads the device's identity. The only
 * state shared between calls is the static logger, because each call builds its own RestTemplate.
 * The user, face and blacklist methods send nothing and return fixed values.
 */
package link.qingzhou;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.List;

import link.qingzhou.annotations.DeviceAPI;
import link.qingzhou.commons.utils.IpUtil;
import link.qingzhou.constants.DeviceFactoryEnum;
import link.qingzhou.constants.DeviceFeatureEnum;
import link.qingzhou.constants.DeviceModelEnum;
import link.qingzhou.constants.DeviceTypeEnum;
import link.qingzhou.dto.CacheUserAndDeviceUserModel;
import link.qingzhou.entity.CardFeatureDO;
import link.qingzhou.entity.DeviceDO;
import link.qingzhou.entity.FaceFeatureDo;
import link.qingzhou.entity.JLDeviceEntity;
import link.qingzhou.entity.TempFeatureDO;
import link.qingzhou.entity.UserFaceDO;
import link.qingzhou.entity.UserForDeviceDO;
import link.qingzhou.gateway.notify.IDeviceService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;
import org.springframework.web.client.ResourceAccessException;
import org.springframework.web.client.RestTemplate;

/**
 * 钜龙门禁主机
 */
@Service
@DeviceAPI(factory = DeviceFactoryEnum.JU_LONG, model = DeviceModelEnum.JL_ACCESS_HOST, version = "1.0")
public class JLAccessHostMainAPI implements IDeviceService {

    private static final Logger logger = LoggerFactory.getLogger(JLAccessHostMainAPI.class);

    /**
     * Builds a JSON array of feature objects from the boolean flags in the device's stored config
     * JSON. The order is face, then card, then temperature. For example, if face and temp are set,
     * the result holds two entries: FACE, then TEMP. If no flag is set, the result is "[]".
     */
    @Override
    public String getDeviceAbility(DeviceDO deviceDO) {
        String config = deviceDO.getConfig();
        // If the config is null or not JSON for JLDeviceEntity, parsing fails or yields null, and
        // the flag checks below cannot run.
        JLDeviceEntity jlDeviceEntity = JSON.parseObject(config, JLDeviceEntity.class);
        JSONArray jsonArray = new JSONArray();
        if(jlDeviceEntity.isSupportFace()){
            FaceFeatureDo faceFeatureDo = new FaceFeatureDo();
            faceFeatureDo.setName(DeviceFeatureEnum.FACE.name());
            jsonArray.add(faceFeatureDo);
        }
        if(jlDeviceEntity.isSupportCard()){
            CardFeatureDO cardFeatureDO = new CardFeatureDO();
            cardFeatureDO.setName(DeviceFeatureEnum.CARD.name());
            jsonArray.add(cardFeatureDO);
        }
        if(jlDeviceEntity.isSupportTemp()){
            TempFeatureDO tempFeatureDO = new TempFeatureDO();
            tempFeatureDO.setName(DeviceFeatureEnum.TEMP.name());
            jsonArray.add(tempFeatureDO);
        }
        return JSON.toJSONString(jsonArray);
    }

    /**
     * Returns 0 without contacting the device.
     */
    @Override
    public int getDeviceInfo(DeviceDO deviceDO) {
        return 0;
    }


    /**
     * 激活设备
     *
     * @param deviceDO 设备
     * @return 是否激活成功
     */
    @Override
    public boolean activeDevice(DeviceDO deviceDO) {
        // The same endpoint serves both setup commands; the command itself is chosen by the Name
        // field, not by the URL.
        String url = "http://" + deviceDO.getIp() + ":8011/Request";
        JSONObject request = new JSONObject();
        request.put("Name", "setHTTPParametersRequest");
        // Dividing by 1000 converts milliseconds to seconds, so 5000 ms becomes 5.
        request.put("TimeStamp", System.currentTimeMillis() / 1000);
        JSONObject data = new JSONObject();
        data.put("CaptureEnabled", 0);
        data.put("RegisterEnabled", 0);
        data.put("HeartbeatEnabled", 0);
        data.put("MiddleWareEnabled", 0);
        data.put("Mode", 1);
        // Points the device's verification callbacks at this host's connection IP on port 10010.
        // Capture, register, heartbeat and middleware pushes are all switched off.
        data.put("VerifyAddress", "http://" + IpUtil.getConnectionIp() + ":10010/JL/CallBack/OpenDoor");//回调地址写死
        data.put("SignCheck", 0);
        request.put("Data", data);
        try {
            JSONObject response = new RestTemplate().postForObject(url, request, JSONObject.class);
            // A null reply and a Code other than 1 are both treated as failure. Only
            // ResourceAccessException, meaning an I/O or timeout error, is caught here. HTTP error
            // statuses raise other RestClientException types that propagate to the caller.
            if (response != null && response.getIntValue("Code") == 1) {
                logger.info("设备初始化成功，开始设置设备安装地址，设备IP{}", deviceDO.getIp());
                //设置设备安装地址
                request.clear();
                request.put("Name", "setDeviceInfoRequest");
                request.put("TimeStamp", System.currentTimeMillis() / 1000);
                data.clear();
                // The location id is sent as a decimal string, and getDeviceDetail parses it back
                // with Long.parseLong. This line throws if the location id is null.
                data.put("DeviceAddress", deviceDO.getLocationCodeId().toString());
                request.put("Data", data);
                try {
                    response = new RestTemplate().postForObject(url, request, JSONObject.class);
                    if (response != null && response.getIntValue("Code") == 1) {
                        logger.info("设备安装地址设置成功");
                    } else {
                        logger.error("设备安装地址设置失败");
                        return false;
                    }
                } catch (ResourceAccessException e) {
                    logger.error("设备连接超时{}", e.getMessage());
                    return false;
                }
            }else {
                logger.error("设备初始化失败，设备IP{}，响应信息{}",deviceDO.getIp(),response);
                return false;
            }
        } catch (ResourceAccessException e) {
            logger.error("设备连接超时{}", e.getMessage());
            return false;
        }
        // Returns true only when both commands got Code 1; each earlier failure has already
        // returned false.
        return true;
    }

    /**
     * 获取设备详情
     */
    @Override
    public DeviceDO getDeviceDetail(DeviceDO deviceDO) {
        // Runs activation first, so the device is reconfigured before its details are read.
        // Activation's boolean result is not checked, so the info request is sent whatever it
        // returned.
        String url = "http://" + deviceDO.getIp() + ":8011/Request";
        activeDevice(deviceDO);
        JSONObject request = new JSONObject();
        request.put("Name", "deviceInfoRequest");
        request.put("TimeStamp", System.currentTimeMillis() / 1000);
        try {
            JSONObject response = new RestTemplate().postForObject(url, request, JSONObject.class);
            if (response != null && response.getIntValue("Code") == 1) {
                JSONObject data = response.getJSONObject("Data");
                // Name, package name, type and model version come from this class's fixed model
                // constants, not from the device. Only the serial, MAC and address come from the
                // reply.
                deviceDO.setName(DeviceModelEnum.JL_ACCESS_HOST.getDesc());
                deviceDO.setBasePackageName(DeviceModelEnum.JL_ACCESS_HOST.getModel());
                deviceDO.setTypeId(DeviceTypeEnum.ACCESS_CONTROL.getId());
                deviceDO.setSn(data.getString("DeviceId"));
                deviceDO.setMac(data.getString("DeviceMac"));
                deviceDO.setModelVersion("1.0");
                // If DeviceAddress is missing or not numeric, parsing throws
                // NumberFormatException, which is not caught here.
                deviceDO.setLocationCodeId(Long.parseLong(data.getString("DeviceAddress")));
                return deviceDO;
            } else {
                logger.error("获取设备详情失败{}", response);
                return null;
            }
        } catch (ResourceAccessException e) {
            // On a timeout, the method falls through to return null, the same result as a rejected
            // reply.
            logger.error("设备连接超时{}", e.getMessage());
        }
        return null;
    }

    /**
     * 远程开门
     */
    @Override
    public boolean openDoor(DeviceDO deviceDO, int doorSn) {
        // Sends an IOControlRequest with no Data. The doorSn argument is not included in the
        // request.
        String url = "http://" + deviceDO.getIp() + ":8011/Request";
        JSONObject request = new JSONObject();
        request.put("Name", "IOControlRequest");
        request.put("TimeStamp", System.currentTimeMillis() / 1000);
        // The logged path joins the URL and the command name only for readability; the actual POST
        // goes to the bare /Request URL.
        logger.info("远程开门请求的接口地址{}", url + "/" + request.get("Name"));
        RestTemplate restTemplate = new RestTemplate();
        try {
            JSONObject response = restTemplate.postForObject(url, request, JSONObject.class);
            if (response != null && response.getIntValue("Code") == 1) {
                logger.info("设备远程开门成功");
                return true;
            } else {
                logger.error("设备远程开门失败{}", response);
                return false;
            }
        } catch (ResourceAccessException e) {
            logger.error("设备连接超时{}", e.getMessage());
        }
        // This point is reached only when a ResourceAccessException was caught.
        return false;
    }

    /**
     * 同步时间
     *
     * @param deviceDO 设备模型
     */
    @Override
    public boolean setTime(DeviceDO deviceDO) {
        // Sends timeSynchronizationRequest with only the timestamp. The device reads the time from
        // the TimeStamp field, as there is no Data payload.
        String url = "http://" + deviceDO.getIp() + ":8011/Request";
        JSONObject request = new JSONObject();
        request.put("Name", "timeSynchronizationRequest");
        request.put("TimeStamp", System.currentTimeMillis() / 1000);
        logger.info("时间同步请求的接口地址{}", url + "/" + request.get("Name"));
        RestTemplate restTemplate = new RestTemplate();
        try {
            JSONObject response = restTemplate.postForObject(url, request, JSONObject.class);
            if (response != null && response.getIntValue("Code") == 1) {
                logger.info("同步时间成功");
                return true;
            } else {
                logger.error("同步时间失败{}", response);
                return false;
            }
        } catch (ResourceAccessException e) {
            logger.error("设备连接超时{}", e.getMessage());
        }
        return false;
    }

    /**
     * 设备离线
     */
    @Override
    public boolean logout(DeviceDO deviceDO) {
        // Reports success without sending anything to the device.
        return true;
    }

    /**
     * Returns null without querying the device, so callers must handle a null user.
     */
    @Override
    public UserForDeviceDO getUserInfo(DeviceDO deviceDO, UserForDeviceDO userForDeviceDO) {
        return null;
    }

    /**
     * 获取设备所有人员
     */
    @Override
    public List<UserForDeviceDO> getAllUser(DeviceDO deviceDO) {
        // Returns null rather than an empty list, so callers iterating the result must check for
        // null.
        return null;
    }

    /**
     * 添加用户
     */
    @Override
    public boolean addUser(DeviceDO deviceDO, List<UserForDeviceDO> userForDeviceDOS) {
        // Reports success without pushing users; the add, change and delete methods below behave
        // the same way.
        return true;
    }

    /**
     * 修改用户
     */
    @Override
    public boolean changeUser(DeviceDO deviceDO, List<CacheUserAndDeviceUserModel> cacheUserAndDeviceUserModels) {
        return true;
    }

    /**
     * 删除用户
     */
    @Override
    public boolean delUser(DeviceDO deviceDO, List<UserForDeviceDO> userForDeviceDOS) {
        return true;
    }

    /**
     * 用户设置黑白名单
     *
     * @param deviceDO       设备
     * @param isWhitelist    true白\false黑
     */
    @Override
    public boolean setCardType(DeviceDO deviceDO, List<UserForDeviceDO> userForDeviceDOList, boolean isWhitelist) {
        // Reports success for both the whitelist and the blacklist case without contacting the
        // device.
        return true;
    }

    /**
     * 添加人脸
     */
    @Override
    public boolean saveFace(DeviceDO deviceDO, List<UserFaceDO> userFaceDOS) {
        return true;
    }

    /**
     * 获取人脸详情
     */
    @Override
    public UserFaceDO getUserFaceInfo(DeviceDO deviceDO, UserForDeviceDO userForDeviceDO) {
        // Returns null for any user, so face lookups through this device type never find a face.
        return null;
    }

    /**
     * 获取设备所有人脸
     */
    @Override
    public List<UserFaceDO> getAllUserFace(DeviceDO deviceDO) {
        return null;
    }

    /**
     * 删除人脸
     */
    @Override
    public boolean delFace(DeviceDO deviceDO, List<UserFaceDO> userFaceDOS) {
        return true;
    }

    @Override
    public boolean checkCacheUserAndDeviceUserByDevice(UserForDeviceDO cacheUser, UserForDeviceDO deviceUser) {
        // Returns true for any pair, so every cached user is treated as matching its device
        // record.
        return true;
    }
}
