/*
 * Drives the edit form for an idi_schema record: a source bill, an analysis mode, grade and
 * start-condition settings, and a two-level list of categories that hold check items. Each
 * category row keeps its items as one JSON list, and the check-item grid is only a working copy of
 * the selected category: selectRowsChange writes the grid back into the old category through
 * saveDecisionToCategory and rebuilds it from the new one through updateDecisionPanel. The
 * detail-config button opens a modal child form chosen by the row's match type, and closedCallBack
 * writes the returned JSON into the current check-item row. save flushes the grid, validates with
 * preSaveVerity, builds a Schema JSON into rule_tag and runs the save operation, then may offer to
 * enable the record through confirmCallBack. The page cache holds the modify-lock keys, the
 * previous source bill for reverting a declined change, and an editType flag that stops the
 * confirm during that revert.
 */
package kd.data.idi.formplugin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.Uuid16;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.BillStatus;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.MessageTypes;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.ItemClickListener;
import kd.bos.form.control.events.SelectRowsEvent;
import kd.bos.form.control.events.SelectRowsEventListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.license.api.LicenseCheckResult;
import kd.bos.list.IListView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.service.operation.OperationServiceImpl;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.license.LicenseServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.util.StringUtils;
import kd.data.idi.data.AlarmConfig;
import kd.data.idi.data.AnalysisMode;
import kd.data.idi.data.Area;
import kd.data.idi.data.BillControlTypeEnum;
import kd.data.idi.data.BillFlowConfig;
import kd.data.idi.data.BillInfo;
import kd.data.idi.data.BudgetConfig;
import kd.data.idi.data.Decision;
import kd.data.idi.data.DecisionFrontEndConfig;
import kd.data.idi.data.DecisionRule;
import kd.data.idi.data.FasindexConfig;
import kd.data.idi.data.GeneralLedger;
import kd.data.idi.data.GradeItem;
import kd.data.idi.data.IDICondition;
import kd.data.idi.data.InvoiceConfig;
import kd.data.idi.data.KeywordConfig;
import kd.data.idi.data.LinkUpBillConfig;
import kd.data.idi.data.MatchType;
import kd.data.idi.data.NewsConfig;
import kd.data.idi.data.Relation;
import kd.data.idi.data.Schema;
import kd.data.idi.data.SourceEntityType;
import kd.data.idi.data.StatisticsConfig;
import kd.data.idi.data.TimeLine;
import kd.data.idi.data.attachment.AttachmentConfig;
import kd.data.idi.decision.model.ExtDecisionInfo;
import kd.data.idi.decision.service.DecisionTypeExtInfoService;
import kd.data.idi.engine.ParamFactory;
import kd.data.idi.util.IDIDisclaimerUtil;
import kd.data.idi.util.IDIJSONUtils;

/**
 * The same instance is registered as click, toolbar-item and row-selection listener in initialize.
 * It is also passed as the close-callback target of every child form and as the confirm-callback
 * target, so results from child forms and message boxes all come back into closedCallBack and
 * confirmCallBack here.
 */
public class IDISchemaFormPlugin extends AbstractFormPlugin implements ClickListener, ItemClickListener, SelectRowsEventListener {
    /**
     * Action IDs double as close-callback keys: showForm attaches one to each child form, and
     * closedCallBack switches on it to decide how the returned string is written back.
     * ActionId_GRADECONFIG has the same value as Key_GRADECONFIG, and closedCallBack matches on
     * Key_GRADECONFIG.
     */
    private static final String ActionId_GRADECONFIG = "gradeconfig";
    private static final String ActionId_SET_ALARM = "setAlarm";
    private static final String ActionId_SET_FUTURE = "setFuture";
    private static final String ActionId_SET_GENAL = "setGeneralLedger";
    private static final String ActionId_SET_NEWS = "setNews";
    private static final String ActionId_SET_RULE = "setRule";
    private static final String ActionId_SET_START_CONDITION = "setStartCondition";
    private static final String ActionId_SET_KEYWORD = "setKeyWord";
    private static final String ActionId_SET_INVOICE = "setInvoice";
    private static final String ActionId_SET_BUDGET = "setBudget";
    /**
     * Callback ID of the "enable now?" confirm shown after a successful save. confirmCallBack
     * treats any Yes whose ID is not the source-change ID as this enable request.
     */
    private static final String ActionId_SET_ENABLE = "setEnable";
    private static final String ActionId_SET_BILL_FLOW = "setBillFlow";
    private static final String ActionId_SET_STATISTICS = "setStatistics";
    private static final String ActionId_SET_FASINDEX = "setFasindex";
    /**
     * Confirm callback ID for changing the source bill. Yes wipes both grids and No restores the
     * previously cached source bill.
     */
    private static final String ActionId_CHANGE_SOURCENUMBER = "CHANGE_SOURCE_NUMBER_CALLBACK";
    /**
     * Custom parameters read from this form's own show parameter: a Long record id, a Boolean copy
     * flag and a Boolean view-only flag. A null flag is treated as false wherever it is read.
     */
    private static final String CustomParam_BILL_ID = "billId";
    private static final String CustomParam_BILL_NAME = "billName";
    /**
     * Parameter names used in the custom-parameter maps passed to the child config forms; each
     * child form reads its input under these keys.
     */
    private static final String CustomParam_DETAIL_CONFIG = "detailConfig";
    private static final String CustomParam_ENTITY_NUMBER = "entitynumber";
    private static final String CustomParam_FORMULA = "formula";
    private static final String CustomParam_FRONTEND_CONFIG = "rule_frontend_config";
    private static final String CustomParam_GRADE_LIST_CONTENT = "gradeListContent";
    private static final String CustomParam_ISCOPY = "iscopy";
    /**
     * 只读查看标识
     */
    private static final String CustParamKey_ONLYVIEW = "onlyview";
    private static final String CustomParam_MATCH_BILL = "matchBill";
    private static final String CustomParam_SHOW_WITHOUTLUB = "isShowWithoutLUB_config";
    /**
     * Form IDs of the modal child forms opened from click. getConfigFormCaption picks the caption
     * from the form ID: the condition-edit and grade forms get their own titles and every other
     * form shares the detail-config title.
     */
    private static final String FormId_IDI_ALARM_CONFIG = "idi_alarm_config";
    private static final String FormId_IDI_CONDITION_CONFIG = "idi_condition_config";
    private static final String FormId_IDI_CONDITION_EDIT = "idi_condition_edit";
    private static final String FormId_IDI_FUTURE = "idi_future_config";
    private static final String FormId_IDI_GENERAL_LEDGER = "idi_general_ledger_config";
    private static final String FormId_IDI_GRADE_CONFIG_FORM = "idi_grade_config_form";
    private static final String FormId_IDI_NEWS_CONFIG = "idi_news_config";
    private static final String FormId_IDI_KEYWORD_CONFIG = "idi_keyword_config";
    private static final String FormId_IDI_INVOICE_CONFIG = "idi_invoice_config";
    private static final String FormId_IDI_BUDGET_CONFIG = "idi_budget_config";
    private static final String FormId_IDI_BILLFLOW_CONFIG = "idi_billflow_config";
    private static final String FormId_IDI_STATISTICS_CONFIG = "idi_statistics_config";
    private static final String FormId_IDI_FASINDEX_CONFIG = "idi_fasindex_config";
    /**
     * Field keys of this form. Keys starting with c_ belong to the category grid, keys starting
     * with d_ and the per-item config keys belong to the check-item grid, and the rest are header
     * fields.
     */
    private static final String Key_ANALYSIS_MODE = "analysis_mode";
    private static final String Key_BAR_C = "bar_c";
    private static final String Key_BAR_D = "bar_d";
    private static final String Key_BAR_MAIN = "bar_main";
    private static final String Key_BILL_ID = "bill_id";
    private static final String Key_BTNSAVE = "btnsave";
    private static final String Key_CREATETIME = "createtime";
    private static final String Key_CREATOR = "creator";
    private static final String Key_C_BTNADD = "c_btnadd";
    /**
     * Each category row stores its whole Decision list as JSON in this field. This field, not the
     * grid, is what save reads; the check-item grid is rebuilt from it and written back into it.
     */
    private static final String Key_C_DECISION_JSON = "c_decision_json";
    private static final String Key_C_ID = "c_id";
    private static final String Key_C_NAME = "c_name";
    private static final String Key_C_PANEL = "c_panel";
    private static final String Key_DECISIONREMARK = "decisionremark";
    private static final String Key_IS_ENABLE = "is_enable";
    private static final String Key_DESC = "desc";
    private static final String Key_DETAIL_CONFIG = "detailconfig";
    /**
     * Per check-item JSON of the type-specific detail config returned by child forms. Its shape
     * depends on the row's match_type, and saveDecisionToCategory parses it into the matching
     * config class.
     */
    private static final String Key_DETAIL_CONFIG_JSON = "detailconfig_json";
    private static final String Key_D_BTNADD = "d_btnadd";
    private static final String Key_D_NAME = "d_name";
    private static final String Key_D_PANEL = "d_panel";
    /**
     * Header field holding the c_id of the category currently loaded into the check-item grid.
     * updateDecisionPanel compares against it so that selecting the same category again does not
     * reload the grid.
     */
    private static final String Key_D_SELECTED_CATEGORY = "d_selected_category";
    private static final String Key_ENABLE = "enable";
    private static final String Key_FRONTEND_CONFIG = "frontendconfig";
    private static final String Key_GRADECONFIG = "gradeconfig";
    /**
     * gradeconfig holds only a localized "filled" label or null for display. gradeconfigjson holds
     * the GradeItem list JSON that save parses and preSaveVerity checks.
     */
    private static final String Key_GRADECONFIGJSON = "gradeconfigjson";
    private static final String Key_ISSHOW_SWITCH = "isshow_switch";
    private static final String Key_MATCH_BILL = "match_bill";
    private static final String Key_MATCH_TYPE = "match_type";
    private static final String Key_NAME = "name";
    private static final String Key_NUMBER = "number";
    private static final String Key_RULE_TAG = "rule_tag";
    private static final String Key_SOURCEENTITYNUMBER = "sourceentitynumber";
    private static final String Key_START_CONDITION = "start_condition";
    /**
     * start_condition is the display text and start_condition_json is the raw IDICondition JSON
     * that save parses into the schema.
     */
    private static final String Key_START_CONDITION_JSON = "start_condition_json";
    private static final String Key_STATUS = "status";
    private static final String Key_ORDER = "order";
    private static final String Key_ISPRESET = "ispreset";
    /**
     * closedCallBack handles this ID: a returned "true" reruns save, and anything else, including
     * null, shows a refusal tip.
     */
    private static final String CLOSED_CALLBACK_DISCLAIMER = "closedCallbackDisclaimer";
    /**
     * Per check-item start condition JSON, filled from the linked-bill rule form and stored into
     * the Decision only for built-in types that reach the rules branch of saveDecisionToCategory.
     */
    private static final String Key_D_START_CONDITION = "d_start_condition";
    private static final String CustomParam_D_START_CONDITION_JSON = "startConditionJson";
    /**
     * Page-cache key that dealKeyWordData sets to "true" when keyword config returns while an
     * existing record is being edited.
     */
    private static final String Key_PAGE_KEYWORDMODIFY = "keyword_modify";
    private static final String Key_LINKUPBILLCONFIG_JSON = "linkupbillconfig_json";
    private static final String CustomParam_LINKUPBILLCONFIG = "linkupbillconfig";
    private static final String CustomParam_CONFIG = "config";
    private static final String CustomParam_BILLTYPE = "billType";
    /**
     * 实体属性数组
     */
    private static final String[] PROPS_ARRAY = new String[] {Key_SOURCEENTITYNUMBER, Key_ENABLE, Key_DESC, Key_ANALYSIS_MODE, Key_ORDER, Key_ISPRESET};
    /**
     * Header fields copied from the form onto the stored record by save, with Boolean values
     * turned into 1 or 0 first. Unlike PROPS_ARRAY it also carries number and name, which
     * afterCreateNewData sets separately because a copy gets a suffixed name and no number.
     */
    private static final String[] PROPS_2_ARRAY = new String[] {Key_NUMBER, Key_NAME, Key_SOURCEENTITYNUMBER, Key_DESC, Key_ENABLE, Key_ANALYSIS_MODE, Key_ORDER, Key_ISPRESET};

    private static final String CustomParam_ANALYSISMODE = "analysisModel";

    /**
     * Per check-item control type. setEnable, dealRuleReturnData and updateDecisionPanel force it
     * to NOCONTROL and lock it for match types or relations where control does not apply.
     */
    private static final String Key_D_CONTRILTYPE = "controltype";

    /**
     * 检查项标识
     **/
    private static final String KEY_D_ID = "d_id";

    /**
     * 附件检查
     */
    private static final String FORMID_IDI_CHECKATTACHMENT = "idi_checkattachment";

    /**
     * Receives the warning for each dropped empty check item and the per-category row count
     * written by saveDecisionToCategory.
     */
    private static final Log logger = LogFactory.getLog(IDISchemaFormPlugin.class);

    /** 检查项扩展类型服务 **/
    private static final DecisionTypeExtInfoService decisionExtInfoService = new DecisionTypeExtInfoService();

