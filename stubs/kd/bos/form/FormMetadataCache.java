// Stand-in for the host platform API (kd.bos); not the real host.
package kd.bos.form;

public class FormMetadataCache {
    public FormMetadataCache() {
    }
    public static FormConfig getListFormConfig(String a0) { return null; }
}
