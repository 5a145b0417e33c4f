/* Stand-in for the platform (not part of the permission module): a filter grid; it keeps the custom
   compare types added per field. */
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.entity.filter.CompareType;

public class FilterGrid {
    private final Map<String, List<CompareType>> customCompareTypes = new LinkedHashMap<>();

    public void addCustomCompareTypes(String fieldKey, List<CompareType> types) {
        customCompareTypes.computeIfAbsent(fieldKey, k -> new ArrayList<>()).addAll(types);
    }

    public Map<String, List<CompareType>> getCustomCompareTypes() {
        return customCompareTypes;
    }
}
