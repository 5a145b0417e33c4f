/* Stand-in for the platform (not part of the permission module): a list page; counts its refreshes. */
package kd.bos.mvc.list;

import kd.bos.form.FormShowParameter;
import kd.bos.form.FormView;

public class ListView extends FormView {
    private int refreshCount;

    public ListView() {
    }

    public ListView(FormShowParameter formShowParameter) {
        super(formShowParameter);
    }

    public void refresh() {
        refreshCount++;
    }

    public int getRefreshCount() {
        return refreshCount;
    }
}
