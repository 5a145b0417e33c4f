/* Stand-in for the platform (not part of the permission module): a filter row resolved against an
   entity: its field and compare type (null when they do not exist), values, brackets and the logic that
   joins it to the next row. */
package kd.bos.entity.filter;

import java.util.ArrayList;
import java.util.List;

public class FilterRow {
    /** How a row is joined to the next one. */
    public enum Logic {
        AND("and"), OR("or");

        private final String name;

        Logic(String name) {
            this.name = name;
        }

        public String getName() {
            return name;
        }
    }

    private final SimpleFilterRow source;
    private final FilterField filterField;
    private final CompareType compareType;
    private final List<String> value = new ArrayList<>();

    FilterRow(SimpleFilterRow source, FilterField filterField) {
        this.source = source;
        this.filterField = filterField;
        this.compareType = CompareType.get(source.getCompareType());
        for (FilterValue v : source.getValue()) {
            if (v != null && v.getValue() != null) {
                value.add(v.getValue());
            }
        }
    }

    SimpleFilterRow getSource() {
        return source;
    }

    public FilterField getFilterField() {
        return filterField;
    }

    public CompareType getCompareType() {
        return compareType;
    }

    public String getLeftBracket() {
        return source.getLeftBracket() == null ? "" : source.getLeftBracket().trim();
    }

    public String getRightBracket() {
        return source.getRightBracket() == null ? "" : source.getRightBracket().trim();
    }

    public List<String> getValue() {
        return value;
    }

    public Logic getLogic() {
        String logic = source.getLogic() == null ? "" : source.getLogic().trim();
        return "1".equals(logic) || "or".equalsIgnoreCase(logic) ? Logic.OR : Logic.AND;
    }
}
