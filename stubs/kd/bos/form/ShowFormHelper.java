/* Stand-in for the platform (not part of the permission module): builds the parameter that opens the
   list of an entity (form id and bill form id are the entity number given). */
package kd.bos.form;

import kd.bos.list.ListShowParameter;

public final class ShowFormHelper {
    private ShowFormHelper() {
    }

    public static ListShowParameter createShowListForm(String formId, boolean isLookUp) {
        return createShowListForm(formId, isLookUp, 0, false);
    }

    public static ListShowParameter createShowListForm(String formId, boolean isLookUp, int f7Style, boolean showApproved) {
        ListShowParameter p = new ListShowParameter();
        p.setFormId(formId);
        p.setBillFormId(formId);
        p.setLookUp(isLookUp);
        p.setF7Style(f7Style);
        p.setShowApproved(showApproved);
        return p;
    }
}
