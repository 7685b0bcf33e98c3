package link.qingzhou.util;

import java.util.HashMap;
import java.util.Map;

public class IXmlUtil {
    public static Map<String, String> getDeviceInfo(String responseData) {
        String[] split = responseData.split("\r\n");
        HashMap<String, String> map = new HashMap<>();
        // Skips the first two lines and the last one; each line in between reads <key>value</key>
        for (int i = 2; i < split.length - 1; i++) {
            // Searching from index 1 skips the opening '<'; a line without a closing tag yields
            // -1, so substring throws.
            int begin = split[i].indexOf("<", 1);
            int end = split[i].indexOf(">");
            String key = split[i].substring(1, end);
            String value = split[i].substring(end + 1, begin);
            // A repeated key keeps only its last value.
            map.put(key, value);
        }
        return map;
    }
}
