/* Stand-in for the platform (not part of the permission module): a list column showing one field;
   visible by default (ListVisible.DEFAULT). */
package kd.bos.list;

import kd.bos.form.ListVisible;

public class ListColumn implements IListColumn {
    private final String listFieldKey;
    private int visible = ListVisible.DEFAULT.getVisible();

    public ListColumn(String listFieldKey) {
        this.listFieldKey = listFieldKey;
    }

    public String getListFieldKey() {
        return listFieldKey;
    }

    public int getVisible() {
        return visible;
    }

    public void setVisible(int visible) {
        this.visible = visible;
    }
}
