/*
 * Runs one attachment check against the bill held in the schema context and returns a
 * DecisionResult, or null when there is no attachment config or no bill. It first evaluates the
 * optional start condition, which can also record which entry rows qualify. It then loads the
 * bill's attachments through a service picked by check method and branches on the check type:
 * existence of recognized attachments, recognized content matched against the rule script, or file
 * names matched against the rule script. Every branch deducts into the deductionGrade field, which
 * execute replaces at the start of each call and reads at the end, so the helpers only work after
 * execute has set it.
 */
package kd.data.idi.engine;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.bos.util.StringUtils;
import kd.data.idi.data.Decision;
import kd.data.idi.data.DecisionFrontEndConfig;
import kd.data.idi.data.DecisionFrontEndConfigField;
import kd.data.idi.data.DecisionFrontEndResult;
import kd.data.idi.data.DecisionResult;
import kd.data.idi.data.DecisionRule;
import kd.data.idi.data.HoverContent;
import kd.data.idi.data.IDICondition;
import kd.data.idi.data.LinkUpBillResult;
import kd.data.idi.data.SchemaContext;
import kd.data.idi.data.SchemaParallelContext;
import kd.data.idi.data.attachment.AttachmentConfig;
import kd.data.idi.data.attachment.CheckAttachmentTypeEnum;
import kd.data.idi.data.attachment.CheckMethodEnum;
import kd.data.idi.data.attachment.ExceptionTip;
import kd.data.idi.data.attachment.ExceptionTipEnum;
import kd.data.idi.engine.attachment.AIParam;
import kd.data.idi.engine.attachment.AIRecognizerErrorInfo;
import kd.data.idi.engine.attachment.AIRecognizerParam;
import kd.data.idi.engine.attachment.AIRecognizerResult;
import kd.data.idi.engine.attachment.AIRecognizerSuccessInfo;
import kd.data.idi.engine.attachment.AITemplate;
import kd.data.idi.engine.attachment.Attachment;
import kd.data.idi.engine.attachment.AttachmentField;
import kd.data.idi.engine.attachment.AttachmentServiceFactory;
import kd.data.idi.engine.attachment.IAttachmentService;
import kd.data.idi.util.IDIJSONUtils;
import kd.data.idi.util.IDIStringUtils;
import kd.data.idi.util.Pair;

/**
 * 附件检查执行器
 */
public class AttachmentExecutor extends SelfBillDecisionExecutor {
    
    /**
     * Running score for the current execute call; each helper adds its deductions here and execute
     * copies the final value into the result.
     */
    private DeductionGrade deductionGrade = null;
    /**
     * Parameter key looked up through ParamFactory in processRecognition to get the minimum
     * recognition confidence.
     */
    private static final String PARAM_ATTACHMENT = "attachment_recognition";
    /**
     * Field of that parameter object holding the confidence threshold as a decimal string; a
     * missing or non-numeric value makes processRecognition throw.
     */
    private static final String PARAM_FIELD_VALUE = "param_val";
    
    /**
     * Upper bound on entry rows handled by both the start-condition scan and the per-row rule
     * loop, so rows at index 2000 and above are never evaluated.
     */
    private static final int MAX_SRC_ENTRY_SIZE = 2000;
    /**
     * Failure cap used by isOutOfCount: once more than 100 non-passing results exist (101 or
     * more), the per-row loop stops running further attachments for that row.
     */
    private static final int MAX_EXCEPTION_SIZE = 100;
    
    @Override
    public DecisionResult execute(SchemaContext context, Decision decision) {
        // With no attachment config or no bill there is nothing to check, and null is returned
        // instead of a result.
        AttachmentConfig attachmentConfig = decision.getAttachmentConfig();
        if (attachmentConfig == null){
            return null;
        }
        if (null == context.getSelfBill()) {
            return null;
        }
        MainEntityType srcEntityType = EntityMetadataCache.getDataEntityType(context.getEntityType());
        // A fresh grade per call keeps deductions from an earlier decision out of this one.
        this.deductionGrade = new DeductionGrade(context);
        DecisionResult decisionResult = new DecisionResult();
        decisionResult.setDecision(decision);
        CheckAttachmentTypeEnum checkType = attachmentConfig.getCheckType();
        
        // 判断是否可以启动引擎
        Map<String,List<Integer>> canStartRowIndexMap = new HashMap<>(2);
        // Besides the yes/no answer, canStart fills canStartRowIndexMap with the entry rows whose
        // start condition held, which checkContent and calPercent read later.
        boolean canStart = canStart(context, attachmentConfig, canStartRowIndexMap, srcEntityType);
        if (!canStart) {
            // matchExceptionTip throws when no tip for this case is configured, so a failed start
            // condition always needs a NO_MATCH_START tip.
            ExceptionTip noStart = matchExceptionTip(attachmentConfig, ExceptionTipEnum.NO_MATCH_START);
            // When the tip shows error tips the decision is reported as empty with no deduction;
            // otherwise it alarms and deducts the tip's percent.
            if (noStart.getShowErrorTips()) {
                decisionResult.setStatus("empty");
                this.deductionGrade.deduct(0);
            } else {
                decisionResult.setStatus("alarming");
                this.deductionGrade.deduct(noStart.getPercent());
                decisionResult.setShowText(noStart.getTipWords());
            }
            decisionResult.setDeductPercent(this.deductionGrade.getValue());
            SchemaExecutorLogger.info(
                    String.format("starting conditions not met, AttachmentExecutor decisionResult : %s", IDIJSONUtils.toJsonString(decisionResult)));
            return decisionResult;
        }
        
        // 查询附件
        Map<Long, Set<String>> lcTemplateFieldMap = context.getLcTemplateFieldMap();
        CheckMethodEnum checkMethod = attachmentConfig.getCheckMethod();
        // A null check method falls back to PRESET, matching the fallback in queryTemplateId.
        IAttachmentService attachmentService = AttachmentServiceFactory
            .getServiceInstance(checkMethod == null ? CheckMethodEnum.PRESET : checkMethod);
        // Returns an empty list for a bill with id 0, which every check branch then treats as
        // having no attachments.
        List<Attachment> attachmentList = queryAttachmentInfo(context, attachmentConfig, attachmentService);
        
        // 构造 lockMsg 数据
        Pair<Boolean, String> lockMessage = new Pair<>(false,null);
        if(context instanceof SchemaParallelContext){
            SchemaParallelContext parallelContext = (SchemaParallelContext)context;
            lockMessage = new Pair<>(true,parallelContext.getTraceId());
        }
        SchemaExecutorLogger.info(String.format("[DATA-IDI] AttachmentExecutor LockMessage:%s"
            ,IDIJSONUtils.toJsonString(lockMessage)));
        
        // Only the three listed check types are supported; any other value ends in a business
        // exception.
        switch (checkType) {
            case CHECKEXISTS:
                // 存在性问题
                checkExists(attachmentList, attachmentService, decisionResult, attachmentConfig, context.getEntityType(), context.getSelfBill(), srcEntityType, lcTemplateFieldMap, lockMessage);
                break;
            case CHECKBILLCONTENT:
                // 内容一致性问题
                checkContent(attachmentList, attachmentService, decisionResult, context.getEntityType(), attachmentConfig, canStartRowIndexMap, srcEntityType, lcTemplateFieldMap,
                    context.getSelfBill(), lockMessage);
                break;
            case CHECKFILENAME:
                // 文件信息检查
                checkFileName(attachmentList, decisionResult, attachmentConfig, canStartRowIndexMap, srcEntityType, context.getSelfBill());
                break;
            default:
                throw new KDBizException(ResManager.loadKDString("不支持检查类型或检查类型为空", "AttachmentExecutor_0",
                        "data-idi-core"));
        }
        // Deductions made inside the chosen branch are only visible here, which is why this is
        // read after the switch.
        decisionResult.setDeductPercent(this.deductionGrade.getValue());
        SchemaExecutorLogger.info(
                String.format("AttachmentExecutor decisionResult : %s", IDIJSONUtils.toJsonString(decisionResult)));
        return decisionResult;
    }
    
