/*
 * Edits an invoice-check configuration in a form and hands the result back to the opening form as
 * one InvoiceConfig JSON string. On creation it parses the "detailConfig" parameter into several
 * parts: nine fixed check-item rows, a grid of custom check items, and header fields such as the
 * company field, the no-invoice tip, the start condition and the OCR invoice condition. All custom
 * items share one editing panel, and the page cache key "currow" records which grid row the panel
 * belongs to. The panel is written back into that row's JSON before another row is loaded or the
 * form is confirmed. Child dialogs open modally and their results return through closedCallBack,
 * keyed by action id. Confirming runs validate, then save, then returns the JSON and closes.
 */
package kd.data.idi.formplugin;

import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityTypeUtil;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.SubEntryType;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.OrgProp;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.metadata.treebuilder.FormTreeBuilder;
import kd.bos.metadata.treebuilder.PropTreeBuildOption;
import kd.bos.util.StringUtils;
import kd.data.idi.data.AnalysisMode;
import kd.data.idi.data.CustomInvoiceParam;
import kd.data.idi.data.DeductionGradeConfig;
import kd.data.idi.data.IDICondition;
import kd.data.idi.data.InvoiceCheckItemType;
import kd.data.idi.data.InvoiceConfig;
import kd.data.idi.data.InvoiceConfigCustom;
import kd.data.idi.data.InvoiceDecisionRule;
import kd.data.idi.util.IDIJSONUtils;

/**
 * Registers itself in initialize as the row-click listener of the custom item grid, so
 * entryRowClick drives the shared panel.
 */
public class IDIInvoiceFormPlugin extends AbstractFormPlugin implements RowClickEventListener, TreeNodeClickListener {

	/**
	 * Keys of controls, fields, custom parameters and operations on this form. Lookups by these
	 * keys find something only when they match the form's own keys.
	 */
	private static final String KEY_CONTROL_ITEMENTRY = "itementry";
	private static final String KEY_CONTROL_ADDITEM = "additem";
	private static final String KEY_CONTROL_OK = "btnok";
	private static final String KEY_CONTROL_PANEL = "configpanel";
	private static final String KEY_FIELD_COMPLETEDOFSTAMP = "iscompletedofstamp";
	private static final String KEY_FIELD_FROMDATE = "fromdate";
	private static final String KEY_FIELD_FROMDATEFIELD = "fromdatefield";
	private static final String KEY_FIELD_COMPANYFIELD = "companyfield";
	private static final String KEY_FIELD_INVOICETYPE_TXT = "invoicetype_txt";
	private static final String KEY_FIELD_CUSTOMCONFIGJSON = "customconfigjson";
	private static final String KEY_FIELD_INVOICETYPE = "invoicetype";
	private static final String KEY_FIELD_CHECKNAME = "checkname";
	private static final String KEY_PARAMETER_ENTITYNUMBER = "entitynumber";
	private static final String KEY_PARAMETER_DETAILCONFIG = "detailConfig";
	private static final String KEY_PARAMETER_ONLYHEADFIELD = "onlyheadfield";
	private static final String KEY_OPERATE_DELETEENTRY = "deleteentry";
	private static final String KEY_OPERATE_NEWRULEENTRY = "newruleentry";
	/**
	 * Custom parameter under which doClickRule sends the serialized field tree to the condition
	 * editor.
	 */
	private static final String CustParamKey_TreeNodes = "treenodes";
	private static final String Key_RULE = "rule";
	private static final String Key_RULE_JSON = "rulejson";
	private static final String Key_RULE_LIST = "rulelist";
	/**
	 * Condition editor form, opened for rule conditions, the OCR invoice condition and the start
	 * condition. Each opening passes the current JSON under "formula" and the entity to edit
	 * against under "entitynumber".
	 */
	private static final String FormId_IDI_CONDITION_EDIT = "idi_condition_edit";
	private static final String CustParamKey_FORMULA = "formula";
	/**
	 * Holds the same text as Key_RULE. Key_RULE is the value that doClickRule and closedCallBack
	 * use as the rule callback id.
	 */
	private static final String ActionId_RULE = "rule";
	private static final String Key_TITLE = "title";
	private static final String Key_SHOWWORDS = "showwords";
	private static final String Key_ISPASS = "ispass";
	private static final String Key_STATUS = "status";
	/**
	 * Display text of the OCR invoice condition. Clicking it opens the condition editor, and
	 * clearing it also clears the JSON kept under KEY_OCRINVOICEJSON.
	 */
	private static final String KEY_OCRINVOICECONDITION = "ocrinvoicecondition";
	private static final String KEY_OCRINVOICEJSON = "ocrinvoicejson";
	/**
	 * Close-callback action id for the OCR invoice condition editor.
	 */
	private static final String SET_OCR_INVOICE_CONDITION = "setOcrInvoiceCondition";
	/**
	 * Maps each invoice type value to its caption, read from the invoicetype combo. It labels
	 * custom item rows that have no check name, and it is rebuilt before each such use after
	 * creation.
	 */
	private Map<String, String> InvoiceTypeMap = null;
	/**
	 * Custom parameter from the opener. When it equals the NOSCORE mode type, ignoring case,
	 * deduction proportions are set to zero and their columns are hidden.
	 */
	private static final String Key_ANALYSIS_MODE = "analysis_mode";
	/**
	 * The first key is the label field shown for the general point-deduction configuration. The
	 * second is the field that holds that configuration as a JSON list of DeductionGradeConfig.
	 */
	private static final String POINT_DEDUCT_CONFIG = "point_deduct_config";
	private static final String POINT_DEDUCT_CONFIG_VALUE = "point_deduct_config_value";
	/**
	 * 发票检查项分录标识符
	 */
	private static final String PREPARE_ENTRYENTITY = "prepare_entryentity";
	/**
	 * 发票检查项-检查项名称列标识符
	 */
	private static final String CHECKITEM_NAME = "checkitem_name";
	/**
	 * 发票检查项-是否启用列标识符
	 */
	private static final String IS_ENABLE = "is_enable";
	/**
	 * 发票检查项-参数配置列标识符
	 */
	private static final String CHECKITEM_PARAMCONFIG = "checkitem_paramconfig";
	/**
	 * 发票检查项-参数配置值列标识符
	 */
	private static final String PARAMCONFIG_VALUE = "paramconfig_value";
	/**
	 * 检查项-扣分项-扣分占比列标识符
	 */
	private static final String POINTS_DEDUCT_PROPORTION = "points_deduct_proportion";

	/**
	 * Deduction proportion column of the rule list grid, one value per custom rule. The column
	 * above belongs to the fixed check rows.
	 */
	private static final String POINTS_DEDUCT_PROPORTION2 = "points_deduct_proportion2";
	/**
	 * 通用扣分配置标识符
	 */
	private static final String FORMID_IDI_GENERAL_POINT_DEDUCT = "general_point_deduct";
	/**
	 * 发票检查项-参数配置标识符
	 */
	private static final String FORMID_IDI_INVOICE_PARAMCONFIG = "idi_invoice_paramconfig";
	/**
	 * 连号范围标识符
	 */
	private static final String KEY_NUMBERRANGE = "numberrange";
	/**
	 * 无发票时提示语标识符
	 */
	private static final String KEY_FIELD_NOINVOICETIP = "noinvoicetip";
	/**
	 * 是否展示异常和命中所有正常信息
	 */
	private static final String KEY_SHOWALLCHECKTRUE = "showallchecktrue";
	
	//设置自定义发票审核数据结构信息
	private static final String KEY_USECUSTOMINVOICEPARAM = "usecustominvoiceparam";
	/**
	 * The label field shows a localized filled-in text. The JSON field holds the
	 * CustomInvoiceParam, which save parses only when the use flag is on.
	 */
	private static final String KEY_CUSTOMINVOICEPARAM = "custominvoiceparam";
	private static final String KEY_CUSTOMINVOICEPARAMJSON = "custominvoiceparamjson";
	/**
	 * Close-callback action id passed to IDIInvoiceCustomFormPlugin.openInvoiceCustomPage.
	 */
	private static final String ACTION_CUSTOMINVOICEPARAMACTION="setcustominvoiceparam";
	
	/**
	 * Start condition display text, its JSON copy kept in a separate field, and the callback
	 * action id of its editor.
	 */
	private static final String KEY_STARTCONDITION = "startcondition";
	private static final String KEY_STARTCONDITIONJSON_TAG = "startconditionjson_tag";
	private static final String ActionId_SET_START_CONDITION="setStartCondition";
	
	
	
	/**
	 * Registers this plugin for row clicks on the custom item grid.
	 */
	@Override
	public void initialize() {
		super.initialize();
		EntryGrid itemEntry = this.getView().getControl(KEY_CONTROL_ITEMENTRY);
		itemEntry.addRowClickListener(this);
	}

