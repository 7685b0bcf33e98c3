/*
 * Keeps the registry of device model services and the gateway's local device and door tables in
 * step with the cloud. A static block runs once at class load. It scans classes directly under the
 * base package for DeviceAPI and fills a model-to-class map and a list of model descriptions,
 * which getDeviceService, hasFeature and the model getters read. updateSubDevices reconciles the
 * cloud's sub-device records with the stored rows. initDeviceQueue starts one work queue per
 * stored MAC, and loadRegisterDevice and deviceOnLineMonitoring hand those queues to the function
 * service, so initDeviceQueue must run before them for a MAC to map to a queue.
 */
package link.qingzhou.device.service;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.io.IOException;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import link.qingzhou.annotations.DeviceAPI;
import link.qingzhou.bo.DeviceBO;
import link.qingzhou.bo.SubDeviceConfig;
import link.qingzhou.commons.error.BusinessException;
import link.qingzhou.commons.utils.BashUtil;
import link.qingzhou.commons.utils.GetBeanFactory;
import link.qingzhou.device.queue.DeviceWorkQueue;
import link.qingzhou.device.queue.FunctionService;
import link.qingzhou.entity.DeviceDO;
import link.qingzhou.entity.DeviceFeatureDO;
import link.qingzhou.entity.DeviceModelDO;
import link.qingzhou.entity.DoorDO;
import link.qingzhou.gateway.event.ConfigChangedEvent;
import link.qingzhou.gateway.notify.IDeviceService;
import link.qingzhou.mapper.DeviceDOMapper;
import link.qingzhou.mapper.DoorDOMapper;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.config.BeanDefinition;
import org.springframework.context.ApplicationListener;
import org.springframework.context.annotation.ScannedGenericBeanDefinition;
import org.springframework.core.io.Resource;
import org.springframework.core.io.support.PathMatchingResourcePatternResolver;
import org.springframework.core.io.support.ResourcePatternResolver;
import org.springframework.core.type.classreading.MetadataReader;
import org.springframework.core.type.classreading.MetadataReaderFactory;
import org.springframework.core.type.classreading.SimpleMetadataReaderFactory;
import org.springframework.stereotype.Service;
import org.springframework.util.ClassUtils;
import org.springframework.util.CollectionUtils;
import org.springframework.util.StringUtils;
import org.springframework.util.SystemPropertyUtils;

@Service
public class DeviceManageService implements ApplicationListener<ConfigChangedEvent> {

    private static final Logger logger = LoggerFactory.getLogger(DeviceManageService.class);


    @Autowired
    private DeviceDOMapper deviceDOMapper;
    @Autowired
    private DoorDOMapper doorDOMapper;
    @Autowired
    private DeviceWorkerService deviceWorkerService;

    @Autowired
    private DeviceService deviceService;

    @Autowired
    private FunctionService functionService;

    //设备的接口实现类
    public static final String packageName = "link.qingzhou";
    /**
     * Model name to its DeviceAPI class, filled only by the static block; a later class with the
     * same model replaces the earlier entry, while both still get a row in the model list.
     */
    private static final Map<String, Class<?>> deviceServiceMap = Maps.newHashMap();

    /**
     * One DeviceModelDO per annotated class, in scan order; getDeviceModelDOList hands out this
     * same list and getDeviceModelDO searches it.
     */
    private static final List<DeviceModelDO> deviceModelDOList = Lists.newLinkedList();

    /**
     * MAC to its running work queue. Only initDeviceQueue adds entries, so a stored device whose
     * MAC was never queued gives null from get.
     */
    private final Map<String, DeviceWorkQueue> deviceQueueMap = Maps.newHashMap();

