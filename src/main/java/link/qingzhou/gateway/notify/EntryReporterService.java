package link.qingzhou.gateway.notify;

import link.qingzhou.entity.NotifyMessageDO;

/**
 * 定义接口EntryReporterService
 */
public interface EntryReporterService {
    /**
     * 消息上报
     *
     * @param notifyMessageDO
     */
    void report(NotifyMessageDO notifyMessageDO);

    /**
     * 消息上报
     *
     * @param uuid
     * @param notifyMessageDO
     */
    void report(String uuid, NotifyMessageDO notifyMessageDO);
}
