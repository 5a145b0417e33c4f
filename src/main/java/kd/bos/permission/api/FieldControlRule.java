/*
 * The field permission of a user on one entity: the fields the user can't read and can't write,
 * as plain field keys and as rule fields. Cached as JSON, so it is a bean whose property names are
 * read back from a map (id, canNotReadFields, canNotWriteFields, canNotReadRuleFields,
 * canNotWriteRuleFields). The collections start empty and mutable, since callers add to them.
 */
package kd.bos.permission.api;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class FieldControlRule implements Serializable {

    private static final long serialVersionUID = 1L;

    private String id;
    private String inheritMode;
    private Set<String> canNotReadFields = new HashSet<>(8);
    private Set<String> canNotWriteFields = new HashSet<>(8);
    private List<FieldControlRuleField> canNotReadRuleFields = new ArrayList<>(0);
    private List<FieldControlRuleField> canNotWriteRuleFields = new ArrayList<>(0);

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getInheritMode() {
        return inheritMode;
    }

    public void setInheritMode(String inheritMode) {
        this.inheritMode = inheritMode;
    }

    public Set<String> getCanNotReadFields() {
        return canNotReadFields;
    }

    public void setCanNotReadFields(Set<String> canNotReadFields) {
        this.canNotReadFields = canNotReadFields;
    }

    public Set<String> getCanNotWriteFields() {
        return canNotWriteFields;
    }

    public void setCanNotWriteFields(Set<String> canNotWriteFields) {
        this.canNotWriteFields = canNotWriteFields;
    }

    public List<FieldControlRuleField> getCanNotReadRuleFields() {
        return canNotReadRuleFields;
    }

    public void setCanNotReadRuleFields(List<FieldControlRuleField> canNotReadRuleFields) {
        this.canNotReadRuleFields = canNotReadRuleFields;
    }

    public List<FieldControlRuleField> getCanNotWriteRuleFields() {
        return canNotWriteRuleFields;
    }

    public void setCanNotWriteRuleFields(List<FieldControlRuleField> canNotWriteRuleFields) {
        this.canNotWriteRuleFields = canNotWriteRuleFields;
    }
}
