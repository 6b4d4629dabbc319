// Stand-in for the host platform: a field property; gives the filter fields a filter grid offers
// for it.
package kd.bos.entity.property;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.filter.FilterField;

public interface IFieldHandle {

    /** The filter field of this property, shown under the given field name. */
    default FilterField createFilterField(MainEntityType entityType, String fieldName) {
        FilterField field = new FilterField(entityType, (IDataEntityProperty) this, null, null, null);
        if (fieldName != null && !fieldName.equals(field.getFieldName())) {
            field.setFieldName(fieldName);
        }
        return field;
    }

    /** The filter fields of this property (a basedata field adds its referenced fields). */
    default List<FilterField> createFilterFields(MainEntityType entityType) {
        List<FilterField> fields = new ArrayList<>(1);
        fields.add(createFilterField(entityType, ((IDataEntityProperty) this).getName()));
        return fields;
    }
}
