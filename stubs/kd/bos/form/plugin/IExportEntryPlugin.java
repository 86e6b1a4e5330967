// Stand-in for the host platform API (kd.bos); not the real host.
package kd.bos.form.plugin;

public interface IExportEntryPlugin {
    default void afterExportEntry(AfterExportEntryEvent e) { }
}
