/*
 * Evaluates a keyword decision for the current bill. It may first run a start-condition script,
 * then scans each configured field for keywords taken from keyword libraries. canStart either
 * evaluates the script once or, when the script touches one entry, runs it per row and fills a set
 * of matching row indexes. execute then scans only those rows when an item lies in that same
 * entry. Any hit gives status "alarming" with hover texts naming the field and row and a deduction
 * of 100. No hits give "green" with 0, and an unmet start condition gives "empty".
 */
package kd.data.idi.engine;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.bos.util.StringUtils;
import kd.data.idi.data.Decision;
import kd.data.idi.data.DecisionFrontEndResult;
import kd.data.idi.data.DecisionResult;
import kd.data.idi.data.HoverContent;
import kd.data.idi.data.IDICondition;
import kd.data.idi.data.KeywordConfig;
import kd.data.idi.data.KeywordConfigItem;
import kd.data.idi.data.SchemaContext;
import kd.data.idi.engine.ai.service.IKeywordDetect;
import kd.data.idi.util.Pair;

/**
 * 关键字决策执行器
 *
 */
public class KeywordDecisionExecutor implements DecisionExecutor {

    /**
     * 规则执行
     *
     * @param context  上下文
     * @param decision 决策
     * @return 决策执行结果
     */
    @Override
    public DecisionResult execute(SchemaContext context, Decision decision) {

        // Without a keyword configuration the decision does not apply, and null is returned
        // instead of a result.
        if (decision.getKeywordConfig() == null) {
            return null;
        }

        // 执行关键字规则
        KeywordConfig keywordConfig = decision.getKeywordConfig();
        // 当前单据对象
        DynamicObject billObj = ExecutorHelper.getSelfBill(context);
        // 最终得到的结果要对应到此扣分系数
        DeductionGrade deductionGrade = new DeductionGrade(context);

        // 判断关键字规则是否满足启动条件
        IDICondition startCondition = keywordConfig.getStartCondition();

        // 存储满足启动条件的行号
        Set<Integer> matchStartConditionEntryIndexSet = new HashSet<>(10);
        // 启动条件的分录处理
        String entryName = "";
        // A missing or empty script skips the check, leaving entryName empty so no row filtering
        // happens later.
        if (startCondition != null && StringUtils.isNotEmpty(startCondition.getScript())) {
            Pair<Boolean, String> startConditionPair = canStart(startCondition, billObj, matchStartConditionEntryIndexSet);
            // An unmet start condition ends the decision as "empty" with a zero deduction, and no
            // field is scanned.
            if (!startConditionPair.getKey()) {
                // 不满足启动条件
                DecisionResult result = new DecisionResult();
                result.setStatus("empty");
                deductionGrade.deduct(0);
                result.setDeductPercent(deductionGrade.getValue());
                result.setDecision(decision);
                result.setShowText(String.format(ResManager.loadKDString("%s : 启动条件不满足", "GeneralLedgerExecutor_7", "data-idi-core"),
                        decision.getName()));
                return result;
            }
            // Name of the entry the start condition ran over, or "" when the script was evaluated
            // once. Items are compared against it by the prefix of their property path.
            entryName = startConditionPair.getValue();
        }

        // Gathers one hover pair per value with a hit: the location text and the matched keywords.
        DecisionFrontEndResult frontEndResult = new DecisionFrontEndResult();
        // 记录检测出关键字的次数 0 未检测出  大于0 检测出了关键字 都用决策中的，差错提示文案显示；
        int detectCount = 0;
        for (KeywordConfigItem item : keywordConfig.getItems()) {
            String fieldName = item.getPropertyName();
            // The shape of the value picks the branch below: a Map of entry row to sub-entry
            // values, a List of per-row values, or a single header value.
            ExecutorHelper.ValueAndName valueAndName = ExecutorHelper.getValueAndNameByName(billObj, item.getPropertyName(), true, true);
            Object value = valueAndName.getValue();
            String name = valueAndName.getName();
            // 考虑关键字条件的违规字段是否为分录
            if (value instanceof Map) {
                Map<Integer, List<Object>> subDataMap = (Map<Integer, List<Object>>) value;
                if (subDataMap == null || subDataMap.isEmpty()) {
                    continue;
                }

                // The entry name is the part of the property path before the first dot, so
                // "entry.subentry.field" gives "entry".
                String fieldEntryName = fieldName.split("\\.")[0];
                List<String> keywordList = getKewords(item.getKeywordLibraryIds());

                Set<Map.Entry<Integer, List<Object>>> subDataSet = subDataMap.entrySet();
                for (Map.Entry<Integer, List<Object>> integerListEntry : subDataSet) {
                    int entryIndex = integerListEntry.getKey();
                    // 建立启动条件的违规分录与关键字违规类型的分录有关联
                    if (fieldEntryName.equals(entryName) && !matchStartConditionEntryIndexSet.contains(entryIndex)) {
                        // 跳过不满足启动条件的行
                        continue;
                    }
                    List<Object> valueList = integerListEntry.getValue();
                    if (CollectionUtils.isNotEmpty(valueList)) {
                        // index counts every sub-entry value, nulls included, so the shown sub-row
                        // number matches the value's position.
                        int index = 0;
                        for (Object valueObj : valueList) {
                            if (valueObj != null) {
                                // Each non-empty result adds one to detectCount, however many
                                // keywords matched in it.
                                List<String> result = IKeywordDetect.getInstance().detect(valueObj.toString(), item.getItemId(), keywordList);
                                if (!result.isEmpty()) {
                                    detectCount++;
                                    StringBuilder keywords = new StringBuilder();
                                    for (String keyword : result) {
                                        // Matched keywords are joined with trailing semicolons, so
                                        // a and b give "a;b;".
                                        keywords.append(keyword).append(';');
                                    }
                                    String s1 = name;
                                    s1 += " " + String.format(
                                            ResManager.loadKDString("第%1$d行分录下第%2$d行子分录", "KeywordDecisionExecutor_1", "data-idi-core"),
                                            entryIndex + 1, index + 1);
                                    frontEndResult.addHoverContent(HoverContent.createText(s1), HoverContent.createText(keywords.toString()));
                                }
                            }
                            index++;
                        }

                    }
                }
                // 表头或者表体的值
            } else {
                List<String> values = new ArrayList<>();
                boolean isSameEntry = false;
                if (value instanceof List) {
                    List objs = (List) value;
                    for (Object val : objs) {
                        values.add(val == null ? "" : val.toString());
                    }

                    String fieldEntryName = fieldName.split("\\.")[0];
                    isSameEntry = fieldEntryName.equals(entryName);
                } else {
                    // A null header value stays null and is skipped by the isEmpty check below.
                    String valueStr = value != null ? value.toString() : (String)value;
                    values.add(valueStr);
                }

                int index = 0;
                List<String> keywordList = getKewords(item.getKeywordLibraryIds());
                for (String valueStr : values) {
                    // 表达 当前字段是分录且不在启动条件满足的行里
                    if (isSameEntry && !matchStartConditionEntryIndexSet.contains(index)) {
                        // index still advances for skipped rows to stay aligned with row
                        // positions. With a matched set of {1}, rows 0 and 2 are skipped and only
                        // row 1 is scanned.
                        index++;
                        continue;
                    }

                    if (!StringUtils.isEmpty(valueStr)) {
                        List<String> result = IKeywordDetect.getInstance().detect(valueStr, item.getItemId(), keywordList);
                        if (!result.isEmpty()) {
                            detectCount++;
                            StringBuilder keywords = new StringBuilder();
                            for (String keyword : result) {
                                keywords.append(keyword).append(';');
                            }
                            String s1 = name;
                            // The row number is added only when there are several values, so a
                            // single value such as a header field shows just the field name.
                            if (values.size() > 1) {
                                s1 += " " + String.format(ResManager.loadKDString("第%d行", "KeywordDecisionExecutor_0", "data-idi-core"), index + 1);
                            }
                            frontEndResult.addHoverContent(HoverContent.createText(s1), HoverContent.createText(keywords.toString()));
                        }
                    }
                    index++;
                }
            }

        }

        DecisionResult result = new DecisionResult();
        result.setDecision(decision);
        // One hit anywhere is enough for the full deduction of 100. The configured detected or
        // not-detected text becomes the show text, and the hover pairs are attached only on a hit.
        if (detectCount > 0) {
            result.setShowText(keywordConfig.getDetectedText());
            result.setStatus("alarming");
            result.setFrontEndResult(frontEndResult);
            deductionGrade.deduct(100);
        } else {
            result.setShowText(keywordConfig.getNotDetectedText());
            result.setStatus("green");
            deductionGrade.deduct(0);
        }

        // The stored percentage is whatever DeductionGrade reports after the single deduct call
        // made on each path.
        result.setDeductPercent(deductionGrade.getValue());
        return result;
    }

