/*
 * Result of checking one invoice image: identity fields, an overall pass flag, per-rule results,
 * and groups of duplicate and consecutive-number invoices. The duplicate list is created on first
 * use and then kept. The consecutive-number map is kept only once addContinuousListMap or its
 * setter stores one.
 */
package kd.data.idi.data;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class InvoiceImageResult {

	/**
	 * 发票号
	 */
	private String invoiceNo;

	/**
	 * 发票类型
	 */
	private String invoiceType;

	/**
	 * 影像编号
	 */
	private String imageNo;

	/**
	 * 发票所在的页码
	 */
	private String imagePage;

	/**
	 * 规则是否通过
	 */
	private boolean isPass;

	/**
	 * 所有的规则执行结果
	 */
	private List<InvoiceImageRuleResult> ruleResults;
	

	/**
	 * 重复的列表
	 */
	private List<List<String>> duplicatedList;


	/**
	 * 连号列表
	 */
	private Map<Long, List<String>> continuousListMap;

	/**
	 * Primitive long, so it reads 0 until set.
	 */
	private long invoiceId;

	public String getInvoiceNo() {
		return invoiceNo;
	}

	public void setInvoiceNo(String invoiceNo) {
		this.invoiceNo = invoiceNo;
	}

	public String getInvoiceType() {
		return invoiceType;
	}

	public void setInvoiceType(String invoiceType) {
		this.invoiceType = invoiceType;
	}

	public String getImageNo() {
		return imageNo;
	}

	public void setImageNo(String imageNo) {
		this.imageNo = imageNo;
	}

	public boolean isPass() {
		return isPass;
	}

	public void setPass(boolean pass) {
		isPass = pass;
	}

	public List<InvoiceImageRuleResult> getRuleResults() {
		return ruleResults;
	}

	public void setRuleResults(List<InvoiceImageRuleResult> ruleResults) {
		this.ruleResults = ruleResults;
	}

	public void setImagePage(String imagePage) {
		this.imagePage = imagePage;
	}

	public String getImagePage() {
		return imagePage;
	}

	public void setDuplicatedList(List<List<String>> duplicatedList) {
		this.duplicatedList = duplicatedList;
	}

	/**
	 * 为空时初始化，多次调用返回同一个列表
	 */
	public List<List<String>> getDuplicatedList() {
		// Creates and stores the list on first call, so later calls and addDuplicatedList share
		// the same instance.
		if (this.duplicatedList == null)
			this.duplicatedList = new ArrayList<>();
		return duplicatedList;
	}

	/**
	 * Appends the given groups to the existing list rather than replacing it. A null argument
	 * makes addAll throw.
	 */
	public void addDuplicatedList(List<List<String>> duplicatedList) {
		if (this.duplicatedList == null)
			this.duplicatedList = new ArrayList<>();
		this.duplicatedList.addAll(duplicatedList);
	}

	/**
	 * When the field is null, this returns a new empty map that is not stored. Entries put into
	 * that map are lost and the next call returns another empty map; use addContinuousListMap to
	 * keep entries.
	 */
	public Map<Long, List<String>> getContinuousListMap() {
		return continuousListMap != null ? continuousListMap : new HashMap<Long, List<String>>(8);
	}

	public void setContinuousListMap(Map<Long, List<String>> continuousListMap) {
		this.continuousListMap = continuousListMap;
	}

	/**
	 * Merges with putAll, so a key already present is overwritten by the incoming list. Example:
	 * {1:[A]} merged with {1:[B],2:[C]} gives {1:[B],2:[C]}.
	 */
	public void addContinuousListMap(Map<Long, List<String>> continuousListMap) {
		if (this.continuousListMap == null)
			this.continuousListMap = new HashMap<Long, List<String>>(8);

		this.continuousListMap.putAll(continuousListMap);

	}

	public long getInvoiceId() {
		return invoiceId;
	}

	/**
	 * Overwrites the id; there is no check for 0 or negative values.
	 */
	public void setInvoiceId(long invoiceId) {
		this.invoiceId = invoiceId;
	}
}
