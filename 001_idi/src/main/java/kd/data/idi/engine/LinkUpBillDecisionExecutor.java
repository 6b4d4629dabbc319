/*
 * Scores one decision by checking the current bill against related target bills: upstream bills
 * found through BOTP links, downstream bills, bills found by a custom relation, or the bill
 * itself. execute checks the configuration, runs the start condition through canStart to record
 * qualifying source rows, loads the targets with getLinkUpBills, and then either reports whether
 * any target exists or checks bill content. Content checks take one of two paths.
 * checkCrossEntryRuleBillContent compares paired rows of two entries of the same bill.
 * checkBillContent prepares one script per bill, queues an EntryIndexRelation for each source row
 * and target row, and runs the queue in batches through batchExeRule. The deductionGrade field is
 * created at the start of each execute and collects every deduction and refund made in that call.
 * conditionSrcEntrySize is written only by getLinkUpBills for custom relations, so getLinkUpBills
 * must run before checkBillContent reads it.
 */
package kd.data.idi.engine;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.exception.KDBizException;
import kd.bos.util.CollectionUtils;
import kd.bos.util.StringUtils;
import kd.data.idi.data.BillInfo;
import kd.data.idi.data.Decision;
import kd.data.idi.data.DecisionFrontEndConfig;
import kd.data.idi.data.DecisionResult;
import kd.data.idi.data.DecisionRule;
import kd.data.idi.data.DeductionGradeConfig;
import kd.data.idi.data.IDICompareType;
import kd.data.idi.data.IDICondition;
import kd.data.idi.data.LinkUpBillConfig;
import kd.data.idi.data.LinkUpBillResult;
import kd.data.idi.data.Relation;
import kd.data.idi.data.SchemaContext;
import kd.data.idi.engine.customrule.DecisionRuleAnalysisDTO;
import kd.data.idi.engine.customrule.EntryRowRelation;
import kd.data.idi.engine.customrule.EntryRowRelationDTO;
import kd.data.idi.engine.customrule.NoEntryRowRelation;
import kd.data.idi.engine.front.LinkUpBillFront;
import kd.data.idi.engine.functions.ArrayDiffFunc;
import kd.data.idi.engine.functions.CustomFuncEnum;
import kd.data.idi.engine.functions.CustomFuncInfoChain;
import kd.data.idi.engine.functions.SubsetFunc;
import kd.data.idi.engine.functions.SumEntryFunc;
import kd.data.idi.engine.linkupbill.EntryIndexRelation;
import kd.data.idi.engine.linkupbill.MulEntryValidator;
import kd.data.idi.engine.linkupbill.SubRelation;
import kd.data.idi.util.BillDecisionUtil;
import kd.data.idi.util.IDIJSONUtils;
import kd.data.idi.util.ObjectValueCompareUtil;

/**
 * 上游单据执行器，可处理校验目标和目标选择为自身的场景。
 */
public class LinkUpBillDecisionExecutor extends SelfBillDecisionExecutor {

    // 源单单据体最多检验的行数
    private static final int MAX_SRC_ENTRY_SIZE = 2000;
    // 源单子单据体最多检验的行数
    private static final int MAX_SRC_SUB_ENTRY_SIZE = 200;
    // 目标单单据体最多检验的行数
    private static final int MAX_TARGET_ENTRY_SIZE = 100;
    // 目标单子单据体最多检验的行数
    private static final int MAX_TARGET_SUB_ENTRY_SIZE = 100;
    // 最多收集的执行关系及结果条数
    private static final int MAX_EXCEPTION_SIZE = 1000;

    // 用来记录扣分情况的变量
    private DeductionGrade deductionGrade = null;
    // 自定义关联条件中的源单分录行数
    private int conditionSrcEntrySize = 0;

    /**
     * Returns null when the link-up configuration, its check type or its relation is missing. When
     * the bill cannot be loaded or the start condition fails, it returns the
     * start-condition-not-met result. Otherwise it returns one DecisionResult whose deduct percent
     * is read from the deductionGrade built for this call.
     */
    @Override
    public DecisionResult execute(final SchemaContext context, final Decision decision) {
        // Each missing-configuration case only logs and returns null, so callers must handle a
        // null result as well as a status.
        if(decision.getLinkUpBillConfig() == null){
            SchemaExecutorLogger.info(ResManager.loadKDString("没有上游单据的配置信息！", "LinkUpBillDecisionExecutor_4",
                    "data-idi-core"));
            return null;
        }
        final LinkUpBillConfig linkUpBillConfig = decision.getLinkUpBillConfig();
        if(linkUpBillConfig.getCheckType() == null) {
            SchemaExecutorLogger.info(ResManager.loadKDString("上游单据的检查目标项没有值！",
                    "LinkUpBillDecisionExecutor_5", "data-idi-core"));
            return null;
        }
        if(linkUpBillConfig.getRelation() == null) {
            SchemaExecutorLogger.info(
                    ResManager.loadKDString("上游单据的源单与目标单关系项没有值！", "LinkUpBillDecisionExecutor_6", "data-idi-core"));
            return null;
        }
        // 创建扣分工具类对象
        deductionGrade = new DeductionGrade(context);
        MainEntityType type;
        // notMatchStartCondition deducts through deductionGrade, so the grade object has to exist
        // before this early return.
        DynamicObject billObj = ExecutorHelper.getSelfBill(context);
        if(billObj == null) {
            return this.notMatchStartCondition(context, decision);
        }
        type = context.getSrcEntityType();
        // The start-condition script reads the bill under the variable "<entity>_billObj".
        // canStart looks it up by the name of the bill's dynamic type, so the two names have to
        // agree.
        Map<String, Object> ctx = new HashMap<>(1);
        ctx.put(context.getEntityType() + "_billObj", billObj);
        // 校验启动条件，并记录满足条件的分录行号
        String startConditionEntry = null;
        // canStart fills this list with the entry rows that satisfied the start condition. It
        // stays empty for a header-only condition, because canStart clears it in that case, and an
        // empty list means no row filter downstream.
        List<Integer> matchStartConditionEntryIndexList = new ArrayList<>(1);
        IDICondition startCondition = decision.getStartCondition();
        // With no start-condition script every row qualifies and no entry is recorded. A script
        // that touches more than one entry is rejected. One entry means row-by-row evaluation, and
        // no entry means a single header-level evaluation.
        if(startCondition != null && StringUtils.isNotEmpty(startCondition.getScript())) {
            Set<String> propSet = ScriptUtils.getEntries(type, startCondition.getScript(), new String[]{context.getEntityType()});
            if(propSet.size() > 1){
                throw new KDBizException(
                        ResManager.loadKDString("启动条件不支持跨源单的多个分录。", "LinkUpBillDecisionExecutor_12", "data-idi-core"));
            }
            DynamicObjectType dynamicObjectType = billObj.getDynamicObjectType();
            if(propSet.size() == 1) {
                startConditionEntry = propSet.iterator().next();
                // With an entry, canStart tests every row of it and returns false only when no row
                // matched. The matching row indexes are kept for the later filters.
                if(!this.canStart(decision, ctx, dynamicObjectType, matchStartConditionEntryIndexList, startConditionEntry)){
                    return this.notMatchStartCondition(context, decision);
                }
                SchemaExecutorLogger.info("idi startCondition sourceEntry : %s, match entry index : %s", startConditionEntry, IDIJSONUtils.toJsonString(matchStartConditionEntryIndexList));
            } else if(!this.canStart(decision, ctx, dynamicObjectType, matchStartConditionEntryIndexList, null)) {
                return this.notMatchStartCondition(context, decision);
            }
        }
        // 查询上下游单据
        final List<BillLinkRelation> bills = this.getLinkUpBills(context, decision, billObj);
        // 进行检查
        DecisionResult dr = new DecisionResult();
        dr.setDecision(decision);
        // For the self relation getLinkUpBills puts the bill itself in as the only target, so the
        // count is 1 and the missing-target branch cannot be taken.
        int targetBillCount = this.countLinkUp(bills);
        String billName;
        // The self relation names the source entity in messages. Other relations name the
        // configured match bill.
        if(linkUpBillConfig.getRelation() == Relation.SELF) {
            billName = this.getBillDisplayName(context);
        } else {
            billName = decision.getMatchBill().getBillDisplayName();
        }
        // No target bill was found. For an existence check, configured wording replaces the
        // default message. For a content check, the NO_BILL deduction config decides both the
        // deduction and whether the status is empty or alarming.
        if(targetBillCount == 0) {
            String formatMessage = String.format(
                    ResManager.loadKDString("%1$s：目标单%2$s不存在", "LinkUpBillDecisionExecutor_3",
                            "data-idi-core"),
                    decision.getName(), billName);
            if(LinkUpBillConfig.CheckType.CheckBillExists == linkUpBillConfig.getCheckType()) {
                String words = linkUpBillConfig.getTargetNotExistWords();
                if(StringUtils.isNotEmpty(words)) {
                    formatMessage = String.format(
                            ResManager.loadKDString("%1$s：%2$s", "LinkUpBillDecisionExecutor_8",
                                    "data-idi-core"),
                            decision.getName(), words);
                }
                // In this branch the exit-alarm flag alone decides the outcome. When it is set, a
                // missing target counts as green. Otherwise the result is alarming with a full 100
                // deduction.
                if(LinkUpBillConfig.CheckType.CheckBillExists == linkUpBillConfig.getCheckType() && linkUpBillConfig.isExitAlarm()) {
                    dr.setStatus("green");
                } else {
                    dr.setStatus("alarming");
                    deductionGrade.deduct(new BigDecimal(100));
                }
            } else {
                deductionGrade.deduct(linkUpBillConfig.getDeductionGradeConfigList(), DeductionGradeConfig.DeductionGradeItem.NO_BILL);
                // findDeductionGradeConfigPass returns false when no NO_BILL entry is configured,
                // so an unconfigured missing target shows as alarming.
                boolean isPass = findDeductionGradeConfigPass(linkUpBillConfig.getDeductionGradeConfigList(), DeductionGradeConfig.DeductionGradeItem.NO_BILL);
                dr.setStatus(isPass ? "empty" : "alarming");
            }
            dr.setShowText(formatMessage);
            dr.setDeductPercent(deductionGrade.getValue());
            dr.setDecision(decision);
            return dr;
        }
        // The chain starts from the combined rule script. Custom function values are added into
        // its value map later, either once for the self relation or per target bill in
        // processFunction.
        CustomFuncInfoChain customFuncInfoChain = new CustomFuncInfoChain(buildScript(decision.getRules()), null);
        if(LinkUpBillConfig.CheckType.CheckBillContent == linkUpBillConfig.getCheckType()) {
            // This evaluates custom functions against the bill itself only when the relation is
            // SELF. For other relations the values depend on each target and are computed while
            // scripts are prepared in checkBillContent.
            this.dealCustomFuncIfSelfRelation(decision, billObj, startConditionEntry, matchStartConditionEntryIndexList, customFuncInfoChain, context);
            IDICondition crossEntryRule = decision.getLinkUpBillConfig().getCrossEntryRule();
            // 目标为自身且跨分录时走跨分录检验
            if (Relation.SELF == linkUpBillConfig.getRelation() && (isCrossEntryCheck(type, customFuncInfoChain) || crossEntryRule != null)) {
                dr = checkCrossEntryRuleBillContent(context, decision, startConditionEntry,
                        matchStartConditionEntryIndexList, customFuncInfoChain, type);

            } else  {
                // The chain's script is swapped for the one built by buildRuleScriptFor.
                // checkBillContent then localizes it per bill, fills in the entry indexes and runs
                // it.
                customFuncInfoChain.setDealScript(buildRuleScriptFor(decision.getRules()));
                dr = checkBillContent(context, decision, bills, startConditionEntry, matchStartConditionEntryIndexList, customFuncInfoChain, type);
            }
        } else {
            // The existence check found at least one target. The alarm flag now works the opposite
            // way from the missing-target branch: set means alarming with a 100 deduction, unset
            // means green.
            String words = linkUpBillConfig.getTargetExistWords();
            String formatMessage;
            if(StringUtils.isNotEmpty(words)) {
                formatMessage = String.format(ResManager.loadKDString("%s", "LinkUpBillDecisionExecutor_9",
                        "data-idi-core"), words);
            } else {
                formatMessage = String.format(ResManager.loadKDString("目标单%s存在", "LinkUpBillDecisionExecutor_2",
                        "data-idi-core"), billName);
            }
            dr.setShowText(formatMessage);
            if(linkUpBillConfig.isExitAlarm()) {
                dr.setStatus("alarming");
                deductionGrade.deduct(100);
            } else {
                dr.setStatus("green");
            }
            // 显示前端
            List<BillCheckResult> billCheckResults = new ArrayList<>();
            // 跳过不满足启动条件的分录行
            for(BillLinkRelation relation : bills) {
                if(startConditionEntry != null && startConditionEntry.equals(relation.getSrcEntryName())
                        && !matchStartConditionEntryIndexList.contains(relation.getSrcEntryIndex())){
                    continue;
                }
                // 处理多行上游单据问题，每个上游单据添加一条结果
                List<DynamicObject> linkBillObjList = relation.getLinkBillObjs();
                for(int index = 0; index < linkBillObjList.size(); index++) {
                    // Per-row results are used only when the index list has an entry at this
                    // target's position. Otherwise the whole target bill becomes a single row.
                    if(relation.getLinkEntryName() != null 
                        && relation.getLinkEntryIndexList() != null 
                        && relation.getLinkEntryIndexList().size() > index) {
                        List<Integer> entryIndexList = relation.getLinkEntryIndexList().get(index);
                        for(Integer entryIndex : entryIndexList) {
                            BillCheckResult billCheckResult = new BillCheckResult();
                            billCheckResult.setSrcObj(relation.getSrcBillObj());
                            billCheckResult.setSrcEntryName(relation.getSrcEntryName());
                            billCheckResult.setSrcEntryIndex(relation.getSrcEntryIndex());
                            billCheckResult.setLinkObj(linkBillObjList.get(index));
                            billCheckResult.setLinkEntryName(relation.getLinkEntryName());
                            billCheckResult.setLinkEntryIndex(entryIndex);
                            billCheckResults.add(billCheckResult);
                        }
                    } else {
                        BillCheckResult billCheckResult = new BillCheckResult();
                        billCheckResult.setSrcObj(relation.getSrcBillObj());
                        billCheckResult.setSrcEntryName(relation.getSrcEntryName());
                        billCheckResult.setSrcEntryIndex(relation.getSrcEntryIndex());
                        billCheckResult.setLinkObj(linkBillObjList.get(index));
                        billCheckResults.add(billCheckResult);
                    }
                }
            }
            LinkUpBillFront linkUpBillFront = new LinkUpBillFront(decision, billCheckResults, customFuncInfoChain);
            dr.setFrontEndResult(linkUpBillFront.build());
        }
        // The deduct percent is set after logging and covers every deduction made on the
        // content-check paths as well.
        log(context, decision, dr,ctx);
        dr.setDeductPercent(deductionGrade.getValue());
        return dr;
    }

