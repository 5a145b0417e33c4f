/*
 * A common-role group.
 */
package kd.bos.permission.model.perm;

import java.io.Serializable;
import java.util.Objects;

public class ComRoleGroup implements Serializable {

    private static final long serialVersionUID = 1L;

    private String id;
    private String number;
    private String name;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * Groups are equal when their ids are equal, whatever their number and name; a null id equals
     * another null id.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof ComRoleGroup)) {
            return false;
        }
        ComRoleGroup that = (ComRoleGroup) o;
        return Objects.equals(id, that.id);
    }

    /**
     * Hashes id alone to agree with equals, so id must not change while a group sits in a HashSet
     * or serves as a HashMap key.
     */
    @Override
    public int hashCode() {
        return Objects.hash(id);
    }
}
