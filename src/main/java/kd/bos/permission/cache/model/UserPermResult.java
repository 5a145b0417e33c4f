/*
 * A user's function permissions (app id -> entity number -> permission item ids) together with
 * the number of seconds they stay valid, as PermCommonUtil.getUserPermInfo returns them.
 */
package kd.bos.permission.cache.model;

import java.io.Serializable;
import java.util.Map;
import java.util.Set;

public class UserPermResult implements Serializable {

    private static final long serialVersionUID = 1L;

    private Map<String, Map<String, Set<String>>> userPermInfoMap;
    private int remainExpireTime;

    public Map<String, Map<String, Set<String>>> getUserPermInfoMap() {
        return userPermInfoMap;
    }

    public void setUserPermInfoMap(Map<String, Map<String, Set<String>>> userPermInfoMap) {
        this.userPermInfoMap = userPermInfoMap;
    }

    public int getRemainExpireTime() {
        return remainExpireTime;
    }

    public void setRemainExpireTime(int remainExpireTime) {
        this.remainExpireTime = remainExpireTime;
    }
}
