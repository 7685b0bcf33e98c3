/*
 * Turns the current local time into the integer clock value that CMDUtil puts in the device's
 * DateTime option, printing each calendar field to standard output first.
 */
package link.qingzhou.utils;

import java.util.Calendar;

import org.springframework.stereotype.Component;

@Component
public class TimeUtil {
    public int castSJKJTime() {
        Calendar calendar = Calendar.getInstance();
        System.out.println("年: " + calendar.get(Calendar.YEAR));
        System.out.println("月: " + (calendar.get(Calendar.MONTH) + 1) + "");
        System.out.println("日: " + calendar.get(Calendar.DAY_OF_MONTH));
        System.out.println("时: " + calendar.get(Calendar.HOUR_OF_DAY));
        System.out.println("分: " + calendar.get(Calendar.MINUTE));
        System.out.println("秒: " + calendar.get(Calendar.SECOND));
        // Calendar.MONTH counts from 0, hence the +1 before time() takes a month from 1 to 12.
        return time(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH) + 1,
                calendar.get(Calendar.DAY_OF_MONTH), calendar.get(Calendar.HOUR_OF_DAY),
                calendar.get(Calendar.MINUTE), calendar.get(Calendar.SECOND));
    }

    /**
     * 设备时间编码：自2000年起的秒数，每月按31天计
     */
    private int time(int y, int m, int d, int hour, int minute, int second) {
        // Days are (y-2000)*372 + (m-1)*31 + (d-1), times 86400, plus seconds of the day;
        // 2001-02-01 00:00:05 gives 403*86400 + 5 = 34819205. The int stays positive until partway
        // through 2066.
        return ((y - 2000) * 12 * 31 + (m - 1) * 31 + d - 1) * 24 * 3600
                + (hour * 60 + minute) * 60 + second;
    }
}