    /**
     * Content check: recognizes every attachment, drops recognitions whose fields used by the
     * rules have low confidence or empty values, then runs the rule script once per recognized
     * record, per qualifying entry row when the rules use an entry. Results are grouped per rule
     * before being stored.
     */
    private void checkContent(List<Attachment> attachmentList, IAttachmentService attachmentService,
        DecisionResult decisionResult, String entityType, AttachmentConfig attachmentConfig, Map<String,List<Integer>> canStartRowIndexMap, MainEntityType srcEntityType, Map<Long, Set<String>> lcTemplateFieldMap, DynamicObject billObj, Pair<Boolean, String> lockMessage) {
        // 存在性检查
        if (attachmentList == null || attachmentList.isEmpty()) {
            // 不存在
            noExistsAttachmentException(attachmentConfig, decisionResult);
            return;
        }
        
        // 先 组合脚本 检查是否可以执行
        String script = comboRuleScript(attachmentConfig.getRuleList());
        // Returns "" when the rules only touch header fields, the single entry name when they
        // touch one entry, and throws when they touch more than one; a non-empty script never
        // yields null here.
        String entryName = validateMoreEntry(script, srcEntityType,
                ResManager.loadKDString("检查规则不支持跨源单的多个分录。", "AttachmentExecutor_1", "data-idi-core"));
        if (null == entryName) {
            throw new KDBizException(ResManager.loadKDString("检查附件内容检查未配置检查规则", "AttachmentExecutor_2", "data-idi-core"));
        }

        // 解析模板字段信息
        List<Long> templateIdList = queryTemplateId(attachmentConfig.getCheckMethod(), attachmentConfig.getCustomTemplateId(), attachmentConfig.getRecognizerId(), attachmentConfig.getLcTemplateId());
        // Computed before processRecognition mutates templateIdList, so the PRESET template id
        // appended there is not in this map and its data is never split into table rows.
        Map<Long, String> templateTableMap = validateMoreTable(script, templateIdList, entityType);
        List<AttachmentField> fieldList = queryAttachmentField(entityType, attachmentConfig, attachmentService);
        // 识别结果获取
        AIRecognizerResult recognizerResult = recognizer(attachmentList, attachmentService, attachmentConfig, entityType, lcTemplateFieldMap, billObj, lockMessage);
        List<AIRecognizerSuccessInfo> successInfoList = recognizerResult.getDetailDatas();
        List<AIRecognizerErrorInfo> errorInfoList = recognizerResult.getErrorInfos();
        // No successful recognition plus either no errors or all errors sharing one code from the
        // no-recognizer list counts as no attachment.
        if (successInfoList == null || successInfoList.isEmpty()) {
            if(isSameErrorAttachment(errorInfoList)){
                noExistsAttachmentException(attachmentConfig, decisionResult);
                return;
            }
        }
        List<LinkUpBillResult> allResultList = new ArrayList<>(10);
        // 全部识别失败，提示识别失败
        if (errorInfoList != null && !errorInfoList.isEmpty() && (successInfoList == null || successInfoList.isEmpty())) {
            List<LinkUpBillResult> errorResultList = new ArrayList<>(errorInfoList.size());
            processErrorAttachment(errorInfoList, errorResultList);
            allResultList.addAll(errorResultList);
        }
        if (successInfoList != null && !successInfoList.isEmpty()) {
            
            List<LinkUpBillResult> recogResultList = new ArrayList<>(successInfoList.size());
            // processRecognition removes low-confidence recognitions from successInfoList in place
            // and returns how many it removed, so from here on the list holds only usable
            // recognitions. Example: 3 recognitions, 1 low confidence, leaves 2 in the list and
            // returns 1.
            int noConfidenceCount = processRecognition(successInfoList, recogResultList, script, fieldList, srcEntityType.getName(), attachmentConfig, templateIdList);
            allResultList.addAll(recogResultList);
            // The removed count is added back inside calPercent, so the weight is still spread
            // over all recognized attachments; in the example above 3 attachments on the header
            // give 33.333333 each.
            BigDecimal percent = calPercent(successInfoList.size(), billObj, entryName, canStartRowIndexMap, noConfidenceCount);
            List<LinkUpBillResult> relationResultList = new ArrayList<>(successInfoList.size());
            // Header rules run once per recognition with entry index -1, meaning no entry row is
            // bound into the script.
            if (isHead(entryName)) {
                for (AIRecognizerSuccessInfo aiRecognizerSuccessInfo : successInfoList) {
                    executeRule(script, entryName, percent, aiRecognizerSuccessInfo, billObj, -1, fieldList, srcEntityType, attachmentConfig, relationResultList, templateTableMap);
                }
            } else {
                // 逐个分录行对所有识别结果执行规则
                int entryRowCount = billObj.getDynamicObjectCollection(entryName).size();
                List<Integer> indexList = canStartRowIndexMap.get(entryName);
                int loopCount = Math.min(entryRowCount, MAX_SRC_ENTRY_SIZE);
                for (int index = 0; index < loopCount; index ++) {
                    // A null or empty index list means the start condition was absent, was
                    // header-only, or used another entry, so every row is checked; otherwise only
                    // rows that met the start condition are.
                    if(indexList == null || indexList.isEmpty() || indexList.contains(index)){
                        // Results for one row are collected separately so the per-row show-all
                        // filter below can judge them together.
                        List<LinkUpBillResult> entryGroupResultList = new ArrayList<>(entryRowCount);
                        for (AIRecognizerSuccessInfo aiRecognizerSuccessInfo : successInfoList) {
                            executeRule(script, entryName, percent, aiRecognizerSuccessInfo, billObj, index, fieldList, srcEntityType, attachmentConfig ,entryGroupResultList, templateTableMap);
                            //检查异常结果是否超过预设数量
                            if(isOutOfCount(relationResultList, entryGroupResultList)){
                                break;
                            }
                        }
                        // With the per-row show-all option, a row keeps results of a rule flagged
                        // that way only if all its results matched that rule.
                        if(attachmentConfig.isNeedShowAllEntryCheckTrue()){
                            List<LinkUpBillResult> entryGroupResultListNew = processShowAllEntryCheckTrue(entryGroupResultList, attachmentConfig.getRuleList());
                            relationResultList.addAll(entryGroupResultListNew);
                        }else{
                            relationResultList.addAll(entryGroupResultList);
                        }
                    }
                }
            }
            // 缩减计算结果至最合适的结果
            final List<LinkUpBillResult> resultList = this.reduceResult(relationResultList, attachmentConfig);
            allResultList.addAll(resultList);
            // Status becomes empty only when neither error, low-confidence nor rule results exist.
            if (allResultList.isEmpty()) {
                decisionResult.setStatus("empty");
            }
        }
        // Always set, so an all-failed recognition still reports its error summary.
        decisionResult.setAttachmentResults(allResultList);
    }

    /**
     * 一个分录只展示分录url都校验通过的附件规则配置
     * @param entryGroupResultList 分录行的规则结果
     * @param ruleList 检查规则
     * @return 筛选后的分录行规则结果
     */
    private List<LinkUpBillResult> processShowAllEntryCheckTrue(List<LinkUpBillResult> entryGroupResultList, List<DecisionRule> ruleList){
        // Groups a row's results by matched rule index. Results with a negative index (no rule
        // matched) are always kept. For a rule flagged as show-all-entry-check-true, its group
        // survives only when it makes up the whole row; other rules' groups are kept as they are.
        // Example: a row with 3 results, 2 on flagged rule 0 and 1 on rule 1, keeps only the rule
        // 1 result; if all 3 matched rule 0 they are all kept.
        List<LinkUpBillResult> entryResultList = new ArrayList<>();
        if(entryGroupResultList.isEmpty()){
            return entryResultList;
        }
        Map<Integer, List<LinkUpBillResult>> classifyMap = entryGroupResultList.stream().collect(Collectors.groupingBy(LinkUpBillResult::getMatchRule));
        Set<Map.Entry<Integer, List<LinkUpBillResult>>> entrySet = classifyMap.entrySet();
        for (Map.Entry<Integer, List<LinkUpBillResult>> integerListEntry : entrySet) {
            int mathRule = integerListEntry.getKey();
            if(mathRule < 0){
                entryResultList.addAll(integerListEntry.getValue());
                continue;
            }
            // The match index is a position in the same rule list that built the script, so it can
            // be used directly.
            DecisionRule rule = ruleList.get(mathRule);
            if(rule.isShowAllEntryCheckTrue()){
                if(integerListEntry.getValue().size() == entryGroupResultList.size()){
                    entryResultList.addAll(integerListEntry.getValue());
                }
            }else{
                entryResultList.addAll(integerListEntry.getValue());
            }
        }

        return entryResultList;
    }

    /**
     * Counts non-passing results across the accumulated results and the current row's; passing
     * results never count toward the cap. Example: 95 earlier failures plus 6 in this row gives
     * 101, which is over the cap and returns true.
     */
    private boolean isOutOfCount(List<LinkUpBillResult> relationResultList, List<LinkUpBillResult> entryGroupResultList){
        int count = 0;
        for (LinkUpBillResult billResult : relationResultList) {
            if(!billResult.isPass()){
                count++;
            }
        }
        for (LinkUpBillResult billResult : entryGroupResultList) {
            if (!billResult.isPass()) {
                count++;
            }
        }
        return count > MAX_EXCEPTION_SIZE;
    }
    
    /**
     * File-name check: no recognition is involved; each attachment's file name is run through the
     * rule script against the bill, then results are grouped per rule like the content check.
     */
    private void checkFileName(List<Attachment> attachmentList, DecisionResult decisionResult, AttachmentConfig attachmentConfig, Map<String,List<Integer>> canStartRowIndexMap, MainEntityType srcEntityType, DynamicObject billObj) {
        // 存在性检查
        if (attachmentList == null || attachmentList.isEmpty()) {
            // 不存在
            noExistsAttachmentException(attachmentConfig, decisionResult);
            return;
        }
        
        String script = comboRuleScript(attachmentConfig.getRuleList());

        // Passing "" selects the header branch of calPercent, so the weight is 100 divided by the
        // attachment count; 4 attachments give 25.000000 each. The list is non-empty here, so the
        // divisor is never zero.
        BigDecimal percent = calPercent(attachmentList.size(), billObj, "", canStartRowIndexMap, 0);
        List<LinkUpBillResult> relationResultList = new ArrayList<>(attachmentList.size());
        for (Attachment attachment : attachmentList) {
            executeCheckFileNameRule(script, percent, attachment.getFileName(), billObj, srcEntityType, attachmentConfig, relationResultList);
        }
        final List<LinkUpBillResult> resultList = this.reduceResult(relationResultList, attachmentConfig);
        if (resultList.isEmpty()) {
            decisionResult.setStatus("empty");
        }
        decisionResult.setAttachmentResults(resultList);
    }

