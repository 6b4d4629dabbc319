/*
 * Checks one bill against decision rules whose conditions span two of its entries, one row pair at
 * a time. checkExecute joins all rules into one script with buildScript and finds the lowest-level
 * entries that script refers to. When there are exactly two, it builds the row pairing with
 * getEntryRowRelationDTO, or with EntryRowRelation when cross-entry matching functions are
 * present. For each pair it puts the row indices into the script and runs it through executeRule,
 * which records the matched rule in ruleBillMap and linkUpBillResults; a pair that matches no rule
 * is deducted. The loop ends early once more than 100 failing results or check results exist.
 */
package kd.data.idi.engine.customrule;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.SubEntryType;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.StringUtils;
import kd.data.idi.data.Decision;
import kd.data.idi.data.DecisionResult;
import kd.data.idi.data.DecisionRule;
import kd.data.idi.data.DeductionGradeConfig;
import kd.data.idi.data.IDICondition;
import kd.data.idi.data.LinkUpBillResult;
import kd.data.idi.data.SchemaContext;
import kd.data.idi.engine.BillCheckResult;
import kd.data.idi.engine.BillLinkRelation;
import kd.data.idi.engine.DeductionGrade;
import kd.data.idi.engine.SchemaExecutorLogger;
import kd.data.idi.engine.ScriptFormIdHandler;
import kd.data.idi.engine.ScriptLocaleFieldHandler;
import kd.data.idi.engine.ScriptUtils;

/**
 * 单行分录关联检查
 *
 */
public class NoEntryRowRelation {

    /**
     * Caps the divisor for the per-pair share, so that share never drops below HUNDRED/2000
     * however many pairs there are.
     */
    private static final int MAX_SRC_ENTRY_SIZE = 2000;

