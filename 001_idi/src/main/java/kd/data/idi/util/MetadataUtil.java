/*
 * Turns a dotted script string that points at a bill field into metadata keys, a readable label
 * and the field's values. getEntryMapByScriptStr matches the string's segments against the main
 * entity's entities and fields and returns a map with entryKey, subEntryKey, fieldKey and
 * mulBaseDataKey. getDisplayNameByScriptStr uses that map to build a label. getFieldValueList
 * walks a bill object with the same map, narrowed by start-condition row indexes or a row-relation
 * DTO, and passes each reached row to addFieldValueByType to collect its values.
 */
package kd.data.idi.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.SubEntryType;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.util.CollectionUtils;
import kd.bos.util.StringUtils;
import kd.data.idi.engine.customrule.EntryRowRelationDTO;

/**
 * 元数据相关工具类
 */
public class MetadataUtil {

    private MetadataUtil() {
    }

    /**
     * 根据scriptStr获取displayName字符串
     *
     * @param scriptStr 根据数据的映射规则生成的scriptStr字符串
     * @return displayName 字符串
     */
    @SuppressWarnings("unchecked")
    public static String getDisplayNameByScriptStr(String scriptStr) {
        if (scriptStr == null) {
            return null;
        }
        // The prefix is removed before the entity key is cut out. The text before the first dot,
        // minus any "_billObj", must be the entity key, and a string without a dot makes substring
        // throw.
        if (scriptStr.startsWith("targetisself_")) {
            scriptStr = scriptStr.replace("targetisself_", "");
        }
        int markIndex = scriptStr.indexOf('.');
        String entityStr = scriptStr.substring(0, markIndex).replace("_billObj", "");

        // The cast expects the key to resolve to a main entity type; the four keys read below come
        // from getEntryMapByScriptStr on that type.
        MainEntityType mainEntityType = (MainEntityType) EntityMetadataCache.getDataEntityType(entityStr);
        Map<String, String> entryMap = getEntryMapByScriptStr(mainEntityType, scriptStr);

        String entryStr = entryMap.get("entryKey");
        String subEntryStr = entryMap.get("subEntryKey");
        String fieldStr = entryMap.get("fieldKey");
        String mulBaseDataStr = entryMap.get("mulBaseDataKey");

        String displayEntryName = null;
        String displaySubEntryName = null;
        String displayMulBaseDataName = null;
        String displayFieldEntryName = null;

        if (StringUtils.isNotEmpty(entityStr)) {
            DynamicProperty enTryProperty = mainEntityType.getProperty(entryStr);
            if (enTryProperty != null) {
                displayEntryName = enTryProperty.getDisplayName().toString();
            }
        }
        // The sub-entry label comes from the map of all entity types rather than from getProperty.
        if (StringUtils.isNotEmpty(subEntryStr)) {
            Map<String, EntityType> allEntities = mainEntityType.getAllEntities();
            EntityType subEntryEntityType = allEntities.get(subEntryStr);
            if (subEntryEntityType != null) {
                displaySubEntryName = subEntryEntityType.getDisplayName().toString();
            }
        }
        if (StringUtils.isNotEmpty(mulBaseDataStr)) {
            DynamicProperty mulBaseDataProperty = mainEntityType.getProperty(mulBaseDataStr);
            if (mulBaseDataProperty != null) {
                displayMulBaseDataName = mulBaseDataProperty.getDisplayName().toString();
            }
        }
        // fieldKey can be a dotted path such as "material.name", and only an exact key in
        // getAllFields gets a label. When "seq" is not found there, it gets the localized
        // row-number label instead.
        if (StringUtils.isNotEmpty(fieldStr)) {
            Map<String, IDataEntityProperty> allFields = mainEntityType.getAllFields();
            IDataEntityProperty fieldProperty = allFields.get(fieldStr);
            if (fieldProperty != null) {
                displayFieldEntryName = fieldProperty.getDisplayName().toString();
            } else {
                if ("seq".equals(fieldStr)) {
                    displayFieldEntryName = ResManager.loadKDString("分录序号", "MetadataUtil_0", "data-idi-core");
                }
            }
        }
        // Parts not found stay null and the filter drops them. An entry label plus a field label
        // give, for example, "Entries.Amount", and nothing found gives an empty string.
        List<String> displayNameList = Arrays.asList(displayEntryName, displaySubEntryName, displayMulBaseDataName, displayFieldEntryName);
        return displayNameList.stream().filter(StringUtils::isNotEmpty).collect(Collectors.joining("."));
    }

