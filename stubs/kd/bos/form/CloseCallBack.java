/* Stand-in for the platform (not part of the permission module): whom to call back, under which action
   id, when a shown form closes. Whoever closes the form calls invoke with the returned data. */
package kd.bos.form;

import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;

public class CloseCallBack {
    private final AbstractFormPlugin plugin;
    private final String actionId;

    public CloseCallBack(AbstractFormPlugin plugin, String actionId) {
        this.plugin = plugin;
        this.actionId = actionId;
    }

    public AbstractFormPlugin getPlugin() {
        return plugin;
    }

    public String getActionId() {
        return actionId;
    }

    /** Hands the closed form's data to the plugin's closedCallBack. */
    public void invoke(Object returnData) {
        if (plugin != null) {
            plugin.closedCallBack(new ClosedCallBackEvent(plugin, actionId, returnData));
        }
    }
}
