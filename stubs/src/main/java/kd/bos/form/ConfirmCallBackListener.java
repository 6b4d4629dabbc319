// Stand-in for the host platform: which plug-in (by plug-in name) gets the answer of a confirm
// box, and under which callback id.
package kd.bos.form;

import kd.bos.form.plugin.AbstractFormPlugin;

public class ConfirmCallBackListener {

    private final String callBackId;
    private final String pluginName;

    public ConfirmCallBackListener(String callBackId, AbstractFormPlugin plugin) {
        this(callBackId, plugin.getPluginName());
    }

    public ConfirmCallBackListener(String callBackId, String pluginName) {
        this.callBackId = callBackId;
        this.pluginName = pluginName;
    }

    public String getCallBackId() {
        return callBackId;
    }

    public String getPluginName() {
        return pluginName;
    }
}
