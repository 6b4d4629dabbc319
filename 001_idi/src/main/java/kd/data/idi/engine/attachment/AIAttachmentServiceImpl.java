/*
 * Lists the OCR fields a template exposes and runs attachments through the remote "ai"/"cvp" OCR
 * or classifier services, choosing the path from the check method (PRESET, CUSTOM or RECOGNIZER).
 * Templates are resolved from "cvp_template_base" or, for a recognizer, from the templates
 * configured on its "cvp_cls_info" record. One attachment is recognized on the calling thread,
 * while two or more are wrapped in Callable tasks, submitted through IDITaskManager.submitAI and
 * collected with a per-future timeout. Before a remote call, a stored result keyed by template or
 * classifier id plus the file MD5 is checked. After the call, the raw response is saved as an
 * origin record, and when the error code is "0" the parsed result is stored under that same key.
 */
package kd.data.idi.engine.attachment;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.data.idi.data.SchemaContext;
import kd.data.idi.data.attachment.CheckMethodEnum;
import kd.data.idi.data.attachment.OriginAttachRecord;
import kd.data.idi.engine.CacheManager;
import kd.data.idi.engine.IDITaskManager;
import kd.data.idi.engine.SchemaExecutorLogger;
import kd.data.idi.util.AttachmentFieldHelper;
import kd.data.idi.util.AttachmentResultRecordHelper;

/**
 * Stateless service: every method works only from its arguments, the remote services, the stored
 * results and the thread-bound contexts, so one instance can be shared.
 */
public class AIAttachmentServiceImpl implements IAttachmentService<AIRecognizerResult> {

    /**
     * Returns the field list for the template that the check method selects; PRESET and CUSTOM
     * read different template ids from the same parameter object.
     */
    @Override
    public List<AttachmentField> queryTemplateField(AIParam fieldQueryParam) {

        CheckMethodEnum checkMethod = fieldQueryParam.getCheckMethod();
        String entityNumber = fieldQueryParam.getEntityNumber();
        List<AttachmentField> fieldList = new ArrayList<>();

        // Each case returns directly, so nothing falls through; the list created above is only
        // returned when no case matches.
        switch (checkMethod) {
            case PRESET:
                Long validTemplateId = fieldQueryParam.getValidTemplateId();
                return queryPresetField(validTemplateId, entityNumber);
            case CUSTOM:
                Long customTemplateId = fieldQueryParam.getCustomTemplateId();
                AITemplate template = queryTemplateNumber(customTemplateId);
                return queryCustomField(entityNumber, template);
            case RECOGNIZER:
                Long recognizerId = fieldQueryParam.getRecognizerId();
                return queryClassifierField(recognizerId, entityNumber);
            default:
                return fieldList;
        }
    }

    /**
     * Builds the field list of a recognizer by concatenating the processed custom fields of each
     * template configured on it, in query order, so a field shared by two templates appears twice.
     */
    private List<AttachmentField> queryClassifierField(Long classifierId, String entityNumber) {
        // 读取识别器下所有模板，直接分别调用本接口获取字段
        List<AttachmentField> fieldList = new ArrayList<>(10);
        List<AITemplate> templateList = queryTemplateByRecognizer(classifierId);
        if (!templateList.isEmpty()) {
            for (AITemplate template : templateList) {
                fieldList.addAll(queryCustomField(entityNumber, template));
            }

            return fieldList;

        }

        // An empty template list is treated as a configuration error rather than returning no
        // fields, so the caller sees a business exception instead of an empty result.
        throw new KDBizException(ResManager.loadKDString("识别器下无模板，无法查询字段", "AIAttachmentServiceImpl_1", "data-idi-core"));

    }

