// Stand-in for the host platform: the parent plug-in and action id told when a child closes.
package kd.bos.form;

import kd.bos.form.plugin.AbstractFormPlugin;

public class CloseCallBack {

    public final AbstractFormPlugin plugin;
    public final String actionId;

    public CloseCallBack(AbstractFormPlugin plugin, String actionId) {
        this.plugin = plugin;
        this.actionId = actionId;
    }
}
