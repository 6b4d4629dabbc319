/*
 * Copies one metadata entity's records out to a serialized form and rebuilds them as new records
 * on import. loadData queries ids through getQFilter, loads them with only the selected fields and
 * keeps the query order. parseImport deserializes records, passes each through the two
 * validDynamic hooks and importDynamicObjectToNew, then files the result by number in the dynaMaps
 * slot under getKey. That map is shared with other instances, so base data references named in the
 * ref map resolve against records those instances have already parsed. Other references are looked
 * up in the system by number.
 */
package kd.data.idi.export;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.context.RequestContext;
import kd.bos.data.BusinessDataReader;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.ICollectionProperty;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicLocaleProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.ItemClassProp;
import kd.bos.entity.property.LargeTextProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.MuliLangTextProp;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormMetadataCache;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.query.WithEntityEntryDistinctable;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 导出引入
 */
public abstract class DynamicExImport implements IDataExImport {

    /**
     * 算子key
     */
    protected static final String ALGO_KEY = "IDIDynamicExImport.load";

    /**
     * 当前主键集
     */
    private final Object[] primaryKeyValues;
    /**
     * 排除的属性
     */
    private final Set<String> excludeSet = new HashSet<>();
    /**
     * 通过该元数据的key来获取DynameicObject的map
     */
    protected final Map<String, Map<Object, DynamicObject>> dynaMaps;
    /**
     * 处理解析导入或导出的属性，获取FIELD等
     */
    private MainEntityType dataEntityType;
    /**
     * 是通过导入导出，还是已存在的数据来保存
     */
    private final boolean byImport;
    /**
     * 数据导入是否成功
     */
    private boolean importSuccess;
    /**
     * 元数据本地导入和系统已有的关联，有些元数据没有，或者系统元数据变更过的
     */
    private final Map<String, DynamicExImport> ref = new HashMap<>();
    /**
     * 获取自定义需要加载的字段
     */
    transient volatile Map<String, IDataEntityProperty> dctFields = null;

    /**
     * Leaves the shared map and the metadata unset and skips init, so any call that reaches
     * dynaMaps or the cached metadata needs one of the other constructors.
     */
    public DynamicExImport() {
        this.dynaMaps = null;
        this.primaryKeyValues = null;
        this.byImport = true;
    }

    public DynamicExImport(Map<String, Map<Object, DynamicObject>> maps, Object[] primaryKeyValues) {
        this(maps, primaryKeyValues, true);
    }

    /**
     * Registers an empty record map for this instance's key in the shared maps and then runs init.
     * getKey and getEntityName are therefore called while the object is still being constructed,
     * and must not rely on fields that a subclass constructor assigns later.
     */
    public DynamicExImport(Map<String, Map<Object, DynamicObject>> maps, Object[] primaryKeyValues, boolean byImport) {
        this.dynaMaps = maps;
        this.primaryKeyValues = primaryKeyValues;
        this.byImport = byImport;
        this.dynaMaps.put(this.getKey(), new HashMap<>());
        init();
    }

    /**
     * Resolves metadata from getEntityName, then lets subclasses add to the exclusion set and the
     * ref map. getFields reads the exclusion set and setDynamicObjectValue reads the ref map
     * later.
     */
    protected final void init() {
        this.dataEntityType = EntityMetadataCache.getDataEntityType(this.getEntityName());
        this.fillExcludeProperties(excludeSet);
        this.fillRef(ref);
    }

    public String getEntityName() {
        return "";
    }

    protected String getSelect() {
        return "";
    }

    /**
     * With no custom select, the list comes from getAllFields, so entry fields appear as
     * entry.field and each large text field brings its _tag companion.
     */
    public String getSelectProperties() {
        String select = this.getSelect();
        if (StringUtils.isBlank(select)) {//没有自定义
            return String.join(",", this.getAllFields().keySet());
        }
        return select;
    }

    public QFilter getQFilter() {
        return null;
    }

    public boolean byImport() {
        return this.byImport;
    }

    public Object[] getPrimaryKeyValues() {
        return primaryKeyValues;
    }

    public String orderBy() {
        return "";
    }

    protected Map<String, DynamicExImport> getRef() {
        return ref;
    }

    public boolean isImportSuccess() {
        return importSuccess;
    }

    public void setImportSuccess(boolean importSuccess) {
        this.importSuccess = importSuccess;
    }

    /**
     * Returns null both when no instance registered the key and when no record with that number
     * was parsed into it.
     */
    protected DynamicObject getDynamic(String key, Object number) {
        Map<Object, DynamicObject> ref = this.dynaMaps.get(key);
        return ref != null ? ref.get(number) : null;
    }