    /**
     * 判断所有失败的错误原因是否一样
     * @param errorInfoList 识别失败信息
     * @return boolean
     */
    private boolean isSameErrorAttachment(List<AIRecognizerErrorInfo> errorInfoList){
        if(CollectionUtils.isEmpty(errorInfoList)){
            return true;
        }
        String firstError = errorInfoList.get(0).getErrorCode();
        for (AIRecognizerErrorInfo errorInfo : errorInfoList) {
            if(!errorInfo.getErrorCode().equals(firstError)){
                return false;
            }
        }
        return isNoRecognizer(firstError);
    }

    /**
     * 判断错误码是否属于未匹配识别的错误
     * @param errorCode 错误码
     * @return boolean
     */
    private boolean isNoRecognizer(String errorCode){
        String firstError = errorCode+',';
        return "20011,30302,20019,30005,60005,10019,lc404,5005,500,".contains(firstError);
    }
    
    /**
     * 缩减计算结果至最合适的结果
     * 
     * @param relationResultList 计算结果
     * @param attachmentConfig 算子配置
     * @return 缩减后的计算结果
     */
    private List<LinkUpBillResult> reduceResult(List<LinkUpBillResult> relationResultList,
        AttachmentConfig attachmentConfig) {
        List<LinkUpBillResult> ruleResultList = new ArrayList<>(relationResultList.size());
        Map<Integer, List<LinkUpBillResult>> collect = relationResultList.stream()
            .collect(Collectors.groupingBy(LinkUpBillResult::getMatchRule));
        List<DecisionRule> ruleList = attachmentConfig.getRuleList();
        collect.forEach((index, resultList) -> {
            LinkUpBillResult ruleResult = new LinkUpBillResult();
            if (index != -1) {
                DecisionRule rule = ruleList.get(index);
                ruleResult.setPass(rule.isPass());
                ruleResult.setMatchRule(index);
                ruleResult.setStatus(rule.getDecisionStatus());
                ruleResult.setShowText(rule.getName());//规则名称
            } else {
                // Every -1 result in a group carries the same exception tip, so the first one's
                // text and status stand for all.
                LinkUpBillResult template = resultList.get(0);
                ruleResult.setPass(false);
                ruleResult.setMatchRule(index);
                ruleResult.setShowText(template.getShowText());// 异常处理信息
                ruleResult.setStatus(template.getStatus());// 异常处理信息
            }
            List<DecisionFrontEndResult> frontEndResultList = new ArrayList<>(resultList.size());
            for (LinkUpBillResult result : resultList) {
                DecisionFrontEndResult ruleFrontEndResult = result.getFrontEndResult();
                if (ruleFrontEndResult != null) {
                    frontEndResultList.add(ruleFrontEndResult);
                }
            }
            DecisionFrontEndResult decisionFrontEndResult = this.reduceFrontEndResult(frontEndResultList);
            ruleResult.setFrontEndResult(decisionFrontEndResult);
            for (LinkUpBillResult result : resultList) {
                ruleResult.addDeductPercent(result.getDeductPercent());
            }
            ruleResultList.add(ruleResult);
        });
        // Applied after grouping, so it removes whole per-rule results rather than individual
        // records.
        if(attachmentConfig.isNeedShowAllCheckTrue()){
            processShowAllCheckTrue(ruleResultList, attachmentConfig.getRuleList());
        }
        return ruleResultList;
        
    }

    /**
     * 执行规则后要展示各附件中所有或都都通过的规则，处理结果集
     * @param linkUpBillResults 规则结果
     * @param ruleList 检查规则
     */
    private void processShowAllCheckTrue(List<LinkUpBillResult> linkUpBillResults, List<DecisionRule> ruleList){
        if(CollectionUtils.isEmpty(linkUpBillResults) || CollectionUtils.isEmpty(ruleList)){
            return;
        }

        Map<DecisionRule, List<LinkUpBillResult>> map = new HashMap<>(linkUpBillResults.size());
        for(LinkUpBillResult linkUpBillResult : linkUpBillResults){
            int index = linkUpBillResult.getMatchRule();
            if(index > -1){
                DecisionRule rule = ruleList.get(index);
                List<LinkUpBillResult> list = map.get(rule);
                if(list == null){
                    list = new ArrayList<>(linkUpBillResults.size());
                    map.put(rule,list);
                }
                list.add(linkUpBillResult);
            }
        }
        // With one rule present the flagged rule is the only outcome, so nothing is removed.
        if(map.size() > 1){
            map.forEach((rule,dataList) -> {
                    if(rule.isShowAllCheckTrue()){
                        linkUpBillResults.removeAll(dataList);
                    }
                });
        }
    }
    
    /**
     * 执行检查规则
     *
     * @param script 脚本
     * @param entryName 分录名
     * @param percent 比重
     * @param aiRecognizerSuccessInfo AI算子识别结果
     * @param billObj 单据数据包
     * @param entryIndex 主从属分录行号，如：-1 为主表
     * @param attachmentFieldList 算子模板字段集合
     * @param srcEntityType 源单元数据
     * @param attachmentConfig 算子配置
     * @param relationResultList 算子返回的匹配规则数组
     */
    private void executeRule(String script, String entryName, BigDecimal percent, AIRecognizerSuccessInfo aiRecognizerSuccessInfo,
        DynamicObject billObj, int entryIndex, List<AttachmentField> attachmentFieldList, MainEntityType srcEntityType,
        AttachmentConfig attachmentConfig, List<LinkUpBillResult> relationResultList, Map<Long, String> templateTableMap) {
        // Runs the rule script for one recognition. The recognition becomes one data map per table
        // row (or a single map with no table), each run separately, and the rule weight is shared
        // equally between those maps. The script sets __MatchRuleIndex__ in its context when a
        // rule matches, which is read back to build the result.
        String sourceEntity = srcEntityType.getName();
        List<Map<String, Object>> attachmentDataList =
            this.processAttachmentData(aiRecognizerSuccessInfo, attachmentFieldList, templateTableMap);
        // Example: percent 50 and 4 table rows give 12.500000 per row; a single map keeps the
        // whole 50.
        BigDecimal tablePercent = attachmentDataList.size() <= 1 ? percent
            : percent.divide(BigDecimal.valueOf(attachmentDataList.size(), 0), 6,
                RoundingMode.HALF_UP);
        ScriptLocaleFieldHandler localeFieldHandler = new ScriptLocaleFieldHandler();
        // Locale fields are resolved against the bill before any entry index is bound.
        String localeScript = localeFieldHandler.processLocaleField(script, new String[] {sourceEntity}, billObj);
        if (!isHead(entryName)) {
            // For entry rules the script is rewritten to address the given entry row only.
            localeScript = ScriptUtils.supportEntryProperty(srcEntityType, localeScript, entryIndex);
        }
        for (Map<String, Object> attachmentDataMapNew : attachmentDataList) {
            // The bill is exposed to the script under "<entity name>_billObj" next to the
            // template-prefixed attachment fields.
            Map<String, Object> ctx = new HashMap<>(1);
            ctx.put(sourceEntity + "_billObj", billObj);
            ctx.putAll(attachmentDataMapNew);
            SchemaExecutorLogger.info("run script, script %s, param %s", localeScript, ctx);
            ScriptFormIdHandler.runScript(sourceEntity, sourceEntity, ctx, localeScript);
            Object matchRuleIndexObj = ctx.get("__MatchRuleIndex__");
            LinkUpBillResult result = new LinkUpBillResult();
            // The result is added before its outcome is known and removed again when no rule
            // matched and the tip asks to show error tips.
            relationResultList.add(result);
            // Built for every data map, though only failing or unmatched results keep it.
            DecisionFrontEndResult decisionFrontEndResult =
                this.buildFrontEndResult(attachmentDataMapNew, billObj, attachmentConfig, srcEntityType, entryName, entryIndex, aiRecognizerSuccessInfo.getTemplate().getId());
            // No rule matched: either drop the record or alarm with the NO_MATCH_RULE tip's words
            // and deduction.
            if (matchRuleIndexObj == null) {
                ExceptionTip exceptionTip = matchExceptionTip(attachmentConfig, ExceptionTipEnum.NO_MATCH_RULE);
                if (exceptionTip.getShowErrorTips()) {
                    relationResultList.remove(result);
                } else {
                    result.setStatus("alarming");
                    BigDecimal deductPercent = this.deductionGrade.deductPercent(exceptionTip.getPercent(), tablePercent);
                    result.setDeductPercent(deductPercent);
                    result.setFrontEndResult(decisionFrontEndResult);
                    result.setShowText(exceptionTip.getTipWords());
                    result.setMatchRule(-1);
                }
            } else {
                // The script writes the rule's position in the rule list, so it indexes
                // attachmentConfig.getRuleList() directly.
                int matchRuleIndex = Integer.parseInt(matchRuleIndexObj.toString());
                DecisionRule decisionRule = attachmentConfig.getRuleList().get(matchRuleIndex);
                result.setMatchRule(matchRuleIndex);
                result.setPass(decisionRule.isPass());
                result.setShowText(decisionRule.getName());
                result.setStatus(decisionRule.getDecisionStatus());
                if (!decisionRule.isPass()) {
                    // Hover details are attached only for failing rules; passing results carry
                    // none.
                    result.setFrontEndResult(decisionFrontEndResult);
                }
                // The rule's deduction is scaled by this map's share of the weight.
                BigDecimal deductPercent =
                    this.deductionGrade.deductPercent(decisionRule.getDeductionGradePercent(), tablePercent);
                result.setDeductPercent(deductPercent);
            }
        }
    }
    
