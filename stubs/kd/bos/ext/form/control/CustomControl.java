// Stand-in for the host platform API (kd.bos); not the real host.
package kd.bos.ext.form.control;

import kd.bos.form.control.Control;

/** A custom (client-side) control: keeps the data last sent to it. */
public class CustomControl extends Control {
    private Object data;

    public CustomControl() {
    }
    public Object getData() { return data; }
    /**
     * Only keeps the data, where the platform's control sends it to the client.
     */
    public void setData(Object data) { this.data = data; }

    @Override
    public String toString() {
        return "data " + (data == null ? null : com.alibaba.fastjson.JSON.toJSONString(data));
    }
}
