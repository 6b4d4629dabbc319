// Stand-in for the host platform: a toolbar; it keeps its upload listeners, and upload() plays a
// user's upload (upload, then afterUpload unless cancelled).
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.control.events.UploadListener;

public class Toolbar extends Control {

    private final List<UploadListener> uploadListeners = new ArrayList<>();

    public void addUploadListener(UploadListener listener) {
        addOnce(uploadListeners, listener);
    }

    /** Stand-in only: the user uploads files, given by their temporary file urls. */
    public void upload(Object... urls) {
        UploadEvent evt = new UploadEvent(this, urls);
        for (UploadListener l : new ArrayList<>(uploadListeners)) {
            l.upload(evt);
        }
        if (evt.isCancel()) {
            return;
        }
        for (UploadListener l : new ArrayList<>(uploadListeners)) {
            l.afterUpload(evt);
        }
    }
}
