/*
 * Which operation rules to read: app, entity, operation type and key.
 */
package kd.bos.permission.model.perm.req;

import java.io.Serializable;

/**
 * All four keys are plain strings that start null and are stored exactly as given; no setter
 * trims, checks or rejects a value, so an empty or blank string reaches the reader unchanged.
 */
public class OperationRuleReq implements Serializable {

    /**
     * A fixed serialVersionUID keeps instances written by Java serialization readable after class
     * changes that keep the fields compatible, instead of failing on a recomputed id.
     */
    private static final long serialVersionUID = 1L;

    private String appId;
    private String entityNum;
    private String operationType;
    private String operationKey;

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public String getEntityNum() {
        return entityNum;
    }

    public void setEntityNum(String entityNum) {
        this.entityNum = entityNum;
    }

    public String getOperationType() {
        return operationType;
    }

    public void setOperationType(String operationType) {
        this.operationType = operationType;
    }

    public String getOperationKey() {
        return operationKey;
    }

    public void setOperationKey(String operationKey) {
        this.operationKey = operationKey;
    }
}
