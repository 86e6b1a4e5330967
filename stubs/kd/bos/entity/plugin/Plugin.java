// Stand-in for the host platform API (kd.bos); not the real host.
package kd.bos.entity.plugin;

public class Plugin {
    public Plugin() {
    }
    public String getClassName() { return null; }
}
