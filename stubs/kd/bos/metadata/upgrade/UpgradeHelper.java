/* Stand-in for the platform (not part of the permission module): the table an upgrade writes to. The
   stand-in runs no upgrade, so every table keeps its name. */
package kd.bos.metadata.upgrade;

import kd.bos.exception.KDBizException;

public class UpgradeHelper {
    private UpgradeHelper() {
    }

    public static String getTableName(String tableName, UpgradeStrategy strategy, String appGroup) {
        if (tableName == null || tableName.trim().isEmpty()) {
            throw new KDBizException("Table name is empty.");
        }
        return tableName;
    }
}
