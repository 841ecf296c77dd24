// Stand-in for the Cosmic platform's FormViewPluginProxy: the plug-ins of a view, found by class name.
package kd.bos.form.plugin;

import java.util.ArrayList;
import java.util.List;

public class FormViewPluginProxy {

    private final List<IFormPlugin> plugIns = new ArrayList<>();

    public List<IFormPlugin> getPlugIns() {
        return plugIns;
    }

    public void registerPlugIn(IFormPlugin plugin) {
        plugIns.add(plugin);
    }

    public IFormPlugin getPlugin(String className) {
        for (IFormPlugin plugin : plugIns) {
            if (plugin.getClass().getName().equals(className)) {
                return plugin;
            }
        }
        return null;
    }
}
