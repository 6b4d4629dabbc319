/*
 * Keeps the stored field records of an AI recognition template (idi_attachmentfield) in step with
 * the fields a recognition run reports. processField matches incoming fields to stored rows by
 * full display name and reuses their stored numbers. It inserts the unmatched fields through
 * insertFieldAI and deletes stored rows that no longer appear. insertFieldAI creates, when needed,
 * a group under the root group numbered ai. Numbers are hash-based letter-and-digit codes, so
 * fields with Chinese names get plain keys. The query methods rebuild fields and templates from
 * these records.
 */
package kd.data.idi.util;

import java.util.ArrayList;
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
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.bos.util.StringUtils;
import kd.data.idi.engine.SchemaExecutorLogger;
import kd.data.idi.engine.attachment.AITemplate;
import kd.data.idi.engine.attachment.AttachmentField;

/**
 * 附件识别字段规则，重点解决中文字段名兼容性问题
 *
 */
public class AttachmentFieldHelper {
    /**
     * 根据字段名称生成编码，并增加AI方案标识
     * @param displayName 字段名称
     * @param templateId 方案ID
     * @return 附件识别编码
     */
    public static String genFieldNumber(String displayName, Long templateId) {
        // A negative hash prints as the eight hex digits of its two's-complement form. For
        // example, hash 0x1a2b with template id 255 gives f1a2bff.
        String pre = Integer.toHexString(displayName.hashCode());
        String fix = Long.toHexString(templateId);
        return 'f' + pre + fix;
    }

    /**
     * Same scheme as genFieldNumber but with prefix t, so a table and a plain field with the same
     * full name get different codes.
     */
    public static String genTableNumber(String displayName, Long templateId) {
        String pre = Integer.toHexString(displayName.hashCode());
        String fix = Long.toHexString(templateId);
        return 't' + pre + fix;
    }

    /**
     * 为每一个字段生成编码，便于上下游数据传递，返回bool标识已保存字段到数据库
     * @param fieldList 字段集合
     * @param template AI方案
     */
    public static boolean processField(List<AttachmentField> fieldList, AITemplate template){
        // Keyed by full display name. Collectors.toMap throws IllegalStateException when two
        // incoming fields share one, so full names must be unique.
        Map<String, AttachmentField> fieldSet = fieldList.stream().collect(Collectors.toMap(it->it.getFullDisplayName(), field -> field));
        QFilter templateFilter = new QFilter("aitemplate", "=", template.getId());
        Set<Long> deleteFieldIdSet = new HashSet<>(10);
        try(DataSet dataSet = QueryServiceHelper.queryDataSet("AIAttachmentServiceImpl.queryPresetField", "idi_attachmentfield",
                "id,number,name,aitemplate", new QFilter[]{templateFilter}, null)){
            if(dataSet != null){
                for(Row row : dataSet){
                    // A stored row keeps the full display name in name and the generated code in
                    // number, as written by insertFieldAI.
                    String storageField = row.getString("name");
                    if(fieldSet.containsKey(storageField)){
                        AttachmentField attachmentField = fieldSet.get(storageField);
                        attachmentField.setName(row.getString("number"));
                    } else {
                        // Stored rows with no matching incoming field are collected here and
                        // deleted only after the inserts.
                        deleteFieldIdSet.add(row.getLong("id"));
                    }
                }
            }
        }
        // Fields whose name still equals their display name got no stored code above and are
        // inserted. The codes of the others seed repeatSet, so new codes avoid them.
        List<AttachmentField> newFieldList = fieldList.stream().filter(it-> it.getName().equals(it.getDisplayName())).collect(Collectors.toList());
        Set<String> repeatSet = fieldList.stream().filter(it-> !it.getName().equals(it.getDisplayName())).map(AttachmentField::getName).collect(Collectors.toSet());
        insertFieldAI(newFieldList, template, repeatSet);
        // Returns true only when stale rows were deleted; inserts alone return false.
        if(!deleteFieldIdSet.isEmpty()){
            DeleteServiceHelper.delete(EntityMetadataCache.getDataEntityType("idi_attachmentfield"), deleteFieldIdSet.toArray());
            return true;
        }
        return false;
    }

