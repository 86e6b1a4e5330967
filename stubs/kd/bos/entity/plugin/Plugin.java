// Stand-in for the host platform API (kd.bos); not the real host.
package kd.bos.entity.plugin;

public class Plugin {
    private String className;

    public Plugin() {
    }
    public Plugin(String className) {
        this.className = className;
    }
    public String getClassName() { return className; }
}
