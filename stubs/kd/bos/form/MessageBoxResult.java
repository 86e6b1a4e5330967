// Stand-in for the host platform API (kd.bos); not the real host.
package kd.bos.form;

public enum MessageBoxResult {
    Yes, No, Cancel;
}
