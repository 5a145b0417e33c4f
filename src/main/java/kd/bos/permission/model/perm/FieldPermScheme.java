/*
 * A field-permission scheme of a role, on an entity.
 */
package kd.bos.permission.model.perm;

import java.io.Serializable;
import java.util.Objects;

/**
 * A value object identified by its id together with its app, entity and sensitive flag.
 */
public class FieldPermScheme implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long id;
    private String appId;
    private String entityNumber;
    private String sensitive;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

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

    public String getSensitive() {
        return sensitive;
    }

    public void setSensitive(String sensitive) {
        this.sensitive = sensitive;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof FieldPermScheme)) {
            return false;
        }
        FieldPermScheme that = (FieldPermScheme) o;
        // The id takes part in equality. Two schemes with the same app, entity and sensitive value
        // but ids 1 and 2 are different, and so are a scheme whose id is null and a scheme that
        // has an id. Because id is a boxed Long, Objects.equals compares by value, not by
        // reference.
        return Objects.equals(id, that.id)
                && Objects.equals(appId, that.appId)
                && Objects.equals(entityNumber, that.entityNumber)
                && Objects.equals(sensitive, that.sensitive);
    }

    @Override
    public int hashCode() {
        // The hash uses the same four fields as equals. Do not change them while the object sits
        // in a HashSet.
        return Objects.hash(id, appId, entityNumber, sensitive);
    }
}
