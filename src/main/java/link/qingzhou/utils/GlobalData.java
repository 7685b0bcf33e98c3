/*
 * Keeps one process-wide map from a MAC string to a device id, with lookups in both directions.
 * All three accessors synchronize on the shared instance, so readers and writers of the map never
 * interleave.
 */
package link.qingzhou.utils;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.springframework.util.CollectionUtils;

public class GlobalData {

  private static GlobalData globalData;

  /**
   * Keys are MAC strings; a later put for the same MAC replaces its id.
   */
  Map<String, Integer> deviceIdMap = new HashMap<>();

  public static GlobalData getInstance() {
    if (globalData == null) {
      globalData = new GlobalData();
    }
    return globalData;
  }

  public synchronized int getYQDeviceId(String mac) {
    if (deviceIdMap.containsKey(mac)) {
      return deviceIdMap.get(mac);
    }
    // -1 signals an unknown MAC, so callers must not use -1 as a real id.
    return -1;
  }

  public synchronized void setYqDeviceId(String mac, int yqDeviceId) {
    deviceIdMap.put(mac, yqDeviceId);
  }

  public synchronized String getYQDeviceMAC(int yqDeviceId) {
    if (!CollectionUtils.isEmpty(deviceIdMap) && deviceIdMap.containsValue(yqDeviceId)) {
      Iterator<Map.Entry<String, Integer>> it = deviceIdMap.entrySet().iterator();
      while (it.hasNext()) {
        Map.Entry<String, Integer> next = it.next();
        // With duplicate ids, the first entry in HashMap iteration order is returned, which is not
        // insertion order.
        if (next.getValue() == yqDeviceId) {
          return next.getKey();
        }
      }


    }
    return null;
  }
}
