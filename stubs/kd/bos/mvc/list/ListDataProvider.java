/* Stand-in for the platform (not part of the permission module): supplies a list's rows page by page.
   It holds the rows it is given (setData); getData(start, limit) returns the rows from start on, at
   most limit of them (limit <= 0: all) - the held collection itself when the page covers all of it,
   else a copy of the same collection type holding the page. */
package kd.bos.mvc.list;

import kd.bos.dataentity.entity.DynamicObjectCollection;

public class ListDataProvider {
    private DynamicObjectCollection data;

    public void setData(DynamicObjectCollection data) {
        this.data = data;
    }

    public DynamicObjectCollection getData(int start, int limit) {
        if (data == null) {
            return null;
        }
        int from = Math.min(Math.max(start, 0), data.size());
        int to = limit <= 0 ? data.size() : (int) Math.min((long) from + limit, data.size());
        if (from == 0 && to == data.size()) {
            return data;
        }
        DynamicObjectCollection page = (DynamicObjectCollection) data.clone();
        page.clear();
        page.addAll(data.subList(from, to));
        return page;
    }
}
