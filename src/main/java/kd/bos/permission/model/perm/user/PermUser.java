/*
 * A user as user pickers list it: id, number and name.
 */
package kd.bos.permission.model.perm.user;

import java.io.Serializable;
import java.util.Objects;

public class PermUser implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * The id alone decides equals and hashCode, and it is mutable: changing it after the user is
     * put in a HashSet or used as a HashMap key leaves the entry in the wrong bucket.
     */
    private Long id;
    private String number;
    private String name;

    public PermUser() {
    }

    public PermUser(Long id, String number, String name) {
        this.id = id;
        this.number = number;
        this.name = name;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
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
     * Two users with the same id are equal even if number or name differ, and two users whose ids
     * are both null are equal as well.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // instanceof also admits subclasses and is false for null, so equals(null) returns false.
        if (!(o instanceof PermUser)) {
            return false;
        }
        PermUser that = (PermUser) o;
        return Objects.equals(id, that.id);
    }

    @Override
    public int hashCode() {
        // Hashes id only, matching equals; every user with a null id gets the same hash.
        return Objects.hash(id);
    }
}
