/*
 * Saves attachment recognition results and reads them back, so that a file that was already
 * recognized is not sent for recognition again. Each request's raw answer is stored unchanged.
 * Processed results are stored by template id, file MD5 and data source. Saves of processed rows
 * first take a distributed lock keyed by template and MD5, so a check-then-write cannot race
 * another writer for the same file. getLcRecord computes the attachments' MD5s, returns the stored
 * LC results and reports the fields already recognized; mergeRecognizerAndLcDetail then fills gaps
 * in fresh results from those stored results through convertLcDataDetailToRecognizer.
 */
package kd.data.idi.util;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dlock.DLock;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.data.idi.data.IDICoreConstant;
import kd.data.idi.data.attachment.AttachmentFieldTypeEnum;
import kd.data.idi.data.attachment.LcDataDetail;
import kd.data.idi.data.attachment.LcField;
import kd.data.idi.data.attachment.OriginAttachRecord;
import kd.data.idi.engine.SchemaExecutorLogger;
import kd.data.idi.engine.attachment.AIRecognizerSuccessInfo;
import kd.data.idi.engine.attachment.AITemplate;
import kd.data.idi.engine.attachment.Attachment;
import kd.data.idi.engine.attachment.AttachmentDataSourceEnum;

/**
 * 附件识别结果记录：保存每次识别的原始返回（idi_originattachrecord），并按模板 + 文件 MD5 保存处理后的
 * 结果（idi_processattachrecord），同一文件再次检查时直接复用，不再识别。
 * A process row holds templateid, filemd5, datasource ("0" AI, "1" LC) and result: for AI the
 * AIRecognizerSuccessInfo JSON, for LC the LcDataDetail JSON with the fields recognized so far.
 */
public class AttachmentResultRecordHelper {

    private static final String PROCESS_ENTITY = IDICoreConstant.processAttachRecord;

    private static final String ORIGIN_ENTITY = IDICoreConstant.originAttachRecord;

    /**
     * Every process-row query compares the datasource column with these string values, so AI and
     * LC rows for the same template and file never mix.
     */
    private static final String AI = AttachmentDataSourceEnum.AI.getDataSource();

    private static final String LC = AttachmentDataSourceEnum.LC.getDataSource();

    /**
     * The wait passed to tryLock before a save gives up; a save that cannot get the lock is
     * dropped, not retried.
     */
    private static final long LOCK_WAIT = 10000L;

    private AttachmentResultRecordHelper() {
        // do nothing
    }

    /**
     * The newest stored AI result of the file; with a null template id any template's result of
     * the file counts. Null when there is none or the file has no MD5.
     */
    public static AIRecognizerSuccessInfo getAiRecord(Long templateId, String fileMd5) {
        // A file without an MD5 returns here before any query, so two files without hashes are
        // never treated as the same file.
        if (fileMd5 == null || fileMd5.isEmpty()) {
            return null;
        }
        List<QFilter> filters = new ArrayList<>(3);
        filters.add(new QFilter("filemd5", "=", fileMd5));
        filters.add(new QFilter("datasource", "=", AI));
        if (templateId != null) {
            filters.add(new QFilter("templateid", "=", templateId));
        }
        // Sorted by createdate descending with a limit of one, so only the newest row is examined;
        // an older usable row is never read.
        DynamicObjectCollection rows = QueryServiceHelper.query("AttachmentResultRecordHelper.getAiRecord",
            PROCESS_ENTITY, "templateid,result", filters.toArray(new QFilter[0]), "createdate desc", 1);
        for (DynamicObject row : rows) {
            AIRecognizerSuccessInfo info = IDIJSONUtils.cast(row.getString("result"), AIRecognizerSuccessInfo.class);
            // A stored multi-receipt result is not a single file result and cannot be reused.
            if (info != null && info.getDataDetailMap() != null) {
                return info;
            }
        }
        return null;
    }

