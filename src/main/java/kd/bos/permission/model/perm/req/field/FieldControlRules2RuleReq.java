/*
 * Input for turning FieldControlRules into a rule per row: the rows, the rules, the main org
 * field, the dimension and the field holding the data dimension.
 */
package kd.bos.permission.model.perm.req.field;

import java.io.Serializable;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.permission.api.FieldControlRules;

/**
 * Holds the rows and the rules object by reference. Serializing this request through its
 * Serializable interface also needs DynamicObjectCollection and FieldControlRules to be
 * serializable; otherwise writing it fails with NotSerializableException.
 */
public class FieldControlRules2RuleReq implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * The rows themselves, not a copy, so changes made through the collection after setDoc are
     * seen by whoever reads the request.
     */
    private DynamicObjectCollection doc;
    private FieldControlRules fieldControlRules;
    /**
     * mainOrg, dimension and dataDimensionField are plain strings with no check at all; each stays
     * null until its setter runs.
     */
    private String mainOrg;
    private String dimension;
    private String dataDimensionField;

    public DynamicObjectCollection getDoc() {
        return doc;
    }

    public void setDoc(DynamicObjectCollection doc) {
        this.doc = doc;
    }

    public FieldControlRules getFieldControlRules() {
        return fieldControlRules;
    }

    public void setFieldControlRules(FieldControlRules fieldControlRules) {
        this.fieldControlRules = fieldControlRules;
    }

    public String getMainOrg() {
        return mainOrg;
    }

    public void setMainOrg(String mainOrg) {
        this.mainOrg = mainOrg;
    }

    public String getDimension() {
        return dimension;
    }

    public void setDimension(String dimension) {
        this.dimension = dimension;
    }

    public String getDataDimensionField() {
        return dataDimensionField;
    }

    public void setDataDimensionField(String dataDimensionField) {
        this.dataDimensionField = dataDimensionField;
    }
}
