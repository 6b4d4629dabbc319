// Stand-in for the host platform: the design metadata of a field column of an entry grid;
// buildRuntimeControl() makes the field's editor.
package kd.bos.metadata.form.control;

import java.util.Map;

import kd.bos.form.control.Control;
import kd.bos.form.field.TextEdit;
import kd.bos.metadata.entity.commonfield.TextField;
import kd.bos.metadata.form.ControlAp;

public class EntryFieldAp extends ControlAp {

    private String fieldId;
    private TextField field;

    public void setFieldId(String fieldId) {
        this.fieldId = fieldId;
    }

    public void setField(TextField field) {
        this.field = field;
    }

    /** The editor of the field, keyed by this column's key and bound to the field's key. */
    public Control buildRuntimeControl() {
        TextEdit edit = new TextEdit();
        edit.setKey(getKey());
        edit.setFieldKey(field != null ? field.getKey() : getKey());
        return edit;
    }

    @Override
    protected void addAttributes(Map<String, Object> map) {
        put(map, "fieldId", fieldId);
        put(map, "fieldKey", field == null ? null : field.getKey());
    }
}