    /**
     * 读取关键字库中的关键字，按"-"拆分并去重
     */
    public List<String> getKewords(List<Long> keywordLibraryIds) {
        Set<String> keywordSet = new HashSet<>();// 如果有重复关键词，则只取一个。优化：重复匹配
        // Duplicate library ids are collapsed before the in filter is built.
        Set<Long> idSet = new HashSet<>(keywordLibraryIds);
        QFilter filter = new QFilter("id", "in", idSet);
        try (DataSet dataSet = QueryServiceHelper.queryDataSet("kd.data.idi.engine.KeywordDecisionExecutor", "idi_keyword_library",
                "keyword", new QFilter[] { filter }, "id")) {
            for (Row row : dataSet) {
                String keywordStr = row.getString("keyword");
                if (StringUtils.isNotEmpty(keywordStr)) {
                    String[] keywordArr = keywordStr.split("\\-");
                    for (String kw : keywordArr) {
                        if (StringUtils.isNotEmpty(kw)) {
                            keywordSet.add(kw);
                        }
                    }
                }
            }
        }

        return new ArrayList<>(keywordSet);
    }

    /**
     * 启动条件判断
     *
     */
    private Pair<Boolean, String> canStart(IDICondition startCondition, DynamicObject billObj, Set<Integer> matchStartConditionEntryIndexSet) {
        String billType = billObj.getDynamicObjectType().getName();

        String script = startCondition.getScript();

        // 涉及的分录，这个涉及分录跟关键字的配置中的分录类似
        MainEntityType srcEntityType = EntityMetadataCache.getDataEntityType(billType);

        Set<String> propSet = ScriptUtils.getEntries(srcEntityType, script, new String[] { billType });

        // A script that touches more than one entry is rejected, because a single set of row
        // indexes can describe only one entry.
        if (propSet.size() > 1) {
            throw new KDBizException(ResManager.loadKDString("启动条件不支持跨源单的多个分录。", "LinkUpBillDecisionExecutor_12", "data-idi-core"));
        }

        Map<String, Object> ctx = new HashMap<>(1);
        // The script reaches the bill through the key billType + "_billObj".
        ctx.put(billType + "_billObj", billObj);

        ScriptLocaleFieldHandler scriptLocaleFieldHandler = new ScriptLocaleFieldHandler();
        // Locale fields are rewritten first, so both the per-row and the single evaluation use the
        // localized script.
        String localeScript = scriptLocaleFieldHandler.processLocaleField(script, new String[] { billType }, billObj);

        // 启动条件只涉及一个分录时，逐行判断并记录满足条件的行号
        if (propSet.size() == 1) {
            String startConditionEntry = propSet.iterator().next();
            int sourceEntrySize = billObj.getDynamicObjectCollection(startConditionEntry).size();
            ctx.put("rowSize", sourceEntrySize);
            ctx.put("__matchEntryIndexSet__", matchStartConditionEntryIndexSet);
            // Entry references are rewritten to be indexed by the loop variable i. The result is
            // wrapped in an if that adds i to the caller's set, inside a loop over rowSize rows.
            // With three rows where rows 0 and 2 match, the set ends as {0, 2}, and execute reads
            // it directly.
            String entryScript = ScriptUtils.supportEntryPropertyStringIndex(srcEntityType, localeScript, "i");
            String ifStem = "if(%s){\n" + "  __matchEntryIndexSet__.add(i);\n" + "}";

            String ifScript = String.format(ifStem, entryScript);

            String forStem = "for(var i=0; i<rowSize; i++){\n%s}";

            String forScript = String.format(forStem, ifScript);
            ScriptFormIdHandler.runScript(billType, null, ctx, forScript);

            // The condition counts as met when at least one row matched.
            boolean matchData = !matchStartConditionEntryIndexSet.isEmpty();
            return new Pair<>(matchData, startConditionEntry);
        }

        // When the script touches no entry, it is evaluated once as a boolean, and the empty entry
        // name turns off row filtering in execute.
        Boolean matchData = (Boolean)ScriptFormIdHandler.runScript(billType, null, ctx, localeScript);

        return new Pair<>(matchData, "");
    }
}
