/*
 * Builds filter-column definitions, either as column maps or FilterField objects, for comparing
 * fields between main and child bills. Helpers restrict compare types to field-equal and derive an
 * "_id" column from a referenced base-data field. Others create row-number ("seq") columns for
 * each entry and prefix field names with their entry key. genIdColumnMap and genIdField take the
 * list from getFieldEqualCompareType plus an idSet that callers share across calls, so each "_id"
 * key yields a column at most once.
 */
package kd.data.idi.util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityType;
import kd.bos.entity.EntityTypeUtil;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.SubEntryType;
import kd.bos.entity.filter.CompareType;
import kd.bos.entity.filter.CompareTypeEnum;
import kd.bos.entity.filter.FilterField;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.IFieldHandle;

public class CompareColumnHelper {

    /**
     * 多业务字段值相同，用于主子单据根据字段比较 支持字段为文本类型的
     * @param filterField
     * @param filterColumn
     */
    public static void baseDataTextFieldCompare(FilterField filterField, Map<String, Object> filterColumn) {
        // Only field type -9 has its column marked as text; any other type leaves the map
        // unchanged.
        if (filterField.getFieldType() == -9) {
            filterColumn.put("type", "text");
        }
    }

    /**
     * 多业务字段值相同，用于主子单据根据字段比较
     * 获取字段值相等的比较类型
     * @return List<CompareType>
     */
    public static List<CompareType> getFieldEqualCompareType() {
        // 多业务字段值相同，用于主单和子单根据字段比较
        List<CompareType> commonCompareTypes = EntityTypeUtil.setCompareTypes(Collections.emptyList(), true, true);
        // Removing through the iterator avoids ConcurrentModificationException; the result holds
        // only FIELDEQUAL entries, or nothing if none were returned.
        Iterator<CompareType> compareTypeIterator = commonCompareTypes.iterator();

        // 只要字段值相等比较类型，其它的删除
        while (compareTypeIterator.hasNext()) {
            CompareType next = compareTypeIterator.next();
            String compareTypeId = next.getId();
            if (!compareTypeId.equals(CompareTypeEnum.FIELDEQUAL.getId())) {
                compareTypeIterator.remove();
            }
        }
        return commonCompareTypes;
    }


    /**
     * 生成ID类型的字段Map
     * @param filterField
     * @param idSet
     * @param entityType
     * @return
     */
    public static Map<String, Object> genIdColumnMap(FilterField filterField, Set<String> idSet,
                                    MainEntityType entityType, List<CompareType> fieldEqualCompareType) {

        // 简单字段名
        String fullFieldName = filterField.getFieldName();
        // 中文名称
        String caption = filterField.getCaption().toString();
        // Without a field name there is no column to build, so null is returned.
        if (StringUtils.isBlank(fullFieldName)) {
            return null;
        }

        // 多.的情况
        String key = null;
        // Example: field "customer.name" with caption "Customer.Name" gives key "customer" and
        // caption "Customer", and the key becomes "customer_id" below.
        if (fullFieldName.indexOf('.') > -1) {
            key = fullFieldName.substring(0, fullFieldName.lastIndexOf('.'));
            caption = caption.substring(0, caption.lastIndexOf('.'));
        }

        // A name with no dot is not a referenced field, so no id column is made for it.
        if (key == null) {
            return null;
        }

        key = key + "_id";

        // add returns false when the key was already recorded by an earlier call with the same
        // idSet, so duplicates return null. A key is also recorded when the ref id property turns
        // out not to be an IFieldHandle, and later calls for it return null as well.
        if (idSet.add(key)) {
            // The cast requires the field's latest parent to be a BasedataProp.
            BasedataProp basedataProp = (BasedataProp) filterField.getLatestParent();
            IDataEntityProperty prop = basedataProp.getRefIdProp();

            if (prop instanceof IFieldHandle) {
                FilterField idFilterField = ((IFieldHandle) prop).createFilterField(entityType, prop.getName());
                Map<String, Object> idColumn = idFilterField.createFilterColumn();

                idColumn.put("entryEntity", filterField.getEntityKey());
                idColumn.put("fieldName", key);
                idColumn.put("fieldCaption", caption);
                idColumn.put("compareGroupID", "9");
                idColumn.put("compareTypes", fieldEqualCompareType);
                return idColumn;
            }
        }

        return null;
    }

