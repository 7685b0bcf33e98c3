/*
 * Adapts one access-control model, registered through the DeviceAPI annotation, to the
 * IDeviceService contract. Only activeDevice and getDeviceDetail contact the device; every other
 * method returns true, null or 0 without doing anything. Both of those methods parse the DeviceDO
 * config JSON into HkDeviceEntity to get the port, username and password, then build an HTTP URL
 * from the device IP. activeDevice hands the event stream to HKFKJService, while getDeviceDetail
 * reads the device's info document itself and fills in the MAC that the stream code later uses as
 * the device's lookup key.
 */
package link.qingzhou;

import com.alibaba.fastjson.JSON;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import link.qingzhou.annotations.DeviceAPI;
import link.qingzhou.constants.DeviceFactoryEnum;
import link.qingzhou.constants.DeviceModelEnum;
import link.qingzhou.constants.DeviceTypeEnum;
import link.qingzhou.dto.CacheUserAndDeviceUserModel;
import link.qingzhou.entity.DeviceDO;
import link.qingzhou.entity.HkDeviceEntity;
import link.qingzhou.entity.UserFaceDO;
import link.qingzhou.entity.UserForDeviceDO;
import link.qingzhou.gateway.notify.IDeviceService;
import link.qingzhou.service.HKFKJService;
import link.qingzhou.util.IXmlUtil;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.UsernamePasswordCredentials;
import org.apache.commons.httpclient.auth.AuthScope;
import org.apache.commons.httpclient.methods.GetMethod;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
@DeviceAPI(factory = DeviceFactoryEnum.HIK_VISION,model = DeviceModelEnum.HK_VISIT,version = "1.0")
public class HKVisitAccessHostMainAPI implements IDeviceService {
    private static final Logger logger = LoggerFactory.getLogger(HKVisitAccessHostMainAPI.class);
    /**
     * Owns the long-lived stream handling. activeDevice delegates all connection work to it.
     */
    @Autowired
    private HKFKJService hkfkjService;
    /**
     * Neither the device's abilities nor its info are queried here, so callers receive null and 0.
     */
    @Override
    public String getDeviceAbility(DeviceDO deviceDO) {
        return null;
    }

    @Override
    public int getDeviceInfo(DeviceDO deviceDO) {
        return 0;
    }

    /**
     * longLink does not return until the stream response ends, fails, or the stored device row is
     * removed, disabled or logged out. The calling thread is therefore held for the whole life of
     * the stream.
     */
    @Override
    public boolean activeDevice(DeviceDO deviceDO) {
        logger.info("开始与设备建立长连接：{}",deviceDO);
        String config = deviceDO.getConfig();
        HkDeviceEntity hkDeviceEntity = JSON.parseObject(config, HkDeviceEntity.class);
        String url="http://"+deviceDO.getIp()+":"+hkDeviceEntity.getPort()+ "/ISAPI/Event/notification/alertStream";
        // Filtering on eventType "VisitorEvent" is done inside ResponseConsumer when each JSON
        // part is read.
        Boolean result = hkfkjService.longLink(url, hkDeviceEntity.getUsername(), hkDeviceEntity.getPassword(), "VisitorEvent", true, deviceDO);
        // longLink returns the literals true or false, so unboxing the Boolean here always has a
        // value.
        if (result){
            logger.info("设备建立连接成功：{}",deviceDO);
        }else {
            logger.error("设备建立连接失败：url:{},username:{}",url,hkDeviceEntity.getUsername());
        }
        return result;
    }

    /**
     * Except for getDeviceDetail, the methods from here on perform no device call. Commands report
     * success with true and queries return null.
     */
    @Override
    public boolean logout(DeviceDO deviceDO) {
        return true;
    }

    @Override
    public boolean addUser(DeviceDO deviceDO, List<UserForDeviceDO> userForDeviceDOS) {
        return true;
    }

    @Override
    public boolean changeUser(DeviceDO deviceDO, List<CacheUserAndDeviceUserModel> cacheUserAndDeviceUserModels) {
        return true;
    }

    @Override
    public UserForDeviceDO getUserInfo(DeviceDO deviceDO, UserForDeviceDO userForDeviceDO) {
        return null;
    }

