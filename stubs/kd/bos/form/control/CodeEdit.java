// Stand-in for the host platform API (kd.bos); not the real host.
package kd.bos.form.control;

import kd.bos.form.field.events.CodeEditListener;

/** A code editor: keeps its text. */
public class CodeEdit extends Control {
    private String text;

    public CodeEdit() {
    }
    public void addCustomHintsListerner(CodeEditListener listener) { addListener(CodeEditListener.class, listener); }
    public String getText() { return text; }
    public void setText(String text) { this.text = text; }

    @Override
    public String toString() {
        return "text " + text;
    }
}