    //扫描package路径下的类,登记带DeviceAPI注解的设备Service
    static {
        System.out.println("开始加载设备Service");
        Set<BeanDefinition> candidates = new LinkedHashSet<>();
        ResourcePatternResolver resourcePatternResolver = new PathMatchingResourcePatternResolver();
        String packageSearchPath = ResourcePatternResolver.CLASSPATH_ALL_URL_PREFIX +
                ClassUtils.convertClassNameToResourcePath(SystemPropertyUtils.resolvePlaceholders(packageName)) + "/*.class";
        try {
            Resource[] resources = resourcePatternResolver.getResources(packageSearchPath);
            MetadataReaderFactory metadataReaderFactory = new SimpleMetadataReaderFactory();
            for (Resource resource : resources) {
                MetadataReader metadataReader = metadataReaderFactory.getMetadataReader(resource);
                ScannedGenericBeanDefinition sbd = new ScannedGenericBeanDefinition(metadataReader);
                sbd.setResource(resource);
                sbd.setSource(resource);
                candidates.add(sbd);
            }
            for (BeanDefinition beanDefinition : candidates) {
                String classname = beanDefinition.getBeanClassName();
                // Class.forName also runs the class's static initializers; a
                // ClassNotFoundException ends the whole remaining loop, leaving only the classes
                // registered so far.
                Class<?> cls = Class.forName(classname);
                DeviceAPI annotation = cls.getAnnotation(DeviceAPI.class);
                if (annotation != null) {
                    deviceServiceMap.put(annotation.model().getModel(), cls);
                    DeviceModelDO deviceModelDO = new DeviceModelDO();
                    deviceModelDO.setFactoryId(annotation.factory().getId());
                    deviceModelDO.setFactoryDesc(annotation.factory().getDesc());
                    deviceModelDO.setModel(annotation.model().getModel());
                    // The display name joins the factory and type descriptions of the model enum
                    // with no separator between them.
                    String modeDeviceName = annotation.model().getFactoryEnum().getDesc() + annotation.model().getTypeEnum().getDesc();
                    deviceModelDO.setModeDeviceName(modeDeviceName);
                    deviceModelDO.setDesc(annotation.model().getDesc());
                    // This is the version string that getDeviceService later compares exactly
                    // against the device's reported version.
                    deviceModelDO.setVersion(annotation.version());
                    deviceModelDO.setDeviceConfigModel(annotation.model().getDeviceConfigEntity());
                    deviceModelDOList.add(deviceModelDO);
                }
            }
        } catch (IOException e) {
            // Failures are printed, not rethrown, so the class still loads with whatever was
            // registered before the error.
            System.out.println(e.getMessage());
        } catch (ClassNotFoundException e) {
            System.out.println(e.getMessage());
        }
    }

    /**
     * The feature list comes from the model service as a JSON array of DeviceFeatureDO. Names
     * match case-insensitively, and an unknown model or an empty or null list means false.
     */
    public boolean hasFeature(String feature, DeviceDO deviceDO) {
        // A null service covers both an unregistered model and a version mismatch, and either
        // gives false.
        IDeviceService deviceService = getDeviceService(deviceDO.getModelName(), deviceDO.getModelVersion());
        if (deviceService == null)
            return false;
        String features = deviceService.getDeviceAbility(deviceDO);
        if (StringUtils.isEmpty(features))
            return false;
        List<DeviceFeatureDO> featureDOS = JSON.parseArray(features, DeviceFeatureDO.class);
        for (DeviceFeatureDO featureDO : featureDOS) {
            if (featureDO.getName().equalsIgnoreCase(feature)) {
                return true;
            }
        }
        return false;
    }

    public IDeviceService getDeviceService(String model, String version) {
        Class<?> clz = deviceServiceMap.get(model);
        if (clz == null) {
            return null;
        }
        //判断版本号是否相同
        DeviceAPI annotation = clz.getAnnotation(DeviceAPI.class);
        // Exact string match: a class annotated with version 1.0 is not returned for a device
        // reporting 1.1, even when the model matches.
        if (!annotation.version().equals(version)) {
            return null;
        }

        // The instance is fetched from the Spring context by the class's simple name and its type.
        return (IDeviceService) GetBeanFactory.getSpringEntry(clz.getSimpleName(), clz);
    }

