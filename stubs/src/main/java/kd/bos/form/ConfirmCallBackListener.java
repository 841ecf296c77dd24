// Stand-in for the Cosmic platform's ConfirmCallBackListener: hands the user's answer to a confirm to a plug-in.
package kd.bos.form;

import kd.bos.form.plugin.IFormPlugin;

public class ConfirmCallBackListener {

    private final String callBackId;
    private final IFormPlugin plugin;

    public ConfirmCallBackListener(String callBackId, IFormPlugin plugin) {
        this.callBackId = callBackId;
        this.plugin = plugin;
    }

    public String getCallBackId() {
        return callBackId;
    }

    public IFormPlugin getPlugin() {
        return plugin;
    }
}
