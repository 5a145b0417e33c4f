/*
 * All field-control rules of a user on one entity, one per dimension object. Also what a custom
 * field-permission service returns.
 */
package kd.bos.permission.api;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class FieldControlRules implements Serializable {

    private static final long serialVersionUID = 1L;

    private List<FieldControlRuleDto> fieldControlRuleDtos = new ArrayList<>(8);

    public List<FieldControlRuleDto> getFieldControlRuleDtos() {
        return fieldControlRuleDtos;
    }

    public void setFieldControlRuleDtos(List<FieldControlRuleDto> fieldControlRuleDtos) {
        this.fieldControlRuleDtos = fieldControlRuleDtos;
    }
}
