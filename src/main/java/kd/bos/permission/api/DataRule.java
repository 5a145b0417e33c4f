/*
 * A data rule handed out when an operation rule (special data permission) applies: its id, name
 * and the filter-grid JSON of its condition.
 */
package kd.bos.permission.api;

import java.io.Serializable;

public class DataRule implements Serializable {

    private static final long serialVersionUID = 1L;

    private String id;
    private String name;
    private String filterConditionJson;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getFilterConditionJson() {
        return filterConditionJson;
    }

    public void setFilterConditionJson(String filterConditionJson) {
        this.filterConditionJson = filterConditionJson;
    }
}
