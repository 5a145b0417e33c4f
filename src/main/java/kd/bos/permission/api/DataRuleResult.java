/*
 * The data rules of one user on one entity, as PermCommonUtil turns them into a QFilter or a
 * script: a ready filter when no rule applies (noResultFilter), else the single rules and whether
 * the dimension (org) scope must be added.
 */
package kd.bos.permission.api;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import kd.bos.orm.query.QFilter;

public class DataRuleResult implements Serializable {

    private static final long serialVersionUID = 1L;

    private QFilter noResultFilter;
    private List<DataRuleSingleResult> singleResultList = new ArrayList<>(0);
    private boolean needDimCtrl;

    public QFilter getNoResultFilter() {
        return noResultFilter;
    }

    public void setNoResultFilter(QFilter noResultFilter) {
        this.noResultFilter = noResultFilter;
    }

    public List<DataRuleSingleResult> getSingleResultList() {
        return singleResultList;
    }

    public void setSingleResultList(List<DataRuleSingleResult> singleResultList) {
        this.singleResultList = singleResultList;
    }

    public boolean isNeedDimCtrl() {
        return needDimCtrl;
    }

    public void setNeedDimCtrl(boolean needDimCtrl) {
        this.needDimCtrl = needDimCtrl;
    }
}
