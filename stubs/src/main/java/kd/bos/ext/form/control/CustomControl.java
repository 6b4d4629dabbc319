// Stand-in for the host platform: a custom client control; it holds the data sent to it.
package kd.bos.ext.form.control;

import kd.bos.form.control.Control;

public class CustomControl extends Control {

    private Object data;

    public void setData(Object data) {
        this.data = data;
    }

    /** Stand-in only: the data sent. */
    public Object getData() {
        return data;
    }
}
