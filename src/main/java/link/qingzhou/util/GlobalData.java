/*
 * Keeps one shared, process-wide map from a device MAC to a login user ID. Lookups and updates are
 * synchronized.
 */
package link.qingzhou.util;

import java.util.HashMap;
import java.util.Map;

public class GlobalData {
    private static GlobalData globalData;

    Map<String,Integer> loginStatus = new HashMap<>();

    public static GlobalData getInstance(){
        // The instance is created lazily without locking, so two threads calling this first at the
        // same time could each create one.
        if (globalData == null) globalData = new GlobalData();
        return globalData;
    }

    public synchronized int getLoginStatus(String mac){
        if (loginStatus.containsKey(mac)){
            return loginStatus.get(mac);
        }
        // A MAC that has never been stored reports -1.
        return -1;
    }

    public synchronized void setLoginStatus(String mac,int lUserId){
        loginStatus.put(mac,lUserId);
    }
}