    /**
     * Reads the included templates of the recognizer's template entry; each entry row becomes one
     * AITemplate, so a recognizer with three configured templates yields three items.
     */
    private List<AITemplate> queryTemplateByRecognizer(Long classifierId) {
        List<AITemplate> templateList = new ArrayList<>(10);
        try (DataSet dataSet = QueryServiceHelper.queryDataSet("AIAttachmentServiceImpl.queryClassfierField", "cvp_cls_info",
                "template_infos.included_template.id,template_infos.included_template.number,template_infos.included_template.name",
                new QFilter[]{new QFilter("id", "=", classifierId)}, null)) {

            // The DataSet is closed by the try-with-resources block once iteration ends, including
            // when a row read fails.
            for (Row row : dataSet) {
                AITemplate template = new AITemplate(row.getLong("template_infos.included_template.id"),
                        row.getString("template_infos.included_template.number"), row.getString("template_infos.included_template.name"));
                // Recognizer templates are always treated as custom templates, matching how
                // queryCustomField and recognizer later handle them.
                template.setCustomTemplate(true);
                templateList.add(template);
            }

        }
        return templateList;
    }

    /**
     * Preset fields come straight from the remote field list; unlike queryCustomField, no
     * AttachmentFieldHelper.processField step is applied to them.
     */
    private List<AttachmentField> queryPresetField(Long validTemplateId, String entityNumber) {
        AITemplate template = queryTemplateNumber(validTemplateId);
        template.setCustomTemplate(false);
        long start = System.currentTimeMillis();
        List<AttachmentField> fieldList = queryAIField(entityNumber, template);
        SchemaExecutorLogger.info("  cost time %d for queryPresetField ", System.currentTimeMillis() - start);
        return fieldList;
    }

    /**
     * Asks the remote OcrTemplateFiledsService for the field layout of a template by number and
     * flattens it into plain fields, table titles and table headers that point back to their
     * title.
     */
    private List<AttachmentField> queryAIField(String entityNumber, AITemplate template) {
        String resultStr = (String) DispatchServiceHelper.invokeBizService("ai", "cvp",
                "OcrTemplateFiledsService", "getFiledInfoByNumber", new Object[]{entityNumber, template.getNumber()});

        List<AttachmentField> fieldList = new ArrayList<>(10);
        // An empty or null response yields an empty list rather than an error.
        if (StringUtils.isEmpty(resultStr)) {
            return fieldList;
        }

        JSONObject jsonObject = JSONObject.parseObject(resultStr);
        String errorCode = jsonObject.getString("errorCode");

        // Only error code "0" is parsed; any other code is raised as a KDBizException carrying the
        // remote "description".
        if ("0".equals(errorCode)) {

            JSONObject dataJson = jsonObject.getJSONObject("data");

            JSONArray recognitionAreaFiled = dataJson.getJSONArray("recognitionAreaFiled");

            // Each recognition-area entry becomes a field whose third constructor argument is
            // false, the form used for non-table entries.
            for (int index = 0; index < recognitionAreaFiled.size(); index++) {
                JSONObject fieldJson = recognitionAreaFiled.getJSONObject(index);
                // 构建本地field对象
                AttachmentField af = new AttachmentField(fieldJson.getString("filed"),
                        fieldJson.getString("desc"), false, template);
                fieldList.add(af);
            }

            JSONArray tableArray = dataJson.getJSONArray("tableFiled");
            if (tableArray != null && !tableArray.isEmpty()) {

                for (int index = 0; index < tableArray.size(); index++) {
                    JSONObject tableJson = tableArray.getJSONObject(index);
                    JSONObject tableTitle = tableJson.getJSONObject("tableInfo");
                    // Each table contributes its "tableInfo" entry first, built with the flag set
                    // to true, and that object is then passed as the parent of every header below
                    // it.
                    AttachmentField title = new AttachmentField(tableTitle.getString("filed"),
                            tableTitle.getString("desc"), true, template);
                    fieldList.add(title);

                    // table header
                    JSONArray tableHeadArray = tableJson.getJSONArray("tableHeader");
                    if (tableHeadArray != null && !tableHeadArray.isEmpty()) {
                        for (int headIndex = 0; headIndex < tableHeadArray.size(); headIndex++) {
                            JSONObject tableHead = tableHeadArray.getJSONObject(headIndex);

                            // Header fields use the five-argument constructor that links them to
                            // the table title built just above, so a table with two headers adds
                            // three entries in total.
                            AttachmentField head = new AttachmentField(tableHead.getString("filed"),
                                    tableHead.getString("desc"), false, template, title);
                            fieldList.add(head);
                        }
                    }

                }
            }
        } else {
            throw new KDBizException(jsonObject.getString("description"));
        }

        return fieldList;
    }

