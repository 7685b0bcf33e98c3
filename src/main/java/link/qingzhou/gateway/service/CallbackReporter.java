/*
 * Posts a user's details from a notify message to an HTTP callback URL, running the work on a
 * cached thread pool so report returns at once. The URL comes from the caller, or from the device
 * config key "detectUserCbUrl" when none is given. An empty URL skips the report. The user is
 * found by id, or else by a card number that either encodes a user id or is matched against
 * schoolCardNum. The user is then turned into SimpleUserInfo with the message's device id and sent
 * as the POST body. Failures are only logged.
 */
package link.qingzhou.gateway.service;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import link.qingzhou.entity.DeviceDO;
import link.qingzhou.entity.NotifyMessageDO;
import link.qingzhou.entity.UserForDeviceDO;
import link.qingzhou.gateway.notify.EntryReporterService;
import link.qingzhou.mapper.UserForDeviceDOMapper;
import link.qingzhou.redis.mapper.QueryWrapper;
import link.qingzhou.util.HttpUtil;

import lombok.Data;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpMethod;
import org.springframework.stereotype.Service;
import org.springframework.util.StringUtils;

@Service
public class CallbackReporter implements EntryReporterService {
    private static final Logger logger = LoggerFactory.getLogger(CallbackReporter.class);

    @Autowired
    DeviceConfigService deviceConfigService;

    @Autowired
    UserForDeviceDOMapper userForDeviceDOMapper;

    /**
     * Cached pool that makes threads as needed, so each submitted report runs without waiting for
     * earlier ones.
     */
    ExecutorService cachedThreadPool = Executors.newCachedThreadPool();

    @Override
    public void report(final NotifyMessageDO messageCacheDO) {
        // A null url makes the task fall back to the configured callback URL.
        report(null, messageCacheDO);
    }

    @Override
    public void report(String url, NotifyMessageDO messageCacheDO) {
        cachedThreadPool.submit(new Runnable() {
            @Override
            public void run() {
                // Guards against a missing injected config service; in that case the task ends
                // without reporting.
                if (deviceConfigService == null) {
                    logger.error("reporter is not init, deviceConfig is null");
                    return;
                }

                String callbackUrl = "";

                if (url == null) {
                    callbackUrl = deviceConfigService.getString("detectUserCbUrl");
                } else {
                    callbackUrl = url;
                }

                logger.info("callback url:{}", callbackUrl);

                if(StringUtils.isEmpty(callbackUrl)){  // if not define callback url, then not report
                    return;
                }
                
                logger.info("reportCallback: {}, {} ", messageCacheDO.getCardNum(), callbackUrl);
                UserForDeviceDO user = null;
                if (messageCacheDO.getUserId() != null) {
                    user = userForDeviceDOMapper.selectByPrimaryKey(messageCacheDO.getUserId());
                } else if (!StringUtils.isEmpty(messageCacheDO.getCardNum())) { // 最后选择带number查询
                    // 如果是从user id 生成的id，则直接使用
                    long parseUserId = UserForDeviceDO.parseUserId(messageCacheDO.getCardNum());
                    // A result of 0 means the card number did not encode a user id, so the number
                    // is looked up as a school card number instead.
                    if(parseUserId == 0){
                        user = userForDeviceDOMapper.selectOne(new QueryWrapper()
                            .eq("schoolCardNum", messageCacheDO.getCardNum()));
                    }else{
                        user = userForDeviceDOMapper.selectByPrimaryKey(parseUserId);
                    }
                } else {
                    // Neither a user id nor a card number is present, so user stays null and the
                    // null check below ends the task.
                    logger.error("invalid message cache DO");
                }

                if (user == null) {
                    // Also reached when a lookup by card number or parsed id finds nothing; the
                    // logged id may then be null.
                    logger.error("user is null, for userId: " + messageCacheDO.getUserId());
                    return;
                }
                logger.info("user: {}", user.getName());

                DeviceDO deviceDO = messageCacheDO.getDeviceDO();
                // Sends SimpleUserInfo as the POST body and maps the reply to CommonResult; only
                // code 200 is logged as success.
                HttpUtil.CommonResult commonResult = HttpUtil.doExecute(callbackUrl, HttpMethod.POST,
                        toSimpleUserInfo(user, deviceDO.getQzDeviceId()), null, null, HttpUtil.CommonResult.class);
                if(commonResult.getCode() == 200) {
                    logger.info("call url success: {}", callbackUrl);
                }
                else{
                    logger.error("call url fail: {}",callbackUrl);
                }
            }
        });
    }



    /**
     * Copies the display fields and ids into the payload and returns null for a null user,
     * although report never passes one.
     */
    SimpleUserInfo toSimpleUserInfo(UserForDeviceDO userForDeviceDO,Long deviceId) {
        if (userForDeviceDO != null) {
            SimpleUserInfo simpleUserInfo = new SimpleUserInfo();
            simpleUserInfo.setAvatar(userForDeviceDO.getAvatarUrl());
            simpleUserInfo.setName(userForDeviceDO.getName());
            simpleUserInfo.setDepartmentName(userForDeviceDO.getSingleDeptName());
            simpleUserInfo.setUserId(userForDeviceDO.getId());
            simpleUserInfo.setDeviceId(deviceId);

            return simpleUserInfo;
        }
        return null;
    }

    /**
     * Callback payload. toSimpleUserInfo fills only avatar, name, departmentName, userId and
     * deviceId, so the other fields keep their defaults: canPass stays -1 and hasReportEntry stays
     * false.
     */
    @Data
    public static class SimpleUserInfo {
        int faceId;
        int similarValue;
        long userId;
        String name;
        private String avatar;
        private String departmentName;
        long tsRecord; // 从device得到的登记识别时间
        long tsDetect;  // 系统中进入检测队列的时间
        long tsExtract; // 特征提取结束时间
        String randomId; // 从队列中接收时，gateway发送的唯一ID
        float tempF; // 当前的检测温度值
        int canPass = -1; // 是否能通过，-1：未计算 0： 不能通过 1：能通过
        boolean hasReportEntry = false;  // 是否上报了同行名单
        long deviceId;
    }
}
