// Stand-in for the host platform: builds the filter fields / filter-grid columns of an entity type
// from its fields, and compare-type lists.
package kd.bos.entity;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.filter.CompareType;
import kd.bos.entity.filter.CompareTypeDto;
import kd.bos.entity.filter.FilterField;
import kd.bos.entity.property.IFieldHandle;
import kd.bos.entity.property.TextProp;

public class EntityTypeUtil {

    /** The filter fields of the head's fields, then (unless onlyMain) of each entry's fields. */
    public List<FilterField> getFilterFields(MainEntityType entityType, boolean onlyMain) {
        List<FilterField> fields = new ArrayList<>();
        for (EntityType entity : entityType.getAllEntities().values()) {
            if (onlyMain && entity != entityType) {
                continue;
            }
            for (IDataEntityProperty p : entity.getFields().values()) {
                fields.addAll(((IFieldHandle) p).createFilterFields(entityType));
            }
        }
        return fields;
    }

    /** The filter-grid columns of getFilterFields. */
    public List<Map<String, Object>> getFilterColumns(MainEntityType entityType, boolean onlyMain) {
        List<Map<String, Object>> columns = new ArrayList<>();
        for (FilterField field : getFilterFields(entityType, onlyMain)) {
            columns.add(field.createFilterColumn());
        }
        return columns;
    }

    /**
     * The given compare types, plus (if common) those every plain field offers; field-to-field
     * compare types are kept only if fieldCompare.
     */
    @SuppressWarnings("unchecked")
    public static List<CompareType> setCompareTypes(List<CompareType> compareTypes, boolean common,
            boolean fieldCompare) {
        List<CompareType> result = new ArrayList<>(compareTypes);
        if (common) {
            TextProp anyField = new TextProp();
            anyField.setName("field");
            FilterField field = new FilterField(null, anyField, null, null, null);
            result.addAll((List<CompareType>) field.createFilterColumn().get("compareTypes"));
        }
        if (!fieldCompare) {
            Iterator<CompareType> it = result.iterator();
            while (it.hasNext()) {
                CompareType t = it.next();
                if (t instanceof CompareTypeDto && ((CompareTypeDto) t).isFieldCompare()) {
                    it.remove();
                }
            }
        }
        return result;
    }
}
