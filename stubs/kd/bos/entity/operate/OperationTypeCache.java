/* Stand-in for the platform (not part of the permission module): the registry of operation types. An
   entity operation is one that changes or moves the entity's data (as opposed to form actions such as
   new, refresh, close, view, modify or push). */
package kd.bos.entity.operate;

import java.util.Set;

public class OperationTypeCache {
    private static final Set<String> ENTITY_OPERATIONS = Set.of("save", "submit", "unsubmit", "audit", "unaudit",
            "delete", "enable", "disable", "import", "export", "print");

    private OperationTypeCache() {
    }

    public static boolean isEntityOperation(String operationType) {
        return operationType != null && ENTITY_OPERATIONS.contains(operationType.toLowerCase());
    }
}