    /**
     * Uses the STARTCONDITION_NOTMATCH config both for the pass flag, which sets the status to
     * empty or alarming, and for the deduction. It relies on execute having created deductionGrade
     * before calling it.
     */
    private DecisionResult notMatchStartCondition(final SchemaContext context, final Decision decision) {
        SchemaExecutorLogger.info(ResManager.loadKDString("不满足启动条件！", "LinkUpBillDecisionExecutor_7", "data-idi-core"));
        LinkUpBillConfig linkUpBillConfig = decision.getLinkUpBillConfig();
        boolean isPass = findDeductionGradeConfigPass(linkUpBillConfig.getDeductionGradeConfigList(), DeductionGradeConfig.DeductionGradeItem.STARTCONDITION_NOTMATCH);
        DecisionResult dr = new DecisionResult();
        dr.setStatus(isPass ? "empty" : "alarming");
        dr.setShowText(ResManager.loadKDString("启动条件不满足", "ExceptionTipEnum_2", "data-idi-core"));
        deductionGrade.deduct(linkUpBillConfig.getDeductionGradeConfigList(), DeductionGradeConfig.DeductionGradeItem.STARTCONDITION_NOTMATCH);
        dr.setDeductPercent(deductionGrade.getValue());
        dr.setDecision(decision);
        return dr;
    }

    /**
     * Counts the lowest-level entries and subentries the current script reads. More than two
     * throws, exactly two means a cross-entry check, and zero or one does not.
     */
    private boolean isCrossEntryCheck(MainEntityType type, CustomFuncInfoChain customFuncInfoChain) {
        Set<String> srcRuleEntrySet = ScriptUtils.getLeastLevelEntries(type, customFuncInfoChain.getDealScript(), new String[]{type.getName()});
        if (srcRuleEntrySet.size() > 2) {
            throw new KDBizException(ResManager.loadKDString("最多支持跨2个分录、子分录，请修改检查规则。", "LinkUpBillDecisionExecutor_15", "data-idi-core"));
        }
        return srcRuleEntrySet.size() > 1;
    }

    /**
     * Returns null when the context has no source entity type, and that null then goes into the
     * message text.
     */
    private String getBillDisplayName(SchemaContext context) {
        MainEntityType mainType = context.getSrcEntityType();
        if (mainType != null) {
            return mainType.getDisplayName().toString();
        }
        return null;
    }

