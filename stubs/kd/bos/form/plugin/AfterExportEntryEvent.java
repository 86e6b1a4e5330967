// Stand-in for the host platform API (kd.bos); not the real host.
package kd.bos.form.plugin;

public class AfterExportEntryEvent extends java.util.EventObject {
    public AfterExportEntryEvent() {
        super(new Object());
    }
    public AfterExportEntryEvent(Object source) {
        super(source == null ? new Object() : source);
    }
    public java.io.File getFile() { return null; }
}
