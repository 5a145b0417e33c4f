/* Stand-in for the platform (not part of the permission module): which org views to fetch. */
package kd.bos.org.model;

import kd.bos.orm.query.QFilter;

public class BizViewQueryParam {
    private QFilter customFilter;

    public QFilter getCustomFilter() {
        return customFilter;
    }

    public void setCustomFilter(QFilter customFilter) {
        this.customFilter = customFilter;
    }
}
