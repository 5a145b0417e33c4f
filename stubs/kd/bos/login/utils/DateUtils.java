/* Stand-in for the platform (not part of the permission module): date text of the login service. */
package kd.bos.login.utils;

import java.text.SimpleDateFormat;
import java.util.Date;

public class DateUtils {
    /** The current time as yyyy-MM-dd HH:mm:ss. */
    public static String getDate() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
    }
}
