/*
 * Static helpers for membership tests on arrays and lists, a byte dump, an emptiness check and an
 * order-insensitive list comparison. Each contain overload returns false for a null container, and
 * compares either with equals or by primitive value.
 */
package link.qingzhou.commons.utils;

import java.util.Comparator;
import java.util.List;

@SuppressWarnings("ALL")
public class ArrayUtils {
    /**
     * Writes the first count bytes as signed decimals, each followed by a space; for example, {1,
     * -2} with count 2 gives "1 -2 ". Count must not exceed the array length.
     */
    public static String dumpArray(byte[] arrays, int count){
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < count; i++) {
            sb.append(String.valueOf(arrays[i])).append(" ");
        }
        return sb.toString();
    }

    public static boolean contain(Object[] array, Object object) {
        if (array == null || object == null) {
            return false;
        }

        for (Object obj : array) {
            if (object.equals(obj)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Compares unboxed values, so a null object or a null element throws NullPointerException
     * instead of returning false.
     */
    public static boolean contain(Long[] array, Long object) {
        if (array == null) {
            return false;
        }

        for (Long obj : array) {
            if (obj == object.longValue()) {
                return true;
            }
        }
        return false;
    }

    public static boolean contain(List<Long> array, Long object) {
        if (array == null) {
            return false;
        }

        for (Long obj : array) {
            if (obj == object.longValue()) {
                return true;
            }
        }
        return false;
    }


    public static boolean contain(long[] array, long object) {
        if (array == null) {
            return false;
        }

        for (long obj : array) {
            if (obj == object) {
                return true;
            }
        }
        return false;
    }

    public static boolean contain(int[] array, int object) {
        if (array == null) {
            return false;
        }

        for (int obj : array) {
            if (obj == object) {
                return true;
            }
        }
        return false;
    }

    /**
     * Each element is unboxed into an int, so a null element throws NullPointerException.
     */
    public static boolean contain(Integer[] array, int object) {
        if (array == null) {
            return false;
        }

        for (int obj : array) {
            if (obj == object) {
                return true;
            }
        }
        return false;
    }

    public static boolean contain(List<Integer> array, int object) {
        if (array == null) {
            return false;
        }

        for (int obj : array) {
            if (obj == object) {
                return true;
            }
        }
        return false;
    }

    public static boolean isEmpty(Object[] array) {
        return array == null || array.length == 0;
    }

    /**
     * Sorts both lists in place by hashCode, which reorders the caller's lists, then compares
     * their toString output. For example, [2, 1] and [1, 2] both print as [1, 2] and so match.
     */
    public static <T> boolean checkSame(List<T> list1, List<T> list2) {
        list1.sort(Comparator.comparing(T::hashCode));
        list2.sort(Comparator.comparing(T::hashCode));
        return list1.toString().equals(list2.toString());
    }
}
