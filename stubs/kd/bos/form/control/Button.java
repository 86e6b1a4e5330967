// Stand-in for the host platform API (kd.bos); not the real host.
package kd.bos.form.control;

import java.util.EventObject;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.ItemClickListener;

/**
 * A button: click() asks the click listeners' beforeClick (any may cancel), then calls their
 * click, then the item click listeners' itemClick with the button's key, then the button's operation.
 */
public class Button extends Control {
    private String operationKey;

    public Button() {
    }
    public void addClickListener(ClickListener listener) { addListener(ClickListener.class, listener); }
    public void addItemClickListener(ItemClickListener listener) { addListener(ItemClickListener.class, listener); }
    public void click() {
        BeforeClickEvent before = new BeforeClickEvent(this);
        for (ClickListener listener : getListeners(ClickListener.class)) {
            listener.beforeClick(before);
            if (before.isCancel()) {
                return;
            }
        }
        for (ClickListener listener : getListeners(ClickListener.class)) {
            listener.click(new EventObject(this));
        }
        for (ItemClickListener listener : getListeners(ItemClickListener.class)) {
            listener.itemClick(new ItemClickEvent(this, getKey()));
        }
        // as a click of the user, the button's operation runs then (its own, else the form file's)
        if (getView() instanceof kd.bos.mvc.form.FormView) {
            kd.bos.mvc.form.FormView view = (kd.bos.mvc.form.FormView) getView();
            String op = operationKey != null && !operationKey.isEmpty() ? operationKey
                    : view.getForm() != null ? view.getForm().operations.get(getKey()) : null;
            if (op != null && !view.isClosed()) {
                chatbi.host.Host.operate(view, op);
            }
        }
    }
    public String getOperationKey() { return operationKey; }
    public void setOperationKey(String operationKey) { this.operationKey = operationKey; }
}
