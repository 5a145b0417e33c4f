/* Stand-in for the platform (not part of the permission module): numbers from code rules. This stand-in
   has no code rules, so no number is produced (empty), and the caller falls back to its own. */
package kd.bos.servicehelper.coderule;

import kd.bos.dataentity.entity.DynamicObject;

public class CodeRuleServiceHelper {
    public static String getNumber(String formId, DynamicObject obj, String orgId) {
        return "";
    }
}