    /**
     * Stores a successful AI result of the file unless one is already stored for the same template
     * id and MD5.
     */
    public static void saveAiProcessResultIfNotExist(Long templateId, String fileMd5, String resultJson) {
        // Without an MD5 or a result nothing is stored, so the file is recognized again on its
        // next check.
        if (fileMd5 == null || fileMd5.isEmpty() || resultJson == null) {
            return;
        }
        // Uses the same lock key as saveLcDetail, so AI and LC saves for one template and file run
        // one at a time.
        DLock lock = DLock.create(lockKey(templateId, fileMd5));
        try {
            // If the lock is still busy when the wait ends, the result is only logged and not
            // stored.
            if (!lock.tryLock(LOCK_WAIT)) {
                SchemaExecutorLogger.info("saveAiProcessResultIfNotExist lock busy, md5:" + fileMd5);
                return;
            }
            QFilter[] filters = new QFilter[]{new QFilter("templateid", "=", templateId),
                new QFilter("filemd5", "=", fileMd5), new QFilter("datasource", "=", AI)};
            // The existence check runs inside the lock, so two concurrent callers cannot both
            // insert a row for the same template and MD5.
            if (!QueryServiceHelper.exists(PROCESS_ENTITY, filters)) {
                DynamicObject row = BusinessDataServiceHelper.newDynamicObject(PROCESS_ENTITY);
                row.set("templateid", templateId);
                row.set("filemd5", fileMd5);
                row.set("datasource", AI);
                row.set("result", resultJson);
                // getAiRecord picks the newest row by this date.
                row.set("createdate", new Date());
                SaveServiceHelper.save(new DynamicObject[]{row});
            }
        } finally {
            // Runs in finally, so the lock is released even when the query or save throws.
            lock.close();
        }
    }

    /**
     * Keeps the raw answer of one recognition request.
     */
    public static void saveOriginAttachRecord(OriginAttachRecord record) {
        // There is no lock and no existence check, so each call adds one row, even for a repeated
        // request number.
        DynamicObject row = BusinessDataServiceHelper.newDynamicObject(ORIGIN_ENTITY);
        row.set("requestno", record.getRequestNo());
        row.set("billentity", record.getBillEntity());
        row.set("billnumber", record.getBillNumber());
        row.set("datasource", record.getDataSource());
        row.set("result", record.getResult());
        row.set("createdate", new Date());
        SaveServiceHelper.save(new DynamicObject[]{row});
    }

    /**
     * The stored LC results of the attachments for the selected templates, each named after the
     * attachment (fileSourceKey) and its template number (voucherCode). existFieldMap receives, for
     * each template with a stored result, the fields each attachment (by MD5) already has, a table
     * column as "table.column"; an attachment without a result gets an empty set.
     */
    public static List<LcDataDetail> getLcRecord(Map<Long, Set<String>> lcTemplateFieldMap,
                                                 Map<Long, AITemplate> templateMap, List<Attachment> attachments,
                                                 Map<Long, Map<String, Set<String>>> existFieldMap) {
        List<LcDataDetail> details = new ArrayList<>();
        // Groups file names by MD5, because identical files attached under different names share
        // one stored row; a.pdf and b.pdf with equal content each get their own detail from a
        // single row.
        Map<String, List<String>> md5Names = new HashMap<>(attachments.size());
        for (Attachment attachment : attachments) {
            // Attachments get their MD5 here. An attachment whose MD5 stays null gets no stored
            // result and no entry in existFieldMap.
            attachment.buildFileMD5();
            if (attachment.getFileMD5() != null) {
                md5Names.computeIfAbsent(attachment.getFileMD5(), k -> new ArrayList<>(1)).add(attachment.getFileName());
            }
        }
        // Returning here leaves existFieldMap untouched.
        if (md5Names.isEmpty() || lcTemplateFieldMap == null || lcTemplateFieldMap.isEmpty()) {
            return details;
        }
        DynamicObjectCollection rows = QueryServiceHelper.query(PROCESS_ENTITY, "templateid,filemd5,result",
            new QFilter[]{new QFilter("templateid", "in", lcTemplateFieldMap.keySet()),
                new QFilter("filemd5", "in", md5Names.keySet()), new QFilter("datasource", "=", LC)});
        for (DynamicObject row : rows) {
            long templateId = row.getLong("templateid");
            String fileMd5 = row.getString("filemd5");
            AITemplate template = templateMap.get(templateId);
            LcDataDetail stored = IDIJSONUtils.cast(row.getString("result"), LcDataDetail.class);
            // A row whose template is not in templateMap, or whose result cannot be read, adds no
            // detail and no existFieldMap entry.
            if (template == null || stored == null) {
                continue;
            }
            // The query filtered filemd5 to the keys of md5Names, so this lookup always finds a
            // list.
            for (String fileName : md5Names.get(fileMd5)) {
                // The copy takes the attachment's name as fileSourceKey and the template number as
                // voucherCode, which are the two keys mergeRecognizerAndLcDetail matches on.
                details.add(new LcDataDetail(stored.getFileKey(), fileName, stored.getImageId(),
                    stored.getInvoiceId(), template.getNumber(), stored.getDetailList()));
            }
            existFieldMap.computeIfAbsent(templateId, k -> new HashMap<>(md5Names.size()))
                .put(fileMd5, fieldNames(stored.getDetailList()));
        }
        // Only templates that got at least one row appear in existFieldMap. With a row for file A
        // under template T1 and attachments A and B, T1 maps A to its fields and B to an empty
        // set, and a template without rows is absent.
        for (Map<String, Set<String>> attachFields : existFieldMap.values()) {
            for (String fileMd5 : md5Names.keySet()) {
                attachFields.putIfAbsent(fileMd5, Collections.emptySet());
            }
        }
        return details;
    }