    /**
     * 执行检查规则
     *
     * @param script 脚本
     * @param percent 比重
     * @param fileName 文件名
     * @param billObj 单据数据包
     * @param srcEntityType 源单元数据
     * @param attachmentConfig 算子配置
     * @param relationResultList 算子返回的匹配规则数组
     */
    private void executeCheckFileNameRule(String script, BigDecimal percent, String fileName,
        DynamicObject billObj, MainEntityType srcEntityType,
        AttachmentConfig attachmentConfig, List<LinkUpBillResult> relationResultList) {
        // Same flow as executeRule for one file name: the bill and the bare "filename" variable go
        // into the script context, and the matched rule index decides pass flag, status, text and
        // deduction. There are no table rows, so the full percent is used.
        String sourceEntity = srcEntityType.getName();
        ScriptLocaleFieldHandler localeFieldHandler = new ScriptLocaleFieldHandler();
        String localeScript = localeFieldHandler.processLocaleField(script, new String[] {sourceEntity}, billObj);
        Map<String, Object> ctx = new HashMap<>(1);
        ctx.put(sourceEntity + "_billObj", billObj);
        // Stored without a template prefix, which is why buildFrontEndResult is called with a null
        // template id below.
        ctx.put("filename", fileName);
        SchemaExecutorLogger.info("check file name run script, script %s, param %s", localeScript, ctx);
        ScriptFormIdHandler.runScript(sourceEntity, sourceEntity, ctx, localeScript);
        Object matchRuleIndexObj = ctx.get("__MatchRuleIndex__");
        LinkUpBillResult result = new LinkUpBillResult();
        relationResultList.add(result);
        DecisionFrontEndResult decisionFrontEndResult =
            this.buildFrontEndResult(ctx, billObj, attachmentConfig, srcEntityType, "", -1, null);
        if (matchRuleIndexObj == null) {
            ExceptionTip exceptionTip = matchExceptionTip(attachmentConfig, ExceptionTipEnum.NO_MATCH_RULE);
            if (exceptionTip.getShowErrorTips()) {
                relationResultList.remove(result);
            } else {
                result.setStatus("alarming");
                result.setShowText(exceptionTip.getTipWords());
                result.setMatchRule(-1);

                BigDecimal deductPercent = this.deductionGrade.deductPercent(exceptionTip.getPercent(), percent);
                result.setDeductPercent(deductPercent);
                result.setFrontEndResult(decisionFrontEndResult);
            }
        } else {
            int matchRuleIndex = Integer.parseInt(matchRuleIndexObj.toString());
            DecisionRule decisionRule = attachmentConfig.getRuleList().get(matchRuleIndex);
            result.setMatchRule(matchRuleIndex);
            result.setPass(decisionRule.isPass());
            result.setShowText(decisionRule.getName());
            result.setStatus(decisionRule.getDecisionStatus());
            if (!decisionRule.isPass()) {
                result.setFrontEndResult(decisionFrontEndResult);
            }
            BigDecimal deductPercent = this.deductionGrade.deductPercent(decisionRule.getDeductionGradePercent(), percent);
            result.setDeductPercent(deductPercent);
        }
    }
    
    /**
     * Turns one recognition into flat maps keyed by template-prefixed field names for the rule
     * script. Header fields are copied once; when the rules use a table of this template, each
     * table row yields a map holding the header values plus that row's values. Example: one header
     * field and a table with 2 rows give 2 maps, each with the header value and one row's columns.
     */
    private List<Map<String, Object>> processAttachmentData(AIRecognizerSuccessInfo aiRecognizerSuccessInfo,
        List<AttachmentField> attachmentFieldList, Map<Long, String> templateTableMap) {
        AITemplate templateObj = aiRecognizerSuccessInfo.getTemplate();//参数模板信息
        Long templateId = templateObj.getId();
        // Raw recognition keys are display names for custom templates and field names otherwise;
        // the value is the prefixed full name the rule script uses. Collectors.toMap throws on
        // duplicate keys, so two fields of one template sharing a key fail here.
        Map<String, String> fieldMap = attachmentFieldList.stream().filter(field -> templateId.equals(field.getTemplate().getId())).collect(Collectors
            .toMap(field -> templateObj.isCustomTemplate() ? field.getFullDisplayName() : field.getFullName(),
                field -> {
                    // 这个是规则里的字段使用到【带模板id的全名】
                    String fieldName = field.getFullName();
                    return IDIStringUtils.buildTemplateField(templateId, fieldName);
                }));
        Map<String, AttachmentField> attachmentFieldMap = attachmentFieldList.stream().filter(field -> templateId.equals(field.getTemplate().getId()))
            .collect(Collectors.toMap(
                field -> templateObj.isCustomTemplate() ? field.getFullDisplayName() : field.getFullName(),
                field -> field));
        // 附件识别结果
        Map<String, Object> attachmentDataMap = aiRecognizerSuccessInfo.getDataDetailMap();
        SchemaExecutorLogger.info("attachment data, source data %s", attachmentDataMap);
        Map<String, Object> attachmentDataMapNew = new HashMap<>(attachmentDataMap.size());
        // 构造识别结果数据包
        attachmentDataMap.forEach((k, v) -> {
            AttachmentField field = attachmentFieldMap.get(k);
            // Only top-level, non-table fields are copied in this step; table columns are handled
            // per row below.
            if ((null != field && null == field.getParent()) && (!field.isTable())) {
                String fieldNumber = fieldMap.get(k);
                attachmentDataMapNew.put(fieldNumber, v);
            }
        });
        // The file name is always available to rules as the template's "filename" field.
        attachmentDataMapNew.put(IDIStringUtils.buildTemplateField(templateId, "filename"),
            aiRecognizerSuccessInfo.getFileName());
        SchemaExecutorLogger.info("attachment data %s after user attachemnt field number  ", attachmentDataMapNew);
        
        // 主从表合并
        String tableKey = templateTableMap.get(templateId);
        boolean hasTableData = StringUtils.isNotEmpty(tableKey);
        List<Map<String, Object>> attachmentDataList = new ArrayList<>(10);
        if (hasTableData) {
            // The table field is found by full name; a missing match means the rules refer to a
            // table the template no longer has, which throws.
            Optional<AttachmentField> tableFieldOptional =
                attachmentFieldList.stream().filter(field -> tableKey.equals(field.getFullName())).findFirst();
            if (!tableFieldOptional.isPresent()) {
                throw new KDBizException(ResManager.loadKDString("模板字段与检查规则配置字段存在差异，请重新设置检查规则", "AttachmentExecutor_11",
                    "data-idi-core"));
            }
            AttachmentField tableField = tableFieldOptional.get();
            String tableName = templateObj.isCustomTemplate() ? tableField.getDisplayName() : tableField.getName();
            // The raw data holds the table as a list of row maps under the table's display or
            // plain name.
            List<Map<String, Object>> tableDataList = (List<Map<String, Object>>)attachmentDataMap.get(tableName);
            // A table with no rows still gives one header-only map, so the recognition is checked
            // once.
            if (tableDataList == null || tableDataList.isEmpty()) {
                SchemaExecutorLogger.info("tableData is null, table name:" + tableName);
                attachmentDataList.add(attachmentDataMapNew);
            } else {
                for (Map<String, Object> tableRowDataMap : tableDataList) {
                    Map<String, Object> attachmentTableDataMap = new HashMap<>(tableRowDataMap.size() + attachmentDataMapNew.size());
                    attachmentTableDataMap.putAll(attachmentDataMapNew);
                    tableRowDataMap.forEach((k, v) -> {
                        // Column keys in attachmentFieldMap are "table.column", so the row key is
                        // prefixed with the table name before lookup.
                        String fullTableFieldKey = tableName + '.' + k;
                        AttachmentField field = attachmentFieldMap.get(fullTableFieldKey);
                        if (field != null && (field.getParent() != null && !field.isTable())) {
                            String fieldNumber = fieldMap.get(fullTableFieldKey);
                            attachmentTableDataMap.put(fieldNumber, v);
                        }
                    });
                    attachmentDataList.add(attachmentTableDataMap);
                }
            }
        } else {
            attachmentDataList.add(attachmentDataMapNew);
        }
        
        SchemaExecutorLogger.info("splite attachemnt data %s ", attachmentDataList);
        return attachmentDataList;
    }
    