    /**
     * 保存字段
     * @param fieldList 字段信息
     * @param template 模板信息
     */
    public static void insertFieldAI(List<AttachmentField> fieldList, AITemplate template, Set<String> repeatSet){
        // A null or empty list saves nothing and creates no group.
        if(fieldList == null || fieldList.isEmpty()) return;
        // Any existing field of the template shows which group the template's fields belong to.
        DynamicObject fieldDyn = QueryServiceHelper.queryOne("idi_attachmentfield", "group",
                new QFilter[]{new QFilter("aitemplate", "=", template.getId())});
        // Group creation and the field saves share one transaction, so a failure in either rolls
        // both back.
        try (TXHandle txHandle = TX.required(String.valueOf(template.getId()))) {
            try {
                Object groupId;
                if(fieldDyn == null) {
                    DynamicObject root = QueryServiceHelper.queryOne("idi_fieldgroup",
                            "id,number,name,isleaf,level", new QFilter[]{new QFilter("number", "=", "ai")});
                    if(root==null){
                        throw new KDBizException(ResManager.loadKDString("缺少视觉识别服务分组", "AttachmentFieldHelper_0", "data-idi-core", new Object[0]));
                    }else {
                        DynamicObject group = BusinessDataServiceHelper.newDynamicObject("idi_fieldgroup");
                        group.set("number", template.getNumber());
                        group.set("name", template.getName());
                        group.set("enable", "1");
                        group.set("status", "C");
                        group.set("creator", RequestContext.get().getCurrUserId());
                        group.set("createtime", new Date());
                        group.set("parent_id", root.getLong("id"));
                        // Long number and full name extend the root's with a dot: root ai and
                        // template T1 give ai.T1. The level is one deeper than the root's.
                        group.set("longnumber", root.getString("number") + '.' + template.getNumber());
                        group.set("fullname", root.getString("name") + '.' + template.getName());
                        group.set("level", root.getInt("level") + 1);
                        group.set("isleaf", true);
                        SaveServiceHelper.save(new DynamicObject[]{group});
                        groupId = group.getPkValue();
                    }
                } else {
                    groupId = fieldDyn.getLong("group");
                }

                final DynamicObject[] fields = new DynamicObject[fieldList.size()];
                int index = 0;
                for (AttachmentField attachmentField : fieldList) {
                    DynamicObject fieldObj = BusinessDataServiceHelper.newDynamicObject("idi_attachmentfield");
                    String fieldName = attachmentField.isTable() ? genTableNumber(attachmentField.getFullDisplayName(), template.getId()) : genFieldNumber(attachmentField.getFullDisplayName(), template.getId());
                    // On a clash, the loop index and the set size are appended, so index 2 with 5
                    // codes taken turns fabc into fabc25. Adding the result to repeatSet keeps
                    // later fields from reusing it.
                    if(repeatSet.contains(fieldName)){
                        fieldName = fieldName + index + repeatSet.size();
                    }
                    repeatSet.add(fieldName);
                    // The code is written back onto the caller's field object, so the caller holds
                    // the stored code afterwards.
                    attachmentField.setName(fieldName);
                    fieldObj.set("number", fieldName);
                    fieldObj.set("name", attachmentField.getFullDisplayName());
                    fieldObj.set("enable", "1");
                    fieldObj.set("status", "C");
                    fieldObj.set("creator", RequestContext.get().getCurrUserId());
                    fieldObj.set("createtime", new Date());
                    fieldObj.set("group_id", groupId);
                    fieldObj.set("source", "0");
                    fieldObj.set("aitemplate_id", template.getId());
                    fields[index++] = fieldObj;
                }
                SaveServiceHelper.save(fields);
            } catch (Throwable e) {
                // The transaction is marked for rollback, and the error is rethrown as a business
                // exception carrying the original message.
                txHandle.markRollback();
                SchemaExecutorLogger.error(e);
                throw new KDBizException(e, new ErrorCode("",e.getMessage()), new Object[0]);
            }
        }
    }