    /**
     * Returns the pairing that was used, or null when the rules reach fewer than two entries; in
     * that case no rule is run here. ruleBillMap, linkUpBillResults and deductionGrade are filled
     * in place. funcValueMap maps placeholder text in the script to its replacement values.
     */
    public static EntryRowRelationDTO checkExecute(SchemaContext context,
                                                   Decision decision,
                                                   List<BillLinkRelation> relations,
                                                   String startConditionEntry,
                                                   List<Integer> matchStartConditionEntryIndexList,
                                                   Map<Integer, List<BillCheckResult>> ruleBillMap,
                                                   List<LinkUpBillResult> linkUpBillResults,
                                                   DeductionGrade deductionGrade,
                                                   Map<String, Object> funcValueMap) {
        EntryRowRelationDTO relationDTO = null;
        String srcEntityTypeNumber = context.getEntityType();
        MainEntityType srcEntityType = EntityMetadataCache.getDataEntityType(srcEntityTypeNumber);
        //当前决策的跨分录需要处理的规则条件
        IDICondition crossEntryRule = decision.getLinkUpBillConfig().getCrossEntryRule();
        //将所有规则放到一起解析字段
        String script = buildScript(decision.getRules());
        //跨分录单据只支持最多一对分录之间的关系，去获取规则条件中最低级的分录
        Set<String> srcEntryNumberSet = ScriptUtils.getLeastLevelEntries(srcEntityType
                ,script,new String[]{srcEntityTypeNumber});
        // More than two entries cannot be paired, so the check stops with a business exception
        // before the bill is reloaded.
        if(srcEntryNumberSet.size() > 2){
            throw new KDBizException(ResManager.loadKDString("最多支持跨2个分录、子分录，请修改检查规则。", "NoEntryRowRelation_0",
                    "data-idi-core", new Object[0]));
        }
        DynamicObject srcBillObj = context.getSelfBill();
        // Reloads the bill by its id and type name. The pairing and every rule run below read this
        // reloaded object, not the one held by the context.
        srcBillObj =  BusinessDataServiceHelper.loadSingle(srcBillObj.get("id"),
                srcBillObj.getDynamicObjectType().getName());
        String entity = context.getEntityType();

        if(srcEntryNumberSet.size() == 2){
            //获取两个分录之间相同索引的关系集合
            ArrayList<String> entryNumberList = new ArrayList<>(srcEntryNumberSet);

            // Both conditions must hold for pairs to come from EntryRowRelation using the
            // cross-entry rule; otherwise every row combination of the two entries is considered.
            if(crossEntryRule != null && !funcValueMap.isEmpty()){
                //若规则涉及匹配函数，按跨分录规则重建索引关系
                relationDTO = EntryRowRelation.getEntryRowIndexRelation(crossEntryRule,
                        srcBillObj,
                        entity,
                        startConditionEntry,
                        matchStartConditionEntryIndexList,
                        linkUpBillResults,
                        decision);
            }else{
                // The list order decides which entry becomes entryFlag, except for a parent and
                // child pair, where the parent is always first.
                relationDTO =getEntryRowRelationDTO(entryNumberList.get(0),entryNumberList.get(1),srcBillObj,entity,
                        startConditionEntry,matchStartConditionEntryIndexList);
            }
            int totalCount = relationDTO.getDataCount();
            // 根据两个分录关联的数据量进行均值拆分，数据量不超过MAX_SRC_ENTRY_SIZE，得到单行的拆分百分比
            int matchStartConditionEntryRow = Math.min(Math.max(1, totalCount), MAX_SRC_ENTRY_SIZE);
            BigDecimal percent = DecisionResult.HUNDRED.divide(BigDecimal.valueOf(matchStartConditionEntryRow, 0), 6, RoundingMode.HALF_UP);
            for(BillLinkRelation relation : relations){
                // The script is rebuilt for each relation, using that relation's source bill for
                // locale fields.
                ScriptLocaleFieldHandler localeFieldHandler = new ScriptLocaleFieldHandler();
                String srcLocaleScript = localeFieldHandler.processLocaleField(script
                        ,new String[] {srcEntityTypeNumber}, relation.getSrcBillObj());
                // 全局去掉空格，降低处理条件情形（return 后的空格保留，否则成了变量 return100）
                srcLocaleScript = srcLocaleScript.replaceAll("(?<!return) ", "");
                // After the replaceAll above, only a space right after return survives: "if (a >
                // 1) { return 20;" becomes "if(a>1){return 20;". Newlines are kept.
                if(!funcValueMap.isEmpty()){
                    //执行替换交叉匹配函数
                    for (Map.Entry<String, Object> replaceEntry : funcValueMap.entrySet()) {
                        // Keys are matched as plain text against the space-free script, so a key
                        // written with spaces is not found; every occurrence of a key is replaced
                        // by its value's toString.
                        srcLocaleScript = srcLocaleScript.replace(replaceEntry.getKey()
                                ,replaceEntry.getValue().toString());
                    }
                }
                SchemaExecutorLogger.info("process localeString in srcbill. Decision Rule Script  : %s",srcLocaleScript);

                //拿到两个分录之间的索引关联关系
                Map<Integer, Set<Integer>> entryIdMap = relationDTO.getEntryIdMap();
                String entryFlag = relationDTO.getEntryFlag();
                String targetEntryFlag = relationDTO.getTargetEntryFlag();
                //是否不存在单据行分录key
                boolean notEntryFlag=false;
                //是否不存在单据行分录value
                boolean notTargetEntryFlag=false;
                // Plain substring tests on the prepared script decide whether the rules read rows
                // of each entry at all.
                if(!srcLocaleScript.contains(entryFlag)){
                    notEntryFlag=true;
                }
                if(!srcLocaleScript.contains(targetEntryFlag)){
                    notTargetEntryFlag=true;
                }
                // Neither entry appears, so every stored pair is run once with its indices
                // substituted.
                if(notEntryFlag && notTargetEntryFlag){
                    //单据行分录单独比较
                    for (Map.Entry<Integer, Set<Integer>> entry : entryIdMap.entrySet()) {
                        Set<Integer> value = entry.getValue();
                        Integer keyIndex = entry.getKey();
                        for (Integer valueIndex : value) {
                            String srcExecuteScript = ScriptUtils.replaceEntryIndex(srcLocaleScript, entryFlag, keyIndex, targetEntryFlag, valueIndex);

                            // The sizes passed are the number of first-entry rows that have pairs
                            // and the pair count of this row. Both are positive on this path, so
                            // the recorded indices are never -1.
                            boolean matchedEntry = executeRule(srcBillObj, srcEntityTypeNumber, relationDTO.getEntryFlag(), entryIdMap.size(), keyIndex, relationDTO.getTargetEntryFlag(), value.size(), valueIndex, srcExecuteScript, percent, ruleBillMap, linkUpBillResults, decision, deductionGrade);
                            if(!matchedEntry) {
                                deductionGrade.deduct(decision.getLinkUpBillConfig().getDeductionGradeConfigList(), DeductionGradeConfig.DeductionGradeItem.NO_MATCH_RULE, percent);
                            }
                            // Checked after every pair, so the run stops as soon as either limit
                            // is passed and returns the pairing built so far.
                            if(isOutOfCount(linkUpBillResults,ruleBillMap)){
                                return relationDTO;
                            }
                        }
                    }
                }else{
                    //存放已经对比过的分录和同级分录数据
                    Set<Integer> keyIndexSet=new HashSet<>(10);
                    Set<Integer> valueIndexSet=new HashSet<>(10);
                    // Indices of an entry the script does not mention go into that entry's set
                    // after their first run, and any later pair whose key or value index is
                    // already in a set is skipped. Example with only the target mentioned and
                    // pairs 0→{0,1}, 1→{0,1}: (0,0) runs, (0,1) is skipped, (1,0) runs, (1,1) is
                    // skipped. With both entries mentioned the sets stay empty and every pair
                    // runs.
                    for (Map.Entry<Integer, Set<Integer>> entry : entryIdMap.entrySet()) {
                        Set<Integer> value = entry.getValue();
                        Integer keyIndex = entry.getKey();
                        for (Integer valueIndex : value) {
                            //跳过已经执行过的分录行
                            if(keyIndexSet.contains(keyIndex)){
                                continue;
                            }
                            //将index放到集合中识别是否已经执行过
                            if(valueIndexSet.contains( valueIndex)){
                                continue;
                            }
                            // Indices are marked only after both skip checks pass, so the first
                            // pair that reaches a new index still runs.
                            if(notEntryFlag){
                                keyIndexSet.add(keyIndex);
                            }
                            if(notTargetEntryFlag){
                                valueIndexSet.add(valueIndex);
                            }
                            String srcExecuteScript = ScriptUtils.replaceEntryIndex(srcLocaleScript, entryFlag, keyIndex, targetEntryFlag, valueIndex);
                            boolean matchedEntry = executeRule(srcBillObj, srcEntityTypeNumber, relationDTO.getEntryFlag(), entryIdMap.size(), keyIndex, relationDTO.getTargetEntryFlag(),value.size(), valueIndex, srcExecuteScript, percent, ruleBillMap, linkUpBillResults, decision,deductionGrade);
                            if(!matchedEntry) {
                                //未匹配到规则时对单行分录进行减分
                                deductionGrade.deduct(decision.getLinkUpBillConfig().getDeductionGradeConfigList(), DeductionGradeConfig.DeductionGradeItem.NO_MATCH_RULE, percent);
                            }
                            if(isOutOfCount(linkUpBillResults,ruleBillMap)){
                                return relationDTO;
                            }
                        }
                    }

                }
            }
        }
        return relationDTO;
    }

