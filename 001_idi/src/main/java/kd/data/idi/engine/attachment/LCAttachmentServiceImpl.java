/*
 * Recognizes a bill's attachments with the LC service and returns successes plus per-file errors.
 * Attachments are split by file type and by spreadsheet size, and stored recognition records are
 * reused to drop any field already known for every attachment. The remaining fields are grouped by
 * template number and sent through LCAttachmentApiAbutmentImpl, optionally under a distributed
 * lock. The cache is then polled until the answer arrives, and the answer is parsed, saved raw and
 * merged with the stored results. The only shared state is the static set of accepted file types,
 * so toLc must run before the polling loop reads the cache.
 */
package kd.data.idi.engine.attachment;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dlock.DLock;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.util.CollectionUtils;
import kd.bos.util.StringUtils;
import kd.data.idi.api.external.IExternalApiAbutment;
import kd.data.idi.api.external.impl.LCAttachmentApiAbutmentImpl;
import kd.data.idi.api.external.impl.LCAttachmentParam;
import kd.data.idi.api.external.impl.UrlParam;
import kd.data.idi.data.attachment.LcDataDetail;
import kd.data.idi.data.attachment.OriginAttachRecord;
import kd.data.idi.engine.CacheManager;
import kd.data.idi.engine.SchemaExecutorLogger;
import kd.data.idi.util.AttachmentFieldHelper;
import kd.data.idi.util.AttachmentResultRecordHelper;
import kd.data.idi.util.Pair;

/**
 * @description : LC附件识别实现
 */
public class LCAttachmentServiceImpl implements IAttachmentService<AIRecognizerResult> {

    /**
     * 支持的文件类型集合
     */
    private static final Set<String> supportedFileTypeSet = new HashSet<>();
    /**
     * excel文件大小上限 单位字节
     */
    private static final long fileSize = 2 * 1024 * 1024L;

    static {
        // Extensions are matched exactly against Attachment.getFileType() with HashSet.contains,
        // so matching is case-sensitive: "pdf" is accepted but "PDF" falls into the unsupported
        // group.
        supportedFileTypeSet.add("eml");
        supportedFileTypeSet.add("gif");
        supportedFileTypeSet.add("html");
        supportedFileTypeSet.add("htm");
        supportedFileTypeSet.add("jpg");
        supportedFileTypeSet.add("png");
        supportedFileTypeSet.add("jpeg");
        supportedFileTypeSet.add("msg");
        supportedFileTypeSet.add("ofd");
        supportedFileTypeSet.add("xls");
        supportedFileTypeSet.add("xlsx");
        supportedFileTypeSet.add("ppt");
        supportedFileTypeSet.add("pptx");
        supportedFileTypeSet.add("doc");
        supportedFileTypeSet.add("docx");
        supportedFileTypeSet.add("csv");
        supportedFileTypeSet.add("xlsm");
        supportedFileTypeSet.add("txt");
        supportedFileTypeSet.add("plain");
        supportedFileTypeSet.add("rar");
        supportedFileTypeSet.add("7z");
        supportedFileTypeSet.add("webp");
        supportedFileTypeSet.add("zip");
        supportedFileTypeSet.add("pdf");
    }

    @Override
    public List<AttachmentField> queryTemplateField(AIParam fieldQueryParam) {
        // A template id is required, and the lookup must return at least one field; otherwise a
        // KDBizException is thrown instead of an empty list being returned.
        Long templateId = fieldQueryParam.getLcTemplateId();
        if (templateId == null) {
            throw new KDBizException("lc template is null");
        }

        List<AttachmentField> fieldList = AttachmentFieldHelper.queryLcTemplateAndField(templateId);
        if (CollectionUtils.isEmpty(fieldList)) {
            throw new KDBizException("lc field not setting");
        }
        return fieldList;
    }

