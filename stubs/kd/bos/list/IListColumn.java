/* Stand-in for the platform (not part of the permission module): a list column (see ListColumn). */
package kd.bos.list;

public interface IListColumn {
    String getListFieldKey();

    int getVisible();

    void setVisible(int visible);
}
