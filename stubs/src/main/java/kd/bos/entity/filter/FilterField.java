// Stand-in for the host platform: a field a filter grid can filter on: where it lives (entity
// key, path), its property and caption, and the filter column it gives the grid.
package kd.bos.entity.filter;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicComplexProperty;
import kd.bos.entity.MainEntityType;

public class FilterField {

    private final IDataEntityProperty srcFieldProp;
    private final IDataEntityProperty fieldProp;
    private final IDataEntityProperty latestParent;
    private final String entityKey;
    private String fieldName;
    private String fullFieldName;
    private LocaleString caption;
    private String compareGroupID;
    private List<CompareType> compareTypes;

    /**
     * srcFieldProp is the field on the head or entry; fieldProp the property the path ends at
     * (srcFieldProp when null); latestParent the referencing property a path goes through
     * (e.g. the basedata of "customer.name"); fullFieldName the path from the head (derived when
     * null, e.g. "entryentity.customer.name").
     */
    public FilterField(MainEntityType entityType, IDataEntityProperty srcFieldProp, IDataEntityProperty fieldProp,
            IDataEntityProperty latestParent, String fullFieldName) {
        this.srcFieldProp = srcFieldProp;
        this.fieldProp = fieldProp != null ? fieldProp : srcFieldProp;
        this.latestParent = latestParent;
        String prefix = "";
        String key = entityType == null ? null : entityType.getName();
        IDataEntityType owner = srcFieldProp == null ? null : srcFieldProp.getParent();
        if (owner != null && owner != entityType && key != null && !key.equals(owner.getName())) {
            key = owner.getName();
            for (IDataEntityType t = owner; t != null && t != entityType && !t.getName().equals(entityType.getName());
                    t = t.getParent()) {
                prefix = t.getName() + "." + prefix;
            }
        }
        this.entityKey = key;
        String relative = srcFieldProp == null ? "" : srcFieldProp.getName();
        if (this.fieldProp != srcFieldProp && this.fieldProp != null) {
            relative = relative + "." + this.fieldProp.getName();
        }
        this.fullFieldName = fullFieldName != null ? fullFieldName : prefix + relative;
        this.fieldName = this.fullFieldName.startsWith(prefix) ? this.fullFieldName.substring(prefix.length())
                : this.fullFieldName;
    }

    public String getEntityKey() {
        return entityKey;
    }

    public String getFieldName() {
        return fieldName;
    }

    public void setFieldName(String fieldName) {
        this.fieldName = fieldName;
    }

    public String getFullFieldName() {
        return fullFieldName;
    }

    public void setFullFieldName(String fullFieldName) {
        this.fullFieldName = fullFieldName;
    }

    public LocaleString getCaption() {
        if (caption != null) {
            return caption;
        }
        String text = displayName(srcFieldProp);
        if (fieldProp != srcFieldProp && fieldProp != null) {
            text = text + "." + displayName(fieldProp);
        }
        return new LocaleString(text);
    }

    public void setCaption(LocaleString caption) {
        this.caption = caption;
    }

    public IDataEntityProperty getSrcFieldProp() {
        return srcFieldProp;
    }

    public String getSrcFieldKey() {
        return srcFieldProp == null ? null : srcFieldProp.getName();
    }

    public IDataEntityProperty getFieldProp() {
        return fieldProp;
    }

    public IDataEntityProperty getLatestParent() {
        return latestParent;
    }

    /** "basedata" when the field itself is a reference picked from a list, else null. */
    public String getBaseDataFilterControlType() {
        return fieldProp instanceof DynamicComplexProperty ? "basedata" : null;
    }

    /** The java.sql.Types code of the field's values. */
    public int getFieldType() {
        Class<?> c = fieldProp == null ? null : fieldProp.getPropertyType();
        if (c == null) {
            return 12;
        }
        if (String.class == c || ILocaleString.class.isAssignableFrom(c)) {
            return -9;
        }
        if (Long.class == c || long.class == c || DynamicObject.class.isAssignableFrom(c)) {
            return -5;
        }
        if (Integer.class == c || int.class == c) {
            return 4;
        }
        if (BigDecimal.class.isAssignableFrom(c)) {
            return 3;
        }
        if (Double.class == c || double.class == c) {
            return 8;
        }
        if (Date.class.isAssignableFrom(c)) {
            return 93;
        }
        if (Boolean.class == c || boolean.class == c) {
            return 16;
        }
        return 12;
    }