    /**
     * Fetches the raw field list and then lets AttachmentFieldHelper.processField adjust it for
     * the custom template; each step is timed and logged separately.
     */
    private List<AttachmentField> queryCustomField(String entityNumber, AITemplate template) {
        long start = System.currentTimeMillis();
        List<AttachmentField> fieldList = queryAIField(entityNumber, template);
        SchemaExecutorLogger.info("cost time %d for queryCustomField", System.currentTimeMillis() - start);

        start = System.currentTimeMillis();
        AttachmentFieldHelper.processField(fieldList, template);
        SchemaExecutorLogger.info("cost time %d for processField", System.currentTimeMillis() - start);
        return fieldList;
    }

    /**
     * Runs recognition for the attachments in the parameter and gathers successes and errors into
     * one result; returns null, not an empty result, when no attachments are given.
     */
    @Override
    public AIRecognizerResult recognizer(AIRecognizerParam param) {

        CheckMethodEnum checkMethod = param.getCheckMethod();
        List<Attachment> attachmentList = param.getAttachmentList();

        if (attachmentList == null || attachmentList.isEmpty()) {
            return null;
        }

        String entityNumber = param.getEntityNumber();

        AIRecognizerResult aiRecognizerResult = new AIRecognizerResult();

        switch (checkMethod) {
            case PRESET:
            case CUSTOM:
                // PRESET and CUSTOM share one path and differ only in which template id is read
                // and in the custom flag set on the loaded template.
                Long templateId = checkMethod == CheckMethodEnum.PRESET ? param.getValidTemplateId() : param.getCustomTemplateId();
                AITemplate template = queryTemplateNumber(templateId);
                template.setCustomTemplate(checkMethod == CheckMethodEnum.CUSTOM);

                AttachmentTypeEnum attachmentTypeEnum = AttachmentTypeEnum.getEnum(checkMethod,
                        template.getNumber());
                processAttachment(attachmentList, entityNumber, param.getBillNo(), template, attachmentTypeEnum, aiRecognizerResult);
                break;

            case RECOGNIZER:
                Long recognizerId = param.getRecognizerId();
                // Recognizer results are first built against a stub template holding only the
                // recognizer id; the configured templates are loaded afterwards to enrich them.
                processRecognizerAttachment(attachmentList, entityNumber, param.getBillNo(), recognizerId, AttachmentTypeEnum.RECOGNIZER, aiRecognizerResult);

                // 给混合识别结果赋值识别器下配置的模板对象
                List<AITemplate> templateList = queryTemplateByRecognizer(recognizerId);

                // Each success whose template id matches a configured template gets that template
                // object, which carries number, name and the custom flag; successes with no match
                // keep the template they already had.
                List<AIRecognizerSuccessInfo> successInfoList = aiRecognizerResult.getDetailDatas();
                if (successInfoList != null && !successInfoList.isEmpty()) {

                    for (AIRecognizerSuccessInfo aiRecognizerSuccessInfo : successInfoList) {
                        Long id = aiRecognizerSuccessInfo.getTemplate().getId();
                        Optional<AITemplate> templateObj = templateList.stream().filter((aiTemplate) -> id.equals(aiTemplate.getId())).findFirst();
                        templateObj.ifPresent(aiRecognizerSuccessInfo::setTemplate);
                    }
                }

                break;
            default:
                break;
        }

        return aiRecognizerResult;
    }

