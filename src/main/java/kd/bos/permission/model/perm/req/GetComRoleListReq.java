/*
 * Which common roles to list (ids, name and number patterns, dimension type, enabled) and which of
 * their sections (ComRoleContentEnum types) to fill.
 */
package kd.bos.permission.model.perm.req;

import java.io.Serializable;
import java.util.HashSet;
import java.util.Set;

public class GetComRoleListReq implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * The role id set starts as null, while queryRangeSet below starts as an empty set.
     */
    private Set<String> comRoleIdSet;
    private String name;
    private String number;
    private String dimTypeId;
    /**
     * This flag is a primitive, so it cannot be left unset. A request built without setEnable
     * carries false.
     */
    private boolean enable;
    /**
     * The range set starts as an empty HashSet, so the getter returns a non-null set unless a
     * caller passes null to the setter. The getter hands back this same live set, so adding to the
     * result changes the request.
     */
    private Set<String> queryRangeSet = new HashSet<>(8);

    public Set<String> getComRoleIdSet() {
        return comRoleIdSet;
    }

    public void setComRoleIdSet(Set<String> comRoleIdSet) {
        this.comRoleIdSet = comRoleIdSet;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getDimTypeId() {
        return dimTypeId;
    }

    public void setDimTypeId(String dimTypeId) {
        this.dimTypeId = dimTypeId;
    }

    public boolean isEnable() {
        return enable;
    }

    public void setEnable(boolean enable) {
        this.enable = enable;
    }

    public Set<String> getQueryRangeSet() {
        return queryRangeSet;
    }

    public void setQueryRangeSet(Set<String> queryRangeSet) {
        this.queryRangeSet = queryRangeSet;
    }
}
