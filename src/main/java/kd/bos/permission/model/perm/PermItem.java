/*
 * A permission item, on its own or as granted on an entity of an app.
 */
package kd.bos.permission.model.perm;

import java.io.Serializable;
import java.util.Objects;

/**
 * Identity is the app, the entity and the item id. The item number and name are only descriptive.
 */
public class PermItem implements Serializable {

    private static final long serialVersionUID = 1L;

    private String appId;
    private String entityNumber;
    private String permItemId;
    private String permItemNumber;
    private String permItemName;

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

    public String getPermItemNumber() {
        return permItemNumber;
    }

    public void setPermItemNumber(String permItemNumber) {
        this.permItemNumber = permItemNumber;
    }

    public String getPermItemName() {
        return permItemName;
    }

    public void setPermItemName(String permItemName) {
        this.permItemName = permItemName;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof PermItem)) {
            return false;
        }
        PermItem that = (PermItem) o;
        // For an item held on its own, app and entity are typically null. Because
        // Objects.equals(null, null) is true, two such items are equal whenever their ids match.
        // The same id granted under app "a1" is a different element from the bare item, since null
        // is not equal to "a1".
        return Objects.equals(appId, that.appId)
                && Objects.equals(entityNumber, that.entityNumber)
                && Objects.equals(permItemId, that.permItemId);
    }

    @Override
    public int hashCode() {
        // The hash covers exactly the fields that equals compares. Setting the number or name
        // after insertion into a set is harmless, but setting the app, the entity or the id is
        // not.
        return Objects.hash(appId, entityNumber, permItemId);
    }
}
