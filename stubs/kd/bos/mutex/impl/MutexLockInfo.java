/* Stand-in for the platform (not part of the permission module): what a DataMutex request locks. */
package kd.bos.mutex.impl;

public class MutexLockInfo {
    private final String dataObjId;
    private final String dataObjNumber;
    private final String groupId;
    private final String entityNumber;
    private final String operationKey;
    private final boolean strict;
    private final String callSource;

    public MutexLockInfo(String dataObjId, String dataObjNumber, String groupId, String entityNumber,
                         String operationKey, boolean isStrict, String callSource) {
        this.dataObjId = dataObjId;
        this.dataObjNumber = dataObjNumber;
        this.groupId = groupId;
        this.entityNumber = entityNumber;
        this.operationKey = operationKey;
        this.strict = isStrict;
        this.callSource = callSource;
    }

    public String getDataObjId() {
        return dataObjId;
    }

    public String getDataObjNumber() {
        return dataObjNumber;
    }

    public String getGroupId() {
        return groupId;
    }

    public String getEntityNumber() {
        return entityNumber;
    }

    public String getOperationKey() {
        return operationKey;
    }

    public boolean isStrict() {
        return strict;
    }

    public String getCallSource() {
        return callSource;
    }
}
