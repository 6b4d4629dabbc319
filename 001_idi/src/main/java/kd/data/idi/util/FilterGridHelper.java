/*
 * Lists filter-column maps for a business object through EntityTypeUtil. One method keeps only
 * fields whose full name is their own name or entity key plus name, dropping base-data reference
 * paths. The other returns every filter field of the object, including those outside the main
 * entity.
 */
package kd.data.idi.util;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.entity.EntityTypeUtil;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.filter.FilterField;

/**
 * @Description:
 * 筛选字段的 Helper，
 * 适用于高级筛选、高级过滤等类似功能
 */
public class FilterGridHelper {

    /**
     * 获得筛选字段
     * @param dataEntityType 业务对象
     * @param isOnlyMainEntityField 是否只获取主实体字段
     * @return filerColumns
     */
    public static List<Map<String, Object>> getFilterColumns(MainEntityType dataEntityType, boolean isOnlyMainEntityField) {
        List<Map<String, Object>> filterColumns = new ArrayList<>(10);
        EntityTypeUtil entityTypeUtil = new EntityTypeUtil();
        List<FilterField> filerFields = entityTypeUtil.getFilterFields(dataEntityType, isOnlyMainEntityField);
        for (FilterField filerField : filerFields) {
            String entityKey = filerField.getEntityKey();
            String fieldName = filerField.getFieldName();
            String fullFieldName = filerField.getFullFieldName();
            // 过滤基础资料的引用字段
            if (String.format("%s.%s", entityKey, fieldName).equals(fullFieldName) || fieldName.equals(fullFieldName)) {
                Map<String, Object> filterColumn = filerField.createFilterColumn();
                filterColumns.add(filterColumn);
            }
        }
        return filterColumns;
    }

    /**
     * 获得业务对象所有筛选字段
     * @param dataEntityType 业务对象
     * @return filerColumns
     */
    public static List<Map<String, Object>> getAllFilterColumns(MainEntityType dataEntityType) {
        List<Map<String, Object>> filterColumns = new ArrayList<>(10);
        EntityTypeUtil entityTypeUtil = new EntityTypeUtil();
        // Passing false includes fields of entries as well as the main entity, and no reference
        // fields are filtered out.
        List<FilterField> filerFields = entityTypeUtil.getFilterFields(dataEntityType, false);
        for (FilterField filerField : filerFields) {
            Map<String, Object> filterColumn = filerField.createFilterColumn();
            filterColumns.add(filterColumn);
        }
        return filterColumns;
    }
}