    /**
     * 检查项保存前的类型号组
     */
    private final static ThreadLocal<HashSet<String>> decisionTypeSetTL = new ThreadLocal<>();

    /**
     * Listeners are registered once per view: toolbar items of the main bar and both grid bars go
     * to itemClick, row selection of the category grid goes to selectRowsChange, model changes go
     * to propertyChanged, and the three button-edit fields go to click.
     */
    @Override
    public void initialize() {
        super.initialize();

        addItemClickListeners(Key_BAR_MAIN, Key_BAR_C, Key_BAR_D);
        EntryGrid c_panel = this.getView().getControl(Key_C_PANEL);
        // Without this listener, switching categories would neither store the grid into the old
        // category nor load the new one.
        c_panel.addSelectRowsListener(this);

        // Registering as model listener is what routes field edits to propertyChanged, where match
        // type, source bill and analysis mode changes are handled.
        getModel().addDataModelChangeListener(this);

        addClickListeners(Key_DETAIL_CONFIG, Key_GRADECONFIG, Key_START_CONDITION);
    }

    /**
     * Fills the form when it is opened with a record id, either for editing or for copying.
     * Without an id, or when the id no longer loads, it only gives fresh UUIDs to any rows the new
     * form already has.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // The record id comes from the show parameter, not from the model, and is cast to Long; a
        // missing id means a brand-new schema.
        Long billId = (Long)this.getView().getFormShowParameter().getCustomParam(CustomParam_BILL_ID);
        if (null != billId) {
            //判断是否复制
            Boolean isCopy = (Boolean)this.getView().getFormShowParameter().getCustomParam(CustomParam_ISCOPY);
            if (null == isCopy) {
                isCopy = Boolean.FALSE;
            }

            DynamicObjectType billType = EntityMetadataCache.getDataEntityType("idi_schema");
            DynamicObject idiSchema = BusinessDataServiceHelper.loadSingle(billId, billType);
            if (idiSchema != null) {
                // Copy mode takes only the name, with a localized copy suffix appended. bill_id
                // and number stay unset, so save treats the form as a new record and requires a
                // new number.
                if (isCopy) {
                    String copyStr = ResManager.loadKDString("(复制)", "IDISchemaFormPlugin_1", "data-idi-formplugin");

                    Object o = idiSchema.get(Key_NAME);
                    // A multilingual name gets the suffix only on its current-locale value; any
                    // other value is concatenated as text, so a plain name "Check A" becomes
                    // "Check A" followed by the suffix.
                    if(o instanceof ILocaleString) {
                        ILocaleString name = (ILocaleString)o;
                        name.setLocaleValue(name.getLocaleValue() + copyStr);
                        this.getModel().setValue(Key_NAME, name);
                    } else {
                        this.getModel().setValue(Key_NAME, o + copyStr);
                    }

                } else {
                    // Edit mode writes the lock keys (unless view-only) and keeps bill_id, which
                    // save later uses to load and overwrite the stored record instead of creating
                    // one.
                    checkSchemaMutex(billId);
                    this.getModel().setValue(Key_BILL_ID, billId);
                    for (String prop : new String[]{Key_NUMBER, Key_NAME}) {
                        this.getModel().setValue(prop, idiSchema.get(prop));
                    }
                }

                // The shared header fields are copied in both modes. In copy mode ispreset is set
                // back to false right after being copied, so the copy of a preset schema is
                // editable, since afterBindData blocks saving only for presets.
                for (String prop : PROPS_ARRAY) {
                    this.getModel().setValue(prop, idiSchema.get(prop));
                    if (Key_ISPRESET.equals(prop) && isCopy) {
                        //复制的不是预置的
                        this.getModel().setValue(Key_ISPRESET, false);
                    }
                }
                // rule_tag holds the whole Schema JSON written by save; a blank value leaves both
                // grids as the form created them.
                String ruleJson = idiSchema.getString(Key_RULE_TAG);
                if (!StringUtils.isBlank(ruleJson)) {
                    // Both grids are cleared before rebuilding so template rows do not mix with
                    // the stored categories.
                    this.getModel().deleteEntryData(Key_C_PANEL);
                    this.getModel().deleteEntryData(Key_D_PANEL);

                    Schema schema = IDIJSONUtils.cast(ruleJson, Schema.class);
                    List<Area> areaList = schema.getArea();

                    List<GradeItem> gradeItemList = schema.getGrade();
                    // Null lists in the stored JSON are turned into empty lists so the loops below
                    // need no null checks; an empty grade list also clears the display label.
                    if (areaList == null) {
                        areaList = Collections.emptyList();
                    }
                    if (gradeItemList == null || gradeItemList.isEmpty()) {
                        gradeItemList = Collections.emptyList();
                        this.getModel().setValue(Key_GRADECONFIG, null);
                    } else {
                        this.getModel().setValue(Key_GRADECONFIG, ResManager.loadKDString("已填写", "IDISchemaFormPlugin_14", "data-idi-formplugin"));
                    }
                    // An empty grade list is stored as "[]", which preSaveVerity treats the same
                    // as a missing grade config.
                    this.getModel().setValue(Key_GRADECONFIGJSON, IDIJSONUtils.toJsonString(gradeItemList));

                    // The display text prefers the condition's description, then its translated
                    // expression, then the raw expression (see getExprDesc); the "%s" template
                    // only passes that text through the localized resource.
                    if (null != schema.getStartCondition()) {
                        this.getModel().setValue(Key_START_CONDITION_JSON, IDIJSONUtils.toJsonString(schema.getStartCondition()));
                        String exprTran = String.format(ResManager.loadKDString("%s", "IDISchemaFormPlugin_2", "data-idi-formplugin"),
                                getExprDesc(schema.getStartCondition()));
                        this.getModel().setValue(Key_START_CONDITION, exprTran);
                    }

                    // 逐个创建分类行
                    for (Area area : areaList) {
                        // Each Area becomes one category row. A missing pk is replaced by a new
                        // UUID so every row has an id for updateDecisionPanel to compare with
                        // d_selected_category.
                        int row = this.getModel().createNewEntryRow(Key_C_PANEL);
                        this.getModel().setValue(Key_C_ID, StringUtils.isEmpty(area.getPk()) ? Uuid16.create().toString() : area.getPk(), row);
                        this.getModel().setValue(Key_C_NAME, area.getTitle(), row);
                        // The area's decisions are re-serialized into the row; the check-item grid
                        // is filled from this JSON only when the category gets selected.
                        this.getModel().setValue(Key_C_DECISION_JSON, IDIJSONUtils.toJsonString(area.getDecision()), row);
                    }
                    // 默认选中第一个分类并反序列化
                    if (!areaList.isEmpty()) {
                        // Loads the first category into the check-item grid, matching
                        // afterBindData, which selects row 0 of the category grid.
                        this.updateDecisionPanel(0);
                    }

                    //数据面板，检查项面板中的主要分析模式处理
                    if (AnalysisMode.NOSCORE.getType().equals(schema.getAnalysisMode())) {
                        this.getView().setVisible(Boolean.FALSE,Key_DECISIONREMARK);
                        this.getView().setEnable(Boolean.FALSE,Key_GRADECONFIG);
                    }
                }
            } else {
                //新增时生成UUID
                int rowCount = this.getModel().getEntryRowCount(Key_C_PANEL);
                for (int index = 0; index < rowCount; index++) {
                    this.getModel().setValue(Key_C_ID, Uuid16.create().toString(), index);
                }
                rowCount = this.getModel().getEntryRowCount(Key_D_PANEL);
                for (int index = 0; index < rowCount; index++) {
                    this.getModel().setValue(KEY_D_ID, Uuid16.create().toString(), index);
                }
            }
        } else {
            //新增时生成UUID
            int rowCount = this.getModel().getEntryRowCount(Key_C_PANEL);
            for (int index = 0; index < rowCount; index++) {
                this.getModel().setValue(Key_C_ID, Uuid16.create().toString(), index);
            }
            rowCount = this.getModel().getEntryRowCount(Key_D_PANEL);
            for (int index = 0; index < rowCount; index++) {
                this.getModel().setValue(KEY_D_ID, Uuid16.create().toString(), index);
            }
        }

    }

    /**
     * View-only and edit are exclusive here: a view-only open hides the save button and writes no
     * MUTEX_* entries, while an edit writes the entity name, the record id and the operation key
     * "modify" into the page cache.
     */
    private void checkSchemaMutex(Long billId) {
        Boolean onlyView = (Boolean)this.getView().getFormShowParameter().getCustomParam(CustParamKey_ONLYVIEW);
        if (onlyView!=null && onlyView) {
            // 只读查看时隐藏保存按钮
            getView().setVisible(false, new String[] {Key_BTNSAVE});
        }
        else {
            // 检查项方案修改时加锁
            IPageCache pageCache = this.getPageCache();
            pageCache.put("MUTEX_ENTITY_KEY", "idi_schema");
            pageCache.put("MUTEX_OBJ_ID", String.valueOf(billId));
            pageCache.put("MUTEX_OPER_KEY", "modify");
        }
    }

    /**
     * Picks the text shown for a condition: a non-blank description first, then a non-blank
     * exprTran, otherwise the raw expression even if it is blank; a null condition gives an empty
     * string. toString is called on the description, so the description object itself must be
     * present.
     */
    private String getExprDesc(IDICondition condition) {
        if (condition == null) {
            return "";
        } else {
            String handDesc = condition.getDescription().toString();
            if (kd.bos.dataentity.utils.StringUtils.isNotBlank(handDesc)) {
                return handDesc;
            } else if (kd.bos.dataentity.utils.StringUtils.isNotBlank(condition.getExprTran())) {
                return condition.getExprTran();
            }
            return condition.getExpression();
        }
    }