    /**
     * 识别附件
     */
    @Override
    public AIRecognizerResult recognizer(AIRecognizerParam param) {
        // The map of template id to selected field names is required; an empty selection fails
        // fast with a KDBizException.
        Map<Long, Set<String>> lcTemplateFieldMap = param.getLcTemplateFieldMap();
        if (lcTemplateFieldMap == null || lcTemplateFieldMap.isEmpty()) {
            SchemaExecutorLogger.error("[DATA-IDI] LCAttachmentServiceImpl recognizer : no lc template selected!");
            throw new KDBizException("no lc template selected");
        }

        // The JSON string serves twice: it is logged, and it is parsed back into new maps and
        // sets. Fields can then be removed from dealLcTemplateFieldMap while the loop below
        // iterates the caller's lcTemplateFieldMap, without changing the caller's data.
        String fieldMapJson = JSON.toJSONString(lcTemplateFieldMap);
        SchemaExecutorLogger.info(String.format("LCAttachmentServiceImpl before execute " +
                "lcTemplateFieldMap : %s", fieldMapJson));

        Map<Long, Set<String>> dealLcTemplateFieldMap = JSON.parseObject(fieldMapJson,
                new TypeReference<Map<Long, Set<String>>>() {
                });


        // <templateId, template>
        Map<Long, AITemplate> templateMap = AttachmentFieldHelper.queryLcTemplateById(lcTemplateFieldMap.keySet());
        SchemaExecutorLogger.info(String.format("LCAttachmentServiceImpl templateMap %s",
                JSON.toJSONString(templateMap)));
        // currTemplate is null when param.getLcTemplateId() is not among the selected keys; it is
        // only passed on into LCAttachmentParam.
        AITemplate currTemplate = templateMap.get(param.getLcTemplateId());

        // 判断是否为支持的文件类型
        Map<String, List<Attachment>> attachmentTypeMap = param.getAttachmentList().stream().collect
                (Collectors.groupingBy(att -> supportedFileTypeSet.contains(att.getFileType()) ? "support" :
                        "unsupported"));
        // 支持的文件列表
        List<Attachment> supportList = attachmentTypeMap.getOrDefault("support", Collections.emptyList());
        // 判断Excel文件是否超过2M
        Map<String, List<Attachment>> attachmentSizeMap = supportList.stream().collect(Collectors
                .groupingBy(att -> ((!"xls".equals(att.getFileType())) && (!"xlsx".equals(att.getFileType()))) ||
                        att.getSize() <= fileSize ? "notExceed" : "exceed"));
        // 未超过2M的文件列表
        List<Attachment> notExceedList = attachmentSizeMap.get("notExceed");
        // 已存在的识别结果信息
        List<AIRecognizerSuccessInfo> existRecognizerList = null;
        // In the groupings above, the 2 MB limit applies only to "xls" and "xlsx". A 3 MB xlsx
        // goes to "exceed", while a 3 MB pdf, xlsm or csv stays in "notExceed".
        // Collectors.groupingBy creates no key for an empty group, so notExceedList is null when
        // no supported file remains.
        List<LcDataDetail> lcRecordList = null;
        // result is assigned in exactly one branch: either from the parsed API answer or as a
        // fresh object holding only stored results.
        AIRecognizerResult result;
        // Stored records are looked up only when at least one attachment passed both the type and
        // the size checks.
        if (notExceedList != null && !notExceedList.isEmpty()) {
            // getLcRecord fills this map as an output argument. It maps template id to an inner
            // map whose entries each hold a set of field names that already have stored values.
            Map<Long, Map<String, Set<String>>> existFieldMap = new HashMap<>(4);
            // 获取已存在识别结果的字段
            lcRecordList = AttachmentResultRecordHelper.getLcRecord(
                    lcTemplateFieldMap, templateMap, notExceedList, existFieldMap);

            // Reuse needs both matching records and at least one template with known fields;
            // otherwise every selected field is sent for recognition.
            if (lcRecordList != null && !lcRecordList.isEmpty()
                    && !existFieldMap.isEmpty()) {
                SchemaExecutorLogger.info(String.format("LCAttachmentServiceImpl recognizer hit recognition result, " +
                        "lcRecordList : %s, existFiledMap : %s",
                        JSON.toJSONString(lcRecordList), JSON.toJSONString(existFieldMap)));

                Set<String> templateFieldSet;
                Map<String, Set<String>> templateAttachFieldMap;
                // 遍历已选择的模板、字段，移除已从转码记录获取的字段
                for (Map.Entry<Long, Set<String>> entry : lcTemplateFieldMap.entrySet()) {
                    // A field is dropped from the copy only when every entry of the template's
                    // inner map contains it. Example: fields {amount, date} with entries {amount,
                    // date} and {amount} remove only amount, so date is still sent.
                    Long templateId = entry.getKey();
                    templateFieldSet = entry.getValue();
                    templateAttachFieldMap = existFieldMap.get(templateId);
                    // 已存在识别结果，存在的字段
                    if (templateAttachFieldMap != null && !templateAttachFieldMap.isEmpty()) {
                        // 遍历待填的字段，判断每个附件是否已存在结果
                        for (String field : templateFieldSet) {
                            boolean allAttachHasNeedFieldRecord = true;
                            for (Map.Entry<String, Set<String>> attachEntry : templateAttachFieldMap.entrySet()) {
                                Set<String> attachFieldSet = attachEntry.getValue();
                                // 不存在该字段的值
                                if (attachFieldSet == null || attachFieldSet.isEmpty() ||
                                        !attachFieldSet.contains(field)) {
                                    allAttachHasNeedFieldRecord = false;
                                    break;
                                }
                            }
                            // 所有附件都存在已待填的字段数据，则不需要AI识别该字段
                            if (allAttachHasNeedFieldRecord) {
                                // Once a template's last field is dropped, its whole entry is
                                // removed, so that template gets no filter condition below.
                                Set<String> dealFieldSet = dealLcTemplateFieldMap.get(templateId);
                                dealFieldSet.remove(field);
                                if (dealFieldSet.isEmpty()) {
                                    dealLcTemplateFieldMap.remove(templateId);
                                }
                            }
                        }
                    }
                }

                // Each stored record is matched to a template by comparing its voucher code with
                // the template number. A record with no matching template is skipped without an
                // error.
                existRecognizerList = new ArrayList<>(lcRecordList.size());
                // 将已存在的记录转换为识别结果
                for (LcDataDetail lcDataDetail : lcRecordList) {
                    String templateNumber = lcDataDetail.getVoucherCode();
                    Optional<AITemplate> optional = templateMap.values().stream()
                            .filter(p -> p.getNumber().equals(templateNumber)).findFirst();
                    if (optional.isPresent()) {
                        AIRecognizerSuccessInfo recognizerSuccessInfo =
                                AttachmentResultRecordHelper.convertLcDataDetailToRecognizer(lcDataDetail, optional.get());
                        existRecognizerList.add(recognizerSuccessInfo);
                    }
                }
                SchemaExecutorLogger.info(String.format("LCAttachmentServiceImpl existRecognizerList : %s",
                        JSON.toJSONString(existRecognizerList)));
            }
        }

        // 已移除转码记录中存在的字段后，根据打星的key、value，重新组装字段，准备发送AI识别
        SchemaExecutorLogger.info(String.format("LCAttachmentServiceImpl after execute " +
                        "lcTemplateFieldMap : %s, dealLcTemplateFieldMap : %s",
                JSON.toJSONString(param.getLcTemplateFieldMap()),
                JSON.toJSONString(dealLcTemplateFieldMap)));
        // Keys of this map are template numbers, not ids. It becomes the field filter sent to the
        // API.
        Map<String, List<String>> zmcFilterConditionMap = new HashMap<>(3);

        // 组装封装类中的 ZmcFilterCondition{Map<String, List<String>> templateId = templateId};
        dealLcTemplateFieldMap.forEach((templateId, fieldSet) -> {
            // The template comes from templateMap, which was queried with the same ids.
            // setCustomTemplate(false) changes that shared object, which is later read for
            // templateNumberIdMap.
            AITemplate template = templateMap.get(templateId);
            // 是否是自定义的
            template.setCustomTemplate(false);
            String templateNumber = template.getNumber();

            List<String> fieldList = new ArrayList<>(10);
            // 有待识别的字段才下传主模板
            if (CollectionUtils.isNotEmpty(fieldSet)) {
                // 这里有可能就算fieldSet!=null，但是值可能全是 ""
                Set<String> repeatSet = new HashSet<>(fieldSet.size());
                for (String field : fieldSet) {
                    if (StringUtils.isNotEmpty(field)) {
                        if (field.contains(".")) {
                            String[] fields = field.split("\\.");
                            Collections.addAll(repeatSet, fields);
                        } else {
                            repeatSet.add(field);
                        }
                    }
                }

                fieldList.addAll(repeatSet);
            }

            // A template whose field names were all empty produces an empty list and is left out
            // of the request.
            if (!fieldList.isEmpty()) {
                zmcFilterConditionMap.put(templateNumber, fieldList);
            }
        });

        // The API is called only when files under the limits remain and at least one template
        // still has fields. Otherwise the else branch returns stored results alone.
        if (CollectionUtils.isNotEmpty(notExceedList) && !zmcFilterConditionMap.isEmpty()) {
            IExternalApiAbutment<LCAttachmentParam, AIRecognizerResult> lcAttachmentApiAbutment =
                    new LCAttachmentApiAbutmentImpl();
            UrlParam urlParam = lcAttachmentApiAbutment.getUrlParam("lincai_sign", null);

            // The request number comes from the lock message value. It falls back to the request
            // trace id when that value is absent, empty or the literal text "null".
            String requestNo = param.getLockMessage() != null ? (String) param.getLockMessage().getValue() : null;
            SchemaExecutorLogger.info(String.format("[DATA-IDI] SchemaParallelExecutor childThread traceId：%s!", requestNo));
            if (StringUtils.isEmpty(requestNo) || "null".equalsIgnoreCase(requestNo)) {
                requestNo = RequestContext.get().getTraceId();
                SchemaExecutorLogger.info(String.format("[DATA-IDI] SchemaParallelExecutor childThread reset requestNo to RequestContext.get().getTraceId()：%s!", requestNo));
            }
            // The same cache key and request number are used by toLc for its check and by the
            // polling loop below.
            String cacheKey = lcAttachmentApiAbutment.buildCacheKey(null);
            SchemaExecutorLogger.info("[DATA-IDI] LCAttachmentServiceImpl cacheKey:" + cacheKey + "/r/n");
            Pair<Boolean, String> lockMessage = param.getLockMessage();
            LCAttachmentParam lcAttachmentParam = new LCAttachmentParam(param.getBillName(), param.getBillNo(), zmcFilterConditionMap, notExceedList, currTemplate);
            lcAttachmentParam.setRequestNo(requestNo);
            // The lock is taken only when the lock message flag is true. tryLock waits up to
            // 120000 ms (120 s). If the lock is not obtained, no call is made here, but the method
            // still goes on to poll the cache.
            if (lockMessage != null && lockMessage.getKey()) {
                DLock dLock = createDlock((String) lockMessage.getValue());
                // The lock is closed on every path. When the locked work already threw, a failure
                // from close is attached to that throwable as suppressed instead of replacing it.
                Throwable e = null;
                try {
                    if (dLock.tryLock(120000L)) {
                        SchemaExecutorLogger.info("[DATA-IDI] LCAttachmentServiceImpl parallel execute!");
                        toLc(cacheKey, requestNo, urlParam, lcAttachmentParam, lcAttachmentApiAbutment);
                    }
                } catch (Throwable e1) {
                    e = e1;
                    throw e1;
                } finally {
                    if (dLock != null) {
                        if (e != null) {
                            try {
                                dLock.close();
                            } catch (Throwable e1) {
                                e.addSuppressed(e1);
                            }
                        } else {
                            dLock.close();
                        }
                    }
                }
            } else {
                SchemaExecutorLogger.info("[DATA-IDI] LCAttachmentServiceImpl execute!");
                toLc(cacheKey, requestNo, urlParam, lcAttachmentParam, lcAttachmentApiAbutment);
            }

            // Polling treats a cached value equal to the request number as not ready. It checks
            // every 500 ms for at most 240000 ms, so there are up to 480 sleeps. Any other value,
            // including null, ends the wait.
            String data = CacheManager.get(cacheKey, requestNo);
            long interval = 500L;
            long limit = 240000L;
            long time = 0L;
            while (requestNo.equals(data) && time < limit) {
                try {
                    Thread.sleep(interval);
                    time += interval;
                    data = CacheManager.get(cacheKey, requestNo);
                } catch (InterruptedException e) {
                    SchemaExecutorLogger.error(e);
                    throw new KDBizException(e, new ErrorCode("", ""), new Object[]{e.getMessage()});
                }
            }
            // The value still equals the request number only when the full 240 s passed without an
            // answer.
            if (requestNo.equals(data)) {
                SchemaExecutorLogger.error("[DATA-IDI] LCAttachmentServiceImpl recognizer time out（240s）! requestNo：" + requestNo);
                throw new KDBizException("lc recognizer time out");
            }

            result = lcAttachmentApiAbutment.parseResult(data, lcAttachmentParam);

            // Failures while saving or merging records are logged and swallowed, so the parsed
            // result is still returned.
            try {
                // The raw response string is stored under the parsed request id, together with the
                // bill name, bill number and the LC data source.
                OriginAttachRecord originAttachRecord = new OriginAttachRecord(result.getRequestId(),
                        lcAttachmentParam.getBillName(), lcAttachmentParam.getBillNo(),
                        AttachmentDataSourceEnum.LC.getDataSource(), data);
                AttachmentResultRecordHelper.saveOriginAttachRecord(originAttachRecord);

                // The number-to-id map lets updateLcProcessResult resolve template numbers in the
                // response. If two templates share a number, the later entry wins.
                Map<String, Long> templateNumberIdMap = new HashMap<>(templateMap.size());
                for (Map.Entry<Long, AITemplate> entry : templateMap.entrySet()) {
                    AITemplate aiTemplate = entry.getValue();
                    templateNumberIdMap.put(aiTemplate.getNumber(), aiTemplate.getId());
                }
                SchemaExecutorLogger.info(String.format("LCAttachmentServiceImpl templateNumberIdMap %s",
                        JSON.toJSONString(templateNumberIdMap)));

                // Attachments are keyed by file name. If two files share a name, the later file's
                // MD5 is kept.
                Map<String, String> fileNameMd5Map = new HashMap<>(notExceedList.size());
                notExceedList.forEach(p -> fileNameMd5Map.put(p.getFileName(), p.getFileMD5()));
                SchemaExecutorLogger.info(String.format("LCAttachmentServiceImpl fileNameMd5Map %s",
                        JSON.toJSONString(fileNameMd5Map)));
                // 需要合并，存在结果，又从AI识别出结果，需要合并处理
                if ((existRecognizerList != null && !existRecognizerList.isEmpty())) {
                    List<AIRecognizerSuccessInfo> detailDataList = result.getDetailDatas();
                    if (detailDataList != null && !detailDataList.isEmpty()) {
                        // lcRecordList is non-null here, because existRecognizerList is set only
                        // inside the branch that checked it.
                        if (!lcRecordList.isEmpty()) {
                            // 将库表中的部分字段，添加到AI识别的结果集中
                            SchemaExecutorLogger.info("LCAttachmentServiceImpl mergeRecognizerAndLcDetail");
                            AttachmentResultRecordHelper.mergeRecognizerAndLcDetail(detailDataList,
                                    lcRecordList);
                        }

                        SchemaExecutorLogger.info("LCAttachmentServiceImpl updateLcProcessResult");
                        AttachmentResultRecordHelper.updateLcProcessResult(templateNumberIdMap, fileNameMd5Map, data);
                    } else {
                        // With no fresh detail data, the stored successes become the result's
                        // success entries and the records are not updated.
                        SchemaExecutorLogger.info("LCAttachmentServiceImpl addSuccessInfoList");
                        result.addSuccessInfoList(existRecognizerList);
                    }
                } else {
                    SchemaExecutorLogger.info("LCAttachmentServiceImpl updateLcProcessResult, no exist record");
                    AttachmentResultRecordHelper.updateLcProcessResult(templateNumberIdMap, fileNameMd5Map, data);
                }

            } catch (Exception ex) {
                SchemaExecutorLogger.error("LCAttachmentServiceImpl recognizer save record error", ex);
            }


        } else {
            // This path makes no external call. Its result holds only successes built from stored
            // records, or nothing if there were none.
            result = new AIRecognizerResult();
            SchemaExecutorLogger.info("LCAttachmentServiceImpl all fields can be found from the record");
            if (existRecognizerList != null && !existRecognizerList.isEmpty()) {
                result.addSuccessInfoList(existRecognizerList);
            }
        }

        // 包装错误信息
        List<Attachment> unsupportedList = attachmentTypeMap.get("unsupported");
        // Each unsupported file gets its own error with code lc406; the description is the
        // localized message followed by the file's type.
        if (CollectionUtils.isNotEmpty(unsupportedList)) {
            String errorMesg = ResManager.loadKDString("识别失败，不支持文件类型：", "LCAttachmentServiceImpl_2",
                    "data-idi-core");
            for (Attachment attr : unsupportedList) {
                AIRecognizerErrorInfo errorInfo = new AIRecognizerErrorInfo();
                errorInfo.setFileName(attr.getFileName());
                errorInfo.setErrorCode("lc406");
                errorInfo.setDescription(errorMesg + attr.getFileType());
                result.addErrorInfo(errorInfo);
            }
        }
        List<Attachment> exceedList = attachmentSizeMap.get("exceed");
        // Each xls or xlsx file over 2 MB gets its own error with code lc407; the description is
        // the same localized message for all of them.
        if (CollectionUtils.isNotEmpty(exceedList)) {
            String errorMesg = ResManager.loadKDString("excel文件大小超过2M", "LCAttachmentServiceImpl_3",
                    "data-idi-core");
            for (Attachment attr : exceedList) {
                AIRecognizerErrorInfo errorInfo = new AIRecognizerErrorInfo();
                errorInfo.setFileName(attr.getFileName());
                errorInfo.setErrorCode("lc407");
                errorInfo.setDescription(errorMesg);
                result.addErrorInfo(errorInfo);
            }
        }
        return result;
    }


    /**
     * The API is called only when the cache has no value for this key and request number. A
     * request already in progress or already answered for the same number is not sent again.
     */
    private void toLc(String cacheKey, String requestNo, UrlParam urlParam, LCAttachmentParam lcAttachmentParam, IExternalApiAbutment<LCAttachmentParam, AIRecognizerResult> lcAttachmentApiAbutment) {
        String data = CacheManager.get(cacheKey, requestNo);
        SchemaExecutorLogger.info(String.format("[DATA-IDI] LCAttachmentServiceImpl toLc data:%s", data));
        if (StringUtils.isEmpty(data)) {
            SchemaExecutorLogger.info("[DATA-IDI] LCAttachmentServiceImpl apiAction start!");
            lcAttachmentApiAbutment.apiAction(urlParam, lcAttachmentParam);
            SchemaExecutorLogger.info("[DATA-IDI] LCAttachmentServiceImpl apiAction end!");
        }
    }

    /**
     * The lock key is built from the given value, so callers that pass the same value contend for
     * one lock.
     */
    private DLock createDlock(String traceId) {
        String key = String.format("data/idi/lc/%s", traceId);
        return DLock.create(key);
    }
}