	/**
	 * Loads the incoming configuration into the form. The nine check rows are batch-created first,
	 * because the enable loop and the no-score handling below read and change those rows by index.
	 * Every value falls back to null or zero when "detailConfig" is absent or does not parse.
	 */
	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);

		this.getView().setVisible(false, KEY_FIELD_COMPLETEDOFSTAMP);
		FormShowParameter fsp = this.getView().getFormShowParameter();
		String entityNumber = getSourceEntityNumber();
		String detailConfig = (String) fsp.getCustomParam(KEY_PARAMETER_DETAILCONFIG);
		String onlyHeadField = (String) fsp.getCustomParam(KEY_PARAMETER_ONLYHEADFIELD);
		// A blank parameter means false. Otherwise Boolean.parseBoolean applies, so only a
		// case-insensitive "true" limits the columns to head fields.
		boolean isOnlyHeadField = StringUtils.isBlank(onlyHeadField) ? false : Boolean.parseBoolean(onlyHeadField);
		List<Map<String, Object>> cols = null;
		// Without a source entity, cols stays null. getNameByProperty then returns null for every
		// caption lookup, and the company combo keeps its own items.
		if (StringUtils.isNotEmpty(entityNumber)) {
			MainEntityType entityType = EntityMetadataCache.getDataEntityType(entityNumber);
			EntityTypeUtil helper = new EntityTypeUtil();
			cols = helper.getFilterColumns(entityType, isOnlyHeadField);
			this.initCompanyFieldCombo(entityType, isOnlyHeadField);
		}
		// The fixed check rows are created in one batch between beginInit and endInit, and
		// updateView then pushes them to the grid.
		AbstractFormDataModel absModel = (AbstractFormDataModel) this.getModel();
		absModel.beginInit();
		// 动态构建分录并填充数据
		TableValueSetter prepareTvs = new TableValueSetter();
		// Each row has five columns, in the order every addRow below supplies them: name, enabled
		// flag, shown parameter text, stored parameter value, deduction proportion.
		prepareTvs.addField(CHECKITEM_NAME);
		prepareTvs.addField(IS_ENABLE);
		prepareTvs.addField(CHECKITEM_PARAMCONFIG);
		prepareTvs.addField(PARAMCONFIG_VALUE);
		prepareTvs.addField(POINTS_DEDUCT_PROPORTION);
		// This is null when the parameter is empty or is not valid config JSON. Every row below
		// then gets a null enabled flag and a zero proportion.
		InvoiceConfig invoiceConfig = (InvoiceConfig) IDIJSONUtils.cast(detailConfig, InvoiceConfig.class);
		// The custom-parameter flag is loaded only when a config exists. The filled-in label is
		// set only when that flag is on.
		if(invoiceConfig != null){
			this.getModel().setValue(KEY_USECUSTOMINVOICEPARAM, invoiceConfig.isUseCustomInvoiceParam());
			if(invoiceConfig.isUseCustomInvoiceParam()){
				this.getModel().setValue(KEY_CUSTOMINVOICEPARAMJSON,IDIJSONUtils.toJsonString(invoiceConfig.getCustomInvoiceParam()));
				this.getModel().setValue(KEY_CUSTOMINVOICEPARAM, ResManager.loadKDString("已填写", "IDISchemaFormPlugin_14", "data-idi-formplugin", new Object[0]));
			}
		}

		// 获取分析模式参数
		String analysisMode = (String) getView().getFormShowParameter().getCustomParam(Key_ANALYSIS_MODE);
		// Decides the proportion for all nine rows: in no-score mode each row gets 0, whatever
		// percentages are stored.
		boolean isNoScore = AnalysisMode.NOSCORE.getType().equalsIgnoreCase(analysisMode);
		//	发票真伪
		prepareTvs.addRow(InvoiceCheckItemType.VERIFICATION_AUTHENTICITY.getDescription(),invoiceConfig == null ? null : invoiceConfig.isCertifiedOfInvoice(),"","", !isNoScore && invoiceConfig!=null? invoiceConfig.getCertifiedOfInvoiceDeductionGradePercent() : 0);
		//	发票重复使用
		prepareTvs.addRow(InvoiceCheckItemType.INVOICE_REUSABLE.getDescription(),invoiceConfig == null ? null : invoiceConfig.isDuplicate(),"","", !isNoScore && invoiceConfig!=null? invoiceConfig.getDuplicateDeductionGradePercent() : 0);
		//	发票抬头检查
		prepareTvs.addRow(InvoiceCheckItemType.INVOICE_TITLE_INSPECTION.getDescription(),invoiceConfig == null ? null : invoiceConfig.isCheckInvoiceHeader(),"","", !isNoScore && invoiceConfig!=null? invoiceConfig.getCheckInvoiceHeaderDeductionGradePercent() : 0);
		//购买方纳税人识别号
		prepareTvs.addRow(InvoiceCheckItemType.BUYER_TAX_IDENTIFICATION_NUMBER.getDescription(),invoiceConfig == null ? null : invoiceConfig.isBuyerTaxCode(),"","", !isNoScore && invoiceConfig!=null? invoiceConfig.getBuyerTaxCodeDeductionGradePercent() : 0);
		// 销售方信息完整
		prepareTvs.addRow(InvoiceCheckItemType.VENDOR_INFORMATION_COMPLETE.getDescription(),invoiceConfig == null ? null : invoiceConfig.isCompletedOfSalerInfo(),"","", !isNoScore && invoiceConfig!=null? invoiceConfig.getCompletedOfSalerInfoDeductionGradePercent() : 0);
		// 购买方信息完整
		prepareTvs.addRow(InvoiceCheckItemType.BUYER_INFORMATION_COMPLETE.getDescription(),invoiceConfig == null ? null : invoiceConfig.isCompletedOfBuyerInfo(),"","", !isNoScore && invoiceConfig!=null? invoiceConfig.getCompletedOfBuyerInfoDeductionGradePercent() : 0);
		// 发票金额足额检查
		prepareTvs.addRow(InvoiceCheckItemType.INVOICE_FULL_AMOUNT_INSPECTION.getDescription(),invoiceConfig == null ? null : invoiceConfig.isFullAmountOfAllInvoices(),
				invoiceConfig == null ? null : getNameByProperty(cols, invoiceConfig.getAmountFieldName()),
				invoiceConfig == null ? null : invoiceConfig.getAmountFieldName(),
				!isNoScore && invoiceConfig!=null? invoiceConfig.getFullAmountOfAllInvoicesDeductionGradePercent() : 0);
		// 是否跨年报销

		Map<String, Object> paramConfigValueMap = new HashMap<String,Object>(2);
		// Cross-year reimbursement keeps two settings, the request date field and the start date,
		// packed into one JSON map that becomes the row's stored parameter value.
		paramConfigValueMap.put(KEY_FIELD_FROMDATEFIELD, invoiceConfig == null ? null : invoiceConfig.getRequestDateField());
		paramConfigValueMap.put(KEY_FIELD_FROMDATE, invoiceConfig == null ? null : invoiceConfig.getFromDate());
		
		// This is row index 7. The stored value is null when both map entries are null, and
		// otherwise the map as JSON. For example, a map with only a date field gives a JSON object
		// whose fromdate is null. save and showCheckItemParamConfig read it back with the same two
		// keys.
		prepareTvs.addRow(InvoiceCheckItemType.CROSS_YEAR_REIMBURSEMENT.getDescription(),
				invoiceConfig == null ? null : invoiceConfig.isCrossOneYear(),
				invoiceConfig == null ? null : getNameByProperty(cols, invoiceConfig.getRequestDateField()),
				
				( paramConfigValueMap.get(KEY_FIELD_FROMDATEFIELD) == null && paramConfigValueMap.get(KEY_FIELD_FROMDATE) == null) ? null : 
					 IDIJSONUtils.toJsonString(paramConfigValueMap),//放入json字符串，通过配置传递日期和字段
					
				!isNoScore && invoiceConfig!=null? invoiceConfig.getCrossOneYearDeductionGradePercent() : 0);
		// 查询发票连号
		prepareTvs.addRow(InvoiceCheckItemType.CONTINUOUS_NUMBER.getDescription(),invoiceConfig == null ? null : invoiceConfig.isContinuousNumber(),
				(invoiceConfig != null && invoiceConfig.isContinuousNumber()) ?
						String.format(ResManager.loadKDString("连号范围：%s", "IDIInvoiceFormPlugin_12", "data-idi-formplugin", new Object[0]), invoiceConfig.getNumberRange()) : null,
				(invoiceConfig != null && invoiceConfig.isContinuousNumber()) ?
						String.valueOf(invoiceConfig.getNumberRange()) : null,
				!isNoScore && invoiceConfig!=null? invoiceConfig.getContinuousNumberGradePercent() : 0);
		// The rows are added in a fixed order that the rest of the class addresses by index. The
		// order is: 0 authenticity, 1 reuse, 2 title, 3 buyer tax number, 4 seller info, 5 buyer
		// info, 6 full amount (amount field), 7 cross year (date map), 8 continuous numbers
		// (range). Reordering the addRow calls would misdirect propertyChanged,
		// showCheckItemParamConfig, save and validate.
		absModel.batchCreateNewEntryRow(PREPARE_ENTRYENTITY, prepareTvs);
		absModel.endInit();
		this.getView().updateView(PREPARE_ENTRYENTITY);
		// 检查项为启用时，设置该行检查项-参数配置可编辑
		for (int k=0,j=9;k<j;k++){
			// Whether each row can be edited follows the enabled flag just loaded for that row.
			Boolean isEnable = (Boolean) this.getModel().getValue(IS_ENABLE, k);
			// Rows 0 to 5 take no parameters, so their parameter cell stays locked and only the
			// proportion follows the enabled flag. Rows 6 to 8 unlock both cells when enabled.
			if (k <= 5){
				getView().setEnable(false, k, CHECKITEM_PARAMCONFIG);
				getView().setEnable(isEnable, k, POINTS_DEDUCT_PROPORTION);
			}else {
				getView().setEnable(isEnable, k, CHECKITEM_PARAMCONFIG,POINTS_DEDUCT_PROPORTION);
			}
		}
		// 非评分模式下隐藏扣分占比列
		if (isNoScore) {
			// In no-score mode both proportion columns, the check-row one and the rule-list one,
			// are hidden and zeroed.
			getView().setVisible(false, POINTS_DEDUCT_PROPORTION, POINTS_DEDUCT_PROPORTION2);
			getModel().setValue(POINTS_DEDUCT_PROPORTION, 0);
			getModel().setValue(POINTS_DEDUCT_PROPORTION2, 0);
		}
		// Built here by reading the caption list from the invoicetype combo control; the custom
		// item rows below use it for their labels.
		this.InvoiceTypeMap = getInvoiceTypeCaption();
		if (invoiceConfig != null) {
			//未配置扣分点标题显示空
			List<DeductionGradeConfig> deductionGradeConfigList = invoiceConfig.getDeductionGradeConfigList();
			// The label and JSON are set only for a non-empty list, so an absent or empty list
			// leaves the label blank.
			if (null != deductionGradeConfigList && !deductionGradeConfigList.isEmpty())  {
				this.getModel().setValue(POINT_DEDUCT_CONFIG,
						ResManager.loadKDString("已填写", "IDIInvoiceFormPlugin_17", "data-idi-formplugin", new Object[0]));
				this.getModel().setValue(POINT_DEDUCT_CONFIG_VALUE, IDIJSONUtils.toJsonString(deductionGradeConfigList));
			}
			IDataModel model = this.getModel();
			// The display text comes straight from the stored condition's exprTran. The start
			// condition and rules are shown through getExprDesc instead.
			if (invoiceConfig.getIdiCondition() != null) {
				model.setValue(KEY_OCRINVOICECONDITION, invoiceConfig.getIdiCondition().getExprTran());
				model.setValue(KEY_OCRINVOICEJSON, IDIJSONUtils.toJsonString(invoiceConfig.getIdiCondition()));
			}
			model.setValue(KEY_FIELD_COMPANYFIELD, invoiceConfig.getCompanyFieldName());
			// An empty stored tip is replaced with the default no-invoice text, because validate
			// refuses an empty tip.
			if (StringUtils.isEmpty(invoiceConfig.getNoInvoiceTip())) {
				model.setValue(KEY_FIELD_NOINVOICETIP,
						ResManager.loadKDString("无发票信息", "IDIInvoiceFormPlugin_14", "data-idi-formplugin", new Object[0]));
			}else {
				model.setValue(KEY_FIELD_NOINVOICETIP, invoiceConfig.getNoInvoiceTip());
			}
			
			//载入启动条件
			IDICondition startCondition = invoiceConfig.getStartCondition();
			// The display text goes through getExprDesc, which prefers the condition's description
			// over its translated expression.
			if(startCondition != null){
				this.getModel().setValue(KEY_STARTCONDITIONJSON_TAG, IDIJSONUtils.toJsonString(startCondition));
				this.getModel().setValue(KEY_STARTCONDITION,String.format( ResManager.loadKDString("%s","IDISchemaFormPlugin_2", "data-idi-formplugin",new Object[0]), getExprDesc(startCondition)));
			}
			
			// Each custom item becomes one grid row holding its caption and its full JSON. The
			// panel, validate and save all work from the JSON column.
			List<InvoiceConfigCustom> itemList = invoiceConfig.getCustomList();
			if (itemList != null && !itemList.isEmpty()) {
				absModel = (AbstractFormDataModel) model;
				absModel.beginInit();
				TableValueSetter tvs = new TableValueSetter();
				tvs.addField(KEY_FIELD_INVOICETYPE_TXT);
				tvs.addField(KEY_FIELD_CUSTOMCONFIGJSON);
				for (InvoiceConfigCustom item : itemList) {
					// This labeling rule is shared with saveRuleToItem and changeCheckName: the
					// check name when one is given, otherwise the caption of the invoice type.
					if (StringUtils.isEmpty(item.getCheckName())) {
						tvs.addRow(InvoiceTypeMap.get(item.getInvoiceType()), IDIJSONUtils.toJsonString(item));	
					}else {
						tvs.addRow(item.getCheckName(), IDIJSONUtils.toJsonString(item));
					}
				}
				absModel.batchCreateNewEntryRow(KEY_CONTROL_ITEMENTRY, tvs);
				absModel.endInit();
				this.getView().updateView(KEY_CONTROL_ITEMENTRY);
				// Loads row 0 into the panel; afterBindData also selects row 0 in the grid, so the
				// selection and the panel agree.
				updatePanel(0);
			} else {
				// With no custom items the panel stays hidden and the type and name fields are
				// blanked.
				updatePanel(-1);
			}
		}else {
			// With no incoming config, only the default no-invoice tip is filled; the check rows
			// stay as built above.
			this.getModel().setValue(KEY_FIELD_NOINVOICETIP,
					ResManager.loadKDString("无发票信息", "IDIInvoiceFormPlugin_14", "data-idi-formplugin", new Object[0]));
		}
	}

	
	 //根据列的属性获取名称的算法 
	private String getNameByProperty(List<Map<String, Object>> cols, String property) {
		// Returns the caption of the column whose fieldName matches property ignoring case; for
		// example, property "BizDate" matches a column named "bizdate". It returns null when there
		// are no columns, no property, or no match.
		if (cols == null || StringUtils.isEmpty(property)) {
			return null;
		}
		
		for (Map<String, Object> map : cols) {
			if (((String)map.get("fieldName")).equalsIgnoreCase(property)) {
				return (String) map.get("fieldCaption");
			}
		}
		
		return null;
	}

	/**
	 * Selects the first custom item row when any exist; afterCreateNewData already loaded the
	 * panel for that row.
	 */
	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		int rowCount = this.getModel().getEntryRowCount(KEY_CONTROL_ITEMENTRY);
		if (rowCount > 0) {
			EntryGrid entryGrid = this.getView().getControl(KEY_CONTROL_ITEMENTRY);
			entryGrid.selectRows(0);
		}
	}

	/**
	 * Loads custom item row i into the shared panel, or hides the panel when i is negative. The
	 * row's JSON supplies the invoice type, the check name and the rules. On the non-negative
	 * paths the rule grid ends with at least one row, using two blank ones when no rules are
	 * stored.
	 */
	private void updatePanel(int i) {
		IDataModel model = this.getModel();
		if (i >= 0) {
			this.getView().setVisible(true, KEY_CONTROL_PANEL);
			// A row with no JSON yet gets an empty type and name. The rule grid then keeps
			// whatever rows it already has, and gains two blank rows only when it is empty.
			String customConfigStr = (String) model.getValue(KEY_FIELD_CUSTOMCONFIGJSON, i);
			if (!StringUtils.isEmpty(customConfigStr)) {
				InvoiceConfigCustom config = (InvoiceConfigCustom) IDIJSONUtils.cast(customConfigStr, InvoiceConfigCustom.class);
				model.setValue(KEY_FIELD_INVOICETYPE, config.getInvoiceType());
				model.setValue(KEY_FIELD_CHECKNAME, config.getCheckName());
				// 重设规则信息
				model.deleteEntryData(Key_RULE_LIST);
				// The old rule rows were removed just above, after the type and name were set, so
				// the grid ends up holding only this item's stored rules.
				List<InvoiceDecisionRule> ruleList = config.getRuleList();
				if (ruleList != null && !ruleList.isEmpty()) {
					AbstractFormDataModel absModel = (AbstractFormDataModel) model;
					absModel.beginInit();
					// 动态构建分录并填充数据
					TableValueSetter tvs = new TableValueSetter();
					// Eight columns, matching the addRow order below. The display text column is
					// derived from the condition rather than stored.
					tvs.addField(Key_TITLE);
					tvs.addField(Key_SHOWWORDS);
					tvs.addField(Key_ISPASS);
					tvs.addField(Key_RULE_JSON);
					tvs.addField(Key_STATUS);
					tvs.addField(Key_RULE);
					tvs.addField(POINTS_DEDUCT_PROPORTION2);
					tvs.addField(KEY_SHOWALLCHECKTRUE);
					for (InvoiceDecisionRule rule : ruleList) {
						IDICondition condition = rule.getCondition();
						// A rule without a condition stores an empty JSON string and shows empty
						// text, since getExprDesc returns "" for null.
						String ruleJson = (condition == null) ? "" : IDIJSONUtils.toJsonString(condition);
						//规则json转化为规则前端显示文本
						tvs.addRow(rule.getName(), rule.getShowWords(), rule.isPass(), ruleJson, rule.getDecisionStatus(), getExprDesc(condition), rule.getDeductionGradePercent(),rule.isShowAllCheckTrue());
					}

					absModel.batchCreateNewEntryRow(Key_RULE_LIST, tvs);
					absModel.endInit();
					this.getView().updateView(Key_RULE_LIST);

				} else {
					// The stored item has no rules and the grid was just emptied, so two blank
					// rule rows are added for editing. getFormulaData later skips rows that stay
					// blank.
					int ruleCount = model.getEntryRowCount(Key_RULE_LIST);
					if (ruleCount == 0) {
						model.createNewEntryRow(Key_RULE_LIST);
						model.createNewEntryRow(Key_RULE_LIST);
					}

				}

			} else {
				model.setValue(KEY_FIELD_INVOICETYPE, "");
				model.setValue(KEY_FIELD_CHECKNAME, "");

				int ruleCount = model.getEntryRowCount(Key_RULE_LIST);
				if (ruleCount == 0) {
					model.createNewEntryRow(Key_RULE_LIST);
					model.createNewEntryRow(Key_RULE_LIST);
				}

			}

		} else {
			// For a negative index the panel is hidden and the type and name fields are blanked;
			// the rule grid is left as it is.
			this.getView().setVisible(false, KEY_CONTROL_PANEL);
			model.setValue(KEY_FIELD_INVOICETYPE, "");
			model.setValue(KEY_FIELD_CHECKNAME, "");
		}

	}

	/**
	 * Builds value-to-caption pairs from the combo items of the invoicetype field, with each
	 * caption taken from the item's LocaleString via toString. If a value appears twice, the last
	 * caption wins.
	 */
	private Map<String, String> getInvoiceTypeCaption() {
		ComboEdit comboEdit = (ComboEdit) this.getControl(KEY_FIELD_INVOICETYPE);
		ComboProp prop = (ComboProp) comboEdit.getProperty();
		List<ValueMapItem> itemList = prop.getComboItems();
		Map<String, String> map = new HashMap<>(itemList.size());

		for (ValueMapItem item : itemList) {
			map.put(item.getValue(), item.getName().toString());
		}

		return map;
	}

	/**
	 * 构建公司组织字段下拉
	 * @param entityType
	 */
	private void initCompanyFieldCombo(MainEntityType entityType, boolean isOnlyHeadField) {
		// Nothing changes for a null entity.
		if (entityType == null) {
			return;
		}

		// Collects each OrgProp among the entity's fields, whether it sits on the head, an entry
		// or a subentry, as one combo item.
		List<ComboItem> list = new ArrayList<>();
		Map<String, IDataEntityProperty> propertyMap = entityType.getAllFields();
		for (IDataEntityProperty prop : propertyMap.values()) {
			if ((prop instanceof OrgProp)) {
				ComboItem item = new ComboItem();
				// The item value is the dotted path from buildPropORMFullName, which save later
				// stores as the company field name. The caption is the matching path built from
				// display names.
				item.setValue(buildPropORMFullName(prop));
				item.setCaption(new LocaleString(getFullFieldCaption(prop)));
				list.add(item);
			}
		}

		// An empty list is not applied, so the combo keeps its existing items.
		if (!list.isEmpty()) {
			ComboEdit comboEdit = (ComboEdit) this.getControl(KEY_FIELD_COMPANYFIELD);
			comboEdit.setComboItems(list);
		}
	}

	/**
	 * 构建属性字段全名
	 */
	public static String buildPropORMFullName(IDataEntityProperty prop) {
		// Builds a dotted path from the property's parents. For example, a field "org" in entry
		// "entryentity" gives "entryentity.org". In subentry "sub" under that entry it gives
		// "entryentity.sub.org". A head field gives plain "org".
		String fullPropName = null;
		if (prop.getParent() instanceof SubEntryType) {
			fullPropName = String.format("%s.%s.%s", prop.getParent().getParent().getName(), prop.getParent().getName(), prop.getName());
		} else if (prop.getParent() instanceof EntryType) {
			fullPropName = String.format("%s.%s", prop.getParent().getName(), prop.getName());
		} else {
			// A head field whose name starts with its parent's name plus "__" is still prefixed;
			// for example, parent "bill" and field "bill__x" give "bill.bill__x".
			if (prop.getName().startsWith(prop.getParent().getName() + "__")) {
				fullPropName = String.format("%s.%s", prop.getParent().getName(), prop.getName());
			} else {
				fullPropName = prop.getName();
			}
		}
		return fullPropName;
	}

	/**
	 * Uses the same path rules as buildPropORMFullName but builds them from display names, so the
	 * captions line up with the company combo's values. The "__" test here is also applied to the
	 * display names.
	 */
	public String getFullFieldCaption(IDataEntityProperty prop) {
		String fullPropName = null;
		if (prop.getParent() instanceof SubEntryType) {
			fullPropName = String.format("%s.%s.%s", prop.getParent().getParent().getDisplayName().toString(),
					prop.getParent().getDisplayName().toString(), prop.getDisplayName().toString());
		} else if (prop.getParent() instanceof EntryType) {
			fullPropName = String.format("%s.%s", prop.getParent().getDisplayName().toString(), prop.getDisplayName().toString());
		} else {
			if (prop.getDisplayName().toString().startsWith(prop.getParent().getDisplayName().toString() + "__")) {
				fullPropName = String.format("%s.%s", prop.getParent().getDisplayName().toString(), prop.getDisplayName().toString());
			} else {
				fullPropName = prop.getDisplayName().toString();
			}
		}
		return fullPropName;
	}

	/**
	 * Cancels adding a rule row while no invoice type is chosen, because rule conditions are
	 * edited against that invoice type's fields.
	 */
	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs evt) {
		super.beforeDoOperation(evt);
		FormOperate formOperate = (FormOperate) evt.getSource();
		String operateKey = formOperate.getOperateKey();
		if (KEY_OPERATE_NEWRULEENTRY.equals(operateKey)) {
			String invoiceType = (String) getModel().getValue(KEY_FIELD_INVOICETYPE);
			if (StringUtils.isEmpty(invoiceType)) {
				evt.cancel = true;
				this.getView().showErrorNotification(
						ResManager.loadKDString("请选择“票据类型”。", "IDIInvoiceFormPlugin_0", "data-idi-formplugin", new Object[0]));
			}
		}

	}

	// 属性变化
	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		super.propertyChanged(e);
		String propertyName = e.getProperty().getName();
		ChangeData changeData = e.getChangeSet()[0];
		Object newValue = changeData.getNewValue();
		switch (propertyName) {

		// Clearing the rule text also clears the JSON of a rule row. That row is the rule grid's
		// current row, not a row taken from the event.
		case Key_RULE:
			if (StringUtils.isEmpty((String) newValue)) {
				int curRow = this.getModel().getEntryCurrentRowIndex(Key_RULE_LIST);
				this.getModel().setValue(Key_RULE_JSON, "", curRow);
				this.getModel().setValue(Key_RULE, "", curRow);

			}
			break;
		// Type and name changes keep the selected custom item's grid caption current. Both are
		// skipped while the item grid has no rows.
		case KEY_FIELD_INVOICETYPE:
			int rowCount = this.getModel().getEntryRowCount(KEY_CONTROL_ITEMENTRY);
			changeInvoiceType((String) newValue, rowCount);
			break;
		case KEY_FIELD_CHECKNAME: 
			int rowCountName = this.getModel().getEntryRowCount(KEY_CONTROL_ITEMENTRY);
			changeCheckName((String) newValue, rowCountName);
			break;
		case KEY_OCRINVOICECONDITION:
			String ocrInvoiceCondition = (String) this.getModel().getValue(KEY_OCRINVOICECONDITION);
			if (StringUtils.isEmpty(ocrInvoiceCondition)) {
				this.getModel().setValue(KEY_OCRINVOICEJSON, "");
			}
			break;
		case POINT_DEDUCT_CONFIG:
			String pointDeductConfig = (String) this.getModel().getValue(POINT_DEDUCT_CONFIG);
			if (StringUtils.isEmpty(pointDeductConfig)) {
				this.getModel().setValue(POINT_DEDUCT_CONFIG_VALUE, "");
			}
			break;
			// 检查项是否启用
		case IS_ENABLE :
			// Acts on the check grid's current row. Only rows 6, 7 and 8 take parameters, so only
			// they get their parameter cell locked or unlocked.
			int currentRowIndex = this.getModel().getEntryCurrentRowIndex(PREPARE_ENTRYENTITY);
			if(6 == currentRowIndex || 7 == currentRowIndex || 8 == currentRowIndex){
				this.getView().setEnable((Boolean) newValue, currentRowIndex, CHECKITEM_PARAMCONFIG);
			}
			this.getView().setEnable((Boolean) newValue, currentRowIndex, POINTS_DEDUCT_PROPORTION);
			// Switching a row off clears its parameter text, stored value and proportion, so save
			// writes no leftover values for it.
			if (!(Boolean) newValue) {
				//检查项未启用时，清空该行检查项的参数配置和扣分点占比信息
				this.getModel().setValue(CHECKITEM_PARAMCONFIG, null, currentRowIndex);
				this.getModel().setValue(PARAMCONFIG_VALUE, null, currentRowIndex);
				this.getModel().setValue(POINTS_DEDUCT_PROPORTION, null, currentRowIndex);
			} else if (8 == currentRowIndex) {
				//设置默认的连号范围
				this.getModel().setValue(CHECKITEM_PARAMCONFIG,String.format(ResManager.loadKDString("连号范围：%s", "IDIInvoiceFormPlugin_12", "data-idi-formplugin", new Object[0]), 1), currentRowIndex);
				// Switching row 8 on starts the range at 1, shown in the range label and stored as
				// "1". save parses this value with Integer.parseInt.
				this.getModel().setValue(PARAMCONFIG_VALUE,String.valueOf(1), currentRowIndex);
			}
			break;
			// 发票检查项-参数配置是否为空
		case CHECKITEM_PARAMCONFIG:
			// An emptied parameter text drops the stored value, so validate then reports an
			// enabled row 6, 7 or 8 as missing its configuration.
			int rowIndex = this.getModel().getEntryCurrentRowIndex(PREPARE_ENTRYENTITY);
			if(StringUtils.isEmpty((String) newValue)){
				//参数配置为空时清空存储的值
				this.getModel().setValue(PARAMCONFIG_VALUE,null,rowIndex);
			}
			break;
		case KEY_CUSTOMINVOICEPARAM: 
			// Clearing the custom-parameter label also drops its JSON, so validate refuses to save
			// while the use flag is on.
			if(StringUtils.isEmpty((String) newValue))	
				this.getModel().setValue(KEY_CUSTOMINVOICEPARAMJSON, null);
			break;
		default:
			break;

		}

	}

	/**
	 * Sets the caption of the selected custom item row: the new name, or the invoice type's
	 * caption when the name is cleared. Nothing happens when the grid is empty or the current
	 * index lies beyond its rows.
	 */
	private void changeCheckName(String newCheckName, int rowCount) {
		IDataModel model = this.getModel();
		if (rowCount > 0) {
			int itemCurrentRowIndex = model.getEntryCurrentRowIndex(KEY_CONTROL_ITEMENTRY);
			if (itemCurrentRowIndex < rowCount) {
				if (StringUtils.isEmpty(newCheckName)) {
					String invoiceType = (String) model.getValue(KEY_FIELD_INVOICETYPE);
					this.InvoiceTypeMap = this.getInvoiceTypeCaption();
					String invoiceText = this.InvoiceTypeMap.get(invoiceType);
					model.setValue(KEY_FIELD_INVOICETYPE_TXT, invoiceText, itemCurrentRowIndex);
				}else {
					model.setValue(KEY_FIELD_INVOICETYPE_TXT, newCheckName, itemCurrentRowIndex);
				}
			}
		}	
	}

	/**
	 * A new invoice type relabels the selected row only when that row has no check name. It always
	 * discards the rule grid and starts again with two blank rows, because rule conditions are
	 * edited against the invoice type's fields (see getRuleTreeNode).
	 */
	private void changeInvoiceType(String newInvoiceType, int rowCount) {
		IDataModel model = this.getModel();
		if (rowCount > 0) {
			int itemCurrentRowIndex = model.getEntryCurrentRowIndex(KEY_CONTROL_ITEMENTRY);
			String checkName = (String) model.getValue(KEY_FIELD_CHECKNAME);
			if (itemCurrentRowIndex < rowCount) {
				if (StringUtils.isEmpty(checkName)) {
					this.InvoiceTypeMap = this.getInvoiceTypeCaption();
					String invoiceText = this.InvoiceTypeMap.get(newInvoiceType);
					model.setValue(KEY_FIELD_INVOICETYPE_TXT, invoiceText, itemCurrentRowIndex);
				}
			}

			// The rule rows are removed even when the relabel above is skipped. The item's stored
			// JSON is rewritten only later, by saveRuleToItem.
			model.deleteEntryData(Key_RULE_LIST);

			int ruleCount = model.getEntryRowCount(Key_RULE_LIST);
			if (ruleCount == 0) {
				model.createNewEntryRow(Key_RULE_LIST);
				model.createNewEntryRow(Key_RULE_LIST);
			}

		}

	}

	 /**
     * 转换根节点id等为正常的节点对象
     * 
     * @param treeNode 
     */
    private void updateTreeNode(TreeNode treeNode,String billNumber){
    	
    	 // Renames the top node to the bill number plus "_billObj" and hangs it under "root". For
    	 // example, with bill "b1" the top id becomes "b1_billObj", and a child "billhead" becomes
    	 // "b1_billObj.billhead". The top id is set first because the children's ids and parent
    	 // ids are built from it.
    	 String newRootId = billNumber+"_billObj";
    	 treeNode.setId(newRootId);
         treeNode.setParentid("root");  
          
         // A tree without children only needs its top node renamed.
         if(treeNode.getChildren() == null){
        	 
        	 return;
         }
         for (TreeNode node : treeNode.getChildren()) {

        	 node.setParentid(treeNode.getId());
        	 String newNodeId = treeNode.getId()+"."+ node.getId();
             node.setId(newNodeId);
             
             // Deeper levels are renamed by updateTreeNodeChild, which reads this node's id as
             // already rewritten here.
             if(node.getChildren() != null){
             	this.updateTreeNodeChild(node);
             	continue;
             }
         }
        
    }
    
    private void updateTreeNodeChild(TreeNode parentNode){
    	// A child of a node whose id ends with "billhead" takes the parent id with "billhead"
    	// swapped for its own id, so head fields sit directly under the bill. For example,
    	// "b1_billObj.billhead" with child "amount" gives "b1_billObj.amount". String.replace
    	// swaps every occurrence.
    	boolean isHeadField = parentNode.getId().endsWith("billhead");//节点id是否为billhead结尾
    	for (TreeNode node : parentNode.getChildren()) 
	    {

	    	node.setParentid(parentNode.getId());
	        String newNodeId = null;
	        if(isHeadField){//表头节点
	        	newNodeId = parentNode.getId().replace("billhead", node.getId());
	        }else if (node.getId().indexOf('.')>-1) {// 子表节点
	        	
	        	// A dotted child id keeps only its last segment. For example, parent
	        	// "b1_billObj.entry" with child "entry.qty" gives "b1_billObj.entry.qty".
	        	newNodeId = parentNode.getId()+node.getId().substring(node.getId().lastIndexOf('.')); 
			}else {//其它节点
				// Any other child id is appended after a dot.
				newNodeId = parentNode.getId() + "." + node.getId();
			}
	        
	        node.setId(newNodeId);
	        // Recurses depth-first. Each child's id is rewritten before its own children are
	        // visited, because their ids are built from it.
	        if(node.getChildren() != null){
	        	
	        	this.updateTreeNodeChild(node);
	        }
	    }
       
    }
	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		// Click events are registered for these keys, and each one is handled by a case in click.
		this.addClickListeners(new String[] { KEY_CONTROL_ADDITEM, KEY_CONTROL_OK, Key_RULE, KEY_OCRINVOICECONDITION, POINT_DEDUCT_CONFIG , CHECKITEM_PARAMCONFIG,KEY_CUSTOMINVOICEPARAM ,KEY_STARTCONDITION});
	}

	@Override
	public void click(EventObject evt) {
		super.click(evt);
		Control ctl = (Control) evt.getSource();
		String key = ctl.getKey();
		switch (key) {
		case Key_RULE:
			doClickRule();
			break;
		// First writes the panel back into the selected custom item row, so validate and save see
		// the latest edits. validate may delete untyped rows, so save serializes only the rows
		// that remain.
		case KEY_CONTROL_OK:
			int rowCount = this.getModel().getEntryRowCount(KEY_CONTROL_ITEMENTRY);
			int currentRowIndex = this.getModel().getEntryCurrentRowIndex(KEY_CONTROL_ITEMENTRY);
			if (rowCount > 0 && currentRowIndex > -1) {
				saveRuleToItem(currentRowIndex);
			}
			if (this.validate()) {

				String result = this.save();
				this.getView().returnDataToParent(result);
				this.getView().close();
			}
			break;
		case KEY_CONTROL_ADDITEM:
			this.addItemEntry();
			break;
		case KEY_OCRINVOICECONDITION:
			this.showOcrInvoiceCondition();
			break;
		case POINT_DEDUCT_CONFIG:
			this.showPointDeductConfig();
			break;
		case CHECKITEM_PARAMCONFIG:
			//点击检查项-参数配置打开动态表单
			int rowIndex = this.getModel().getEntryCurrentRowIndex(PREPARE_ENTRYENTITY);
			// Opens the parameter dialog for the current check row, passing its stored value for
			// pre-filling. The result comes back under FORMID_IDI_INVOICE_PARAMCONFIG.
			String paramConfigValue = (String) this.getModel().getValue(PARAMCONFIG_VALUE,rowIndex);
			this.showCheckItemParamConfig(rowIndex,paramConfigValue);
			break;
		case KEY_CUSTOMINVOICEPARAM:
			// The custom interface parameter page receives the source entity and the current JSON.
			// Its result returns under ACTION_CUSTOMINVOICEPARAMACTION.
			IDIInvoiceCustomFormPlugin.openInvoiceCustomPage(this, this.getSourceEntityNumber(),

					(String)this.getModel().getValue(KEY_CUSTOMINVOICEPARAMJSON),ACTION_CUSTOMINVOICEPARAMACTION);
			break;
		case KEY_STARTCONDITION:
			showStartConditionForm();
			break;
		default:
			break;
		}

	}
	