    /**
     * 重新加载所有设备的注册
     */
    public void loadRegisterDevice() {
        logger.info("开始重新批量激活");
        List<DeviceDO> deviceDOS = this.deviceDOMapper.selectAll();
        if (CollectionUtils.isEmpty(deviceDOS)) {
            return;
        }
        // Each stored device's queue is looked up by MAC, so initDeviceQueue must have run first;
        // a device without a queue passes null.
        deviceDOS.forEach(deviceDO ->
                functionService.loadRegisterDevice(deviceQueueMap.get(deviceDO.getMac()))
        );
    }

    /**
     * Reconciles both tables with the cloud list: stored rows whose MAC is absent are deleted,
     * stored rows get only a few fields refreshed, and new ones are inserted whole. Example:
     * stored devices A and B with cloud devices B and C give A deleted, B updated and C inserted.
     */
    public void updateSubDevices(List<DeviceBO> deviceBOS) throws BusinessException {
        logger.info("从云端加载子设备");
        List<DeviceDO> qzDevice = Lists.newLinkedList();
        List<DoorDO> qzDoor = Lists.newLinkedList();
        if (!CollectionUtils.isEmpty(deviceBOS)) {
            for (DeviceBO deviceBO : deviceBOS) {
                // config is JSON whose subDeviceConfig field is itself a JSON string of the parent
                // DeviceDO. A record without it describes no local device and is skipped.
                SubDeviceConfig subDeviceConfig = JSON.parseObject(deviceBO.getConfig(), SubDeviceConfig.class);
                String subDeviceStr = subDeviceConfig == null ? null : subDeviceConfig.getSubDeviceConfig();
                DeviceDO deviceDO = JSON.parseObject(subDeviceStr, DeviceDO.class);
                if (deviceDO == null) {
                    logger.warn("子设备没有配置，跳过：{}", deviceBO.getMac());
                    continue;
                }
                // Every parsed device is marked logged in before it is stored or compared.
                deviceDO.setLoginStatus(true);
                // MACs containing DOOR or CAMERA become door rows under the parent device's MAC.
                // The parsed parent DeviceDO is still added to qzDevice, keeping its own name.
                boolean isDoor = deviceBO.getMac().contains("DOOR") || deviceBO.getMac().contains("CAMERA");
                if (isDoor) {
                    DoorDO doorDO = new DoorDO();
                    doorDO.setQzId(deviceBO.getDeviceId());
                    doorDO.setMac(deviceBO.getMac());
                    doorDO.setParentDeviceMac(deviceDO.getMac());
                    if (deviceBO.getMac().contains("CAMERA")) {
                        // Camera IPs come from the cloud record with NUL characters removed and
                        // surrounding whitespace trimmed; plain door rows take the parent device's
                        // IP instead.
                        doorDO.setIp(deviceBO.getIp().replaceAll("\0", "").trim());
                    } else {
                        doorDO.setIp(deviceDO.getIp());
                    }
                    doorDO.setSerialNumber(DoorDO.returnDoorSN(deviceBO.getMac()));
                    doorDO.setName(deviceBO.getName());
                    qzDoor.add(doorDO);
                } else {
                    // Only non-door devices take the cloud device id and name; for door records
                    // these go onto the door row.
                    deviceDO.setQzDeviceId(deviceBO.getDeviceId());
                    deviceDO.setName(deviceBO.getName());
                }
                deviceDO.setLocationCodeId(deviceBO.getLocationCodeId());
                //获取user识别方式
                String config = deviceBO.getConfig();
                if (StringUtils.isEmpty(config)) {
                    //走默认值
                } else {
                    // faceSearchMode is read from the top level of config, not from the nested
                    // subDeviceConfig string; a missing key stores null.
                    JSONObject jsonObject = JSONObject.parseObject(config);
                    deviceDO.setFaceSearchMode(jsonObject.getString("faceSearchMode"));
                }
                qzDevice.add(deviceDO);
            }
        }
        // Stored rows are read once here, before any delete or insert below, and every comparison
        // uses these snapshots.
        List<DeviceDO> cacheDevice = this.deviceDOMapper.selectAll();
        List<DoorDO> cacheDoor = this.doorDOMapper.selectAll();
        // With no usable cloud devices, every stored device is deleted and the method returns,
        // leaving the door table as it was. The else-if runs only when devices exist, and it
        // clears all doors when the cloud gave none.
        if (CollectionUtils.isEmpty(qzDevice) && !CollectionUtils.isEmpty(cacheDevice)) {
            //云端没有子设备,缓存中有数据,需要删除缓存中的设备信息
            logger.info("网关没有子设备");
            cacheDevice.forEach(item -> this.deviceDOMapper.deleteByPrimaryKey(item.getMac()));
            return;
        } else if (CollectionUtils.isEmpty(qzDoor) && !CollectionUtils.isEmpty(cacheDoor)) {
            //云端没有子设备,缓存中有数据,需要删除缓存中的设备信息
            logger.info("网关没有子设备(门设备)");
            cacheDoor.forEach(item -> this.doorDOMapper.deleteByPrimaryKey(item.getMac()));
        }
        if (CollectionUtils.isEmpty(cacheDevice)) {
            // New devices are written with online true here too, as in the branch below.
            qzDevice.forEach(deviceDO -> deviceDO.setOnline(true));
            // An empty local table takes the whole list in one batch insert, with no per-row
            // checks.
            this.deviceDOMapper.insert(qzDevice);
        } else {
            //取出需删除的设备
            List<String> qzDeviceMacList = qzDevice.stream().map(DeviceDO::getMac).collect(Collectors.toList());
            // A stored device is dropped when its MAC appears nowhere in the cloud list.
            List<DeviceDO> delDevice = cacheDevice.stream().filter(item -> !qzDeviceMacList.contains(item.getMac())).collect(Collectors.toList());
            if (!CollectionUtils.isEmpty(delDevice)) {
                for (DeviceDO deviceDO : delDevice) {
                    this.deviceDOMapper.deleteByPrimaryKey(deviceDO.getMac());
                }
            }
            List<String> cacheDeviceMacList = cacheDevice.stream().map(DeviceDO::getMac).collect(Collectors.toList());
            for (DeviceDO deviceDO : qzDevice) {
                deviceDO.setOnline(true);
                if (cacheDeviceMacList.contains(deviceDO.getMac())) {
                    // The stored row is reloaded and only loginStatus and qzDeviceId change, so
                    // the stored name, IP and other local fields survive; the online flag set
                    // above is not copied onto it.
                    DeviceDO deviceDOByCacheAndQZMac = this.deviceDOMapper.selectByPrimaryKey(deviceDO.getMac());
                    deviceDOByCacheAndQZMac.setLoginStatus(true);
                    deviceDOByCacheAndQZMac.setQzDeviceId(deviceDO.getQzDeviceId());
                    this.deviceDOMapper.updateByPrimaryKey(deviceDOByCacheAndQZMac);
                } else {
                    this.deviceDOMapper.insert(deviceDO);
                }
            }
        }

        if (CollectionUtils.isEmpty(cacheDoor)) {
            // With no stored doors, the cloud doors go in as one batch.
            this.doorDOMapper.insert(qzDoor);
        } else {
            List<String> qzDoorMacList = qzDoor.stream().map(DoorDO::getMac).collect(Collectors.toList());

            List<DoorDO> delDoor = cacheDoor.stream().filter(item -> !qzDoorMacList.contains(item.getMac())).collect(Collectors.toList());
            if (!CollectionUtils.isEmpty(delDoor)) {
                for (DoorDO doorDO : delDoor) {
                    this.doorDOMapper.deleteByPrimaryKey(doorDO.getMac());
                }
            }
            List<String> cacheDoorMacList = cacheDoor.stream().map(DoorDO::getMac).collect(Collectors.toList());
            for (DoorDO doorDO : qzDoor) {
                if (cacheDoorMacList.contains(doorDO.getMac())) {
                    DoorDO doorDOByCacheAndQZMac = this.doorDOMapper.selectByPrimaryKey(doorDO.getMac());
                    // Only the cloud id is refreshed on a stored door; its IP, name and parent MAC
                    // stay as stored.
                    doorDOByCacheAndQZMac.setQzId(doorDO.getQzId());
                    this.doorDOMapper.updateByPrimaryKey(doorDOByCacheAndQZMac);
                } else {
                    this.doorDOMapper.insert(doorDO);
                }
            }
        }
    }

