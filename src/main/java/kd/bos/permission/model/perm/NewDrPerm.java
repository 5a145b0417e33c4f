/*
 * The data rule a role applies to a permission item of an entity. Two of them are equal when app,
 * entity, item and rule agree; the name is left out, since the diff of rule sets rewrites it. The
 * hash leaves out the rule too: the diff sets the rule of a deleted entry to 0 while the caller's set
 * still holds it, and that set must go on finding it.
 */
package kd.bos.permission.model.perm;

import java.io.Serializable;
import java.util.Objects;

public class NewDrPerm implements Serializable {

    private static final long serialVersionUID = 1L;

    private String appId;
    private String entityNumber;
    private String permItemId;
    private Long dataRuleId;
    private String dataRuleName;

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public String getEntityNumber() {
        return entityNumber;
    }

    public void setEntityNumber(String entityNumber) {
        this.entityNumber = entityNumber;
    }

    public String getPermItemId() {
        return permItemId;
    }

    public void setPermItemId(String permItemId) {
        this.permItemId = permItemId;
    }

    public Long getDataRuleId() {
        return dataRuleId;
    }

    public void setDataRuleId(Long dataRuleId) {
        this.dataRuleId = dataRuleId;
    }

    public String getDataRuleName() {
        return dataRuleName;
    }

    public void setDataRuleName(String dataRuleName) {
        this.dataRuleName = dataRuleName;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof NewDrPerm)) {
            return false;
        }
        NewDrPerm that = (NewDrPerm) o;
        return Objects.equals(appId, that.appId)
                && Objects.equals(entityNumber, that.entityNumber)
                && Objects.equals(permItemId, that.permItemId)
                && Objects.equals(dataRuleId, that.dataRuleId);
    }

    @Override
    public int hashCode() {
        return Objects.hash(appId, entityNumber, permItemId);
    }
}