    /**
     * 生成ID类型
     * @param filterField
     * @param idSet
     * @param entityType
     * @return
     */
    public static FilterField genIdField(FilterField filterField, Set<String> idSet,
                                         MainEntityType entityType, List<CompareType> fieldEqualCompareType) {

        // 简单字段名
        String fieldName = filterField.getFieldName();
        // 带路径的字段名
        String fullFieldName = filterField.getFullFieldName();
        // 中文名称
        String caption = filterField.getCaption().toString();
        // The blank check uses the full name, but the dot check below uses the simple name.
        if (StringUtils.isBlank(fullFieldName)) {
            return null;
        }

        // 多.的情况
        String key = null;
        // Example: name "customer.name" with full name "entry.customer.name" yields key
        // "customer_id" and full name "entry.customer_id".
        if (fieldName.indexOf('.') > -1) {
            key = fieldName.substring(0, fieldName.lastIndexOf('.'));
            caption = caption.substring(0, caption.lastIndexOf('.'));
            fullFieldName = fullFieldName.substring(0, fullFieldName.lastIndexOf('.'));
        }

        if (key == null) {
            return null;
        }

        // 更改字段名称
        key = key + "_id";
        fullFieldName = fullFieldName + "_id";

        if (idSet.add(key)) {
            BasedataProp basedataProp = (BasedataProp) filterField.getLatestParent();
            IDataEntityProperty prop = basedataProp.getRefIdProp();

            if (prop instanceof IFieldHandle) {
                // A new field is built on the source property, and its caption, names, group and
                // compare types are then overwritten with the derived id values.
                FilterField idFilterField = new FilterField(entityType,
                        filterField.getSrcFieldProp(),
                        null,
                        null,
                        null);

                idFilterField.setCaption(new LocaleString(caption));
                idFilterField.setFieldName(key);
                idFilterField.setFullFieldName(fullFieldName);
                idFilterField.setCompareGroupID("9");
                idFilterField.setCompareTypes(fieldEqualCompareType);
                return idFilterField;
            }
        }

        return null;
    }

    /**
     * 创建单据的行号比较字段
     * @param entityType
     * @return
     */
    public static List<Map<String, Object>> createEntrySeq(MainEntityType entityType) {
        // Each seq filter field is turned into a column map in the same order.
        List<FilterField> filterFields = createEntrySeqField(entityType);

        List<Map<String, Object>> list = new ArrayList<>(filterFields.size());

        for (FilterField filterField : filterFields) {
            list.add(filterField.createFilterColumn());
        }

        return list;
    }

    /**
     * For every entity except the main entity and sub-entries, adds the filter fields of its "seq"
     * property; entities without one add nothing. The cast requires that property to be an
     * IFieldHandle.
     */
    public static List<FilterField> createEntrySeqField(MainEntityType entityType) {
        String billType = entityType.getName();
        List<FilterField> list = new ArrayList<>(16);

        //循环分录创建
        Map<String, EntityType> entityMap = entityType.getAllEntities();

        for (Map.Entry<String, EntityType> entry : entityMap.entrySet()) {
            String key = entry.getKey();
            EntityType entryEntity = entry.getValue();
            if (key.equals(billType) || (entryEntity instanceof SubEntryType)) {
                continue;
            }

            //获取行号值
            DynamicProperty property = entryEntity.getProperty("seq");
            if (property != null) {
                IFieldHandle seqField = (IFieldHandle) property;
                List<FilterField> seqFields = seqField.createFilterFields(entityType);
                list.addAll(seqFields);
            }
        }

        return list;
    }


    /**
     * 添加处理 entryEntity 字段
     *
     * @param entityNumber          实体标识
     * @param fieldColumn           字段列
     */
    public static void processPropertyName(String entityNumber,
                                          List<Map<String, Object>> fieldColumn) {
        for (Map<String, Object> map : fieldColumn) {
            String entryEntity = (String) map.get("entryEntity");
            String fieldName = (String) map.get("fieldName");

            String value = fieldName;

            // Example: entity "bill", entryEntity "entry", fieldName "qty" becomes "entry.qty".
            // Main-entity fields, and columns with an empty entry key, keep their name. A second
            // call on the same maps adds the prefix again.
            if (kd.bos.util.StringUtils.isNotEmpty(entryEntity) && !entityNumber.equals(entryEntity)) {
                value = entryEntity + "." + fieldName;
            }

            map.put("fieldName", value);
        }
    }

}