    /**
     * Sums the target bills across all relations. For example, two relations with 3 and 2 loaded
     * targets give 5, and an empty relation list gives 0.
     */
    private int countLinkUp(List<BillLinkRelation> linkupBillObjs) {
        int count = 0;
        for (BillLinkRelation relation : linkupBillObjs) {
            count += relation.getLinkBillObjs().size();
        }
        return count;
    }
    /**
     * 跨分录校验：按行关联关系对每组关联行依次执行跨分录规则
     */
    private DecisionResult checkCrossEntryRuleBillContent(SchemaContext context, Decision decision,
                                                          String startConditionEntry,
                                                          List<Integer> matchStartConditionEntryIndexList,
                                                          CustomFuncInfoChain customFuncInfoChain,
                                                          MainEntityType mainType) {
        // This list is also passed to EntryRowRelation.getEntryRowIndexRelation, which may add
        // results to it before the row pairs are scored.
        List<LinkUpBillResult> linkUpBillResults = new ArrayList<>(1);
        DecisionResult decisionResult;
        Map<Integer, List<BillCheckResult>> ruleBillMap = new HashMap<>();
        IDICondition crossEntryRule = decision.getLinkUpBillConfig().getCrossEntryRule();
        DynamicObject srcBillObj = context.getSelfBill();
        String entity = context.getEntityType();
        // This stays null unless the cross-entry rule has filter rows and at least one rule
        // matches its entries. A null value sends the method into the NoEntryRowRelation fallback
        // below.
        EntryRowRelationDTO rowRelationDTO = null;
        // 收集跨分录规则
        List<DecisionRuleAnalysisDTO> decisionRules = new ArrayList<>(0);
        // 取源单第一个字段所属分录
        String firstEntryNumber = ScriptUtils.getFirstEntryNumber(buildScript(decision.getRules()), mainType);
        // 检查规则
        List<DecisionRule> decisionRuleList = decision.getRules();
        // Only rules tied to the cross-entry condition's entries are collected. Any other rule is
        // never evaluated on this path.
        if (crossEntryRule != null && crossEntryRule.getFilterCondition() != null &&
                !crossEntryRule.getFilterCondition().getFilterRow().isEmpty()) {
            // 收集与跨分录条件相关的规则，后续只校验这些规则
            decisionRules = EntryRowRelation.matchEntryNumber(decisionRuleList, crossEntryRule, entity,
                    mainType, customFuncInfoChain.getFuncValueMap());
            if (!decisionRules.isEmpty()) {
                rowRelationDTO = EntryRowRelation.getEntryRowIndexRelation(crossEntryRule, srcBillObj, entity,
                        startConditionEntry, matchStartConditionEntryIndexList, linkUpBillResults, decision);
            }
        }
        // entryIdMap maps a row of the flag entry to the set of related rows in the other entry.
        // Each pair is tested against the collected rules in order, and the first match stops the
        // rule loop for that pair.
        if(crossEntryRule != null && rowRelationDTO != null) {
            // Every matching pair is charged the rule percent divided by this count. For example,
            // a rule worth 30 with 4 compared rows deducts 7.500000 per matching pair.
            int compareRowSize = rowRelationDTO.getDataCount();
            LinkedHashMap<Integer, Set<Integer>> entryIdMap = rowRelationDTO.getEntryIdMap();
            for(Map.Entry<Integer, Set<Integer>> entry : entryIdMap.entrySet()) {
                Set<Integer> value = entry.getValue();
                Integer keyIndex = entry.getKey();
                for (Integer valueIndex : value) {
                    // 记录当前行至少满足一个规则
                    boolean currentRowAtLeastOneRuleMatch = false;
                    // 对当前关联行依次执行跨分录规则
                    for (int ruleIndex = 0; ruleIndex < decisionRules.size(); ruleIndex++) {
                        DecisionRuleAnalysisDTO ruleAnalysisDTO = decisionRules.get(ruleIndex);
                        DecisionRule decisionRule = decisionRuleList.get(ruleAnalysisDTO.getDecisionRuleIndex());
                        String ruleScript = ruleAnalysisDTO.getRuleScript();
                        // 将自定义函数替换为具体的动态值
                        if (!customFuncInfoChain.getFuncValueMap().isEmpty()) {
                            for (Map.Entry<String, Object> replaceEntry : customFuncInfoChain.getFuncValueMap().entrySet()) {
                                ruleScript = ruleScript.replace(replaceEntry.getKey(), replaceEntry.getValue().toString());
                            }
                        }
                        // 字段所属分录
                        String fieldBelongEntry = ruleAnalysisDTO.getFieldBelongEntry();
                        // 字段属性
                        String fieldProp = ruleAnalysisDTO.getFieldProp();
                        // 值所属分录
                        String valueBelongEntry = ruleAnalysisDTO.getValueBelongEntry();
                        // 值属性
                        String valueProp = ruleAnalysisDTO.getValueProp();
                        // 具体分录行
                        int fieldBelongEntryIndex = rowRelationDTO.getEntryFlag().equals(fieldBelongEntry) ? keyIndex : valueIndex;
                        // A side whose entry is the flag entry reads the key row, and the other
                        // side reads the related row. For example, with key 2 and related row 5, a
                        // flag-entry field reads row 2 and the other entry's value reads row 5.
                        int valueBelongEntryIndex = rowRelationDTO.getEntryFlag().equals(valueBelongEntry) ? keyIndex : valueIndex;
                        boolean matchRule = false;
                        // 比较运算符
                        IDICompareType idiCompareType = ruleAnalysisDTO.getIdiCompareType();
                        // A rule with no comparison operator never matches here, so it can only
                        // contribute through the no-match deduction.
                        if (idiCompareType != null) {
                            DynamicObjectCollection sourceEntryCol = null;
                            DynamicObjectCollection targetEntryCol = null;
                            // When a subentry is involved, subParentEntryMap gives its parent
                            // entry. The subentry side's collection is taken from
                            // trueSubEntryCollectionMap using the opposite side's row index, and
                            // the other side uses the parent entry's collection.
                            if (rowRelationDTO.isTrueSubEntry()) {
                                Map<Integer, DynamicObjectCollection> trueSubEntryCollectionMap = rowRelationDTO.getTrueSubEntryCollectionMap();
                                Map<String, String> subParentEntryMap = rowRelationDTO.getSubParentEntryMap();
                                if (StringUtils.isNotEmpty(subParentEntryMap.get(fieldBelongEntry))) { // 则source只可能是子分录，target是父分录
                                    sourceEntryCol = trueSubEntryCollectionMap.get(valueBelongEntryIndex);
                                    targetEntryCol = rowRelationDTO.getEntryCollectionMap().get(subParentEntryMap.get(fieldBelongEntry));
                                } else if (StringUtils.isNotEmpty(subParentEntryMap.get(valueBelongEntry))) {
                                    sourceEntryCol = rowRelationDTO.getEntryCollectionMap().get(subParentEntryMap.get(valueBelongEntry));
                                    targetEntryCol = trueSubEntryCollectionMap.get(fieldBelongEntryIndex);
                                }
                            } else {
                                sourceEntryCol = rowRelationDTO.getEntryCollectionMap().get(fieldBelongEntry);
                                targetEntryCol = rowRelationDTO.getEntryCollectionMap().get(valueBelongEntry);
                            }
                            // Both collections must exist and the script must mention both entry
                            // names. Otherwise matchRule stays false for this rule.
                            if (sourceEntryCol != null && targetEntryCol != null) {
                                // 规则公式中字段的位置相对应的分录
                                if (ruleScript.contains(valueBelongEntry) && ruleScript.contains(fieldBelongEntry)) {
                                    DynamicObject sourceObj = sourceEntryCol.get(fieldBelongEntryIndex);
                                    DynamicObject targetObj = targetEntryCol.get(valueBelongEntryIndex);
                                    if (sourceObj != null && targetObj != null) {
                                        // Operands are passed in the order the two entry names
                                        // first appear in the script, so an asymmetric operator
                                        // such as greater-than compares as written.
                                        if(ruleScript.indexOf(fieldBelongEntry) < ruleScript.indexOf(valueBelongEntry)) {
                                            // 源分录在目标分录前面
                                            matchRule = ObjectValueCompareUtil.valueCompare(sourceObj.get(fieldProp), targetObj.get(valueProp), idiCompareType);
                                        } else {
                                            // 目标分录在前
                                            matchRule = ObjectValueCompareUtil.valueCompare(targetObj.get(valueProp), sourceObj.get(fieldProp), idiCompareType);
                                        }
                                    }
                                }
                            }
                            // The per-row share applies only to passing rules. A non-pass rule
                            // deducts the full HUNDRED for each matching pair. For example, a pass
                            // rule worth 50 over 3 rows deducts 16.666667 per pair.
                            if (matchRule) {
                                currentRowAtLeastOneRuleMatch = true;
                                // 本行扣分为规则分值除以比较行数
                                BigDecimal rowOfEntryPercent = BigDecimal.valueOf(decisionRule.getDeductionGradePercent(), 0)
                                        .divide(BigDecimal.valueOf(compareRowSize, 0), 6, RoundingMode.HALF_UP);
                                BigDecimal percent = decisionRule.isPass() ? rowOfEntryPercent : DecisionResult.HUNDRED;
                                deductionGrade.deduct(percent);
                                BillCheckResult billCheckResult = new BillCheckResult();
                                billCheckResult.setSrcObj(srcBillObj);
                                billCheckResult.setSrcEntryName(fieldBelongEntry);
                                billCheckResult.setSrcEntryIndex(fieldBelongEntryIndex);
                                // 跨分录，也当作上下游
                                billCheckResult.setLinkObj(srcBillObj);
                                billCheckResult.setLinkEntryName(valueBelongEntry);
                                billCheckResult.setLinkEntryIndex(valueBelongEntryIndex);
                                billCheckResult.setDeductPercent(percent);
                                LinkUpBillResult billResult = null;
                                // Looks up the existing result for this rule index by a linear
                                // search over the results gathered so far.
                                for (LinkUpBillResult existing : linkUpBillResults) {
                                    if (existing.getMatchRule() == ruleIndex) {
                                        billResult = existing;
                                        break;
                                    }
                                }
                                // One result exists per rule index. Every matching row's percent
                                // is added to it, as every row is deducted and recorded in
                                // ruleBillMap.
                                if (billResult == null) {
                                    billResult = new LinkUpBillResult();
                                    billResult.setMatchRule(ruleIndex);
                                    billResult.setPass(decisionRule.isPass());
                                    billResult.setShowText(decisionRule.getName());
                                    billResult.setStatus(decisionRule.getDecisionStatus());
                                    linkUpBillResults.add(billResult);
                                }
                                // 添加扣分
                                billResult.addDeductPercent(percent);
                                // Details are grouped by rule index. The front-end builders and
                                // the show-all filters below read them from this map.
                                ruleBillMap.computeIfAbsent(ruleIndex, k -> new ArrayList<>()).add(billCheckResult);
                                // 匹配成功一个规则，直接跳出，不再比较后面的规则
                                break;
                            }
                        }
                    }
                    // 结果数超过上限时直接跳出
                    if (isOutOfCount(linkUpBillResults, ruleBillMap)){
                        // This break leaves only the loop over the current key's related rows. The
                        // outer loop moves on to the next key, and the count is checked again
                        // after each later pair.
                        break;
                    }
                    // 全都不满足，根据不同的"没有一个满足规则"配置项的扣分
                    if (!currentRowAtLeastOneRuleMatch) {
                        noAnyRuleMatchDeduct(decision.getLinkUpBillConfig().getDeductionGradeConfigList(), compareRowSize);
                    }
                }
            }
            // Show-all filters run only after every pair was scored, because they refund
            // deductions and remove results that have already been recorded.
            if(decision.needShowAllCheckTrue()) {
                // 显示所有检查规则通过
                processShowAllCheckTrue(linkUpBillResults, decision.getRules());
            }
            // BillDecisionUtil does the all-entry-rows check here. It uses the row relation and
            // the first entry named in the rules.
            if (decision.needShowAllEntryCheckTrue()) {
                BillDecisionUtil.processShowAllEntryCheckTrue(rowRelationDTO, linkUpBillResults, ruleBillMap,
                        decision.getRules(), firstEntryNumber, deductionGrade);
            }
            // Only failing results get a front-end payload. It is built from that rule's details
            // plus the row relation, so paired rows can be shown together.
            for (LinkUpBillResult billResult : linkUpBillResults) {
                if (!billResult.isPass()) {
                    LinkUpBillFront linkUpBillFront = new LinkUpBillFront(decision, ruleBillMap.get(billResult.getMatchRule()),
                            customFuncInfoChain);
                    linkUpBillFront.setRelationDTO(rowRelationDTO);
                    billResult.setFrontEndResult(linkUpBillFront.build());
                }
            }
            decisionResult = new DecisionResult();
            decisionResult.setDecision(decision);
            decisionResult.setOneVoteVeto(false);
            decisionResult.setLinkUpBillResults(linkUpBillResults);
        } else {
            // 跨分录类型没有设置行关联关系，复用 非跨分录表达式
            DynamicObject billObj = ExecutorHelper.getSelfBill(context);
            // 查询上下游单据
            List< BillLinkRelation> bills = getLinkUpBills(context, decision, billObj);
            //不设置关联分录的跨分录规则表达式
            EntryRowRelationDTO relationDTO =
                    NoEntryRowRelation.checkExecute(context, decision, bills,
                            startConditionEntry, matchStartConditionEntryIndexList, ruleBillMap, linkUpBillResults,
                            deductionGrade, customFuncInfoChain.getFuncValueMap());
            // In this fallback NoEntryRowRelation.checkExecute has already run the rules,
            // deducted, and filled the results and details. The same post-processing as the paired
            // branch then runs on its output.
            if(decision.needShowAllCheckTrue()) {
                // 显示所有检查规则通过
                processShowAllCheckTrue(linkUpBillResults, decision.getRules());
            }
            if (decision.needShowAllEntryCheckTrue()) {
                BillDecisionUtil.processShowAllEntryCheckTrue(relationDTO, linkUpBillResults, ruleBillMap,
                        decision.getRules(), firstEntryNumber, deductionGrade);
            }
            for (LinkUpBillResult billResult : linkUpBillResults) {
                if (!billResult.isPass()) {
                    LinkUpBillFront linkUpBillFront = new LinkUpBillFront(decision, ruleBillMap.get(billResult.getMatchRule()),
                            customFuncInfoChain);
                    linkUpBillFront.setRelationDTO(relationDTO);
                    billResult.setFrontEndResult(linkUpBillFront.build());
                }
            }
            decisionResult = new DecisionResult();
            decisionResult.setDecision(decision);
            decisionResult.setOneVoteVeto(false);
            decisionResult.setLinkUpBillResults(linkUpBillResults);
        }
        // When no result remains the status is set to empty. Otherwise the status is left for the
        // results to carry.
        if(CollectionUtils.isEmpty(linkUpBillResults)) {
            decisionResult.setStatus("empty");
        }
        return decisionResult;
    }

    /**
     * Only the first NO_MATCH_RULE config is applied, and a null list does nothing. A zero row
     * count deducts the full configured percent. Otherwise the percent is split per row, so 20
     * over 8 rows deducts 2.500000 each time this is called.
     */
    private void noAnyRuleMatchDeduct(List<DeductionGradeConfig> deductionGradeConfigList, int compareDataSize) {
        if (deductionGradeConfigList == null) {
            return;
        }
        for (DeductionGradeConfig deductionGradeConfig : deductionGradeConfigList) {
            if (deductionGradeConfig.getItem() != DeductionGradeConfig.DeductionGradeItem.NO_MATCH_RULE) {
                continue;
            }
            if(compareDataSize == 0) {
                deductionGrade.deduct(deductionGradeConfig.getPercent());
            } else {
                BigDecimal noAnyRuleMatchPercent = BigDecimal.valueOf(deductionGradeConfig.getPercent(), 0)
                        .divide(BigDecimal.valueOf(compareDataSize, 0), 6, RoundingMode.HALF_UP);
                deductionGrade.deduct(noAnyRuleMatchPercent);
            }
            break;
        }
    }