    /**
     * Classifies attachments with the recognizer instead of a fixed template; the remote service
     * gets the file id, name, type and size, not the file contents.
     */
    private void processRecognizerAttachment(List<Attachment> attachmentList, String entityNumber,
                                             String billNo, Long recognizerId, AttachmentTypeEnum attachmentTypeEnum,
                                             AIRecognizerResult aiRecognizerResult) {

        if (attachmentList.size() > 1) {

            RequestContext context = RequestContext.get();

            // The stub template carries only the recognizer id, which the classify task reads as
            // the classifier id and also uses as the key of stored results.
            AITemplate template = new AITemplate();
            template.setId(recognizerId);
            SchemaContext sc = SchemaContext.get();
            Function<Attachment, AIAttachmentRecognizerTask> function = (at) ->
                    new AIAttachmentRecognizerClassifyTask(entityNumber, billNo, template, at, attachmentTypeEnum, context, sc);
            SchemaExecutorLogger.info("mul thread process recognizer attachment");
            mulProcessAttachment(attachmentList, entityNumber, template, attachmentTypeEnum, aiRecognizerResult, function);

        } else {
            // With a single attachment the work runs on the calling thread; the MD5 must be built
            // before the lookup because it forms half of the key.
            Attachment attachment = attachmentList.get(0);
            attachment.buildFileMD5();
            // As in the classify task, the cached result is looked up under the recognizer id it is
            // stored with.
            AIRecognizerSuccessInfo aiRecord = AttachmentResultRecordHelper.getAiRecord(recognizerId, attachment.getFileMD5());
            if (aiRecord != null) {
                aiRecognizerResult.addInfo(aiRecord);
                SchemaExecutorLogger.info("AIAttachmentServiceImpl processRecognizerAttachment hit recognition result");
                return;
            }

            String fileName = attachment.getFileName();
            String fileType = attachment.getFileType();
            long fileSize = attachment.getSize();
            String filePath = attachment.getFileId();
            // The literal "att" is passed to singleClassify as the storage type, together with the
            // file id as the path.
            String storageType = "att";
            long start = System.currentTimeMillis();
            String dataText = (String) DispatchServiceHelper.invokeBizService(
                    "ai", "cvp", "OcrClassifierService", "singleClassify",
                    new Object[]{entityNumber, recognizerId, fileName, fileType, fileSize, filePath, storageType});

            SchemaExecutorLogger.info("Attachment result filename:%s, data:%s", attachment.getFileName(), dataText);

            // Classifier responses are parsed without a template; the template is filled in later
            // by recognizer from the configured list.
            AIRecognizerResultBase aiRecognizerResultBase = attachmentTypeEnum.parseAttachment(dataText, null, attachment);
            aiRecognizerResult.addInfo(aiRecognizerResultBase);


            SchemaExecutorLogger.info("cost time %d for single task process Attachment on recognizer", System.currentTimeMillis() - start);

            // Failures while saving the origin record or the result are only logged, so the parsed
            // result added above is still returned.
            try {
                // 存储原始识别记录
                OriginAttachRecord originAttachRecord = new OriginAttachRecord(RequestContext.get().getTraceId(), entityNumber, billNo,
                        AttachmentDataSourceEnum.AI.getDataSource(), dataText);
                AttachmentResultRecordHelper.saveOriginAttachRecord(originAttachRecord);

                // Persisted under the recognizer id, the key the lookup above reads.
                if ("0".equals(aiRecognizerResultBase.getErrorCode())) {
                    AttachmentResultRecordHelper.saveAiProcessResultIfNotExist(recognizerId,
                            attachment.getFileMD5(),
                            JSON.toJSONString(aiRecognizerResultBase));
                }
            } catch (Exception e) {
                // Saving is best effort: the recognition result already sits in aiRecognizerResult
                // when this error is logged.
                SchemaExecutorLogger.error("AIAttachmentServiceImpl processRecognizerAttachment save record error", e);
            }
        }

    }


