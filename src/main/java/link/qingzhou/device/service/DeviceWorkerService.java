/*
 * Hands out one single-thread executor per device MAC. It creates the executor on the first
 * request and returns the same one afterward, so tasks submitted for one device run one at a time,
 * in submission order.
 */
package link.qingzhou.device.service;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import link.qingzhou.entity.DeviceDO;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

@Service
public class DeviceWorkerService {

    private static final Logger logger = LoggerFactory.getLogger(DeviceWorkerService.class);

    private Map<String, ExecutorService> workerServices = new HashMap<>();
    private ExecutorService cachedThreadPool = Executors.newCachedThreadPool();


    public ExecutorService getWorkerForDevice(DeviceDO deviceDO) {
        // The map is keyed by MAC alone, so two DeviceDO objects with the same MAC share one
        // executor.
        if (workerServices.get(deviceDO.getMac()) == null) {
            ExecutorService service = Executors.newSingleThreadExecutor();
            workerServices.put(deviceDO.getMac(), service);
        }
        return workerServices.get(deviceDO.getMac());
    }


    private Map<String, Thread> workerThread = new HashMap<>();
}