    /**
     * Builds hover content for one record: a title list and a value list of equal length, one
     * entry per configured hover field. Returns null when no hover fields are configured. Bill
     * fields are read from the bill, attachment fields from the record's map, and anything else is
     * shown as a blank.
     */
    private DecisionFrontEndResult buildFrontEndResult(Map<String, Object> attachmentDataMapNew,
        DynamicObject billObj, AttachmentConfig attachmentConfig, MainEntityType srcEntityType, String entryName,
        int entryIndex, Long templateId) {
        DecisionFrontEndConfig config = attachmentConfig.getFrontEndConfig();
        List<DecisionFrontEndConfigField> showFieldList = config.getHoverFieldContents();
        if (showFieldList == null || showFieldList.isEmpty()) {
            return null;
        }
        DecisionFrontEndResult decisionFrontEndResult = new DecisionFrontEndResult();
        HoverContent[] titles = new HoverContent[showFieldList.size()];
        int index = 0;
        List<HoverContent> fieldDataList = new ArrayList<>();
        for (DecisionFrontEndConfigField decisionFrontEndConfigField : showFieldList) {
            // titles
            titles[index++] = HoverContent.createTitle(StringUtils.isEmpty(decisionFrontEndConfigField.getDisplayName())
                ? decisionFrontEndConfigField.getPropDisplayName() : decisionFrontEndConfigField.getDisplayName());
            String billType = decisionFrontEndConfigField.getBillType();
            // values
            if ("srcbill".equalsIgnoreCase(billType)) {
                // 来源单据
                ExecutorHelper.ValueAndName valueAndName =
                    ExecutorHelper.getValueAndNameByName(billObj, decisionFrontEndConfigField.getPropName(), true);
                Object value = valueAndName.getValue();
                boolean isUser = valueAndName.isUser();
                // Base data types are excluded, so only real bills get a link on their bill
                // number.
                boolean isBill = srcEntityType instanceof BillEntityType && !(srcEntityType instanceof BasedataEntityType);
                // 是否要给单号添加 href 标签调到单据
                boolean isBillNo = false;
                if (isBill) {
                    BillEntityType billEntityType = (BillEntityType)srcEntityType;
                    isBillNo = decisionFrontEndConfigField.getPropName().equalsIgnoreCase(billEntityType.getBillNo());
                }
                // The first dot-separated part of the property name is compared with the rules'
                // entry to decide between one row and all rows.
                String fieldEntryName = decisionFrontEndConfigField.getPropName().split("\\.")[0];
                if (value != null) {
                    if (value instanceof List) {
                        // 分录
                        List valueList = (List)value;
                        List refValueList = (List)valueAndName.getRefValue();
                        // A field from the rules' entry shows only the row being checked, at
                        // entryIndex.
                        if (entryName.equals(fieldEntryName)) {
                            // 【规则涉及的分录】的某一行的一个值
                            String content = valueList.get(entryIndex).toString();
                            fieldDataList.add(isUser ? HoverContent.createChat(content, refValueList.get(entryIndex))
                                : (isBillNo ? HoverContent.createHref(value.toString(), billObj)
                                : HoverContent.createText(content)));
                        } else {
                            // 【不是规则涉及的分录】的多个值，拼接所有行
                            StringBuilder sb = new StringBuilder();
                            // Example: a field from another entry with rows A, B and C is shown as
                            // "A,B,C"; an empty entry shows "".
                            valueList.forEach(obj -> sb.append(obj.toString()).append(','));
                            String content = sb.length() > 0 ? sb.substring(0, sb.length() - 1) : "";
                            fieldDataList.add(HoverContent.createText(content));
                        }
                    } else {
                        fieldDataList.add(isBillNo ? HoverContent.createHref(value.toString(), billObj)
                            : (isUser ? HoverContent.createChat(value.toString(), valueAndName.getRefValue())
                            : HoverContent.createText(value.toString())));
                    }
                } else {
                    // 为空
                    fieldDataList.add(HoverContent.createText(" "));
                }
            } else if (billType.equalsIgnoreCase(String.valueOf(templateId))
                || decisionFrontEndConfigField.getPropName().contains("filename")) {
                // 附件内容
                String fieldName = templateId == null ? decisionFrontEndConfigField.getPropName()
                    : IDIStringUtils.buildTemplateField(templateId, decisionFrontEndConfigField.getPropName());
                Object fieldValue = attachmentDataMapNew.get(fieldName);
                // Dates are formatted as "yyyy-MM-dd HH:mm:ss"; other values go through
                // String.valueOf.
                String content = fieldValue instanceof Date
                    ? new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format((Date)fieldValue) : String.valueOf(fieldValue);
                fieldDataList.add(HoverContent.createText(content));
            } else {
                SchemaExecutorLogger.info("value is null in attachment, field:" + decisionFrontEndConfigField.getPropName() + "billtype:" + billType + "templateId:" + templateId);
                fieldDataList.add(HoverContent.createText(" "));
            }
        }
        // Titles must be added first and values second; reduceFrontEndResult reads index 0 as
        // titles and index 1 as values.
        decisionFrontEndResult.addHoverContent(titles);
        decisionFrontEndResult.addHoverContent(fieldDataList);
        return decisionFrontEndResult;
    }
    
    /** 处理错误信息 */
    private void processErrorAttachment(List<AIRecognizerErrorInfo> errorInfoList,
        List<LinkUpBillResult> relationResultList) {
        if (errorInfoList == null || errorInfoList.isEmpty()) {
            return;
        }
        LinkUpBillResult result = new LinkUpBillResult();
        result.setStatus("alarming");
        result.setShowText(ResManager.loadKDString("存在识别失败的附件", "AttachmentExecutor_4", "data-idi-core"));
        DecisionFrontEndResult decisionFrontEndResult = new DecisionFrontEndResult();
        result.addDeductPercent(BigDecimal.ZERO);
        result.setFrontEndResult(decisionFrontEndResult);
        for (AIRecognizerErrorInfo aiRecognizerErrorInfo : errorInfoList) {
            if(!isNoRecognizer(aiRecognizerErrorInfo.getErrorCode())){
                List<HoverContent> hcList = new ArrayList<>(errorInfoList.size());
                decisionFrontEndResult.addHoverContent(hcList);
                String font = aiRecognizerErrorInfo.getFileName() + " , " + aiRecognizerErrorInfo.getDescription();
                hcList.add(HoverContent.createText(font));
            }
        }
        if (decisionFrontEndResult.getHoverContent() != null) {
            relationResultList.add(result);
        }
    }
    
