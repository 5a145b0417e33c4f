/* Stand-in for the platform (not part of the permission module): a compare type offered in a filter grid,
   either one of CompareTypeEnum or a custom one made with createContant. */
package kd.bos.entity.filter;

import java.util.Objects;

import kd.bos.dataentity.entity.LocaleString;

public class CompareType {
    private final String id;
    private final LocaleString name;
    private final String operator;
    private final boolean hasValue;
    private final CompareInputType inputType;
    private final int groupId;

    private CompareType(String id, LocaleString name, String operator, boolean hasValue, CompareInputType inputType,
            int groupId) {
        this.id = id;
        this.name = name;
        this.operator = operator;
        this.hasValue = hasValue;
        this.inputType = inputType;
        this.groupId = groupId;
    }

    /** A custom compare type; a blank operator marks one that has to be rewritten before a filter is built. */
    public static CompareType createContant(String id, LocaleString name, String operator, boolean hasValue,
            CompareInputType inputType) {
        return new CompareType(id, name, operator, hasValue, inputType, 0);
    }

    /** The compare type with the given id, or null when no such type exists. */
    public static CompareType get(String id) {
        CompareTypeEnum e = CompareTypeEnum.getById(id);
        if (e == null) {
            return null;
        }
        return new CompareType(e.getId(), new LocaleString(e.getText()), e.getOperator(),
                e.getInputType() != CompareInputType.NONE, e.getInputType(), e.getGroupId());
    }

    public String getId() {
        return id;
    }

    public LocaleString getName() {
        return name;
    }

    public String getOperator() {
        return operator;
    }

    public boolean isHasValue() {
        return hasValue;
    }

    public CompareInputType getInputType() {
        return inputType;
    }

    public int getGroupId() {
        return groupId;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof CompareType && Objects.equals(id, ((CompareType) o).id);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(id);
    }
}
