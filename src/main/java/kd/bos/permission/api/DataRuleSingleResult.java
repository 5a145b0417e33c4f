/*
 * One data rule inside a DataRuleResult: its filter-grid JSON, whether it covers everything, and
 * the dimension objects it applies to (id -> include subordinates).
 */
package kd.bos.permission.api;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class DataRuleSingleResult implements Serializable {

    private static final long serialVersionUID = 1L;

    private String filterJson;
    private boolean allRangeFlag;
    private Map<Long, Boolean> dimObjIncludeSubInfo = new HashMap<>(0);

    public String getFilterJson() {
        return filterJson;
    }

    public void setFilterJson(String filterJson) {
        this.filterJson = filterJson;
    }

    public boolean isAllRangeFlag() {
        return allRangeFlag;
    }

    public void setAllRangeFlag(boolean allRangeFlag) {
        this.allRangeFlag = allRangeFlag;
    }

    public Map<Long, Boolean> getDimObjIncludeSubInfo() {
        return dimObjIncludeSubInfo;
    }

    public void setDimObjIncludeSubInfo(Map<Long, Boolean> dimObjIncludeSubInfo) {
        this.dimObjIncludeSubInfo = dimObjIncludeSubInfo;
    }
}
