// Stand-in for the host platform API (kd.bos); not the real host.
package kd.bos.form.field;

/** A multi-line text field editor. */
public class TextAreaEdit extends TextEdit {
    public TextAreaEdit() {
    }
    /**
     * Empty in this stub; the platform's editor moves the client's focus to this field.
     */
    public void setFocus(boolean focus) { }
}
