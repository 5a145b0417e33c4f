/* Stand-in for the platform (not part of the permission module): a page as the module sees it. The
   stand-in implementation is FormView, which records what it is asked to do. */
package kd.bos.form;

public interface IFormView {
    FormShowParameter getFormShowParameter();

    String getPageId();

    void showForm(FormShowParameter parameter);

    void showTipNotification(String message);

    void showSuccessNotification(String message);

    PageCache getPageCache();

    /** The open page with this id, or null. */
    IFormView getViewNoPlugin(String pageId);

    void activate();

    void sendFormAction(IFormView target);
}
