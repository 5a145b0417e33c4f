/* Stand-in for the platform (not part of the permission module): string checks of the ORM layer. */
package kd.bos.orm.util;

public final class StringUtils {
    private StringUtils() {
    }

    public static boolean isEmpty(String s) {
        return kd.bos.util.StringUtils.isEmpty(s);
    }
}
