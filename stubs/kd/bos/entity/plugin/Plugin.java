/* Stand-in for the host platform's form plugin entry: its class name and type (1: a custom script plugin). */
package kd.bos.entity.plugin;

public class Plugin {
    private final String className;
    private final int type;

    public Plugin(String className, int type) {
        this.className = className;
        this.type = type;
    }

    public String getClassName() {
        return className;
    }

    public int getType() {
        return type;
    }
}
