/*
 * Drives a modal dialog that configures decision rules. afterCreateNewData restores a saved setup
 * from custom parameters. The user then edits the check type, the source–target relation, the
 * target bill, the start, query and cross-entry conditions, the rule rows and up to five hover
 * fields. OK returns everything to the parent as one JSON string. Each sub-editor opens as a modal
 * form with a CloseCallBack action id, and closedCallBack writes the returned JSON into the model
 * as a readable description plus the raw JSON in a paired field. propertyChanged keeps dependent
 * fields consistent, and one page-cache flag can swallow a single property-change event.
 */
package kd.data.idi.formplugin;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.SubEntryType;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.metadata.treebuilder.FormTreeBuilder;
import kd.bos.metadata.treebuilder.PropTreeBuildOption;
import kd.bos.util.StringUtils;
import kd.data.idi.data.AnalysisMode;
import kd.data.idi.data.DecisionFrontEndConfig;
import kd.data.idi.data.DecisionFrontEndConfigField;
import kd.data.idi.data.DecisionRule;
import kd.data.idi.data.DeductionGradeConfig;
import kd.data.idi.data.IDICondition;
import kd.data.idi.data.LinkUpBillConfig;
import kd.data.idi.data.Relation;
import kd.data.idi.engine.ExecutorHelper;
import kd.data.idi.engine.ScriptFormIdHandler;
import kd.data.idi.engine.ScriptUtils;
import kd.data.idi.engine.functions.CustomFuncEnum;
import kd.data.idi.util.IDIJSONUtils;

/**
 * Form plugin for the decision-rule dialog. The source bill type is always read from this form's
 * own entitynumber custom parameter. The target bill type comes from the target basedata field, or
 * is the source type itself when the relation is SELF (see getEntityNumber).
 */
public class IDIDecisionFormPlugin extends AbstractFormPlugin implements BeforeF7SelectListener {

    /**
     * Control and field keys of this form. Each editable condition has two fields: a plain one
     * that shows its description and a *_json one that holds the serialized IDICondition, and the
     * code keeps the pair in step.
     */
    private static final String Key_BTN_OK = "btnok";
    private static final String Key_RULE = "rule";
    private static final String Key_SHOW_LIST = "show_list";
    private static final String Key_BTN_NEW = "btn_new";
    private static final String Key_PERCENT = "percent";
    private static final String Key_RULE_LIST = "rulelist";
    private static final String Key_TITLE = "title";
    private static final String Key_STATUS = "status";
    private static final String Key_RULE_JSON = "rulejson";
    private static final String Key_STARTCCONDITION_FIELD = "startcondition";
    private static final String Key_STARTCCONDITION_JSON = "startcondition_json";
    private static final String ActionId_RULE = "rule";
    /**
     * Custom-parameter names put on the sub-forms this dialog opens. afterCreateNewData reads some
     * of the same names (matchBill, startConditionJson, linkupbillconfig, analysisModel) from this
     * form's own show parameter.
     */
    private static final String CustParamKey_FORMULA = "formula";
    private static final String CustParamKey_ENTITY_NUMBER = "entitynumber";
    private static final String CustParamKey_MATCH_BILL = "matchBill";
    private static final String FormId_IDI_CONDITION_EDIT = "idi_condition_edit";
    private static final String ActionId_SET_START_CONDITION = "setStartCondition";
    private static final String CustomParam_START_CONDITION_JSON = "startConditionJson";
    private static final String CustomParam_LINKUPBILLCONFIG = "linkupbillconfig";
    private static final String Key_RELATION = "relation";
    private static final String Key_FLEX_RULEPANEL = "rulepanel";
    private static final String Key_CHECKTYPE = "checktype";
    private static final String Key_TARGET = "target";
    private static final String Key_TARGETQUERYRULE = "targetqueryrule";
    private static final String Key_TARGETQUERYRULEJSON = "targetqueryrule_json";
    private static final String FLEX_CROSSENTRY = "crossentryflex";
    private static final String KEY_CROSSENTRYRULE = "crossentryrule";
    private static final String KEY_CROSSENTRYRULEJSON = "crossentryrule_json";
    private static final String FORMID_IDI_CROSSENTRYRULE = "idi_crossentryrule";
    private static final String ACTIONID_SET_CROSSENTRYRULE = "setCrossEntryRule";
    private static final String Key_ISPASS = "ispass";
    private static final String FormId_IDI_QUERYTARGETBILL = "idi_querytargetbill";
    private static final String CustParamKey_TARGETENTITY_NUMBER = "targetEntityNumber";
    private static final String ActionId_SET_TARGETQUERYRULE = "setTargetQueryRule";
    private static final String Key_BILLTYPE = "billtype";
    private static final String Key_PROPDISPLAYNAME = "propdisplayname";
    private static final String Key_PROPNAME = "propname";
    private static final String Key_DISPLAYNAME = "displayname";
    private static final String ActionId_SET_BILLFIELD = "setBillField";
    private static final String CustParamKey_CURRENTSELECTFIELDS = "currentSelectField";
    /**
     * Passed to initComboList when the saved relation is LINKDOWN. getComboData only tests that
     * its argument is non-empty, so this constant makes the target-field option appear even though
     * no target number is known yet.
     */
    private static final String Key_TAERGETNUMBER = "targetNumber";
    private static final String CustParamKey_LIMITFIELDS = "limitfields";
    private static final String IDI_CONDITION_CONFIG = "idi_condition_config";
    private static final String WORDSCONFIG = "wordsconfig";
    private static final String TARGETEXISTWORDS = "targetexistwords";
    private static final String TARGETNOTEXISTWORDS = "targetnotexistwords";
    private static final String CustParamKey_ANALYSISMODE = "analysisModel";
    private static final String Key_COMMONSET = "commonset";
    private static final String Key_SETENTRY = "setentry";
    private static final String Key_DEDUCTITEM = "deductitem";
    private static final String Key_DEDUCTPERCENT = "deductpercent";
    private static final String Key_COMMONPASS = "commonpass";
    private static final String CustParamKey_SOURCEENTITYNUMBER = "sourceentitynumber";
    private static final String KEY_SHOWALLCHECKTRUE = "showallchecktrue";
    private static final String KEY_SHOWALLENTRYCHECKTRUE = "showallentrychecktrue";
    /**
     * Page-cache key used as a one-shot flag: while it holds "true", the next propertyChanged call
     * returns at once and removes it.
     */
    private static final String PAGECACHE_INTERRUPT = "interrupt";
    private static final String KEY_EXITALARM = "exitalarm";
    private static final String CustParamKey_SUPPORTSUBENTRY = "supportSubEntry";
    /**
     * Sent to the sub-editors as the string "true" or "false". It is true when the relation is not
     * SELF but the chosen target type equals the source type, in which case target variables carry
     * the "targetisself_" prefix.
     */
    private static final String CustParamKey_SUPPORTTARGETSELF = "targetSelf";
    private static final String Key_DETAIL_CONFIG = "detailConfig";
    private static final String Key_FRONTEND_CONFIG = "rule_frontend_config";
    private static final String Key_BAR_FRONTEND = "bar_frontend";
    private static final String Key_FLEX_HOVER = "flex_hover_panel";
    private static final String CustParamKey_TREENODES = "treenodes";

