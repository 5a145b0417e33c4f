/* Stand-in for the platform (not part of the permission module): a report page. */
package kd.bos.mvc.report;

import kd.bos.form.FormShowParameter;
import kd.bos.form.FormView;

public class ReportView extends FormView {
    public ReportView() {
    }

    public ReportView(FormShowParameter formShowParameter) {
        super(formShowParameter);
    }
}