    //设备在线监控
    public void deviceOnLineMonitoring(){
        // Pings every enabled device in parallel and acts only when its state changes. If the
        // stored state is online and the ping fails, the row is saved offline and the device is
        // logged out. If the stored state is offline and the ping succeeds, the row is saved
        // online and the device is activated. If neither holds, nothing is written.
        List<DeviceDO> deviceDOS = this.deviceDOMapper.selectAll();
        if(CollectionUtils.isEmpty(deviceDOS)){
            return;
        }
        deviceDOS.parallelStream().forEach(device -> {
            if(!device.getIsEnable()){
                return;
            }
            Boolean online = device.getOnline();
            // A device never checked before has a null flag, which counts as online, so a failed
            // first ping logs it out.
            online = online == null ? true : online;
            Boolean nowOnline = BashUtil.ping(device.getIp());
            if(!nowOnline){
                logger.error("==>> 设备掉线, device: {}", device.getQzDeviceId());
            }
            device.setOnline(nowOnline);
            if(nowOnline != online){
                deviceDOMapper.updateByPrimaryKey(device);
            }
            if(nowOnline && !online){
                logger.info("设备重新上线:{}", device.getMac());
                if(deviceService.activationDevice(device)){
                    // Both syncs run through the queue looked up by MAC, so the device must have
                    // been queued by initDeviceQueue.
                    functionService.cacheAndDeviceSynData(deviceQueueMap.get(device.getMac()));
                    functionService.synGuardRules(null, deviceQueueMap.get(device.getMac()));
                }else{
                    logger.info("重新登录失败");
                    // Saving it offline again means the next pass, seeing stored false and a good
                    // ping, retries activation.
                    device.setOnline(false);
                    deviceDOMapper.updateByPrimaryKey(device);
                }
            }else if(!nowOnline && online) {
                logger.warn("设备掉线：{}", device.getMac());
                // The logout result is not checked, and the row was already saved offline above.
                deviceService.logoutDevice(device);
            }
        });
    }

