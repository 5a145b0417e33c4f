/* Stand-in for the platform (not part of the permission module): localized texts without resource files.
   loadKDString returns the default text it is given, formatted with its arguments (String.format) when
   there are any; getKDString has no default text and returns the resource key followed by its arguments. */
package kd.bos.dataentity.resource;

import java.util.Arrays;
import java.util.IllegalFormatException;

public final class ResManager {
    private ResManager() {
    }

    public static String loadKDString(String defaultText, String resourceKey, String systemType, Object... args) {
        if (defaultText == null || args == null || args.length == 0) {
            return defaultText;
        }
        try {
            return String.format(defaultText, args);
        } catch (IllegalFormatException e) {
            return defaultText;
        }
    }

    public static String getKDString(String resourceKey, String systemType, Object... args) {
        if (args == null || args.length == 0) {
            return resourceKey;
        }
        return resourceKey + " " + Arrays.deepToString(args);
    }
}