    /** 处理识别结果 */
    private int processRecognition(List<AIRecognizerSuccessInfo> successInfoList, List<LinkUpBillResult> relationResultList,
        String script, List<AttachmentField> fieldList, String sourceEntityName, AttachmentConfig attachmentConfig, List<Long> templateIdList) {
        if (successInfoList == null || successInfoList.isEmpty()) {
            return 0;
        }
        DynamicObject recognition = ParamFactory.getParam(PARAM_ATTACHMENT);
        BigDecimal paramValue;
        if (recognition == null || StringUtils.isEmpty(recognition.getString(PARAM_FIELD_VALUE))) {
            throw new KDBizException(ResManager.loadKDString("置信度参数缺失", "AttachmentExecutor_6", "data-idi-core"));
        } else {
            try {
                paramValue = new BigDecimal(recognition.getString(PARAM_FIELD_VALUE));
            } catch (Exception e) {
                throw new KDBizException(
                    ResManager.loadKDString("置信度参数值因为0到1之间的数值", "AttachmentExecutor_5", "data-idi-core"));
            }
        }
        // For PRESET the valid template id is appended to the caller's list, so checkContent's
        // templateIdList changes as a side effect.
        if (attachmentConfig.getCheckMethod() == CheckMethodEnum.PRESET) {
            templateIdList.add(attachmentConfig.getValidTemplateId());
        }
        Map<String, Long> templateFieldPrefixMap = new HashMap<>(templateIdList.size());
        for (Long templateId : templateIdList) {
            templateFieldPrefixMap.put(IDIStringUtils.templatePrefix(templateId), templateId);
        }
        // 提取规则脚本中用到的模板字段
        Set<String> vars = ScriptFormIdHandler.extractVariables(script, new String[] {sourceEntityName});
        Set<String> templateFieldPrefixSet = templateFieldPrefixMap.keySet();
        Set<String> templateFieldSet = new HashSet<>(10);
        for (String prop : vars) {
            for (String templateFieldPrefix : templateFieldPrefixSet) {
                if (prop.startsWith(templateFieldPrefix)) {
                    templateFieldSet.add(prop);
                    break;
                }
            }
        }
        if (templateFieldSet.isEmpty()) {
            return 0;
        }
        // key：模板ID
        Map<Long, List<AttachmentField>> templateFieldMap = fieldList.stream().filter(fieldObj -> {
            String fieldStr =
                IDIStringUtils.buildTemplateField(fieldObj.getTemplate().getId(), fieldObj.getFullName());
            return templateFieldSet.contains(fieldStr);
        }).collect(Collectors.groupingBy(fieldObj -> fieldObj.getTemplate().getId()));
        
        List<AIRecognizerSuccessInfo> noExecutorList = new ArrayList<>(successInfoList.size());
        LinkUpBillResult result = new LinkUpBillResult();
        result.setStatus("warnning");
        result.setShowText(
            ResManager.loadKDString("附件识别结果可信度低，建议人工检查。", "AttachmentExecutor_3", "data-idi-core"));
        DecisionFrontEndResult decisionFrontEndResult = new DecisionFrontEndResult();
        List<HoverContent> hcList = new ArrayList<>(1);
        hcList.add(HoverContent.createText(ResManager.loadKDString("以下附件字段值的置信度小于标准值：", "AttachmentExecutor_12", "data-idi-core")));
        decisionFrontEndResult.addHoverContent(hcList);
        result.setFrontEndResult(decisionFrontEndResult);
        for (AIRecognizerSuccessInfo aiRecognizerSuccessInfo : successInfoList) {
            Map<String, Object> recognitionDataMap = aiRecognizerSuccessInfo.getRecognitionDataMap();
            if (recognitionDataMap == null) {
                recognitionDataMap = new HashMap<>(1);
            }
            Map<String, Object> dataMap = aiRecognizerSuccessInfo.getDataDetailMap();
            // A recognition with no data is skipped here and stays in successInfoList.
            if (dataMap == null || dataMap.isEmpty()) {
                continue;
            }
            Long templateId = aiRecognizerSuccessInfo.getTemplate().getId();
            List<AttachmentField> templateFieldList = templateFieldMap.get(templateId);
            if (CollectionUtils.isEmpty(templateFieldList)) {
                //当前规则可能没有使用该模板的任何字段
                continue;
            }
            boolean noConfidence = false;
            String fieldName = "";
            int rowIndex = -1;
            for (AttachmentField attachmentField : templateFieldList) {
                if (noConfidence) {
                    break;
                }
                String key = attachmentField.getTemplate().isCustomTemplate() ? attachmentField.getDisplayName()
                    : attachmentField.getName();
                //识别失败的栏位根据识别字典栏位全名显示
                fieldName = attachmentField.getFullDisplayName();
                if (attachmentField.getParent() == null && !attachmentField.isTable()) {
                    // 表头
                    Object confidence = recognitionDataMap.get(key);
                    Object value = dataMap.get(key);
                    // Confidence is parsed from its string form; a missing confidence skips that
                    // test, but an empty value still fails.
                    if ((confidence != null
                        && paramValue.compareTo(new BigDecimal(String.valueOf(confidence))) > 0) //置信度判断
                            || isNullValue(attachmentConfig.getCheckMethod(),value) //栏位值为空判断
                    ) {
                        noConfidence = true;
                        break;
                    }
                } else if (attachmentField.getParent() != null) {
                    // 表体
                    String tableName = attachmentField.getTemplate().isCustomTemplate()
                        ? attachmentField.getParent().getDisplayName() : attachmentField.getParent().getName();
                    List<Map<String, Object>> confidenceTableDataList =
                        (List<Map<String, Object>>)recognitionDataMap.get(tableName);
                    List<Map<String, Object>> tableDataList =
                        (List<Map<String, Object>>)dataMap.get(tableName);
                    if (tableDataList == null || tableDataList.isEmpty()) {
                        // A table with no recognized rows has nothing to test, so the next field
                        // is checked.
                        continue;
                    }
                    int index = 0;
                    for (Map<String, Object> rowDataMap : tableDataList) {
                        // Missing confidence data for a row counts as low confidence for that row.
                        if (CollectionUtils.isEmpty(confidenceTableDataList) || index >= confidenceTableDataList.size()){
                            rowIndex = index;
                            noConfidence = true;
                            break;
                        }
                        Map<String, Object> confidenceRowDataMap = confidenceTableDataList.get(index);
                        if(null == confidenceRowDataMap){
                            rowIndex = index;
                            noConfidence = true;
                            break;
                        }
                        Object confidence = confidenceRowDataMap.get(key);
                        Object value = rowDataMap.get(key);
                        if ((confidence != null //置信度判断
                                && paramValue.compareTo(new BigDecimal(String.valueOf(confidence))) > 0)
                                || isNullValue(attachmentConfig.getCheckMethod(),value) //栏位值为空判断
                        ) {
                            rowIndex = index;
                            noConfidence = true;
                            break;
                        }
                        index ++;
                    }
                }
            }
            if (noConfidence) {
                noExecutorList.add(aiRecognizerSuccessInfo);
                StringBuilder sb = new StringBuilder(aiRecognizerSuccessInfo.getFileName()).append(" , ");
                sb.append(fieldName);
                if (rowIndex > -1) {
                    String rowDesc = ResManager.loadKDString("第%d行","KeywordDecisionExecutor_0",
                        "data-idi-core");
                    // Row numbers are shown 1-based, so index 0 is reported as row 1.
                    rowDesc = String.format(rowDesc, rowIndex+1);
                    sb.append(rowDesc);
                }
                List<HoverContent> cList = new ArrayList<>(1);
                cList.add(HoverContent.createText(sb.toString()));
                decisionFrontEndResult.addHoverContent(cList);
            }
        }
        if (!noExecutorList.isEmpty()) {
            // Example: 4 recognitions with 1 failing give 100 / 4 = 25 times 1 = 25 deducted,
            // using the DECIMAL4 precision.
            BigDecimal grad = DecisionResult.HUNDRED
                .divide(new BigDecimal(successInfoList.size()), DecisionResult.DECIMAL4)
                .multiply(new BigDecimal(noExecutorList.size()), DecisionResult.DECIMAL4);
            result.setDeductPercent(grad);
            this.deductionGrade.deduct(grad);
            relationResultList.add(result);
        }
        // Removing here keeps unreliable recognitions out of the rule runs in checkContent.
        successInfoList.removeAll(noExecutorList);
        return noExecutorList.size();
    }
    /**
     * 判断是否空
     * @return boolean
     */
    private boolean isNullValue(CheckMethodEnum method, Object value){
        return (method == CheckMethodEnum.PRESET && value == null) || StringUtils.isEmpty(String.valueOf(value));
    }
    
    /**
     * Only "" marks header rules; null is not treated as header.
     */
    private boolean isHead(String entryName) {
        return "".equals(entryName);
    }
    
    /**
     * 计算比重
     * 
     * @param attachmentSize 附件的数量
     * @param billObj 单据数据
     * @param entryName 分录名
     * @param canStartRowIndexMap 可以启动的分录名
     * @param noConfidenceCount 由于可信度导致无法执行的数量
     * @return 比重
     */
    private BigDecimal calPercent(int attachmentSize, DynamicObject billObj, String entryName,
        Map<String, List<Integer>> canStartRowIndexMap, int noConfidenceCount) {
        int successCount = attachmentSize + noConfidenceCount;
        BigDecimal percent;
        if (isHead(entryName)) {
            percent = DecisionResult.HUNDRED.divide(BigDecimal.valueOf(successCount, 0), 6,
                RoundingMode.HALF_UP);
        } else {
            int entryRowCount = billObj.getDynamicObjectCollection(entryName).size();
            List<Integer> indexList = canStartRowIndexMap.get(entryName);
            if (indexList != null && !indexList.isEmpty()) {
                percent = DecisionResult.HUNDRED.divide(
                    BigDecimal.valueOf((long)successCount * indexList.size(), 0), 6,
                    RoundingMode.HALF_UP);
            } else {
                if (entryRowCount == 0) {
                    percent = DecisionResult.ZEROED;
                } else {
                    percent = DecisionResult.HUNDRED.divide(BigDecimal.valueOf((long)successCount * entryRowCount, 0),
                        6, RoundingMode.HALF_UP);
                }
            }
        }
        return percent;
    }
    
    /**
     * 执行附件识别
     * 
     * @param attachmentList 附件集合
     * @param attachmentService 附件服务
     * @param attachmentConfig 算子参数
     * @param entityNumber 实体标识
     * @return AI识别结果
     */
    private AIRecognizerResult recognizer(List<Attachment> attachmentList, IAttachmentService attachmentService,
        AttachmentConfig attachmentConfig, String entityNumber, Map<Long, Set<String>> lcTemplateFieldMap, DynamicObject billObj, Pair<Boolean, String> lockMessage) {
        IDataEntityType billMainType = billObj.getDataEntityType();
        String billName = billMainType.getAlias();
        String billNoData = null;
        if (billMainType instanceof BillEntityType) {
            BillEntityType billEntityType = (BillEntityType)billMainType;
            String billNo = billEntityType.getBillNo();
            if (StringUtils.isNotEmpty(billNo)) {
                IDataEntityProperty entityProperty = billObj.getDynamicObjectType().getProperties().get(billNo);
                if (entityProperty != null) {
                    billNoData = billObj.getString(billNo);
                }
            }
        }
        AIRecognizerParam param = new AIRecognizerParam(attachmentConfig.getCheckMethod(), attachmentConfig.getValidTemplateId(),
            attachmentConfig.getCustomTemplateId(), attachmentConfig.getRecognizerId(), attachmentConfig.getLcTemplateId(),
                entityNumber, attachmentList, billName, billNoData, lcTemplateFieldMap, lockMessage);
        SchemaExecutorLogger.info(
            String.format("[DATA-IDI] AttachmentExecutor - start to recognizer attacchment, class is :%s", attachmentService.getClass()));
        return (AIRecognizerResult)attachmentService.recognizer(param);
    }
    
