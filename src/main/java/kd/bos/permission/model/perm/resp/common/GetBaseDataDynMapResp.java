/*
 * Base data loaded in one go, per kind: id -> object.
 */
package kd.bos.permission.model.perm.resp.common;

import java.io.Serializable;
import java.util.Map;
import kd.bos.dataentity.entity.DynamicObject;

/**
 * The seven maps are keyed by Object rather than by the id type of the matching request set, so a
 * lookup needs a key of the same class the map was filled with: a Long 5 and an Integer 5 are not
 * equal keys and miss each other.
 */
public class GetBaseDataDynMapResp implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Every map starts null and stays null for a kind that was never set, so a reader must check
     * for null before calling get on it.
     */
    private Map<Object, DynamicObject> admGrpDynMap;
    private Map<Object, DynamicObject> appDynMap;
    private Map<Object, DynamicObject> entDynMap;
    private Map<Object, DynamicObject> permItemDynMap;
    private Map<Object, DynamicObject> orgDynMap;
    private Map<Object, DynamicObject> userDynMap;
    private Map<Object, DynamicObject> comRoleDynMap;

    /**
     * Returns the map itself, so changes made through it change this response.
     */
    public Map<Object, DynamicObject> getAdmGrpDynMap() {
        return admGrpDynMap;
    }

    /**
     * Stores the caller's map without a copy; later changes by the caller show here too.
     */
    public void setAdmGrpDynMap(Map<Object, DynamicObject> admGrpDynMap) {
        this.admGrpDynMap = admGrpDynMap;
    }

    public Map<Object, DynamicObject> getAppDynMap() {
        return appDynMap;
    }

    public void setAppDynMap(Map<Object, DynamicObject> appDynMap) {
        this.appDynMap = appDynMap;
    }

    public Map<Object, DynamicObject> getEntDynMap() {
        return entDynMap;
    }

    public void setEntDynMap(Map<Object, DynamicObject> entDynMap) {
        this.entDynMap = entDynMap;
    }

    public Map<Object, DynamicObject> getPermItemDynMap() {
        return permItemDynMap;
    }

    public void setPermItemDynMap(Map<Object, DynamicObject> permItemDynMap) {
        this.permItemDynMap = permItemDynMap;
    }

    public Map<Object, DynamicObject> getOrgDynMap() {
        return orgDynMap;
    }

    public void setOrgDynMap(Map<Object, DynamicObject> orgDynMap) {
        this.orgDynMap = orgDynMap;
    }

    public Map<Object, DynamicObject> getUserDynMap() {
        return userDynMap;
    }

    public void setUserDynMap(Map<Object, DynamicObject> userDynMap) {
        this.userDynMap = userDynMap;
    }

    public Map<Object, DynamicObject> getComRoleDynMap() {
        return comRoleDynMap;
    }

    public void setComRoleDynMap(Map<Object, DynamicObject> comRoleDynMap) {
        this.comRoleDynMap = comRoleDynMap;
    }
}