    /**
     * Recognizes attachments against one known template; the remote distinguishOcrImage call
     * receives the file contents as Base64 together with the entity and template numbers.
     */
    private void processAttachment(List<Attachment> attachmentList, String entityNumber,
                                   String billNo, AITemplate template, AttachmentTypeEnum attachmentTypeEnum,
                                   AIRecognizerResult aiRecognizerResult) {

        //  多个附件时启用多线程
        if (attachmentList.size() > 1) {

            RequestContext context = RequestContext.get();
            SchemaContext sc = SchemaContext.get();
            Function<Attachment, AIAttachmentRecognizerTask> function = (at)
                    -> new AIAttachmentRecognizerTask(entityNumber,
                    billNo, template, at, attachmentTypeEnum, context, sc);
            SchemaExecutorLogger.info("mul thread process custom attachment");
            mulProcessAttachment(attachmentList, entityNumber, template, attachmentTypeEnum, aiRecognizerResult, function);

        } else {

            Attachment attachment = attachmentList.get(0);

            // The Base64 content is read before the stored-result check, so the file is loaded
            // even when a stored result is found.
            String fileData = attachment.toBase64();
            attachment.buildFileMD5();
            // Stored results are keyed by template id plus file MD5, so the same file recognized
            // with another template is not treated as a hit.
            AIRecognizerSuccessInfo recognizerSuccessInfo = AttachmentResultRecordHelper.getAiRecord(template.getId(), attachment.getFileMD5());
            if (recognizerSuccessInfo != null) {
                aiRecognizerResult.addInfo(recognizerSuccessInfo);
                SchemaExecutorLogger.info("AIAttachmentServiceImpl processAttachment single attachment hit recognition result");
                return;
            }

            long start = System.currentTimeMillis();
            SchemaExecutorLogger.info("Start invoke AI mservice, single attachement ");
            // The service returns raw text, which is logged and then parsed by the attachment type
            // chosen in recognizer.
            String dataText = (String) DispatchServiceHelper.invokeBizService("ai", "cvp", "OcrService", "distinguishOcrImage",
                    new Object[]{entityNumber, template.getNumber(), fileData});

            SchemaExecutorLogger.info("Attachment result filename:%s, data:%s", attachment.getFileName(), dataText);
            AIRecognizerResultBase aiRecognizerResultBase = attachmentTypeEnum.parseAttachment(dataText, template, attachment);
            aiRecognizerResult.addInfo(aiRecognizerResultBase);

            SchemaExecutorLogger.info("cost time %d for single task process Attachment", System.currentTimeMillis() - start);

            // As in the recognizer path, the origin record is always written, while the parsed
            // result is stored only when its error code is "0".
            try {
                // 存储原始识别记录
                OriginAttachRecord originAttachRecord = new OriginAttachRecord(RequestContext.get().getTraceId(), entityNumber, billNo,
                        AttachmentDataSourceEnum.AI.getDataSource(), dataText);
                AttachmentResultRecordHelper.saveOriginAttachRecord(originAttachRecord);

                if ("0".equals(aiRecognizerResultBase.getErrorCode())) {
                    AttachmentResultRecordHelper.saveAiProcessResultIfNotExist(template.getId(),
                            attachment.getFileMD5(),
                            JSON.toJSONString(aiRecognizerResultBase));
                }
            } catch (Exception e) {
                SchemaExecutorLogger.error("AIAttachmentServiceImpl processAttachment single attachment save record error", e);
            }
        }
    }