    /**
     * Turns a stored LC result into a recognition result of the template, converting the values by
     * field type as a fresh LC answer is converted.
     */
    public static AIRecognizerSuccessInfo convertLcDataDetailToRecognizer(LcDataDetail detail, AITemplate template) {
        Map<String, String> fieldTypeMap = new HashMap<>(16);
        // The template's field types are read by template id and passed to getFieldType together
        // with any type stored in the cell or field.
        DynamicObjectCollection fieldRows = QueryServiceHelper.query(IDICoreConstant.ENTITY_ATTACMENTFIELD,
            "number,fieldtype", new QFilter[]{new QFilter("group", "=", template.getId())});
        for (DynamicObject fieldRow : fieldRows) {
            fieldTypeMap.put(fieldRow.getString("number"), fieldRow.getString("fieldtype"));
        }
        Map<String, Object> dataDetailMap = new HashMap<>(16);
        Map<String, Object> recognitionDataMap = new HashMap<>(16);
        if (detail.getDetailList() != null) {
            for (LcField field : detail.getDetailList()) {
                String key = field.getKey();
                // A list value is a table. Each row maps columns to cells, and a cell is either a
                // map with value, fieldType and confidence, or a bare value.
                if (field.getValue() instanceof List) {
                    List<Map<String, Object>> rowDataList = new ArrayList<>();
                    List<Map<String, Object>> rowConfidenceList = new ArrayList<>();
                    for (Object rowObj : (List<?>) field.getValue()) {
                        Map<String, Object> rowData = new HashMap<>(8);
                        Map<String, Object> rowConfidence = new HashMap<>(8);
                        // A row that is not a map still adds an empty row, so the row positions of
                        // values and confidences stay aligned.
                        if (rowObj instanceof Map) {
                            for (Map.Entry<?, ?> cell : ((Map<?, ?>) rowObj).entrySet()) {
                                Map<?, ?> cellMap = cell.getValue() instanceof Map ? (Map<?, ?>) cell.getValue() : null;
                                Object value = cellMap == null ? cell.getValue() : cellMap.get("value");
                                String column = String.valueOf(cell.getKey());
                                AttachmentFieldTypeEnum type = AttachmentFieldValueHelper.getFieldType(column,
                                    cellMap == null ? null : cellMap.get("fieldType"), fieldTypeMap);
                                rowData.put(column, AttachmentFieldValueHelper.getValueByFieldType(type, value));
                                // A bare cell has no confidence, so it gets null.
                                rowConfidence.put(column, toDecimal(cellMap == null ? null : cellMap.get("confidence")));
                            }
                        }
                        rowDataList.add(rowData);
                        rowConfidenceList.add(rowConfidence);
                    }
                    dataDetailMap.put(key, rowDataList);
                    recognitionDataMap.put(key, rowConfidenceList);
                } else {
                    AttachmentFieldTypeEnum type = AttachmentFieldValueHelper.getFieldType(key, field.getFieldType(),
                        fieldTypeMap);
                    dataDetailMap.put(key, AttachmentFieldValueHelper.getValueByFieldType(type, field.getValue()));
                    // A scalar field keeps its stored confidence as it is.
                    recognitionDataMap.put(key, field.getConfidence());
                }
            }
        }
        return new AIRecognizerSuccessInfo(detail.getFileSourceKey(), template, recognitionDataMap, dataDetailMap);
    }

