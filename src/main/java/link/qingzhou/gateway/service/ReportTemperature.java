package link.qingzhou.gateway.service;

import link.qingzhou.entity.NotifyMessageDO;
import link.qingzhou.gateway.notify.EntryReporterService;
import link.qingzhou.mapper.NotifyMessageDOMepper;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class ReportTemperature implements EntryReporterService {
    private static final Logger logger = LoggerFactory.getLogger(ReportTemperature.class);

    @Autowired
    private NotifyMessageDOMepper notifyMessageDOMepper;

    @Override
    public void report(NotifyMessageDO notifyMessageDO) {
        logger.info("上报体温：{}", notifyMessageDO);
        notifyMessageDO.setStatus(NotifyMessageDO.TEMP);
        notifyMessageDO.setId("TEMP"+notifyMessageDO.getTs()+"_"+notifyMessageDO.getUserId()+"_"+notifyMessageDO.getDeviceDO().getMac());
        // 写入本地数据库
        notifyMessageDOMepper.insert(notifyMessageDO);
    }

    @Override
    public void report(String url, NotifyMessageDO notifyMessageDO) {
    }
}
