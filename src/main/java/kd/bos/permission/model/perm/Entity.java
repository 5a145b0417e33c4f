/*
 * A business object with its app and cloud.
 */
package kd.bos.permission.model.perm;

import java.io.Serializable;
import java.util.Objects;

/**
 * A Serializable holder of ids, numbers and names at three levels (cloud, app and entity). Only
 * the app id and the entity number decide its identity in sets and maps.
 */
public class Entity implements Serializable {

    /**
     * A fixed serialVersionUID keeps instances that were serialized earlier readable after fields
     * change. Change it only to reject the old form on purpose.
     */
    private static final long serialVersionUID = 1L;

    private String cloudId;
    private String cloudNumber;
    private String cloudName;
    private String appId;
    private String appNumber;
    private String appName;
    private String entityId;
    private String entityNumber;
    private String entityName;

    public String getCloudId() {
        return cloudId;
    }

    public void setCloudId(String cloudId) {
        this.cloudId = cloudId;
    }

    public String getCloudNumber() {
        return cloudNumber;
    }

    public void setCloudNumber(String cloudNumber) {
        this.cloudNumber = cloudNumber;
    }

    public String getCloudName() {
        return cloudName;
    }

    public void setCloudName(String cloudName) {
        this.cloudName = cloudName;
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public String getAppNumber() {
        return appNumber;
    }

    public void setAppNumber(String appNumber) {
        this.appNumber = appNumber;
    }

    public String getAppName() {
        return appName;
    }

    public void setAppName(String appName) {
        this.appName = appName;
    }

    public String getEntityId() {
        return entityId;
    }

    public void setEntityId(String entityId) {
        this.entityId = entityId;
    }

    public String getEntityNumber() {
        return entityNumber;
    }

    public void setEntityNumber(String entityNumber) {
        this.entityNumber = entityNumber;
    }

    public String getEntityName() {
        return entityName;
    }

    public void setEntityName(String entityName) {
        this.entityName = entityName;
    }

    /**
     * Equality leaves out the cloud fields, the entity id and every name. For example, two objects
     * with app "a1" and entity "x" are equal even when one has entityId "7" and the other has a
     * null entityId.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof Entity)) {
            return false;
        }
        Entity that = (Entity) o;
        // Objects.equals treats two nulls as equal, so two objects that both lack an app id still
        // match on the entity number alone.
        return Objects.equals(appId, that.appId)
                && Objects.equals(entityNumber, that.entityNumber);
    }

    @Override
    public int hashCode() {
        // The hash uses the same two fields as equals, which keeps the equals/hashCode contract.
        // Setting appId or entityNumber on an object already held in a HashSet or HashMap key
        // leaves it in the wrong bucket, where lookups miss it.
        return Objects.hash(appId, entityNumber);
    }
}