    protected void putDynamic(DynamicObject newDyn) {
        putDynamic(null, newDyn);
    }

    /**
     * The import object is not used here. Records are keyed by their number, so a later record
     * with the same number replaces an earlier one. A null newDyn, which is how the validDynamic
     * hooks ask to skip a record, stores nothing.
     */
    protected void putDynamic(DynamicObject importDyn, DynamicObject newDyn) {
        if (newDyn != null) {
            this.dynaMaps.get(this.getKey()).put(newDyn.get("number"), newDyn);
        }
    }

    /**
     * These four audit fields are dropped from the default field list, and setCommonFields fills
     * them on each imported record instead.
     */
    protected void fillExcludeProperties(Set<String> excludeSet) {
        excludeSet.add("creator");
        excludeSet.add("createtime");
        excludeSet.add("modifier");
        excludeSet.add("modifytime");
    }

    protected void fillRef(Map<String, DynamicExImport> ref) {
    }

    /**
     * 当前层级，导入的属性的value加载后的校验和修改，如果返回null则表示需要跳过该元数据的保存
     *
     * @param importDyn 引入的DynamicObject
     * @return 可以返回vlidatedDyn也可以返回为null
     */
    protected DynamicObject validDynamic(DynamicObject importDyn) {
        return importDyn;
    }

    /**
     * 当前层级，系统预备保存的value校验和修改，如果返回null则表示需要跳过该元数据的保存
     *
     * @param importDyn  引入的DynamicObject
     * @param newDynamic 新生成的DynamicObject
     * @return 可以返回vlidatedDyn也可以返回为null
     */
    protected DynamicObject validDynamic(DynamicObject importDyn, DynamicObject newDynamic) {
        return newDynamic;
    }

    /**
     * 加载当前元数据的数据
     *
     * @return DynamicObjects
     */
    @Override
    public Object loadData() {
        // A missing filter, or one with a null value, means there is nothing to export, and
        // exportToString then writes the key alone.
        QFilter qFilter = this.getQFilter();
        if (qFilter == null || qFilter.getValue() == null) {
            return null;
        }
        List<Object> idList = new ArrayList<>();
        // Only ids are queried here, sorted by orderBy, so the order of idList is the export
        // order.
        try (DataSet ds = ORM.create().queryDataSet(ALGO_KEY, this.getEntityName(), "id", qFilter.toArray(),
                this.orderBy(), -1, WithEntityEntryDistinctable.get())) {
            ds.forEach(row -> idList.add(row.get(0)));
        }

        // The full records are then read with a type cut down to getSelectProperties.
        DynamicObjectType type = getSubEntityType(this.getEntityName(), this.getSelectProperties());
        //此处获取自定义加载字段
        DynamicObject[] load = BusinessDataReader.load(idList.toArray(), type, Boolean.TRUE);
        if (load != null) {
            for (DynamicObject dynamicObject : load) {
                // Each loaded record's from-database flag is cleared before the records are
                // returned for serialization.
                dynamicObject.getDataEntityState().setFromDatabase(false);
            }
            return orderBy(load, idList, orderBy());
        }
        return null;
    }

    /**
     * Matches the loaded records back to idList by primary key. For ids [3, 1, 2] and loaded
     * records 1, 2, 3 the result is 3, 1, 2, and an id with no loaded record is left out. With no
     * orderBy, or with one id or none, the array is returned unchanged.
     */
    private DynamicObject[] orderBy(DynamicObject[] dynamicObjArr, List<Object> idList, String orderBy) {
        if (StringUtils.isBlank(orderBy)) {
            return dynamicObjArr;
        }
        if (idList.size() <= 1) {
            return dynamicObjArr;
        }
        Map<Object, DynamicObject> maps = new HashMap<>(dynamicObjArr.length);
        for (DynamicObject o : dynamicObjArr) {
            maps.put(o.getPkValue(), o);
        }
        List<DynamicObject> listDyn = new ArrayList<>(dynamicObjArr.length);
        for (Object id : idList) {
            DynamicObject o = maps.get(id);
            if (o != null) {
                listDyn.add(o);
            }
        }
        return listDyn.toArray(new DynamicObject[0]);
    }

    /**
     * 获取子元数据类型
     */
    private DynamicObjectType getSubEntityType(String entityName, String selectProperties) {
        // Names are trimmed before use, so "name, number" selects both fields. An empty list loads
        // the entity's full type.
        MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(entityName);
        if (StringUtils.isNotEmpty(selectProperties)) {
            String[] properties = selectProperties.split(",");
            Set<String> select = new HashSet<>(properties.length);
            for (String prop : properties) {
                select.add(prop.trim());
            }
            return dataEntityType.getSubEntityType(select);
        }
        return dataEntityType;
    }

