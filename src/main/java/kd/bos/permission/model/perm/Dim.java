/*
 * A dimension object (e.g. an org): id, number and name.
 */
package kd.bos.permission.model.perm;

import java.io.Serializable;
import java.util.Objects;

public class Dim implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * A boxed Long that equals compares with Objects.equals, which calls Long.equals and so
     * matches by value, not by reference: two Dim objects whose dimId is 100 in separate Long
     * instances are equal.
     */
    private Long dimId;
    private String dimNumber;
    private String dimName;

    public Long getDimId() {
        return dimId;
    }

    public void setDimId(Long dimId) {
        this.dimId = dimId;
    }

    public String getDimNumber() {
        return dimNumber;
    }

    public void setDimNumber(String dimNumber) {
        this.dimNumber = dimNumber;
    }

    public String getDimName() {
        return dimName;
    }

    public void setDimName(String dimName) {
        this.dimName = dimName;
    }

    /**
     * Only dimId counts; dimNumber and dimName are ignored, and two dims whose dimId is null are
     * equal.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof Dim)) {
            return false;
        }
        Dim that = (Dim) o;
        return Objects.equals(dimId, that.dimId);
    }

    @Override
    public int hashCode() {
        return Objects.hash(dimId);
    }
}
