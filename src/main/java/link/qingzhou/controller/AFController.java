/*
 * Serves the HTTP endpoints that access-control devices call under /iclock, each naming itself by
 * the SN query parameter. Commands wait in static maps: initDevice marks an init command in
 * CMD_INIT, and getRequest returns that first, otherwise the head of the device's CMD_MAP list,
 * one per poll, or "OK". Devices report back through querydata, which gathers user pages in
 * CMD_USER_RESULT by cmdid, and devicecmd, which puts DATA QUERY returns in CMD_RESULT by ID.
 * postCData answers backend verification through CheckCanPass and send, and stores uploaded
 * options in Redis, with stringKVtoMap parsing the key=value text for these handlers.
 */
package link.qingzhou.controller;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Resource;

import link.qingzhou.entity.AFUser;
import link.qingzhou.entity.DeviceDO;
import link.qingzhou.entity.UserForDeviceDO;
import link.qingzhou.gateway.notify.CheckCanPass;
import link.qingzhou.gateway.notify.INotifyService;
import link.qingzhou.mapper.DeviceDOMapper;
import link.qingzhou.mapper.UserForDeviceDOMapper;
import link.qingzhou.redis.mapper.QueryWrapper;
import link.qingzhou.utils.CMDUtil;
import link.qingzhou.utils.TimeUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RestController;

/**
 * 安防中控
 */
@RestController
@RequestMapping("/iclock")
public class AFController {

    private static final Logger logger = LoggerFactory.getLogger(AFController.class);

    @Resource
    private CMDUtil cmdUtil;
    @Resource
    private DeviceDOMapper deviceDOMapper;

    @Resource
    private UserForDeviceDOMapper userForDeviceDOMapper;

    @Resource
    private CheckCanPass checkCanPass;

    @Resource
    private INotifyService notifyService;

    @Resource
    private TimeUtil timeUtil;
    @Resource
    private RedisTemplate redisTemplate;

    // The maps below, and each device's command list, are shared by the devices' request threads and
    // the drivers, so they are synchronized.
    /**
     * 待下发的初始化命令（按设备SN）
     */
    public static Map<String, String> CMD_INIT = Collections.synchronizedMap(new HashMap<>());
    /**
     * 每台设备待下发的命令队列（按设备SN）
     */
    public static Map<String, List<String>> CMD_MAP = Collections.synchronizedMap(new HashMap<>());

    /**
     * 查询用户下发
     */
    public static Map<String, ArrayList<AFUser>> CMD_USER_RESULT = Collections.synchronizedMap(new HashMap<>());
    /**
     * 回调结果
     */
    public static Map<String, String> CMD_RESULT = Collections.synchronizedMap(new HashMap<>());

    /**
     * 设备获取首个命令
     */

    @RequestMapping(value = "/cdata", method = RequestMethod.GET)
    public String getCData(String SN) {
        logger.info("设备{}开始初始化", SN);
        // Replies with a fixed handshake naming push protocol version 3.1.2 for any SN.
        return "OK\n" + "PushProtVer=3.1.2";
    }

    /**
     * 设备注册，返回设备注册码
     */
    @RequestMapping(value = "/registry")
    public String registry(@RequestBody String data, String SN) {
        logger.info("设备{}开始注册", SN);
        // Every device gets the same registry code, and the request body is not read.
        return "RegistryCode=" + "REGISTRY_CODE_PLACEHOLDER";
    }

    /**
     * 下发url推送参数  SN带参数
     */
    @RequestMapping(value = "/push")
    public String push(String SN) {
        logger.info("服务开始向设备{}push参数", SN);
        // The push parameters come wholly from CMDUtil; the SN only appears in the log.
        return cmdUtil.PUSH_CONFIG();
    }


