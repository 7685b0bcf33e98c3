/*
 * Runs one background thread per device, holding an unbounded queue of FunctionData tasks that it
 * executes in arrival order against that device's MAC. Producers call goIn, which drops the task
 * unless Redis marks both the gateway and this device as activated. The run loop takes tasks off
 * the queue and applies each task's function to its JSON payload and the MAC. getInstance keeps
 * the latest instance in a public static field.
 */
package link.qingzhou.device.queue;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import link.qingzhou.config.ApplicationContextProvider;
import link.qingzhou.config.RedisConfig;
import link.qingzhou.device.queue.function.FunctionData;
import link.qingzhou.device.queue.function.WorkFunction;
import link.qingzhou.gateway.util.DeviceUtils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.data.redis.core.RedisTemplate;

public class DeviceWorkQueue extends Thread {

	private RedisTemplate redisTemplate;
	private static final Logger logger = LoggerFactory.getLogger(DeviceWorkQueue.class);
	private String mac;
	private final BlockingQueue<FunctionData> deviceQueue = new LinkedBlockingQueue<>();
	public static DeviceWorkQueue deviceWorkQueue = null;


	/**
	 * Fetches the Redis template through ApplicationContextProvider because instances are made
	 * with new, not injected.
	 */
	private DeviceWorkQueue() {
		RedisConfig redisConfig = ApplicationContextProvider.getBean(RedisConfig.class);
		this.redisTemplate = redisConfig.getRedis();
	}

	/**
	 * Each call after the first builds a new queue for the given MAC and stores it in the static
	 * field. The field therefore holds only the most recent queue. Calls run one at a time, so each
	 * caller gets the queue built for its own MAC.
	 */
	public static synchronized DeviceWorkQueue getInstance(String mac) {
		if (deviceWorkQueue == null) {
			synchronized (DeviceWorkQueue.class) {
				if (deviceWorkQueue == null) {
					deviceWorkQueue = new DeviceWorkQueue();
					deviceWorkQueue.setMac(mac);
				}
			}
		} else {
			synchronized (DeviceWorkQueue.class) {
				deviceWorkQueue = new DeviceWorkQueue();
				deviceWorkQueue.setMac(mac);
			}
		}
		// The returned thread is not started; tasks queued before start() is called wait in the
		// queue.
		return deviceWorkQueue;
	}

	/**
	 * @return the mac
	 */
	public String getMac() {
		return mac;
	}

	/**
	 * @param mac the mac to set
	 */
	public void setMac(String mac) {
		this.mac = mac;
	}

	public void goIn(FunctionData function) {

		try {
			// Both checks read the same key prefix, first with the gateway's own MAC and then with
			// this device's. The value must parse to true (case-insensitive "true"), so a missing
			// key or any other text drops the task with only an error log.
			Object gatewayActivated = redisTemplate.opsForValue().get("t_device_activate:" + DeviceUtils.getMac());
			if (gatewayActivated != null && Boolean.parseBoolean(gatewayActivated.toString())) {

			} else {
				logger.error("网关{}不存在于redis或未激活{}", DeviceUtils.getMac(), gatewayActivated);
				return;
			}
			Object deviceActivated = redisTemplate.opsForValue().get("t_device_activate:" + getMac());
			if (!(deviceActivated != null && Boolean.parseBoolean(deviceActivated.toString()))) {
				logger.error("设备{}不存在于redis或未激活{}", getMac(), deviceActivated);
				return;
			}
			logger.info("-->>入队:{},{}", getMac(), function.getStep());
			// put on an unbounded LinkedBlockingQueue never waits for space.
			deviceQueue.put(function);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}
	public FunctionData goOut() {
		return deviceQueue.poll();
	}


	@Override
	public void run() {
		// Thread.run with no Runnable target does nothing, so the loop below is the whole body.
		super.run();
		logger.info("设备【{}】任务处理线程运行了", getMac());
		// Loops forever: an empty queue is re-checked every 100 ms, and an interrupt during sleep
		// is printed and the loop carries on.
		while (true) {
			if (deviceQueue.size() > 0) {
				logger.info("===>>> 发现任务");
				// 取出函数
				FunctionData functionData = goOut();
				try {
					// 执行函数
					WorkFunction<String, String, Boolean> function = functionData.getFunction();
					String dataJson = functionData.getDataJson();
					// The Boolean result is ignored; a task that throws is logged with its step,
					// and the loop takes the next one.
					function.apply(dataJson, getMac());
					continue;


				} catch (Exception e) {

					logger.error("函数执行异常，函数：{},设备：{}", functionData.getStep(), getMac());
					e.printStackTrace();
					continue;
				}

			} else {
				try {
					sleep(100);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}

		}
	}
}
