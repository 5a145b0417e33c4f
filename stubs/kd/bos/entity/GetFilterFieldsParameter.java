/* Stand-in for the platform (not part of the permission module): what a filter grid asks for when it
   lists an entity's filter fields, and the extra compare types registered per field. */
package kd.bos.entity;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.entity.filter.CompareType;

public class GetFilterFieldsParameter {
    private final MainEntityType dataEntityType;
    private final boolean compatibleProductMode;
    private final Map<String, List<CompareType>> customCompareTypes = new LinkedHashMap<>();

    public GetFilterFieldsParameter(MainEntityType dataEntityType) {
        this(dataEntityType, false);
    }

    public GetFilterFieldsParameter(MainEntityType dataEntityType, boolean compatibleProductMode) {
        this.dataEntityType = dataEntityType;
        this.compatibleProductMode = compatibleProductMode;
    }

    public MainEntityType getDataEntityType() {
        return dataEntityType;
    }

    public boolean isbCompatibleProductMode() {
        return compatibleProductMode;
    }

    public void addCustomCompareTypes(String fieldKey, List<CompareType> types) {
        customCompareTypes.computeIfAbsent(fieldKey, k -> new ArrayList<>()).addAll(types);
    }

    public Map<String, List<CompareType>> getCustomCompareTypes() {
        return customCompareTypes;
    }
}