    @Override
    public void initialize() {
        super.initialize();
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // These keys arrive in click. btn_new is handled in itemClick, because it is a toolbar
        // item of bar_frontend registered through addItemClickListeners.
        this.addClickListeners(new String[]{Key_BTN_OK, Key_RULE, Key_BTN_NEW, Key_STARTCCONDITION_FIELD,
                Key_TARGETQUERYRULE, KEY_CROSSENTRYRULE, Key_PROPDISPLAYNAME});
        this.addItemClickListeners(new String[]{Key_BAR_FRONTEND});
        BasedataEdit targetBase = this.getControl(Key_TARGET);
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String key = evt.getItemKey();
        // A hover row can only be added once a target type resolves (the source type under SELF).
        // The row limit is checked before creation: with four rows a fifth is created, and with
        // five the tip is shown and nothing is added.
        if (Key_BTN_NEW.equals(key)) {
            String targetEntityNumber = getEntityNumber();
            if (StringUtils.isEmpty(targetEntityNumber)) {
                this.getView().showTipNotification(ResManager.loadKDString("请先填写“目标单类型”。", "IDIDecisionFormPlugin_3", "data-idi-formplugin"));
                return;
            }
            int count = this.getModel().getEntryRowCount(Key_SHOW_LIST);
            if (count >= 5) {
                this.getView().showTipNotification(ResManager.loadKDString("“悬停信息配置”分录行数应≤5行。", "IDIDecisionFormPlugin_0", "data-idi-formplugin"));
                return;
            }
            this.getModel().createNewEntryRow(Key_SHOW_LIST);
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control ctl = (Control) evt.getSource();
        String btnKey = ctl.getKey();
        // Routes each registered control key to its handler. The rule, start-condition,
        // target-rule, cross-entry and field keys each open a modal sub-form whose result comes
        // back through closedCallBack.
        switch (btnKey) {
            case Key_RULE:
                doClickRule();
                break;
            case Key_BTN_OK:
                // Rules are read from the grid before validation because preVerity also checks the
                // combined scripts of these rules against the entry-count limit.
                List<DecisionRule> ruleList = getFormulaData();
                if (!preVerity(ruleList)) {
                    return;
                }
                DecisionFrontEndConfig frontEndConfig = getFrontEndConfig();
                String startConditionJson = (String) this.getModel().getValue(Key_STARTCCONDITION_JSON);
                // Keys in the returned map: frontEndConfig (hover fields), ruleList,
                // startConditionJson, optional matchBill, and linkupbillconfig. The whole map is
                // serialized to one JSON string for the parent.
                Map<String, Object> returnData = new HashMap<>();
                returnData.put("frontEndConfig", frontEndConfig);
                returnData.put("ruleList", ruleList);
                returnData.put(CustomParam_START_CONDITION_JSON, startConditionJson);
                DynamicObject dob = (DynamicObject) this.getModel().getValue(Key_TARGET);
                // matchBill (the target bill type's primary key) is only included when a target
                // bill type is selected.
                if (dob != null) {
                    returnData.put(CustParamKey_MATCH_BILL, dob.getPkValue());
                }
                LinkUpBillConfig config = getLinkupBillConfig();
                returnData.put(CustomParam_LINKUPBILLCONFIG, config);
                this.getView().returnDataToParent(IDIJSONUtils.toJsonString(returnData));
                // The dialog closes only when every preVerity check passed. A failed check shows a
                // tip and leaves the form open with its data.
                this.getView().close();
                break;
            case Key_STARTCCONDITION_FIELD:
                showStartConditionForm();
                break;
            case Key_TARGETQUERYRULE:
                showTargetRuleForm();
                break;
            case KEY_CROSSENTRYRULE:
                showCrossEntryRule();
                break;
            case Key_PROPDISPLAYNAME:
                showBillFieldForm();
            default:
                break;
        }
    }

    /**
     * Opens the idi_fieldlist picker for the current hover row, and does nothing when no row is
     * current (index -1). The row's bill type decides whether fields of the source or the target
     * bill are listed. For content checks the picker is limited to entries already used by the
     * rules.
     */
    private void showBillFieldForm() {
        int currentRowIndex = this.getModel().getEntryCurrentRowIndex(Key_SHOW_LIST);
        if (currentRowIndex > -1) {
            String billType = (String) this.getModel().getValue(Key_BILLTYPE, currentRowIndex);
            if (StringUtils.isEmpty(billType)) {
                this.getView().showTipNotification(ResManager.loadKDString("请先填写“字段来源”。", "IDIDecisionFormPlugin_11", "data-idi-formplugin"));
                return;
            }
            String relationStr = (String) this.getModel().getValue(Key_RELATION);
            // Under SELF no target bill is needed, and the combo then offers only srcbill, so
            // targetBillNumber stays empty.
            Relation relation = Relation.typeToRelation(relationStr);
            FormShowParameter fsp = new FormShowParameter();
            fsp.setFormId("idi_fieldlist");
            fsp.getOpenStyle().setShowType(ShowType.Modal);
            FormShowParameter sourceFsp = this.getView().getFormShowParameter();
            String sourceBill = (String) sourceFsp.getCustomParam(CustParamKey_ENTITY_NUMBER);
            String targetBillNumber = "";
            if (relation != Relation.SELF) {
                Object targetBill = this.getModel().getValue("target");
                if (targetBill == null) {
                    this.getView().showTipNotification(ResManager.loadKDString("请录入“目标单类型”。", "IDIDecisionFormPlugin_5", "data-idi-formplugin"));
                    return;
                }
                targetBillNumber = (String) ((DynamicObject) targetBill).getPkValue();
            }
            // Example: bill type "srcbill" lists fields of the source bill number from the custom
            // parameter, and "linkupbill" lists fields of the selected target bill.
            String billEntityType = "srcbill".equalsIgnoreCase(billType) ? sourceBill : targetBillNumber;
            fsp.setCustomParam(CustParamKey_ENTITY_NUMBER, billEntityType);
            fsp.setCustomParam(CustParamKey_CURRENTSELECTFIELDS, this.getModel().getValue(Key_PROPNAME, currentRowIndex));
            fsp.setCustomParam(CustParamKey_SUPPORTSUBENTRY, Boolean.TRUE.toString());
            //检查单据内容时，传入规则中已用到的分录作为字段限制
            String checkType = (String) getModel().getValue(Key_CHECKTYPE);
            if (LinkUpBillConfig.CheckType.CheckBillContent.getType().equals(checkType)) {
                //规则设置时判断目标单和源单是否是同一单据
                boolean targetSelf = relation != Relation.SELF && sourceBill.equalsIgnoreCase(targetBillNumber);
                //当前字段来自目标单且目标单与源单是同一单据，则需要加"targetisself_"前缀
                String scriptBillPrefix = !"srcbill".equalsIgnoreCase(billType) && targetSelf ? "targetisself_" : "";
                // Bill types recognised when extracting variables from rule scripts: only the
                // source under SELF; the source plus the prefixed target when the target is the
                // source itself; otherwise the source and the target.
                String[] billTypes = relation == Relation.SELF ? new String[]{sourceBill}
                        : targetSelf ? new String[]{sourceBill, "targetisself_" + targetBillNumber}
                        : new String[]{sourceBill, targetBillNumber};
                int ruleCount = this.getModel().getEntryRowCount(Key_RULE_LIST);
                //当前前缀
                String mainVarName = scriptBillPrefix + billEntityType + "_billObj.";
                Set<String> fieldLimitSet = new HashSet<>();
                MainEntityType mainType = EntityMetadataCache.getDataEntityType(billEntityType);
                // getAllEntities maps every entity key of the bill, header included. The header's
                // key equals the bill number and is skipped below, so only entry keys are
                // collected.
                Map<String, EntityType> entityMap = mainType.getAllEntities();
                // Example: a rule script using "bill_a_billObj.entry1.qty" leaves "entry1.qty"
                // after the prefix is stripped, so entity key "entry1" is added to the limit set.
                // Rows with empty JSON are skipped.
                for (int i = 0; i < ruleCount; i++) {
                    String ruleJson = (String) this.getModel().getValue(Key_RULE_JSON, i);
                    if (!StringUtils.isEmpty(ruleJson)) {
                        IDICondition condition = (IDICondition) IDIJSONUtils.cast(ruleJson, IDICondition.class);
                        String script = condition.getScript();
                        Set<String> vars = ScriptFormIdHandler.extractVariables(script, billTypes);
                        //当前单据对象的表字段集合
                        for (String field : vars) {
                            if (!field.startsWith(mainVarName)) {
                                continue;
                            }
                            field = field.substring(mainVarName.length());
                            //寻找分录字段
                            for (String entryKey : entityMap.keySet()) {
                                // The match is a plain substring test on the remaining field path,
                                // so any entry key that occurs inside the path is added.
                                if (!entryKey.equals(billEntityType) && field.contains(entryKey)) {
                                    fieldLimitSet.add(entryKey);
                                }
                            }
                        }
                    }
                }
                // An empty set is still sent when no rule uses an entry. Outside content checks
                // the limitfields parameter is not set at all.
                fsp.setCustomParam(CustParamKey_LIMITFIELDS, fieldLimitSet);
            }
            // The picked field comes back through closedCallBack under setBillField and is written
            // to the current hover row by reciveBillField.
            fsp.setCloseCallBack(new CloseCallBack(this, ActionId_SET_BILLFIELD));
            this.getView().showForm(fsp);
        }
    }

    /**
     * 打开目标单查找规则设置
     */
    private void showTargetRuleForm() {
        // Opens the idi_querytargetbill editor for the rule that finds target bills. It needs a
        // selected target bill type and a source type, and requireNonNull throws a
        // NullPointerException when the source parameter is missing.
        DynamicObject targetBill = (DynamicObject) this.getModel().getValue(Key_TARGET);
        if (targetBill == null) {
            this.getView().showTipNotification(ResManager.loadKDString("请先填写“目标单类型”。", "IDIDecisionFormPlugin_3", "data-idi-formplugin"));
            return;
        }
        String sourceBill = (String) this.getView().getFormShowParameter().getCustomParam(CustParamKey_ENTITY_NUMBER);
        Objects.requireNonNull(sourceBill);
        String conditionJson = (String) this.getModel().getValue(Key_TARGETQUERYRULEJSON);
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId(FormId_IDI_QUERYTARGETBILL);
        // The current query-rule JSON is passed so the editor starts from it. On a new setup this
        // is null or empty.
        showParameter.getCustomParams().put(CustParamKey_FORMULA, conditionJson);
        showParameter.getCustomParams().put(CustParamKey_ENTITY_NUMBER, sourceBill);
        String targetBillNumber = (String) targetBill.getPkValue();
        showParameter.getCustomParams().put(CustParamKey_TARGETENTITY_NUMBER, targetBill.getPkValue());

        //规则设置时判断目标单和源单是否是同一单据
        String relationStr = (String) this.getModel().getValue(Key_RELATION);
        Relation relation = Relation.typeToRelation(relationStr);
        // Under SELF this is always false. Otherwise it is true only when the source and target
        // numbers match ignoring case.
        boolean targetSelf = relation != Relation.SELF && sourceBill.equalsIgnoreCase(targetBillNumber);
        showParameter.getCustomParams().put(CustParamKey_SUPPORTTARGETSELF, String.valueOf(targetSelf));
        showParameter.setCloseCallBack(new CloseCallBack(this, ActionId_SET_TARGETQUERYRULE));
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        this.getView().showForm(showParameter);
    }

    /**
     * 跨分录规则下钻
     */
    private void showCrossEntryRule() {
        // Opens the cross-entry rule editor with the current rule JSON and the source bill type
        // only. changeCheckTypeControl and changeRelationControl show this control only for SELF
        // relations with content checks.
        IFormView view = this.getView();
        IDataModel model = this.getModel();
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId(FORMID_IDI_CROSSENTRYRULE);
        showParameter.getCustomParams().put(CustParamKey_FORMULA, model.getValue(KEY_CROSSENTRYRULEJSON));
        //传入源单类型
        showParameter.getCustomParams().put(CustParamKey_ENTITY_NUMBER,
                view.getFormShowParameter().getCustomParam(CustParamKey_ENTITY_NUMBER));
        showParameter.setCloseCallBack(new CloseCallBack(this, ACTIONID_SET_CROSSENTRYRULE));
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        view.showForm(showParameter);
    }

    /**
     * Builds the LinkUpBillConfig returned on OK from the check type, the relation, the query and
     * cross-entry rule JSON, the two message texts, the alarm flag and the deduction-grade rows.
     * Empty JSON fields are passed to IDIJSONUtils.cast as they are.
     */
    private LinkUpBillConfig getLinkupBillConfig() {
        IDataModel model = this.getModel();
        String checkType = (String) model.getValue(Key_CHECKTYPE);
        String relation = (String) model.getValue(Key_RELATION);
        String targetRuleJson = (String) model.getValue(Key_TARGETQUERYRULEJSON);
        String crossEntryRuleJson = (String) model.getValue(KEY_CROSSENTRYRULEJSON);
        LinkUpBillConfig config = new LinkUpBillConfig();
        config.setCheckType(LinkUpBillConfig.CheckType.convertFromMatchType(checkType));
        config.setRelation(Relation.typeToRelation(relation));
        config.setMatchCondition((IDICondition) IDIJSONUtils.cast(targetRuleJson, IDICondition.class));
        config.setCrossEntryRule((IDICondition) IDIJSONUtils.cast(crossEntryRuleJson, IDICondition.class));
        String targetExistWords = (String) model.getValue(TARGETEXISTWORDS);
        // An empty or missing message falls back to a localized default text, so the returned
        // config always carries both messages.
        if (targetExistWords == null || targetExistWords.isEmpty()) {
            targetExistWords = ResManager.loadKDString("目标单存在", "IDIDecisionFormPlugin_15", "data-idi-formplugin");
        }
        String targetNotExistWords = (String) model.getValue(TARGETNOTEXISTWORDS);
        if (targetNotExistWords == null || targetNotExistWords.isEmpty()) {
            targetNotExistWords = ResManager.loadKDString("目标单不存在", "IDIDecisionFormPlugin_16", "data-idi-formplugin");
        }
        config.setTargetExistWords(targetExistWords);
        config.setTargetNotExistWords(targetNotExistWords);
        // The cast unboxes the field value, so exitalarm must hold a Boolean rather than null.
        boolean exitAlarm = (boolean) this.getModel().getValue(KEY_EXITALARM);
        config.setExitAlarm(exitAlarm);
        //扣分等级配置
        int rowCount = this.getModel().getEntryRowCount(Key_SETENTRY);
        // Grade rows keep grid order. seq is the 1-based position, so the first row gets seq 1 and
        // the third gets 3. With no rows the grade list is left unset.
        if (rowCount > 0) {
            List<DeductionGradeConfig> deductionGradeConfigList = new ArrayList<>(rowCount);
            for (int i = 0; i < rowCount; i++) {
                int seq = i + 1;
                String item = (String) this.getModel().getValue(Key_DEDUCTITEM, i);
                // The cast unboxes deductpercent, so each grade row needs an integer value there.
                // changeCommonSetEntry fills 0 when it creates default rows.
                int percent = (int) this.getModel().getValue(Key_DEDUCTPERCENT, i);
                boolean isPass = (boolean) this.getModel().getValue(Key_COMMONPASS, i);
                DeductionGradeConfig deductionGradeconfig = new DeductionGradeConfig();
                deductionGradeconfig.setSeq(seq);
                deductionGradeconfig.setItem(DeductionGradeConfig.DeductionGradeItem.convertFromMatchType(item));
                deductionGradeconfig.setPercent(percent);
                deductionGradeconfig.setPass(isPass);
                deductionGradeConfigList.add(deductionGradeconfig);
            }
            config.setDeductionGradeConfigList(deductionGradeConfigList);
        }
        return config;
    }

    /**
     * Opens idi_condition_edit for the start condition against the source bill. requireNonNull
     * throws when the source parameter is absent. The result returns under setStartCondition and
     * is handled by receiveStartCondition.
     */
    private void showStartConditionForm() {
        String sourceBill = (String) this.getView().getFormShowParameter().getCustomParam(CustParamKey_ENTITY_NUMBER);
        Objects.requireNonNull(sourceBill);
        String conditionJson = (String) this.getModel().getValue(Key_STARTCCONDITION_JSON);
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId(FormId_IDI_CONDITION_EDIT);
        showParameter.getCustomParams().put(CustParamKey_FORMULA, conditionJson);
        showParameter.getCustomParams().put(CustParamKey_ENTITY_NUMBER, sourceBill);
        showParameter.setCloseCallBack(new CloseCallBack(this, ActionId_SET_START_CONDITION));
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        this.getView().showForm(showParameter);
    }

    /**
     * Runs the OK-time checks in order and stops at the first failure with a tip and false. The
     * order is: check type, relation, target and query rule for CUSTOM/BOTP, the hover rows, the
     * cross-entry function clash, then the entry-count limit. It also deletes hover rows where
     * both bill type and field are empty.
     */
    private boolean preVerity(List<DecisionRule> ruleList) {
        IFormView view = this.getView();
        IDataModel model = this.getModel();
        String checkType = (String) model.getValue(Key_CHECKTYPE);
        if (StringUtils.isEmpty(checkType)) {
            view.showTipNotification(ResManager.loadKDString("请录入“检查目标”。", "IDIDecisionFormPlugin_6", "data-idi-formplugin"));
            return false;
        }
        String relation = (String) model.getValue(Key_RELATION);
        if (StringUtils.isEmpty(relation)) {
            view.showTipNotification(ResManager.loadKDString("请录入源单与目标单关系。", "IDIDecisionFormPlugin_7", "data-idi-formplugin"));
            return false;
        }
        // CUSTOM and BOTP both need a target bill type. Only CUSTOM also needs a query rule, and
        // then both the description and the JSON field must be non-empty.
        if (Relation.CUSTOM.getType().equals(relation) || Relation.BOTP.getType().equalsIgnoreCase(relation)) {
            Object target = model.getValue(Key_TARGET);
            if (target == null) {
                view.showTipNotification(ResManager.loadKDString("请录入“目标单类型”。", "IDIDecisionFormPlugin_5", "data-idi-formplugin"));
                return false;
            }
            if (Relation.CUSTOM.getType().equals(relation)) {
                String targerRule = (String) model.getValue(Key_TARGETQUERYRULE);
                String targerRuleJson = (String) model.getValue(Key_TARGETQUERYRULEJSON);
                if (StringUtils.isEmpty(targerRule) || StringUtils.isEmpty(targerRuleJson)) {
                    view.showTipNotification(ResManager.loadKDString("请录入“目标单查找规则”。", "IDIDecisionFormPlugin_4", "data-idi-formplugin"));
                    return false;
                }
            }
        }
        DynamicObjectCollection collection = model.getEntryEntity(Key_SHOW_LIST);
        List<String> hoverContents = new ArrayList<>();
        List<Integer> removeList = new ArrayList<>();
        // A row with neither bill type nor field is queued for deletion. A row with exactly one of
        // the two rejects the whole save.
        for (int i = 0; i < collection.size(); i++) {
            DynamicObject dynamicObject = collection.get(i);
            String billType = dynamicObject.getString(Key_BILLTYPE);
            String fieldNumber = dynamicObject.getString(Key_PROPNAME);
            if (StringUtils.isEmpty(billType) && StringUtils.isEmpty(fieldNumber)) {
                removeList.add(i);
                continue;
            } else if (StringUtils.isEmpty(billType) || StringUtils.isEmpty(fieldNumber)) {
                view.showTipNotification(ResManager.loadKDString("请将悬停展示字段录入完整。", "IDIDecisionFormPlugin_10", "data-idi-formplugin"));
                return false;
            }
            // Each distinct bill type/field pair is kept once. Example: two rows (srcbill, amount)
            // give the single key "srcbill_amount".
            String key = billType + "_" + fieldNumber;
            if (!hoverContents.contains(key)) {
                hoverContents.add(key);
            }
        }
        // Fully empty rows are deleted before the duplicate and size checks, so blank rows never
        // count against the five-row limit.
        model.deleteEntryRows(Key_SHOW_LIST, removeList.stream().mapToInt(Integer::intValue).toArray());
        // Duplicates are found by count: hoverContents keeps each key once, so in the example
        // above it holds 1 entry against 2 rows and the save is refused.
        if (collection.size() != hoverContents.size()) {
            view.showTipNotification(ResManager.loadKDString("悬停展示字段不能重复。", "IDIDecisionFormPlugin_1", "data-idi-formplugin"));
            return false;
        }
        if (collection.size() > 5) {
            view.showTipNotification(ResManager.loadKDString("“悬停信息配置”分录行数应≤5行。", "IDIDecisionFormPlugin_0", "data-idi-formplugin"));
            return false;
        }
        //配置跨分录关联规则时不支持arrayDiff和subset函数
        String crossEntryRuleJson = (String) model.getValue(KEY_CROSSENTRYRULEJSON);
        // When a cross-entry rule is set, any rule JSON that contains the arrayDiff or subset
        // function name as plain text rejects the save. Both checks test the raw JSON string, not
        // the parsed script.
        if (crossEntryRuleJson != null && !crossEntryRuleJson.isEmpty()) {
            int entryRowCount = model.getEntryRowCount(Key_RULE_LIST);
            for (int i = 0; i < entryRowCount; i++) {
                String ruleJson = (String) model.getValue(Key_RULE_JSON, i);
                if (ruleJson != null && ruleJson.contains(CustomFuncEnum.ARRAY_DIFF.getFuncName())) {
                    view.showTipNotification(ResManager.loadKDString("不支持同时配置跨分录关联规则和arrayDiff函数。", "IDIDecisionFormPlugin_13", "data-idi-formplugin"));
                    return false;
                }
                if(ruleJson != null && ruleJson.contains(CustomFuncEnum.SUB_SET.getFuncName())){
                    view.showTipNotification(ResManager.loadKDString("不支持同时配置跨分录关联规则和subset函数。", "IDIDecisionFormPlugin_18", "data-idi-formplugin"));
                    return false;
                }
            }
        }
        //校验检查规则中用到的分录数量是否超过限制
        String sourceNumber = (String) view.getFormShowParameter().getCustomParam(CustParamKey_ENTITY_NUMBER);
        String targetNumber = getEntityNumber();
        // Scripts of all rules are joined with spaces and checked as one text by
        // ScriptUtils.checkEntryCountByRule against the source and target types. Rules without a
        // condition add nothing.
        if (ruleList != null && !ruleList.isEmpty()) {
            StringBuilder scriptBuilder = new StringBuilder();
            for (DecisionRule decisionRule : ruleList) {
                IDICondition rule = decisionRule.getRule();
                if (rule != null) {
                    scriptBuilder.append(rule.getScript()).append(" ");
                }
            }
            if (!ScriptUtils.checkEntryCountByRule(sourceNumber, targetNumber, scriptBuilder.toString())) {
                view.showTipNotification(ResManager.loadKDString("分录/子分录字段超过限制，请修改检查规则。", "IDIDecisionFormPlugin_17", "data-idi-formplugin"));
                return false;
            }
        }
        return true;
    }

    /**
     * Builds the hover configuration with one DecisionFrontEndConfigField per hover row, in grid
     * order. With no rows the hover list is left unset. The local variable fieldNumber holds the
     * row's bill type.
     */
    private DecisionFrontEndConfig getFrontEndConfig() {
        DecisionFrontEndConfig config = new DecisionFrontEndConfig();
        int rowCount = this.getModel().getEntryRowCount(Key_SHOW_LIST);
        if (rowCount > 0) {
            List<DecisionFrontEndConfigField> hoverContents = new ArrayList<>(rowCount);
            for (int i = 0; i < rowCount; i++) {
                String fieldNumber = (String) this.getModel().getValue(Key_BILLTYPE, i);
                String propDispalyName = (String) this.getModel().getValue(Key_PROPDISPLAYNAME, i);
                String propName = (String) this.getModel().getValue(Key_PROPNAME, i);
                String displayName = (String) this.getModel().getValue(Key_DISPLAYNAME, i);
                DecisionFrontEndConfigField dfef = new DecisionFrontEndConfigField();
                dfef.setBillType(fieldNumber);
                dfef.setDisplayName(displayName);
                dfef.setPropDisplayName(propDispalyName);
                dfef.setPropName(propName);
                hoverContents.add(dfef);
            }
            config.setHoverFieldContents(hoverContents);
        }
        return config;
    }

    /**
     * Turns every rule row into a DecisionRule, including rows whose rule JSON is empty. Those
     * rows get whatever IDIJSONUtils.cast returns for that input.
     */
    private List<DecisionRule> getFormulaData() {
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(Key_RULE_LIST);
        List<DecisionRule> ruleList = new ArrayList<>();
        for (DynamicObject obj : entryEntity) {
            String name = obj.getString(Key_TITLE);
            boolean ispass = obj.getBoolean(Key_ISPASS);
            String ruleJson = obj.getString(Key_RULE_JSON);
            int percent = obj.getInt(Key_PERCENT);
            String status = obj.getString(Key_STATUS);
            boolean showAllCheckTrue = obj.getBoolean(KEY_SHOWALLCHECKTRUE);
            boolean showAllEntryCheckTrue = obj.getBoolean(KEY_SHOWALLENTRYCHECKTRUE);
            DecisionRule rule = new DecisionRule();
            rule.setName(name);
            rule.setRule((IDICondition) IDIJSONUtils.cast(ruleJson, IDICondition.class));
            rule.setDeductionGradePercent(percent);
            rule.setDecisionStatus(status);
            rule.setPass(ispass);
            rule.setShowAllCheckTrue(showAllCheckTrue);
            rule.setShowAllEntryCheckTrue(showAllEntryCheckTrue);
            ruleList.add(rule);
        }
        return ruleList;
    }

    /**
     * Opens idi_condition_edit for the current rule row. The editor gets a serialized property
     * tree under a "root" node, with a source subtree and, unless the relation is SELF over the
     * same bill, a target subtree. Node ids are rewritten to the "<bill>_billObj.<path>" variable
     * form used in scripts.
     */
    private void doClickRule() {
        String targetBillNumber = getEntityNumber();
        // The current row decides which rule JSON is edited. receiveCondition later writes the
        // result back to the row that is current then.
        int row = this.getModel().getEntryCurrentRowIndex(Key_RULE_LIST);
        String conditionJson = (String) this.getModel().getValue(Key_RULE_JSON, row);
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId(FormId_IDI_CONDITION_EDIT);
        showParameter.getCustomParams().put(CustParamKey_FORMULA, conditionJson);
        showParameter.getCustomParams().put(CustParamKey_ENTITY_NUMBER, targetBillNumber);
        showParameter.getCustomParams().put(CustParamKey_SUPPORTSUBENTRY, Boolean.TRUE.toString());
        showParameter.getCustomParams().put(IDI_CONDITION_CONFIG, "true");
        // Synthetic root of the field tree. updateTreeNode sets every bill subtree's parent id to
        // "root" to match it.
        TreeNode root = new TreeNode("", "root", ResManager.loadKDString("单据对象", "IDIDecisionFormPlugin_2", "data-idi-formplugin"), true);
        root.setIsOpened(true);
        //规则设置时判断目标单和源单是否是同一单据
        String sourceBill = (String) this.getView().getFormShowParameter().getCustomParam(CustParamKey_ENTITY_NUMBER);
        String relationStr = (String) this.getModel().getValue(Key_RELATION);
        Relation relation = Relation.typeToRelation(relationStr);
        boolean targetSelf = relation != Relation.SELF && sourceBill.equalsIgnoreCase(targetBillNumber);
        showParameter.getCustomParams().put(CustParamKey_SUPPORTTARGETSELF, String.valueOf(targetSelf));

        if (StringUtils.isNotEmpty(sourceBill)) {
            MainEntityType sourceBillEntityType = EntityMetadataCache.getDataEntityType(sourceBill);
            TreeNode sourceBillTreeNode = FormTreeBuilder.buildDynamicPropertyTree(sourceBillEntityType, new PropTreeBuildOption());
            String srcMesg = ResManager.loadKDString("源单", "IDIDecisionFormPlugin_19", "data-idi-formplugin");
            // When the target is the source itself, only the display names of the source subtree
            // get the localized source label plus "_", so the two same-named trees can be told
            // apart. Its ids stay unprefixed.
            this.updateTreeNode(sourceBillTreeNode, sourceBillEntityType, "", targetSelf ? srcMesg + "_" : "");
            root.addChild(sourceBillTreeNode);
            sourceBillTreeNode.setIsOpened(false);
        }
        // Under SELF, getEntityNumber returns the source type, so this only skips the target tree
        // for SELF. Any other relation always adds the target tree, even when the types match.
        if (relation != Relation.SELF || !sourceBill.equalsIgnoreCase(targetBillNumber)) {
            MainEntityType targetBillEntityType = EntityMetadataCache.getDataEntityType(targetBillNumber);
            TreeNode billTreeNode = FormTreeBuilder.buildDynamicPropertyTree(targetBillEntityType, new PropTreeBuildOption());
            String targetMesg = ResManager.loadKDString("目标单", "IDIDecisionFormPlugin_20", "data-idi-formplugin");
            // In the target-is-self case, the target subtree's ids get the "targetisself_" prefix
            // so its variables differ from the source's. Example: bill "bill_a" becomes root id
            // "targetisself_bill_a_billObj".
            this.updateTreeNode(billTreeNode, targetBillEntityType, targetSelf ? "targetisself_" : "", targetSelf ? targetMesg + "_" : "");
            root.addChild(billTreeNode);
        }
        String fldNodes = SerializationUtils.toJsonString(root);
        showParameter.getCustomParams().put(CustParamKey_TREENODES, fldNodes);
        showParameter.setCloseCallBack(new CloseCallBack(this, ActionId_RULE));

        // The source type is sent under a second name, sourceentitynumber, because entitynumber
        // here carries the target type.
        showParameter.getCustomParams().put(CustParamKey_SOURCEENTITYNUMBER, sourceBill);

        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        this.getView().showForm(showParameter);
    }

    /**
     * Renames a bill subtree so its ids match script variables. Example with bill "bill_a" and no
     * prefix: the root becomes "bill_a_billObj", a top-level entry node "entry1" becomes
     * "bill_a_billObj.entry1", and a sub-entry "sub1" of "entry1" becomes
     * "bill_a_billObj.entry1.sub1". namePrefix only changes the root's display text.
     */
    private void updateTreeNode(TreeNode treeNode, MainEntityType billEntityType, String prefix, String namePrefix) {
        String billNumber = billEntityType.getName();

        String newRootId = prefix + billNumber + "_billObj";
        treeNode.setId(newRootId);
        treeNode.setParentid("root");

        String newName = namePrefix + treeNode.getText();
        treeNode.setText(newName);
        if (treeNode.getChildren() == null) {
            return;
        }
        // Entities of multi-select basedata fields of this bill. updateTreeNodeChild gives their
        // nodes an extra ".fbasedataid" segment.
        Set<String> mulBaseDataEntitySet = ExecutorHelper.getMulBaseDataEntity(billNumber);
        Map<String, EntityType> entityTypeMap = billEntityType.getAllEntities();
        for (TreeNode node : treeNode.getChildren()) {
            node.setParentid(treeNode.getId());
            // Children of the root are looked up by their original id. Only SubEntryType gets its
            // parent entry's name inserted, and other kinds, including a missing entry, take the
            // plain form.
            EntityType entityType = entityTypeMap.get(node.getId());
            String newNodeId;
            if (entityType instanceof SubEntryType) {
                newNodeId = treeNode.getId() + "." + entityType.getParent().getName() + "." + node.getId();
            } else {
                newNodeId = treeNode.getId() + "." + node.getId();
            }
            node.setId(newNodeId);
            if (node.getChildren() != null) {
                this.updateTreeNodeChild(node, mulBaseDataEntitySet);
            }
        }
    }

    /**
     * Recursively rewrites descendant ids from the parent's new id. Example: under parent
     * "bill_a_billObj.billhead", child "name" becomes "bill_a_billObj.name" because the "billhead"
     * text is replaced. A child id "x.y" under "bill_a_billObj.entry1" keeps only ".y". A plain
     * child "qty" becomes "bill_a_billObj.entry1.qty".
     */
    private void updateTreeNodeChild(TreeNode parentNode, Set<String> mulBaseDataEntitySet) {
        boolean isHeadField = parentNode.getId().endsWith("billhead");
        for (TreeNode node : parentNode.getChildren()) {
            node.setParentid(parentNode.getId());

            String newNodeId;
            if (isHeadField) {
                newNodeId = parentNode.getId().replace("billhead", node.getId());
            } else if (node.getId().indexOf('.') > -1) {
                newNodeId = parentNode.getId() + node.getId().substring(node.getId().lastIndexOf('.'));
            } else {
                newNodeId = parentNode.getId() + "." + node.getId();
            }
            // The original node id (not yet overwritten) is compared with each multi-basedata
            // entity number. Example: a node "mb" under entry1 becomes
            // "bill_a_billObj.entry1.mb.fbasedataid", and the contains check keeps the segment
            // from being added twice.
            if (!mulBaseDataEntitySet.isEmpty()) {
                for (String mulEntityNumber : mulBaseDataEntitySet) {
                    if (node.getId().equals(mulEntityNumber) && !newNodeId.contains(mulEntityNumber + ".fbasedataid")) {
                        newNodeId = newNodeId.replace(mulEntityNumber, mulEntityNumber + ".fbasedataid");
                    }
                }
            }
            node.setId(newNodeId);
            if (node.getChildren() != null) {
                this.updateTreeNodeChild(node, mulBaseDataEntitySet);
            }
        }
    }

    /**
     * Dispatches sub-form results by the action id given to each CloseCallBack. Every receiver
     * ignores an empty or null result, so closing a sub-form without data changes nothing.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        Object result = closedCallBackEvent.getReturnData();
        switch (actionId) {
            case ActionId_RULE:
                this.receiveCondition((String) result, Key_RULE_LIST, Key_RULE_JSON, "rule");
                break;
            case ActionId_SET_START_CONDITION:
                this.receiveStartCondition((String) result);
                break;
            case ActionId_SET_TARGETQUERYRULE:
                this.receiveTargetQueryRule((String) result);
                break;
            case ACTIONID_SET_CROSSENTRYRULE:
                this.receiveCrossEntryRule((String) result);
                break;
            case ActionId_SET_BILLFIELD:
                // The field picker returns an array of string arrays rather than JSON, so its
                // result is passed on uncast.
                this.reciveBillField(result);
                break;
            default:
                break;
        }
    }

    /**
     * Expects a String[][] whose inner arrays hold the field number at index 0 and its display
     * text at index 1. Only the first inner array is applied, and it is written to the current
     * hover row.
     */
    private void reciveBillField(Object result) {
        if (result != null) {
            String[][] fields = (String[][]) result;
            int currrentIndex = this.getModel().getEntryCurrentRowIndex(Key_SHOW_LIST);
            for (int i = 0; i < fields.length; i++) {
                String[] field = fields[i];
                if (field != null && i == 0) {
                    this.getModel().setValue(Key_PROPNAME, field[0], currrentIndex);
                    this.getModel().setValue(Key_PROPDISPLAYNAME, String.format(ResManager.loadKDString("%s", "IDIDecisionFormPlugin_12", "data-idi-formplugin"), field[1]), currrentIndex);
                }
            }
        }
    }

    /**
     * Stores the query rule's description (empty when it has none) and its raw JSON. The
     * propertyChanged handler for targetqueryrule only clears the JSON when the new description is
     * empty.
     */
    private void receiveTargetQueryRule(String result) {
        if (!StringUtils.isEmpty(result)) {
            IDICondition condition = (IDICondition) IDIJSONUtils.cast(result, IDICondition.class);
            if (condition != null) {
                this.getModel().setValue(Key_TARGETQUERYRULE, condition.getDescription() != null ? condition.getDescription().getLocaleValue() : "");
                this.getModel().setValue(Key_TARGETQUERYRULEJSON, result);
            }
        }
    }

    /**
     * Stores the cross-entry rule's description and JSON in the same way as
     * receiveTargetQueryRule. A result that casts to null is ignored.
     */
    private void receiveCrossEntryRule(String result) {
        if (!StringUtils.isEmpty(result)) {

            IDICondition condition = (IDICondition) IDIJSONUtils.cast(result, IDICondition.class);
            if (condition != null) {
                IDataModel model = this.getModel();
                model.setValue(KEY_CROSSENTRYRULE, condition.getDescription() != null ? condition.getDescription().getLocaleValue() : "");
                model.setValue(KEY_CROSSENTRYRULEJSON, result);
            }
        }
    }

    /**
     * Unlike the query rule, the start condition's shown text comes from getExprDesc, so a
     * condition without a description falls back to its expression texts.
     */
    private void receiveStartCondition(String result) {
        if (!StringUtils.isEmpty(result)) {
            IDICondition condition = (IDICondition) IDIJSONUtils.cast(result, IDICondition.class);
            if (condition != null) {
                String exprTran = getExprDesc(condition);
                this.getModel().setValue(Key_STARTCCONDITION_FIELD, exprTran);
                this.getModel().setValue(Key_STARTCCONDITION_JSON, result);
            }
        }
    }

    /**
     * Writes the rule JSON and its description to the current row of the given grid. It then
     * re-evaluates whether any rule touches an entry, which drives the visibility of
     * showallentrychecktrue. A blank grid key leaves the model untouched.
     */
    private void receiveCondition(String conditionJson, String entryEntityKey, String conditionFldKey, String descFldKey) {
        if (StringUtils.isNotEmpty(conditionJson)) {
            IDICondition condition = (IDICondition) IDIJSONUtils.cast(conditionJson, IDICondition.class);
            if (condition != null) {
                String exprTran = getExprDesc(condition);
                if (!StringUtils.isBlank(entryEntityKey)) {
                    int row = this.getModel().getEntryCurrentRowIndex(entryEntityKey);
                    this.getModel().setValue(conditionFldKey, conditionJson, row);
                    this.getModel().setValue(descFldKey, exprTran, row);
                    setShowAllEntryCheckTrue();
                }
            }
        }
    }

    /**
     * 根据规则中是否用到分录，控制"分录全部校验为真"字段的显示与取值
     */
    private void setShowAllEntryCheckTrue() {
        int rowCount = this.getModel().getEntryRowCount(Key_RULE_LIST);
        StringBuilder scriptBuild = new StringBuilder();
        String script;
        // Rule scripts are ORed together so one call finds every entry used by any rule. Example:
        // scripts "a" and "b" build "a || b || ", and the substring below drops the trailing
        // operator characters.
        for (int rowIndex = 0; rowIndex < rowCount; rowIndex++) {
            String ruleJson = (String) this.getModel().getValue(Key_RULE_JSON, rowIndex);
            if (StringUtils.isNotEmpty(ruleJson)) {
                IDICondition condition = (IDICondition) IDIJSONUtils.cast(ruleJson, IDICondition.class);
                scriptBuild.append(condition.getScript()).append(" || ");
            }
        }
        // With no rule JSON at all, the column is hidden and every row's flag is cleared. The
        // early return skips the metadata lookup.
        if (scriptBuild.length() > 0) {
            script = scriptBuild.substring(0, scriptBuild.length() - 3);
        } else {
            this.getView().setVisible(false, KEY_SHOWALLENTRYCHECKTRUE);
            for (int rowIndex = 0; rowIndex < rowCount; rowIndex++) {
                this.getModel().setValue(KEY_SHOWALLENTRYCHECKTRUE, false, rowIndex);
            }
            return;
        }
        String targetBillNumber = getEntityNumber();
        String sourceBill = (String) this.getView().getFormShowParameter().getCustomParam(CustParamKey_ENTITY_NUMBER);
        // The target type is only added when it resolves. Variables of other bills are then not
        // recognised in the joined script.
        String[] billTypes = StringUtils.isNotEmpty(targetBillNumber) ? new String[]{sourceBill, targetBillNumber}
                : new String[]{sourceBill};
        // Entries are resolved against the source bill's metadata. An empty set means no rule
        // reads an entry field, so the per-entry flag is hidden and reset to false in every row.
        Set<String> propSet = ScriptUtils.getEntries(EntityMetadataCache.getDataEntityType(sourceBill), script, billTypes);
        if (propSet.isEmpty()) {
            this.getView().setVisible(false, KEY_SHOWALLENTRYCHECKTRUE);
            for (int rowIndex = 0; rowIndex < rowCount; rowIndex++) {
                this.getModel().setValue(KEY_SHOWALLENTRYCHECKTRUE, false, rowIndex);
            }
        } else {
            this.getView().setVisible(true, KEY_SHOWALLENTRYCHECKTRUE);
        }
    }

    /**
     * Text shown for a condition, chosen in priority order: the hand-written description, then
     * exprTran, then the raw expression. A null condition gives an empty string.
     */
    private String getExprDesc(IDICondition condition) {
        if (condition == null) {
            return "";
        }
        // A missing or empty description falls through to the expression texts.
        String handDesc = condition.getDescription() != null ? condition.getDescription().toString() : "";
        if (StringUtils.isNotEmpty(handDesc)) {
            return handDesc;
        }
        return StringUtils.isNotEmpty(condition.getExprTran()) ? condition.getExprTran() : condition.getExpression();
    }

    /**
     * Restores a saved configuration when the dialog opens. The input is read from custom
     * parameters: detailConfig (rules), rule_frontend_config (hover fields), startConditionJson,
     * matchBill (target type) and linkupbillconfig. The fields that depend on check type and
     * relation are hidden first and shown again by the control methods as the restored values
     * require.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        IFormView view = this.getView();
        IDataModel model = this.getModel();
        view.setVisible(false, WORDSCONFIG, Key_FLEX_HOVER, FLEX_CROSSENTRY);
        String detailConfig = (String) view.getFormShowParameter().getCustomParam(Key_DETAIL_CONFIG);
        String frontEndConfig = (String) view.getFormShowParameter().getCustomParam(Key_FRONTEND_CONFIG);
        String startConditionJson = (String) view.getFormShowParameter().getCustomParam(CustomParam_START_CONDITION_JSON);
        String targetEntityNumber = (String) view.getFormShowParameter().getCustomParam(CustParamKey_MATCH_BILL);
        String linkupBillConfig = (String) view.getFormShowParameter().getCustomParam(CustomParam_LINKUPBILLCONFIG);
        String analysisMode = (String) view.getFormShowParameter().getCustomParam(CustParamKey_ANALYSISMODE);
        // In no-score mode the percent columns are neither filled nor shown.
        boolean isNoScore = AnalysisMode.NOSCORE.getType().equals(analysisMode);
        if (StringUtils.isNotEmpty(startConditionJson)) {
            IDICondition condition = (IDICondition) IDIJSONUtils.cast(startConditionJson, IDICondition.class);
            if (condition != null) {
                String exprTran = getExprDesc(condition);
                model.setValue(Key_STARTCCONDITION_FIELD, exprTran);
                model.setValue(Key_STARTCCONDITION_JSON, startConditionJson);
            }
        }
        // Combo items default to the saved target type. A LINKDOWN relation replaces it below.
        String initEntityBIll = targetEntityNumber;
        LinkUpBillConfig.CheckType checkType = null;
        List<DeductionGradeConfig> deductionGradeConfigList = null;
        if (StringUtils.isNotEmpty(linkupBillConfig)) {
            LinkUpBillConfig linkUpBillConfig = (LinkUpBillConfig) IDIJSONUtils.cast(linkupBillConfig, LinkUpBillConfig.class);
            checkType = linkUpBillConfig.getCheckType();
            deductionGradeConfigList = linkUpBillConfig.getDeductionGradeConfigList();
            // The check type is written to the model, and changeCheckTypeControl is called
            // directly to set the visibility for that type. Message texts and the alarm flag are
            // restored only for bill-existence checks.
            if (checkType != null) {
                model.setValue(Key_CHECKTYPE, checkType.getType());
                this.changeCheckTypeControl(checkType.getType());
                if (LinkUpBillConfig.CheckType.CheckBillExists.getType().equalsIgnoreCase(checkType.getType())) {
                    model.setValue(TARGETEXISTWORDS, linkUpBillConfig.getTargetExistWords());
                    model.setValue(TARGETNOTEXISTWORDS, linkUpBillConfig.getTargetNotExistWords());
                    model.setValue(KEY_EXITALARM, linkUpBillConfig.isExitAlarm());
                }
            }
            if (linkUpBillConfig.getRelation() != null) {
                model.setValue(Key_RELATION, linkUpBillConfig.getRelation().getType());
                this.changeRelationControl(linkUpBillConfig.getRelation().getType());
            }
            // The target basedata field is set from the primary key string, and only when a saved
            // link-up config exists.
            model.setValue(Key_TARGET, targetEntityNumber);
            IDICondition condition = linkUpBillConfig.getMatchCondition();
            if (condition != null) {
                model.setValue(Key_TARGETQUERYRULE, condition.getDescription() != null ? condition.getDescription().getLocaleValue() : "");
                // The condition is serialized again so the *_json field holds JSON in the same
                // form that receiveTargetQueryRule stores.
                model.setValue(Key_TARGETQUERYRULEJSON, IDIJSONUtils.toJsonString(condition));
            }
            IDICondition crossEntryRule = linkUpBillConfig.getCrossEntryRule();
            if (crossEntryRule != null) {
                model.setValue(KEY_CROSSENTRYRULE, crossEntryRule.getDescription() != null ? crossEntryRule.getDescription().getLocaleValue() : "");
                model.setValue(KEY_CROSSENTRYRULEJSON, IDIJSONUtils.toJsonString(crossEntryRule));
            }

            if (Relation.LINKDOWN == linkUpBillConfig.getRelation()) {
                initEntityBIll = Key_TAERGETNUMBER;
            }
        }

        // Builds the bill-type options of the hover grid. Without a link-up config this is the raw
        // matchBill value, so a null value leaves only the source option.
        this.initComboList(initEntityBIll, Key_BILLTYPE);

        if (StringUtils.isNotEmpty(detailConfig)) {
            List<DecisionRule> ruleList = IDIJSONUtils.jsonCastToList(detailConfig, DecisionRule.class);
            if (ruleList != null) {
                // Any default rows are removed before the saved rules are re-created one row per
                // rule, in list order.
                model.deleteEntryData(Key_RULE_LIST);
                for (DecisionRule rule : ruleList) {
                    int row = model.createNewEntryRow(Key_RULE_LIST);
                    model.setValue(Key_TITLE, rule.getName(), row);
                    model.setValue(Key_ISPASS, rule.isPass(), row);
                    if (!isNoScore) {
                        model.setValue(Key_PERCENT, rule.getDeductionGradePercent(), row);
                    }
                    model.setValue(Key_STATUS, rule.getDecisionStatus(), row);
                    // A rule with no condition shows an empty description and stores an empty JSON
                    // string.
                    model.setValue("rule", getExprDesc(rule.getRule()), row);
                    String ruleJson = rule.getRule() == null ? "" : IDIJSONUtils.toJsonString(rule.getRule());
                    model.setValue(Key_RULE_JSON, ruleJson, row);
                    model.setValue(KEY_SHOWALLCHECKTRUE, rule.isShowAllCheckTrue(), row);
                    model.setValue(KEY_SHOWALLENTRYCHECKTRUE, rule.isShowAllEntryCheckTrue(), row);
                }
                // Called once after all rows exist, because the entry scan covers every rule's
                // script together.
                setShowAllEntryCheckTrue();
            }
        }
        if (isNoScore) {
            view.setVisible(false, Key_PERCENT);
        }
        // Without a saved check type the deduction-grade section is hidden. Otherwise the saved
        // grade rows, or the defaults for that type, are loaded.
        this.changeCommonSetEntry(checkType == null ? null : checkType.getType(), deductionGradeConfigList, isNoScore);

        // Hover rows are appended after everything else, so they follow the combo items built
        // above.
        if (StringUtils.isNotEmpty(frontEndConfig)) {
            DecisionFrontEndConfig decisionFrontEndConfig = (DecisionFrontEndConfig) IDIJSONUtils.cast(frontEndConfig, DecisionFrontEndConfig.class);
            if (decisionFrontEndConfig != null) {
                List<DecisionFrontEndConfigField> contents = decisionFrontEndConfig.getHoverFieldContents();
                if (contents != null) {
                    for (DecisionFrontEndConfigField configField : contents) {
                        int row = model.createNewEntryRow(Key_SHOW_LIST);
                        model.setValue(Key_BILLTYPE, configField.getBillType(), row);
                        model.setValue(Key_PROPDISPLAYNAME, configField.getPropDisplayName(), row);
                        model.setValue(Key_PROPNAME, configField.getPropName(), row);
                        model.setValue(Key_DISPLAYNAME, configField.getDisplayName(), row);
                    }
                }
            }
        }
    }

    /**
     * 改变分录"扣分等级配置"的配置数据
     */
    private void changeCommonSetEntry(String checkType, List<DeductionGradeConfig> dataList, boolean isNoScore) {
        // An empty check type hides both the section and its grid and leaves the grid's data
        // alone.
        if (StringUtils.isEmpty(checkType)) {
            this.getView().setVisible(false, Key_COMMONSET, Key_SETENTRY);
        } else {
            this.getView().setVisible(true, Key_COMMONSET, Key_SETENTRY);
            this.getView().setVisible(!isNoScore, Key_DEDUCTPERCENT);
            IDataModel dataModel = this.getModel();
            dataModel.deleteEntryData(Key_SETENTRY);
            // The cast to AbstractFormDataModel gives access to the batch row API below. This
            // relies on the model being that class.
            AbstractFormDataModel model = (AbstractFormDataModel) dataModel;
            TableValueSetter tvs = new TableValueSetter();
            // The column order of TableValueSetter must match the Object[] rows: item, percent,
            // pass, or item, pass in no-score mode.
            tvs.addField(Key_DEDUCTITEM);
            if (!isNoScore) {
                tvs.addField(Key_DEDUCTPERCENT);
            }
            tvs.addField(Key_COMMONPASS);
            // Without saved rows, default rows are made from the check type. Bill-existence checks
            // get one row (start condition not matched). Other types get three rows (start
            // condition not matched, no bill, no matching rule), each with percent 0 and pass
            // true.
            if (dataList == null || dataList.isEmpty()) {
                String[] items;
                if (LinkUpBillConfig.CheckType.CheckBillExists.getType().equals(checkType)) {
                    items = new String[]{DeductionGradeConfig.DeductionGradeItem.STARTCONDITION_NOTMATCH.getType()};
                } else {
                    items = new String[]{DeductionGradeConfig.DeductionGradeItem.STARTCONDITION_NOTMATCH.getType(),
                            DeductionGradeConfig.DeductionGradeItem.NO_BILL.getType(),
                            DeductionGradeConfig.DeductionGradeItem.NO_MATCH_RULE.getType()};
                }
                for (String item : items) {
                    if (isNoScore) {
                        tvs.addRow(new Object[]{item, true});
                    } else {
                        tvs.addRow(new Object[]{item, 0, true});
                    }
                }
            } else {
                // Saved rows are re-created in list order, and their seq values are not read here.
                // getLinkupBillConfig renumbers them from 1 when saving.
                for (DeductionGradeConfig dgc : dataList) {
                    if (isNoScore) {
                        tvs.addRow(new Object[]{dgc.getItem().getType(), dgc.isPass()});
                    } else {
                        tvs.addRow(new Object[]{dgc.getItem().getType(), dgc.getPercent(), dgc.isPass()});
                    }
                }
            }
            // The rows are batch-created inside beginInit/endInit, and updateView then refreshes
            // the grid on the client.
            model.beginInit();
            model.batchCreateNewEntryRow(Key_SETENTRY, tvs);
            model.endInit();
            this.getView().updateView(Key_SETENTRY);
        }
    }

    /**
     * Gives every listed combo control the same option list, built once from the given entity
     * number.
     */
    private void initComboList(String entityNumber, String... keys) {
        List<ComboItem> comboData = getComboData(entityNumber);
        for (String key : keys) {
            ComboEdit comboEdit = this.getView().getControl(key);
            comboEdit.setComboItems(comboData);
        }
    }

    /**
     * 单据类型选择源单或目标单
     */
    private List<ComboItem> getComboData(String entityNumber) {
        List<ComboItem> list = new ArrayList<>();
        String sourceEntityNumber = (String) this.getView().getFormShowParameter().getCustomParam(CustParamKey_ENTITY_NUMBER);
        // Example: under SELF, changeRelation passes null, so only "srcbill" is offered. Once a
        // target is selected, both "srcbill" and "linkupbill" appear.
        if (StringUtils.isNotEmpty(sourceEntityNumber)) {
            ComboItem comboItem = new ComboItem();
            comboItem.setCaption(new LocaleString(ResManager.loadKDString("源单字段", "IDIDecisionFormPlugin_8", "data-idi-formplugin")));
            comboItem.setValue("srcbill");
            list.add(comboItem);
        }
        if (StringUtils.isNotEmpty(entityNumber)) {
            ComboItem comboItem = new ComboItem();
            comboItem.setCaption(new LocaleString(ResManager.loadKDString("目标单字段", "IDIDecisionFormPlugin_9", "data-idi-formplugin")));
            comboItem.setValue("linkupbill");
            list.add(comboItem);
        }
        return list;
    }

    /**
     * Reacts to field edits. Emptying a condition's description clears its JSON, and changing
     * relation, check type or target resets the data that depends on it. Only the first entry of
     * the change set is read.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        // A pending interrupt flag makes this call a no-op and clears the flag, so exactly one
        // event is skipped.
        if (this.isInterruptPropertyChange()) {
            this.clearInterruptPropertyChange();
            return;
        }
        String property = e.getProperty().getName();
        Object newValue = e.getChangeSet()[0].getNewValue();
        switch (property) {
            case Key_RELATION:
                // 切换源单与目标单关系时，按新旧关系重置相关配置
                String oldValue = (String) e.getChangeSet()[0].getOldValue();
                this.changeRelation((String) newValue, oldValue);
                break;
            case Key_CHECKTYPE:
                this.changeCheckType((String) newValue);
                String analysisMode = (String) this.getView().getFormShowParameter().getCustomParam(CustParamKey_ANALYSISMODE);
                boolean isNoScore = AnalysisMode.NOSCORE.getType().equals(analysisMode);
                // A new check type always rebuilds the deduction-grade rows from defaults (null
                // data list), so saved grade rows are discarded.
                this.changeCommonSetEntry((String) newValue, null, isNoScore);
                break;
            case Key_TARGET:
                this.changeTarget(newValue);
                break;
            case Key_STARTCCONDITION_FIELD:
                this.changeStartCondition(newValue);
                break;
            case Key_TARGETQUERYRULE:
                this.changeTargetRule((String) newValue);
                break;
            case Key_BILLTYPE:
                // Changing a hover row's bill type clears that row's field, because the field
                // belonged to the other bill.
                int rowIndex = e.getChangeSet()[0].getRowIndex();
                this.changeBillTypeInFieldList(rowIndex);
                break;
            case Key_RULE:
                int ruleIndex = e.getChangeSet()[0].getRowIndex();
                // Clearing a rule description clears its JSON. Hover rows are then pruned, since
                // the entries used by rules may have changed.
                this.changeRule((String) newValue, ruleIndex);
                this.updateHoverConfig();
                break;
            case KEY_CROSSENTRYRULE:
                if (StringUtils.isEmpty((String) newValue)) {
                    this.getModel().setValue(KEY_CROSSENTRYRULEJSON, "");
                }
                break;
            case Key_PROPDISPLAYNAME:
                // Clearing the field text resets the row's field, custom display name and field
                // text. The last set gives a second event for the same field with the same empty
                // value.
                if (StringUtils.isEmpty(String.valueOf(newValue))) {
                    int currentIndex = this.getModel().getEntryCurrentRowIndex(Key_SHOW_LIST);
                    this.getModel().setValue(Key_PROPNAME, null, currentIndex);
                    this.getModel().setValue(Key_DISPLAYNAME, null, currentIndex);
                    this.getModel().setValue(Key_PROPDISPLAYNAME, null, currentIndex);
                }
            break;
            case KEY_SHOWALLCHECKTRUE:
                this.changeShowAll((Boolean) newValue, KEY_SHOWALLENTRYCHECKTRUE);
                break;
            case KEY_SHOWALLENTRYCHECKTRUE:
                this.changeShowAll((Boolean) newValue, KEY_SHOWALLCHECKTRUE);
                break;
            default:
                break;
        }
    }

    /**
     * Keeps showallchecktrue and showallentrychecktrue from both being true. When one is switched
     * on, the other is set to false in every rule row. Switching one off changes nothing.
     */
    private void changeShowAll(Boolean currentValue, String targetField) {
        if (currentValue) {
            int rowCount = this.getModel().getEntryRowCount(Key_RULE_LIST);
            if (rowCount > 0) {
                for (int rowIndex = 0; rowIndex < rowCount; rowIndex++) {
                    boolean targetValue = (boolean) this.getModel().getValue(targetField, rowIndex);
                    // The flag is raised only when this row's value is true, so the setValue below
                    // actually changes it and its change event is the one that gets swallowed.
                    if (targetValue) {
                        this.interruptPropertyChange();
                    }
                    this.getModel().setValue(targetField, false, rowIndex);
                }
            }
        }
    }


    /**
     * Removing the key makes isInterruptPropertyChange return false again, because
     * Boolean.parseBoolean(null) is false.
     */
    private void clearInterruptPropertyChange() {
        this.getPageCache().remove(PAGECACHE_INTERRUPT);
    }

    private boolean isInterruptPropertyChange() {
        return Boolean.parseBoolean(this.getPageCache().get(PAGECACHE_INTERRUPT));
    }

    private void interruptPropertyChange() {
        this.getPageCache().put(PAGECACHE_INTERRUPT, "true");
    }

    /**
     * Emptying a rule row's description drops that row's JSON. Non-empty text typed by the user
     * leaves the JSON as it is.
     */
    private void changeRule(String rule, int rowIndex) {
        if (StringUtils.isEmpty(rule)) {
            this.getModel().setValue(Key_RULE_JSON, "", rowIndex);
        }
    }

    /**
     * Both the field number and its display text are cleared, while the custom display name is
     * kept.
     */
    private void changeBillTypeInFieldList(int rowIndex) {
        this.getModel().setValue(Key_PROPNAME, "", rowIndex);
        this.getModel().setValue(Key_PROPDISPLAYNAME, "", rowIndex);
    }

    /**
     * Keeps the query-rule pair consistent: no description means no JSON.
     */
    private void changeTargetRule(String newValue) {
        if (StringUtils.isEmpty(newValue)) {
            this.getModel().setValue(Key_TARGETQUERYRULEJSON, "");
        }
    }

    /**
     * Keeps the start-condition pair consistent in the same way.
     */
    private void changeStartCondition(Object newValue) {
        if (StringUtils.isEmpty((String) newValue)) {
            this.getModel().setValue(Key_STARTCCONDITION_JSON, "");
        }
    }

    /**
     * Cancels the newentry operation when no target type resolves, with the same tip used by the
     * hover-row button.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        FormOperate operate = (FormOperate) args.getSource();
        if ("newentry".equalsIgnoreCase(operate.getType())) {
            String targetEntityNumber = getEntityNumber();
            if (StringUtils.isEmpty(targetEntityNumber)) {
                this.getView().showTipNotification(ResManager.loadKDString("请先填写“目标单类型”。", "IDIDecisionFormPlugin_3", "data-idi-formplugin"));
                args.setCancel(true);
            }
        }
    }

    /**
     * A new target bill type invalidates every rule and hover row and the query rule, since they
     * refer to the old bill's fields. The combo is then rebuilt: with null only the source option
     * remains.
     */
    private void changeTarget(Object newValue) {
        this.getModel().deleteEntryData(Key_RULE_LIST);
        this.getModel().deleteEntryData(Key_SHOW_LIST);
        this.getView().setVisible(false, KEY_SHOWALLENTRYCHECKTRUE);
        this.getModel().setValue(Key_TARGETQUERYRULE, null);
        this.getModel().setValue(Key_TARGETQUERYRULEJSON, null);
        // The new value is the selected basedata object, and its primary key is the target bill
        // number.
        this.initComboList(newValue == null ? null : (String) ((DynamicObject) newValue).getPkValue(), Key_BILLTYPE);
    }

    /**
     * Rules are discarded on every check-type change, and the per-entry flag column is hidden
     * until a rule uses an entry again.
     */
    private void changeCheckType(String checkType) {
        this.changeCheckTypeControl(checkType);
        this.getModel().deleteEntryData(Key_RULE_LIST);
        this.getView().setVisible(false, KEY_SHOWALLENTRYCHECKTRUE);
    }

    /**
     * Sets visibility and clears data for a check type without touching rule rows. Content checks
     * show the rule panel, clear a LINKDOWN relation, show the cross-entry rule only under SELF,
     * and empty the hover rows, messages and alarm flag. Any other value hides the rule panel,
     * shows the message settings and clears the cross-entry rule.
     */
    private void changeCheckTypeControl(String checkType) {
        IFormView view = this.getView();
        IDataModel model = this.getModel();
        if (LinkUpBillConfig.CheckType.CheckBillContent.getType().equalsIgnoreCase(checkType)) {
            view.setVisible(true, Key_FLEX_RULEPANEL);
            String relation = (String) model.getValue(Key_RELATION);
            if (Relation.LINKDOWN.getType().equalsIgnoreCase(relation)) {
                // Resetting the relation here fires the relation property-change handler, which
                // clears the target and the query rule.
                model.setValue(Key_RELATION, "");
            }
            if (Relation.SELF.getType().equalsIgnoreCase(relation)) {
                view.setVisible(true, FLEX_CROSSENTRY);
            }
            view.setVisible(false, WORDSCONFIG);
            model.deleteEntryData(Key_SHOW_LIST);
            model.setValue(TARGETEXISTWORDS, "");
            model.setValue(TARGETNOTEXISTWORDS, "");
            model.setValue(KEY_EXITALARM, false);
        } else {
            view.setVisible(false, Key_FLEX_RULEPANEL);
            view.setVisible(true, WORDSCONFIG);
            view.setVisible(false, FLEX_CROSSENTRY);
            model.setValue(KEY_CROSSENTRYRULE, "");
            model.setValue(KEY_CROSSENTRYRULEJSON, "");
        }
    }

    /**
     * Applies the new relation's visibility and clears the target type and the query rule. Rules
     * and hover rows are discarded when leaving SELF or when switching to LINKDOWN. Example:
     * CUSTOM to BOTP keeps the rules, while SELF to CUSTOM drops them.
     */
    private void changeRelation(String relation, String oldValue) {
        this.changeRelationControl(relation);
        this.getModel().setValue(Key_TARGET, null);
        this.getModel().setValue(Key_TARGETQUERYRULE, null);
        this.getModel().setValue(Key_TARGETQUERYRULEJSON, null);
        if (Relation.SELF.getType().equalsIgnoreCase(relation)) {
            // Under SELF there is no target bill, so the bill-type combo is reduced to the source
            // option.
            this.initComboList(null, Key_BILLTYPE);
        }
        if (Relation.SELF.getType().equalsIgnoreCase(oldValue) || Relation.LINKDOWN.getType().equalsIgnoreCase(relation)) {
            this.getModel().deleteEntryData(Key_RULE_LIST);
            this.getModel().deleteEntryData(Key_SHOW_LIST);
            this.getView().setVisible(false, KEY_SHOWALLENTRYCHECKTRUE);
        }
    }

    /**
     * The cross-entry rule is first hidden and cleared for every relation. SELF hides target and
     * query rule and shows the cross-entry rule only for content checks. BOTP and LINKDOWN show
     * just the target. Any other value, including CUSTOM or empty, shows both.
     */
    private void changeRelationControl(String relation) {
        IFormView view = this.getView();
        IDataModel model = this.getModel();
        view.setVisible(false, FLEX_CROSSENTRY);
        model.setValue(KEY_CROSSENTRYRULE, "");
        model.setValue(KEY_CROSSENTRYRULEJSON, "");
        if (Relation.SELF.getType().equalsIgnoreCase(relation)) {
            view.setVisible(false, Key_TARGET, Key_TARGETQUERYRULE);
            String checkType = (String) model.getValue(Key_CHECKTYPE);
            if (LinkUpBillConfig.CheckType.CheckBillContent.getType().equalsIgnoreCase(checkType)) {
                view.setVisible(true, FLEX_CROSSENTRY);
            }
        } else if (Relation.BOTP.getType().equalsIgnoreCase(relation) || Relation.LINKDOWN.getType().equalsIgnoreCase(relation)) {
            view.setVisible(false, Key_TARGETQUERYRULE);
            view.setVisible(true, Key_TARGET);
        } else {
            view.setVisible(true, Key_TARGET, Key_TARGETQUERYRULE);
        }
    }

    /**
     * 获取目标单类型，关系为单据自身时取源单类型
     */
    private String getEntityNumber() {
        String relation = (String) this.getModel().getValue(Key_RELATION);
        if (Relation.SELF.getType().equalsIgnoreCase(relation)) {
            return (String) this.getView().getFormShowParameter().getCustomParam(CustParamKey_ENTITY_NUMBER);
        }
        DynamicObject dynamicObject = (DynamicObject) this.getModel().getValue(Key_TARGET);
        // Returns null when no target is selected. Callers such as itemClick and beforeDoOperation
        // treat that as "target not filled".
        return dynamicObject == null ? null : (String) dynamicObject.getPkValue();
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
    }

    /**
     * After any deleteentry operation, hover rows are re-checked, since removing a rule can leave
     * hover fields on entries no rule uses.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        if ("deleteentry".equals(operateKey)) {
            this.updateHoverConfig();
        }
    }

    /**
     * Deletes hover rows whose field sits in an entry that no rule uses. Header fields give an
     * empty entry set and are always kept. Example: rules read entry1 only, so a hover row showing
     * a field of entry2 is deleted, while one showing entry1's field stays.
     */
    private void updateHoverConfig() {
        IDataModel model = getModel();
        IFormView view = getView();

        FormShowParameter formShowParameter = view.getFormShowParameter();
        String srcEntityType = (String) formShowParameter.getCustomParam(CustParamKey_ENTITY_NUMBER);
        MainEntityType srcMainType = EntityMetadataCache.getDataEntityType(srcEntityType);
        String targetEntityType = getEntityNumber();
        MainEntityType targetMainType = EntityMetadataCache.getDataEntityType(targetEntityType);

        DynamicObjectCollection ruleDyCol = model.getEntryEntity(Key_RULE_LIST);
        String relationStr = (String) this.getModel().getValue(Key_RELATION);
        Relation relation = Relation.typeToRelation(relationStr);
        //规则设置时判断目标单和源单是否是同一单据
        boolean targetSelf = relation != Relation.SELF && srcEntityType.equalsIgnoreCase(targetEntityType);
        Set<String> srcEntrySet = getEntrySet(ruleDyCol, srcEntityType, srcMainType);
        Set<String> targetEntrySet = getEntrySet(ruleDyCol, targetSelf ? "targetisself_" + targetEntityType : targetEntityType, targetMainType);
        int entryRowCount = model.getEntryRowCount(Key_SHOW_LIST);
        Set<Integer> deleteEntryIndexList = new HashSet<>();
        for (int i = 0; i < entryRowCount; i++) {
            DynamicObject entryRowEntity = model.getEntryRowEntity(Key_SHOW_LIST, i);
            String billType = entryRowEntity.getString(Key_BILLTYPE);

            // Rows that are not "srcbill" are checked against the target bill, its metadata and
            // its entry set.
            String billEntityType = "srcbill".equals(billType) ? srcEntityType : targetEntityType;
            MainEntityType billMainType = "srcbill".equals(billType) ? srcMainType : targetMainType;
            Set<String> entrySet = "srcbill".equals(billType) ? srcEntrySet : targetEntrySet;

            String showField = entryRowEntity.getString(Key_PROPNAME);
            // The hover field is turned into the script variable form "<bill>_billObj.<field>" so
            // ScriptUtils can resolve its deepest entry the same way as rule variables.
            String showScript = billEntityType + "_billObj." + showField;
            Set<String> showEntrySet = ScriptUtils.getLeastLevelEntries(billMainType, showScript, new String[]{billEntityType});
            // The row survives if any of its entries is used by a rule. The inner break only
            // leaves the inner loop, and the outer loop then goes on comparing.
            if (!showEntrySet.isEmpty()) {
                boolean deleteFlag = true;
                for (String showEntry : showEntrySet) {
                    for (String entry : entrySet) {
                        if (showEntry.equals(entry)) {
                            deleteFlag = false;
                            break;
                        }
                    }
                }
                if (deleteFlag) {
                    deleteEntryIndexList.add(i);
                }
            }
        }
        if (!deleteEntryIndexList.isEmpty()) {
            // Indexes come from a HashSet, so their order is not guaranteed when they are passed
            // to deleteEntryRows in one call.
            int[] deleteEntryIndexs = deleteEntryIndexList.stream().filter(Objects::nonNull).mapToInt(i -> i).toArray();
            getModel().deleteEntryRows(Key_SHOW_LIST, deleteEntryIndexs);
            getView().updateView(Key_SHOW_LIST);
        }
    }

    /**
     * Collects every entry referenced by the rule scripts for one bill. The type name may carry
     * the "targetisself_" prefix, which picks out only the target-is-self variables. Rules whose
     * JSON casts to null add nothing.
     */
    private Set<String> getEntrySet(DynamicObjectCollection ruleDyCol, String entityType, MainEntityType mainType) {
        Set<String> entrySet = new HashSet<>();
        for (DynamicObject ruleDy : ruleDyCol) {
            String ruleJson = ruleDy.getString(Key_RULE_JSON);
            IDICondition condition = (IDICondition) IDIJSONUtils.cast(ruleJson, IDICondition.class);
            if (condition != null) {
                String script = condition.getScript();
                Set<String> fieldSet = ScriptFormIdHandler.extractVariables(script, new String[]{entityType});
                for (String field : fieldSet) {
                    // extractVariables may also return names of other bills, so only variables
                    // starting with this bill's name are kept.
                    if (!field.startsWith(entityType)) {
                        continue;
                    }
                    // The "targetisself_" prefix is stripped from both the variable and the bill
                    // type before lookup, because the entry metadata is keyed by the plain bill
                    // number.
                    Set<String> fieldEntrySet = ScriptUtils.getEntries(mainType, field.startsWith("targetisself_") ? field.substring("targetisself_".length()) : field,
                            new String[]{entityType.startsWith("targetisself_") ? entityType.substring("targetisself_".length()) : entityType});
                    if (!fieldEntrySet.isEmpty()) {
                        entrySet.addAll(fieldEntrySet);
                    }
                }

            }
        }
        return entrySet;
    }
}
