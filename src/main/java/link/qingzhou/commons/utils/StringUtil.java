/*
 * String comparisons that treat null and empty as the same value, plus a comparison of numeric
 * strings that ignores leading zeros.
 */
package link.qingzhou.commons.utils;

import org.springframework.util.StringUtils;

public class StringUtil {

    public static boolean equals(String str1, String str2) {

        // Null and "" count as equal, so equals(null, "") is true.
        if (StringUtils.isEmpty(str1) && StringUtils.isEmpty(str2)) {
            return true;
        }

        if (StringUtils.isEmpty(str1) || StringUtils.isEmpty(str2)) {
            return false;
        }

        return str1.equals(str2);
    }

    public static boolean equalsIgnoreStartZero(String str1, String str2) {

        // Any non-empty value containing a non-digit forces an exact comparison, so "A01" against
        // "A1" is false.
        if (!StringUtils.isEmpty(str1) && !str1.matches("\\d+")) {
            return str1.equals(str2);
        }

        if (!StringUtils.isEmpty(str2) && !str2.matches("\\d+")) {
            return str2.equals(str1);
        }
        if (StringUtils.isEmpty(str1) && StringUtils.isEmpty(str2)) {
            return true;
        }
        if (StringUtils.isEmpty(str1) || StringUtils.isEmpty(str2)) {
            return false;
        }

        // When both are all digits they are compared as numbers, so "007" and "7" are equal. More
        // digits than a long can hold throws NumberFormatException.
        if (str1.matches("\\d+") && str2.matches("\\d+")) {
            return Long.valueOf(str1).equals(Long.valueOf(str2));
        }

        return true;
    }

    public static boolean equalsIgnoreCase(String str1, String str2) {
        if (str1 == null && str2 == null) {
            return true;
        }

        if (str1 == null || str2 == null) {
            return false;
        }

        return str1.equalsIgnoreCase(str2);
    }
}
