/* Stand-in for the platform (not part of the permission module): base data under a control strategy. The
   entities under control are the system property "basedata.ctrlEntities" (comma-separated; none by default). */
package kd.bos.servicehelper.basedata;

import java.util.Arrays;

public class BaseDataServiceHelper {
    public static Boolean checkBaseDataCtrl(String entityNum) {
        return Arrays.stream(System.getProperty("basedata.ctrlEntities", "").split(","))
                .anyMatch(e -> e.trim().equals(entityNum));
    }
}
