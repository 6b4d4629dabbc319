// Stand-in for the host platform: the design metadata of an image control.
package kd.bos.metadata.form.control;

import java.util.Map;

import kd.bos.metadata.form.ControlAp;

public class ImageAp extends ControlAp {

    private String imageKey;

    public void setImageKey(String imageKey) {
        this.imageKey = imageKey;
    }

    @Override
    protected void addAttributes(Map<String, Object> map) {
        put(map, "imageKey", imageKey);
    }
}
