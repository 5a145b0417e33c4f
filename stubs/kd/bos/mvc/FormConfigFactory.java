/* Stand-in for the platform (not part of the permission module): the host's form-rights caches. The
   stand-in keeps no such cache; each invalidation is recorded so a caller can see what was asked. */
package kd.bos.mvc;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class FormConfigFactory {
    private static final List<String> CALLS = new ArrayList<>();

    private FormConfigFactory() {
    }

    public static void cancelShowFormRights(List<Long> userIds) {
        record("cancelShowFormRights " + userIds);
    }

    public static void cancelShowFormDataRights(List<Long> userIds) {
        record("cancelShowFormDataRights " + userIds);
    }

    public static void cancelShowFormDataRights(List<Long> userIds, List<Map<String, String>> entityIds) {
        record("cancelShowFormDataRights " + userIds + " " + entityIds);
    }

    private static synchronized void record(String call) {
        CALLS.add(call);
    }

    /** The invalidations asked for so far, oldest first. */
    public static synchronized List<String> getRecordedCalls() {
        return new ArrayList<>(CALLS);
    }
}