    /**
     * 合并检查规则的脚本
     *
     * @return 脚本
     */
    private String comboRuleScript(List<DecisionRule> ruleList) {
        if (ruleList == null || ruleList.isEmpty()) {
            throw new KDBizException(
                ResManager.loadKDString("检查附件内容检查未配置检查规则", "AttachmentExecutor_2", "data-idi-core"));
        }
        return buildScript(ruleList);
    }
    
    /**
     * Sets status from the NOEXISTS tip (empty when error tips are shown, alarming otherwise) and
     * always applies its text and deduction percent.
     */
    private void noExistsAttachmentException(AttachmentConfig attachmentConfig, DecisionResult decisionResult) {
        ExceptionTip noExistsTip = matchExceptionTip(attachmentConfig, ExceptionTipEnum.NOEXISTS);
        decisionResult.setStatus(noExistsTip.getShowErrorTips() ? "empty" : "alarming");
        decisionResult.setShowText(noExistsTip.getTipWords());
        this.deductionGrade.deduct(noExistsTip.getPercent());
    }
    
    /**
     * Returns the configured tip for the given case. Throws when no tips are configured or none is
     * for this case; if several are, findAny may return any of them.
     */
    private ExceptionTip matchExceptionTip(AttachmentConfig attachmentConfig, ExceptionTipEnum tipEnum) {
        List<ExceptionTip> exceptionTipList = attachmentConfig.getExceptionTipList();
        if(exceptionTipList == null || exceptionTipList.isEmpty()){
            throw new KDBizException(ResManager.loadKDString("未配置异常情况处理信息", "AttachmentExecutor_7", "data-idi-core"));
        }
        Optional<ExceptionTip> matException =
            exceptionTipList.stream().filter(tip -> tip.getExceptionTipItem() == tipEnum).findAny();
        if (matException.isPresent()) {
            return matException.get();
        } else {
            String templateStr = ResManager.loadKDString("未配置%s异常情况处理信息", "AttachmentExecutor_8", "data-idi-core");
            String error = String.format(templateStr, tipEnum.convertDescription());
            throw new KDBizException(error);
        }
    }
    
    /**
     * Existence check: an attachment counts as present only if recognition succeeds on it. No
     * attachments, or recognition returning nothing at all, alarms with a full 100 deduction. Any
     * success turns the result green with hover details from every successful record. With only
     * failures covering all attachments the check alarms and deducts 100; fewer failures than
     * attachments with no successes is treated as an inconsistency and throws.
     */
    private void checkExists(List<Attachment> attachmentList, IAttachmentService attachmentService, DecisionResult decisionResult, AttachmentConfig attachmentConfig, String entityNumber, DynamicObject billObj, MainEntityType srcEntityType, Map<Long, Set<String>> lcTemplateFieldMap, Pair<Boolean, String> lockMessage) {
        // 存在性检查
        SchemaExecutorLogger.info(String.format("[DATA-IDI] AttachmentExecutor attachmentList:%s",
                IDIJSONUtils.toJsonString(attachmentList)));
        if (attachmentList == null || attachmentList.isEmpty()) {
            // 不存在
            decisionResult.setStatus("alarming");
            decisionResult.setShowText(attachmentConfig.getNotExistWords());
            this.deductionGrade.deduct(100);
        } else {
            AIRecognizerResult recognizerResult = recognizer(attachmentList, attachmentService, attachmentConfig, entityNumber, lcTemplateFieldMap, billObj, lockMessage);
            List<AIRecognizerSuccessInfo> successInfoList = recognizerResult.getDetailDatas();
            List<AIRecognizerErrorInfo> errorInfoList = recognizerResult.getErrorInfos();
            SchemaExecutorLogger.info(
                    String.format("[DATA-IDI] AttachmentExecutor successInfoList:%s",
                            IDIJSONUtils.toJsonString(successInfoList)));
            SchemaExecutorLogger.info(
                    String.format("[DATA-IDI] AttachmentExecutor errorInfoList:%s",
                            IDIJSONUtils.toJsonString(errorInfoList)));
            if (CollectionUtils.isEmpty(successInfoList) && CollectionUtils.isEmpty(errorInfoList)) {
                decisionResult.setStatus("alarming");
                decisionResult.setShowText(attachmentConfig.getNotExistWords());
                this.deductionGrade.deduct(100);
            } else {
                if (CollectionUtils.isNotEmpty(successInfoList)) {
                    decisionResult.setStatus("green");
                    decisionResult
                        .setShowText(attachmentConfig.getExistWords());
                    AIParam fieldQueryParam = new AIParam(attachmentConfig.getCheckMethod(), attachmentConfig.getValidTemplateId(), attachmentConfig.getCustomTemplateId(), attachmentConfig.getRecognizerId(), attachmentConfig.getLcTemplateId(), entityNumber);
                    List<AttachmentField> fieldList = attachmentService.queryTemplateField(fieldQueryParam);
                    List<DecisionFrontEndResult> frontEndResultList = new ArrayList<>(successInfoList.size());
                    for (AIRecognizerSuccessInfo aiRecognizerSuccessInfo : successInfoList) {
                        // An empty table map means each record yields one header-only data map.
                        List<Map<String, Object>> dataList = this.processAttachmentData(aiRecognizerSuccessInfo, fieldList, new HashMap<>(1));
                        for (Map<String, Object> stringObjectMap : dataList) {
                            DecisionFrontEndResult frontEndResult = this.buildFrontEndResult(stringObjectMap, billObj, attachmentConfig, srcEntityType, "", -1, aiRecognizerSuccessInfo.getTemplate().getId());
                            if (frontEndResult != null) {
                                frontEndResultList.add(frontEndResult);
                            }
                        }
                    }
                    DecisionFrontEndResult frontEndResult = this.reduceFrontEndResult(frontEndResultList);
                    decisionResult.setFrontEndResult(frontEndResult);
                } else if (CollectionUtils.isNotEmpty(errorInfoList)) {
                    // When failures cover all attachments, every attachment is considered missing.
                    if(errorInfoList.size() >= attachmentList.size()) {
                        SchemaExecutorLogger.info("AttachmentExecutor: errorInfoList.size():" + errorInfoList.size() + ", attachmentList.size() : " + attachmentList.size());
                        decisionResult.setStatus("alarming");
                        this.deductionGrade.deduct(100);
                        // Shared no-recognizer failures read as absent attachments; mixed or other
                        // failures are listed per file in the hover.
                        if(isSameErrorAttachment(errorInfoList)){
                            decisionResult.setShowText(attachmentConfig.getNotExistWords());
                        }else{
                            DecisionFrontEndResult decisionFrontEndResult = new DecisionFrontEndResult();
                            decisionResult.setFrontEndResult(decisionFrontEndResult);
                            for (AIRecognizerErrorInfo aiRecognizerErrorInfo : errorInfoList) {
                                if (!isNoRecognizer(aiRecognizerErrorInfo.getErrorCode())) {
                                    List<HoverContent> hcList = new ArrayList<>(errorInfoList.size());
                                    decisionFrontEndResult.addHoverContent(hcList);
                                    String font = aiRecognizerErrorInfo.getFileName() + " , " + aiRecognizerErrorInfo.getDescription();
                                    hcList.add(HoverContent.createText(font));
                                }
                            }
                            if (decisionFrontEndResult.getHoverContent() != null) {
                                decisionResult.setShowText(ResManager.loadKDString("存在识别失败的附件", "AttachmentExecutor_4", "data-idi-core"));
                            }
                        }

                    } else {
                        throw new KDBizException(ResManager.loadKDString("附件数量与附件识别结果数量不一致", "AttachmentExecutor_9",
                            "data-idi-core"));
                    }

                }
            }
        }
    }
    
