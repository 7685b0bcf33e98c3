/*
 * Queues door entry events in a local store and later uploads the queued entry and temperature
 * records to the cloud in batches. report works out the person from a card number or a user id and
 * drops the event if that person already has a queued entry. It can also swap a base64 face image
 * for an uploaded URL, then inserts the record. cacheNotifyMessageHandel, when the network is up,
 * reads the whole queue and sends the entry records and the temperature records in one call each.
 * It deletes a group only after that group's upload succeeds, so a failed group is sent again on
 * the next run.
 */
package link.qingzhou.gateway.service;

import com.alibaba.fastjson.JSON;

import java.io.File;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import link.qingzhou.bo.UserTemperatureDO;
import link.qingzhou.commons.utils.CommonFileUtil;
import link.qingzhou.dto.EntryRecordReqDTO;
import link.qingzhou.entity.NotifyMessageDO;
import link.qingzhou.entity.UserForDeviceDO;
import link.qingzhou.gateway.notify.EntryReporterService;
import link.qingzhou.mapper.NotifyMessageDOMepper;
import link.qingzhou.mapper.UserForDeviceDOMapper;
import link.qingzhou.redis.mapper.QueryWrapper;
import link.qingzhou.util.RequestManage;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;
import org.springframework.util.DigestUtils;
import org.springframework.util.StringUtils;

@Service
public class EntryReporterToQz implements EntryReporterService {

    private static final Logger logger = LoggerFactory.getLogger(EntryReporterToQz.class);

    @Autowired
    private NetworkStateService networkStateService;

    @Autowired
    private NotifyMessageDOMepper notifyMessageDOMepper;

    @Autowired
    private RequestManage requestManage;

    @Autowired
    private UserForDeviceDOMapper userForDeviceDOMapper;

    /**
     * When this is false, or when no face image is given, the stored record's face image is set to
     * an empty string.
     */
    @Value("${uploadFace}")
    private boolean uploadFace;

    @Override
    public void report(NotifyMessageDO notifyMessageDO) {
        // Events with neither a user id nor a card number are dropped.
        if (notifyMessageDO.getUserId() == null && StringUtils.isEmpty(notifyMessageDO.getCardNum())) {
            return;
        }
        String cardNum = notifyMessageDO.getCardNum();
        Long userId = notifyMessageDO.getUserId();
        // Any non-null card number takes priority over the user id.
        if (cardNum != null) {
            long userIdByCardNo = UserForDeviceDO.parseUserId(cardNum);
            // A result of 0 means no id was taken from the card, so the local user table is
            // searched by school card number. If nothing matches, the event is dropped.
            if (userIdByCardNo == 0) {
                UserForDeviceDO userForDeviceDO = userForDeviceDOMapper.selectOne(new QueryWrapper().eq("schoolCardNum", cardNum));
                if (userForDeviceDO == null) {
                    return;
                }
                userIdByCardNo = userForDeviceDO.getId();
            }
            notifyMessageDO.setUserId(userIdByCardNo);
        } else {
            if (userId == null) return;
            notifyMessageDO.setUserId(userId);
            // Only this branch sets ENTRY; card events keep the status they arrived with.
            notifyMessageDO.setStatus(NotifyMessageDO.ENTRY);
        }
        // Keeps at most one queued ENTRY record per user: if one already exists, this event is not
        // stored.
        List<NotifyMessageDO> notifyMessageDOS = notifyMessageDOMepper.selectList(new QueryWrapper()
                .eq("userId", notifyMessageDO.getUserId()).eq("status", NotifyMessageDO.ENTRY));
        if (CollectionUtils.isEmpty(notifyMessageDOS)) {
            // The id is the MD5 of the record's text form, so records with identical text get the
            // same id.
            String md5Str = DigestUtils.md5DigestAsHex(notifyMessageDO.toString().getBytes());
            notifyMessageDO.setId("ENTRY" + md5Str);
            if (uploadFace && !StringUtils.isEmpty(notifyMessageDO.getFaceImg())) {
                File file = CommonFileUtil.base64ToFile(notifyMessageDO.getFaceImg());
                // If the conversion returns null, faceImg keeps the base64 text and that text is
                // stored.
                if (file != null) {
                    String imageUrl = requestManage.uploadImageTmp(file);
                    notifyMessageDO.setFaceImg(imageUrl);
                    // The temporary file is deleted after the upload, and the result is only
                    // logged.
                    boolean deleted = file.delete();
                    logger.info("删除临时文件结果：{}", deleted);
                }
            } else {
                notifyMessageDO.setFaceImg("");
            }
            int inserted = notifyMessageDOMepper.insert(notifyMessageDO);
            if (inserted != 0) {
                logger.info("出入记录放入推送队列-->> {}", notifyMessageDO);
            } else {
                logger.warn("放入推送队列失败-->> {}", notifyMessageDO);
            }
        }
    }

