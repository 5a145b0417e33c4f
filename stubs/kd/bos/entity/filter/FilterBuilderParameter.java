/* Stand-in for the platform (not part of the permission module): what a FilterBuilder works on. With
   needParse off the builder only checks the filter and builds nothing. */
package kd.bos.entity.filter;

import kd.bos.entity.MainEntityType;

public class FilterBuilderParameter {
    private final MainEntityType entityType;
    private final FilterCondition filterCondition;
    private boolean needParse = true;

    public FilterBuilderParameter(MainEntityType entityType, FilterCondition filterCondition) {
        this.entityType = entityType;
        this.filterCondition = filterCondition;
    }

    public MainEntityType getEntityType() {
        return entityType;
    }

    public FilterCondition getFilterCondition() {
        return filterCondition;
    }

    public boolean isNeedParse() {
        return needParse;
    }

    public void setNeedParse(boolean needParse) {
        this.needParse = needParse;
    }
}
