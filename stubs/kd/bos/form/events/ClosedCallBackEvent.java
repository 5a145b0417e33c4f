/* Stand-in for the platform (not part of the permission module): a shown form has closed; carries the
   action id of its close callback and the data it returned. */
package kd.bos.form.events;

public class ClosedCallBackEvent {
    private final Object source;
    private final String actionId;
    private final Object returnData;

    public ClosedCallBackEvent(Object source, String actionId, Object returnData) {
        this.source = source;
        this.actionId = actionId;
        this.returnData = returnData;
    }

    public Object getSource() {
        return source;
    }

    public String getActionId() {
        return actionId;
    }

    public Object getReturnData() {
        return returnData;
    }
}