    @Override
    public List<UserForDeviceDO> getAllUser(DeviceDO deviceDO) {
        return null;
    }

    @Override
    public boolean delUser(DeviceDO deviceDO, List<UserForDeviceDO> userForDeviceDOS) {
        return true;
    }

    @Override
    public boolean setCardType(DeviceDO deviceDO, List<UserForDeviceDO> userForDeviceDOList, boolean isWhitelist) {
        return true;
    }

    @Override
    public boolean saveFace(DeviceDO deviceDO, List<UserFaceDO> userFaceDOS) {
        return true;
    }

    @Override
    public UserFaceDO getUserFaceInfo(DeviceDO deviceDO, UserForDeviceDO userForDeviceDO) {
        return null;
    }

    @Override
    public List<UserFaceDO> getAllUserFace(DeviceDO deviceDO) {
        return null;
    }

    @Override
    public boolean delFace(DeviceDO deviceDO, List<UserFaceDO> userFaceDOS) {
        return true;
    }

    @Override
    public boolean checkCacheUserAndDeviceUserByDevice(UserForDeviceDO cacheUser, UserForDeviceDO deviceUser) {
        return true;
    }

    /**
     * Fills MAC and serial number from the device and stamps name, package, type and version from
     * fixed enum values. Returns null on a non-200 status or when the device cannot be read.
     */
    @Override
    public DeviceDO getDeviceDetail(DeviceDO deviceDO) {
        String config = deviceDO.getConfig();
        HkDeviceEntity hkDeviceEntity = JSON.parseObject(config, HkDeviceEntity.class);

        //设备ip:端口
        String url="http://"+deviceDO.getIp()+":"+hkDeviceEntity.getPort()+ "/ISAPI/System/deviceInfo";
        // A fresh client is created for each call. The credentials are registered for
        // AuthScope.ANY, so any host or realm challenge is answered with them.
        HttpClient client = new HttpClient();

        String strResponseData=null;
        try {
            UsernamePasswordCredentials creds = new UsernamePasswordCredentials(hkDeviceEntity.getUsername(), hkDeviceEntity.getPassword());
            client.getState().setCredentials(AuthScope.ANY, creds);
            GetMethod method = new GetMethod(url);
            // Lets the client answer the device's authentication challenge automatically by
            // resending the request with the stored credentials.
            method.setDoAuthentication(true);

            // Blocks until the response status arrives. Only a status of exactly 200 continues on
            // to parsing.
            int statusCode = client.executeMethod(method);
            if (statusCode!=200){
                logger.error("获取设备信息失败:url:{},userName:{}",url, hkDeviceEntity.getUsername());
                return null;
            }
            //接口返回数据
            byte[] responseData = method.getResponseBodyAsString().getBytes(method.getResponseCharSet());
            //转换类型
            strResponseData=new String(responseData , "utf-8");
            logger.info("获取到设备信息：{}",strResponseData);
            //使用完后记得释放
            method.releaseConnection();
        } catch (IOException e) {
            // UnsupportedEncodingException from getBytes or new String is an IOException too, so
            // it also ends here with null.
            logger.error("获取设备信息异常:{}",deviceDO);
            e.printStackTrace();
            return null;
        }
        // Only macAddress and serialNumber are taken from the parsed XML. The MAC becomes the
        // primary key HKFKJService uses to re-read this device while its stream is open.
        Map<String, String> deviceInfo = IXmlUtil.getDeviceInfo(strResponseData);
        // Name, package, type and version are fixed values that match the DeviceAPI annotation,
        // whatever the device itself reports.
        deviceDO.setName(DeviceModelEnum.HK_VISIT.getDesc());
        deviceDO.setMac(deviceInfo.get("macAddress"));
        deviceDO.setSn(deviceInfo.get("serialNumber"));
        deviceDO.setBasePackageName(DeviceModelEnum.HK_VISIT.getModel());
        deviceDO.setTypeId(DeviceTypeEnum.QL_FK.getId());
        deviceDO.setModelVersion("1.0");

        return deviceDO;
    }

    @Override
    public boolean openDoor(DeviceDO deviceDO, int doorSn) {
        return true;
    }

    @Override
    public boolean setTime(DeviceDO deviceDO) {
        return true;
    }
}