    @Override
    public void parseImport(String dynBase64) {
        // A blank payload is treated as an unreadable file. One example is the key alone, which
        // exportToString produces when nothing was loaded.
        if (StringUtils.isNotBlank(dynBase64)) {
            DynamicObject[] dynamicObjArr = deSerialize(dynBase64);
            if (dynamicObjArr == null) {
                return;
            }
            for (DynamicObject importDyn : dynamicObjArr) {
                // The first hook may reject or adjust the raw record before any conversion. The
                // second sees both the record and its converted copy, and a null from either hook
                // drops the record.
                DynamicObject validDynamic = validDynamic(importDyn);
                if (validDynamic != null) {
                    DynamicObject newDynamic = importDynamicObjectToNew(validDynamic);
                    putDynamic(validDynamic, validDynamic(validDynamic, newDynamic));
                }
            }
        } else {
            throw new KDBizException(ResManager.loadKDString("无法解析引入的文件，请检查文件内容是否被修改过。",
                    "DynamicExImport_3", "data-idi-core"));
        }
    }

    private DynamicObject importDynamicObjectToNew(DynamicObject importDyn) {
        // A new global id is assigned, so the imported record does not keep the exported id.
        DynamicObject newDyn = BusinessDataServiceHelper.newDynamicObject(this.getEntityName());
        // id
        newDyn.set("id", DB.genGlobalLongId());
        List<IDataEntityProperty> fields = this.getFields();
        Map<String, IDataEntityProperty> allFields = this.getAllFields();
        for (IDataEntityProperty property : fields) {
            // Collections are rebuilt row by row. A row is added for each imported row, even for
            // collection types that get no values copied below.
            if (property instanceof ICollectionProperty) {/*如果是集合，进行循环赋值*/
                DynamicObjectCollection imprtDynColl = importDyn.getDynamicObjectCollection(property.getName());
                DynamicObjectCollection newDynColl = newDyn.getDynamicObjectCollection(property.getName());
                for (int i = 0; i < imprtDynColl.size(); i++) {
                    DynamicObject importCollDyn = imprtDynColl.get(i);
                    DynamicObject newCollDyn = newDynColl.addNew();
                    IDataEntityType itemType = ((ICollectionProperty) property).getItemType();
                    if (property instanceof EntryProp) {
                        DataEntityPropertyCollection properties = itemType.getProperties();
                        for (IDataEntityProperty dp : properties) {
                            // Entry columns are copied only when their qualified entry.column key
                            // is among the selected fields. When seq is not selected, it is
                            // numbered from 1 by row position, so the third row gets 3.
                            if (allFields.containsKey(property.getName() + "." + dp.getName()))
                                setDynamicObjectValue(newCollDyn, importCollDyn, dp);
                            else {/*除了在字段范围内的，其他需要额外赋值*/
                                if ("seq".equals(dp.getName())) {
                                    dp.setValueFast(newCollDyn, i + 1);
                                }
                            }
                        }
                    } else if (property instanceof MulBasedataProp && allFields.containsKey(property.getName())) {
                        IDataEntityProperty fbasedataid = itemType.getProperties().get("fbasedataid");
                        setDynamicObjectValue(newCollDyn, importCollDyn, fbasedataid);
                    }
                }
            } else {
                setDynamicObjectValue(newDyn, importDyn, property);
            }
        }
        // Runs after the copy loop, so these values replace anything copied into the same fields.
        setCommonFields(newDyn);// 创建者等四个公共字段
        return newDyn;
    }

    /**
     * 设置创建者等四个公共字段
     */
    private void setCommonFields(DynamicObject newDyn) {
        // Uses the current request user for both creator and modifier, and the current time for
        // both timestamps.
        DataEntityPropertyCollection properties = newDyn.getDynamicObjectType().getProperties();
        long userId = RequestContext.get().getCurrUserId();
        setValueFast(properties.get("creator"), newDyn, userId);
        setValueFast(properties.get("createtime"), newDyn, new Date());
        setValueFast(properties.get("modifier"), newDyn, userId);
        setValueFast(properties.get("modifytime"), newDyn, new Date());
    }

    /**
     * 公共字段不一定都存在
     */
    private void setValueFast(IDataEntityProperty property, DynamicObject newDyn, Object obj) {
        // An entity without one of the four fields gets null from the property lookup, and that
        // field is skipped.
        if (property != null) {
            property.setValueFast(newDyn, obj);
        }
    }

