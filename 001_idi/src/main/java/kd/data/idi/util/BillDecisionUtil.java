/*
 * Filters the check results of each linked bill whose matched rule has "show all entry check true"
 * set. It groups the rule's check results by entry row on the grouping entry's side and keeps only
 * the groups whose size equals the number of related rows in the relation DTO. Failing groups have
 * their deduct percents negated on the shared DeductionGrade. A linked bill whose groups all fail
 * is dropped from linkUpBillResults. Otherwise ruleBillMap is overwritten with only the passing
 * results, so both arguments are changed in place.
 */
package kd.data.idi.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.util.StringUtils;
import kd.data.idi.data.DecisionRule;
import kd.data.idi.data.LinkUpBillResult;
import kd.data.idi.engine.BillCheckResult;
import kd.data.idi.engine.DeductionGrade;
import kd.data.idi.engine.customrule.EntryRowRelationDTO;

public class BillDecisionUtil {

	/**
	 * <pre>
	 *    处理【显示所有分录结果为是】规则
	 * <pre>
	 * 
	 * @param relationDTO              分录关联关系
	 * @param linkUpBillResults        匹配的单据
	 * @param ruleBillMap              需要命中的规则单据
	 * @param ruleList                 规则列表
	 * @param firstEntryNumber         作为分组依据的分录标识
	 * @param deductionGrade           扣分
	 */
	public static void processShowAllEntryCheckTrue(EntryRowRelationDTO relationDTO,
			List<LinkUpBillResult> linkUpBillResults, Map<Integer, List<BillCheckResult>> ruleBillMap,
			List<DecisionRule> ruleList, String firstEntryNumber, DeductionGrade deductionGrade) {

		// Removals are collected here and applied after the loop, since removing from
		// linkUpBillResults while iterating it would throw ConcurrentModificationException.
		List<LinkUpBillResult> removeList = new ArrayList<>(linkUpBillResults.size());
		LinkedHashMap<Integer, Set<Integer>> matchIndexMap = relationDTO.getEntryIdMap();

		for (LinkUpBillResult linkUpBillResult : linkUpBillResults) {
			int ruleIndex = linkUpBillResult.getMatchRule();

			// A negative match rule index means no rule matched, so the result is left as it is.
			if (ruleIndex < 0) {
				continue;
			}

			DecisionRule decisionRule = ruleList.get(ruleIndex);
			if (!decisionRule.isShowAllEntryCheckTrue()) {
				// 只有勾选的才会进行判定
				continue;
			}

			List<BillCheckResult> billCheckResults = ruleBillMap.get(ruleIndex);
			if (billCheckResults.isEmpty()) {
				continue;
			}

			Map<Integer, List<BillCheckResult>> classifyMap = new HashMap<>(10);

			int errorGroupCount = 0;

			List<BillCheckResult> showBillCheckResults = new ArrayList<>(billCheckResults.size());

			for (BillCheckResult billCheckResult : billCheckResults) {
				// The first result without both entry names ends grouping for this rule, and
				// results after it are not grouped. If it is the very first result, classifyMap
				// stays empty, errorGroupCount 0 equals size 0, and the linked bill is removed.
				if (StringUtils.isEmpty(billCheckResult.getSrcEntryName())
						|| StringUtils.isEmpty(billCheckResult.getLinkEntryName())) {
					// 单据主体进行核对数据
					break;
				}

				Integer srcEntryIndex = null;

				// 取并入的分录原始侧
				if (firstEntryNumber.equals(billCheckResult.getSrcEntryName())) {
					// 原始数据侧
					srcEntryIndex = billCheckResult.getSrcEntryIndex();
				} else {
					srcEntryIndex = billCheckResult.getLinkEntryIndex();
				}

				// Results are bucketed by the row index on the grouping entry's side, whichever of
				// source or link side that entry is on.
				List<BillCheckResult> linkEntryList = classifyMap.computeIfAbsent(srcEntryIndex,
						key -> new ArrayList<>(10));
				linkEntryList.add(billCheckResult);

			}

			for (Map.Entry<Integer, List<BillCheckResult>> entry : classifyMap.entrySet()) {
				Integer srcIndex = entry.getKey();

				// Example with the grouping entry as the source flag: if source row 3 maps to {5,
				// 7} in matchIndexMap, its group passes only with exactly 2 results. With the
				// grouping entry as the target flag, each group must hold as many results as
				// matchIndexMap has keys.
				if ((firstEntryNumber.equals(relationDTO.getEntryFlag()) && matchIndexMap.get(srcIndex) != null
						&& matchIndexMap.get(srcIndex).size() == entry.getValue().size())
						|| (firstEntryNumber.equals(relationDTO.getTargetEntryFlag())
								&& matchIndexMap.size() == entry.getValue().size())) {
					showBillCheckResults.addAll(entry.getValue());
				} else {
					for (BillCheckResult billCheckResult : entry.getValue()) {
						deductionGrade.deductNegate(billCheckResult.getDeductPercent());
					}
					errorGroupCount++;
				}
			}

			// The bill is removed only when every group failed; otherwise the rule keeps just the
			// passing groups' results.
			if (errorGroupCount == classifyMap.size()) {
				removeList.add(linkUpBillResult);
			} else {
				ruleBillMap.put(ruleIndex, showBillCheckResults);
			}
		}

		linkUpBillResults.removeAll(removeList);
	}

}
