/* Stand-in for the platform (not part of the permission module): a page with no renderer. It records
   the forms it is asked to show, the notifications it shows, whether it was activated and the pages it
   sent its form action to. Open pages are found by page id (getViewNoPlugin) until they are closed. */
package kd.bos.form;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class FormView implements IFormView {
    private static final Map<String, IFormView> OPEN = new ConcurrentHashMap<>();

    /** A notification shown on the page: kind is "tip" or "success". */
    public record Message(String kind, String text) {
    }

    private final FormShowParameter formShowParameter;
    private final String pageId;
    private final PageCache pageCache = new PageCache();
    private final List<FormShowParameter> shownForms = new ArrayList<>();
    private final List<Message> messages = new ArrayList<>();
    private final List<IFormView> formActionTargets = new ArrayList<>();
    private boolean activated;

    public FormView() {
        this(new FormShowParameter());
    }

    /** Opens a page for the parameter; its page id is the parameter's, or a new one. */
    public FormView(FormShowParameter formShowParameter) {
        this.formShowParameter = formShowParameter;
        if (formShowParameter.getPageId() == null) {
            formShowParameter.setPageId(UUID.randomUUID().toString().replace("-", ""));
        }
        this.pageId = formShowParameter.getPageId();
        OPEN.put(pageId, this);
    }

    public void close() {
        OPEN.remove(pageId, this);
    }

    public FormShowParameter getFormShowParameter() {
        return formShowParameter;
    }

    public String getPageId() {
        return pageId;
    }

    /** Records the form; a parameter without a parent page gets this page as parent. */
    public void showForm(FormShowParameter parameter) {
        if (parameter.getParentPageId() == null) {
            parameter.setParentPageId(pageId);
        }
        shownForms.add(parameter);
    }

    public void showTipNotification(String message) {
        messages.add(new Message("tip", message));
    }

    public void showSuccessNotification(String message) {
        messages.add(new Message("success", message));
    }

    public PageCache getPageCache() {
        return pageCache;
    }

    public IFormView getViewNoPlugin(String pageId) {
        return pageId == null ? null : OPEN.get(pageId);
    }

    public void activate() {
        activated = true;
    }

    public void sendFormAction(IFormView target) {
        formActionTargets.add(target);
    }

    public List<FormShowParameter> getShownForms() {
        return shownForms;
    }

    public List<Message> getMessages() {
        return messages;
    }

    public boolean isActivated() {
        return activated;
    }

    public List<IFormView> getFormActionTargets() {
        return formActionTargets;
    }
}
