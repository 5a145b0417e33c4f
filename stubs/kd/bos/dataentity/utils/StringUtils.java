/* Stand-in for the platform (not part of the permission module): string checks; isNotBlank takes any
   object and tests its text. */
package kd.bos.dataentity.utils;

import java.util.Objects;

public final class StringUtils {
    private StringUtils() {
    }

    public static boolean isEmpty(String s) {
        return kd.bos.util.StringUtils.isEmpty(s);
    }

    public static boolean isNotEmpty(String s) {
        return kd.bos.util.StringUtils.isNotEmpty(s);
    }

    public static boolean isBlank(String s) {
        return kd.bos.util.StringUtils.isBlank(s);
    }

    public static boolean isNotBlank(Object o) {
        return o != null && !isBlank(o.toString());
    }

    public static boolean equals(String a, String b) {
        return Objects.equals(a, b);
    }
}