    /**
     * Counts the LinkUpBillResults that do not pass and all BillCheckResults across rules. It is
     * true when either count exceeds 100, so 100 failing results still allow another pair and 101
     * stop the run.
     */
    public static boolean isOutOfCount(List<LinkUpBillResult> results, Map<Integer, List<BillCheckResult>> ruleBillMap) {
        int count = 0;
        for (LinkUpBillResult billResult : results) {
            if (billResult.isPass()) {
                continue;
            }
            count++;
        }
        int resultCount = 0;
        for (List<BillCheckResult> list : ruleBillMap.values()) {
            resultCount += list.size();
        }

        return count > 100 || resultCount > 100;
    }

    /**
     *
     * 拿到替换分录索引的脚本开始执行
     */
    public static boolean executeRule(DynamicObject srcBill,
                                      String srcEntityTypeNumber,
                                      String srcEntryName,
                                      int srcEntrySize,
                                      int srcIndex,
                                      String secondEntryName,
                                      int secondEntrySize,
                                      int secondIndex,
                                      String exeScript,
                                      BigDecimal percent,
                                      Map<Integer, List<BillCheckResult>> ruleBillMap,
                                      List<LinkUpBillResult> linkUpBillResults,
                                      Decision decision,
                                      DeductionGrade deductionGrade) {
        // The script sees the bill under "<entity number>_billObj". The matched rule is read back
        // from ctx under __MatchRuleIndex__, the variable buildScript sets before each return; if
        // that entry is absent, nothing is recorded and false is returned.
        Map<String, Object> ctx = new HashMap<>();
        SchemaExecutorLogger.info("Decision Rule Script : %s",exeScript);
        ctx.put(srcEntityTypeNumber + "_billObj", srcBill);
        ScriptFormIdHandler.runScript(srcEntityTypeNumber, null, ctx, exeScript);
        boolean matched = false;
        //规则执行结果保存的数据
        Object matchRuleIndexObj = ctx.get("__MatchRuleIndex__");
        if (matchRuleIndexObj != null) {
            BillCheckResult billCheckResult = new BillCheckResult();
            billCheckResult.setSrcObj(srcBill);
            billCheckResult.setSrcEntryName(srcEntryName);
            // A size of zero is recorded as index -1, meaning no row of that entry.
            billCheckResult.setSrcEntryIndex(srcEntrySize > 0 ? srcIndex : -1);
            // Source and link are the same bill, since both entries belong to it.
            billCheckResult.setLinkObj(srcBill);
            billCheckResult.setLinkEntryName(secondEntryName);
            billCheckResult.setLinkEntryIndex(secondEntrySize > 0 ? secondIndex : -1);


            // The index is the rule's position in decision.getRules(), counting rules without a
            // condition, which matches how buildScript numbers them.
            int matchRuleIndex = Integer.parseInt(matchRuleIndexObj.toString());
            LinkUpBillResult billResult = null;
            // There is one LinkUpBillResult per matched rule. An existing one is reused, so
            // repeated matches of the same rule across pairs add their deductions to a single
            // result.
            for (LinkUpBillResult result : linkUpBillResults) {
                if (result.getMatchRule() == matchRuleIndex) {
                    billResult = result;
                    break;
                }
            }
            DecisionRule decisionRule = decision.getRules().get(matchRuleIndex);
            // Created from the rule on its first match; the pass flag, text and status are not
            // changed on later matches.
            if (billResult == null) {
                billResult = new LinkUpBillResult();
                billResult.setMatchRule(matchRuleIndex);
                billResult.setPass(decisionRule.isPass());
                billResult.setShowText(decisionRule.getName());
                billResult.setStatus(decisionRule.getDecisionStatus());
                linkUpBillResults.add(billResult);
            }
            // deductionGrade combines the rule's configured percent with the per-pair share. The
            // same value goes into the rule's total and into this pair's record.
            BigDecimal deductPercent = deductionGrade.deductPercent(decisionRule.getDeductionGradePercent(), percent);
            billResult.addDeductPercent(deductPercent);
            billCheckResult.setDeductPercent(deductPercent);
            ruleBillMap.computeIfAbsent(matchRuleIndex, k -> new ArrayList<>()).add(billCheckResult);
            matched = true;
        }
        return matched;
    }