    /**
     * Submits one task per attachment, then waits on each future in turn and adds its result, or
     * an error entry for that file, to the shared result.
     */
    private void mulProcessAttachment(List<Attachment> attachmentList, String entityNumber,
                                      AITemplate template, AttachmentTypeEnum attachmentTypeEnum,
                                      AIRecognizerResult aiRecognizerResult,
                                      Function<Attachment, AIAttachmentRecognizerTask> function) {
        long start = System.currentTimeMillis();

        // The deque is bounded by the attachment count, which is exactly how many futures are
        // pushed, and the map lets a failed future be traced back to its file.
        Deque<Future<AIRecognizerResultBase>> futureList = new LinkedBlockingDeque<>(attachmentList.size());
        Map<Future<AIRecognizerResultBase>, Attachment> futureMap = new HashMap<>(attachmentList.size());
        for (Attachment attachment : attachmentList) {
            AIAttachmentRecognizerTask task = function.apply(attachment);

            Future<AIRecognizerResultBase> future = IDITaskManager.submitAI(task);
            // push adds at the head and pop takes from the head, so futures are collected newest
            // first: attachments A, B, C are read as C, B, A, and results are added in that order.
            futureList.push(future);
            futureMap.put(future, attachment);
        }

        Future<AIRecognizerResultBase> checkFuture;
        // The isEmpty check runs before pop, which would throw on an empty deque; each future is
        // popped once.
        while (!futureList.isEmpty() && (checkFuture = futureList.pop()) != null) {

            try {
                // Each wait is limited to 12 seconds from the moment get is called; tasks keep
                // running while earlier futures are awaited, so later futures have often finished
                // by the time they are read.
                AIRecognizerResultBase data = checkFuture.get(12, TimeUnit.SECONDS);
                if (data != null) {
                    aiRecognizerResult.addInfo(data);
                }
                SchemaExecutorLogger.info("AIAttachmentServiceImpl.mulProcessAttachment, attachment data: %s", data);
            } catch (Exception e) {
                // Any failure, whether timeout, task exception or interruption, cancels the task
                // with interruption and records error code "500" with the file name, while the
                // other futures are still collected.
                checkFuture.cancel(true);
                SchemaExecutorLogger.error(e);
                Attachment attachment = futureMap.get(checkFuture);
                AIRecognizerErrorInfo errorInfo = new AIRecognizerErrorInfo();
                errorInfo.setErrorCode("500");
                errorInfo.setDescription(ResManager.loadKDString("多线程调用失败，请联系管理员查看日志处理",
                        "AIAttachmentServiceImpl_0", "data-idi-core"));
                errorInfo.setFileName(attachment.getFileName());
                aiRecognizerResult.addErrorInfo(errorInfo);

            }
        }

        SchemaExecutorLogger.info("cost time %d for mul task process attachment", System.currentTimeMillis() - start);
    }


    /**
     * Loads number and name for a template id through the cached loader and wraps them in an
     * AITemplate; the custom flag is left for the caller to set.
     */
    private AITemplate queryTemplateNumber(Long templateId) {
        DynamicObject tempObj = BusinessDataServiceHelper.loadSingleFromCache(templateId, "cvp_template_base", "number,name");
        return new AITemplate(templateId, tempObj.getString("number"), tempObj.getString("name"));
    }

    /**
     * Callable run on the AI task pool for one attachment and one fixed template; it holds the
     * caller's RequestContext and SchemaContext so that they can be installed on the worker
     * thread.
     */
    private static class AIAttachmentRecognizerTask implements Callable<AIRecognizerResultBase> {

        /**
         * Fields are package-visible so that the classify subclass can read them in its own call
         * implementation.
         */
        String entityNumber;
        String billNo;
        AITemplate template;
        Attachment attachment;
        AttachmentTypeEnum attachmentTypeEnum;
        RequestContext taskContext;
        SchemaContext schemaContext;

        public AIAttachmentRecognizerTask(String entityNumber,
                                          String billNo, AITemplate template,
                                          Attachment attachment, AttachmentTypeEnum attachmentTypeEnum,
                                          RequestContext taskContext, SchemaContext schemaContext) {
            this.entityNumber = entityNumber;
            this.billNo = billNo;
            this.template = template;
            this.attachment = attachment;
            this.attachmentTypeEnum = attachmentTypeEnum;
            this.taskContext = taskContext;
            this.schemaContext = schemaContext;
        }

