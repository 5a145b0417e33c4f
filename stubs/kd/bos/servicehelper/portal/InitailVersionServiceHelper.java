/* Stand-in for the platform (not part of the permission module): the version the installation started
   with, from the system property "portal.initialVersion" (none by default). */
package kd.bos.servicehelper.portal;

public class InitailVersionServiceHelper {
    public static boolean isInitailVersion(int version) {
        return String.valueOf(version).equals(System.getProperty("portal.initialVersion", "").trim());
    }
}