    /*
     * 检查规则数据内容
     */
    private DecisionResult checkBillContent(SchemaContext context, Decision decision,
                                            List<BillLinkRelation> relations, String startConditionEntry,
                                            List<Integer> matchStartConditionEntryIndexList,
                                            CustomFuncInfoChain customFuncInfoChain,
                                            MainEntityType srcEntityType) {
        // Queues one EntryIndexRelation for each combination of source row, source subrow, target
        // bill, target row and target subrow, each carrying its prepared script and deduction
        // share. batchExeRule then runs the queue. After that the method applies the NO_MATCH_RULE
        // and NO_BILL deductions, the show-all filters and the front-end payloads.
        String srcEntityTypeNumber = context.getEntityType();// 源单单据编码
        boolean targetSelf = false;
        String linkTypeNumber;// 目标单单据编码
        // targetSelf is true when a non-self relation points at the same entity type as the
        // source. Target variables then get the "targetisself_" prefix so they do not collide with
        // the source's variables.
        if(decision.getLinkUpBillConfig().getRelation() == Relation.SELF) {
            linkTypeNumber = context.getEntityType();// 自身
        } else {
            linkTypeNumber = decision.getMatchBill().getEntityNumber();// 目标单
            targetSelf = srcEntityTypeNumber.equalsIgnoreCase(linkTypeNumber);
        }
        MainEntityType linkEntityType = EntityMetadataCache.getDataEntityType(linkTypeNumber);
        List<LinkUpBillResult> linkUpBillResults = new ArrayList<>();
        // 结果集合，此集合为执行脚本依据
        List<EntryIndexRelation> entryIndexRelationList = new ArrayList<>();
        // 检查规则可能替换掉函数再执行
        String script = customFuncInfoChain.getDealScript();
        // 去掉脚本中的自定义函数
        String removeCustomFuncScript = ScriptUtils.replaceCustomFuncOfScript(script);
        // 目标单虚拟变量名称
        String linkMainVarName = targetSelf ? "targetisself_" + linkTypeNumber : linkTypeNumber;
        // 检查规则中的变量
        String[] billTypes = new String[] {srcEntityTypeNumber, linkMainVarName};

        // Each side of the rule may reference at most one entry, plus an optional subentry under
        // it. The validated entry and subentry names drive the source and target loops below.
        MulEntryValidator srcValidator = ScriptUtils.getEntriesForValidate(srcEntityType, removeCustomFuncScript, billTypes, "");
        if (!srcValidator.validate()) {
            throw new KDBizException(ResManager.loadKDString("检查规则不支持源单的多个分录。", "LinkUpBillDecisionExecutor_13", "data-idi-core"));
        }

        // 变量名中有分录名
        String sourceBillEntryName = srcValidator.getEntryName();
        // The prefix makes the validator look only at the prefixed target variables when the
        // target has the source's entity type.
        MulEntryValidator linkValidator = ScriptUtils.getEntriesForValidate(linkEntityType, removeCustomFuncScript, billTypes, targetSelf ? "targetisself_" : "");
        if (!linkValidator.validate()) {
            throw new KDBizException(ResManager.loadKDString("检查规则不支持目标单的多个分录。", "LinkUpBillDecisionExecutor_14", "data-idi-core"));
        }
        String linkBillEntryName = linkValidator.getEntryName();
        // 有可能源单据不是多分录单据
        if(startConditionEntry != null && !matchStartConditionEntryIndexList.isEmpty() && sourceBillEntryName == null){
            sourceBillEntryName = startConditionEntry;
        }
        // recalculateDeduct holds only when the loop entry is the start-condition entry and some
        // rows matched. In that case non-matching rows are skipped and the per-row share is 100
        // divided by the number of matched rows.
        boolean recalculateDeduct = startConditionEntry != null && !matchStartConditionEntryIndexList.isEmpty()
                && startConditionEntry.equals(sourceBillEntryName);
        Map<Integer, List<BillCheckResult>> ruleBillMap = new HashMap<>();
        BigDecimal percent = null;
        // For a custom relation, the source entry size supplied by getLinkUpBills fixes the share
        // up front. For example, 4 rows give 25.000000 per row, or 50.000000 when only 2 rows
        // matched the start condition.
        int sourceBillEntrySizeDeductGrade = this.conditionSrcEntrySize;
        if(Relation.CUSTOM == decision.getLinkUpBillConfig().getRelation() && sourceBillEntrySizeDeductGrade != 0) {
            if (recalculateDeduct) {
                percent = DecisionResult.HUNDRED.divide(BigDecimal.valueOf(matchStartConditionEntryIndexList.size(), 0), 6, RoundingMode.HALF_UP);
            } else {
                percent = DecisionResult.HUNDRED.divide(BigDecimal.valueOf(sourceBillEntrySizeDeductGrade, 0), 6, RoundingMode.HALF_UP);
            }
        }
        // billScriptMap holds one prepared script per bill. Non-self relations key it by target
        // bill and the self relation keys it by the source bill.
        ScriptLocaleFieldHandler localeFieldHandler = new ScriptLocaleFieldHandler();
        Map<DynamicObject, String> billScriptMap = new HashMap<>(10);
        // 预先为每张单据处理多语言字段与自定义函数
        this.processFunction(relations, localeFieldHandler, billTypes, decision, customFuncInfoChain, script, billScriptMap);
        for(BillLinkRelation relation : relations) {
            DynamicObject srcBillObj = relation.getSrcBillObj();
            int sourceBillEntrySize = 0;
            if (StringUtils.isNotEmpty(sourceBillEntryName)) {
                // A relation whose source bill has no rows in the loop entry is skipped. It queues
                // nothing and deducts nothing.
                DynamicObjectCollection srcEntryCol = srcBillObj.getDynamicObjectCollection(sourceBillEntryName);
                if (!CollectionUtils.isNotEmpty(srcEntryCol)) {
                    continue;
                }
                sourceBillEntrySize = srcEntryCol.size();
                // For non-custom relations, the entry size of the first source bill that has rows
                // is recorded here.
                if(sourceBillEntrySizeDeductGrade == 0 && Relation.CUSTOM != decision.getLinkUpBillConfig().getRelation()) {
                    sourceBillEntrySizeDeductGrade = sourceBillEntrySize;
                }
            }

            // The loop runs at least once, so header-only rules are checked, and at most 2000
            // times. For example, 0 rows gives 1 pass and 3500 rows gives 2000.
            int srcLoopSize = Math.min(Math.max(1, sourceBillEntrySize), MAX_SRC_ENTRY_SIZE);
            // The share is fixed at the first relation that reaches this point and is reused for
            // all later ones. For example, 5 loop rows give 20.000000 per row.
            if (percent == null) {
                int matchStartConditionEntryRow = recalculateDeduct ? matchStartConditionEntryIndexList.size() : srcLoopSize;
                percent = DecisionResult.HUNDRED.divide(BigDecimal.valueOf(matchStartConditionEntryRow, 0), 6,
                        RoundingMode.HALF_UP);
            }
            // Entry references in every prepared script are rewritten to read the row given by
            // _exerelationtemp_.getSrcEntryIndex(). This lets one script text serve every source
            // row.
            if (sourceBillEntrySize > 0 && sourceBillEntryName != null) {
                processSrcEntryIndex(billScriptMap, srcEntityTypeNumber, sourceBillEntryName,
                        "_exerelationtemp_.getSrcEntryIndex()", targetSelf);
            }
            SRCLOOP:
            for (int i = 0; i < srcLoopSize; i++) {
                // 只检查满足启动条件的分录行
                if(recalculateDeduct && !matchStartConditionEntryIndexList.contains(i)){
                    continue;
                }
                // 根据源单和目标单关联
                EntryIndexRelation eirTemplate = new EntryIndexRelation();
                eirTemplate.setSrcBillObj(srcBillObj);
                // When the relation is tied to one source row of this entry, every other row is
                // skipped for it. An index of -1 means the relation is not tied to a row.
                if (sourceBillEntrySize > 0 && sourceBillEntryName != null) {
                    // 判断关系里的行索引是否正确
                    if(sourceBillEntryName.equals(relation.getSrcEntryName())
                            && relation.getSrcEntryIndex() != -1
                            && i != relation.getSrcEntryIndex()){
                        continue;
                    }
                    eirTemplate.setSrcEntryName(sourceBillEntryName);
                    eirTemplate.setSrcEntryIndex(i);
                }
                eirTemplate.setLinkEntryName(linkBillEntryName);
                // The row share is split across subrows only when the relation is tied to this
                // entry. For example, 20 over 4 subrows gives 5.000000 each.
                BigDecimal srcSubPercent = percent;
                // When the rules reference a source subentry, each non-empty row is expanded into
                // up to 200 subrows. A row with an empty subentry is skipped.
                if (sourceBillEntrySize > 0 && sourceBillEntryName != null && srcValidator.hasSubEntry()) {
                    DynamicObjectCollection srcEntryCols = srcBillObj.getDynamicObjectCollection(sourceBillEntryName);
                    DynamicObject srcEntryObj = srcEntryCols.get(i);
                    String srcSubEntryName = srcValidator.getSubEntryName();
                    DynamicObjectCollection srcSubEntry = srcEntryObj.getDynamicObjectCollection(srcSubEntryName);// src子单据体
                    if (CollectionUtils.isEmpty(srcSubEntry)) {
                        continue;
                    }
                    int srcSubEntrySize = srcSubEntry.size();
                    if (sourceBillEntryName.equals(relation.getSrcEntryName()) &&  srcSubEntrySize != 0){
                        srcSubPercent = percent.divide(BigDecimal.valueOf(srcSubEntrySize, 0), 6, RoundingMode.HALF_UP);
                    }
                    int srcSubLoopSize = Math.min(Math.max(1, srcSubEntrySize), MAX_SRC_SUB_ENTRY_SIZE);
                    if (srcSubEntrySize > 0) {
                        // The first index argument is the regex-escaped form of the text that
                        // processSrcEntryIndex inserted, so the subentry rewrite finds the entry
                        // reference in its already indexed form.
                        processSrcSubEntryIndex(billScriptMap, srcEntityTypeNumber, sourceBillEntryName,
                                "_exerelationtemp_\\.getSrcEntryIndex\\(\\)", srcSubEntryName,
                                "_exerelationtemp_.getSubRelation().getSrcSubEntryIndex()", targetSelf);
                    }
                    for (int j = 0; j < srcSubLoopSize; j++) {
                        SubRelation sr = new SubRelation();
                        sr.setSrcSubEntryName(srcSubEntryName);
                        sr.setSrcSubEntryIndex(srcSubEntrySize > 0 ? j : -1);
                        // The same template is reused with a new SubRelation on each pass.
                        // checkBillContentLink2 clones it before queuing anything.
                        eirTemplate.setSubRelation(sr);
                        checkBillContentLink2(decision, relation, eirTemplate, billScriptMap,
                                srcSubPercent, linkMainVarName, localeFieldHandler,
                                billTypes, linkValidator, customFuncInfoChain, entryIndexRelationList);
                        // Reaching 1000 queued relations ends all source rows through the labelled
                        // break.
                        if(entryIndexRelationList.size() >= MAX_EXCEPTION_SIZE){
                            break SRCLOOP;
                        }
                    }
                } else {
                    checkBillContentLink2(decision, relation, eirTemplate, billScriptMap,
                            srcSubPercent, linkMainVarName, localeFieldHandler,
                            billTypes, linkValidator, customFuncInfoChain, entryIndexRelationList);
                    if(entryIndexRelationList.size() >= MAX_EXCEPTION_SIZE){
                        break;
                    }
                }
            }
            // 达到上限后不再处理后续关联单据
            if(entryIndexRelationList.size() >= MAX_EXCEPTION_SIZE){
                break;
            }
        }
        // batchExeRule returns true for an empty queue, so the no-match deduction below applies
        // only when queued relations were actually run and none of them hit a rule.
        boolean matchedRule = this.batchExeRule(linkUpBillResults, entryIndexRelationList, srcEntityTypeNumber, linkTypeNumber, decision,ruleBillMap,targetSelf);
        if(!matchedRule){
            deductionGrade.deduct(decision.getLinkUpBillConfig().getDeductionGradeConfigList(),
                    DeductionGradeConfig.DeductionGradeItem.NO_MATCH_RULE, percent);
        }
        // For a custom relation, source rows left without a related bill are charged under
        // NO_BILL. For example, 5 rows, 3 relations and 20 per row deduct 2 × 20 = 40.
        if(Relation.CUSTOM == decision.getLinkUpBillConfig().getRelation() && sourceBillEntrySizeDeductGrade - relations.size() > 0) {
            if(percent != null) {
                percent = percent.multiply(BigDecimal.valueOf(sourceBillEntrySizeDeductGrade - relations.size(), 0),
                        DecisionResult.DECIMAL4);
                deductionGrade.deduct(decision.getLinkUpBillConfig().getDeductionGradeConfigList(),
                        DeductionGradeConfig.DeductionGradeItem.NO_BILL, percent);
            }
        }
        if(decision.needShowAllCheckTrue()) {
            // 显示所有检查规则通过
            processShowAllCheckTrue(linkUpBillResults, decision.getRules());
        }
        if (decision.needShowAllEntryCheckTrue()) {
            // 上下游的检验，分录值必须满足所有
            processShowAllEntryCheckTrue(linkUpBillResults, ruleBillMap, decision.getRules());
        }

        // 只保留命中结果涉及的目标单的函数值
        if(Relation.SELF != decision.getLinkUpBillConfig().getRelation()) {
            // For non-self relations, function values keyed by target bill are trimmed to the
            // targets that appear in a hit, so the front end only receives values it shows.
            this.deleteExcessiveFunctionValue(customFuncInfoChain, ruleBillMap);
        }
        EntryRowRelationDTO relationDTO = null;
        IDICondition crossEntryRule = decision.getLinkUpBillConfig().getCrossEntryRule();
        // varSet collects the source fields the script reads directly. When it is empty for a self
        // relation that has function values, the check rests on functions alone.
        Set<String> vars = ScriptFormIdHandler.extractVariables(removeCustomFuncScript, new String[]{srcEntityTypeNumber});
        String typePrefix = srcEntityTypeNumber + "_billObj.";
        Set<String> varSet = new HashSet<>(3);
        for (String var : vars) {
            if(var.startsWith(typePrefix)) {
                varSet.add(var.substring(typePrefix.length()));
            }
        }
        boolean onlyFunc = (!customFuncInfoChain.getFuncValueMap().isEmpty()) && Relation.SELF == decision.getLinkUpBillConfig().getRelation() && CollectionUtils.isEmpty(varSet);
        // 只是自定义函数的跨分录，生成行关联关系，后续穿透对照
        if(onlyFunc && (crossEntryRule != null && crossEntryRule.getFilterCondition() != null &&
                !crossEntryRule.getFilterCondition().getFilterRow().isEmpty())) {
            relationDTO = EntryRowRelation.getEntryRowIndexRelation(crossEntryRule, context.getSelfBill(), srcEntityTypeNumber,
                    startConditionEntry, matchStartConditionEntryIndexList, null, decision);
        }

        // Failing results get a front-end payload built from their rule's details, with the
        // function-only flag and any row relation attached.
        for (LinkUpBillResult billResult : linkUpBillResults) {
            if(!billResult.isPass()) {
                List<BillCheckResult> billCheckResultList = ruleBillMap.get(billResult.getMatchRule());
                LinkUpBillFront linkUpBillFront = new LinkUpBillFront(decision, billCheckResultList, customFuncInfoChain);
                linkUpBillFront.setRelationDTO(relationDTO);
                linkUpBillFront.setOnlyFunc(onlyFunc);
                billResult.setFrontEndResult(linkUpBillFront.build());
            }
        }
        DecisionResult decisionResult = new DecisionResult();
        decisionResult.setDecision(decision);
        decisionResult.setOneVoteVeto(false);
        decisionResult.setLinkUpBillResults(linkUpBillResults);
        // No hit means a fixed message and a status taken from the NO_MATCH_RULE pass flag. Hits
        // whose results were all removed by the show-all filters leave the status empty.
        if(!matchedRule) {
            decisionResult.setShowText(ResManager.loadKDString("未命中任何一个检查规则。", "LinkUpBillDecisionExecutor_18", "data-idi-core"));
            boolean isPass = findDeductionGradeConfigPass(decision.getLinkUpBillConfig().getDeductionGradeConfigList(), DeductionGradeConfig.DeductionGradeItem.NO_MATCH_RULE);
            decisionResult.setStatus(isPass ? "empty" : "alarming");
        } else if(CollectionUtils.isEmpty(linkUpBillResults)) {
            decisionResult.setStatus("empty");
        }
        return decisionResult;
    }

