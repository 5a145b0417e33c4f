/* Stand-in for the platform (not part of the permission module): a filter on an entity as resolved rows. */
package kd.bos.entity.filter;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.MainEntityType;

public class FilterObject {
    private final MainEntityType dataType;
    private final boolean withEntries;
    private final List<FilterRow> filterRows = new ArrayList<>();

    /** An empty filter; withEntries tells whether entry fields may be filtered on. */
    public FilterObject(MainEntityType dataType, boolean withEntries) {
        this.dataType = dataType;
        this.withEntries = withEntries;
    }

    /** The rows of a saved filter resolved against the entity. */
    public FilterObject(MainEntityType dataType, FilterCondition condition) {
        this(dataType, true);
        if (condition != null) {
            for (SimpleFilterRow row : condition.getFilterRow()) {
                filterRows.add(new FilterRow(row, FilterField.create(dataType, row.getFieldName(), true)));
            }
        }
    }

    public MainEntityType getDataType() {
        return dataType;
    }

    public boolean isWithEntries() {
        return withEntries;
    }

    public List<FilterRow> getFilterRows() {
        return filterRows;
    }
}