    /**
     * 根据scriptStr 分析结果字段
     *
     * @param mainEntityType 实体
     * @param scriptStr      脚本字符串
     * @return HashMap
     */
    public static Map<String, String> getEntryMapByScriptStr(MainEntityType mainEntityType, String scriptStr) {
        // Returns null, not an empty map, for null input. Otherwise the map always holds all four
        // keys, with null for each part not found.
        if (scriptStr == null || mainEntityType == null) {
            return null;
        }
        Map<String, String> entryMap = new HashMap<>(5);
        String entryKey = null;
        String subEntryKey = null;
        String fieldKey = null;
        String mulBaseDataKey = null;

        Map<String, IDataEntityProperty> allFields = mainEntityType.getAllFields();
        Map<String, EntityType> allEntities = mainEntityType.getAllEntities();
        String[] split = scriptStr.split("\\.");
        String baseDataIdFixFlag = "fbasedataid";
        // Segments are scanned left to right, so the branches below see an entry or sub-entry key
        // only if its segment comes before the field segment.
        for (String str : split) {
            EntityType entityType = allEntities.get(str);
            if (entityType != null) {
                // A segment naming a sub-entry sets subEntryKey and one naming an entry sets
                // entryKey; other entity types set nothing.
                if (entityType instanceof SubEntryType) {
                    subEntryKey = str;
                } else if (entityType instanceof EntryType) {
                    entryKey = str;
                }
            }
            if ("seq".equals(str)) {
                fieldKey = str;
            }
            IDataEntityProperty prop = allFields.get(str);
            if (prop != null) {
                // For a multi-basedata field the value path is taken after "fbasedataid.". For
                // example, "e.entryentity.mulf.fbasedataid.name" gives mulBaseDataKey "mulf" and
                // fieldKey "name", while a string ending in "fbasedataid" gives "id". The loop
                // keeps going after this branch.
                if (prop instanceof MulBasedataProp) {
                    mulBaseDataKey = str;
                    fieldKey = scriptStr.endsWith(baseDataIdFixFlag) ? "id" : scriptStr.substring(scriptStr.indexOf(baseDataIdFixFlag) + baseDataIdFixFlag.length() + 1);
                } else if (subEntryKey != null) {
                    fieldKey = scriptStr.substring(scriptStr.indexOf(subEntryKey) + subEntryKey.length() + 1);
                    break;
                } else if (entryKey != null) {
                    // Inside an entry the rest after the entry key is taken, so
                    // "e.entryentity.qty" gives "qty". The loop continues, so a later matching
                    // segment can set fieldKey again.
                    fieldKey = scriptStr.substring(scriptStr.indexOf(entryKey) + entryKey.length() + 1);
                } else {
                    // A field outside any entry counts only when its parent is the bill entity.
                    // The path from that segment to the end becomes the field key, and scanning
                    // stops.
                    if (str != null && prop.getParent() instanceof BillEntityType) {
                        fieldKey = scriptStr.substring(scriptStr.indexOf(str));
                        break;
                    }
                }
            }
        }
        entryMap.put("entryKey", entryKey);
        entryMap.put("subEntryKey", subEntryKey);
        entryMap.put("fieldKey", fieldKey);
        entryMap.put("mulBaseDataKey", mulBaseDataKey);
        return entryMap;
    }