    /**
     * Returns early when there are no hits or no function values. Otherwise it keeps, in each
     * map-valued function value, only the entries keyed by a target bill that appears in some hit.
     * Values that are not maps stay as they are.
     */
    private void deleteExcessiveFunctionValue(CustomFuncInfoChain customFuncInfoChain, Map<Integer, List<BillCheckResult>> ruleBillMap) {
        if(ruleBillMap.isEmpty() || customFuncInfoChain.getFuncValueMap() == null || customFuncInfoChain.getFuncValueMap().isEmpty()) {
            return;
        }
        Set<DynamicObject> linkObjSet = new HashSet<>(10);
        for (List<BillCheckResult> valueList : ruleBillMap.values()) {
            for (BillCheckResult billCheckResult : valueList) {
                linkObjSet.add(billCheckResult.getLinkObj());
            }
        }

        Map<String, Object> funcValueMap = customFuncInfoChain.getFuncValueMap();
        Set<Map.Entry<String, Object>> funcValueEntrySet = funcValueMap.entrySet();
        for (Map.Entry<String, Object> stringObjectEntry : funcValueEntrySet) {
            String key = stringObjectEntry.getKey();
            Object funcValue = stringObjectEntry.getValue();
            if (funcValue instanceof Map) {
                Map<Object, Object> targetFuncValueMap = (Map<Object, Object>) funcValue;
                Map<Object, Object> newTargetFuncValueMap = new HashMap<>(targetFuncValueMap.size());
                targetFuncValueMap.forEach((linkObj, linkValue) -> {
                    if (linkObjSet.contains(linkObj)) {
                        newTargetFuncValueMap.put(linkObj, linkValue);
                    }
                });
                funcValueMap.put(key, newTargetFuncValueMap);
            }
        }
    }

    /**
     * 设置各单据脚本中源单子分录的行索引
     */
    private void processSrcSubEntryIndex(Map<DynamicObject, String> billScriptMap, String entityTypeNumber, 
            String entryName, String indexStr,
            String subEntryName, String subIndexStr, boolean targetSelf) {
        // Rewrites each stored script so the source subentry is read at the subrow index. The keys
        // are unchanged, so replacing values during the loop adds no entries.
        Set<Map.Entry<DynamicObject, String>> billScriptEntrySet = billScriptMap.entrySet();
        for (Map.Entry<DynamicObject, String> dynamicObjectStringEntry : billScriptEntrySet) {
            DynamicObject bill = dynamicObjectStringEntry.getKey();
            String script = dynamicObjectStringEntry.getValue();
            String subEntryScript =
                    ScriptUtils.setSubEntryIndexSingle(script, entityTypeNumber, entryName, indexStr,
                            subEntryName, subIndexStr, targetSelf);
            billScriptMap.put(bill, subEntryScript);
        }
    }

    /**
     * 设置各单据脚本中源单分录的行索引
     */
    private void processSrcEntryIndex(Map<DynamicObject, String> billScriptMap, String entityTypeNumber, 
            String entryName, String indexStr, boolean targetSelf) {
        // Rewrites each stored script so the source entry is read at _exerelationtemp_'s source
        // row index.
        Set<Map.Entry<DynamicObject, String>> billScriptEntrySet = billScriptMap.entrySet();
        for (Map.Entry<DynamicObject, String> dynamicObjectStringEntry : billScriptEntrySet) {
            DynamicObject bill = dynamicObjectStringEntry.getKey();
            String script = dynamicObjectStringEntry.getValue();
            String entryScript = ScriptUtils.setEntryIndexSingle(script, entityTypeNumber, entryName, indexStr, targetSelf);
            billScriptMap.put(bill, entryScript);
        }
    }

    /**
     * 将公式中的多语言字段和自定义函数替换为具体的值。
     * @param relations 上下游关系集合
     * @param localeFieldHandler 处理多语言字段的处理器
     * @param billTypes 所有相关单据类型
     * @param decision 决断项
     * @param customFuncInfoChain 自定义函数链
     * @param script 需要被替换的脚本
     * @param billScriptMap 被处理过的脚本集合
     */
    private void processFunction(List<BillLinkRelation> relations, ScriptLocaleFieldHandler localeFieldHandler,
                                 String[] billTypes, Decision decision, CustomFuncInfoChain customFuncInfoChain,
                                 String script, Map<DynamicObject, String> billScriptMap) {
        // For non-self relations each target bill gets the script with the source's locale fields,
        // then the target's, resolved, and custom functions evaluated for that source and target
        // pair. A target already in the map keeps its first script.
        for(BillLinkRelation relation : relations) {
            DynamicObject srcBillObj = relation.getSrcBillObj();
            String srcLocaleScript = localeFieldHandler.processLocaleField(script, billTypes, srcBillObj);
            if(Relation.SELF != decision.getLinkUpBillConfig().getRelation()) {
                List<DynamicObject> linkBillObjs = relation.getLinkBillObjs();
                if(CollectionUtils.isNotEmpty(linkBillObjs)) {
                    for(DynamicObject linkBillObj : linkBillObjs) {
                        String linkScript = billScriptMap.get(linkBillObj);
                        if(StringUtils.isEmpty(linkScript)) {
                            String linkLocaleScript = localeFieldHandler.processLocaleField(srcLocaleScript, billTypes, linkBillObj);
                            linkLocaleScript = this.getCurrentLoopScriptAfterDealCustomFunc(customFuncInfoChain, relation.getSrcBillObj(), linkBillObj, linkLocaleScript);
                            billScriptMap.put(linkBillObj, linkLocaleScript);
                        }
                    }
                }
            } else {
                // The self relation stores a single script under the source bill, and the loop
                // ends at the first relation whose source already has one.
                String srcScript = billScriptMap.get(srcBillObj);
                if (StringUtils.isEmpty(srcScript)) {
                    srcScript = this.getCurrentLoopScriptAfterDealCustomFunc(customFuncInfoChain, relation.getSrcBillObj(), null, srcLocaleScript);
                    billScriptMap.put(srcBillObj, srcScript);
                } else {
                    break;
                }
            }
        }
    }


