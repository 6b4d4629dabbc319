// Stand-in for the host platform: the editor of a basedata field; it keeps its F7 listeners, and
// beforeF7Select() plays the user's F7 click (the picker list's parameter comes with the event).
package kd.bos.form.field;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.property.IBasedataField;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;

public class BasedataEdit extends FieldEdit {

    private final List<BeforeF7SelectListener> f7Listeners = new ArrayList<>();

    public void addBeforeF7SelectListener(BeforeF7SelectListener listener) {
        addOnce(f7Listeners, listener);
    }

    /** Stand-in only: the user clicks F7 on the field; the event tells whether it was cancelled. */
    public BeforeF7SelectEvent beforeF7Select() {
        IDataEntityProperty property = getProperty();
        ListShowParameter list = new ListShowParameter();
        if (property instanceof IBasedataField) {
            list.setBillFormId(((IBasedataField) property).getBaseEntityId());
        }
        list.setLookUp(true);
        list.setMultiSelect(property instanceof MulBasedataProp);
        BeforeF7SelectEvent evt = new BeforeF7SelectEvent(this, property, list);
        for (BeforeF7SelectListener l : new ArrayList<>(f7Listeners)) {
            l.beforeF7Select(evt);
        }
        return evt;
    }
}