    /**
     * 安防getRequest指令下发(到这里的SN参数不能为null)
     *
     * @return
     */
    @RequestMapping(value = "/getrequest")
    public String getRequest(String SN) {
        //如果有初始化命令，给设备下发初始化命令
        if (CMD_INIT.get(SN) != null) {
            logger.info("设备{}开始下发初始化命令", SN);
            // The init marker is removed before answering so the init command goes out on this
            // poll only; the reply is built again by cmdUtil.INIT() rather than read from the map
            // value.
            CMD_INIT.remove(SN);
            return cmdUtil.INIT();
        }

        logger.info("设备{}getrequest", SN);
        // 若没有该设备的命令 添加上默认为空集合
        List<String> cmdList = CMD_MAP.computeIfAbsent(SN, key -> Collections.synchronizedList(new ArrayList<>()));
        logger.info("SN：{},CMD_MAP：{}", SN, cmdList.size());
        logger.info("CMD_USER_RESULT：{}", CMD_USER_RESULT);
        logger.info("CMD_RESULT：{}", CMD_RESULT);

        // Reads the list back from the map; it is the one just found or created unless another
        // thread replaced the entry.
        List<String> list = CMD_MAP.get(SN);
        //根据业务增添，判断命令类型，映射对应业务
        if (list != null && list.size() != 0) {
            String cmd = list.get(0);
            // The checks below are not exclusive and a later match overwrites the label, so "DATA
            // UPDATE user Pin" ends with the password label although it also contains "DATA UPDATE
            // user"; the label is only logged.
            String cmdType = "";
            if (cmd.contains("DATA UPDATE user")) {
                cmdType = "新增/修改人员信息：";
                //下发人员
            }
            if (cmd.contains("DATA UPDATE biophoto")) {
                cmdType = "下发人脸";
                //下发人脸
            }
            if (cmd.contains("DATA DELETE user")) {
                cmdType = "删除用户：";
                //删除用户
            }
            if (cmd.contains("DATA UPDATE userauthorize")) {
                cmdType = "下发用户门禁（仅中控设备逻辑）：";
                //下发门禁
            }
            if (cmd.contains("DATA DELETE biophoto")) {
                cmdType = "删除用户人脸：";
                //删除人脸
            }
            if (cmd.contains("DATA UPDATE user Pin")) {
                cmdType = "修改用户密码：";
                //设置密码
            }
            // The device row is read only to log its IP; with no row or no IP the command stays
            // queued and the device gets "OK".
            DeviceDO device = deviceDOMapper.selectOne(new QueryWrapper().eq("sn", SN));
            if (device == null || device.getIp() == null) {
                logger.error("设备{}未找到", SN);
                return "OK";
            }
            logger.info("设备{}执行命令类型：{}：命令：{}", device.getIp(), cmdType, cmd);
            // Only the request that takes the command off the list sends it; a command queued ahead
            // of it meanwhile stays queued.
            if (!list.remove(cmd)) {
                return "OK";
            }
            // The command text itself is the reply body, so one queued command is handed out per
            // poll.
            return cmd;
        }
        return "OK";
    }

    /**
     * 设备上传查询数据，表名为user时按cmdid汇总查询到的用户
     */
    @RequestMapping(value = "/querydata", method = RequestMethod.POST)
    public String querydata(@RequestBody String data, String SN, String count, String tablename, String type, String cmdid) {
        // type and tablename are dereferenced directly, so both query parameters must be present
        // on every call.
        if (type.equals("count")) {
            logger.info("设备{}查询用户总数", SN);
        }

        if (tablename.equals("user")) {
            logger.info("设备{}查询用户，表名{}", SN, tablename);
            ArrayList<AFUser> users = castUserList(data);

            // Pages are added under the map's own lock, so printing the map never meets a list
            // being filled.
            synchronized (CMD_USER_RESULT) {
                // Pages sent under the same cmdid add up in one list; the put stores that same
                // list back.
                ArrayList<AFUser> list = CMD_USER_RESULT.computeIfAbsent(cmdid, k -> new ArrayList<>());
                list.addAll(users);
                CMD_USER_RESULT.put(cmdid, list);
            }

            // Echoes the count parameter back as the acknowledgement.
            return "user=" + count;
        }
        return "OK";
    }

