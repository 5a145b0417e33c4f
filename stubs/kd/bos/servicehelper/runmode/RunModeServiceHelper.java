/* Stand-in for the platform (not part of the permission module): the run mode, from the system properties
   "runmode.code" (default 0) and "runmode.appIdBlacklist" (quoted app ids, default none). */
package kd.bos.servicehelper.runmode;

public class RunModeServiceHelper {
    public static String getAppIdFromBlacklist() {
        return System.getProperty("runmode.appIdBlacklist", "");
    }

    public static int getRunModeCode() {
        return Integer.parseInt(System.getProperty("runmode.code", "0").trim());
    }
}