    @Override
    public void report(String url, NotifyMessageDO notifyMessageDO) {

    }

    public void cacheNotifyMessageHandel() {
        // When offline, the queue is left untouched until a later call.
        if (!networkStateService.isOnLine()) return;
        List<NotifyMessageDO> notifyMessageDOS = notifyMessageDOMepper.selectAll();
        if (CollectionUtils.isEmpty(notifyMessageDOS)) return;
        // 出入记录
        List<NotifyMessageDO> entryNotify = notifyMessageDOS.parallelStream().filter(item ->
                item.getDeviceDO() != null && item.getStatus() == NotifyMessageDO.ENTRY).collect(Collectors.toList());
        // Records without a deviceDO are never sent and stay in the queue.
        if (!CollectionUtils.isEmpty(entryNotify)) {
            List<EntryRecordReqDTO> recordReqDTOS = entryNotify.parallelStream().map(item -> {
                EntryRecordReqDTO entryRecordReqDTO = new EntryRecordReqDTO();
                entryRecordReqDTO.setUserId(item.getUserId());
                entryRecordReqDTO.setDeviceId(item.getDeviceDO().getQzDeviceId());
                if (!StringUtils.isEmpty(item.getFaceImg())) {
                    Map<String, String> param = new HashMap<>();
                    param.put("liveFace", item.getFaceImg());
                    // The comment field holds {"liveFace": ...}, which is an uploaded URL or
                    // base64 text depending on what report stored.
                    entryRecordReqDTO.setComment(JSON.toJSONString(param));
                }
                // ts is read as milliseconds since the epoch.
                entryRecordReqDTO.setTs(new Date(item.getTs()));
                return entryRecordReqDTO;
            }).collect(Collectors.toList());
            boolean result = requestManage.reportRecord(recordReqDTOS);
            logger.info("【定时推送出入记录】,{}条,{},结果：{}", entryNotify.size(), recordReqDTOS.stream().map(EntryRecordReqDTO::getUserId).toArray(), result);
            // On failure the whole entry batch stays in the queue, and the temperature upload
            // below still runs.
            if (result) {
                entryNotify.forEach(item -> notifyMessageDOMepper.deleteByPrimaryKey(item.getId()));
            }
        }
        // 体温
        List<NotifyMessageDO> tempNotify = notifyMessageDOS.parallelStream().filter(item ->
                item.getDeviceDO() != null && item.getStatus() == NotifyMessageDO.TEMP).collect(Collectors.toList());
        if (!CollectionUtils.isEmpty(tempNotify)) {
            List<UserTemperatureDO> temperatureDOS = tempNotify.parallelStream().map(notifyMessageDO -> {
                UserTemperatureDO userTemperatureDO = new UserTemperatureDO();
                userTemperatureDO.setUserId(notifyMessageDO.getUserId());
                userTemperatureDO.setCreateTime(new Date(notifyMessageDO.getTs()));
                // Temperature records are always sent as submitted by a device, with its cloud
                // device id.
                userTemperatureDO.setSubmitterType("DEVICE");
                userTemperatureDO.setSubmitterId(notifyMessageDO.getDeviceDO().getQzDeviceId());
                userTemperatureDO.setTempF(notifyMessageDO.getTempF());
                return userTemperatureDO;
            }).collect(Collectors.toList());
            boolean result = requestManage.reportTemperature(temperatureDOS);
            logger.info("【定时推送体温记录】,{}条,结果：{}", tempNotify.size(), result);
            // As with the entry batch, temperature records are deleted only after a successful
            // report.
            if (result) {
                tempNotify.forEach(item -> notifyMessageDOMepper.deleteByPrimaryKey(item.getId()));
            }
        }
    }
}