        @Override
        public AIRecognizerResultBase call() {
            // Both contexts are thread-bound, so they are recreated here before any logging,
            // caching or remote call reads them on the pool thread.
            SchemaContext.create(schemaContext);
            RequestContext.copyAndSet(taskContext);

            long start = System.currentTimeMillis();

            // Key of the local memory cache, built from entity number, template number and
            // attachment attr id and then lowercased: entity "ap_inv", template "T01" and attr id
            // 42 give "idi_ai_ap_inv_t01_42".
            String sb = "IDI_AI_" + entityNumber + "_" + template.getNumber() + "_" + attachment.getAttrId();
            String ckey = sb.toLowerCase();
            SchemaExecutorLogger.info("IDI: pget data text from cache, cache key:" + ckey);
            Object dataText = CacheManager.getLocalMemoryCache().get(ckey);

            // On a local cache miss the stored-result lookup and the remote call follow; on a hit
            // the cached raw text is parsed again and nothing is saved.
            if (ObjectUtils.isEmpty(dataText)) {

                String fileData = attachment.toBase64();
                attachment.buildFileMD5();
                String fileMd5 = attachment.getFileMD5();
                Long templateId = template.getId();
                // The second lookup uses the persisted store, keyed by template id and MD5, and a
                // hit is returned as is without parsing.
                AIRecognizerSuccessInfo recognizerSuccessInfo = AttachmentResultRecordHelper.getAiRecord(templateId, fileMd5);
                if (recognizerSuccessInfo != null) {
                    SchemaExecutorLogger.info("AIAttachmentServiceImpl AIAttachmentRecognizerTask attachment hit recognition result");
                    return recognizerSuccessInfo;
                }

                SchemaExecutorLogger.info("Start invoke AI mservice ");
                dataText = DispatchServiceHelper.invokeBizService("ai", "cvp", "OcrService", "distinguishOcrImage",
                        new Object[]{entityNumber, template.getNumber(), fileData});

                SchemaExecutorLogger.info("Attachment result filename:%s, data:%s", attachment.getFileName(), dataText);

                SchemaExecutorLogger.info("cost time %d for mul task process Attachment in thread ", System.currentTimeMillis() - start);

                SchemaExecutorLogger.info("IDI: put data text into cache, cache key:" + ckey);

                // The raw response is cached before parsing, so a later task for the same entity,
                // template and attr id skips the remote call even when parsing reports an error.
                CacheManager.getLocalMemoryCache().put(ckey, dataText);

                // String.valueOf is needed because the cached value and the service result are
                // typed as Object.
                AIRecognizerResultBase aiRecognizerResultBase = attachmentTypeEnum.parseAttachment(String.valueOf(dataText), template, attachment);

                try {
                    // 存储原始识别记录
                    OriginAttachRecord originAttachRecord = new OriginAttachRecord(taskContext.getTraceId(), entityNumber, billNo,
                            AttachmentDataSourceEnum.AI.getDataSource(), String.valueOf(dataText));
                    AttachmentResultRecordHelper.saveOriginAttachRecord(originAttachRecord);

                    if ("0".equals(aiRecognizerResultBase.getErrorCode())) {
                        AttachmentResultRecordHelper.saveAiProcessResultIfNotExist(templateId, fileMd5,
                                JSON.toJSONString(aiRecognizerResultBase));
                    }

                } catch (Exception e) {
                    SchemaExecutorLogger.error("AIAttachmentServiceImpl AIAttachmentRecognizerTask attachment save record error", e);
                } finally {
                    // The SchemaContext installed at the start is removed once saving finishes,
                    // whether or not saving failed.
                    SchemaContext.remove();
                }

                return aiRecognizerResultBase;

            } else {
                SchemaExecutorLogger.info("IDI: get data text from cache, data text : " + dataText);

                SchemaContext.remove();
                // The cached text is parsed with the same template and attachment type as a fresh
                // response would be.
                return attachmentTypeEnum.parseAttachment(String.valueOf(dataText), template, attachment);
            }
        }
    }


