/* Stand-in for the host platform's form configuration: its plugins in order. */
package kd.bos.form;

import java.util.List;

import kd.bos.entity.plugin.Plugin;

public class FormConfig {
    private final List<Plugin> plugins;

    public FormConfig(List<Plugin> plugins) {
        this.plugins = plugins;
    }

    public List<Plugin> getPlugins() {
        return plugins;
    }
}
