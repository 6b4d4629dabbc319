/*
 * Value row for one field mapping shown on hover over a data alert: the property name, the
 * property's name on the bill and the label to display. The constructor takes all three at once,
 * and each can be replaced later through its setter.
 */
package kd.data.idi.data.statistics;

/**
 * 数据预警 悬停查看的字段mapping内容
 *
 */
public class AlarmHoverSettingRow {
	/** 属性名 */
	private String propName;
	/** 单据属性名 */
	private String propDisplayName;
	/** 显示名 */
	private String displayName;

	public AlarmHoverSettingRow(String propName, String propDisplayName, String displayName) {
		this.propName = propName;
		this.propDisplayName = propDisplayName;
		this.displayName = displayName;
	}

	public String getPropName() {
		return propName;
	}

	public void setPropName(String propName) {
		this.propName = propName;
	}

	public String getPropDisplayName() {
		return propDisplayName;
	}

	public void setPropDisplayName(String propDisplayName) {
		this.propDisplayName = propDisplayName;
	}

	public String getDisplayName() {
		return displayName;
	}

	public void setDisplayName(String displayName) {
		this.displayName = displayName;
	}
}
