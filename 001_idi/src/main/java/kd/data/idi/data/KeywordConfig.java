/*
 * Keyword detection settings: a list of keyword items, texts for the detected and not-detected
 * cases, and an optional start condition. Its extractProperties collects the bill property names
 * the items and the start condition refer to.
 */
package kd.data.idi.data;

import java.util.List;
import java.util.Set;

import kd.bos.util.StringUtils;

/**
 * 关键字检测配置
 */
public class KeywordConfig {

	/**
	 * 关键字配置项
	 */
	private List<KeywordConfigItem> items;
	
	/**
	 * 检测到关键字后显示的文案
	 */
	private String detectedText;
	
	/**
	 * 未检测到关键字后显示的文案
	 */
	private String notDetectedText;
	
	/**
	 * 过滤条件，可选
	 */
	private IDICondition startCondition;

	public List<KeywordConfigItem> getItems() {
		return items;
	}

	public void setItems(List<KeywordConfigItem> items) {
		this.items = items;
	}

	public String getDetectedText() {
		return detectedText;
	}

	public void setDetectedText(String detectedText) {
		this.detectedText = detectedText;
	}

	public String getNotDetectedText() {
		return notDetectedText;
	}

	public void setNotDetectedText(String notDetectedText) {
		this.notDetectedText = notDetectedText;
	}

	public IDICondition getStartCondition() {
		return startCondition;
	}

	public void setStartCondition(IDICondition startCondition) {
		this.startCondition = startCondition;
	}
	
	/**
	 * Adds each item's property name and the start condition's properties to varSet. It tolerates
	 * a null item list and a null start condition.
	 */
	public void extractProperties(Set<String> varSet, String billType) {
		if (this.getItems() != null) {
			for (KeywordConfigItem item : this.getItems()) {
				// Only names that pass StringUtils.isNotEmpty are added, so items without a
				// property name contribute nothing.
				if (StringUtils.isNotEmpty(item.getPropertyName())) {
					varSet.add(item.getPropertyName());
				}
			}
		}
		if (this.getStartCondition() != null) {
			// As in InvoiceConfig, billType serves both as the entity type and as a one-element
			// bill type array.
			this.getStartCondition().extractProperties(varSet, billType, new String[] { billType });
		}
	}

}
