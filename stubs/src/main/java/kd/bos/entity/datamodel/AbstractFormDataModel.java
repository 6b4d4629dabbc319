// Stand-in for the host platform: the data model of a stand-in form over one DynamicObject;
// setValue raises propertyChanged (not between beginInit and endInit, nor for an equal value).
package kd.bos.entity.datamodel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Consumer;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicComplexProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.IBasedataField;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.MuliLangTextProp;
import kd.bos.entity.property.TextProp;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * Entry fields are found through the entries of the type; a field not found is a head field, or,
 * when a row is given, a field of the entry last worked on (a type accepts fields on first use).
 */
public abstract class AbstractFormDataModel implements IDataModel {

    private final DynamicObject data;
    private final Map<String, Integer> currentRows = new HashMap<>();
    private final List<IDataModelChangeListener> listeners = new ArrayList<>();
    private int initDepth;
    private boolean dataChanged;
    private String lastEntry;

    protected AbstractFormDataModel(DynamicObject data) {
        this.data = data;
    }

    @Override
    public DynamicObject getDataEntity() {
        return data;
    }

    @Override
    public MainEntityType getDataEntityType() {
        return (MainEntityType) data.getDataEntityType();
    }

    @Override
    public Object getValue(String key) {
        return getValue(key, -1);
    }

    @Override
    public Object getValue(String key, int row) {
        List<String> path = fieldPath(key, row >= 0);
        if (path.isEmpty()) {
            return data.get(key);
        }
        DynamicObject target = rowOf(path.get(path.size() - 1), row);
        return target == null ? null : target.get(key);
    }

    @Override
    public void setValue(String key, Object value) {
        setValue(key, value, -1);
    }

    @Override
    public void setValue(String key, Object value, int row) {
        List<String> path = fieldPath(key, row >= 0);
        DynamicObject target = data;
        int index = 0;
        if (!path.isEmpty()) {
            String entry = path.get(path.size() - 1);
            index = row < 0 ? getEntryCurrentRowIndex(entry) : row;
            target = rowOf(entry, index);
            if (target == null) {
                return;
            }
        }
        Object newValue = convert(target.getDataEntityType().getProperty(key), value, target);
        Object oldValue = target.get(key);
        target.set(key, newValue);
        if (initDepth > 0) {
            return;
        }
        dataChanged = true;
        if (!same(oldValue, newValue)) {
            IDataEntityProperty property = target.getDataEntityType().getProperty(key);
            PropertyChangedArgs args = new PropertyChangedArgs(property,
                    new ChangeData[] {new ChangeData(index, oldValue, newValue)});
            fire(l -> l.propertyChanged(args));
        }
    }

    @Override
    public int createNewEntryRow(String entryKey) {
        DynamicObjectCollection rows = rows(entryKey);
        rows.addNew();
        int index = rows.size() - 1;
        currentRows.put(entryKey, index);
        lastEntry = entryKey;
        if (initDepth == 0) {
            dataChanged = true;
        }
        return index;
    }

    @Override
    public int[] batchCreateNewEntryRow(String entryKey, int count) {
        int[] created = new int[count];
        for (int i = 0; i < count; i++) {
            created[i] = createNewEntryRow(entryKey);
        }
        return created;
    }

    /** New rows holding the values of the setter, one row per setter row. */
    public int[] batchCreateNewEntryRow(String entryKey, TableValueSetter values) {
        int[] created = batchCreateNewEntryRow(entryKey, values.getCount());
        DynamicObjectCollection rows = rows(entryKey);
        List<String> fields = values.getFields();
        for (int i = 0; i < created.length; i++) {
            DynamicObject row = rows.get(created[i]);
            List<Object> rowValues = values.getRow(i);
            for (int f = 0; f < fields.size() && f < rowValues.size(); f++) {
                String name = fields.get(f);
                row.set(name, convert(row.getDataEntityType().getProperty(name), rowValues.get(f), row));
            }
        }
        return created;
    }

    @Override
    public int getEntryRowCount(String entryKey) {
        return rows(entryKey).size();
    }

    @Override
    public DynamicObjectCollection getEntryEntity(String entryKey) {
        return rows(entryKey);
    }