    /**
     * 由于交叉分录规则的存在，两个父分录下的两个子分录map之间建立关联索引
     * 需要以最外层父分录为维度，生成对应的子分录关联方案以及循环下标与真实父分录循环下标的关系
     * <p>
     * 举例：有以下结构的数据 entityA(父分录)-entityD(子分录)    entityB-entityE,entityC-entityF
     * 当前规则以最外层父分录entityA为维度
     *
     * @param firstEntryNumber, 根据函数获取到的当前匹配规则的一个分录
     * @param secondEntryNumber ,根据函数获取到的当前匹配规则的另一个分录
     * @param srcBillObj        ,源单据
     * @param entityType        ,源单据实体
     * @return EntryRowRelationDTO
     */
    public static EntryRowRelationDTO getEntryRowRelationDTO(String firstEntryNumber,
                                                             String secondEntryNumber,
                                                             DynamicObject srcBillObj,
                                                             String entityType,
                                                             String startConditionEntry,
                                                             List<Integer> matchStartConditionEntryIndexList) {
        EntryRowRelationDTO relationDTO = new EntryRowRelationDTO();

        Map<String, EntityType> allEntities =
                EntityMetadataCache.getDataEntityType(entityType).getAllEntities();
        //第一步 判断firstEntryNumber和secondEntryNumber是否构成子分录关系

        boolean trueSubEntry = false;
        String parentEntryNumber = null;
        String subEntryNumber = null;
        // The two entries are treated as parent and child when either one's parent entity is the
        // other. The child is the first entry when it is a SubEntryType, otherwise the second.
        if (secondEntryNumber.equals(allEntities.get(firstEntryNumber).getParent().getName())
                || firstEntryNumber.equals(allEntities.get(secondEntryNumber).getParent().getName())) {
            trueSubEntry = true;
            parentEntryNumber = allEntities.get(firstEntryNumber) instanceof SubEntryType ?
                    secondEntryNumber : firstEntryNumber;
            subEntryNumber = allEntities.get(firstEntryNumber) instanceof SubEntryType ?
                    firstEntryNumber : secondEntryNumber;
        }

        //第二步 如果是子分录关系 按父分录顺序生成父分录和子分录的索引关系；若非，按父分录顺序生成两个子分录索引关系
        if (trueSubEntry) {
            DynamicObjectCollection parentEntry = srcBillObj.getDynamicObjectCollection(parentEntryNumber);
            //父分录存放至relationDTO
            relationDTO.setEntryFlag(parentEntryNumber);
            relationDTO.setTargetEntryFlag(subEntryNumber);
            //将父子分录信息存入relationDTO的注册信息
            relationDTO.addSubParentEntryMap(subEntryNumber, parentEntryNumber);
            relationDTO.setTrueSubEntry(true);
            // Only the parent collection is stored by name; the children are stored per parent row
            // below.
            relationDTO.addEntryCollectionMap(parentEntryNumber, parentEntry);

            //遍历父分录中的子分录
            for (int parentIndex = 0; parentIndex < parentEntry.size(); parentIndex++) {
                DynamicObject parentObj = parentEntry.get(parentIndex);
                //子分录本体
                DynamicObjectCollection subEntry = parentObj.getDynamicObjectCollection(subEntryNumber);
                // Stored for every parent row, including rows that the filter below skips.
                relationDTO.addTrueSubEntryCollection(parentIndex, subEntry);

                //在这里才需要加入行索引过滤，因为父子分录的判定只能拿到子分录的parentIndex
                for (int subIndex = 0; subIndex < subEntry.size(); subIndex++) {
                    // Filtering applies only when a start entry is given and some of its rows
                    // matched; an empty list keeps all pairs. Child indices here are local to
                    // their parent row, and the parent index is the key.
                    if(startConditionEntry != null && !matchStartConditionEntryIndexList.isEmpty()){
                        //判断当父分录是起始条件分录，依据起始分录匹配的分录行生成索引
                        //若父分录不是起始条件分录，但子分录是起始条件分录，判断子分录index是否在子分录匹配index集合里
                        if(startConditionEntry.equals(parentEntryNumber)){
                            // The break drops every child of this parent row, so the row gets no
                            // key in entryIdMap. Parent rows with no children get no key either.
                            if(!matchStartConditionEntryIndexList.contains(parentIndex)){
                                //跳出当前父分录行的子分录循环
                                break;
                            }
                        }else {
                            if(startConditionEntry.equals(subEntryNumber)){
                                // Compared with the child's index within its own parent row, not
                                // with a merged index.
                                if(!matchStartConditionEntryIndexList.contains(subIndex)){
                                    continue;
                                }
                            }
                        }
                    }
                    relationDTO.addEntryIdMap(parentIndex, subIndex);
                }
            }


        } else {
            // Here the entries are siblings or unrelated. A child entry is merged across all its
            // parent rows, so its index runs through the whole bill and parentEntryIndexMap gives
            // the parent row of each merged index. A top-level entry is used as it is.
            relationDTO.setEntryFlag(firstEntryNumber);
            relationDTO.setTargetEntryFlag(secondEntryNumber);
            //如果该分录是子分录，整理父分录维度的数据集合，父分录维度的子分录数据集合
            DynamicObjectCollection firstEntry = null;
            DynamicObjectCollection secondEntry = null;
            //判断当前分录是否是子分录，是则汇总各父分录行下的子分录数据，否则直接取值
            if (allEntities.get(firstEntryNumber) instanceof SubEntryType) {
                String fieldParentName = allEntities.get(firstEntryNumber).getParent().getName();
                firstEntry = relationDTO.gatherSubEntryData(srcBillObj, fieldParentName, firstEntryNumber, firstEntry);
            } else {
                firstEntry = srcBillObj.getDynamicObjectCollection(firstEntryNumber);
            }

            if (allEntities.get(secondEntryNumber) instanceof SubEntryType) {
                String valueParentName = allEntities.get(secondEntryNumber).getParent().getName();
                secondEntry = relationDTO.gatherSubEntryData(srcBillObj, valueParentName, secondEntryNumber, secondEntry);
            } else {
                secondEntry = srcBillObj.getDynamicObjectCollection(secondEntryNumber);
            }

            relationDTO.addEntryCollectionMap(firstEntryNumber, firstEntry);
            relationDTO.addEntryCollectionMap(secondEntryNumber, secondEntry);

            Map<String, String> subParentEntryMap = relationDTO.getSubParentEntryMap();
            Map<String, Map<Integer, Integer>> parentEntryIndexMap = relationDTO.getParentEntryIndexMap();
            // gatherSubEntryData returns null when the parent entry has no rows, and in that case
            // no pairs are made.
            if(firstEntry != null && secondEntry != null){
                //按顺序生成分录的索引关系
                for (int firstIndex = 0; firstIndex < firstEntry.size(); firstIndex++) {
                    // Every combination of rows is paired, subject to the start-condition filter.
                    // For example, 3 first rows and 2 second rows give 6 pairs; with the first
                    // entry as the start entry and a matched list of [1], only (1,0) and (1,1)
                    // remain.
                    for (int secondIndex = 0; secondIndex < secondEntry.size(); secondIndex++) {
                        if(startConditionEntry != null && !matchStartConditionEntryIndexList.isEmpty()){
                            //判断当分录或其父分录是起始条件分录，依据起始分录匹配的分录行生成索引
                            if(startConditionEntry.equals(firstEntryNumber)){
                                // Both checks for the first entry end with break, which skips all
                                // second rows for this first row.
                                if(!matchStartConditionEntryIndexList.contains(firstIndex)){
                                    //跳过当前第一个分录行
                                    break;
                                }
                            }else if(startConditionEntry.equals(subParentEntryMap.get(firstEntryNumber))
                                    && parentEntryIndexMap.get(firstEntryNumber) != null){
                                // For a merged child whose parent is the start entry, the parent
                                // row of the merged index is tested. subParentEntryMap has no name
                                // for a top-level entry, so a top-level entry never reaches this
                                // test.
                                if(!matchStartConditionEntryIndexList.contains(parentEntryIndexMap.get(firstEntryNumber).get(firstIndex))){
                                    //跳过当前第一个分录行
                                    break;
                                }
                            }
                            // The same two checks for the second entry use continue, which skips
                            // only this one pair.
                            if(startConditionEntry.equals(secondEntryNumber)){
                                if(!matchStartConditionEntryIndexList.contains(secondIndex)){
                                    continue;
                                }
                            }else if(startConditionEntry.equals(subParentEntryMap.get(secondEntryNumber))
                                    && parentEntryIndexMap.get(secondEntryNumber) != null){
                                if(!matchStartConditionEntryIndexList.contains(parentEntryIndexMap.get(secondEntryNumber).get(secondIndex))){
                                    continue;
                                }
                            }
                        }
                        relationDTO.addEntryIdMap(firstIndex, secondIndex);
                    }
                }
            }

        }
        return relationDTO;
    }



