package link.qingzhou.gateway.service;

import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import link.qingzhou.bo.UserTemperatureDO;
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
    
    @Override
    public void report(NotifyMessageDO notifyMessageDO) {
        /* 不是有效的通行记录 没有用户信息（1：userId与cardNo都空 ）*/
        if (notifyMessageDO.getUserId() == null && StringUtils.isEmpty(notifyMessageDO.getCardNum())) {
            return;
        }
        String cardNum = notifyMessageDO.getCardNum();
        Long userId = notifyMessageDO.getUserId();
        // A card number takes precedence over a userId that is also present; the id derived from
        // the card overwrites it.
        if (cardNum != null) {
            long userIdByCardNo = UserForDeviceDO.parseUserId(cardNum);
            // Zero means no user id could be taken from the card number, so the user is looked up
            // by schoolCardNum. A card with no matching user is discarded.
            if (userIdByCardNo == 0){
                /* 没有生成id 需要查库 */
                UserForDeviceDO userForDeviceDO = userForDeviceDOMapper.selectOne(new QueryWrapper().eq("schoolCardNum", cardNum));
                if (userForDeviceDO == null){
                    return;
                }
                userIdByCardNo = userForDeviceDO.getId();
            }
            notifyMessageDO.setUserId(userIdByCardNo);
        }else{
            /* 没有卡号 有用户id 直接报备出入记录 */
            if (userId == null){
                return;
            }
            notifyMessageDO.setUserId(userId);
            // Status is forced to 0 only on this path; the card path keeps the incoming status.
            notifyMessageDO.setStatus((byte) 0);
        }
    
        // Only one pending status-0 record per user is kept. While one is waiting to be pushed,
        // later records for the same user are dropped rather than queued.
        List<NotifyMessageDO> notifyMessageDOS = notifyMessageDOMepper.selectList(new QueryWrapper().eq("userId", notifyMessageDO.getUserId())
                .eq("status", (byte) 0));
        if (CollectionUtils.isEmpty(notifyMessageDOS)) {
            // The id is "ENTRY" plus the MD5 hex of toString(), so two records with equal
            // toString() get the same id.
            String md5Str = DigestUtils.md5DigestAsHex(notifyMessageDO.toString().getBytes());
            notifyMessageDO.setId( "ENTRY" + md5Str);
            int insert = notifyMessageDOMepper.insert(notifyMessageDO);
            if (insert != 0) {
                logger.info("出入记录放入推送队列-->> {}", notifyMessageDO);
            } else {
                logger.warn("放入推送队列失败-->> {}", notifyMessageDO);
            }
        }
    }
    
    @Override
    public void report(String url, NotifyMessageDO notifyMessageDO) {
    }
    
    @Override
    public void cacheNotifyMessageHandel() {
        // When offline, nothing is sent or deleted, so stored records wait for a later run.
        if (!networkStateService.isOnLine()) {
            return;
        }
        List<NotifyMessageDO> notifyMessageDOS = notifyMessageDOMepper.selectAll();
        if (CollectionUtils.isEmpty(notifyMessageDOS)) {
            return;
        }
        // Only status 0 goes into the entry batch. Records without a device are never sent or
        // deleted here.
        List<NotifyMessageDO> entryNotify = notifyMessageDOS.parallelStream()
                .filter(item -> item.getDeviceDO() != null && item.getStatus() == 0)
                .collect(Collectors.toList());
        if (!CollectionUtils.isEmpty(entryNotify)) {
            List<EntryRecordReqDTO> recordReqDTOS = entryNotify
                    .parallelStream()
                    .map(item -> {
                        EntryRecordReqDTO entryRecordReqDTO = new EntryRecordReqDTO();
                        entryRecordReqDTO.setUserId(item.getUserId());
                        entryRecordReqDTO.setDeviceId(item.getDeviceDO().getQzDeviceId());
                        // Both batches read ts as epoch milliseconds.
                        entryRecordReqDTO.setTs(new Date(item.getTs()));
                        return entryRecordReqDTO;
                    })
                    .collect(Collectors.toList());
            boolean result = requestManage.reportRecord(recordReqDTOS);
            logger.info("【定时推送出入记录】,{}条,{},结果：{}", entryNotify.size(), recordReqDTOS.stream().map(EntryRecordReqDTO::getUserId).toArray(), result);
            // Rows are deleted only after the whole batch succeeds; a failed batch stays stored
            // and is resent in full next run.
            if (result) {
                entryNotify.forEach(item -> {
                    notifyMessageDOMepper.deleteByPrimaryKey(item.getId());
                });
            }
    
        }
        // The temperature batch is sent whether or not the entry batch succeeded.
        List<NotifyMessageDO> tempNotify = notifyMessageDOS.parallelStream()
                .filter(item -> item.getDeviceDO() != null && item.getStatus() == 1)
                .collect(Collectors.toList());
    
        if (!CollectionUtils.isEmpty(tempNotify)) {
            List<UserTemperatureDO> recordReqDTOS = tempNotify
                    .parallelStream()
                    .map(notifyMessageDO -> {
                        UserTemperatureDO userTemperatureDO = new UserTemperatureDO();
                        userTemperatureDO.setUserId(notifyMessageDO.getUserId());
                        userTemperatureDO.setCreateTime(new Date(notifyMessageDO.getTs()));
                        userTemperatureDO.setSubmitterType("DEVICE");
                        userTemperatureDO.setSubmitterId(notifyMessageDO.getDeviceDO().getQzDeviceId());
                        userTemperatureDO.setTempF(notifyMessageDO.getTempF());
                        return userTemperatureDO;
                    })
                    .collect(Collectors.toList());
            boolean result = requestManage.reportTemperature(recordReqDTOS);
            logger.info("【定时推送体温记录】,{}条,结果：{}", tempNotify.size(), result);
            if (result) {
                tempNotify.forEach(item -> {
                    notifyMessageDOMepper.deleteByPrimaryKey(item.getId());
                });
            }
        }
        
    }
}
