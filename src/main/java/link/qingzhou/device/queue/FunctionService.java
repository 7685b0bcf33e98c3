/*
 * Turns device jobs into FunctionData tasks and puts them on a given device's DeviceWorkQueue,
 * which runs them later on its own thread. Each method picks a WorkFunction from FunctionConstant,
 * packs its inputs as a JSON string or null, and adds a step label. It then hands off through
 * buildFunction or goIn, so nothing runs synchronously here. Most methods return without queueing
 * when the queue is null. goIn may still drop a task when Redis does not mark the gateway and
 * device active.
 */
package link.qingzhou.device.queue;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Maps;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import link.qingzhou.device.queue.function.FunctionConstant;
import link.qingzhou.device.queue.function.FunctionData;
import link.qingzhou.device.queue.function.StepsEnum;
import link.qingzhou.device.queue.function.WorkFunction;
import link.qingzhou.entity.DeviceDO;
import link.qingzhou.entity.UserFaceDO;
import link.qingzhou.entity.UserForDeviceDO;
import link.qingzhou.mapper.UserForDeviceDOMapper;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;
import org.springframework.util.StringUtils;

@Service
public class FunctionService {
  private static final Logger log = LoggerFactory.getLogger(FunctionService.class);

  @Autowired
  private FunctionConstant functionConstant;

  @Autowired
  private UserForDeviceDOMapper userForDeviceDOMapper;

  /**
   * 同步设备时间和缓存数据
   *
   * @param deviceWorkQueue
   */
  public void cacheAndDeviceSynData(DeviceWorkQueue deviceWorkQueue) {
    // StringUtils.isEmpty(Object) is true for null or an empty String, so for a queue it acts as a
    // null check.
    if (StringUtils.isEmpty(deviceWorkQueue)) {
      return;
    }
    // Built directly rather than through buildFunction; the payload is null, so the function
    // receives only null and the device MAC.
    FunctionData functionData = new FunctionData();
    functionData.setFunction(functionConstant.CACHE_DEVICE_SYN_FUNCTION);
    functionData.setDataJson(null);
    functionData.setStep(StepsEnum.CACHE_DEVICE_SYN_FUNCTION.getKey());
    deviceWorkQueue.goIn(functionData);
  }

  /**
   * 同步人员
   *
   * @param topic
   * @param userForDeviceDOList
   * @param deviceWorkQueue
   */
  public void userAndDeviceSynData(
      String topic, List<UserForDeviceDO> userForDeviceDOList, DeviceWorkQueue deviceWorkQueue) {
    // Whole-list sync: no previous user record and no face.
    userAndDeviceSynData(topic, userForDeviceDOList, null, null, deviceWorkQueue);
  }

  /**
   * 同步单柄人员
   *
   * @param topic
   * @param userForDeviceDO
   * @param oldUser
   * @param deviceWorkQueue
   */
  public void userAndDeviceSynData(
      String topic, UserForDeviceDO userForDeviceDO, UserForDeviceDO oldUser, DeviceWorkQueue deviceWorkQueue) {
    // Wraps the single user in an immutable one-element list; oldUser travels as userByDB.
    userAndDeviceSynData(topic, Collections.singletonList(userForDeviceDO), oldUser, null, deviceWorkQueue);
  }

  /**
   * 同步人脸
   *
   * @param topic
   * @param userFaceDO
   * @param deviceWorkQueue
   */
  public void userAndDeviceSynData(
      String topic, UserFaceDO userFaceDO, DeviceWorkQueue deviceWorkQueue) {
    // Face-only sync: the user list and the previous user are both null.
    userAndDeviceSynData(topic, null, null, userFaceDO, deviceWorkQueue);
  }

  public void userAndDeviceSynData(
      String topic,
      List<UserForDeviceDO> userForDeviceDOList,
      UserForDeviceDO userByDB,
      UserFaceDO userFaceDO,
      DeviceWorkQueue deviceWorkQueue) {
    if (StringUtils.isEmpty(deviceWorkQueue)) {
      return;
    }
    // Each value is itself a JSON string inside the outer JSON object, e.g.
    // {"topic":"t","userForDeviceDOList":"[{...}]"}. The task's consumer must therefore parse the
    // nested values a second time.
    Map<String, String> params = Maps.newHashMap();
    params.put("topic", topic);
    params.put("userForDeviceDOList", JSONObject.toJSONString(userForDeviceDOList));
    params.put("userFaceDO", JSONObject.toJSONString(userFaceDO));
    params.put("userByDB", JSONObject.toJSONString(userByDB));

    buildFunction(
        deviceWorkQueue,
        functionConstant.USER_DEVICE_SYN_FUNCTION,
        JSONObject.toJSONString(params),
        StepsEnum.USER_DEVICE_SYN_FUNCTION.getKey());
  }

