/*
 * Sends cached visitor records to the server when the gateway is online. All rows are read, those
 * without an ID number are dropped, the rest are stamped with the school id and sent in one call.
 * The cache is cleared only after the server accepts the batch.
 */
package link.qingzhou.gateway.service;

import java.util.List;
import java.util.stream.Collectors;

import link.qingzhou.entity.VisitorMessageDO;
import link.qingzhou.mapper.VisitorDOMapper;
import link.qingzhou.util.RequestManage;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;

@Service
public class VisitorService {

    private static final Logger logger = LoggerFactory.getLogger(EntryReporterToQz.class);
    @Autowired
    private VisitorDOMapper visitorDOMapper;
    @Autowired
    private RequestManage requestManage;
    @Autowired
    private NetworkStateService networkStateService;
    @Autowired
    private DeviceConfigService deviceConfigService;

    /**
     * Does nothing when offline or when the cache is empty. After a failed report the rows stay
     * cached and are sent again on a later call.
     */
    public void cacheVisitorMessageHandel() {
        if (!networkStateService.isOnLine()) {
            return;
        }
        List<VisitorMessageDO> visitorMessageDOS = visitorDOMapper.selectAll();
        if (CollectionUtils.isEmpty(visitorMessageDOS)) {
            return;
        }

        // Visitors with a missing or empty ID number are not reported. Each reported row is stamped with
        // this gateway's school id.
        List<VisitorMessageDO> visitorList = visitorMessageDOS.parallelStream()
                .filter(item -> item.getIdNum() != null && !item.getIdNum().equals("")).map(item -> {
                    // This sets the school id on the cached row objects themselves, and those same
                    // objects are sent.
                    item.setSchoolId(deviceConfigService.getSchoolId());
                    return item;
                }).collect(Collectors.toList());

        boolean result = requestManage.reportVisitor(visitorList);
        if (result) {
            logger.info("【定时推送访客信息】,{}条,结果：{}", visitorList.size(), result);
            // 成功后删除
            if (result) {
                // Deletes every cached row keyed by getDate, including rows that were dropped by
                // the ID filter and never sent.
                visitorMessageDOS.forEach(item -> visitorDOMapper.deleteByPrimaryKey(item.getDate()));
            }
        }
    }


}
