package link.qingzhou.gateway.service;

import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.stream.Collectors;

import javax.annotation.Resource;

import link.qingzhou.entity.DeviceDO;
import link.qingzhou.gateway.event.NetStateEvent;
import link.qingzhou.mapper.DeviceDOMapper;
import link.qingzhou.util.RequestManage;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.ApplicationContext;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;

@Service
public class NetworkStateService {
    private static final Logger logger = LoggerFactory.getLogger(NetworkStateService.class);

    private final ApplicationContext applicationContext;
    private NetStateEvent netStateEvent;
    ScheduledExecutorService scheduledExecutorService;

    @Resource
    private DeviceDOMapper deviceDOMapper;

    @Value("${send_child_status}")
    private boolean isSendChildStatus;


    @Autowired
    public NetworkStateService(ApplicationContext applicationContext) {
        this.applicationContext = applicationContext;
        this.netStateEvent = new NetStateEvent(this, false);
        this.scheduledExecutorService = Executors.newSingleThreadScheduledExecutor();

    }

    public boolean testGatewayOnline() {
        List<DeviceDO> deviceDOS = deviceDOMapper.selectAll();

        Long[] onlineIds = null;
        Long[] offlineIds = null;

        if (!CollectionUtils.isEmpty(deviceDOS)) {
            Map<Boolean, List<DeviceDO>> devicesByOnline = deviceDOS.stream().collect(Collectors.groupingBy(DeviceDO::getOnline));
            List<DeviceDO> onDevices = devicesByOnline.get(true);
            if (!CollectionUtils.isEmpty(onDevices)) {
                onlineIds = onDevices.stream().map(DeviceDO::getQzDeviceId).toArray(Long[]::new);
            }

            List<DeviceDO> offDevices = devicesByOnline.get(false);
            if (!CollectionUtils.isEmpty(offDevices)) {
                offlineIds = offDevices.stream().map(DeviceDO::getQzDeviceId).toArray(Long[]::new);
            }

        }

        boolean online = false;
        try {
            online = RequestManage.pingQzServer(isSendChildStatus, onlineIds, offlineIds);
        }catch (Throwable e){
            e.printStackTrace();
        }
        if (!online){
            logger.warn("==>> gateway not online");
        }else{
            logger.info("==>> gateway is online");
        }
        // 判断是否有变化
        if (online != netStateEvent.isOnline()){
            logger.info("Network status changed, {}  -> {}", netStateEvent.isOnline(), online);
            netStateEvent.setOnline(online);
            applicationContext.publishEvent(new NetStateEvent(this, netStateEvent.isOnline()));
        }
        return online;
    }

    public boolean isOnLine() {
        return netStateEvent.isOnline();
    }

}
