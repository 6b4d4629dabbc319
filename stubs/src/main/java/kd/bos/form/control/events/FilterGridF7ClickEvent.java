// Stand-in for the host platform: an F7 click in a filter grid on a field; cancelling stops the
// picker.
package kd.bos.form.control.events;

import kd.bos.form.events.CancelEventArgs;

public class FilterGridF7ClickEvent extends CancelEventArgs {

    private static final long serialVersionUID = 1L;

    private final String fieldName;

    public FilterGridF7ClickEvent(Object source, String fieldName) {
        super(source);
        this.fieldName = fieldName;
    }

    public String getFieldName() {
        return fieldName;
    }
}
