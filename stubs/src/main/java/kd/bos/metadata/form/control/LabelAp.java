// Stand-in for the host platform: the design metadata of a label (its text is its name).
package kd.bos.metadata.form.control;

import java.util.Map;

import kd.bos.metadata.form.ControlAp;

public class LabelAp extends ControlAp {

    private int fontSize;
    private String foreColor;

    public void setFontSize(int fontSize) {
        this.fontSize = fontSize;
    }

    public void setForeColor(String foreColor) {
        this.foreColor = foreColor;
    }

    @Override
    protected void addAttributes(Map<String, Object> map) {
        map.put("fontSize", fontSize);
        put(map, "foreColor", foreColor);
    }
}
