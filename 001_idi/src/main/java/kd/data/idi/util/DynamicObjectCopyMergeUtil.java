/*
 * Copies every property of a source dynamic object onto a target and returns the target. Entry
 * collections are handled recursively row by row: target rows are reused by index, missing rows
 * are appended, and surplus target rows are removed, so each entry ends with the source's row
 * count. When either object is null, the target is returned untouched.
 */
package kd.data.idi.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.property.EntryProp;

public class DynamicObjectCopyMergeUtil {

    /**
     * 复制合并动态对象
     */
    public static DynamicObject mergeDynamicObject(DynamicObject sourceObj, DynamicObject targetObj) {
        if(sourceObj == null || targetObj == null) {
            return targetObj;
        }

        // 取动态对象类型
        DynamicObjectType sourceObjDataEntityType = sourceObj.getDynamicObjectType();
        // Properties come from the source's type, so the target must accept the same property
        // names.
        DataEntityPropertyCollection properties = sourceObjDataEntityType.getProperties();

        // 循环动态类型中元素
        for (IDataEntityProperty property : properties) {
            String propertyName = property.getName();

            // 取值
            if (property instanceof EntryProp) {
                // 取得定义entryprop,可以根据类型
                EntryProp entryProp = (EntryProp) property;
                DynamicObjectCollection sourceEntryData = sourceObj.getDynamicObjectCollection(entryProp);
                DynamicObjectCollection targetEntryData = targetObj.getDynamicObjectCollection(propertyName);
                int sourceSize = sourceEntryData.size();
                int targetSize = targetEntryData.size();

                for(int entryIndex = 0 ; entryIndex < sourceSize ; entryIndex ++ ) {
                    DynamicObject sourceRowData = (DynamicObject) sourceEntryData.get(entryIndex);

                    // 已有的行复制过去,超出的则新增
                    if(entryIndex >= targetSize) {
                        DynamicObject targetRowData = targetEntryData.addNew();
                        mergeDynamicObject(sourceRowData, targetRowData);
                    } else {
                        DynamicObject targetRowData = (DynamicObject) targetEntryData.get(entryIndex);
                        mergeDynamicObject(sourceRowData, targetRowData);
                    }
                }

                // 本来比较小的情况
                if(sourceSize < targetSize) {
                    // 减少后的尾巴
                    for(int entryIndex = targetSize -1 ; entryIndex >= sourceSize ; entryIndex --) {
                        targetEntryData.remove(entryIndex);
                    }
                }

                targetObj.set(propertyName, targetEntryData);
            } else {
                Object value = property.getValue(sourceObj);
                targetObj.set(propertyName, value);
            }
        }

        return  targetObj;
    }

}
