// Stand-in for the host platform API (kd.bos); not the real host.
package kd.bos.form.plugin;

/** Base of mobile form plug-ins (same callbacks as form plug-ins). */
public class AbstractMobFormPlugin extends AbstractFormPlugin {
    public AbstractMobFormPlugin() {
    }
}