    /**
     * 查询用户预设识别字段
     */
    public static List<AttachmentField> queryLcTemplateAndField(Long lcTemplateId) {
        // Reads every field of the group with the given id and rebuilds AttachmentField objects,
        // linking each child field to its table field.
        List<AttachmentField> fieldList = new ArrayList<>(10);
        try (DataSet dataSet = QueryServiceHelper.queryDataSet("AttachmentFieldHelper.queryLcTemplateAndField", "idi_attachmentfield",
                "group.id,group.number,group.name,name,number,tablenumber",
                new QFilter[]{new QFilter("group.id", "=", lcTemplateId)}, null)) {
            // A single template object is shared by all fields and refilled on each row; all rows
            // come from the same group, so the values agree.
            AITemplate template = new AITemplate();
            template.setCustomTemplate(false);
            Map<String, AttachmentField> fieldMap = new LinkedHashMap<>(10);
            for (Row row : dataSet) {
                template.setId(row.getLong("group.id"));
                template.setName(row.getString("group.name"));
                template.setNumber(row.getString("group.number"));
                AttachmentField fieldObj = new AttachmentField();
                fieldObj.setTemplate(template);
                fieldObj.setDisplayName(row.getString("name"));
                fieldObj.setName(row.getString("number"));

                // tablenumber names the parent table field. Until the second pass, a placeholder
                // marked as a table stands in for it.
                String tableNumber = row.getString("tablenumber");
                if(StringUtils.isNotEmpty(tableNumber)) {
                    AttachmentField tableField = new AttachmentField();
                    tableField.setTable(true);
                    tableField.setName(tableNumber);
                    fieldObj.setParent(tableField);
                }
                // Keyed by number. A later row with the same number replaces the earlier one but
                // keeps the earlier one's position in the LinkedHashMap.
                fieldMap.put(fieldObj.getName(), fieldObj);
            }
            for (AttachmentField value : fieldMap.values()) {
                fieldList.add(value);
                AttachmentField tableField = value.getParent();
                if (tableField == null) {
                    continue;
                }
                // The placeholder is swapped for the real field with that number, which is then
                // marked as a table.
                AttachmentField realTableField = fieldMap.get(tableField.getName());
                if (realTableField == null) {
                    // A child whose table field is no longer stored aborts the whole query.
                    throw new KDBizException("table field has been delete :" + tableField.getName());
                }
                realTableField.setTable(tableField.isTable());
                value.setParent(realTableField);
            }
        }
        return fieldList;
    }

    public static Map<Long, AITemplate> queryLcTemplateById(Collection<Long> templateIds) {
        // A null or empty collection is rejected instead of yielding an empty map.
        if(CollectionUtils.isEmpty(templateIds)) {
            throw new KDBizException("templateId is null");
        }

        DynamicObjectCollection templateObjs = QueryServiceHelper.query("idi_fieldgroup", "id,number,name",
                new QFilter[]{new QFilter("id", "in", templateIds)});

        // Ids that are not found are simply absent from the returned map.
        Map<Long, AITemplate> aiTemplateMap = new HashMap<>(templateObjs.size());
        templateObjs.forEach(templateObj->{
            AITemplate template = new AITemplate();
            Long templateId = templateObj.getLong("id");
            template.setId(templateId);
            template.setNumber(templateObj.getString("number"));
            template.setName(templateObj.getString("name"));
            aiTemplateMap.put(templateId, template);
        });

        return aiTemplateMap;
    }
}