/**
	 * 显示启动条件设置页面
	 */
	private void showStartConditionForm() {

		// Without a source entity number, the user gets a tip and nothing opens.
		String entityNumber = this.getSourceEntityNumber();
		if (entityNumber == null) {
			this.getView().showTipNotification(ResManager.loadKDString("请先选择“源单”的单据类型。", "IDISchemaFormPlugin_10", "data-idi-formplugin", new Object[0]));
			return;
		}

		// The condition is edited against the source bill's entity name, with the current start
		// condition JSON passed for pre-filling.
		BillEntityType sourceBill = (BillEntityType) EntityMetadataCache.getDataEntityType(entityNumber);

		String conditionJson = (String) getModel().getValue(KEY_STARTCONDITIONJSON_TAG);

		Map<String, Object> customParams = new HashMap<>();
		customParams.put(CustParamKey_FORMULA, conditionJson);
		customParams.put(KEY_PARAMETER_ENTITYNUMBER, sourceBill.getName());
		showForm(FormId_IDI_CONDITION_EDIT, customParams, ActionId_SET_START_CONDITION);
	}

	/**
	 * Opens a modal form whose close callback carries the given action id. The caption is always
	 * the start-condition title, whatever form id is passed.
	 */
	private void showForm(String formId, Map<String, Object> customParam,
			String closeCallBackActionID) {
		FormShowParameter showParameter = new FormShowParameter();
		showParameter.setFormId(formId);
		showParameter.setCaption(ResManager.loadKDString("启动条件", "IDISchemaFormPlugin_23", "data-idi-formplugin", new Object[0]));
		showParameter.setCustomParams(customParam);
		showParameter.setCloseCallBack(new CloseCallBack(this, closeCallBackActionID));
		showParameter.getOpenStyle().setShowType(ShowType.Modal);
		getView().showForm(showParameter);
	}

	/**
	 * Passes the stored deduction JSON and the analysis mode through to the general deduction
	 * form. Its result comes back with the form id itself as the action id.
	 */
	private void showPointDeductConfig() {
		FormShowParameter showParameter = new FormShowParameter();
		showParameter.setFormId(FORMID_IDI_GENERAL_POINT_DEDUCT);
		showParameter.setCloseCallBack(new CloseCallBack(this, FORMID_IDI_GENERAL_POINT_DEDUCT));
		showParameter.getCustomParams().put(POINT_DEDUCT_CONFIG_VALUE, this.getModel().getValue(POINT_DEDUCT_CONFIG_VALUE));
		// 携带分析模式参数
		showParameter.getCustomParams().put(Key_ANALYSIS_MODE, getView().getFormShowParameter().getCustomParam(Key_ANALYSIS_MODE));
		showParameter.getOpenStyle().setShowType(ShowType.Modal);
		getView().showForm(showParameter);
	}

	/**
	 * 显示发票检查项参数配置-动态表单
	 */
	private void showCheckItemParamConfig(int rowIndex,String paramConfigValue) {
		// The dialog receives the row index and the source entity, and its result is written back
		// to the check grid's current row.
		FormShowParameter showParameter = new FormShowParameter();
		showParameter.setFormId(FORMID_IDI_INVOICE_PARAMCONFIG);
		showParameter.getCustomParams().put("rowIndex", rowIndex);
		showParameter.getCustomParams().put(KEY_PARAMETER_ENTITYNUMBER, this.getSourceEntityNumber());
		// 发票检查项参数配置回显
		if (StringUtils.isNotEmpty(paramConfigValue)) {
			// The pre-fill key depends on the row. Row 6 passes the amount field. Row 7 passes the
			// date field and start date unpacked from its JSON map. Row 8 passes the number range.
			// An empty stored value passes no pre-fill.
			if(6 == rowIndex){
				// 发票金额足额检查
				showParameter.getCustomParams().put("amountFieldName", paramConfigValue);
			}else if(7 == rowIndex){
				// 跨年报销
				Map<String,Object> paramConfigMap = (Map<String,Object>) IDIJSONUtils.cast(paramConfigValue, Map.class);
				if(null != paramConfigMap){
					showParameter.getCustomParams().put(KEY_FIELD_FROMDATEFIELD, paramConfigMap.get(KEY_FIELD_FROMDATEFIELD));
					showParameter.getCustomParams().put(KEY_FIELD_FROMDATE, paramConfigMap.get(KEY_FIELD_FROMDATE));
				}
			}else if(8 == rowIndex){
				// 检查发票连号
				showParameter.getCustomParams().put(KEY_NUMBERRANGE, paramConfigValue);
			}
		}
		showParameter.setCloseCallBack(new CloseCallBack(this, FORMID_IDI_INVOICE_PARAMCONFIG));
		showParameter.getOpenStyle().setShowType(ShowType.Modal);
		getView().showForm(showParameter);
	}

	private void showOcrInvoiceCondition() {
		// The source entity number is required here (requireNonNull throws when it is absent), yet
		// the condition is edited against the fixed "bos_invoice" entity.
		String sourceBill = (String) this.getView().getFormShowParameter().getCustomParam(KEY_PARAMETER_ENTITYNUMBER);
		Objects.requireNonNull(sourceBill);
		String ocrInvoiceJson = (String) this.getModel().getValue(KEY_OCRINVOICEJSON);
		FormShowParameter showParameter = new FormShowParameter();
		showParameter.setFormId(FormId_IDI_CONDITION_EDIT);
		showParameter.getCustomParams().put(CustParamKey_FORMULA, ocrInvoiceJson);
		showParameter.getCustomParams().put(KEY_PARAMETER_ENTITYNUMBER, "bos_invoice");
		showParameter.setCloseCallBack(new CloseCallBack(this, SET_OCR_INVOICE_CONDITION));
		showParameter.getOpenStyle().setShowType(ShowType.Modal);
		getView().showForm(showParameter);
	}

	private void doClickRule() {
		String invoiceType = (String) getModel().getValue(KEY_FIELD_INVOICETYPE);
		String entityNumber = this.getSourceEntityNumber();
		// Rules need an invoice type, because the field tree built for the editor includes that
		// invoice entity.
		if (StringUtils.isEmpty(invoiceType)) {
			this.getView().showErrorNotification(ResManager.loadKDString("请选择“票据类型”。", "IDIInvoiceFormPlugin_0", "data-idi-formplugin", new Object[0]));
			return;
		}
		// The editor opens for the rule grid's current row. receiveCondition later writes to
		// whichever row is current when the dialog closes.
		int curRow = this.getModel().getEntryCurrentRowIndex(Key_RULE_LIST);
		String conditionJson = (String) getModel().getValue(Key_RULE_JSON,curRow);
		FormShowParameter showParameter = new FormShowParameter();
		showParameter.setFormId(FormId_IDI_CONDITION_EDIT);
		showParameter.getCustomParams().put(CustParamKey_FORMULA, conditionJson);
		showParameter.getCustomParams().put(KEY_PARAMETER_ENTITYNUMBER, entityNumber);
	
		// 创建树
		TreeNode root = getRuleTreeNode();
		//增加树节点信息
		String fldNodes = SerializationUtils.toJsonString(root);
		// The editor receives the two-branch field tree as JSON, along with the current condition
		// JSON and the source entity.
		showParameter.getCustomParams().put(CustParamKey_TreeNodes,fldNodes);

		showParameter.setCloseCallBack(new CloseCallBack(this, Key_RULE));
		showParameter.getOpenStyle().setShowType(ShowType.Modal);
		getView().showForm(showParameter);
	}

	private TreeNode getRuleTreeNode() {
		String invoiceType = (String) getModel().getValue(KEY_FIELD_INVOICETYPE);
		String entityNumber = this.getSourceEntityNumber();
		// Builds a tree with two branches under one "root" node: the source bill's fields and the
		// selected invoice type's fields. Each branch is renamed by updateTreeNode, and both start
		// collapsed.
		TreeNode root = new TreeNode("", "root", ResManager.loadKDString("单据&票据对象", "IDIInvoiceFormPlugin_7", "data-idi-formplugin", new Object[0]), true);
		root.setIsOpened(true);
		MainEntityType sourceBill = EntityMetadataCache.getDataEntityType(entityNumber);
		TreeNode entityTreeNode = FormTreeBuilder.buildDynamicPropertyTree(sourceBill, null);
		updateTreeNode(entityTreeNode, sourceBill.getName());
		root.addChild(entityTreeNode);
		entityTreeNode.setIsOpened(false);
		// The invoicetype value is used directly as an entity number for the metadata lookup.
		MainEntityType invoice = EntityMetadataCache.getDataEntityType(invoiceType);
		PropTreeBuildOption optionInvoiceType = new PropTreeBuildOption();
		// Physical-only filtering is turned off for the invoice branch; the bill branch is built
		// with no option at all.
		optionInvoiceType.setOnlyPhysicsField(false);
		TreeNode typeInvoice = FormTreeBuilder.buildDynamicPropertyTree(invoice, optionInvoiceType);
		updateTreeNode(typeInvoice, invoice.getName());
		root.addChild(typeInvoice);
		typeInvoice.setIsOpened(false);
		return root;
	}

	/**
	 * Routes each dialog result by its action id. Most cases ignore a null or empty result and
	 * leave the fields unchanged.
	 */
	@Override
	public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
		super.closedCallBack(closedCallBackEvent);
		String actionId = closedCallBackEvent.getActionId();
		Object result = closedCallBackEvent.getReturnData();
		switch (actionId) {
		case Key_RULE:
			receiveCondition((String) result);
			break;
		case SET_OCR_INVOICE_CONDITION:
			this.receiveOcrInvoiceCondition((String) result);
			break;
		case FORMID_IDI_GENERAL_POINT_DEDUCT:
			if (result != null) {
				//存在扣分点数不为0或默认通过的配置项时显示已填写
				List<DeductionGradeConfig> resultList = IDIJSONUtils.jsonCastToList((String) result, DeductionGradeConfig.class);
				// The label shows filled-in only when some entry has a non-zero percent or passes
				// by default. For example, entries that all have percent 0 and pass false give an
				// empty label. The full JSON is stored either way.
				Set<DeductionGradeConfig> collect = resultList.stream().filter(v -> v.getPercent() != 0 || v.isPass()).collect(Collectors.toSet());
				if(collect.isEmpty()){
					this.getModel().setValue(POINT_DEDUCT_CONFIG, "");
				}else{
					this.getModel().setValue(POINT_DEDUCT_CONFIG, ResManager.loadKDString("已填写", "IDIInvoiceFormPlugin_17", "data-idi-formplugin", new Object[0]));
				}
				this.getModel().setValue(POINT_DEDUCT_CONFIG_VALUE, result);
			}
			break;
		case FORMID_IDI_INVOICE_PARAMCONFIG:
			// 同步发票检查项参数配置
			if(null != result){
				// The dialog returns a JSON map whose checkitem_paramconfig and paramconfig_value
				// entries are copied into the check grid's current row.
				Map<String,Object> resultMap = (Map<String, Object>)IDIJSONUtils.cast(result.toString(), Map.class);
				if(null != resultMap){
					int rowIndex = this.getModel().getEntryCurrentRowIndex(PREPARE_ENTRYENTITY);
					this.getModel().setValue(CHECKITEM_PARAMCONFIG, resultMap.get(CHECKITEM_PARAMCONFIG),rowIndex);
					this.getModel().setValue(PARAMCONFIG_VALUE, resultMap.get(PARAMCONFIG_VALUE),rowIndex);
				}
			}
			break;
		case ACTION_CUSTOMINVOICEPARAMACTION:
			//接收页面结果
			if(!StringUtils.isEmpty((String)result)){
				// An empty result keeps the previous custom-parameter setting.
				this.getModel().setValue(KEY_CUSTOMINVOICEPARAM, ResManager.loadKDString("已填写", "IDISchemaFormPlugin_14", "data-idi-formplugin", new Object[0]));
				this.getModel().setValue(KEY_CUSTOMINVOICEPARAMJSON, result);
			}
			break;
		case ActionId_SET_START_CONDITION:
			// A null result leaves the start condition unchanged; dealReturnStartCondition handles
			// empty and unparsable JSON.
			if(result != null) {
				this.dealReturnStartCondition(result.toString());
			}
			
			break;
		default:
			break;
		}

	}

	private void receiveOcrInvoiceCondition(String result) {
		if (!StringUtils.isEmpty(result)) {
			// The raw JSON and its display text are stored only when the JSON parses to a
			// condition.
			IDICondition condition = (IDICondition) IDIJSONUtils.cast(result, IDICondition.class);
			if (condition != null) {
				String exprTran = this.getExprDesc(condition);
				this.getModel().setValue(KEY_OCRINVOICECONDITION, exprTran);
				this.getModel().setValue(KEY_OCRINVOICEJSON, result);
			}
		}
	}

	private void receiveCondition(String conditionJson) {
		// The target is the rule grid's current row at close time. Empty JSON leaves the row
		// unchanged. JSON that parses to null is still stored, with empty display text.
		int curRow = this.getModel().getEntryCurrentRowIndex(Key_RULE_LIST);
		if (StringUtils.isNotEmpty(conditionJson)) {
			IDICondition condition = (IDICondition) IDIJSONUtils.cast(conditionJson, IDICondition.class);
			//规则json转化为规则前端显示文本
			String exprTran = this.getExprDesc(condition);
			
			this.getModel().setValue(Key_RULE_JSON, conditionJson, curRow);
			this.getModel().setValue(Key_RULE,exprTran, curRow);

		}
	}

	private String getExprDesc(IDICondition condition) {
		if(condition == null)
			return "";
		// Chooses the display text in this order: the condition's description, then its translated
		// expression, then the raw expression. A null condition gives "".
		String handDesc = condition.getDescription().toString();
		if(StringUtils.isNotEmpty(handDesc)) return handDesc;
		if(StringUtils.isNotEmpty(condition.getExprTran())) return condition.getExprTran();
		return condition.getExpression();
	}

	/**
	 * Shows the panel and selects the grid's last row. It creates no row itself, so with an empty
	 * grid the index passed is -1.
	 */
	private void addItemEntry() {
		IDataModel model = this.getModel();
		int rowCount = model.getEntryRowCount(KEY_CONTROL_ITEMENTRY);
		this.getView().setVisible(true, KEY_CONTROL_PANEL);

		EntryGrid entryGrid = this.getView().getControl(KEY_CONTROL_ITEMENTRY);
		entryGrid.selectRows(rowCount - 1);
	}

	/**
	 * Builds the InvoiceConfig from the form and returns it as JSON. The nine check flags,
	 * parameters and proportions are read by fixed row index. Custom items are taken as they stand
	 * from each row's stored JSON, so the panel must already have been written back by
	 * saveRuleToItem.
	 */
	private String save() {
		IDataModel model = this.getModel();
		// 从分录收集配置项数据

		int rowCount = model.getEntryRowCount(KEY_CONTROL_ITEMENTRY);

		InvoiceConfig ic = new InvoiceConfig();
		
		//载入启动条件
		
		IDICondition startCondition = null;
		String startConditionJson = (String) getModel().getValue(KEY_STARTCONDITIONJSON_TAG);
		
		// An empty start condition JSON saves a null start condition.
		if(StringUtils.isNotEmpty(startConditionJson))
			startCondition = (IDICondition) IDIJSONUtils.cast(startConditionJson, IDICondition.class);
		
		ic.setStartCondition(startCondition);
		
		ic.setCompanyFieldName((String) model.getValue(KEY_FIELD_COMPANYFIELD));
		ic.setNoInvoiceTip((String) model.getValue(KEY_FIELD_NOINVOICETIP));
		
		// The custom parameter is parsed only when the flag is on; JSON left behind an unchecked
		// flag is not saved.
		boolean useCustomInvoiceParam = (Boolean) model.getValue(KEY_USECUSTOMINVOICEPARAM);
		ic.setUseCustomInvoiceParam(useCustomInvoiceParam);
		if(useCustomInvoiceParam){
			String customInvoiceParamStr = (String) model.getValue(KEY_CUSTOMINVOICEPARAMJSON);
			CustomInvoiceParam cip = (CustomInvoiceParam) IDIJSONUtils.cast(customInvoiceParamStr, CustomInvoiceParam.class);
			ic.setCustomInvoiceParam(cip);
		}
		//是否启用-发票检查项-参数配置数据
		ic.setCertifiedOfInvoice((Boolean) model.getValue(IS_ENABLE,0));
		ic.setDuplicate((Boolean) model.getValue(IS_ENABLE,1));
		ic.setCheckInvoiceHeader((Boolean) model.getValue(IS_ENABLE,2));
		ic.setBuyerTaxCode((Boolean) model.getValue(IS_ENABLE,3));
		ic.setCompletedOfSalerInfo((Boolean) model.getValue(IS_ENABLE,4));
		ic.setCompletedOfBuyerInfo((Boolean) model.getValue(IS_ENABLE,5));
		ic.setFullAmountOfAllInvoices((Boolean) model.getValue(IS_ENABLE,6));
		ic.setCrossOneYear((Boolean) model.getValue(IS_ENABLE,7));
		ic.setContinuousNumber((Boolean) model.getValue(IS_ENABLE,8));
		//发票检查项-参数配置
		ic.setAmountFieldName((String) this.getModel().getValue(PARAMCONFIG_VALUE,6));
		// Row 7's value is the JSON map built in afterCreateNewData or returned by the parameter
		// dialog. Its fromdate is read as epoch milliseconds and turned into a Date.
		String paramConfigValue = (String) this.getModel().getValue(PARAMCONFIG_VALUE,7);
		if(StringUtils.isNotEmpty(paramConfigValue)) {
			Map<String,Object> paramConfigMap = (Map<String,Object>) IDIJSONUtils.cast(paramConfigValue, Map.class);
			if(paramConfigMap.get(KEY_FIELD_FROMDATE) != null){
				ic.setFromDate(new Date((long)paramConfigMap.get(KEY_FIELD_FROMDATE)));
			}
			ic.setRequestDateField((String) paramConfigMap.get(KEY_FIELD_FROMDATEFIELD));
		}
		// Row 8 holds the range as a decimal string; for example, "3" becomes 3, and an empty
		// value means no range.
		String numRange = (String) this.getModel().getValue(PARAMCONFIG_VALUE,8);
		ic.setNumberRange(StringUtils.isEmpty(numRange) ? null : Integer.parseInt(numRange));
		// 发票所有检查项扣分点占比
		ic.setCertifiedOfInvoiceDeductionGradePercent((Integer)this.getModel().getValue(POINTS_DEDUCT_PROPORTION,0));
		ic.setDuplicateDeductionGradePercent((Integer)this.getModel().getValue(POINTS_DEDUCT_PROPORTION,1));
		ic.setCheckInvoiceHeaderDeductionGradePercent((Integer)this.getModel().getValue(POINTS_DEDUCT_PROPORTION,2));
		ic.setBuyerTaxCodeDeductionGradePercent((Integer)this.getModel().getValue(POINTS_DEDUCT_PROPORTION,3));
		ic.setCompletedOfSalerInfoDeductionGradePercent((Integer)this.getModel().getValue(POINTS_DEDUCT_PROPORTION,4));
		ic.setCompletedOfBuyerInfoDeductionGradePercent((Integer)this.getModel().getValue(POINTS_DEDUCT_PROPORTION,5));
		ic.setFullAmountOfAllInvoicesDeductionGradePercent((Integer)this.getModel().getValue(POINTS_DEDUCT_PROPORTION,6));
		ic.setCrossOneYearDeductionGradePercent((Integer)this.getModel().getValue(POINTS_DEDUCT_PROPORTION,7));
		ic.setContinuousNumberGradePercent((Integer)this.getModel().getValue(POINTS_DEDUCT_PROPORTION,8));
		// The OCR condition is saved only when its JSON parses.
		String ocrInvoiceJson = (String) model.getValue(KEY_OCRINVOICEJSON);
		if (StringUtils.isNotEmpty(ocrInvoiceJson)) {
			IDICondition idiCondition = (IDICondition) IDIJSONUtils.cast(ocrInvoiceJson, IDICondition.class);
			if (idiCondition != null) {
				ic.setIdiCondition(idiCondition);
			}
		}
		//保存扣分==通用扣分配置
		String generalPointDeduct = (String) model.getValue(POINT_DEDUCT_CONFIG_VALUE);
		// The general deduction list is parsed from the stored JSON without any filtering.
		List<DeductionGradeConfig> deductionGradeConfigList = IDIJSONUtils.jsonCastToList(generalPointDeduct, DeductionGradeConfig.class);
		ic.setDeductionGradeConfigList(deductionGradeConfigList);
		List<InvoiceConfigCustom> list = new ArrayList<>(rowCount);
		ic.setCustomList(list);
		// Adds one entry per remaining custom row, in grid order.
		for (int i = 0; i < rowCount; i++) {
			String customJson = (String) model.getValue(KEY_FIELD_CUSTOMCONFIGJSON, i);
			list.add(IDIJSONUtils.cast(customJson, InvoiceConfigCustom.class));
		}
		String result = IDIJSONUtils.toJsonString(ic);
		return result;
	}

    /**
     * 检查检查项配置信息
     *  @return
     */
	private boolean validate() {
		IDataModel model = this.getModel();
		// The checks run in a fixed order and stop at the first failure with a tip. The order is:
		// company field, no-invoice tip, custom parameter when enabled, then the parameters of
		// enabled rows 6, 7 and 8, then the custom items.
		String companyField = (String) model.getValue(KEY_FIELD_COMPANYFIELD);
		if (StringUtils.isEmpty(companyField)) {
			this.getView().showTipNotification(ResManager.loadKDString("请录入源单”费用承担公司“。", "IDIInvoiceFormPlugin_1", "data-idi-formplugin", new Object[0]));
			return false;
		}
		
		String noInvoiceTip = (String) model.getValue(KEY_FIELD_NOINVOICETIP);
		if (StringUtils.isEmpty(noInvoiceTip)) {
			this.getView().showTipNotification(ResManager.loadKDString("请录入单据无发票时的提示语。", "IDIInvoiceFormPlugin_15", "data-idi-formplugin", new Object[0]));
			return false;
		}
		
		boolean useCustomInvoiceParam = (Boolean) model.getValue(KEY_USECUSTOMINVOICEPARAM);
		String customInvoiceParam = (String)model.getValue(KEY_CUSTOMINVOICEPARAMJSON);
		if(useCustomInvoiceParam && StringUtils.isEmpty(customInvoiceParam)){
			this.getView().showTipNotification(ResManager.loadKDString("请录入接口参数配置。", "IDIInvoiceFormPlugin_16", "data-idi-formplugin", new Object[0]));
			return false;
		}
		
		// 发票金额足额检查的检查参数配置为空检查
		boolean fullAmountOfInvoices = (Boolean) model.getValue(IS_ENABLE,6);
		// An enabled row 6 must have a stored parameter value; rows 7 and 8 below follow the same
		// rule.
		String fullAmountOfInvoicesConfig = (String) this.getModel().getValue(PARAMCONFIG_VALUE,6);
		if (fullAmountOfInvoices && StringUtils.isEmpty(fullAmountOfInvoicesConfig)) {
			this.getView().showTipNotification(ResManager.loadKDString("请录入发票金额足额查验的检查参数配置。", "IDIInvoiceFormPlugin_10", "data-idi-formplugin", new Object[0]));
			return false;
		}
		// 跨年报销的检查参数配置为空检查
		boolean crossOneYear = (Boolean) model.getValue(IS_ENABLE,7);
		String crossOneYearConfig = (String) this.getModel().getValue(PARAMCONFIG_VALUE,7);
		if(crossOneYear && StringUtils.isEmpty(crossOneYearConfig)){
			this.getView().showTipNotification(ResManager.loadKDString("请录入是否违规跨年报销的检查参数配置。", "IDIInvoiceFormPlugin_11", "data-idi-formplugin", new Object[0]));
			return false;
		}
		// 发票连号的检查参数配置为空检查
		boolean isContinuousNumber = (Boolean) model.getValue(IS_ENABLE,8);
		String numRange = (String) model.getValue(PARAMCONFIG_VALUE,8);
		if(isContinuousNumber && StringUtils.isEmpty(numRange)){
			this.getView().showTipNotification(ResManager.loadKDString("请录入发票连号检查的检查参数配置。", "IDIInvoiceFormPlugin_13", "data-idi-formplugin", new Object[0]));
			return false;
		}

		int rowCount = model.getEntryRowCount(KEY_CONTROL_ITEMENTRY);
		// 自定义检查项检查
		List<Integer> deleteList = new ArrayList<>();
		// Set when any custom item that has a type has no rules. It is reported only after the
		// untyped rows are deleted.
		boolean checkCustom = false;
		if (rowCount > 0) {
			for (int i = 0; i < rowCount; i++) {
				String text = (String) model.getValue(KEY_FIELD_INVOICETYPE_TXT, i); 
				String config = (String) model.getValue(KEY_FIELD_CUSTOMCONFIGJSON, i);
				InvoiceConfigCustom item = (InvoiceConfigCustom) IDIJSONUtils.cast(config, InvoiceConfigCustom.class);
				String invoiceType = item == null ? null : item.getInvoiceType();//发票类型
				// Items with no invoice type are queued for deletion rather than reported,
				// including rows whose JSON is missing or does not parse.
				if (StringUtils.isEmpty(invoiceType)) {
					deleteList.add(i);
				}else {
					List<InvoiceDecisionRule> ruleList = item.getRuleList();
					// Every rule needs a name and show words. The message names the item's caption
					// and the 1-based rule number; for example, the third rule is reported as row
					// 3.
					if (ruleList !=null && !ruleList.isEmpty()) {
						for (int ruleIndex = 0; ruleIndex < ruleList.size(); ruleIndex++) {
							InvoiceDecisionRule rule = ruleList.get(ruleIndex);
							if (StringUtils.isEmpty(rule.getName())) {
								this.getView().showTipNotification(String.format(ResManager.loadKDString("（%1$s）检查项第%2$d行规则“%3$s”不能为空。", "IDIInvoiceFormPlugin_9", "data-idi-formplugin", new Object[0]),
										text, ruleIndex + 1, ResManager.loadKDString("描述", "IDIInvoiceFormPlugin_8", "data-idi-formplugin", new Object[0])));
								return false;
							}
							if (StringUtils.isEmpty(rule.getShowWords())) {
								this.getView().showTipNotification(String.format(ResManager.loadKDString("（%1$s）检查项第%2$d行规则“%3$s”不能为空。", "IDIInvoiceFormPlugin_9", "data-idi-formplugin", new Object[0]),
										text, ruleIndex + 1, ResManager.loadKDString("显示话术", "IDIInvoiceFormPlugin_6", "data-idi-formplugin", new Object[0])));
								return false;
							}
						}
					}else {
						checkCustom = true;
					}
				}
            }
		}
		// Rows are deleted only after all rule checks above have passed. The deletion stands even
		// when checkCustom fails below.
		int[] deleteArr = new int[deleteList.size()];
		for (int i = 0; i < deleteArr.length; i++) {
			deleteArr[i] = deleteList.get(i);
		}
		model.deleteEntryRows(KEY_CONTROL_ITEMENTRY, deleteArr);

		if (checkCustom) {
			this.getView().showErrorNotification(ResManager.loadKDString("检查规则配置均不为空才能保存。", "IDIInvoiceFormPlugin_5", "data-idi-formplugin", new Object[0]));
			return false;
		}
		return true;
	}

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
		super.afterDoOperation(afterDoOperationEventArgs);
		String operateKey = afterDoOperationEventArgs.getOperateKey();
		// After a custom item row is deleted, remaining rows lead to a page cache mark that keeps
		// the next row click from saving the panel into a stale index. With no rows left, the
		// panel is hidden and its fields and rules are cleared.
		if (KEY_OPERATE_DELETEENTRY.equals(operateKey)) {
			int rowCount = this.getModel().getEntryRowCount(KEY_CONTROL_ITEMENTRY);
			if (rowCount > 0) {
				int itemCurrentRowIndex = this.getModel().getEntryCurrentRowIndex(KEY_CONTROL_ITEMENTRY);
				// "currow" is set to the new current index, and the mark tells entryRowClick not
				// to save the panel into that row.
				this.getPageCache().put("currow", itemCurrentRowIndex + "");
				this.getPageCache().put("deleteMark", "deleteMark");
			} else {
				this.getView().setVisible(false, KEY_CONTROL_PANEL);
				this.getModel().setValue(KEY_FIELD_INVOICETYPE, null);
				this.getModel().setValue(KEY_FIELD_CHECKNAME, null);
				this.getModel().deleteEntryData(Key_RULE_LIST);
			}
		}

	}

	/**
	 * Rebuilds the item's JSON from the panel (type, check name and the non-blank rule rows) and
	 * relabels row rowIndex. An index beyond the grid does nothing.
	 */
	private void saveRuleToItem(Integer rowIndex) {
		IDataModel model = this.getModel();
		int itemRowCount = model.getEntryRowCount(KEY_CONTROL_ITEMENTRY);
		if (rowIndex < itemRowCount) {
			InvoiceConfigCustom customConfig = new InvoiceConfigCustom();
			String invoiceType = (String) model.getValue(KEY_FIELD_INVOICETYPE);
			customConfig.setInvoiceType(invoiceType);
			
			String checkName = (String) model.getValue(KEY_FIELD_CHECKNAME);
			customConfig.setCheckName(checkName);
			
			// Uses the same labeling rule as loading: the check name, or else the invoice type's
			// caption.
			if (StringUtils.isNotEmpty(checkName)) {
				model.setValue(KEY_FIELD_INVOICETYPE_TXT, checkName, rowIndex);
			}else {
				this.InvoiceTypeMap = this.getInvoiceTypeCaption();
				String invoiceText = this.InvoiceTypeMap.get(invoiceType);
				model.setValue(KEY_FIELD_INVOICETYPE_TXT, invoiceText, rowIndex);
			}
			List<InvoiceDecisionRule> formulaDataList = this.getFormulaData();
			customConfig.setRuleList(formulaDataList);
			String configItemStr = IDIJSONUtils.toJsonString(customConfig);
			model.setValue(KEY_FIELD_CUSTOMCONFIGJSON, configItemStr, rowIndex);
		}

	}

	private List<InvoiceDecisionRule> getFormulaData() {
		DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(Key_RULE_LIST);
		List<InvoiceDecisionRule> ruleList = new ArrayList<>();
		if (entryEntity != null && !entryEntity.isEmpty()) {
			for (DynamicObject obj : entryEntity) {
				String name = obj.getString(Key_TITLE);
				String showWords = obj.getString(Key_SHOWWORDS);
				boolean isPass = obj.getBoolean(Key_ISPASS);
				String status = obj.getString(Key_STATUS);
				String ruleJson = obj.getString(Key_RULE_JSON);
				boolean showAllCheckTrue = obj.getBoolean(KEY_SHOWALLCHECKTRUE);
				int deductionGradePercent = obj.getInt(POINTS_DEDUCT_PROPORTION2);
				// Rows with no title, show words or condition JSON are skipped, which drops the
				// blank placeholder rows. Rows with only some of these values are kept, and
				// validate catches them.
				if (StringUtils.isEmpty(name) && StringUtils.isEmpty(showWords) && StringUtils.isEmpty(ruleJson)) {
					continue;
				}

				// The condition JSON is parsed per row, and the deduction percent is read as an
				// int from the rule list column.
				IDICondition formulaObj = (IDICondition) IDIJSONUtils.cast(ruleJson, IDICondition.class);
				InvoiceDecisionRule rule = new InvoiceDecisionRule();
				rule.setName(name);
				rule.setShowWords(showWords);
				rule.setPass(isPass);
				rule.setDecisionStatus(status);
				rule.setCondition(formulaObj);
				rule.setDeductionGradePercent(deductionGradePercent);
				rule.setShowAllCheckTrue(showAllCheckTrue);
				ruleList.add(rule);
			}
		}

		return ruleList;
	}

	/**
	 * Reads the opener's "entitynumber" parameter, which is null when the form was opened without
	 * it.
	 */
	private String getSourceEntityNumber() {
		return (String) this.getView().getFormShowParameter().getCustomParam(KEY_PARAMETER_ENTITYNUMBER);
	}

	/**
	 * Switches the shared panel between custom item rows. The row the panel showed before,
	 * recorded in "currow", is saved first; right after a delete, the mark is consumed instead.
	 * The clicked row is then recorded and loaded into the panel.
	 */
	@Override
	public void entryRowClick(RowClickEvent evt) {
		String curRow = this.getPageCache().get("currow");
		int oldRows = -1;
		if (!StringUtils.isEmpty(curRow)) {
			oldRows = Integer.parseInt(curRow);
		}

		int newRow = evt.getRow();
		this.getPageCache().put("currow", String.valueOf(evt.getRow()));
		String deleteMark = this.getPageCache().get("deleteMark");
		// With no previous row recorded (-1), nothing is saved; the else branch then runs and
		// removes the mark if one is present.
		if (oldRows > -1 && StringUtils.isEmpty(deleteMark)) {
			saveRuleToItem(oldRows);
		} else {
			this.getPageCache().remove("deleteMark");
		}
		updatePanel(newRow);
	}
	
	/**
	 * Empty JSON leaves the start condition as it was. JSON that parses to null clears both the
	 * label and the stored JSON. Otherwise the label shows getExprDesc's text and the JSON is
	 * stored.
	 */
	private void dealReturnStartCondition(String conditionJson){
		if(StringUtils.isNotEmpty(conditionJson)){
			IDICondition condition = (IDICondition) IDIJSONUtils.cast(conditionJson, IDICondition.class);
			if (condition == null) {
				this.getModel().setValue(KEY_STARTCONDITION, "");
				getModel().setValue(KEY_STARTCONDITIONJSON_TAG, "");
				return;
			}
			//规则json转化为规则前端显示文本
			String exprTran = this.getExprDesc(condition);
			this.getModel().setValue(KEY_STARTCONDITION,String.format( ResManager.loadKDString("%s","IDISchemaFormPlugin_2", "data-idi-formplugin",new Object[0]), exprTran));
			getModel().setValue(KEY_STARTCONDITIONJSON_TAG, conditionJson);
		}
		
	}
}