    /**
     * Variant for recognizer mode whose template holds only the classifier id; it replaces the
     * whole call with a singleClassify request and does not use the local memory cache.
     */
    private static class AIAttachmentRecognizerClassifyTask extends AIAttachmentRecognizerTask {

        public AIAttachmentRecognizerClassifyTask(String entityNumber, String billNo, AITemplate template, Attachment attachment,
                                                  AttachmentTypeEnum attachmentTypeEnum, RequestContext taskContext,
                                                  SchemaContext schemaContext) {
            super(entityNumber, billNo, template, attachment, attachmentTypeEnum, taskContext, schemaContext);
        }

        @Override
        public AIRecognizerResultBase call() {
            SchemaContext.create(schemaContext);
            // The lookup reads the result stored under the classifier id (the template's id, see
            // below). On a hit the remote classify call is skipped, and the RequestContext is never
            // copied onto this thread.
            attachment.buildFileMD5();
            AIRecognizerSuccessInfo aiRecord = AttachmentResultRecordHelper.getAiRecord(template.getId(), attachment.getFileMD5());
            if (aiRecord != null) {
                SchemaExecutorLogger.info("AIAttachmentServiceImpl AIAttachmentRecognizerClassifyTask attachment hit recognition result");
                return aiRecord;
            }

            RequestContext.copyAndSet(taskContext);
            long start = System.currentTimeMillis();
            // The template id is used both as the classifier id for the remote call and as the key
            // under which the result is stored below.
            long classifierId = template.getId();
            String fileName = attachment.getFileName();
            String fileType = attachment.getFileType();
            long fileSize = attachment.getSize();
            String filePath = attachment.getFileId();
            String storageType = "att";
            // Only file metadata and the file id are sent, with "att" as the storage type, so no
            // Base64 content is read here.
            String dataText = (String) DispatchServiceHelper.invokeBizService(
                    "ai", "cvp", "OcrClassifierService", "singleClassify",
                    new Object[]{entityNumber, classifierId, fileName, fileType, fileSize, filePath, storageType});

            SchemaExecutorLogger.info("Attachment result filename:%s, data:%s", attachment.getFileName(), dataText);
            SchemaExecutorLogger.info("cost time %d for mul task process Attachment on recognizer in thread ",
                    System.currentTimeMillis() - start);

            // Parsed without a template, as in the single-attachment recognizer path; recognizer
            // attaches the matching configured template afterwards.
            AIRecognizerResultBase aiRecognizerResultBase = attachmentTypeEnum.parseAttachment(dataText, null, attachment);

            try {
                // 存储原始识别记录
                OriginAttachRecord originAttachRecord = new OriginAttachRecord(taskContext.getTraceId(), entityNumber, billNo,
                        AttachmentDataSourceEnum.AI.getDataSource(), dataText);
                AttachmentResultRecordHelper.saveOriginAttachRecord(originAttachRecord);

                if ("0".equals(aiRecognizerResultBase.getErrorCode())) {
                    AttachmentResultRecordHelper.saveAiProcessResultIfNotExist(classifierId,
                            attachment.getFileMD5(),
                            JSON.toJSONString(aiRecognizerResultBase));
                }
            } catch (Exception e) {
                SchemaExecutorLogger.error("AIAttachmentServiceImpl AIAttachmentRecognizerClassifyTask attachment save record error", e);
            } finally {
                // The SchemaContext is removed after the save attempt, whether it succeeded or
                // failed, just before the parsed result is returned.
                SchemaContext.remove();
            }

            return aiRecognizerResultBase;
        }

    }

}