    public void setCompareGroupID(String compareGroupID) {
        this.compareGroupID = compareGroupID;
    }

    public void setCompareTypes(List<CompareType> compareTypes) {
        this.compareTypes = compareTypes;
    }

    /** The column the filter grid shows for this field. */
    public Map<String, Object> createFilterColumn() {
        List<CompareType> types = compareTypes != null ? new ArrayList<>(compareTypes) : defaultCompareTypes();
        Map<String, Object> column = new LinkedHashMap<>();
        column.put("entryEntity", entityKey);
        column.put("fieldName", fieldName);
        column.put("fieldCaption", getCaption().toString());
        column.put("fieldType", getFieldType());
        column.put("type", columnType());
        column.put("compareGroupID", compareGroupID != null ? compareGroupID : groups(types));
        column.put("compareTypes", types);
        return column;
    }

    private String columnType() {
        if (getBaseDataFilterControlType() != null) {
            return "basedata";
        }
        switch (getFieldType()) {
            case -9:
            case 12:
                return "text";
            case 93:
                return "datetime";
            case 16:
                return "checkbox";
            default:
                return "number";
        }
    }

    private List<CompareType> defaultCompareTypes() {
        List<CompareTypeEnum> list = new ArrayList<>();
        String type = columnType();
        if ("checkbox".equals(type)) {
            list.add(CompareTypeEnum.CHECKBOXEQUAL);
            list.add(CompareTypeEnum.CHECKBOXNOTEQUAL);
        } else if (isOrg()) {
            list.add(CompareTypeEnum.ORGEQUAL);
            list.add(CompareTypeEnum.ORGNOTEQUAL);
        } else {
            list.add(CompareTypeEnum.EQUAL);
            list.add(CompareTypeEnum.NOTEQUAL);
            if ("text".equals(type)) {
                list.add(CompareTypeEnum.LIKE);
            }
            if (!"datetime".equals(type)) {
                list.add(CompareTypeEnum.IN);
            }
            list.add(CompareTypeEnum.ISNULL);
            list.add(CompareTypeEnum.ISNOTNULL);
            if ("number".equals(type) || "datetime".equals(type)) {
                list.add(CompareTypeEnum.GREATER);
                list.add(CompareTypeEnum.GREATEROREQUAL);
                list.add(CompareTypeEnum.LESS);
                list.add(CompareTypeEnum.LESSOREQUAL);
                list.add(CompareTypeEnum.BETWEEN);
            }
            if ("datetime".equals(type)) {
                list.add(CompareTypeEnum.TODAY);
                list.add(CompareTypeEnum.YESTERDAY);
            }
        }
        list.add(CompareTypeEnum.FIELDEQUAL);
        List<CompareType> types = new ArrayList<>();
        for (CompareTypeEnum e : list) {
            types.add(e.toDto());
        }
        return types;
    }

    private boolean isOrg() {
        IDataEntityProperty ref = fieldProp instanceof DynamicComplexProperty ? fieldProp : latestParent;
        return ref instanceof DynamicComplexProperty && ((DynamicComplexProperty) ref).getComplexType() != null
                && "bos_org".equals(((DynamicComplexProperty) ref).getComplexType().getName());
    }

    private static String groups(List<CompareType> types) {
        Set<String> groups = new LinkedHashSet<>();
        for (CompareType t : types) {
            if (t instanceof CompareTypeDto) {
                groups.add(String.valueOf(((CompareTypeDto) t).getGroupId()));
            }
        }
        return String.join(",", groups);
    }

    private static String displayName(IDataEntityProperty p) {
        if (p == null) {
            return "";
        }
        LocaleString name = p.getDisplayName();
        return name != null && name.toString() != null ? name.toString() : p.getName();
    }

    @Override
    public String toString() {
        return fullFieldName;
    }
}
