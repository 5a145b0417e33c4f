/*
 * A field-permission scheme assigned to a user, on an entity and a dimension object.
 */
package kd.bos.permission.model.perm;

import java.io.Serializable;
import java.util.Objects;

/**
 * The id and dimId are primitive longs that default to 0 until set, while includeSub is kept as a
 * String here (unlike the Boolean in UserDimFieldPerm).
 */
public class UserFieldPermScheme implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * An id that was never set reads as 0, not null. Two schemes built without setId therefore
     * share id 0 and are told apart only by their other fields.
     */
    private long id;
    private Long userId;
    private String userNumber;
    private String userName;
    private String number;
    private String appId;
    private String entityNumber;
    private String dimType;
    private long dimId;
    private String includeSub;
    private String sensitive;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public Long getUserId() {
        return userId;
    }

    public void setUserId(Long userId) {
        this.userId = userId;
    }

    public String getUserNumber() {
        return userNumber;
    }

    public void setUserNumber(String userNumber) {
        this.userNumber = userNumber;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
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

    public String getDimType() {
        return dimType;
    }

    public void setDimType(String dimType) {
        this.dimType = dimType;
    }

    public long getDimId() {
        return dimId;
    }

    public void setDimId(long dimId) {
        this.dimId = dimId;
    }

    public String getIncludeSub() {
        return includeSub;
    }

    public void setIncludeSub(String includeSub) {
        this.includeSub = includeSub;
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
        if (!(o instanceof UserFieldPermScheme)) {
            return false;
        }
        UserFieldPermScheme that = (UserFieldPermScheme) o;
        // Equality covers every field, including the display-only userNumber and userName. For
        // example, the same scheme loaded once with the user name "A" and once after a rename to
        // "B" counts as two different objects. The two primitive fields are compared with ==, and
        // the rest are compared with Objects.equals.
        return id == that.id
                && Objects.equals(userId, that.userId)
                && Objects.equals(userNumber, that.userNumber)
                && Objects.equals(userName, that.userName)
                && Objects.equals(number, that.number)
                && Objects.equals(appId, that.appId)
                && Objects.equals(entityNumber, that.entityNumber)
                && Objects.equals(dimType, that.dimType)
                && dimId == that.dimId
                && Objects.equals(includeSub, that.includeSub)
                && Objects.equals(sensitive, that.sensitive);
    }

    @Override
    public int hashCode() {
        // Objects.hash boxes id and dimId and hashes all eleven fields, which keeps the contract
        // with equals. A setter called on an element inside a HashSet, even setUserName, makes it
        // unfindable there.
        return Objects.hash(id, userId, userNumber, userName, number, appId, entityNumber, dimType, dimId, includeSub, sensitive);
    }
}