    @Override
    public DynamicObject getEntryRowEntity(String entryKey, int row) {
        return rows(entryKey).get(row);
    }

    /** -1 when the entry has no rows; the first row until another is made current. */
    @Override
    public int getEntryCurrentRowIndex(String entryKey) {
        int count = rows(entryKey).size();
        Integer current = currentRows.get(entryKey);
        if (count == 0) {
            return -1;
        }
        if (current == null) {
            return 0;
        }
        return Math.min(current, count - 1);
    }

    @Override
    public void setEntryCurrentRowIndex(String entryKey, int row) {
        currentRows.put(entryKey, row);
        lastEntry = entryKey;
    }

    @Override
    public void deleteEntryData(String entryKey) {
        rows(entryKey).clear();
        currentRows.remove(entryKey);
        if (initDepth == 0) {
            dataChanged = true;
        }
    }

    public void deleteEntryRow(String entryKey, int row) {
        deleteEntryRows(entryKey, new int[] {row});
    }

    @Override
    public void deleteEntryRows(String entryKey, int[] rows) {
        DynamicObjectCollection entryRows = rows(entryKey);
        int[] sorted = Arrays.stream(rows).distinct().sorted().toArray();
        for (int i = sorted.length - 1; i >= 0; i--) {
            if (sorted[i] >= 0 && sorted[i] < entryRows.size()) {
                entryRows.remove(sorted[i]);
            }
        }
        if (initDepth == 0) {
            dataChanged = true;
            AfterDeleteRowEventArgs args = new AfterDeleteRowEventArgs(this);
            fire(l -> l.afterDeleteRow(args));
        }
    }

    @Override
    public void beginInit() {
        initDepth++;
    }

    @Override
    public void endInit() {
        initDepth = Math.max(0, initDepth - 1);
    }

    @Override
    public boolean getDataChanged() {
        return dataChanged;
    }

    @Override
    public void setDataChanged(boolean changed) {
        this.dataChanged = changed;
    }

    @Override
    public void addDataModelChangeListener(IDataModelChangeListener listener) {
        for (IDataModelChangeListener l : listeners) {
            if (l == listener) {
                return;
            }
        }
        listeners.add(listener);
    }

    private void fire(Consumer<IDataModelChangeListener> event) {
        for (IDataModelChangeListener l : new ArrayList<>(listeners)) {
            event.accept(l);
        }
    }

    /** The rows of the entry under the current rows of its parent entries. */
    private DynamicObjectCollection rows(String entryKey) {
        List<String> path = find(data.getDataEntityType(), entryKey, new ArrayList<>(), false);
        if (path == null) {
            path = List.of(entryKey);
        }
        DynamicObject owner = data;
        for (int i = 0; i < path.size() - 1; i++) {
            owner = rowOf(path.get(i), -1);
            if (owner == null) {
                return new DynamicObjectCollection();
            }
        }
        return owner.getDynamicObjectCollection(entryKey);
    }

    /** The row (the current row for -1), or null. */
    private DynamicObject rowOf(String entryKey, int row) {
        DynamicObjectCollection rows = rows(entryKey);
        int index = row < 0 ? getEntryCurrentRowIndex(entryKey) : row;
        return index >= 0 && index < rows.size() ? rows.get(index) : null;
    }

    /** The entries leading to the field's entry; empty for a head field. */
    private List<String> fieldPath(String key, boolean rowGiven) {
        DynamicObjectType head = data.getDataEntityType();
        if (head.getProperty(key) != null) {
            return List.of();
        }
        List<String> path = find(head, key, new ArrayList<>(), true);
        if (path == null && rowGiven && lastEntry != null) {
            path = find(head, lastEntry, new ArrayList<>(), false);
        }
        return path == null ? List.of() : path;
    }

