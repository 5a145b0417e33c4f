/* Stand-in for the platform (not part of the permission module): one runtime menu of an app
   (a row of t_meta_menuruntime). */
package kd.bos.entity;

public class AppMenuInfo {
    private final String id;
    private final String formId;

    public AppMenuInfo(String id, String formId) {
        this.id = id;
        this.formId = formId;
    }

    public String getId() {
        return id;
    }

    /** The form number the menu opens; empty when the menu opens no form. */
    public String getFormId() {
        return formId;
    }
}
