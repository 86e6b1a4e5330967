// Stand-in for the host platform API (kd.bos); not the real host.
package kd.bos.form.plugin;

public class AfterExportEntryEvent extends java.util.EventObject {
    private java.io.File file;

    public AfterExportEntryEvent() {
        super(new Object());
    }
    public AfterExportEntryEvent(Object source) {
        super(source == null ? new Object() : source);
    }
    /** The host's event after an entry export: the exported file, which the plug-in may rewrite. */
    public AfterExportEntryEvent(Object source, java.io.File file) {
        this(source);
        this.file = file;
    }
    public java.io.File getFile() { return file; }
}