    /**
     * 根据规则分组后遍历规则执行校验结果
     */
    private boolean batchExeRule(List<LinkUpBillResult> linkUpBillResults,
                                 List<EntryIndexRelation> entryIndexRelationList,
                                 String srcEntityTypeNumber, String linkTypeNumber,
                                 Decision decision, Map<Integer, List<BillCheckResult>> ruleBillMap, boolean targetSelf) {
        // Returns true when nothing was queued, so the caller skips the no-match deduction. False
        // means relations ran and none of them recorded a rule index.
        if (CollectionUtils.isEmpty(entryIndexRelationList)) {
            return true;
        }
        // 按脚本分组，同一脚本批量执行
        Map<String, List<EntryIndexRelation>> entryIndexRelationMap = entryIndexRelationList.stream()
                .collect(Collectors.groupingBy(eir -> eir.getScript(), Collectors.toList()));
        if (entryIndexRelationMap.isEmpty()) {
            return true;
        }
        // More groups than the source-row cap are only logged. Every group still runs.
        if (entryIndexRelationMap.size() > MAX_SRC_ENTRY_SIZE) {
            SchemaExecutorLogger.info("classify MAX_SRC_ENTRY_SIZE " + MAX_SRC_ENTRY_SIZE);
        }
        boolean matchRule = false;
        entryIndexRelationMap.forEach((script, exeParamList) -> {
            Map<String, Object> ctx = new HashMap<>();
            ctx.put("_exerelation_", exeParamList);
            ctx.put(srcEntityTypeNumber + "_billObj", exeParamList.get(0).getSrcBillObj());
            // hasLink is false only when source and target types are equal and the target is not
            // marked as self-typed, which is the self relation. There the rule reads the source
            // variable alone.
            boolean hasLink = (srcEntityTypeNumber.equals(linkTypeNumber) && targetSelf) ||!srcEntityTypeNumber.equals(linkTypeNumber);
            String linkMainVarName = targetSelf ? "targetisself_" + linkTypeNumber : linkTypeNumber;
            if (hasLink) {
                ctx.put(linkMainVarName + "_billObj", exeParamList.get(0).getLinkBillObj());
            }
            String forScript;
            // A group of several relations can span different bills, so assignments are prepended
            // that bind the bill variables from _exerelationtemp_, the per-relation variable the
            // indexed scripts also read. A single relation uses the bills already put in ctx.
            if (exeParamList.size() > 1) {
                String srcEntityParam = srcEntityTypeNumber + "_billObj = _exerelationtemp_.getSrcBillObj();\n";
                String linkEntityParam = "";
                if(hasLink) {
                    linkEntityParam = linkMainVarName + "_billObj = _exerelationtemp_.getLinkBillObj();\n";
                }
                String runScript = srcEntityParam + linkEntityParam + script;
                forScript = this.buildScriptFor(runScript);
            } else {
                forScript = this.buildScriptFor(script);
            }
            ScriptFormIdHandler.runScript(srcEntityTypeNumber, linkTypeNumber, ctx, forScript);
        });

        // Each relation whose run left a rule index above -1 becomes a detail under that rule.
        for(EntryIndexRelation entryIndexRelation : entryIndexRelationList) {
            int matchRuleIndex = entryIndexRelation.getMatchRuleIndex();
            if(matchRuleIndex > -1) {
                matchRule = true;
                BillCheckResult billCheckResult = new BillCheckResult();
                billCheckResult.setSrcObj(entryIndexRelation.getSrcBillObj());
                billCheckResult.setSrcEntryName(entryIndexRelation.getSrcEntryName());
                billCheckResult.setSrcEntryIndex(entryIndexRelation.getSrcEntryIndex());
                // 可能存在源单校验规则但没有填写目标单的规则，只校验源单
                DynamicObject linkObj = entryIndexRelation.getLinkBillObj();
                if (linkObj != null) {
                    billCheckResult.setLinkObj(linkObj);
                    billCheckResult.setLinkEntryName(entryIndexRelation.getLinkEntryName());
                    billCheckResult.setLinkEntryIndex(entryIndexRelation.getLinkEntryIndex());
                }
                SubRelation sr = entryIndexRelation.getSubRelation();
                billCheckResult.setSubRelation(sr == null ? null : sr);
                LinkUpBillResult billResult = null;
                // 查找该规则已有的结果
                for (LinkUpBillResult existing : linkUpBillResults) {
                    if (existing.getMatchRule() == matchRuleIndex) {
                        billResult = existing;
                        break;
                    }
                }
                DecisionRule decisionRule = decision.getRules().get(matchRuleIndex);
                if(billResult == null){
                    billResult = new LinkUpBillResult();
                    billResult.setMatchRule(matchRuleIndex);
                    billResult.setPass(decisionRule.isPass());
                    billResult.setShowText(decisionRule.getName());
                    billResult.setStatus(decisionRule.getDecisionStatus());
                    linkUpBillResults.add(billResult);
                }
                // The deduction combines the rule's percent with the relation's share. It is added
                // to the rule's result and stored on the detail, so the show-all filters can
                // refund it later.
                BigDecimal deductPercent = deductionGrade.deductPercent(decisionRule.getDeductionGradePercent(), entryIndexRelation.getDeductionPercent());
                billResult.addDeductPercent(deductPercent);
                billCheckResult.setDeductPercent(deductPercent);
                ruleBillMap.computeIfAbsent(matchRuleIndex, k -> new ArrayList<>()).add(billCheckResult);
                // Hitting the result cap returns at once, and the remaining relations are not
                // recorded.
                if(isOutOfCount(linkUpBillResults, ruleBillMap)) {
                    return matchRule;
                }
            }
        }
        return matchRule;
    }

    /**
     * The self relation queues one relation with the source's script and share. For other
     * relations the share is split across target bills, then target rows and subrows, and each
     * combination gets a clone of the template with its own script, indexes and share.
     */
    private void checkBillContentLink2(Decision decision, BillLinkRelation relation, 
            EntryIndexRelation eir, Map<DynamicObject, String> billScriptMap,
            BigDecimal srcSubPercent, String linkMainVarName, ScriptLocaleFieldHandler localeFieldHandler,
            String[] billTypes, MulEntryValidator linkValidator, CustomFuncInfoChain customFuncInfoChain,
            List<EntryIndexRelation> exeRelationList){
        DynamicObject srcBillObj = relation.getSrcBillObj();
        if(Relation.SELF == decision.getLinkUpBillConfig().getRelation()) {
            EntryIndexRelation srcParam = eir.clone();
            srcParam.setScript(billScriptMap.get(srcBillObj));
            srcParam.setDeductionPercent(srcSubPercent);
            exeRelationList.add(srcParam);
            if(exeRelationList.size() >= MAX_EXCEPTION_SIZE){
                return;
            }
        } else {
            int linkBillIndex = -1;
            String linkBillEntryName = eir.getLinkEntryName();
            List<DynamicObject> linkBillObjList = relation.getLinkBillObjs();
            // For example, a share of 20 spread over 4 target bills gives 5.000000 per bill.
            BigDecimal targetBillPercent = srcSubPercent.divide(BigDecimal.valueOf(linkBillObjList.size(), 0),6,RoundingMode.HALF_UP);
            for (DynamicObject linkObj : linkBillObjList) {
                linkBillIndex++;
                // 可能存在源单校验规则但没有填写目标单的规则，只校验源单
                int linkEntrySize = 0;
                // A target bill with no rows in the referenced target entry is skipped, so none of
                // its share is queued.
                if (linkBillEntryName != null) { //目标单有多分录
                    DynamicObjectCollection linkEntryCol = linkObj.getDynamicObjectCollection(linkBillEntryName);
                    if (linkEntryCol == null || linkEntryCol.isEmpty()) {
                        continue;
                    }
                    linkEntrySize = linkEntryCol.size();
                }
                String srcExecuteScript = billScriptMap.get(linkObj);
                String linkExeScript = srcExecuteScript;
                if (linkEntrySize > 0 && linkBillEntryName != null) {
                    // Target entry references are rewritten to read the row given by
                    // _exerelationtemp_.getLinkEntryIndex().
                    linkExeScript = ScriptUtils.setEntryIndexSingle(srcExecuteScript, linkMainVarName, linkBillEntryName, "_exerelationtemp_.getLinkEntryIndex()", false);
                }
                // The target row loop runs at least once and at most 100 times.
                int linkLoopSize = Math.min(Math.max(1, linkEntrySize), MAX_TARGET_ENTRY_SIZE);
                BigDecimal targetEntryPercent = targetBillPercent;
                for (int linkIndex = 0; linkIndex < linkLoopSize; linkIndex++) {
                    // 当前上下游为固定分录时，需要校验当前分录是否满足上下游分录包含的值
                    if (linkEntrySize > 0 && linkBillEntryName != null && linkBillEntryName.equals(relation.getLinkEntryName())) {
                        if (relation.getLinkEntryIndexList() == null || linkBillIndex >= relation.getLinkEntryIndexList().size()) {
                            continue;
                        }
                        List<Integer> linkEntryIndexes = relation.getLinkEntryIndexList().get(linkBillIndex);
                        if (linkEntryIndexes == null || !linkEntryIndexes.contains(linkIndex)) {
                            continue;
                        }
                        targetEntryPercent = targetBillPercent.divide(BigDecimal.valueOf(linkEntryIndexes.size(), 0), 6, RoundingMode.HALF_UP);
                    }
                    BigDecimal linkSubPercent = targetEntryPercent;
                    String linkEntryExecuteScript = linkExeScript;
                    // A referenced target subentry expands each target row into up to 100 subrows.
                    // A row with an empty subentry is skipped.
                    if (linkEntrySize > 0 && linkBillEntryName != null && linkValidator.hasSubEntry()) {
                        DynamicObjectCollection linkEntryCol = linkObj.getDynamicObjectCollection(linkBillEntryName);
                        DynamicObject linkEntryObj = linkEntryCol.get(linkIndex);
                        String linkSubEntryName = linkValidator.getSubEntryName();
                        DynamicObjectCollection linkSubEntry = linkEntryObj.getDynamicObjectCollection(linkSubEntryName);//目标子单据体
                        if (CollectionUtils.isEmpty(linkSubEntry)) {
                            continue;
                        }
                        int linkSubEntrySize = linkSubEntry.size();
                        // The subrow split happens only when the relation pins this target entry.
                        // Otherwise every subrow carries the whole row share.
                        if (linkBillEntryName.equals(relation.getLinkEntryName()) && linkSubEntrySize != 0) {
                            linkSubPercent = targetEntryPercent.divide(BigDecimal.valueOf(linkSubEntrySize, 0),6,
                                RoundingMode.HALF_UP);
                        }
                        int linkSubLoopSize = Math.min(Math.max(1, linkSubEntrySize), MAX_TARGET_SUB_ENTRY_SIZE);
                        if (linkSubEntrySize > 0) {
                            linkExeScript = ScriptUtils.setSubEntryIndexSingle(linkEntryExecuteScript, linkMainVarName,
                                    linkBillEntryName, "_exerelationtemp_\\.getLinkEntryIndex\\(\\)", linkSubEntryName,
                                    "_exerelationtemp_.getSubRelation().getLinkSubEntryIndex()", false);
                        }
                        for (int j = 0; j < linkSubLoopSize; j++) {
                            EntryIndexRelation linkParam = eir.clone();
                            linkParam.setLinkBillObj(linkObj);
                            linkParam.setLinkEntryIndex(linkIndex);
                            // Any source-side SubRelation on the clone is kept, and the target
                            // subentry name and subrow are added to it.
                            SubRelation sr = linkParam.getSubRelation() == null ? new SubRelation() : linkParam.getSubRelation(); 
                            linkParam.setSubRelation(sr);
                            sr.setLinkSubEntryName(linkSubEntryName);
                            sr.setLinkSubEntryIndex(linkSubEntrySize > 0 ? j : -1);
                            linkParam.setScript(linkExeScript);
                            linkParam.setDeductionPercent(linkSubPercent);
                            exeRelationList.add(linkParam);
                            if(exeRelationList.size() >= MAX_EXCEPTION_SIZE){
                                return;
                            }
                        }
                    } else {
                        // Without a target subentry, any SubRelation on the clone keeps its source
                        // subrow but has its target subrow cleared to no name and -1.
                        SubRelation sr = null;
                        EntryIndexRelation linkParam = eir.clone();
                        linkParam.setLinkBillObj(linkObj);
                        linkParam.setLinkEntryIndex(linkIndex);
                        if (linkParam.getSubRelation() != null) {
                            sr = linkParam.getSubRelation();
                            sr.setLinkSubEntryName(null);
                            sr.setLinkSubEntryIndex(-1);
                        }
                        linkParam.setScript(linkExeScript);
                        linkParam.setDeductionPercent(targetEntryPercent);
                        exeRelationList.add(linkParam);
                        if(exeRelationList.size() >= MAX_EXCEPTION_SIZE){
                            return;
                        }
                    }
                }
            }
        }
    }

