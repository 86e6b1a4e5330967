// Stand-in for the host platform API (kd.bos); not the real host.
package kd.bos.form.control;

import kd.bos.form.control.events.ClickListener;

/** A label: keeps the text set on it. */
public class Label extends Control {
    private String text;

    public Label() {
    }
    public void addClickListener(ClickListener listener) { addListener(ClickListener.class, listener); }
    public String getText() { return text; }
    public void setText(String text) { this.text = text; }

    @Override
    public String toString() {
        return "text " + text;
    }
}