    /**
     * 获取引入和导出的属性Map,表头，单据体和内部分录统一处理
     *
     * @return all fields
     */
    private Map<String, IDataEntityProperty> getAllFields() {
        this.createDctFields();
        return this.dctFields;
    }

    /**
     * 获取所有字段，并置入所有字段属性
     */
    private void createDctFields() {
        // Built lazily and cached for the life of the instance, so later changes to getSelect are
        // not seen.
        if (this.dctFields == null) {
            synchronized (this) {
                // A LinkedHashMap keeps field order, which becomes the column order returned by
                // getSelectProperties.
                Map<String, IDataEntityProperty> collMap = new LinkedHashMap<>();
                Map<String, IDataEntityProperty> allFields = this.dataEntityType.getAllFields();
                String cusSelect = this.getSelect();
                if (StringUtils.isNotBlank(cusSelect)) {
                    // Names are used exactly as written, and each must be a key of the metadata's
                    // getAllFields.
                    String[] split = cusSelect.split(",");
                    for (String field : split) {
                        IDataEntityProperty property = allFields.get(field);
                        putPropertyToCollMap(collMap, property);
                    }
                } else {
                    Collection<IDataEntityProperty> values = allFields.values();
                    for (IDataEntityProperty property : values) {
                        putPropertyToCollMap(collMap, property);
                    }
                }
                this.dctFields = collMap;
            }
        }
    }

    /**
     * 置入所有字段属性
     *
     * @param collMap  Map<String, IDataEntityProperty>
     * @param property DataEntityProperty
     */
    private void putPropertyToCollMap(Map<String, IDataEntityProperty> collMap, IDataEntityProperty property) {
        // A property whose parent is the main entity is keyed by its own name. An entry property
        // is keyed as entry.property, so a field amount in an entry lines becomes lines.amount. A
        // large text field also brings its _tag companion from the same parent, under the same
        // kind of key.
        IDataEntityType parent = property.getParent();
        if (parent.getName().equals(this.getEntityName())) {//主
            collMap.put(property.getName(), property);
            if (property instanceof LargeTextProp) {
                IDataEntityProperty tagProperty = parent.getProperties().get(property.getName() + "_tag");
                collMap.put(tagProperty.getName(), tagProperty);
            }
        } else {//分录
            collMap.put(parent.getName() + "." + property.getName(), property);
            if (property instanceof LargeTextProp) {
                IDataEntityProperty tagProperty = parent.getProperties().get(property.getName() + "_tag");
                collMap.put(parent.getName() + "." + tagProperty.getName(), tagProperty);
            }
        }
    }

    /**
     * 获取FIELD，主单和分录
     *
     * @return field
     */
    private List<IDataEntityProperty> getFields() {
        // Only top-level properties are returned, so each entry is a single collection property
        // whose columns are filtered later through getAllFields.
        DataEntityPropertyCollection properties = this.dataEntityType.getProperties();
        String cusSelect = this.getSelect();
        // A custom select keeps the top-level properties named in it and applies neither the
        // exclusion set nor the locale filter.
        if (StringUtils.isNotBlank(cusSelect)) {//有自定义
            String[] split = cusSelect.split(",");
            Set<String> set = Arrays.stream(split).filter(StringUtils::isNotBlank).collect(Collectors.toSet());
            return properties.stream().filter(property -> set.contains(property.getName())).collect(Collectors.toList());
        }
        Map<String, IDataEntityProperty> fields = this.dataEntityType.getFields();
        // Otherwise locale properties are dropped, collections and mapped fields are kept, and
        // excluded names are removed.
        return properties.stream()
                .filter(property -> !(property instanceof DynamicLocaleProperty))
                .filter(property -> property instanceof ICollectionProperty || fields.containsKey(property.getName()))
                .filter(property -> !excludeSet.contains(property.getName()))
                .collect(Collectors.toList());
    }


