/* Stand-in for the platform (not part of the permission module): the operation log, kept in process where
   the host can read it (getLogs()) and empty it (clearLogs()). */
package kd.bos.servicehelper.log;

import java.util.ArrayList;
import java.util.List;

import kd.bos.log.api.OpLogAppInfo;

public class LogServiceHelper {
    private static final List<OpLogAppInfo> LOGS = new ArrayList<>();

    public static void addLog(OpLogAppInfo info) {
        if (info != null) {
            synchronized (LOGS) {
                LOGS.add(info);
            }
        }
    }

    /** Host hook: a copy of the records, oldest first. */
    public static List<OpLogAppInfo> getLogs() {
        synchronized (LOGS) {
            return new ArrayList<>(LOGS);
        }
    }

    /** Host hook. */
    public static void clearLogs() {
        synchronized (LOGS) {
            LOGS.clear();
        }
    }
}