    /**
     * Adds the stored fields of the same file and template to each fresh LC result, where the fresh
     * result has no value of its own.
     */
    public static void mergeRecognizerAndLcDetail(List<AIRecognizerSuccessInfo> recognizerList,
                                                  List<LcDataDetail> lcRecordList) {
        for (AIRecognizerSuccessInfo info : recognizerList) {
            AITemplate template = info.getTemplate();
            if (template == null) {
                continue;
            }
            for (LcDataDetail detail : lcRecordList) {
                // A fresh result is matched to a stored one by file name and template number; only
                // the first match is used.
                if (detail.getFileSourceKey() != null && detail.getFileSourceKey().equals(info.getFileName())
                    && detail.getVoucherCode() != null && detail.getVoucherCode().equals(template.getNumber())) {
                    AIRecognizerSuccessInfo stored = convertLcDataDetailToRecognizer(detail, template);
                    if (info.getDataDetailMap() == null) {
                        info.setDataDetailMap(new HashMap<>(16));
                    }
                    if (info.getRecognitionDataMap() == null) {
                        info.setRecognitionDataMap(new HashMap<>(16));
                    }
                    // With putIfAbsent, fresh values win, and stored values fill only keys that
                    // are missing or mapped to null.
                    stored.getDataDetailMap().forEach(info.getDataDetailMap()::putIfAbsent);
                    stored.getRecognitionDataMap().forEach(info.getRecognitionDataMap()::putIfAbsent);
                    break;
                }
            }
        }
    }

    /**
     * Stores the files of an LC answer by template and MD5: an item is matched to its template by
     * voucherCode and to its file by fileSourceKey (the file name). Fields of an earlier result of
     * the same file and template that the answer lacks are kept.
     */
    public static void updateLcProcessResult(Map<String, Long> templateNumberIdMap, Map<String, String> fileNameMd5Map,
                                             String lcJson) {
        JSONObject root = JSON.parseObject(lcJson);
        JSONObject data = root == null ? null : root.getJSONObject("data");
        if (data == null) {
            return;
        }
        // Both lists of the answer are stored the same way.
        for (String listKey : new String[]{"invoices", "others"}) {
            JSONArray items = data.getJSONArray(listKey);
            if (items == null) {
                continue;
            }
            for (int i = 0; i < items.size(); i++) {
                JSONObject item = items.getJSONObject(i);
                Long templateId = templateNumberIdMap.get(item.getString("voucherCode"));
                String fileMd5 = fileNameMd5Map.get(item.getString("fileSourceKey"));
                // Items whose template number or file name is unknown to the caller are not
                // stored.
                if (templateId == null || fileMd5 == null) {
                    continue;
                }
                LcDataDetail detail = new LcDataDetail(item.getString("fileKey"), item.getString("fileSourceKey"),
                    item.getString("imageId"), item.getString("invoiceId"), item.getString("voucherCode"),
                    toLcFields(item.getJSONObject("detail")));
                // Each item is saved on its own, under its own lock.
                saveLcDetail(templateId, fileMd5, detail);
            }
        }
    }