    /**
     * Builds one script that tries the rules in list order. Each rule with a condition becomes an
     * if block that sets __MatchRuleIndex__ to the rule's position, optionally sets
     * __OneVoteVeto__, and returns the rule's percent, so the first true condition wins. Example:
     * A(x>1, 20), B(no condition, 5), C(y<0, 30) give blocks for indices 0 and 2, then the
     * fallback "__MatchRuleIndex__=1; return 5;".
     */
    public static String buildScript(List<DecisionRule> ruleList) {

        // A null list gives an empty script, and executeRule then finds no matched rule.
        if (ruleList == null) {
            return "";
        }
        //定义脚本
        StringBuilder scriptBuilder = new StringBuilder();
        int defaultScore = -1;
        int defaultRuleIndex = -1;
        int ruleIndex = -1;
        for (DecisionRule rule : ruleList) {
            // Incremented before a rule may be skipped, so each index stays equal to the rule's
            // list position.
            ruleIndex++;
            String expr = NoEntryRowRelation.buildExpr(rule.getRule());
            if (StringUtils.isEmpty(expr)) {
                // Only the first condition-less rule with a non-negative percent becomes the
                // fallback; a negative percent leaves the slot open for a later rule.
                if (defaultScore < 0) {
                    defaultScore = rule.getDeductionGradePercent();
                    defaultRuleIndex = ruleIndex;
                }
                continue;
            }

            String preScript = String.format("__MatchRuleIndex__=%d;", ruleIndex);
            if (rule.isCheckVote()) {
                preScript += "__OneVoteVeto__=\"true\";";
            }
            // The space after return in this template is the one that the space-stripping in
            // checkExecute keeps.
            String ifStm = String.format("if (%s) {\n  %s return %d;\n}\n", expr, preScript, rule.getDeductionGradePercent());
            scriptBuilder.append(ifStm);
        }

        // Without a fallback, the script sets no __MatchRuleIndex__ when every condition is false.
        if (defaultScore >= 0) {
            scriptBuilder.append("__MatchRuleIndex__=").append(defaultRuleIndex).append(";\n");
            scriptBuilder.append("return ").append(defaultScore).append(';');
        }

        return scriptBuilder.toString();
    }

    public static String buildExpr(IDICondition condition) {
        // A missing condition counts as empty, which buildScript treats as a fallback rule.
        if (condition == null) {
            return "";
        }
        return condition.getScript();
    }

}