    /** The entries leading to the entry of that name (field=false) or holding that field. */
    private static List<String> find(DynamicObjectType type, String name, List<String> path, boolean field) {
        for (IDataEntityProperty p : type.getProperties()) {
            if (!(p instanceof DynamicCollectionProperty) || p instanceof MulBasedataProp) {
                continue;
            }
            List<String> entryPath = new ArrayList<>(path);
            entryPath.add(p.getName());
            DynamicObjectType itemType = ((DynamicCollectionProperty) p).getDynamicCollectionItemPropertyType();
            if (!field && p.getName().equals(name)) {
                return entryPath;
            }
            if (itemType == null) {
                continue;
            }
            if (field && itemType.getProperty(name) != null) {
                return entryPath;
            }
            List<String> deeper = find(itemType, name, entryPath, field);
            if (deeper != null) {
                return deeper;
            }
        }
        return null;
    }

    /**
     * A basedata field takes an object or its pk; a multi-select one pks, objects or a map of them;
     * a (not multi-language) text field keeps a number, flag, locale text or map (a parsed JSON object)
     * as its text; a check box set to null keeps its default.
     */
    private static Object convert(DynamicProperty property, Object value, DynamicObject owner) {
        if (value == null && property != null
                && (property.getDefaultValue() instanceof Boolean || property.getDefaultValue() instanceof Integer)) {
            // a check box holds true or false, an integer field a number
            return property.getDefaultValue();
        }
        if (property instanceof TextProp && !(property instanceof MuliLangTextProp)
                && (value instanceof Number || value instanceof Boolean || value instanceof ILocaleString
                || value instanceof Map)) {
            return String.valueOf(value);
        }
        if (property instanceof MulBasedataProp) {
            return toRows((MulBasedataProp) property, value, owner);
        }
        if (!(property instanceof DynamicComplexProperty) || property instanceof DynamicCollectionProperty
                || value == null || value instanceof DynamicObject) {
            return value;
        }
        if (value instanceof String && ((String) value).isEmpty()) {
            return null;
        }
        String entity = baseEntity((DynamicComplexProperty) property);
        return entity == null ? null : BusinessDataServiceHelper.loadSingleFromCache(value, entity);
    }

    private static Object toRows(MulBasedataProp property, Object value, DynamicObject owner) {
        if (value instanceof DynamicObjectCollection) {
            return value;
        }
        Collection<?> items;
        if (value == null) {
            items = List.of();
        } else if (value instanceof Object[]) {
            items = Arrays.asList((Object[]) value);
        } else if (value instanceof Map) {
            items = ((Map<?, ?>) value).values();
        } else if (value instanceof Collection) {
            items = (Collection<?>) value;
        } else {
            items = List.of(value);
        }
        DynamicObjectCollection rows = property.newCollection(owner);
        String entity = property.getBaseEntityId();
        for (Object item : items) {
            DynamicObject ref = item instanceof DynamicObject ? (DynamicObject) item
                    : item == null || entity == null ? null : BusinessDataServiceHelper.loadSingleFromCache(item, entity);
            if (ref != null) {
                rows.addNew().set("fbasedataid", ref);
            }
        }
        return rows;
    }

    private static String baseEntity(DynamicComplexProperty property) {
        String entity = property instanceof IBasedataField ? ((IBasedataField) property).getBaseEntityId() : null;
        if (entity == null && property.getComplexType() != null) {
            entity = property.getComplexType().getName();
        }
        return entity;
    }

    private static boolean same(Object a, Object b) {
        if (Objects.equals(a, b)) {
            return true;
        }
        if (a instanceof DynamicObject && b instanceof DynamicObject) {
            DynamicObject x = (DynamicObject) a;
            DynamicObject y = (DynamicObject) b;
            return x.getPkValue() != null && x.getPkValue().equals(y.getPkValue())
                    && Objects.equals(x.getDataEntityType().getName(), y.getDataEntityType().getName());
        }
        if (a instanceof DynamicObjectCollection && b instanceof DynamicObjectCollection) {
            DynamicObjectCollection x = (DynamicObjectCollection) a;
            DynamicObjectCollection y = (DynamicObjectCollection) b;
            if (x.size() != y.size()) {
                return false;
            }
            for (int i = 0; i < x.size(); i++) {
                if (!same(x.get(i).get("fbasedataid"), y.get(i).get("fbasedataid"))) {
                    return false;
                }
            }
            return true;
        }
        return false;
    }
}