    /** 合并规则结果的前端结果 */
    private DecisionFrontEndResult
        reduceFrontEndResult(List<DecisionFrontEndResult> frontEndResultList) {
        if (frontEndResultList == null || frontEndResultList.isEmpty()) {
            return null;
        }
        List<List<HoverContent>> hoverContentList =
            frontEndResultList.get(0) != null ? frontEndResultList.get(0).getHoverContent() : null;
        if (hoverContentList == null || hoverContentList.isEmpty()) {
            return null;
        }
        DecisionFrontEndResult decisionFrontEndResult = new DecisionFrontEndResult();
        List<HoverContent> titleList = frontEndResultList.get(0).getHoverContent().get(0);
        if (frontEndResultList.size() > 1) {
            decisionFrontEndResult.setTableStyle(true);
            decisionFrontEndResult.addHoverContent(titleList);
            for (DecisionFrontEndResult result : frontEndResultList) {
                // Each result must have a value list at index 1, as buildFrontEndResult produces.
                List<HoverContent> valueList = result.getHoverContent().get(1);
                decisionFrontEndResult.addHoverContent(valueList);
            }
        } else {
            // 只有一个结果时按字段转置为每行一个字段
            int rowCount = titleList.size();
            List<List<HoverContent>> dataList = frontEndResultList.get(0).getHoverContent();
            for (int rowIndex = 0; rowIndex < rowCount; rowIndex++) {
                List<HoverContent> rowList = new ArrayList<>(rowCount);
                for (List<HoverContent> hoverContents : dataList) {
                    HoverContent hc;
                    if (rowIndex >= hoverContents.size()) {
                        hc = HoverContent.createText(" ");
                    } else {
                        hc = hoverContents.get(rowIndex);
                    }
                    rowList.add(hc);
                }
                decisionFrontEndResult.addHoverContent(rowList);
            }
        }
        return decisionFrontEndResult;
    }
    
    /** 查询附件识别模板字段 */
    private List<AttachmentField> queryAttachmentField(String entityType, AttachmentConfig attachmentConfig,
        IAttachmentService attachmentService) {
        AIParam fieldQueryParam = new AIParam(attachmentConfig.getCheckMethod(), attachmentConfig.getValidTemplateId(),
            attachmentConfig.getCustomTemplateId(), attachmentConfig.getRecognizerId(), attachmentConfig.getLcTemplateId(),
            entityType);
        return attachmentService.queryTemplateField(fieldQueryParam);
    }
    
    /**
     * 查询附件信息
     * 
     * @param context 执行上下文
     * @param attachmentConfig 算子配置
     * @param attachmentService 附件服务
     * @return 附件集合
     */
    private List<Attachment> queryAttachmentInfo(SchemaContext context, AttachmentConfig attachmentConfig,
            IAttachmentService attachmentService) {
        Long billId = context.getBillId();
        if (billId == null) {
            DynamicObject billObj = context.getSelfBill();
            billId = billObj.getLong("id");
            if (Long.valueOf(0L).compareTo(billId) == 0) {
                return new ArrayList<>(0);
            }
        }
        // Decryption is requested for every check method except RECOGNIZER.
        boolean decrypt = (CheckMethodEnum.RECOGNIZER != attachmentConfig.getCheckMethod());
        return attachmentService.queryAttachmentInfo(billId, context.getEntityType(), decrypt);
    }
    
    /**
     * 判断是否可以启动
     * 
     * @param context 执行上下文
     * @param attachmentConfig 算子配置
     * @return 是否可以启动引擎
     */
    private boolean canStart(SchemaContext context, AttachmentConfig attachmentConfig,
        Map<String, List<Integer>> canStartRowIndexMap, MainEntityType srcEntityType) {
        DynamicObject billObj = context.getSelfBill();
        IDICondition startCondition = attachmentConfig.getStartCondition();
        // Runs before the null check so a condition spanning several entries throws even if it
        // would otherwise be skipped.
        String entryName = validateMoreEntry(startCondition, srcEntityType, ResManager
            .loadKDString("启动条件不支持跨源单的多个分录。", "LinkUpBillDecisionExecutor_12", "data-idi-core"));
        if (startCondition == null || StringUtils.isEmpty(startCondition.getScript())) {
            return true;
        } else {
            List<Integer> canStartRowIndexList = new ArrayList<>(10);
            ScriptLocaleFieldHandler localeFieldHandler = new ScriptLocaleFieldHandler();
            String script = localeFieldHandler.processLocaleField(startCondition.getScript(),
                new String[] {srcEntityType.getName()}, billObj);
            Map<String, Object> ctx = new HashMap<>(1);
            ctx.put(context.getEntityType() + "_billObj", billObj);
            List<Integer> matchList = new ArrayList<>();
            ctx.put("matchList", matchList);
            // Each condition becomes an if-block that adds its row index to matchList, so several
            // rows can be tested in one script run.
            String templateScript = "if (%s) {\n" + "  matchList.add(%d);\n" + "}\n";
            if (StringUtils.isNotEmpty(entryName)) {
                DynamicObjectCollection entryCols = billObj.getDynamicObjectCollection(entryName);
                int size = entryCols.size();
                StringBuilder scriptBuilder = new StringBuilder();
                int loopSize = Math.min(size, MAX_SRC_ENTRY_SIZE);
                int entryIndex = 0;
                // 每批最多 10 个分录行合并执行
                while (entryIndex < loopSize) {
                    int batch = 0;
                    while (batch < 10
                        && entryIndex < loopSize) {
                        String entryScript =
                                ScriptUtils.supportEntryProperty(srcEntityType, script, entryIndex);
                        scriptBuilder
                            .append(String.format(templateScript, entryScript, entryIndex));
                        entryIndex++;
                        batch++;
                    }
                    String batchScript = scriptBuilder.toString();
                    SchemaExecutorLogger.info("start contion script run,  script: %s , param : %s", batchScript, ctx);
                    ScriptFormIdHandler.runScript(context.getEntityType(), context.getEntityType(), ctx, batchScript);
                    // The builder is cleared so each batch runs only its own rows.
                    scriptBuilder.setLength(0);
                }
            } else {
                script = String.format(templateScript, script, -1);
                SchemaExecutorLogger.info("start contion script run,  script: %s , param : %s", script, ctx);
                ScriptFormIdHandler.runScript(context.getEntityType(), context.getEntityType(), ctx, script);
            }
            // Start is allowed if anything matched, including the header marker -1.
            boolean result = !matchList.isEmpty();
            // -1 is removed so a header-only match leaves an empty row list, which later means all
            // rows are checked.
            matchList.remove(Integer.valueOf(-1));
            canStartRowIndexList.addAll(matchList);
            canStartRowIndexMap.put(entryName, canStartRowIndexList);
            return result;
        }
    }
    
    /**
     * A null condition yields null; otherwise the condition's script is checked.
     */
    private String validateMoreEntry(IDICondition condition, MainEntityType entityType, String errorText) {
        if (condition != null) {
            return validateMoreEntry(condition.getScript(), entityType, errorText);
        }
        return null;
    }
    
    /**
     * Returns null for an empty script, "" when the script uses no entry, the entry name when it
     * uses exactly one, and throws with errorText when it uses more.
     */
    private String validateMoreEntry(String script, MainEntityType entityType, String errorText) {
        if (StringUtils.isNotEmpty(script)) {
            Set<String> propSet = ScriptUtils.getEntries(entityType, script, new String[] {entityType.getName()});
            if (propSet.size() > 1) {
                throw new KDBizException(errorText);
            } else if (propSet.isEmpty()) {
                return "";
            }
            return propSet.iterator().next();
        }
        return null;
    }
    
    /**
     * 验证多模板场景，不支持跨模板的多个表单
     *
     * @param script 脚本
     * @return key：模板ID，value：表格名
     */
    private Map<Long, String> validateMoreTable(String script, List<Long> templateIdList, String sourceEntityName) {
        Map<Long, String> map = new HashMap<>();
        if (!templateIdList.isEmpty()) {
            Set<String> vars = ScriptFormIdHandler.extractVariables(script, new String[] {sourceEntityName});
            for (Long aLong : templateIdList) {
                String prefix = IDIStringUtils.templatePrefix(aLong);
                for (String var : vars) {
                    String[] properties = var.split("\\.");
                    if (properties.length > 2 && var.startsWith(prefix)) {
                        String previousTable = map.get(aLong);
                        if (previousTable != null && !previousTable.equals(properties[1])) {
                            throw new KDBizException(
                                ResManager.loadKDString("检查规则不支持跨模板的多个表格。", "AttachmentExecutor_10", "data-idi-core"));
                        }
                        map.put(aLong, properties[1]);
                    }
                }
            }
        }
        return map;
    }
    
    /**
     * 获取模板ID
     * @param checkMethod 检查方式
     * @param customTemplateId 自定义模板ID
     * @param recognizerId 算子ID
     * @param lcTemplateId LC模板ID
     * @return 模板ID集合
     */
    private List<Long> queryTemplateId(CheckMethodEnum checkMethod, Long customTemplateId, Long recognizerId, Long lcTemplateId) {
        List<Long> templateIdList = new ArrayList<>(2);
        switch (checkMethod == null ? CheckMethodEnum.PRESET : checkMethod) {
            case CUSTOM:
                templateIdList.add(customTemplateId);
                break;
            case RECOGNIZER:
                // The DataSet is opened in try-with-resources so it is closed after its rows are
                // read.
                try (DataSet dataSet = QueryServiceHelper.queryDataSet("AttachmentExecutor.queryTemplateId",
                    "cvp_cls_info", "template_infos.included_template.id",
                    new QFilter[] {new QFilter("id", "=", recognizerId)}, null)) {
                    for (Row row : dataSet) {
                        templateIdList.add(row.getLong("template_infos.included_template.id"));
                    }
                }
                break;
            case LC:
                templateIdList.add(lcTemplateId);
                break;
            default:
                break;
        }
        return templateIdList;
    }
}
