/* Stand-in for the platform (not part of the permission module): a page plugin; it holds its view.
   closedCallBack is where a form it opened reports back (CloseCallBack.invoke); it does nothing here. */
package kd.bos.form.plugin;

import kd.bos.form.IFormView;
import kd.bos.form.events.ClosedCallBackEvent;

public class AbstractFormPlugin {
    private IFormView view;

    public IFormView getView() {
        return view;
    }

    public void setView(IFormView view) {
        this.view = view;
    }

    public void closedCallBack(ClosedCallBackEvent e) {
    }
}