    /**
     * 对于某些自定义的元数据写导入的时候，当前层级某些属性保存的特殊处理
     *
     * @param newDyn    要去保存的dynamic对象
     * @param importDyn 导入用的dynamic对象
     * @param property  当前处理的属性
     */
    private void setDynamicObjectValue(DynamicObject newDyn, DynamicObject importDyn, IDataEntityProperty property) {
        Object value;
        // This method does not copy collection properties, including an entry nested inside an
        // entry row.
        if (property instanceof ICollectionProperty) {
            return;
        }

        // The property is looked up in the imported record's own type. A field missing from the
        // file gets the target default when it is a DynamicProperty that has one, and is otherwise
        // left unset.
        IDataEntityProperty importProp = importDyn.getDynamicObjectType().getProperties().get(property.getName());
        if (importProp == null) {
            if (property.hasDefaultValue() && property instanceof DynamicProperty) {
                value = ((DynamicProperty) property).getDefaultValue();
            } else {
                return;
            }
        } else {
            value = importDyn.get(property.getName());
        }
        if (property instanceof MuliLangTextProp) {//多语言特殊处理
            // Multilingual text is written as its string form, and null stays null.
            property.setValueFast(newDyn, value == null ? null : String.valueOf(value));
        } else if (property instanceof LargeTextProp) {//超长文本，加一个标记字段
            property.setValueFast(newDyn, value);
            String propTag = property.getName() + "_tag";
            // The _tag companion is read from the import record by name.
            newDyn.set(propTag, importDyn.get(propTag));
        } else if (property instanceof BasedataProp) {//基础资料
            DynamicObject val = (DynamicObject) value;
            // Inside a multi-select base data row the value column is fbasedataid, so the ref key
            // is the row type's name. Other base data uses its own property name.
            String refKey = "fbasedataid".equals(property.getName()) ? property.getParent().getName() : property.getName();
            DynamicExImport exImport = getRef().get(refKey);
            //没通过导入的元数据则需要去自动关联
            if (exImport != null && val != null) {
                String number = val.getString("number");
                if (StringUtils.isNotEmpty(number)) {
                    DynamicObject dynamic = getDynamic(exImport.getKey(), number);
                    if (dynamic == null) {
                        throw new KDBizException(String.format(ResManager.loadKDString("%1$s:引入数据关联属性缺失，编码为%2$s的基础资料(%3$s)无法找到。",
                                "DynamicExImport_0", "data-idi-core"), getTip(), number, getEntityCaption(exImport.getEntityName())));
                    }
                    property.setValueFast(newDyn, dynamic);
                }
            } else {
                // Otherwise the reference is matched in the system by number.
                DynamicObject link = loadDynamic((DynamicObject) value);
                property.setValueFast(newDyn, link);
                // An item class field with no value still gets its ref id property, which is
                // copied as is from the import record.
                if (value == null && property instanceof ItemClassProp) {
                    IDataEntityProperty refIdProp = ((ItemClassProp) property).getRefIdProp();
                    Object refId = importDyn.get(refIdProp.getName());
                    refIdProp.setValueFast(newDyn, refId);
                }
            }
        } else {
            property.setValueFast(newDyn, value);
        }
    }

    /**
     * 按编码找到关联的基础资料
     *
     * @param value 关联的基础资料Dynamic
     * @return Dynamic
     */
    private DynamicObject loadDynamic(DynamicObject value) {
        // A missing reference, or one without a number, yields null.
        if (value == null) {
            return null;
        }
        DynamicObjectType objectType = value.getDynamicObjectType();
        String entityName = objectType.getName();
        String number = value.getString("number");
        if (StringUtils.isEmpty(number)) {
            return null;
        }
        // A single match by number is used directly. Several matches are narrowed by loading the
        // exported primary key from cache and accepting that record only when its number is the
        // same. Otherwise, and when nothing matches, the import fails with a message naming the
        // tip, the number and the entity caption.
        DynamicObject[] fromByNumber =
                BusinessDataServiceHelper.load(entityName, "number", new QFilter("number", "=", number).toArray());
        if (fromByNumber.length == 1) {
            return fromByNumber[0];
        } else if (fromByNumber.length > 1) {
            DynamicObject fromSystem = BusinessDataServiceHelper.loadSingleFromCache(value.getPkValue(), objectType);
            if (fromSystem != null && StringUtils.equals(number, fromSystem.getString("number"))) {
                return fromSystem;
            }
            throw new KDBizException(String.format(ResManager.loadKDString("%1$s:引入数据关联属性，编码为%2$s的基础资料(%3$s)找到多个，无法关联。",
                    "DynamicExImport_1", "data-idi-core"), getTip(), number, getEntityCaption(entityName)));
        }
        throw new KDBizException(String.format(
                ResManager.loadKDString("%1$s:引入数据关联属性缺失，编码为%2$s的基础资料(%3$s)无法找到。",
                        "DynamicExImport_2", "data-idi-core"), getTip(), number, getEntityCaption(entityName)));
    }

    /**
     * Gives the display caption used in the import error messages.
     */
    protected String getEntityCaption(String entityName) {
        return FormMetadataCache.getFormConfig(entityName).getCaption().getLocaleValue();
    }
}