    /**
     * Returns the shared static list itself, so a caller's changes affect every later lookup.
     */
    public List<DeviceModelDO> getDeviceModelDOList(){
        return deviceModelDOList;
    }

    public DeviceModelDO getDeviceModelDO(String model){
        // Linear search: when two classes share one model, the first scanned wins, and an unknown
        // model gives null.
        for (DeviceModelDO deviceModelDO : deviceModelDOList) {
            if(deviceModelDO.getModel().equals(model)){
                return deviceModelDO;
            }
        }
        return null;
    }

    @Override
    public void onApplicationEvent(ConfigChangedEvent configChangedEvent) {
        // Only logs; the event triggers no device sync here.
        logger.info("从云端同步网关子设备");
    }

    /**
     * Calling it again after new devices are stored adds queues only for the new MACs and keeps
     * the existing ones running.
     */
    public void initDeviceQueue() {
        List<DeviceDO> deviceDOS = deviceDOMapper.selectAll();
        // Starts one queue per stored device that has none yet, so a device never has two worker
        // threads. Collectors.toMap throws IllegalStateException when two queues share a MAC.
        deviceQueueMap.putAll(deviceDOS.stream().filter(item -> !deviceQueueMap.containsKey(item.getMac())).map(item -> {
            DeviceWorkQueue instance = DeviceWorkQueue.getInstance(item.getMac());
            instance.start();
            return instance;
        }).collect(Collectors.toMap(DeviceWorkQueue::getMac, queue -> queue)));
    }

    /**
     * Returns the live map, so callers also see queues added by later initDeviceQueue calls.
     */
    public Map<String, DeviceWorkQueue> getDeviceQueueMap() {
        return deviceQueueMap;
    }
}