  /**
   * 同步黑白名单
   *
   * @param userIds
   * @param deviceWorkQueue
   */
  public void synGuardRules(List<Long> userIds, DeviceWorkQueue deviceWorkQueue) {
    // Queues nothing and ignores userIds; it only logs the queue's MAC at debug level.
    log.debug("跳过本地刷新黑白名单:{}", deviceWorkQueue.getMac());
  }

  /**
   * 同步黑白名单
   *
   * @param userForDeviceDOList
   * @param isWhiteList
   * @param deviceWorkQueue
   */
  public void synGuardRules(List<UserForDeviceDO> userForDeviceDOList, boolean isWhiteList,
      DeviceWorkQueue deviceWorkQueue) {
    // A null or empty list returns without queueing anything.
    if (StringUtils.isEmpty(deviceWorkQueue)) {
      return;
    }
    if (CollectionUtils.isEmpty(userForDeviceDOList)) {
      return;
    }
    Map<String, String> params = Maps.newHashMap();
    // isWhiteList becomes the JSON text true or false, nested like the list.
    params.put("isWhiteList", JSONObject.toJSONString(isWhiteList));
    params.put("userForDeviceDOList", JSONObject.toJSONString(userForDeviceDOList));

    buildFunction(
        deviceWorkQueue,
        functionConstant.DEVICE_SYN_GUARD_RULES_FUNCTION,
        JSONObject.toJSONString(params),
        StepsEnum.DEVICE_SYN_GUARD_RULES_FUNCTION.getKey());
  }

  /**
   * 检查对时情况
   *
   * @param deviceWorkQueue
   */
  public void checkDeviceDate(DeviceWorkQueue deviceWorkQueue) {
    if (StringUtils.isEmpty(deviceWorkQueue)) {
      return;
    }
    // Null payload: when the task runs, the function receives null and the device MAC.
    buildFunction(
        deviceWorkQueue,
        functionConstant.CHECK_TIME_FUNCTION,
        null,
        StepsEnum.CHECK_TIME_FUNCTION.getKey());
  }

  /**
   * 注册设备
   *
   * @param deviceWorkQueue
   */
  public void loadRegisterDevice(DeviceWorkQueue deviceWorkQueue) {
    if (StringUtils.isEmpty(deviceWorkQueue)) {
      return;
    }
    buildFunction(
        deviceWorkQueue,
        functionConstant.LOAD_REGISTER_DEVICE,
        null,
        StepsEnum.LOAD_REGISTER_DEVICE.getKey());
  }


  /**
   * 缓存设备验证信息
   *
   * @param deviceWorkQueue
   */
  public void refreshDeviceData(DeviceWorkQueue deviceWorkQueue) {
    if (StringUtils.isEmpty(deviceWorkQueue)) {
      return;
    }
    // Logged under the LOAD_REGISTER_DEVICE step key, the same label used by loadRegisterDevice
    // and clearDeviceData.
    buildFunction(
        deviceWorkQueue,
        functionConstant.REFRESH_DEVICE_DATA,
        null,
        StepsEnum.LOAD_REGISTER_DEVICE.getKey());
  }

  public void clearDeviceData(DeviceWorkQueue deviceWorkQueue) {
    // Without a device, the task's payload is null.
    clearDeviceData(deviceWorkQueue, null);
  }

  /**
   * The device travels with the task when its row is deleted before the task runs.
   */
  public void clearDeviceData(DeviceWorkQueue deviceWorkQueue, DeviceDO deviceDO) {
    if (StringUtils.isEmpty(deviceWorkQueue)) {
      return;
    }
    // A given DeviceDO is serialized to JSON as the payload; otherwise the payload is null.
    buildFunction(
        deviceWorkQueue,
        functionConstant.CLEAR_DEVICE_DATA, deviceDO == null ? null : JSONObject.toJSONString(deviceDO),
        StepsEnum.LOAD_REGISTER_DEVICE.getKey()
    );
  }


  /**
   * 设备退出
   *
   * @param deviceWorkQueue
   */
  public void deviceLogout(DeviceWorkQueue deviceWorkQueue) {
    // Has no null check of its own; buildFunction's check covers a null queue. The step here is
    // the enum's description, not its key, so log lines show that text.
    buildFunction(
        deviceWorkQueue,
        functionConstant.DEVICE_LOGOUT,
        null,
        StepsEnum.DEVICE_LOGOUT.getDesc());
  }

  /**
   * Shared hand-off: returns on a null queue, otherwise wraps the function, payload and step into
   * a new FunctionData and calls goIn. DeviceWorkQueue uses the step only in its log lines.
   */
  private void buildFunction(
      DeviceWorkQueue deviceWorkQueue,
      WorkFunction<String, String, Boolean> function,
      String json,
      String step) {
    if (StringUtils.isEmpty(deviceWorkQueue)) {
      return;
    }
    FunctionData functionData = new FunctionData();
    functionData.setFunction(function);
    functionData.setDataJson(json);
    functionData.setStep(step);
    deviceWorkQueue.goIn(functionData);
  }
}
