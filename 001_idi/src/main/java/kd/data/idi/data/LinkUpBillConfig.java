/*
 * Configuration for checking a linked bill: whether to check that it exists or to check its
 * content, the relation to follow, optional match and cross-entry conditions, texts for the exists
 * and not-exists cases, graded deductions and an alarm flag for when the target exists. Its
 * extractProperties collects properties from both conditions, including fields compared for
 * equality in their filter conditions.
 */
package kd.data.idi.data;

import java.util.List;
import java.util.Set;

public class LinkUpBillConfig {

	/**
	 * 检查类型
	 */
	private CheckType checkType;
	
	/**
	 * 关联的实体
	 */
	private Relation relation;
	
	/**
	 * 跨实体条件，可为空
	 */
	private IDICondition crossEntryRule;
	
	/**
	 * 匹配条件，可为空
	 */
	private IDICondition matchCondition;
	
	/**
	 * 目标存在时显示的文案
	 */
	private String targetExistWords;
	
	/**
	 * 目标不存在时显示的文案
	 */
	private String targetNotExistWords;
	
	/**
	 * Graded deduction settings kept for callers; no code here reads them.
	 */
	private List<DeductionGradeConfig> deductionGradeConfigList;
	
	/**
	 * 存在目标是否报警
	 */
	private boolean exitAlarm;

	public Relation getRelation() {
		return relation;
	}

	public void setRelation(Relation relation) {
		this.relation = relation;
	}

	public CheckType getCheckType() {
		return checkType;
	}

	public void setCheckType(CheckType checkType) {
		this.checkType = checkType;
	}

	public IDICondition getCrossEntryRule() {
		return crossEntryRule;
	}

	public void setCrossEntryRule(IDICondition crossEntryRule) {
		this.crossEntryRule = crossEntryRule;
	}

	public IDICondition getMatchCondition() {
		return matchCondition;
	}

	public void setMatchCondition(IDICondition matchCondition) {
		this.matchCondition = matchCondition;
	}

	public String getTargetExistWords() {
		return targetExistWords;
	}

	public void setTargetExistWords(String targetExistWords) {
		this.targetExistWords = targetExistWords;
	}

	public String getTargetNotExistWords() {
		return targetNotExistWords;
	}

	public void setTargetNotExistWords(String targetNotExistWords) {
		this.targetNotExistWords = targetNotExistWords;
	}

	public List<DeductionGradeConfig> getDeductionGradeConfigList() {
		return deductionGradeConfigList;
	}

	public void setDeductionGradeConfigList(List<DeductionGradeConfig> deductionGradeConfigList) {
		this.deductionGradeConfigList = deductionGradeConfigList;
	}

	/**
	 * Plain stored flag, false by default.
	 */
	public boolean isExitAlarm() {
		return exitAlarm;
	}

	public void setExitAlarm(boolean exitAlarm) {
		this.exitAlarm = exitAlarm;
	}

	/**
	 * Distinguishes the two link checks by a string code that is identical to each constant's
	 * name.
	 */
	public enum CheckType {

		/**
		 * 检查单据是否存在
		 */
		CheckBillExists("CheckBillExists"),
		
		/**
		 * 检查单据内容
		 */
		CheckBillContent("CheckBillContent");

		/**
		 * String code matched by convertFromMatchType.
		 */
		private String type;

		CheckType(String type) {
			this.type = type;
		}

		public String getType() {
			return type;
		}

		/**
		 * Returns the constant whose code equals type exactly, so the match is case-sensitive. It
		 * returns null for a null or unknown string. Example: "CheckBillContent" returns
		 * CheckBillContent, while "checkbillcontent" returns null.
		 */
		public static CheckType convertFromMatchType(String type) {
			if (type != null) {
				for (CheckType e : values()) {
					if (type.equals(e.type)) {
						return e;
					}
				}
			}
			return null;
		}

	}
	
	/**
	 * Handles the match condition and the cross-entry rule in the same way: each non-null
	 * condition adds its own properties, then the equality fields of its filter condition. A null
	 * condition is skipped.
	 */
	public void extractProperties(Set<String> varSet, String sourceEntityType, String[] billTypes) {
		if (this.getMatchCondition() != null) {
			this.getMatchCondition().extractProperties(varSet, sourceEntityType, billTypes);
			// Second pass over the same condition's filter, collecting the fields used in equality
			// comparisons, which the first call may not cover.
			IDICondition.extractFieldEqualProperties(varSet, this.getMatchCondition().getFilterCondition());
		}
		IDICondition condition = this.getCrossEntryRule();
		if (condition != null) {
			condition.extractProperties(varSet, sourceEntityType, billTypes);
			IDICondition.extractFieldEqualProperties(varSet, condition.getFilterCondition());
		}
	}

}