    /*
     * 每个目标单遍历前要将函数替换好
     */
    private String getCurrentLoopScriptAfterDealCustomFunc(CustomFuncInfoChain totalChain, DynamicObject srcBillObj,
                                                           DynamicObject linkObj, String currentLoopScript) {
        // Evaluates the functions on a fresh chain for this source and target pair. Map-valued
        // results are merged into the shared chain, while scalar results and new keys are
        // overwritten. Entry sets are unioned, and the script with values filled in is returned.
        CustomFuncInfoChain currentChain = new CustomFuncInfoChain(currentLoopScript, null);
        this.dealCustomFuncWhenExistTarget(srcBillObj, linkObj, currentChain);
        Map<String, Object> targetFuncValueMap = currentChain.getFuncValueMap();
        if (targetFuncValueMap != null && !targetFuncValueMap.isEmpty()) {
            targetFuncValueMap.forEach((k, v) -> {
                if (v instanceof Map) {
                    Map<Object, Object> valueMap = (Map<Object, Object>) totalChain.getFuncValueMap().get(k);
                    if(valueMap == null) {
                        totalChain.getFuncValueMap().put(k, v);
                    } else {
                        valueMap.putAll((Map) v);
                    }
                } else {
                    totalChain.getFuncValueMap().put(k, v);
                }
            });
        }
        totalChain.getEntrySet().addAll(currentChain.getEntrySet());
        return currentChain.getDealScript();
    }

    /*
     * 命中多个规则时，移除设置了“显示所有检查规则通过”的规则结果，并退回其扣分
     */
    private void processShowAllCheckTrue(final List<LinkUpBillResult> linkUpBillResults, List<DecisionRule> ruleList) {
        // Acts only when results from more than one distinct rule exist. Results of rules flagged
        // to show all checks passing are then removed and their deductions refunded. For example,
        // hits on flagged rule A and plain rule B remove A, while hits on A alone keep it.
        if(CollectionUtils.isEmpty(linkUpBillResults) || CollectionUtils.isEmpty(ruleList)) {
            return;
        }
        Map<DecisionRule, List<LinkUpBillResult>> map = new HashMap<>(linkUpBillResults.size());
        for (LinkUpBillResult linkUpBillResult : linkUpBillResults) {
            int index = linkUpBillResult.getMatchRule();
            if(index > -1) {
                DecisionRule rule = ruleList.get(index);
                List<LinkUpBillResult> list = map.computeIfAbsent(rule, k -> new ArrayList<>(linkUpBillResults.size()));
                list.add(linkUpBillResult);
            }
        }
        if(map.size() > 1) {
            map.forEach((showRule,dataList)->{
                if(showRule.isShowAllCheckTrue()) {
                    for (LinkUpBillResult showResult : dataList) {
                        deductionGrade.deductNegate(showResult.getDeductPercent());
                    }
                    linkUpBillResults.removeAll(dataList);
                }
            });
        }
    }

    /*
     * 目标单分录的每一行都命中同一规则时才保留该组结果，否则退回该组扣分
     */
    private void processShowAllEntryCheckTrue(List<LinkUpBillResult> linkUpBillResults,
                                              Map<Integer, List<BillCheckResult>> ruleBillMap, List<DecisionRule> ruleList) {
        // For rules flagged to require every entry row, details are grouped by source row and then
        // by target bill. A target passes only when its details cover every row of its target
        // entry. When no source-row group passes, the result is dropped. Otherwise the details are
        // replaced by the groups that passed.
        List<LinkUpBillResult> removeList = new ArrayList<>(linkUpBillResults.size());
        for (LinkUpBillResult linkUpBillResult : linkUpBillResults) {
            int ruleIndex = linkUpBillResult.getMatchRule();
            if(ruleIndex < 0) {
                continue;
            }
            DecisionRule decisionRule = ruleList.get(ruleIndex);

            if(!decisionRule.isShowAllEntryCheckTrue()) {
                continue;
            }
            List<BillCheckResult> billCheckResults = ruleBillMap.get(ruleIndex);

            // 按源单分录行、目标单分组
            Map<Integer, Map<DynamicObject, List<BillCheckResult>>> classifyMap = new HashMap<>(10);
            for (BillCheckResult billCheckResult : billCheckResults) {
                // Details without a source entry name stop the grouping. If the first one lacks it
                // the map stays empty, and since zero failed groups equals zero groups, the result
                // is removed.
                if(StringUtils.isEmpty(billCheckResult.getSrcEntryName())) {
                    break;
                }
                Integer srcEntryIndex = billCheckResult.getSrcEntryIndex();
                Map<DynamicObject, List<BillCheckResult>> groupMap = classifyMap.computeIfAbsent(srcEntryIndex, key-> new HashMap<>(10));
                DynamicObject linkObj = billCheckResult.getLinkObj();
                List<BillCheckResult> linkEntryList = groupMap.computeIfAbsent(linkObj, key-> new ArrayList<>(10));
                linkEntryList.add(billCheckResult);
            }
            int errorGroupCount = 0;
            List<BillCheckResult> showBillCheckResults = new ArrayList<>(billCheckResults.size());
            Collection<Map<DynamicObject, List<BillCheckResult>>> groupCol = classifyMap.values();
            for (Map<DynamicObject, List<BillCheckResult>> value : groupCol) {
                boolean allCheckTrue = true;
                Set<Map.Entry<DynamicObject, List<BillCheckResult>>> entrySet = value.entrySet();
                List<BillCheckResult> entryBillCheckResults = new ArrayList<>(10);
                for (Map.Entry<DynamicObject, List<BillCheckResult>> dynamicObjectListEntry : entrySet) {
                    DynamicObject linkObj = dynamicObjectListEntry.getKey();
                    List<BillCheckResult> bcr = dynamicObjectListEntry.getValue();
                    // A target without an entry name is accepted whole, since it has no rows to
                    // count.
                    String linkEntryName = bcr.get(0).getLinkEntryName();
                    if(StringUtils.isEmpty(linkEntryName)) {// 没有目标多分录
                        entryBillCheckResults.addAll(bcr);
                        continue;
                    } else if (!StringUtils.isNotEmpty(linkEntryName)) {
                        continue;
                    }
                    DynamicObjectCollection entryCols = linkObj.getDynamicObjectCollection(linkEntryName);
                    int entrySize = entryCols.size();
                    // For example, a target entry with 3 rows and only 2 hits fails. Those 2
                    // deductions are refunded and the rest of the group's targets are not
                    // examined.
                    if(entrySize == bcr.size()) {// 都对了
                        entryBillCheckResults.addAll(bcr);
                    } else {
                        allCheckTrue = false;
                        for (BillCheckResult billCheckResult : bcr) {
                            deductionGrade.deductNegate(billCheckResult.getDeductPercent());
                        }
                        break;
                    }
                }
                if(allCheckTrue) {
                    showBillCheckResults.addAll(entryBillCheckResults);
                } else {
                    errorGroupCount ++;
                }
            }
            if(errorGroupCount == classifyMap.size()) { // 所有分组都未全部命中时移除该结果
                removeList.add(linkUpBillResult);
            } else {
                ruleBillMap.put(ruleIndex, showBillCheckResults);
            }
        }
        linkUpBillResults.removeAll(removeList);
    }

    /*
     * 未通过的结果数或明细数超过上限时返回true
     */
    private boolean isOutOfCount(List<LinkUpBillResult> results, Map<Integer, List<BillCheckResult>> ruleBillMap) {
        // Returns true when failing results or total details exceed 1000. Passing results do not
        // count toward the first number.
        int count = 0;
        for (LinkUpBillResult billResult : results) {
            if (!billResult.isPass()) {
                ++count;
            }
        }
        int resultCount = 0;
        for (List<BillCheckResult> value : ruleBillMap.values()) {
            resultCount += value.size();
        }
        return count > MAX_EXCEPTION_SIZE || resultCount > MAX_EXCEPTION_SIZE;
    }

    /**
     * Runs one prepared script with the source bill, and the target when present, bound in ctx,
     * then reads "__MatchRuleIndex__" from ctx. On a hit it records the detail and deduction the
     * way batchExeRule does. Entry indexes become -1 when the entry sizes are 0, and the
     * SubRelation is cloned.
     */
    private boolean executeRule(DynamicObject srcBill, String srcEntityTypeNumber, String srcEntryName,
                                int srcEntrySize, int srcIndex, DynamicObject linkObj, String linkTypeNumber,
                                String linkEntryName, int linkEntrySize, int linkIndex, String exeScript,
                                BigDecimal percent,
                                Map<Integer, List<BillCheckResult>> ruleBillMap, List<LinkUpBillResult> linkUpBillResults,
                                Decision decision, SubRelation sr) {
        Map<String, Object> ctx = new HashMap<>();
        SchemaExecutorLogger.info("Decision Rule Script : %s", exeScript);
        ctx.put(srcEntityTypeNumber + "_billObj", srcBill);
        if (linkObj != null) {
            ctx.put(linkTypeNumber + "_billObj", linkObj);
        }
        ScriptFormIdHandler.runScript(srcEntityTypeNumber, linkTypeNumber, ctx, exeScript);
        boolean matched = false;
        Object matchRuleIndexObj = ctx.get("__MatchRuleIndex__");
        if (matchRuleIndexObj != null) {

            BillCheckResult billCheckResult = new BillCheckResult();
            billCheckResult.setSrcObj(srcBill);
            billCheckResult.setSrcEntryName(srcEntryName);
            billCheckResult.setSrcEntryIndex(srcEntrySize > 0 ? srcIndex : -1);
            if (linkObj != null) {
                billCheckResult.setLinkObj(linkObj);
                billCheckResult.setLinkEntryName(linkEntryName);
                billCheckResult.setLinkEntryIndex(linkEntrySize > 0 ? linkIndex : -1);
            }
            billCheckResult.setSubRelation(sr == null ? null : sr.clone());
            int matchRuleIndex = Integer.parseInt(matchRuleIndexObj.toString());
            LinkUpBillResult billResult = null;
            // 查找该规则已有的结果
            for (LinkUpBillResult existing : linkUpBillResults) {
                if (existing.getMatchRule() == matchRuleIndex) {
                    billResult = existing;
                    break;
                }
            }
            DecisionRule decisionRule = decision.getRules().get(matchRuleIndex);
            if(billResult == null){
                billResult = new LinkUpBillResult();
                billResult.setMatchRule(matchRuleIndex);
                billResult.setPass(decisionRule.isPass());
                billResult.setShowText(decisionRule.getName());
                billResult.setStatus(decisionRule.getDecisionStatus());
                linkUpBillResults.add(billResult);
            }
            BigDecimal deductPercent = deductionGrade.deductPercent(decisionRule.getDeductionGradePercent(), percent);
            billResult.addDeductPercent(deductPercent);
            billCheckResult.setDeductPercent(deductPercent);
            ruleBillMap.computeIfAbsent(matchRuleIndex, k -> new ArrayList<>()).add(billCheckResult);
            matched = true;
        }
        return matched;
    }