    /**
     * The match-type combo is rebuilt before binding so that a loaded row's value, which may be an
     * extension type id, is among the items offered for the current source bill.
     */
    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);

        refreshMatchTypeCombo();
    }

    /**
     * Runs after the data is bound: it blocks saving of preset schemas unless the form was opened
     * as a copy, selects the first category to match what afterCreateNewData loaded, and caches
     * the current source bill so a later change can be reverted.
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        //非复制新增，预置方案不能编辑
        Boolean isCopy = (Boolean)this.getView().getFormShowParameter().getCustomParam(CustomParam_ISCOPY);
        if (null == isCopy || !isCopy){
            Object isPreset =this.getModel().getValue(Key_ISPRESET);
            if (isPreset != null && (boolean)isPreset){
                this.getView().setEnable(Boolean.FALSE,Key_BTNSAVE);
                this.getView().showTipNotification(
                        ResManager.loadKDString("预置检查方案不允许修改。如需修改，请先复制检查方案。",
                                "IDISchemaFormPlugin_31", "data-idi-formplugin"));
            }

        }

        // Selecting row 0 only when rows exist avoids selecting a row in an empty category grid.
        int rowCount = this.getModel().getEntryRowCount(Key_C_PANEL);
        if (rowCount > 0) {
            EntryGrid entryGrid = getView().getControl(Key_C_PANEL);
            entryGrid.selectRows(0);
        }

        //获得 当前 源单，缓存起来
        DynamicObject sourceNumberObj = this.getModel().getDataEntity().getDynamicObject(Key_SOURCEENTITYNUMBER);
        if (null != sourceNumberObj) {
            this.getPageCache().put(Key_SOURCEENTITYNUMBER, (String)sourceNumberObj.getPkValue());
        }

    }

    /**
     * Post-processing for grid operations: copied and new check-item rows get fresh ids, and
     * deleting a category reloads the check-item grid from whatever category is now selected.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
        String operateKey = e.getOperateKey();
        //复制entry行后
        if ("copyentryrow".equalsIgnoreCase(operateKey)) {
            // The copied row is taken to be the last row of the check-item grid; it gets the
            // per-row field locks of its match type again and its own id, so two items never share
            // a pk.
            int rowIndex = getModel().getEntryRowCount(Key_D_PANEL) - 1;
            String matchType = (String)this.getModel().getValue(Key_MATCH_TYPE, rowIndex);
            setEnable(matchType, rowIndex);
            this.getModel().setValue(KEY_D_ID, Uuid16.create().toString(), rowIndex);
        } else if ("c_deleteentry".equals(operateKey)) {
            // After a category is deleted the grid selection is read again; if nothing is selected
            // the check-item grid is emptied and the selected-category marker cleared.
            this.updateDecisionPanel();
        } else if ("newentry".equalsIgnoreCase(operateKey)) {
            int rowIndex = getModel().getEntryRowCount(Key_D_PANEL) - 1;
            this.getModel().setValue(KEY_D_ID, Uuid16.create().toString(), rowIndex);
        }

    }

    /**
     * Routes each child form's result by action id. Detail-config results are written to the
     * check-item row that is current when the form closes, so they rely on that row still being
     * the one that opened the modal form; grade and start-condition results go to header fields.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        // Every handler below except the disclaimer case ignores a null or empty return, so
        // closing a child form without a result leaves the row unchanged; for the disclaimer, null
        // parses to false and shows the refusal tip.
        String returnData = (String)closedCallBackEvent.getReturnData();
        switch (actionId) {
            case ActionId_SET_RULE: {
                dealRuleReturnData(returnData);
                break;
            }
            case ActionId_SET_FUTURE: {
                dealFutureData(returnData);
                break;
            }
            // These types all return their detail config as one ready JSON string, stored
            // unchanged in the current row's detailconfig_json.
            case "setStatistics":
            case ActionId_SET_ALARM:
            case ActionId_SET_NEWS:
            case ActionId_SET_GENAL:
            case ActionId_SET_INVOICE:
            case "setBudget":
            case "setBillFlow":
            case "setFasindex": {
                dealReturnData(returnData);
                break;
            }
            case ActionId_SET_KEYWORD: {
                dealKeyWordData(returnData);
                break;
            }
            // Grade config is matched by Key_GRADECONFIG because showGradeForm registers that key
            // as its callback id.
            case Key_GRADECONFIG: {
                dealReturnGradeConfig(returnData);
                break;
            }
            case "setStartCondition": {
                dealReturnStartCondition(returnData);
                break;
            }
            case CLOSED_CALLBACK_DISCLAIMER: {
                // 接受免责声明后继续保存
                if (Boolean.parseBoolean(returnData)) {
                    save();
                } else {
                    this.getView().showTipNotification(ResManager.loadKDString("未接受免责声明，不允许保存新闻类检查项。",
                            "IDISchemaFormPlugin_22", "data-idi-formplugin"));
                }
                break;
            }
            // The attachment form uses its own form id as callback id (see showCheckAttachment).
            case FORMID_IDI_CHECKATTACHMENT:
                this.dealAttachmentReturnData(returnData);
                break;
            default:
                break;
        }
    }

    /**
     * The future form returns a wrapper map: its config entry is re-serialized into the row's
     * detail config, and a billType entry, when present, replaces the row's matched bill; without
     * billType the matched bill is left as it was.
     */
    private void dealFutureData(String result) {
        int currentEntryRow = this.getModel().getEntryCurrentRowIndex(Key_D_PANEL);
        if (StringUtils.isNotEmpty(result)) {
            Map config = IDIJSONUtils.cast(result, Map.class);
            this.getModel().setValue(Key_DETAIL_CONFIG_JSON, IDIJSONUtils.toJsonString(config.get(CustomParam_CONFIG)), currentEntryRow);
            Object confVal = config.get(CustomParam_BILLTYPE);
            if (confVal != null) {
                this.getModel().setValue(Key_MATCH_BILL, confVal, currentEntryRow);
            }
        }
    }

    /**
     * Keyword config is stored as returned, like dealReturnData, but also marks the page when an
     * existing record is being edited.
     */
    private void dealKeyWordData(String result) {
        int currentEntryRow = this.getModel().getEntryCurrentRowIndex(Key_D_PANEL);
        if (StringUtils.isNotEmpty(result)) {
            this.getModel().setValue(Key_DETAIL_CONFIG_JSON, result, currentEntryRow);

            //获得模型ID,非空就是修改模式
            String billIdStr = (String)this.getModel().getValue(Key_BILL_ID);
            if (!StringUtils.isEmpty(billIdStr)) {
                getPageCache().put(Key_PAGE_KEYWORDMODIFY, "true");
            }
        }
    }

    /**
     * A JSON that parses to null clears both fields; otherwise the display text from getExprDesc
     * and the raw JSON are stored side by side, and the raw JSON is what save later parses.
     */
    private void dealReturnStartCondition(String conditionJson) {
        if (StringUtils.isNotEmpty(conditionJson)) {
            IDICondition condition = IDIJSONUtils.cast(conditionJson, IDICondition.class);
            if (condition == null) {
                this.getModel().setValue(Key_START_CONDITION, "");
                this.getModel().setValue(Key_START_CONDITION_JSON, "");
            } else {
                String exprTran = getExprDesc(condition);
                this.getModel().setValue(Key_START_CONDITION, String.format(ResManager.loadKDString("%s", "IDISchemaFormPlugin_2", "data-idi-formplugin"), exprTran));
                this.getModel().setValue(Key_START_CONDITION_JSON, conditionJson);
            }
        }
    }

    /**
     * The attachment form's result is stored unchanged as the current row's detail config.
     */
    private void dealAttachmentReturnData(String result){
        if (StringUtils.isNotEmpty(result)){
            IDataModel model = getModel();
            int currentEntryRow = model.getEntryCurrentRowIndex(Key_D_PANEL);
            model.setValue(Key_DETAIL_CONFIG_JSON, result,currentEntryRow);
        }
    }

    /**
     * The linked-bill rule form returns a map with ruleList, frontEndConfig, isshowWithoutLUB,
     * startConditionJson, linkupbillconfig and matchBill. Each goes into its own column of the
     * current check-item row, where saveDecisionToCategory later reads them back into the
     * Decision.
     */
    private void dealRuleReturnData(String result) {
        IDataModel model = this.getModel();
        IFormView view = this.getView();
        int currentEntryRow = model.getEntryCurrentRowIndex(Key_D_PANEL);
        if (StringUtils.isNotEmpty(result)) {
            Map config = IDIJSONUtils.cast(result, Map.class);
            // ruleList and frontEndConfig are re-serialized from the parsed map, while
            // isshowWithoutLUB and startConditionJson are stored as they came.
            model.setValue(Key_DETAIL_CONFIG_JSON, IDIJSONUtils.toJsonString(config.get("ruleList")), currentEntryRow);
            model.setValue(Key_FRONTEND_CONFIG, IDIJSONUtils.toJsonString(config.get("frontEndConfig")), currentEntryRow);
            model.setValue(Key_ISSHOW_SWITCH, config.get("isshowWithoutLUB"), currentEntryRow);
            //启动条件 解析 转换
            model.setValue(Key_D_START_CONDITION, config.get(CustomParam_D_START_CONDITION_JSON), currentEntryRow);
            //关联单据配置
            Object configVal = config.get("linkupbillconfig");
            // A missing linkupbillconfig is stored as an empty string, so the row never holds a
            // serialized null.
            model.setValue(Key_LINKUPBILLCONFIG_JSON, configVal != null ? IDIJSONUtils.toJsonString(configVal) : "", currentEntryRow);
            //关联单据类型
            Object matchBill = config.get("matchBill");
            // matchBill is written even when the map has no such entry, which clears the row's
            // matched bill.
            model.setValue(Key_MATCH_BILL, matchBill, currentEntryRow);
            //判断关联单据的关联关系，只有自身或自定义关联时，管控才可填
            LinkUpBillConfig linkupbillconfig = IDIJSONUtils.cast(IDIJSONUtils.toJsonString(configVal),LinkUpBillConfig.class);
            // A returned config without linkupbillconfig is treated as having no relation.
            Relation relation = linkupbillconfig == null ? null : linkupbillconfig.getRelation();
            // Control type stays editable only for SELF or CUSTOM relations; any other relation,
            // or none, forces NOCONTROL and locks the field, the same rule updateDecisionPanel
            // applies when it loads a linked-bill item.
            if (Relation.SELF == relation || Relation.CUSTOM == relation){
                view.setEnable(Boolean.TRUE,currentEntryRow,Key_D_CONTRILTYPE);
            } else {
                model.setValue(Key_D_CONTRILTYPE,BillControlTypeEnum.NOCONTROL.getType(),currentEntryRow);
                view.setEnable(Boolean.FALSE,currentEntryRow,Key_D_CONTRILTYPE);
            }
        }
    }

    /**
     * An empty returned list such as "[]" clears both the JSON and the label, so preSaveVerity in
     * score mode will demand a grade config again; a non-empty list stores the raw JSON and the
     * "filled" label.
     */
    private void dealReturnGradeConfig(String result) {
        if (StringUtils.isNotEmpty(result)) {
            List<GradeItem> gradeItemList = IDIJSONUtils.jsonCastToList(result, GradeItem.class);
            if (gradeItemList.isEmpty()) {
                this.getModel().setValue(Key_GRADECONFIGJSON, null);
                this.getModel().setValue(Key_GRADECONFIG, null);
            } else {
                this.getModel().setValue(Key_GRADECONFIGJSON, result);
                this.getModel().setValue(Key_GRADECONFIG, ResManager.loadKDString("已填写", "IDISchemaFormPlugin_14", "data-idi-formplugin"));
            }
        }
    }

    /**
     * Shared handler for the types whose child form returns the detail config as one JSON string.
     */
    private void dealReturnData(String result) {
        int currentEntryRow = this.getModel().getEntryCurrentRowIndex(Key_D_PANEL);
        if (StringUtils.isNotEmpty(result)) {
            this.getModel().setValue(Key_DETAIL_CONFIG_JSON, result, currentEntryRow);
        }
    }

    /**
     * Adding a category requires a source bill first; without one a tip is shown and no row is
     * created.
     */
    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        switch (evt.getItemKey()) {
            case Key_C_BTNADD: {
                BillEntityType billEntityType = this.getSourceBillType();
                if (null == billEntityType){
                    this.getView().showTipNotification(ResManager.loadKDString("请先选择“源单”的单据类型。",
                            "IDISchemaFormPlugin_10", "data-idi-formplugin"));
                    return;
                }
                // The new row's decision JSON is set to an empty string so preSaveVerity and save
                // treat it as a category with no items; the UUID gives it the id that
                // updateDecisionPanel keys on.
                int row = this.getModel().createNewEntryRow(Key_C_PANEL);
                // 注意默认值设为空，否则会认为不为空，影响后续判断
                getModel().setValue(Key_C_DECISION_JSON, "", row);
                // 用UUID作为分类标识
                getModel().setValue(Key_C_ID, Uuid16.create().toString(), row);
                break;
            }
            // Save is wired to a toolbar item, so the whole save path in save() runs inside this
            // plugin.
            case Key_BTNSAVE:
                save();
                break;
            default:
        }
    }

    /**
     * Checks every category before saving and returns false at the first problem after showing a
     * message. Order: per-category item checks, then deletion of rows with neither name nor items,
     * then score totals in score mode, then the total and per-category count limits. Empty rows
     * are deleted before the later checks, so a save that fails there has still removed them.
     */
    private boolean preSaveVerity() {
        // 存储所有分类下保持的检查项分数
        int totalMark = 0;

        DynamicObjectCollection collection = getModel().<DynamicObjectCollection>getEntryEntity(Key_C_PANEL);
        //保存前的扩展检查项类型编码
        HashSet<String> decisionTypeNums = new HashSet<>(16);
        // 是否有评分项
        boolean hasMarkItem = false;
        // i tracks the category row index so empty rows can be deleted by position after the loop.
        int i = 0;
        //方案检查项总数上限和单个分类检查项数上限
        int numbAll = ParamFactory.getNumbAll();
        // Limits come from system parameters: numbAll caps items across all categories and
        // numbClassification caps items in one category. With a per-category limit of 20, a
        // category named A holding 21 items is recorded as A mapped to 21.
        int numbClassification = ParamFactory.getNumbClassification();
        // Keyed by category name, so two over-limit categories with the same name produce one
        // entry.
        Map<String,Integer> areaOverLimitMap = new HashMap<>(collection.size());
        List<Integer> list = new ArrayList<>(collection.size());
        // count sums the item lists of all categories and is compared with numbAll only after the
        // score checks.
        int count = 0;
        for (DynamicObject obj : collection) {
            String areaName = obj.getString(Key_C_NAME);
            boolean areaNameEmpty = StringUtils.isEmpty(areaName);
            boolean decisionEmpty = false;
            // 检查项内容是否填写完整
            boolean decisionNotIntegrity = false;
            String decisionJson = obj.getString(Key_C_DECISION_JSON);
            // A category without decision JSON skips all item checks and is only considered for
            // deletion.
            if (StringUtils.isNotEmpty(decisionJson)) {
                // 根据源单确认单据类型支不支持物流信息
                DynamicObject dynamicObject = this.getModel().getDataEntity().getDynamicObject(Key_SOURCEENTITYNUMBER);
                // The source bill's number decides whether logistics items are allowed:
                // convertFromSourceEntityType returning null means the bill does not support them.
                String pkValue = (String)dynamicObject.getPkValue();
                // The logistics flag starts true again for each category and is only checked after
                // that category's loop.
                boolean supportLogisticsInformation = true;
                SourceEntityType sourceEntityType = SourceEntityType.convertFromSourceEntityType(pkValue);

                List<Decision> decisionList = IDIJSONUtils.jsonCastToList(decisionJson, Decision.class);
                int total = 0;
                if (decisionList == null || decisionList.isEmpty()) {
                    decisionEmpty = true;
                } else {
                    //获得检查项个数
                    count += decisionList.size();
                    //当前分类下的检查项的个数
                    if (decisionList.size() > numbClassification) {
                        areaOverLimitMap.put(areaName,decisionList.size());
                    }
                    for (Decision decision : decisionList) {
                        // 检查检查项类型有效性
                        if (!MatchType.containsType(decision.getMatchType())) {
                            ExtDecisionInfo extDecisionInfo = decisionExtInfoService.queryByMatchType(decision.getMatchType());
                            if (extDecisionInfo==null || !extDecisionInfo.isEnable()) {
                                String errorMsgTemplate =
                                        ResManager.loadKDString("检查项[%s]对应的检查项类型不存在或已禁用。",
                                                "IDISchemaFormPlugin_26", "data-idi-formplugin");
                                this.getView().showTipNotification(String.format(
                                        errorMsgTemplate, decision.getName() ));
                                return false;
                            }
                            //存入保存前类型号组，留给保存操作使用
                            decisionTypeNums.add(extDecisionInfo.getNumber());
                        }

                        // 不能给0分以外的分数数置到被禁用的项上
                        if (decision.getMark() > 0 && !decision.isEnabled()) {
                            // A disabled item may keep only a score of 0; any positive mark on a
                            // disabled item stops the save.
                            this.getView().showTipNotification(ResManager.loadKDString("存在被禁用的检查项占用方案分数，请将检查项分数重新分配后再保存。",
                                    "IDISchemaFormPlugin_21", "data-idi-formplugin"));
                            return false;
                        }
                        // 判断是否存在评分类检查项
                        if (MatchType.LINKUP_BILL.getType().equalsIgnoreCase(decision.getMatchType())
                                || MatchType.ALARM.getType().equalsIgnoreCase(decision.getMatchType())
                                || MatchType.KEYWORD.getType().equalsIgnoreCase(decision.getMatchType())
                                || MatchType.INVOICE.getType().equalsIgnoreCase(decision.getMatchType())
                                || MatchType.ATTACHMENT.getType().equalsIgnoreCase(decision.getMatchType())
                                || !MatchType.containsType(decision.getMatchType())) {
                            // Items of the linked-bill, alarm, keyword, invoice or attachment
                            // type, or any extension type, count as scoring items; other built-in
                            // types never set hasMarkItem, but their marks are still added to the
                            // total.
                            hasMarkItem = true;
                        }
                        // 单据类型不支持物流信息查询，标记下
                        if (supportLogisticsInformation) {
                            // Once a logistics item is found for a bill that does not support it,
                            // the flag stays false for the rest of this category and produces the
                            // tip after the loop.
                            if (MatchType.LOGISTICSINFORMATION.getType().equalsIgnoreCase(decision.getMatchType())) {
                                if (null == sourceEntityType) {
                                    supportLogisticsInformation = false;
                                }
                            }
                        }
                        // 添加检查项时，未填写相关必要数据
                        if (!decision.dataIntegrity()) {
                            // One incomplete item marks the whole category; the tip is shown after
                            // all of its items have been walked.
                            decisionNotIntegrity = true;
                        }
                        // Marks are summed per category and then added into totalMark, so
                        // categories with items of 30 and 20 and a category with one item of 50
                        // give a total of 100.
                        total += decision.getMark();
                    }
                }

                // After its items are summed, a category fails on incomplete items first, then on
                // an empty name, then on unsupported logistics, so an unnamed category with items
                // never reaches the deletion list.
                totalMark += total; // 累加各个分类的总分
                // 判断检查项是否数据完整
                if (decisionNotIntegrity) {
                    this.getView().showTipNotification(ResManager.loadKDString("有检查项内容未填写。",
                            "IDISchemaFormPlugin_12", "data-idi-formplugin"));
                    return false;
                }

                //判断分类名是否为空
                if (areaNameEmpty) {
                    this.getView().showTipNotification(ResManager.loadKDString("请按要求填写“分类名”。",
                            "IDISchemaFormPlugin_16", "data-idi-formplugin"));
                    return false;
                }

                //检查单据类型是否支持物流信息查询
                if (!supportLogisticsInformation) {
                    this.getView().showTipNotification(ResManager.loadKDString("选择的源单暂不支持查询物流信息。",
                            "IDISchemaFormPlugin_19", "data-idi-formplugin"));
                    return false;
                }

            } else {
                // No JSON counts as an empty category, the same as an empty list.
                decisionEmpty = true;
            }

            // 分类名和检查项都为空的分类行待删除
            if (areaNameEmpty && decisionEmpty) {
                // Only rows lacking both a name and items are removed; a named category without
                // items is kept.
                list.add(i);
            }
            i++;
        }
        //删除
        if (!list.isEmpty()) {
            // If exactly one category is selected and it is among the deleted rows, the check-item
            // grid still shows its items and is cleared too; with no or several selected rows
            // curIndex is -1 and the grid is left alone.
            EntryGrid grid = this.getView().getControl(Key_C_PANEL);
            int[] selectRows = grid.getEntryState().getSelectedRows();
            int curIndex = selectRows.length == 1 ? selectRows[0] : -1;
            //删除的行号
            int[] delIndex = new int[list.size()];
            //如果左侧面板正好要删除，就需要清楚右侧面板
            boolean d_delete = false;
            for (i = 0; i < list.size(); i++) {
                delIndex[i] = list.get(i);
                if (curIndex == delIndex[i]) {
                    d_delete = true;
                }
            }
            // delIndex holds the collected positions in ascending order, all taken from the
            // collection before any row was removed.
            this.getModel().deleteEntryRows(Key_C_PANEL, delIndex);
            if (d_delete) {
                this.getModel().deleteEntryData(Key_D_PANEL);
            }
        }

        // 评分模式下校验检查项总分
        String analysisMode = (String)this.getModel().getValue(Key_ANALYSIS_MODE);
        // In score mode, with scoring items the total must be exactly 100, so 95 is reported as 95
        // and not enough, while without scoring items the total must be 0; a grade config is then
        // required whenever scoring items exist. In no-score mode none of this is checked.
        if (AnalysisMode.SCORE.getType().equals(analysisMode)) {
            if (hasMarkItem && totalMark > 100) {
                this.getView().showTipNotification(ResManager.loadKDString("检查项总分已超过100分，请重新分配。",
                        "IDISchemaFormPlugin_4", "data-idi-formplugin"));
                return false;
            } else if (hasMarkItem && totalMark < 100) {
                this.getView().showTipNotification(
                        String.format(ResManager.loadKDString("检查项总分为%d分，暂不满100分，请重新分配。",
                                "IDISchemaFormPlugin_5", "data-idi-formplugin"), totalMark));
                return false;
            } else if (!hasMarkItem && totalMark != 0) {
                this.getView().showTipNotification(String.format(ResManager.loadKDString("没有评分项，总分为0，请重新分配。",
                        "IDISchemaFormPlugin_13", "data-idi-formplugin"), totalMark));
                return false;
            }
            // A grade config stored as "[]" counts as missing, the same as an empty string.
            String gradeConfigJson = (String)getModel().getValue(Key_GRADECONFIGJSON);
            if (hasMarkItem && (StringUtils.isEmpty(gradeConfigJson) || "[]".equals(gradeConfigJson))) {
                this.getView().showTipNotification(
                        String.format(ResManager.loadKDString("请填写“总分配置”。",
                                "IDISchemaFormPlugin_15", "data-idi-formplugin"), totalMark));
                return false;
            }
        }

        //检查项总数不能超过系统参数设定值
        if(count>numbAll){
            // The total count is checked before the per-category limits; with numbAll 50 and 52
            // items the message reports 52 and 50.
            String msg = ResManager.loadKDString("方案的检查项数量为%1$d个，已超过允许的最大数量%2$d个。",
                    "IDISchemaFormPlugin_27", "data-idi-formplugin");
            msg = String.format(msg,count,numbAll);
            this.getView().showTipNotification(msg);
            return false;
        }
        //超过最大分类下的检查项个数
        if (!areaOverLimitMap.isEmpty()) {
            // One over-limit category gets a tip naming it; several are listed in a message box,
            // one line per category. Either way save stops.
            boolean onlyOne = areaOverLimitMap.size() == 1;
            Set<Map.Entry<String, Integer>> limitEntrySet = areaOverLimitMap.entrySet();
            if (onlyOne) {
                Map.Entry<String, Integer> entry = limitEntrySet.iterator().next();
                String areaName = entry.getKey();
                String msg = ResManager.loadKDString("分类：%1$s下的检查项数量为%2$d个，已超过允许的最大数量%3$d个。",
                        "IDISchemaFormPlugin_28", "data-idi-formplugin");
                msg= String.format(msg,areaName,entry.getValue(),numbClassification);
                this.getView().showTipNotification(msg);
            } else {
                String msg = ResManager.loadKDString("以下分类的检查项数量超过允许的最大数量%d个，无法保存：",
                        "IDISchemaFormPlugin_29", "data-idi-formplugin");
                msg= String.format(msg,numbClassification);
                StringBuilder sb = new StringBuilder();
                String errmsg = ResManager.loadKDString("分类：%1$s，%2$d个；",
                        "IDISchemaFormPlugin_30", "data-idi-formplugin");
                for (Map.Entry<String, Integer> stringIntegerEntry : limitEntrySet) {
                    String areaName = stringIntegerEntry.getKey();
                    int num = stringIntegerEntry.getValue();
                    String err= String.format(errmsg,areaName,num);
                    sb.append(err).append("\\r\\n");
                }
                this.getView().showMessage(msg, sb.toString(), MessageTypes.Default);
            }
            return false;
        }

        //保存前的检查项类型编码暂存到线程变量
        if (!decisionTypeNums.isEmpty()){
            // Set when at least one extension type was found and cleared otherwise; save() reads
            // and removes it on the same thread, so no earlier value reaches a later save.
            decisionTypeSetTL.set(decisionTypeNums);
        } else {
            decisionTypeSetTL.remove();
        }


        // Reaching here means every check passed and the thread-local holds this save's extension
        // type numbers, or nothing.
        return true;
    }

    /**
     * 保存
     */
    private void save() {
        // 注意：如果不保存检查项分类则无法获得右侧检查项面板的数据，因此保存时必须要将检查项分类数据也保存一下
        saveDecisionToCategory();

        // 保存前校验
        if (!preSaveVerity())
            return;

        // Numbers must be unique among idi_schema records; when editing, the record itself is
        // excluded by id, so saving again with an unchanged number passes.
        String number = (String)this.getModel().getValue(Key_NUMBER);
        String billIdStr = (String)this.getModel().getValue(Key_BILL_ID);
        List<QFilter> filters = new ArrayList<>();
        filters.add(new QFilter("number", "=", number));
        if (StringUtils.isNotEmpty(billIdStr)) {
            filters.add(new QFilter("id", "!=", Long.valueOf(billIdStr)));
        }

        boolean exists = QueryServiceHelper.exists("idi_schema", filters.toArray(new QFilter[0]));
        if (exists) {
            this.getView().showErrorNotification(ResManager.loadKDString("“方案编码”重复。",
                    "IDISchemaFormPlugin_6", "data-idi-formplugin"));
            return;
        }

        // A blank bill_id creates a new record in status C with creator and creation time; a given
        // id reloads the stored record and saves over it, and stops with an error if it was
        // deleted meanwhile.
        DynamicObject idiSchema;
        RequestContext requestContext = RequestContext.get();
        if (StringUtils.isBlank(billIdStr)) {
            idiSchema = BusinessDataServiceHelper.newDynamicObject("idi_schema");
            idiSchema.set(Key_STATUS, BillStatus.C);
            idiSchema.set(Key_CREATOR, requestContext.getCurrUserId());
            idiSchema.set(Key_CREATETIME, new Date());

            // Setting enable on the model before PROPS_2_ARRAY is copied is what makes a new
            // schema reach the store disabled.
            getModel().setValue(Key_ENABLE, "0");
        } else {
            DynamicObject[] result = BusinessDataServiceHelper.load(new Object[] {Long.valueOf(billIdStr)}, EntityMetadataCache.getDataEntityType("idi_schema"));
            if (result == null || result.length == 0) {
                this.getView().showErrorNotification(ResManager.loadKDString("保存失败，方案可能已经被删除。",
                        "IDISchemaFormPlugin_7", "data-idi-formplugin"));
                return;
            }
            idiSchema = result[0];
            idiSchema.set(Key_STATUS, BillStatus.C);
        }

        Object val;
        // Checkbox values become 1 or 0 before being set on the record, so ispreset true is stored
        // as 1.
        for (String prop : PROPS_2_ARRAY) {
            val = this.getModel().getValue(prop);
            if(val instanceof Boolean) {
                val = (Boolean) val ? 1 : 0;
            }
            idiSchema.set(prop, val);
        }

        // The Schema is rebuilt only from the category rows; the check-item grid reaches it only
        // because saveDecisionToCategory ran at the top of save, which is why that call must stay
        // first.
        DynamicObjectCollection decisionData = this.getModel().getEntryEntity(Key_C_PANEL);
        Schema schemaData = new Schema();
        schemaData.setAnalysisMode((String)this.getModel().getValue(Key_ANALYSIS_MODE));

        List<Area> areaList = new ArrayList<>();
        for (DynamicObject data : decisionData) {
            Area area = new Area();
            area.setTitle(data.getString(Key_C_NAME));

            String decisionJson = data.getString(Key_C_DECISION_JSON);
            // A category without JSON keeps a null decision list in its Area.
            if (!StringUtils.isEmpty(decisionJson)) {
                area.setDecision(IDIJSONUtils.jsonCastToList(decisionJson, Decision.class));
            }
            area.setPk(data.getString(Key_C_ID));
            areaList.add(area);
        }
        schemaData.setArea(areaList);

        // An empty grade config becomes a null grade list in the schema rather than an empty one.
        List<GradeItem> gradeItemList = null;
        String gradeConfigJson = (String)this.getModel().getValue(Key_GRADECONFIGJSON);
        if (StringUtils.isNotEmpty(gradeConfigJson)) {
            gradeItemList = IDIJSONUtils.jsonCastToList(gradeConfigJson, GradeItem.class);
        }
        schemaData.setGrade(gradeItemList);
        //启动条件
        IDICondition startCondition = null;
        String startConditionJson = (String)this.getModel().getValue(Key_START_CONDITION_JSON);
        if (StringUtils.isNotEmpty(startConditionJson)) {
            startCondition = IDIJSONUtils.cast(startConditionJson, IDICondition.class);
        }
        schemaData.setStartCondition(startCondition);

        // ruleJson is built before the disclaimer check because that check inspects it for enabled
        // news items; if the disclaimer has not been accepted, save stops here and is rerun from
        // closedCallBack after acceptance, repeating the validation.
        String ruleJson = IDIJSONUtils.toJsonString(schemaData);

        // 如果是新闻检查项，且未签署免责声明，需要弹窗提示用户。根据用户确认的结果再进一步动作。
        if (IDIDisclaimerUtil.isNewsAndEnabled(ruleJson) && !IDIDisclaimerUtil.disclaimerStatus()) {
            IDIDisclaimerUtil.showDisclaimer(getView(), this);
            return;
        }

        // rule_tag is the field afterCreateNewData reads back to rebuild the grids.
        idiSchema.set(Key_RULE_TAG, ruleJson);

        OperationServiceImpl operationService = new OperationServiceImpl();
        OperateOption operateOption = OperateOption.create();
        // 将保存前的检查项类型编码传给保存操作
        HashSet<String> decisionTypeNums = decisionTypeSetTL.get();
        if (decisionTypeNums != null){
            decisionTypeSetTL.remove();
            operateOption.setVariableValue(idiSchema.getString(Key_NUMBER)+".decisionTypeNums", SerializationUtils.toJsonString(decisionTypeNums));
        }
        // Runs the "save" operation locally on the single record; a failed result is shown to the
        // user and the form stays unchanged.
        OperationResult opResult = operationService.localInvokeOperation("save", new DynamicObject[] {idiSchema},
                operateOption);

        // On success the record id goes into bill_id so the next save updates instead of
        // inserting, the parent list is flagged for refresh, and the form is marked unchanged.
        if (opResult.isSuccess()) {
            this.getModel().setValue(Key_BILL_ID, idiSchema.getPkValue());
            notifyListViewChanged();
            this.getView().getModel().setDataChanged(false);

            long userId = Long.parseLong(RequestContext.get().getUserId());
            //判断是否有启用权限 4730fc5d000000ac
            String digitalcomplyPermItemId = "4730fc5d000000ac";
            // If the saved record is disabled and the user holds the permission item whose id is
            // hard-coded here, a Yes/No confirm offers to enable it and carries the record id as
            // custom value for confirmCallBack; otherwise a plain success tip is shown.
            if ("0".equalsIgnoreCase(idiSchema.getString(Key_ENABLE))
                    && PermissionServiceHelper.hasSpecificPerm(userId, "idi", "idi_schema", digitalcomplyPermItemId)) {
                this.getView().showConfirm(ResManager.loadKDString("保存成功，是否马上启用？",
                        "IDISchemaFormPlugin_11", "data-idi-formplugin"), null, MessageBoxOptions.YesNo, ConfirmTypes.Default,
                        new ConfirmCallBackListener(ActionId_SET_ENABLE, getPluginName()), null, String.valueOf(idiSchema.getPkValue()));
            } else {
                this.getView().showSuccessNotification(ResManager.loadKDString("保存成功。",
                        "IDISchemaFormPlugin_8", "data-idi-formplugin"));
            }
        } else {
            this.getView().showOperationResult(opResult);
        }
    }



    /**
     * 通知父列表数据已变更
     */
    private void notifyListViewChanged() {
        // Looks up the parent page without plugins; only a list parent gets the listdatachanged
        // flag in its page cache, and any other parent is left alone.
        IFormView pView = this.getView().getViewNoPlugin(this.getView().getFormShowParameter().getParentPageId());
        if (pView instanceof IListView) {
            IPageCache pageCache = (IPageCache)pView.getService(IPageCache.class);
            pageCache.put("listdatachanged", "1");
        }

    }

    /**
     * Handles the three button-edit fields. The detail-config button dispatches on the current
     * check-item row's match type: most types open a form seeded from the source bill, future
     * opens one seeded from the row's matched bill, logistics opens nothing, remaining built-in
     * types open the linked-bill rule form, and extension types get a not-supported tip.
     */
    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control ctl = (Control)evt.getSource();
        String key = ctl.getKey();
        switch (key) {
            case Key_DETAIL_CONFIG: {
                int currentRow = this.getModel().getEntryCurrentRowIndex(Key_D_PANEL);
                String matchType = (String)this.getModel().getValue(Key_MATCH_TYPE, currentRow);
                // Both a match type and a source bill are required before any detail form opens.
                if (StringUtils.isEmpty(matchType)) {
                    this.getView().showTipNotification(ResManager.loadKDString("请选择“检查项类型”。",
                            "IDISchemaFormPlugin_9", "data-idi-formplugin"));
                    return;
                } else {
                    BillEntityType sourceBill = this.getSourceBillType();
                    if (null == sourceBill){
                        this.getView().showTipNotification(ResManager.loadKDString("请先选择“源单”的单据类型。",
                                "IDISchemaFormPlugin_10", "data-idi-formplugin"));
                        return;
                    }

                    // matchBill is null when the row has no matched bill; the future and rule
                    // forms then receive no bill number under their keys.
                    BillEntityType matchBill = this.getMatchBillType(currentRow);

                    if (MatchType.NEWS.getType().equalsIgnoreCase(matchType)) {
                        showNewsForm(sourceBill);
                    } else if (MatchType.ALARM.getType().equalsIgnoreCase(matchType)) {
                        this.showAlarmForm(sourceBill);
                    } else if (MatchType.GENERALLEDGER.getType().equalsIgnoreCase(matchType)) {
                        this.showGeneralLedger(sourceBill);
                    } else if (MatchType.FUTURE.getType().equalsIgnoreCase(matchType)) {
                        this.showFutureForm(matchBill);
                    } else if (MatchType.KEYWORD.getType().equalsIgnoreCase(matchType)) {
                        this.showKeyWordForm(sourceBill);
                    } else if (MatchType.INVOICE.getType().equalsIgnoreCase(matchType)) {
                        this.showInvoiceForm(sourceBill);
                    } else if (MatchType.BUDGET.getType().equalsIgnoreCase(matchType)) {
                        this.showBudgetForm(sourceBill);
                    } else if (MatchType.BILLFLOW.getType().equalsIgnoreCase(matchType)) {
                        this.showBillflowKeyNodeForm(sourceBill);
                    } else if (MatchType.LOGISTICSINFORMATION.getType().equalsIgnoreCase(matchType)) {
                        // 检查项类型为物流信息，没有详情配置表单
                    } else if (MatchType.STATISTICS.getType().equalsIgnoreCase(matchType)) {
                        // 统计类检查项
                        showStatisticsForm(sourceBill);
                    } else if (MatchType.FASINDEX.getType().equalsIgnoreCase(matchType)) {
                        // 指标类检查项
                        showFasindexForm(sourceBill);
                    } else if (MatchType.ATTACHMENT.getType().equalsIgnoreCase(matchType)){
                        // 附件影像检查项
                        this.showCheckAttachment(sourceBill);
                    } else {
                        if (MatchType.containsType(matchType)) {
                            this.showRuleForm(matchBill, sourceBill);
                        } else {
                            this.getView().showTipNotification(
                                    ResManager.loadKDString("该检查项类型不支持详情配置。", "IDISchemaFormPlugin_25",
                                            "data-idi-formplugin"));
                        }
                    }
                }
                break;
            }
            case Key_GRADECONFIG: {
                showGradeForm();
                break;
            }
            case Key_START_CONDITION: {
                showStartConditionForm();
                break;
            }
            default:
        }
    }

    /**
     * Every child form opens modal, with this plugin as close-callback target and the given action
     * id, so closedCallBack receives its result; the caption comes from getConfigFormCaption.
     */
    private void showForm(String formId, Map<String, Object> customParam, String closeCallBackActionID) {
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId(formId);
        showParameter.setCaption(getConfigFormCaption(formId));
        showParameter.setCustomParams(customParam);
        showParameter.setCloseCallBack(new CloseCallBack(this, closeCallBackActionID));
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        this.getView().showForm(showParameter);
    }

    /**
     * Seeds a child form with the source bill number, the current row's detail config and enable
     * flag, and optionally the header analysis mode and the bill's display name; a null source
     * bill opens nothing.
     */
    private void showFormAboutBillType(String formId, String closeCallBackActionID, BillEntityType sourceBill,
            boolean needAnalysisMode, boolean needBillName) {
        if (sourceBill == null) {
            return;
        }
        IDataModel model = this.getModel();
        int currentEntityRow = model.getEntryCurrentRowIndex(Key_D_PANEL);
        String rules = (String)model.getValue(Key_DETAIL_CONFIG_JSON, currentEntityRow);

        Map<String, Object> customParams = new HashMap<>();
        customParams.put(CustomParam_ENTITY_NUMBER, sourceBill.getName());
        customParams.put(CustomParam_DETAIL_CONFIG, rules);
        customParams.put(Key_IS_ENABLE, model.getValue(Key_IS_ENABLE, currentEntityRow));
        if (needAnalysisMode) {
            customParams.put(Key_ANALYSIS_MODE, model.getValue(Key_ANALYSIS_MODE));
        }
        if (needBillName) {
            customParams.put(CustomParam_BILL_NAME, sourceBill.getDisplayName().toString());
        }
        showForm(formId, customParams, closeCallBackActionID);
    }

    /**
     * 显示统计类检查项表单
     * @param sourceBill 源单类型
     */
    private void showStatisticsForm(BillEntityType sourceBill) {
        // Statistics and fasindex forms get neither the analysis mode nor the bill name.
        showFormAboutBillType(FormId_IDI_STATISTICS_CONFIG, ActionId_SET_STATISTICS, sourceBill, false, false);
    }

    /**
     * 显示指标类检查项表单
     * @param sourceBill 源单类型
     */
    private void showFasindexForm(BillEntityType sourceBill){
        showFormAboutBillType(FormId_IDI_FASINDEX_CONFIG,ActionId_SET_FASINDEX,sourceBill,false,false);
    }

    /**
     * 显示启动条件页面
     */
    private void showStartConditionForm() {
        // The condition editor needs the source bill number to build expressions over its fields,
        // and starts from the currently stored condition JSON, which may be null.
        BillEntityType sourceBill = getSourceBillType();
        if (null == sourceBill){
            this.getView().showTipNotification(ResManager.loadKDString("请先选择“源单”的单据类型。",
                            "IDISchemaFormPlugin_10", "data-idi-formplugin"));
            return;
        }

        String conditionJson =(String) getModel().getValue(Key_START_CONDITION_JSON);

        Map<String, Object> customParams = new HashMap<>();
        customParams.put(CustomParam_FORMULA, conditionJson);
        customParams.put(CustomParam_ENTITY_NUMBER, sourceBill.getName());
        this.showForm(FormId_IDI_CONDITION_EDIT, customParams, ActionId_SET_START_CONDITION);
    }

    private void showGradeForm() {
        // Passes the current grade JSON, possibly null, and registers Key_GRADECONFIG as the
        // callback id that closedCallBack matches.
        String gradeConfigJson = (String)this.getModel().getValue(Key_GRADECONFIGJSON);
        Map<String, Object> customParams = new HashMap<>();
        customParams.put(CustomParam_GRADE_LIST_CONTENT, gradeConfigJson);
        this.showForm(FormId_IDI_GRADE_CONFIG_FORM, customParams, Key_GRADECONFIG);
    }

    /**
     * Only two forms have their own caption; every other child form, including all detail-config
     * forms, shares the detail-config caption.
     */
    private String getConfigFormCaption(String formId) {
        if (FormId_IDI_CONDITION_EDIT.equals(formId)) {
            return ResManager.loadKDString("启动条件", "IDISchemaFormPlugin_23", "data-idi-formplugin");
        }
        if (FormId_IDI_GRADE_CONFIG_FORM.equals(formId)) {
            return ResManager.loadKDString("总分配置", "IDISchemaFormPlugin_24", "data-idi-formplugin");
        }
        return ResManager.loadKDString("详情配置", "IDISchemaFormPlugin_0", "data-idi-formplugin");
    }



    private void showNewsForm(BillEntityType sourceBill) {
        // News and bill-flow forms also receive the bill display name, while alarm and invoice
        // forms receive the header analysis mode.
        this.showFormAboutBillType(FormId_IDI_NEWS_CONFIG, ActionId_SET_NEWS, sourceBill, false, true);
    }

    private void showAlarmForm(BillEntityType sourceBill) {
        this.showFormAboutBillType(FormId_IDI_ALARM_CONFIG, ActionId_SET_ALARM, sourceBill, true, false);
    }

    private void showGeneralLedger(BillEntityType sourceBill) {
        this.showFormAboutBillType(FormId_IDI_GENERAL_LEDGER, ActionId_SET_GENAL, sourceBill, false, false);
    }

    private void showFutureForm(BillEntityType matchBill) {
        // Unlike the other detail forms, the future form is keyed by the row's matched bill rather
        // than the source bill, and gets no enable flag.
        int currentEntityRow = this.getModel().getEntryCurrentRowIndex(Key_D_PANEL);
        String rules = (String)this.getModel().getValue(Key_DETAIL_CONFIG_JSON, currentEntityRow);
        Map<String, Object> customParams = new HashMap<>();
        if (matchBill != null) {
            customParams.put(CustomParam_ENTITY_NUMBER, matchBill.getName());
        }
        customParams.put(CustomParam_DETAIL_CONFIG, rules);
        this.showForm(FormId_IDI_FUTURE, customParams, ActionId_SET_FUTURE);
    }

    private void showKeyWordForm(BillEntityType sourceBill) {
        this.showFormAboutBillType(FormId_IDI_KEYWORD_CONFIG, ActionId_SET_KEYWORD, sourceBill, false, false);
    }

    private void showInvoiceForm(BillEntityType sourceBill) {
        this.showFormAboutBillType(FormId_IDI_INVOICE_CONFIG, ActionId_SET_INVOICE, sourceBill, true, false);
    }

    private void showBillflowKeyNodeForm(BillEntityType sourceBill) {
        this.showFormAboutBillType(FormId_IDI_BILLFLOW_CONFIG, ActionId_SET_BILL_FLOW, sourceBill, false, true);
    }

    private void showBudgetForm(BillEntityType sourceBill) {
        this.showFormAboutBillType(FormId_IDI_BUDGET_CONFIG, ActionId_SET_BUDGET, sourceBill, false, false);
    }

    /**
     * 显示关联单据检查项的详情配置
     * @param billEntityType 关联单据类型
     * @param sourceBillEntityType 源单类型
     */
    private void showRuleForm(BillEntityType billEntityType, BillEntityType sourceBillEntityType) {
        // Passes every stored column of the current linked-bill row to the rule form, which
        // returns them in the map that dealRuleReturnData reads; the source bill must not be null,
        // which click checks before calling.
        int currentEntityRow = this.getModel().getEntryCurrentRowIndex(Key_D_PANEL);
        String rules = (String)this.getModel().getValue(Key_DETAIL_CONFIG_JSON, currentEntityRow);
        String frontEndConfig = (String)this.getModel().getValue(Key_FRONTEND_CONFIG, currentEntityRow);
        String isShowWithoutLUB = (String)this.getModel().getValue(Key_ISSHOW_SWITCH, currentEntityRow);
        String linkupBillConfigJson = (String) this.getModel().getValue(Key_LINKUPBILLCONFIG_JSON, currentEntityRow);
        //启动条件 解析展示
        String dStartConditionJson = (String)this.getModel().getValue(Key_D_START_CONDITION, currentEntityRow);

        Map<String, Object> customParams = new HashMap<>();
        if (billEntityType != null) {
            customParams.put(CustomParam_MATCH_BILL, billEntityType.getName());
        }
        customParams.put(CustomParam_DETAIL_CONFIG, rules);
        customParams.put(CustomParam_FRONTEND_CONFIG, frontEndConfig);
        customParams.put(CustomParam_SHOW_WITHOUTLUB, isShowWithoutLUB);
        //启动条件传值 页面显示
        customParams.put(CustomParam_D_START_CONDITION_JSON, dStartConditionJson);
        //源单
        customParams.put(CustomParam_ENTITY_NUMBER, sourceBillEntityType.getName());
        //关联单据配置
        customParams.put(CustomParam_LINKUPBILLCONFIG, linkupBillConfigJson);
        //当前主要分析模式
        String analysisMode = (String)this.getModel().getValue(Key_ANALYSIS_MODE);
        // The rule form receives the header analysis mode under its own key, distinct from the key
        // showFormAboutBillType uses.
        customParams.put(CustomParam_ANALYSISMODE, analysisMode);
        this.showForm(FormId_IDI_CONDITION_CONFIG, customParams, ActionId_SET_RULE);
    }

    /**
     * 获取matchBill
     * @param row 检查项行号
     */
    private BillEntityType getMatchBillType(int row) {
        // The matched bill is a reference whose primary key is the entity number; that number is
        // looked up in the metadata cache and cast to BillEntityType.
        DynamicObject target = (DynamicObject)getModel().getValue(Key_MATCH_BILL, row);
        if (target == null) {
            return null;
        }

        String entityNumber = (String)target.getPkValue();
        return (BillEntityType)EntityMetadataCache.getDataEntityType(entityNumber);
    }

    /**
     * 获取源单BillType
     */
    private BillEntityType getSourceBillType() {
        // Same lookup as getMatchBillType, for the header source bill; null when no source bill is
        // chosen.
        DynamicObject target = (DynamicObject)getModel().getValue(Key_SOURCEENTITYNUMBER);
        if (target == null) {
            return null;
        }
        String entityNumber = (String)target.getPkValue();
        return (BillEntityType)EntityMetadataCache.getDataEntityType(entityNumber);
    }

    /**
     * Turns a bill reference into the BillInfo stored in a Decision: entity number plus display
     * name from metadata; null in gives null out. updateDecisionPanel reverses it by setting
     * match_bill from the entity number.
     */
    private BillInfo genBillInfo(DynamicObject target) {
        if (target == null) {
            return null;
        }
        String entityNumber = (String)target.getPkValue();
        MainEntityType tgtMainType = EntityMetadataCache.getDataEntityType(entityNumber);

        BillInfo billInfo = new BillInfo();
        billInfo.setEntityNumber(entityNumber);
        billInfo.setBillDisplayName(tgtMainType.getDisplayName().toString());
        return billInfo;
    }

    /**
     * 用户在选择面板时触发的事件
     */
    @Override
    public void selectRowsChange(SelectRowsEvent evt) {
        // Order matters: the outgoing category's grid is first written into its row, then the
        // incoming category is loaded; reversing the two would lose the edits made in the old
        // category. Selections of more than one row are ignored on both sides.
        Control ctl = (Control)evt.getSource();
        if (Key_C_PANEL.equals(ctl.getKey())) {
            List<Integer> rows = evt.getOldRows();
            // 单选，只处理选中一行的情况
            if (rows != null && rows.size() == 1) {
                saveDecisionToCategory(rows.get(0));
            }

            List<Integer> newRows = evt.getNewRows();
            if (newRows != null && newRows.size() == 1) {
                Integer selectedCategory = newRows.get(0);
                updateDecisionPanel(selectedCategory);
            }
        }
    }

    /**
     * 保存检查项数据
     */
    private void saveDecisionToCategory() {
        // Used by save to flush the grid into the selected category; with no or several selected
        // categories nothing is written.
        EntryGrid grid = this.getView().getControl(Key_C_PANEL);
        int[] selectRows = grid.getEntryState().getSelectedRows();
        if (selectRows.length == 1) {
            saveDecisionToCategory(selectRows[0]);
        }
    }

    /**
     * 将检查项面板的数据序列化后，存到对应的分类所在的行号上
     *
     * @param categoryRow 分类行号
     */
    private void saveDecisionToCategory(int categoryRow) {
        // Builds one Decision per check-item row and writes the list as JSON into the given
        // category row, replacing what was there. Rows whose Decision reports isNull are dropped
        // with a warning, so the category can shrink.
        DynamicObjectCollection decisionData = this.getModel().getEntryEntity(Key_D_PANEL);
        List<Decision> dataList = new ArrayList<>();
        // i是检查项面板的行号
        for (int i = 0; i < decisionData.size(); i++) {
            DynamicObject data = decisionData.get(i);
            Decision decision = new Decision();
            decision.setName(data.getString(Key_D_NAME));
            // Marks are read as int, so the grid's score is stored as a whole number.
            decision.setMark(data.getInt(Key_DECISIONREMARK));
            decision.setEnabled(data.getBoolean(Key_IS_ENABLE));
            decision.setMatchBill(this.genBillInfo(data.getDynamicObject(Key_MATCH_BILL)));
            String matchType = data.getString(Key_MATCH_TYPE);
            decision.setMatchType(matchType);

            // 详情配置
            String detailConfig = data.getString(Key_DETAIL_CONFIG_JSON);
            // 前端样式配置
            String frontEndConfig = data.getString(Key_FRONTEND_CONFIG);
            // 是否在单据中展示非关联单据条目
            String isShowWithoutLUB = data.getString(Key_ISSHOW_SWITCH);
            //启动条件
            String startConditionJson = data.getString(Key_D_START_CONDITION);
            //关联单据配置
            String linkupbillconfigJson = data.getString(Key_LINKUPBILLCONFIG_JSON);
            // 检查项管控配置
            String controlType = data.getString(Key_D_CONTRILTYPE);
            // The control-type text is converted to the enum kept on the Decision;
            // updateDecisionPanel defaults a null enum back to NOCONTROL on load.
            BillControlTypeEnum controlTypeEnum = BillControlTypeEnum.convert(controlType);
            decision.setBillControl(controlTypeEnum);
            //检查项标识
            decision.setPk(data.getString(KEY_D_ID));
            // Config is parsed only when detail JSON is present, and into the field matching the
            // row's match type. Extension types match no branch and keep only the common fields;
            // remaining built-in types, such as linked bill, also read rules, front-end config,
            // show flag, start condition and linked config.
            if (StringUtils.isNotEmpty(detailConfig)) {
                if (MatchType.ALARM.getType().equalsIgnoreCase(matchType)) {
                    decision.setAlarm(IDIJSONUtils.cast(detailConfig, AlarmConfig.class));
                } else if (MatchType.NEWS.getType().equalsIgnoreCase(matchType)) {
                    decision.setNews(IDIJSONUtils.cast(detailConfig, NewsConfig.class));
                } else if (MatchType.GENERALLEDGER.getType().equalsIgnoreCase(matchType)) {
                    decision.setGeneralLedger(IDIJSONUtils.cast(detailConfig, GeneralLedger.class));
                } else if (MatchType.FUTURE.getType().equalsIgnoreCase(matchType)) {
                    decision.setTimeLine(IDIJSONUtils.cast(detailConfig, TimeLine.class));
                } else if (MatchType.KEYWORD.getType().equalsIgnoreCase(matchType)) {
                    decision.setKeywordConfig(IDIJSONUtils.cast(detailConfig, KeywordConfig.class));
                } else if (MatchType.INVOICE.getType().equalsIgnoreCase(matchType)) {
                    decision.setInvoiceConfig(IDIJSONUtils.cast(detailConfig, InvoiceConfig.class));
                } else if (MatchType.BUDGET.getType().equalsIgnoreCase(matchType)) {
                    decision.setBudgetConfig(IDIJSONUtils.cast(detailConfig, BudgetConfig.class));
                } else if (MatchType.BILLFLOW.getType().equalsIgnoreCase(matchType)) {
                    decision.setBillFlowConfig(IDIJSONUtils.cast(detailConfig, BillFlowConfig.class));
                }else if (MatchType.STATISTICS.getType().equalsIgnoreCase(matchType)){
                    decision.setStatisticsConfig(IDIJSONUtils.cast(detailConfig,StatisticsConfig.class));
                }else if (MatchType.FASINDEX.getType().equalsIgnoreCase(matchType)){
                    decision.setFasindexConfig(IDIJSONUtils.cast(detailConfig,FasindexConfig.class));
                }else if (MatchType.ATTACHMENT.getType().equalsIgnoreCase(matchType)){
                    decision.setAttachmentConfig(IDIJSONUtils.cast(detailConfig, AttachmentConfig.class));
                } else if (MatchType.containsType(matchType)) {
                    decision.setRules(IDIJSONUtils.jsonCastToList(detailConfig, DecisionRule.class));
                    decision.setFrontEndConfig(
                            IDIJSONUtils.cast(frontEndConfig, DecisionFrontEndConfig.class));
                    decision.setShowWithoutLUB(Boolean.parseBoolean(isShowWithoutLUB));
                    //启动条件保存
                    decision.setStartCondition(IDIJSONUtils.cast(startConditionJson, IDICondition.class));
                    //关联单据配置
                    decision.setLinkUpBillConfig(IDIJSONUtils.cast(linkupbillconfigJson, LinkUpBillConfig.class));
                }
            }

            // Dropping empty items here is what removes blank grid rows from the stored schema.
            if (!decision.isNull()) {
                dataList.add(decision);
            } else {
                logger.warn("检查项数据为空，自动删除。序号为：{}", i);
            }

        }
        // Logs the category index and how many items were kept after empty ones were dropped.
        logger.info("保存检查项分类数据，分类序号：" + categoryRow + "，行数：" + dataList.size());
        this.getModel().setValue(Key_C_DECISION_JSON, IDIJSONUtils.toJsonString(dataList), categoryRow);
    }

    /**
     * With nothing selected, the selected-category marker is cleared together with the grid, so
     * the next load of any category is not skipped.
     */
    private void updateDecisionPanel() {
        EntryGrid grid = this.getView().getControl(Key_C_PANEL);
        int[] selectRows = grid.getEntryState().getSelectedRows();
        if (selectRows.length >= 1) {
            updateDecisionPanel(selectRows[0]);
        } else {
            this.getModel().setValue(Key_D_SELECTED_CATEGORY, null);
            this.getModel().deleteEntryData(Key_D_PANEL);
        }

    }

    /**
     * 反序列化分类下的检查项面板，并赋予到检查项的对应行上
     *
     * @param selectedCategory 选中的是哪个行号，行号传入是从索引0开始的
     */
    private void updateDecisionPanel(int selectedCategory) {
        // Rebuilds the check-item grid from the given category's JSON. Each Decision becomes one
        // row with its common fields, its per-type detail config and, for linked-bill items, its
        // extra columns and control lock.
        IDataModel model = this.getModel();
        String categoryId = (String)model.getValue(Key_C_ID, selectedCategory);
        // 存的是整个分类的json串
        String decisionJson = (String)model.getValue(Key_C_DECISION_JSON, selectedCategory);

        //防止重复加载
        Object oldSelectedCategory = model.getValue(Key_D_SELECTED_CATEGORY);
        // Reloading is skipped when the grid already shows this category id, so a repeated
        // selection does not replace grid rows with the stored JSON.
        if (Objects.equals(categoryId, oldSelectedCategory)) {
            return;
        }
        // The marker is set and the grid cleared between beginInit and endInit, and the grid is
        // redrawn once by updateView at the end.
        model.beginInit();
        // 记录当前加载的分类id
        model.setValue(Key_D_SELECTED_CATEGORY, categoryId);
        // 清空检查项面板数据
        model.deleteEntryData(Key_D_PANEL);
        if (!StringUtils.isEmpty(decisionJson)) {
            //解析出当前 categoryId 分类下 的所有检查项
            List<Decision> decisionList = IDIJSONUtils.jsonCastToList(decisionJson, Decision.class);
            if (decisionList != null && !decisionList.isEmpty()) {
                int decisionListSize = decisionList.size();
                // All rows are created in one batch, then filled by index, so row i holds
                // decisionList item i.
                model.batchCreateNewEntryRow(Key_D_PANEL, decisionListSize);
                for (int row = 0; row < decisionListSize; row++) {
                    Decision decision = decisionList.get(row);
                    BillInfo matchBill = decision.getMatchBill();
                    // 填写管控类型(为空默认为不管控)
                    getModel().setValue(Key_D_CONTRILTYPE,decision.getBillControl() == null ? BillControlTypeEnum.NOCONTROL.getType() : decision.getBillControl().getType(),row);
                    setEnable(decision.getMatchType(), row);
                    // 填充表单数据
                    getModel().setValue(Key_D_NAME, decision.getName(), row);
                    if (matchBill != null) {
                        // match_bill is set from the entity number, which is the primary key of
                        // the referenced bill type.
                        getModel().setValue(Key_MATCH_BILL, matchBill.getEntityNumber(), row);
                    }
                    getModel().setValue(Key_MATCH_TYPE, decision.getMatchType(), row);
                    // One config object per type is serialized back into detailconfig_json; for
                    // the linked-bill type it is the rule list. Types without a branch, including
                    // extension types, end up with an empty detail config.
                    Object ruleObj = null;
                    // 取出各类型检查项的详情配置
                    if (MatchType.ALARM.getType().equalsIgnoreCase(decision.getMatchType())) {
                        ruleObj = decision.getAlarm();
                    } else if (MatchType.NEWS.getType().equalsIgnoreCase(decision.getMatchType())) {
                        ruleObj = decision.getNews();
                    } else if (MatchType.GENERALLEDGER.getType().equalsIgnoreCase(decision.getMatchType())) {
                        ruleObj = decision.getGeneralLedger();
                    } else if (MatchType.FUTURE.getType().equalsIgnoreCase(decision.getMatchType())) {
                        ruleObj = decision.getTimeLine();
                    } else if (MatchType.LINKUP_BILL.getType().equalsIgnoreCase(decision.getMatchType())) {
                        ruleObj = decision.getRules();
                        // 前端样式配置
                        DecisionFrontEndConfig frontendConfig = decision.getFrontEndConfig();
                        if (frontendConfig == null) {
                            getModel().setValue(Key_FRONTEND_CONFIG, "", row);
                        } else {
                            getModel().setValue(Key_FRONTEND_CONFIG, IDIJSONUtils.toJsonString(frontendConfig), row);
                        }
                        // 是否在单据中展示非关联单据条目
                        boolean isShow = decision.isShowWithoutLUB();
                        // The flag is stored as the text "true" or "false", which
                        // saveDecisionToCategory turns back with Boolean.parseBoolean.
                        getModel().setValue(Key_ISSHOW_SWITCH, String.valueOf(isShow), row);

                        //启动条件传给数据
                        IDICondition startCondition = decision.getStartCondition();
                        if (startCondition == null) {
                            getModel().setValue(Key_D_START_CONDITION, "", row);
                        } else {
                            getModel().setValue(Key_D_START_CONDITION, IDIJSONUtils.toJsonString(startCondition), row);
                        }
                        // 关联单据配置
                        LinkUpBillConfig linkUpBillConfig = decision.getLinkUpBillConfig();
                        if (linkUpBillConfig == null) {
                            getModel().setValue(Key_LINKUPBILLCONFIG_JSON, "", row);
                        } else {
                            getModel().setValue(Key_LINKUPBILLCONFIG_JSON, IDIJSONUtils.toJsonString(linkUpBillConfig), row);
                            // Same relation rule as dealRuleReturnData: control stays editable
                            // only for SELF or CUSTOM.
                            if (Relation.SELF != linkUpBillConfig.getRelation() && Relation.CUSTOM != linkUpBillConfig.getRelation()){
                                // 只有自身或自定义关联时，管控才可填
                                getModel().setValue(Key_D_CONTRILTYPE,BillControlTypeEnum.NOCONTROL.getType(),row);
                                getView().setEnable(false, row, new String[] {Key_D_CONTRILTYPE});
                            }
                        }
                    } else if (MatchType.KEYWORD.getType().equalsIgnoreCase(decision.getMatchType())) {
                        ruleObj = decision.getKeywordConfig();
                    } else if (MatchType.INVOICE.getType().equalsIgnoreCase(decision.getMatchType())) {
                        ruleObj = decision.getInvoiceConfig();
                    } else if (MatchType.BUDGET.getType().equalsIgnoreCase(decision.getMatchType())) {
                        ruleObj = decision.getBudgetConfig();
                    } else if (MatchType.BILLFLOW.getType().equalsIgnoreCase(decision.getMatchType())) {
                        ruleObj = decision.getBillFlowConfig();
                    } else if (MatchType.STATISTICS.getType().equalsIgnoreCase(decision.getMatchType())){
                        ruleObj = decision.getStatisticsConfig();
                    } else if (MatchType.FASINDEX.getType().equalsIgnoreCase(decision.getMatchType())){
                        ruleObj = decision.getFasindexConfig();
                    } else if (MatchType.ATTACHMENT.getType().equalsIgnoreCase(decision.getMatchType())){
                        ruleObj = decision.getAttachmentConfig();
                    }


                    if (ruleObj == null) {
                        getModel().setValue(Key_DETAIL_CONFIG_JSON, "", row);
                    } else {
                        getModel().setValue(Key_DETAIL_CONFIG_JSON, IDIJSONUtils.toJsonString(ruleObj), row);
                    }

                    // Score, enable flag and id are written last; an item without pk gets a new
                    // UUID, which reaches the category JSON at the next saveDecisionToCategory.
                    getModel().setValue(Key_DECISIONREMARK, decision.getMark(), row);
                    getModel().setValue(Key_IS_ENABLE, decision.isEnabled(), row);
                    getModel().setValue(KEY_D_ID, StringUtils.isEmpty(decision.getPk()) ? Uuid16.create().toString() : decision.getPk(), row);
                }
            }
        }
        model.endInit();
        // 刷新检查项面板
        this.getView().updateView(Key_D_PANEL);
    }

    /**
     * Resets the type-dependent fields of one row: score to 0 and matched bill, detail config,
     * start condition and linked config to empty.
     */
    private void setNull(int rowIndex) {
        // 置空与检查项类型相关的字段
        getModel().setValue(Key_DECISIONREMARK, 0, rowIndex);
        getModel().setValue(Key_MATCH_BILL, null, rowIndex);
        getModel().setValue(Key_DETAIL_CONFIG_JSON, "", rowIndex);
        //clear 启动条件
        getModel().setValue(Key_D_START_CONDITION, "", rowIndex);
        //clear 关联单据配置
        getModel().setValue(Key_LINKUPBILLCONFIG_JSON,"",rowIndex);
    }

    /**
     * Called from propertyChanged when a row's match type changes: the new type's locks are
     * applied before the type-dependent fields are cleared.
     */
    private void changeField(String matchType, int rowIndex) {
        setEnable(matchType, rowIndex);
        setNull(rowIndex);
    }

    /**
     * Per-row field locking by match type. Types with no score, matched bill or control lock all
     * three and force NOCONTROL; alarm locks only the matched bill; future enables only the
     * matched bill and forces NOCONTROL; keyword and invoice only enable control; every other
     * type, extension types included, enables all three. Fields a branch does not name keep their
     * previous state.
     */
    private void setEnable(String matchType, int rowIndex) {
        IDataModel model = this.getModel();
        IFormView view = this.getView();
        if (MatchType.NEWS.getType().equalsIgnoreCase(matchType)
                || MatchType.GENERALLEDGER.getType().equalsIgnoreCase(matchType)
                || MatchType.BUDGET.getType().equalsIgnoreCase(matchType)
                || MatchType.LOGISTICSINFORMATION.getType().equalsIgnoreCase(matchType)
                || MatchType.BILLFLOW.getType().equalsIgnoreCase(matchType)
                || MatchType.STATISTICS.getType().equalsIgnoreCase(matchType)
                || MatchType.FASINDEX.getType().equalsIgnoreCase(matchType)) {
            // 这些类型无需关联单据、分值和管控
            view.setEnable(false, rowIndex, new String[] {Key_DECISIONREMARK, Key_MATCH_BILL, Key_D_CONTRILTYPE});
            model.setValue(Key_D_CONTRILTYPE, BillControlTypeEnum.NOCONTROL.getType(), rowIndex);
        } else {
            if (MatchType.ALARM.getType().equalsIgnoreCase(matchType)) {
                view.setEnable(false, rowIndex, new String[] {Key_MATCH_BILL});
                view.setEnable(true, rowIndex, new String[] {Key_DECISIONREMARK, Key_D_CONTRILTYPE});
            } else if (MatchType.FUTURE.getType().equalsIgnoreCase(matchType)) {
                view.setEnable(true, rowIndex, new String[] {Key_MATCH_BILL});
                view.setEnable(false, rowIndex, new String[] {Key_DECISIONREMARK, Key_D_CONTRILTYPE});
                model.setValue(Key_D_CONTRILTYPE, BillControlTypeEnum.NOCONTROL.getType(), rowIndex);
            } else if (MatchType.KEYWORD.getType().equalsIgnoreCase(matchType)
                    || MatchType.INVOICE.getType().equalsIgnoreCase(matchType)) {
                // 关键字、发票，不需要关联单据
                view.setEnable(true, rowIndex, new String[] {Key_D_CONTRILTYPE});
            } else {
                view.setEnable(true, rowIndex, new String[] {Key_DECISIONREMARK, Key_MATCH_BILL, Key_D_CONTRILTYPE});
            }
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        IDataEntityProperty property = e.getProperty();
        String propertyName = property.getName();
        if (Key_MATCH_TYPE.equalsIgnoreCase(propertyName)) {
            ChangeData[] changeData = e.getChangeSet();
            if (changeData.length > 0) {
                // Only the first change entry is used. The row's configs are cleared even when the
                // new type is empty, while changeField's locks and the score and matched-bill
                // reset run only for a non-empty type.
                String newMatchType = (String)changeData[0].getNewValue();
                int rowIndex = changeData[0].getRowIndex();
                if (!StringUtils.isEmpty(newMatchType)) {
                    changeField(newMatchType, changeData[0].getRowIndex());
                }
                // 清空老的配置项信息
                this.getModel().setValue(Key_DETAIL_CONFIG_JSON, "", rowIndex);
                this.getModel().setValue(Key_FRONTEND_CONFIG, "", rowIndex);
                //启动条件
                this.getModel().setValue(Key_D_START_CONDITION, "", rowIndex);

                //切换检查项类型，重新配置
                this.getModel().setValue(Key_LINKUPBILLCONFIG_JSON,"",rowIndex);
            }
            // 源单变更，清空所有
        } else if (Key_SOURCEENTITYNUMBER.equalsIgnoreCase(propertyName)) {
            // 当从源单为空时 才不弹提示窗
            if (e.getChangeSet()[0].getOldValue() == null && e.getChangeSet()[0].getNewValue() !=null ) {
                //记录现在的 源单
                DynamicObject currentSourceObj = this.getModel().getDataEntity().getDynamicObject(Key_SOURCEENTITYNUMBER);
                // The first choice of a source bill, from empty, needs no confirmation: it is
                // cached as the revert target and the match-type combo is rebuilt for it.
                this.getPageCache().put(Key_SOURCEENTITYNUMBER, (currentSourceObj == null ? "" : (String)currentSourceObj.getPkValue()));

                //更新 下拉框
                refreshMatchTypeCombo();
            } else {
                // Any other source change asks for confirmation unless editType is "system", which
                // confirmCallBack sets just before restoring the old value on No, so the restore
                // does not ask again; editType goes back to "user" after every source change.
                String editType = this.getPageCache().get("editType");
                if (!"system".equalsIgnoreCase(editType)) {
                    String message = ResManager.loadKDString(
                            "修改源单后，原方案的配置内容将被清空。是否确认修改？", "IDISchemaFormPlugin_20",
                            "data-idi-formplugin");
                    this.getView().showConfirm(message, MessageBoxOptions.YesNo, ConfirmTypes.Default,
                            new ConfirmCallBackListener(ActionId_CHANGE_SOURCENUMBER, this));
                }
            }
            this.getPageCache().put("editType", "user");
        } else if (Key_ANALYSIS_MODE.equals(propertyName)) {
            ChangeData[] changeData = e.getChangeSet();
            // Only the new value of the first change entry is passed on.
            changeAnalysisMode((String)changeData[0].getNewValue());
        }
    }

    /**
     * 变更分析模式
     *
     * @param analysisMode 要变更成的分析模式。
     */
    private void changeAnalysisMode(String analysisMode) {
        // Switching to no-score strips scoring from every item: the grid rows and the JSON of all
        // other categories are rewritten, the score column hidden, and grade config cleared and
        // disabled. Switching to score only shows and enables them again; cleared marks and grade
        // config are not restored.
        if (AnalysisMode.NOSCORE.getType().equals(analysisMode)) {
            IDataModel dataModel = getModel();
            // The loaded category and the others are handled apart because the loaded category's
            // items live in grid rows, not in its JSON.
            processCurrentAreaForAnalysisModel(dataModel);
            processOtherAreaForAnalysisModel(dataModel);
            this.getView().setVisible(Boolean.FALSE, Key_DECISIONREMARK);

            // 总分配置设置为空
            dataModel.setValue(Key_GRADECONFIGJSON,null);
            dataModel.setValue(Key_GRADECONFIG,null);
            this.getView().setEnable(Boolean.FALSE,Key_GRADECONFIG);
        } else if (AnalysisMode.SCORE.getType().equals(analysisMode)) {
            this.getView().setVisible(Boolean.TRUE, Key_DECISIONREMARK);
            this.getView().setEnable(Boolean.TRUE, Key_GRADECONFIG);
        }
    }

    /**
     * 处理当前检查项面板中的检查项规则，取消检查规则的表决状态并将扣分百分比设置为0%。
     *
     * @param dataModel 数据模型。
     */
    private void processCurrentAreaForAnalysisModel(IDataModel dataModel) {
        // 处理当前检查项面板
        int rowCount = dataModel.getEntryRowCount(Key_D_PANEL);

        // For linked-bill rows the rule list's vote flag and deduction percent are reset and the
        // linked config's deduction grade list emptied; alarm rows get their vote flag reset.
        // Every row's score is set to 0 whatever its type.
        if (rowCount > 0) {
            for (int i = 0; i < rowCount; i++) {
                String matchType = (String)dataModel.getValue(Key_MATCH_TYPE, i);

                if (MatchType.LINKUP_BILL.getType().equals(matchType)) {
                    String detailConfig = (String)dataModel.getValue(Key_DETAIL_CONFIG_JSON, i);
                    if (StringUtils.isNotEmpty(detailConfig)) {
                        List<DecisionRule> ruleList = IDIJSONUtils.jsonCastToList(detailConfig, DecisionRule.class);
                        if (ruleList != null) {
                            for (DecisionRule rule : ruleList) {
                                rule.setCheckVote(false);
                                rule.setDeductionGradePercent(0);
                            }
                        }
                        dataModel.setValue(Key_DETAIL_CONFIG_JSON, IDIJSONUtils.toJsonString(ruleList), i);
                    }

                    String linkupBillConfigJson =
                            (String)dataModel.getValue(Key_LINKUPBILLCONFIG_JSON, i);
                    if (StringUtils.isNotEmpty(linkupBillConfigJson)) {
                        LinkUpBillConfig linkUpBillConfig =
                                IDIJSONUtils.cast(linkupBillConfigJson, LinkUpBillConfig.class);
                        linkUpBillConfig.setDeductionGradeConfigList(Collections.emptyList());
                        dataModel.setValue(Key_LINKUPBILLCONFIG_JSON, IDIJSONUtils.toJsonString(linkUpBillConfig), i);
                    }
                } else if (MatchType.ALARM.getType().equals(matchType)) {
                    String detailConfig = (String)dataModel.getValue(Key_DETAIL_CONFIG_JSON, i);
                    if (StringUtils.isNotEmpty(detailConfig)) {
                        AlarmConfig alarmConfig = IDIJSONUtils.cast(detailConfig, AlarmConfig.class);
                        alarmConfig.setCheckVote(false);
                        dataModel.setValue(Key_DETAIL_CONFIG_JSON, IDIJSONUtils.toJsonString(alarmConfig), i);
                    }
                }

                dataModel.setValue(Key_DECISIONREMARK, 0, i);
            }
        }
    }

    /**
     * 处理其他分类下检查项中的规则。
     *
     * @param dataModel
     *            数据模型。
     */
    private void processOtherAreaForAnalysisModel(IDataModel dataModel) {
        // Rewrites the decision JSON of each category except the model's current category row,
        // which is treated as the one loaded in the grid, applying the same resets to Decision
        // objects; each item's mark becomes 0.
        int areaCount = dataModel.getEntryRowCount(Key_C_PANEL);

        if (areaCount > 0) {
            int areaIndex = dataModel.getEntryCurrentRowIndex(Key_C_PANEL);

            for (int i = 0; i < areaCount; i++) {
                if (i != areaIndex) {
                    String decisionJson = (String)getModel().getValue(Key_C_DECISION_JSON, i);

                    if (StringUtils.isNotEmpty(decisionJson)) {
                        List<Decision> decisionList = IDIJSONUtils.jsonCastToList(decisionJson, Decision.class);

                        for (Decision decision : decisionList) {
                            if (MatchType.LINKUP_BILL.getType().equals(decision.getMatchType())) {
                                List<DecisionRule> ruleList = decision.getRules();

                                if (ruleList != null && !ruleList.isEmpty()) {
                                    for (DecisionRule rule : ruleList) {
                                        rule.setDeductionGradePercent(0);
                                        rule.setCheckVote(false);
                                    }
                                }

                                LinkUpBillConfig linkUpBillConfig = decision.getLinkUpBillConfig();
                                linkUpBillConfig.setDeductionGradeConfigList(Collections.emptyList());
                            } else if (MatchType.ALARM.getType().equals(decision.getMatchType())) {
                                decision.getAlarm().setCheckVote(false);
                            }

                            decision.setMark(0);
                        }

                        // The rewritten list replaces the category's JSON, so these changes
                        // persist even if that category is never selected again before saving.
                        decisionJson = IDIJSONUtils.toJsonString(decisionList);
                        getModel().setValue(Key_C_DECISION_JSON, decisionJson, i);
                    }
                }
            }
        }
    }

    //提示框回调
    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        // Handles two confirms, the source-change confirm and the post-save enable offer, told
        // apart only by callback id.
        MessageBoxResult messageBoxResult = messageBoxClosedEvent.getResult();
        String actionId = messageBoxClosedEvent.getCallBackId();
        if (MessageBoxResult.Yes == messageBoxResult) {
            //修改源单后，直接将原来检查项内容删除
            if (ActionId_CHANGE_SOURCENUMBER.equalsIgnoreCase(actionId)) {
                //记录现在的 源单
                DynamicObject currentSourceObj = this.getModel().getDataEntity().getDynamicObject(Key_SOURCEENTITYNUMBER);
                // On Yes to a source change, the new source is cached as the next revert target,
                // both grids are emptied so all categories and items are discarded, and the combo
                // is rebuilt for the new bill.
                this.getPageCache()
                        .put(Key_SOURCEENTITYNUMBER, (currentSourceObj == null ? "" : (String)currentSourceObj.getPkValue()));
                // 全部删除
                this.getModel().deleteEntryData(Key_C_PANEL);
                this.getModel().deleteEntryData(Key_D_PANEL);
                //更新 下拉框
                refreshMatchTypeCombo();
            } else {
                // 直接启用
                String billIdStr = messageBoxClosedEvent.getCustomVaule();
                // Enabling loads the saved record by the id carried in the confirm's custom value,
                // sets enable to "1" and saves directly through SaveServiceHelper rather than the
                // save operation; the form changes only if the returned record reports "1".
                DynamicObject billObj = BusinessDataServiceHelper.loadSingle(billIdStr, "idi_schema");
                billObj.set(Key_ENABLE, "1");
                Object[] result = SaveServiceHelper.save(new DynamicObject[] {billObj});
                if (null != result && "1".equalsIgnoreCase(((DynamicObject)result[0]).getString(Key_ENABLE))) {
                    this.getModel().setValue(Key_ENABLE, "1");
                    this.getView().getModel().setDataChanged(false);
                    this.getView().showSuccessNotification(ResManager.loadKDString("启用成功。",
                            "IDISchemaFormPlugin_17", "data-idi-formplugin"));
                }
            }
        } else {
            // On No to a source change the old value is put back; on No to enabling, the record
            // simply stays disabled and the user is told so.
            if (ActionId_CHANGE_SOURCENUMBER.equalsIgnoreCase(actionId)) {
                //标记为系统修改，还原源单时不再弹出确认
                this.getPageCache().put("editType", "system");
                // Restores the cached previous source number; because editType is now "system",
                // propertyChanged does not ask again for this change.
                this.getModel().setValue(Key_SOURCEENTITYNUMBER, this.getPageCache().get(Key_SOURCEENTITYNUMBER));
            } else {
                this.getView().showSuccessNotification(ResManager.loadKDString("已保存为禁用状态，需手动启用。",
                        "IDISchemaFormPlugin_18", "data-idi-formplugin"));
            }

        }
    }

    /**
     * 重写PreOpenForm事件，判断是否有执行的license
     */
    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {

        // Unless the reported product version equals the literal compared here, opening is
        // cancelled when the license group check reports no license, and the check's message
        // becomes the cancel message.
        String version = LicenseServiceHelper.getProductVersion();
        if (!"1.0".equals(version)) {
            LicenseCheckResult checkResult =
                    LicenseServiceHelper.checkPerformGroup("PRO_IDI");
            boolean hasLicense = checkResult.getHasLicense();
            // 没有权限，阻止打开界面
            e.setCancel(!hasLicense);
            e.setCancelMessage(checkResult.getMsg());
        }

    }

    //未选中分类时不允许新增检查项
    public void beforeItemClick(BeforeItemClickEvent evt) {
        // Adding a check item with no category selected is blocked, because saveDecisionToCategory
        // would have no category row to write the new item into.
        if (Key_D_BTNADD.equals(evt.getItemKey())) {
            EntryGrid entryGrid = this.getView().getControl(Key_C_PANEL);
            int[] selectedRow = entryGrid.getSelectRows();
            if (selectedRow.length == 0) {
                evt.setCancel(true);
                this.getView().showTipNotification(ResManager.loadKDString("请选择分类。",
                        "IDISchemaFormPlugin_3", "data-idi-formplugin"));
            }
        }
    }

    /****************** 附件检查项（附件影像） **************************/
    //点击附件影像检查项的详情配置按钮
    private void showCheckAttachment(BillEntityType sourceBill){
        // The attachment form receives the analysis mode only in score mode and always the bill
        // name; its callback id is its own form id.
        String analysisMode = (String)this.getModel().getValue(Key_ANALYSIS_MODE);
        this.showFormAboutBillType(FORMID_IDI_CHECKATTACHMENT, FORMID_IDI_CHECKATTACHMENT, sourceBill,
                AnalysisMode.SCORE.getType().equals(analysisMode),true);
    }

    /******************** 检查项类型下拉框 **********************/
    //刷新下拉框为基础检查项类型及当前源单下可用的扩展检查项类型
    private void refreshMatchTypeCombo() {
        // Combo items are the enabled built-in match types, valued by type code, followed by
        // extension types available for the current source bill, valued by their id as text; with
        // no source bill only built-in types are offered.
        ComboEdit matchTypeCe = (ComboEdit)getControl(Key_MATCH_TYPE);
        if (null != matchTypeCe) {
            DynamicObject sourceNumberObj = this.getModel().getDataEntity().getDynamicObject(Key_SOURCEENTITYNUMBER);
            String srcEntityNum = null != sourceNumberObj ? (String)sourceNumberObj.getPkValue() : null;
            List<ComboItem> comboItems = new ArrayList<>(buildBaseDecisionTypeCombos());
            if (srcEntityNum != null) {
                List<ExtDecisionInfo> extInfos = decisionExtInfoService.findAvailableExtInfo(srcEntityNum);
                for (ExtDecisionInfo extInfo : extInfos) {
                    comboItems.add(new ComboItem(new LocaleString(extInfo.getName()), String.valueOf(extInfo.getId())));
                }
            }
            matchTypeCe.setComboItems(comboItems);
        }
    }

    /**
     * 生成基础检查项类型下拉列表
     * @return 检查项类型下拉列表
     */
    private List<ComboItem> buildBaseDecisionTypeCombos() {
        // Built-in types whose isEnable is false are left out, so such a type stored on an
        // existing row has no combo item here.
        return Arrays.stream(MatchType.values())
                .filter(MatchType::isEnable)
                .map(matchType -> new ComboItem(new LocaleString(matchType.getName()), matchType.getType()))
                .collect(Collectors.toList());
    }
}
