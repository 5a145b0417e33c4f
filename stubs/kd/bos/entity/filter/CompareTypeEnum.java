/* Stand-in for the platform (not part of the permission module): the compare types a filter row can use,
   with their ids (the "compareType" of a saved row) and operators. The ids 17, 111 and 106 to 117 are the
   ones the permission module writes and reads; the others are the stand-in's own. */
package kd.bos.entity.filter;

public enum CompareTypeEnum {
    EQUAL("10", "=", "equals", 0, CompareInputType.TEXT),
    NOTEQUAL("11", "!=", "not equals", 0, CompareInputType.TEXT),
    GREATER("12", ">", "greater than", 0, CompareInputType.TEXT),
    GREATEROREQUAL("13", ">=", "greater than or equals", 0, CompareInputType.TEXT),
    LESS("14", "<", "less than", 0, CompareInputType.TEXT),
    LESSOREQUAL("15", "<=", "less than or equals", 0, CompareInputType.TEXT),
    CONTAINS("16", "like", "contains", 1, CompareInputType.TEXT),
    STARTSWITH("20", "like", "starts with", 1, CompareInputType.TEXT),
    ENDSWITH("21", "like", "ends with", 1, CompareInputType.TEXT),
    IN("17", "in", "in", 2, CompareInputType.TEXT),
    NOTIN("18", "not in", "not in", 2, CompareInputType.TEXT),
    ORGIN("111", "in", "in (organization)", 2, CompareInputType.INTEGER),
    ITEMCLASSIN("118", "in", "in (item class)", 2, CompareInputType.INTEGER),
    TODAY("25", "today", "today", 3, CompareInputType.NONE),
    CURRENTUSER("24", "=", "current user", 4, CompareInputType.NONE),
    MYCHARGEORG("106", "in", "organizations I am in charge of", 4, CompareInputType.NONE),
    MYCHARGEORGANDSUB("109", "in", "organizations I am in charge of and their subordinates", 4, CompareInputType.NONE),
    MYORG("112", "in", "my organizations", 4, CompareInputType.NONE),
    MYORGANDSUB("113", "in", "my organizations and their subordinates", 4, CompareInputType.NONE),
    MYCHARGEORGANDSUBWITHDISABLE("117", "in",
            "organizations I am in charge of and their subordinates, disabled ones included", 4, CompareInputType.NONE);

    private final String id;
    private final String operator;
    private final String text;
    private final int groupId;
    private final CompareInputType inputType;

    CompareTypeEnum(String id, String operator, String text, int groupId, CompareInputType inputType) {
        this.id = id;
        this.operator = operator;
        this.text = text;
        this.groupId = groupId;
        this.inputType = inputType;
    }

    public String getId() {
        return id;
    }

    public String getOperator() {
        return operator;
    }

    public int getGroupId() {
        return groupId;
    }

    public CompareInputType getInputType() {
        return inputType;
    }

    public String getText() {
        return text;
    }

    public static CompareTypeEnum getById(String id) {
        for (CompareTypeEnum e : values()) {
            if (e.id.equals(id)) {
                return e;
            }
        }
        return null;
    }
}
