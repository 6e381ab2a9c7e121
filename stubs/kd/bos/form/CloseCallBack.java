// Stand-in of the host platform's API (kd.bos), for building and running fi-aef without the host.
package kd.bos.form;

/** Callback to a plug-in of the parent when a shown form closes. */
public class CloseCallBack {
    private final Object plugin;
    private final String actionId;

    public CloseCallBack(Object plugin, String actionId) {
        this.plugin = plugin;
        this.actionId = actionId;
    }

    public Object getPlugin() {
        return plugin;
    }

    public String getActionId() {
        return actionId;
    }
}