    private static void saveLcDetail(Long templateId, String fileMd5, LcDataDetail detail) {
        DLock lock = DLock.create(lockKey(templateId, fileMd5));
        try {
            // When the lock is busy, this answer is lost for the stored result, and any earlier
            // row stays as it was.
            if (!lock.tryLock(LOCK_WAIT)) {
                SchemaExecutorLogger.info("updateLcProcessResult lock busy, md5:" + fileMd5);
                return;
            }
            // Loaded rather than queried so that an existing row can be updated in place; only the
            // first matching row is used.
            DynamicObject[] rows = BusinessDataServiceHelper.load(PROCESS_ENTITY,
                "id,templateid,filemd5,datasource,result,createdate", new QFilter[]{
                    new QFilter("templateid", "=", templateId), new QFilter("filemd5", "=", fileMd5),
                    new QFilter("datasource", "=", LC)});
            DynamicObject row;
            if (rows.length > 0) {
                row = rows[0];
                LcDataDetail old = IDIJSONUtils.cast(row.getString("result"), LcDataDetail.class);
                if (old != null && old.getDetailList() != null) {
                    // Keys of the new answer take precedence. Old {amount, date} merged with new
                    // {amount, seller} stores the new amount, the seller and the old date.
                    Set<String> keys = new HashSet<>();
                    // toLcFields never returns null, so the list can be added to here.
                    detail.getDetailList().forEach(field -> keys.add(field.getKey()));
                    for (LcField oldField : old.getDetailList()) {
                        if (!keys.contains(oldField.getKey())) {
                            detail.getDetailList().add(oldField);
                        }
                    }
                }
            } else {
                row = BusinessDataServiceHelper.newDynamicObject(PROCESS_ENTITY);
                row.set("templateid", templateId);
                row.set("filemd5", fileMd5);
                row.set("datasource", LC);
            }
            // The date is refreshed on every update, not only when the row is created.
            row.set("result", IDIJSONUtils.toJsonString(detail));
            row.set("createdate", new Date());
            SaveServiceHelper.save(new DynamicObject[]{row});
        } finally {
            lock.close();
        }
    }

    private static List<LcField> toLcFields(JSONObject detailJson) {
        List<LcField> fields = new ArrayList<>();
        if (detailJson == null) {
            return fields;
        }
        // An object value carries value, confidence and fieldType; any other value is kept raw,
        // with no confidence or type.
        for (String key : detailJson.keySet()) {
            Object raw = detailJson.get(key);
            if (raw instanceof JSONObject) {
                JSONObject valueJson = (JSONObject) raw;
                fields.add(new LcField(key, valueJson.get("value"), valueJson.getBigDecimal("confidence"),
                    valueJson.getString("fieldType")));
            } else {
                fields.add(new LcField(key, raw, null, null));
            }
        }
        return fields;
    }

    private static Set<String> fieldNames(List<LcField> fields) {
        Set<String> names = new HashSet<>();
        if (fields == null) {
            return names;
        }
        for (LcField field : fields) {
            // Fields with a null value are left out, so they are not reported as already
            // recognized.
            if (field.getValue() == null) {
                continue;
            }
            names.add(field.getKey());
            // A table contributes its own key and "key.column" for every column seen in any row;
            // rows {name, qty} under items give items, items.name and items.qty.
            if (field.getValue() instanceof List) {
                for (Object row : (List<?>) field.getValue()) {
                    if (row instanceof Map) {
                        ((Map<?, ?>) row).keySet().forEach(column -> names.add(field.getKey() + '.' + column));
                    }
                }
            }
        }
        return names;
    }

    private static BigDecimal toDecimal(Object value) {
        // Null and BigDecimal values are returned unchanged. Other values are parsed from their
        // text, so "0.93" gives 0.93 and a non-numeric text gives null.
        if (value == null || value instanceof BigDecimal) {
            return (BigDecimal) value;
        }
        try {
            return new BigDecimal(String.valueOf(value));
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private static String lockKey(Long templateId, String fileMd5) {
        // AI and LC saves build the same key, so they lock each other out for the same template
        // and file.
        return "data/idi/attachrecord/" + IDICoreConstant.buildTemplateAndFileLockKey(templateId, fileMd5);
    }
}
