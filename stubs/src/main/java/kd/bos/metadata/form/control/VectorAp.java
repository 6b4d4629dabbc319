// Stand-in for the host platform: the design metadata of a vector icon.
package kd.bos.metadata.form.control;

import java.util.Map;

import kd.bos.metadata.form.ControlAp;

public class VectorAp extends ControlAp {

    private String fontClass;

    public void setfontClass(String fontClass) {
        this.fontClass = fontClass;
    }

    @Override
    protected void addAttributes(Map<String, Object> map) {
        put(map, "fontClass", fontClass);
    }
}