    /**
     * 设备命令返回
     * 结果形如 ID=8&CMD=INFO&RET=2&SDKErrorCode=-5&Code=InvalidData
     */
    @RequestMapping(value = "/devicecmd")
    public String deviceCmd(@RequestBody String cmdResult, String SN) {
        //cmdResult 返回结果
        DeviceDO device = deviceDOMapper.selectOne(new QueryWrapper().eq("sn", SN));
        if (device == null) {
            return "OK";
        }

        logger.info("设备{}执行下发命令结果{}", device.getIp(), cmdResult);
        // Splits on "&" into pairs, e.g. "ID=8&CMD=INFO&RET=2" gives ID to 8, CMD to INFO and RET
        // to 2.
        HashMap<String, String> map = stringKVtoMap(cmdResult, "&");
        //是DATA QUERY命令结果，放到map中
        if (map.get("CMD").contains("DATA QUERY")) {
            // Only DATA QUERY results are kept, keyed by command ID so they can be read by that
            // ID; other results are only logged.
            CMD_RESULT.put(map.get("ID"), map.get("Return"));
        }
        return "OK";
    }

    /**
     * 设备同步服务器时间
     */
    @RequestMapping(value = "/rtdata", method = RequestMethod.GET)
    public String rtdata(String type) {
        logger.info("设备同步时间{}", type);
        // The time text comes from TimeUtil, paired with a fixed +0800 server zone.
        return "DateTime=" + timeUtil.castSJKJTime() + ",ServerTZ=+0800";
    }

    /**
     * 设备获取服务器返回信息（后台验证或配置参数上传）
     */
    @RequestMapping(value = "/cdata", method = RequestMethod.POST)
    public String postCData(@RequestBody String data, String SN, String AuthType, String table) {
        String response = "OK";
        logger.info("设备{}进入cdata请求，AuthType={}，table={}", SN, AuthType, table);
        // Only AuthType device or CARD counts as a verification request; anything else falls
        // through to the options check.
        if (AuthType != null && (AuthType.equals("device") || AuthType.equals("CARD"))) {
            logger.info("设备{}后台验证，当前验证模式为{}", SN, AuthType);
            DeviceDO device = deviceDOMapper.selectOne(new QueryWrapper().eq("sn", SN));
            // 请求体为制表符分隔的键值对，按pin查找用户
            HashMap<String, String> map = stringKVtoMap(data, "\t");
            // The pin from the tab-separated body is the key for the user lookup.
            UserForDeviceDO user = userForDeviceDOMapper.selectByUserId(map.get("pin"));
            // The defaults are the failure answer, AUTH=FAILED plus a CONTROL DEVICE line ending
            // in 0; a passing check switches them to AUTH=SUCCESS and a last field of 5.
            String verification = "AUTH=FAILED\r\n";
            String controlDoor = "CONTROL DEVICE 1 1 1 0\r\n\r\n";
            if (device != null && user != null) {
                // Whether the user may pass is decided for the device's qzDeviceId, and the
                // callback runs before the success text is set.
                boolean canpass = checkCanPass.checkCanpass(user, device.getQzDeviceId());
                if (canpass) {
                    //调用回调参数
                    send(device, user.getId(), new Date(), "0.0", canpass);
                    verification = "AUTH=SUCCESS\r\n";
                    controlDoor = "CONTROL DEVICE 1 1 1 5\r\n\r\n";
                }
                logger.info("平台验证结果{}", canpass);
                // The reply echoes the request body between the verdict line and the door line,
                // each ended by CRLF.
                return verification + data + "\r\n" + controlDoor;
            } else {
                logger.error("设备{}未找到该设备或该用户，device={},user={}", SN, device, user);
                // An unknown device or user gets the same failure reply.
                return verification + data + "\r\n" + controlDoor;
            }
        }

        //设备配置参数上传
        if (table != null && table.equals("options")) {
            logger.info("设备{}上传配置参数", SN);
            // Options arrive comma separated; SN is added so the stored entry names its device.
            HashMap<String, String> map = stringKVtoMap(data, ",");
            map.put("SN", SN);
            // Kept under the device's reported IPAddress in the map's toString form, so a later
            // upload from the same IP replaces it.
            redisTemplate.opsForValue().set("AF_PUSH_DEVICE_CONFIG:" + map.get("IPAddress"), map.toString());
        }
        return response;
    }