    /**
     * 根据DynamicObject及scriptStr获取字段值数量集合
     *
     * @param startConditionEntry             起始条件分录key
     * @param matchStartConditionEntryIndexList 符合起始条件的分录下标
     * @param rowRelationDto                  存在行对应关系时的关键信息
     */
    @SuppressWarnings("unchecked")
    public static List<Object> getFieldValueList(DynamicObject billDy,
                                                 Map<String, String> entryMap,
                                                 String startConditionEntry,
                                                 Collection<Integer> matchStartConditionEntryIndexList,
                                                 EntryRowRelationDTO rowRelationDto) {
        // Always returns a list, empty for a null bill or map. Values are appended in row order
        // and may include nulls.
        List<Object> valueList = new ArrayList<>(8);
        if (billDy == null || entryMap == null) {
            return valueList;
        }
        String entryKey = entryMap.get("entryKey");
        String subEntryKey = entryMap.get("subEntryKey");
        String fieldKey = entryMap.get("fieldKey");
        String mulBaseDataKey = entryMap.get("mulBaseDataKey");
        if (entryKey == null) {
            // 字段不在分录中，直接从单据对象取值
            addFieldValueByType(mulBaseDataKey, fieldKey, billDy, valueList);
            return valueList;
        }
        DynamicObjectCollection entryCol = billDy.getDynamicObjectCollection(entryKey);
        // The index filter applies only when the field lives in the same entry as the start
        // condition, and the indexes are 0-based positions in that entry collection. With rows 0
        // to 3 and the list [1, 3], only rows 1 and 3 contribute.
        boolean needFilterData = matchStartConditionEntryIndexList != null && entryKey.equals(startConditionEntry);

        // Without a row relation, every kept entry row contributes, or every sub-entry row under
        // it when the field is in a sub-entry.
        if (rowRelationDto == null) {
            for (int i = 0; i < entryCol.size(); i++) {
                if (!needFilterData || matchStartConditionEntryIndexList.contains(i)) {
                    DynamicObject entryObj = (DynamicObject) entryCol.get(i);
                    if (subEntryKey == null) {
                        addFieldValueByType(mulBaseDataKey, fieldKey, entryObj, valueList);
                    } else {
                        DynamicObjectCollection subEntryCol = entryObj.getDynamicObjectCollection(subEntryKey);
                        for (DynamicObject subEntryObj : subEntryCol) {
                            addFieldValueByType(mulBaseDataKey, fieldKey, subEntryObj, valueList);
                        }
                    }
                }
            }
            return valueList;
        }
        //===================================存在行对应关系时的处理================================
        LinkedHashMap<Integer, Set<Integer>> entryIdMap = rowRelationDto.getEntryIdMap();
        // 本次匹配到的起始条件分录key
        String entryFlag = rowRelationDto.getEntryFlag();
        // 目标分录key
        String targetEntryFlag = rowRelationDto.getTargetEntryFlag();

        // entryIdMap keys are matched against rows of the entry named by getEntryFlag, and its
        // values against rows of the entry named by getTargetEntryFlag. A start-entry row is kept
        // only if it is a key, and a target-entry row only if some value set contains it. Rows of
        // other entries pass only the start-index filter.
        if (subEntryKey == null) {
            for (int i = 0; i < entryCol.size(); i++) {
                if (needFilterData && !matchStartConditionEntryIndexList.contains(i)) {
                    continue;
                }
                // 起始条件和字段在同一分录下
                if (entryKey.equals(entryFlag) && !entryIdMap.containsKey(i)) {
                    continue;
                }
                if (entryKey.equals(targetEntryFlag)) {
                    boolean matchRowIndex = false;
                    for (Set<Integer> indexSet : entryIdMap.values()) {
                        if (indexSet.contains(i)) {
                            matchRowIndex = true;
                            break;
                        }
                    }
                    if (!matchRowIndex) {
                        continue;
                    }
                }
                addFieldValueByType(mulBaseDataKey, fieldKey, (DynamicObject) entryCol.get(i), valueList);
            }

            return valueList;
        }

        // For a true sub-entry, the DTO supplies one sub-entry collection per key, and each index
        // in that key's set selects a row from it. The start-condition index list is not applied
        // here.
        if (rowRelationDto.isTrueSubEntry()) {
            Map<Integer, DynamicObjectCollection> trueSubEntryCollectionMap = rowRelationDto.getTrueSubEntryCollectionMap();
            for (Map.Entry<Integer, Set<Integer>> entry : entryIdMap.entrySet()) {
                Integer key = entry.getKey();
                Set<Integer> valueSet = entry.getValue();
                DynamicObjectCollection subEntryCol = trueSubEntryCollectionMap.get(key);
                // 无需过滤
                valueSet.forEach(subEntryIndex -> addFieldValueByType(mulBaseDataKey, fieldKey, (DynamicObject) subEntryCol.get(subEntryIndex), valueList));
            }
        } else {
            Map<String, DynamicObjectCollection> entryCollectionMap = rowRelationDto.getEntryCollectionMap();

            DynamicObjectCollection subEntryCol = entryCollectionMap.get(subEntryKey);
            // Sub-entry rows come from the DTO's collections, not from billDy. When the sub-entry
            // is the start entry, the keys are its row indexes. When it is the target, the value
            // sets are walked one by one, so an index found in two sets is added twice.
            if (subEntryKey.equals(entryFlag) && CollectionUtils.isNotEmpty(subEntryCol)) {
                entryIdMap.keySet().forEach(subEntryIndex ->
                        addFieldValueByType(mulBaseDataKey, fieldKey, (DynamicObject) subEntryCol.get(subEntryIndex), valueList));
            } else if (subEntryKey.equals(targetEntryFlag) && CollectionUtils.isNotEmpty(subEntryCol)) {
                for (Set<Integer> subEntryIndexSet : entryIdMap.values()) {
                    subEntryIndexSet.forEach(subEntryIndex ->
                            addFieldValueByType(mulBaseDataKey, fieldKey, (DynamicObject) subEntryCol.get(subEntryIndex), valueList));
                }
            } else {
                // Otherwise the keys are row indexes into the parent entry's collection held by
                // the DTO, and every sub-entry row under each such row contributes. Null rows and
                // empty sub-entries are skipped.
                DynamicObjectCollection entryDynCol = entryCollectionMap.get(entryKey);
                for (Map.Entry<Integer, Set<Integer>> entry : entryIdMap.entrySet()) {
                    DynamicObject entryDynObj = (DynamicObject) entryDynCol.get(entry.getKey().intValue());
                    if (entryDynObj == null) {
                        continue;
                    }
                    DynamicObjectCollection subEntryDynCol = entryDynObj.getDynamicObjectCollection(subEntryKey);
                    if (CollectionUtils.isEmpty(subEntryDynCol)) {
                        continue;
                    }
                    subEntryDynCol.forEach(obj ->
                            addFieldValueByType(mulBaseDataKey, fieldKey, obj, valueList));
                }
            }
        }
        return valueList;
    }

    /**
     * 取出字段值（基础资料取主键）加入字段值集合
     *
     * @param mulBaseDataKey 多基础资料标识符
     * @param fieldKey       字段key
     * @param dynObj         字段所在DynamicObject对象
     * @param valueList      字段值集合
     */
    public static void addFieldValueByType(String mulBaseDataKey, String fieldKey, DynamicObject dynObj,
                                           List<Object> valueList) {
        // With a multi-basedata key, each selected record adds one value read from its
        // "fbasedataid" object, so three selected records add three values. A fieldKey of "id"
        // yields the record ids.
        if (mulBaseDataKey != null) {
            MulBasedataDynamicObjectCollection col = (MulBasedataDynamicObjectCollection) dynObj.get(mulBaseDataKey);
            for (DynamicObject obj : col) {
                Object val = ((DynamicObject) obj.get("fbasedataid")).get(fieldKey);
                // Reference values are stored as their primary key value; other values are stored
                // as read.
                valueList.add(val instanceof DynamicObject ? ((DynamicObject) val).getPkValue() : val);
            }
        } else {
            Object val = dynObj.get(fieldKey);
            valueList.add(val instanceof DynamicObject ? ((DynamicObject) val).getPkValue() : val);
        }
    }
}
