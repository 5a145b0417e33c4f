/*
 * Permission levels of a user: whether any grant includes subordinates, and per function
 * (app@@entity@@item) the scopes (dimType@@dimId@@includeSub) it is granted on.
 */
package kd.bos.permission.model.perm;

import java.io.Serializable;
import java.util.Map;
import java.util.Set;

public class PermLevelHash implements Serializable {

    private static final long serialVersionUID = 1L;

    private boolean hasIncludeSub;
    private Map<String, Set<String>> funcDimMap;

    public PermLevelHash() {
    }

    public PermLevelHash(boolean hasIncludeSub, Map<String, Set<String>> funcDimMap) {
        this.hasIncludeSub = hasIncludeSub;
        this.funcDimMap = funcDimMap;
    }

    public boolean isHasIncludeSub() {
        return hasIncludeSub;
    }

    public void setHasIncludeSub(boolean hasIncludeSub) {
        this.hasIncludeSub = hasIncludeSub;
    }

    public Map<String, Set<String>> getFuncDimMap() {
        return funcDimMap;
    }

    public void setFuncDimMap(Map<String, Set<String>> funcDimMap) {
        this.funcDimMap = funcDimMap;
    }
}