    /**
     * 内部策略回调：回调数据（策略验证发送）
     *
     * @param deviceDO    出入的设备对象
     * @param userId      参与回调的用户id
     * @param createTime  验证的时间
     * @param temperature 上报的温度
     * @param canPass     验证结果
     */
    public void send(DeviceDO deviceDO, Long userId, Date createTime, String temperature, Boolean canPass) {

        // The callback always passes true; the canPass argument is only logged below.
        notifyService.callBack(deviceDO, true, userId, createTime, null);
        // The temperature text is parsed exactly, e.g. "0.0" gives 0.0f; a non-numeric string
        // throws NumberFormatException before the report is sent.
        BigDecimal bigDecimal = new BigDecimal(temperature);
        float tempF = bigDecimal.floatValue();
        notifyService.reportTemperature(deviceDO, tempF, userId, createTime);
        logger.info("【安防中控开门回调】<<<=== CanPass验证结果：{}", canPass);
    }

    /**
     * 移除空的字符串 （内）
     *
     * @param str 被处理的请求
     * @return str 处理后的数组
     */
    private String[] replaceNull(String[] str) {
        // Joins the non-empty parts with ";" and splits again, e.g. ["a","","b"] becomes "a;b",
        // then ["a","b"]; a trailing ";" is dropped by split, and all-empty input leaves one empty
        // string.
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < str.length; i++) {
            if (!"".equals(str[i])) {
                sb.append(str[i]);
                if (i != str.length - 1) {
                    sb.append(";");
                }
            }

        }
        str = sb.toString().split(";");
        return str;
    }

    /**
     * 转化字符串为MAP
     *
     * @param text (内) 安防产品传输字符串信息
     * @param separator 以什么样的条件分割
     */
    public HashMap<String, String> stringKVtoMap(String text, String separator) {

        // separator is a regular expression for String.split; the "&", tab and "," the callers
        // pass match themselves literally.
        String[] split = text.split(separator);
        split = replaceNull(split); //移除空的字符串

        HashMap<String, String> map = new HashMap<>();
        for (String str : split) {
            if (str.contains("=")) {
                // split("=") cuts at every "=", so "k=a=b" keeps only "a"; "k=" yields one element
                // and the catch below stores an empty value.
                String[] kv = str.split("=");
                try {
                    map.put(kv[0], kv[1]);
                } catch (ArrayIndexOutOfBoundsException e) {
                    map.put(kv[0], "");
                } catch (Exception e) {
                    logger.error("stringKVtoMap()异常：{}", e.getMessage());
                }
            }
        }
        return map;
    }

    /**
     * 安防返回参数转为实体类
     *
     * @param usersStr (内)
     */
    public ArrayList<AFUser> castUserList(String usersStr) {
        // Splits on the word "user", so each piece holds one record's fields; the " uid" key read
        // below keeps the space that follows that word.
        String[] users = usersStr.split("user");
        ArrayList<AFUser> list = new ArrayList<>();
        // Empty pieces are dropped; an empty body still leaves one empty piece, which becomes a
        // user whose fields are all null.
        users = replaceNull(users);
        for (String userStr : users) {
            HashMap<String, String> map = stringKVtoMap(userStr, "\t");
            AFUser user = new AFUser();
            user.setUid(map.get(" uid"));
            user.setName(map.get("name"));
            user.setPin(map.get("pin"));
            user.setPassword(map.get("password"));
            user.setCardNo(map.get("cardno"));
            list.add(user);
        }
        return list;
    }


    /**
     * 设置初始化命令，设备下次请求时下发
     */
    @GetMapping("/initDevice")
    public String initDevice(String SN) {
        logger.info("设备{}添加初始化命令", SN);
        // The stored value only marks the SN; getRequest checks CMD_INIT before the regular queue
        // and clears it on the device's next poll.
        CMD_INIT.put(SN, cmdUtil.INIT());
        return "OK";
    }


}
