// Stand-in for the host platform: the editor of a field of the model (the field named by the
// field key, else by the control key).
package kd.bos.form.field;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.control.Control;

public class FieldEdit extends Control {

    private String fieldKey;
    private String entryKey;
    private IDataModel model;

    public String getFieldKey() {
        return fieldKey != null ? fieldKey : getKey();
    }

    public void setFieldKey(String fieldKey) {
        this.fieldKey = fieldKey;
    }

    public void setEntryKey(String entryKey) {
        this.entryKey = entryKey;
    }

    public IDataModel getModel() {
        return model != null ? model : getView().getModel();
    }

    public void setModel(IDataModel model) {
        this.model = model;
    }

    /** The field's property in the model's type, or null. */
    public IDataEntityProperty getProperty() {
        return getModel().getDataEntityType().findProperty(getFieldKey());
    }
}