    /*
     * 查询上下游单据
     */
    private List<BillLinkRelation> getLinkUpBills(SchemaContext context, Decision decision,
                                                   DynamicObject billObj) {
        // BOTP relations look up upstream ids from the bill's id, and downstream relations look up
        // ids from the context's bill id. Only ids of the match bill's entity type are loaded,
        // into one relation that holds all targets. Custom relations delegate the query, and any
        // other relation uses the bill itself as its target.
        List<BillLinkRelation> bills = new ArrayList<>();// 可能存在多个上游单据
        BillInfo matchBill = decision.getMatchBill();
        LinkUpBillConfig linkUpBillConfig = decision.getLinkUpBillConfig();
        if(Relation.BOTP == linkUpBillConfig.getRelation()) {
            Map<String, HashSet<Long>> linkUpBills = ExecutorHelper
                    .getLinkUpBills(billObj.getLong("id"), context.getEntityType());
            // When no ids are found the list stays empty, which sends execute into the
            // missing-target branch.
            HashSet<Long> matchBillIds = linkUpBills.get(matchBill.getEntityNumber());
            // 如果匹配到单据则查询单据信息
            if(matchBillIds != null && matchBillIds.size() > 0) {
                BillLinkRelation relation = new BillLinkRelation();
                relation.setSrcBillObj(billObj);
                Set<String> selectors = this.getTargetBillSelectors(matchBill.getEntityNumber(),  context.getEntityType(),decision);
                List<DynamicObject> linkBills = ExecutorHelper.getBillBatch(matchBill.getEntityNumber(), matchBillIds,
                    selectors);
                relation.setLinkBillObjs(linkBills);
                bills.add(relation);
            }
        } else if(Relation.LINKDOWN == linkUpBillConfig.getRelation()) {
            Map<String, HashSet<Long>> linkDownBills = ExecutorHelper
                    .loadLinkDownBillIds(context.getBillId(), context.getEntityType());
            HashSet<Long> matchBillIds = linkDownBills.get(matchBill.getEntityNumber());
            if(matchBillIds != null && matchBillIds.size() > 0) {
                BillLinkRelation relation = new BillLinkRelation();
                relation.setSrcBillObj(billObj);
                Set<String> selectors = this.getTargetBillSelectors(matchBill.getEntityNumber(),  context.getEntityType(), decision);
                List<DynamicObject> linkBills = ExecutorHelper.getBillBatch(matchBill.getEntityNumber(), matchBillIds,
                        selectors);
                relation.setLinkBillObjs(linkBills);
                bills.add(relation);
            }
        } else if(Relation.CUSTOM == linkUpBillConfig.getRelation()) {
            CustomizedRelationBillChecker customizedRelationBillChecker =
                    new CustomizedRelationBillChecker(billObj, matchBill, decision, linkUpBillConfig);
            bills = customizedRelationBillChecker.queryBills();
            // The custom checker's source entry size is stored here for checkBillContent, which
            // uses it to split deductions per source row.
            this.conditionSrcEntrySize = customizedRelationBillChecker.getConditions().getSrc_entry_size();
        } else {
            BillLinkRelation relation = new BillLinkRelation();
            relation.setSrcBillObj(billObj);
            List<DynamicObject> linkBills = new ArrayList<>();
            linkBills.add(billObj);
            relation.setLinkBillObjs(linkBills);
            bills.add(relation);
        }
        return bills;
    }

    /**
     * Collects the target fields the rules read under the target variable name, with the same
     * "targetisself_" prefix rule as checkBillContent, and adds the front-end fields under the
     * plain target type. Only these fields are loaded for target bills.
     */
    private Set<String> getTargetBillSelectors(String targetBillType, String sourceBillType, Decision decision) {
        Set<String> varSet = new HashSet<>();
        List<DecisionRule> ruleList = decision.getRules();
        if(ruleList != null) {
            boolean targetIsSelf = targetBillType.equals(sourceBillType);
            String targetBillVar = targetIsSelf ? "targetisself_" + targetBillType : targetBillType;
            for (DecisionRule decisionRule : ruleList) {
                decisionRule.extractProperties(varSet, targetBillVar, new String[]{sourceBillType, targetBillVar});
            }
        }
        DecisionFrontEndConfig frontEndConfig = decision.getFrontEndConfig();
        if (frontEndConfig != null) {
            frontEndConfig.extractProperties(varSet, targetBillType, false);
        }

        return varSet;
    }

    /**
     * 校验启动条件，并记录满足条件的分录行号
     * @param decision 决断项
     * @param ctx 变量参数
     * @param mainType 单据类型
     * @param matchStartConditionEntryIndexList 满足条件的行号
     * @param entryName 分录名称
     * @return 是否可启动
     */
    private boolean canStart(Decision decision, Map<String, Object> ctx, DynamicObjectType mainType, List<Integer> matchStartConditionEntryIndexList, String entryName) {
        // Wraps the condition in "for i < rowSize: if (condition) add i", with entry properties
        // indexed by i. For example, 3 rows where rows 0 and 2 match give [0, 2] and true. Without
        // an entry rowSize is 1, and the list is cleared after the test.
        if(decision.getStartCondition() != null && StringUtils.isNotEmpty(decision.getStartCondition().getScript())) {
            String entityType = mainType.getName();
            IDICondition condition = decision.getStartCondition();
            String script = condition.getScript();
            DynamicObject bizObj = (DynamicObject) ctx.get(entityType + "_billObj");
            int sourceEntrySize = StringUtils.isEmpty(entryName) ? 1 : bizObj.getDynamicObjectCollection(entryName).size();
            ctx.put("rowSize", sourceEntrySize);
            ctx.put("__matchEntryIndexList__", matchStartConditionEntryIndexList);
            ScriptLocaleFieldHandler scriptLocaleFieldHandler = new ScriptLocaleFieldHandler();
            String localeScript = scriptLocaleFieldHandler.processLocaleField(script, new String[] {entityType}, bizObj);
            String entryScript = ScriptUtils.supportEntryPropertyStringIndex(mainType, localeScript, "i");
            String ifStem = "if(%s){\n  __matchEntryIndexList__.add(i);\n}";
            String ifScript = String.format(ifStem, entryScript);
            String forStem = "for(var i=0; i<rowSize; i++){\n%s}";
            String forScript = String.format(forStem, ifScript);
            ScriptFormIdHandler.runScript(entityType, null, ctx, forScript);
            boolean matchData = !matchStartConditionEntryIndexList.isEmpty();
            if(StringUtils.isEmpty(entryName)) {
                matchStartConditionEntryIndexList.clear();
            }
            return matchData;
        }
        return true;
    }

    /**
     * 目标为自身时处理自定义函数
     */
    private void dealCustomFuncIfSelfRelation(Decision decision, DynamicObject srcObj, String startConditionEntry,
                                              List<Integer> matchStartConditionEntryIndexList,
                                              CustomFuncInfoChain customFuncInfoChain, SchemaContext context) {
        // Does anything only for the self relation. When the cross-entry rule has filter rows that
        // match some rules, a row relation is built and passed to the functions. All functions are
        // then evaluated with no target bill.
        String srcEntity = srcObj.getDataEntityType().getName();
        if(Relation.SELF == decision.getLinkUpBillConfig().getRelation()) {
            EntryRowRelationDTO rowRelationDto = null;
            IDICondition crossEntryRule = decision.getLinkUpBillConfig().getCrossEntryRule();
            List<DecisionRule> decisionRuleList = decision.getRules();
            String entity = context.getEntityType();
            if (crossEntryRule != null && crossEntryRule.getFilterCondition() != null &&
                    !crossEntryRule.getFilterCondition().getFilterRow().isEmpty()) {
                List<DecisionRuleAnalysisDTO> matchRelation = EntryRowRelation.matchEntryNumber(decisionRuleList, crossEntryRule, entity,
                        EntityMetadataCache.getDataEntityType(entity), customFuncInfoChain.getFuncValueMap());
                if (!matchRelation.isEmpty()) {
                    rowRelationDto = EntryRowRelation.getEntryRowIndexRelation(crossEntryRule, srcObj, srcEntity,
                            startConditionEntry, matchStartConditionEntryIndexList, null, decision);
                }
            }
            this.loopDealFuncByCustomEnum(customFuncInfoChain, srcObj, null,
                    startConditionEntry, matchStartConditionEntryIndexList, rowRelationDto);
        }
    }

    private void dealCustomFuncWhenExistTarget(DynamicObject srcObj, DynamicObject targetObj,
                                               CustomFuncInfoChain customFuncInfoChain) {
        // With a target bill, functions are evaluated without a start-condition row filter or a
        // row relation.
        this.loopDealFuncByCustomEnum(customFuncInfoChain, srcObj, targetObj, null, null, null);
    }

    private void loopDealFuncByCustomEnum(CustomFuncInfoChain customFuncInfoChain, DynamicObject srcObj,
                                          DynamicObject targetObj, String startConditionEntry,
                                          List<Integer> matchStartConditionEntryIndexList,
                                          EntryRowRelationDTO entryRowIndexRelationDto) {
        // The handler for every known function kind runs in turn, each adding its results to the
        // shared chain. Enum constants without a handler are ignored.
        for (CustomFuncEnum value : CustomFuncEnum.values()) {
            switch (value) {
                case ARRAY_DIFF :
                    ArrayDiffFunc.dealFunc(customFuncInfoChain, srcObj, targetObj,
                            startConditionEntry, matchStartConditionEntryIndexList);
                    break;
                case SUM_ENTRY :
                    SumEntryFunc.dealFunc(customFuncInfoChain, srcObj, targetObj,
                            startConditionEntry, matchStartConditionEntryIndexList, entryRowIndexRelationDto);
                    break;
                case SUB_SET :
                    SubsetFunc.dealFunc(customFuncInfoChain, srcObj, targetObj,
                            startConditionEntry, matchStartConditionEntryIndexList);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Returns the pass flag of the first config whose item type equals the requested one. It
     * returns false when the list is empty, null, or has no such item.
     */
    private boolean findDeductionGradeConfigPass(List<DeductionGradeConfig> deductionGradeConfigList, DeductionGradeConfig.DeductionGradeItem item) {
        if(CollectionUtils.isNotEmpty(deductionGradeConfigList)) {
            for (DeductionGradeConfig config : deductionGradeConfigList) {
                if (config.getItem().getType().equals(item.getType())) {
                    return config.isPass();
                }
            }
        }
        return false;
    }

    /**
     * Holds a value together with two flags: one to leave the loop and one to skip the current
     * bill.
     */
    static class BillCheckTriple<T> {
        private T value;
        /*
         * 是否跳出循环
         */
        private boolean breakLoop;
        /*
         * 是否跳过此单据
         */
        private boolean skipLoop;

        public T getValue() {
            return value;
        }

        public void setValue(T value) {
            this.value = value;
        }

        public boolean isBreakLoop() {
            return breakLoop;
        }

        public void setBreakLoop(boolean breakLoop) {
            this.breakLoop = breakLoop;
        }

        public boolean isSkipLoop() {
            return skipLoop;
        }

        public void setSkipLoop(boolean skipLoop) {
            this.skipLoop = skipLoop;
        }
    }
}
