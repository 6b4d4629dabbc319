// Stand-in for the host platform: an upload: the temporary file urls; cancelling stops it.
package kd.bos.form.control.events;

import kd.bos.form.events.CancelEventArgs;

public class UploadEvent extends CancelEventArgs {

    private static final long serialVersionUID = 1L;

    private final Object[] urls;

    public UploadEvent(Object source, Object[] urls) {
        super(source);
        this.urls = urls;
    }

    public Object[] getUrls() {
        return urls;
    }
}
