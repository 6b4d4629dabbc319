package kd.data.idi.formplugin;

import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * 仪表盘轻分析设计表单插件
 */
public class IDIDashboardQingDesignFormPlugin extends AbstractFormPlugin {
	
}
